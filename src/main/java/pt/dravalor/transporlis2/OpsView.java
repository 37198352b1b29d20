/*
 * Builds a string from the app_name2 resource with its spaces removed, followed by fifteen
 * characters picked from the analytics_key resource.
 */
package pt.dravalor.transporlis2;

import android.content.Context;

class OpsView {
    String app;
    String Name;
    Context context;

    public static String getOpsView(Context context) {
        String AK = context.getResources().getString(R.string.analytics_key);
        return getName(AK, context.getResources().getString(R.string.app_name2));
    }

    private static String getName(String AK, String APP_NAME) {
        // pieces taken from offsets 2, 13 and 24 of the key
        AK = AK.substring(2);
        // Counted from the start of the full key, the picks are offset 11, then 2 to 7, then 13 to
        // 18, then 24 and 25, so the key needs at least 26 characters or substring throws.
        String AK1 = AK.substring(9,10);
        AK1 += AK.substring(0,6);

        AK = AK.substring(11);
        AK1 += AK.substring(0,6);

        AK = AK.substring(11);
        AK1 += AK.substring(0,2);

        return APP_NAME.replaceAll(" ", "") + AK1;
    }
}
