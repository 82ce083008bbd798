/*
 * On API 29 and newer without device or profile owner status, only the app.knox manager is
 * possible, and devices without Knox support throw. In every other case, including any API below
 * 29, the platform-based manager in this package is returned.
 */
package app.config;

import android.content.Context;
import android.os.Build;

import app.common.DeviceInfo;

public final class PasswordPolicyFactory {
    public static PasswordPolicyController createPasswordPolicy(Context context) throws Exception {
        if (Build.VERSION.SDK_INT >= 29 && !DevicePolicyUtils.isDeviceOrProfileOwner(context)) {
            if (!DeviceInfo.isKnoxSupported()) {
                throw new Exception("This device does not support password policies");
            }
            return new app.knox.PasswordPolicyManager(context);
        }
        return new app.config.PasswordPolicyManager(context);
    }
}
