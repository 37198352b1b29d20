/*
 * An IntentService that reverse-geocodes one Location per Intent with the platform Geocoder in the
 * default locale and reports the outcome through the caller's ResultReceiver. onHandleIntent runs
 * on the service's worker thread, one Intent at a time. Each path through it ends in one
 * deliverResultToReceiver call.
 */
package pt.dravalor.transporlis2;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Looks up the street address of the Location in LOCATION_DATA_EXTRA and sends it to the
 * ResultReceiver in RECEIVER: SUCCESS_RESULT with the address lines joined by "\n", or
 * FAILURE_RESULT with the service_not_available text, under RESULT_DATA_KEY.
 */
public class FetchAddressIntentService extends IntentService {

    private ResultReceiver mReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Read again for each Intent, so a result goes back to the receiver that sent that
        // request.
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);
        Location location = intent.getParcelableExtra(Constants.LOCATION_DATA_EXTRA);
        if (location == null) {
            deliverResultToReceiver(Constants.FAILURE_RESULT, getString(R.string.service_not_available));
            return;
        }

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses = null;
        try {
            // At most one match is asked for; an IOException or a bad coordinate leaves addresses
            // null, which the check below reports as a failure.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException | IllegalArgumentException e) {
            // reported below as no address
        }

        if (addresses == null || addresses.size() == 0) {
            deliverResultToReceiver(Constants.FAILURE_RESULT, getString(R.string.service_not_available));
        } else {
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<>();
            // getMaxAddressLineIndex is -1 when there are no lines, so the loop adds nothing and
            // an empty string is sent as success; two lines "A" and "B" give "A\nB".
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                addressFragments.add(address.getAddressLine(i));
            }
            deliverResultToReceiver(Constants.SUCCESS_RESULT, TextUtils.join("\n", addressFragments));
        }
    }

    private void deliverResultToReceiver(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString(Constants.RESULT_DATA_KEY, message);
        mReceiver.send(resultCode, bundle);
    }
}
