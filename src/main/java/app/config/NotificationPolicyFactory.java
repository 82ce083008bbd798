/*
 * Prefers the permission-based platform manager on API 33 and newer when this app is device or
 * profile owner. Otherwise it uses the app.knox blacklist manager when Knox is supported and
 * KnoxHelper.isApiAtLeast(11) holds. In every other case it throws.
 */
package app.config;

import android.content.Context;
import android.os.Build;

import app.common.DeviceInfo;
import app.common.KnoxHelper;
import app.knox.NotificationBlacklistManager;

public final class NotificationPolicyFactory {
    public static NotificationPolicy createNotificationPolicy(Context context) throws Exception {
        if (Build.VERSION.SDK_INT >= 33 && DevicePolicyUtils.isDeviceOrProfileOwner(context)) {
            return new NotificationPolicyManager(context);
        }
        if (DeviceInfo.isKnoxSupported() && KnoxHelper.isApiAtLeast(11)) {
            return new NotificationBlacklistManager(context);
        }
        throw new Exception("Android 13 in Device Owner Mode is required for managing notification policies.");
    }
}
