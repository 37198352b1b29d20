/*
 * Validates a geocode request and, when it is valid, dispatches a GeocodeRequestRunner for it.
 * startRequest copies the inherited query, area and options fields into a GeocodeSearchTask and
 * starts it. complete records the outcome with the tracker before passing it to the listener, and
 * cancel drops the listener and cancels any running task.
 */
package app.map.view;

import android.os.AsyncTask;

import com.here.android.mpa.search.ErrorCode;
import com.here.android.mpa.search.GeocodeResult;
import com.here.android.mpa.search.ResultListener;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Performs a geocode request.
 * 
 */
public class GeocodeRequest extends SearchRequest<List<GeocodeResult>> {

	private SearchTask task = null;
	private Mode mode = Mode.UNKNOWN;

	private Tracker tracker = TrackerProvider.getTracker();

	public GeocodeRequest(Mode mode) {
		super(BaseRequest.SearchType.GEOCODE);

		this.mode = mode;
	}

	@Override
	public ErrorCode execute(ResultListener<List<GeocodeResult>> listener) {
		// Stored even when validation fails; in that case it is not called here, and the caller
		// learns of the error only from the return value.
		this.listener = listener;

		ErrorCode validationResult = validate();
		if (validationResult == ErrorCode.NONE) {
			Dispatcher.dispatch(new GeocodeRequestRunner(this));
		} else {
			tracker.trackRequest(searchType, true, false);
		}

		return validationResult;
	}

	@Override
	boolean cancel() {
		listener = null;
		// Read into a local once, so the null check and the cancel act on the same task.
		AsyncTask runningTask = task;
		if (runningTask != null) {
			runningTask.cancel(true);
		}
		
		return true;
	}

	/**
	 * Validates search request before sending it to server
	 * 
	 * @return Error code that indicates the result of validation
	 */
	@Override
	ErrorCode validate() {
		ErrorCode result = ErrorCode.NONE;

		// Only ONE_BOX_GEOCODE can pass, and any other mode gives BAD_REQUEST. It also needs query
		// text plus at least one of search center, box or location: text with only a box is valid,
		// while text with none of the three gives QUERY_LOCATION_CONTEXT_INVALID.
		switch (mode) {
		case ONE_BOX_GEOCODE:
			if (queryText == null) {
				result = ErrorCode.QUERY_TEXT_MISSING;
			} else if (searchCenter == null && searchBox == null
					&& searchLocation == null) {
				result = ErrorCode.QUERY_LOCATION_CONTEXT_INVALID;
			}
			break;

		default:
			result = ErrorCode.BAD_REQUEST;
			break;
		}

		return result;
	}

	@Override
	void startRequest(final WeakReference<ResultListener<List<GeocodeResult>>> tListener) {
		task = new GeocodeSearchTask(this, searchType, tListener);

		task.setOptions(options);
		task.setSearchLocation(searchLocation);
		task.setQueryText(queryText);
		task.setSearchBox(searchBox);
		task.setSearchArea(
				searchCenter, searchRadius);
		task.start();
	}

	void complete(ResultListener<List<GeocodeResult>> listener, List<GeocodeResult> results, ErrorCode error) {
		// The second flag is set by any error other than NONE; the third is set only for a
		// non-null, non-empty result list.
		tracker.trackGeocode(mode, error != ErrorCode.NONE, results != null && results.isEmpty() == false);
		if (listener != null) {
			listener.onCompleted(results, error);
		}
	}

	/**
	 * Geocode request mode.
	 * 
	 */
	public enum Mode {
		ONE_BOX_GEOCODE, UNKNOWN;

		public static Mode[] all() {
			return values().clone();
		}
	}
}
