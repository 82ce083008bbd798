/*
 * Chooses an app policy by trying, in order, device or profile owner, then
 * DeviceInfo.isKnoxSupported() together with KnoxHelper.isBelowApi38(), then
 * DeviceInfo.isSonyDevice(). The first match wins. When nothing matches it returns null, so
 * callers must check the result.
 */
package app.config;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import app.common.DeviceInfo;
import app.common.KnoxHelper;
import enterprise.policy.AppWhitelistPolicy;

public final class AppPolicyFactory {
    public static AppPolicy createAppPolicy(Context context, DevicePolicyManager dpm) {
        if (DevicePolicyUtils.isDeviceOrProfileOwner(context, dpm)) {
            return new AppVisibilityPolicy();
        }
        if (DeviceInfo.isKnoxSupported() && KnoxHelper.isBelowApi38()) {
            return new SamsungPolicyEnforcer();
        }
        if (DeviceInfo.isSonyDevice()) {
            return new AppWhitelistPolicy();
        }
        return null;
    }
}
