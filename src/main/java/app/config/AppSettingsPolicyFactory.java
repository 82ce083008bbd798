/*
 * Returns the platform restrictions manager when this app is device or profile owner. Otherwise it
 * returns the app.knox one when Knox is supported and KnoxHelper.isApiAtLeast(20) holds, and in
 * every other case it throws.
 */
package app.config;

import android.content.Context;

import app.common.DeviceInfo;
import app.common.KnoxHelper;
import app.knox.AppRestrictionManagerImpl;

public final class AppSettingsPolicyFactory {
    public static AppRestrictionManager createAppSettingsPolicy(Context context) throws Exception {
        if (DevicePolicyUtils.isDeviceOrProfileOwner(context)) {
            return new AppRestrictionsManager(context);
        }
        if (DeviceInfo.isKnoxSupported() && KnoxHelper.isApiAtLeast(20)) {
            return new AppRestrictionManagerImpl(context);
        }
        throw new Exception("App settings configurations are not supported on this device");
    }
}
