/*
 * Small connectivity checks: whether any network is active, and whether the SIM reported by
 * DeviceInfo is ready.
 */
package app.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

public final class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active network is enough for true; whether it actually reaches the internet is not
        // checked.
        if (connectivityManager == null || connectivityManager.getActiveNetwork() == null) {
            return false;
        }

        return true;
    }

    public static boolean hasValidNetworkState(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo(context);
        return deviceInfo.getPhoneInfo().simState == TelephonyManager.SIM_STATE_READY;
    }
}
