package common;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Whether the device is set up to let this app install packages.
 */
public class SetupStatus {

    /**
     * From API 26 the user grants the right per app ("install unknown apps"); before that one
     * system setting allows installs from outside the store.
     */
    @SuppressWarnings("deprecation")
    public static boolean isReady(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            return context.getPackageManager().canRequestPackageInstalls();
        }
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
    }
}
