/*
 * Moves the device into and out of a lost state, using the DeviceSecurity OTP lock where OTP_LOCK
 * is supported and DevicePolicyManager.lockNow otherwise. The "lostModeEnabled" preference is the
 * shared state: enableLostMode sets it, setMessage clears it and isLocked reads it. As device
 * owner, entering the state turns location on and grants this app fine location. Leaving it turns
 * location off and denies that permission unless the enrollment privacy settings allow tracking.
 */
package enterprise.policy;

import app.config.LostModeSettings;
import app.config.DevicePolicyUtils;

import app.common.PolicyUtils;
import app.common.PreferenceStore;
import app.common.EnrollmentConfig;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.velnenor.enterprise.DeviceSecurity;
import com.velnenor.enterprise.support.EnterpriseSupport;

public class LostModeManager extends LostModeSettings {
    public LostModeManager(Context context, ComponentName adminReceiver) {
        super(context, adminReceiver);
    }

    @Override
    public void setMessage(String message) {
        // This method ends lost mode: an OTP lock is lifted if present, and any error doing so is
        // ignored.
        if (EnterpriseSupport.isFeatureSupported(this.context, EnterpriseSupport.Feature.OTP_LOCK)) {
            try {
                DeviceSecurity sonyDeviceSecurity = new DeviceSecurity(this.context);
                if (sonyDeviceSecurity.isDeviceOtpLocked()) {
                    sonyDeviceSecurity.unlockDeviceOtp(this.adminComponent);
                }
            } catch (Exception e) {
            }
        }
        // commit writes synchronously, so isLocked sees false as soon as this returns.
        this.preferences.edit().putBoolean("lostModeEnabled", false).commit();
        DevicePolicyManager devicePolicyManager = DevicePolicyUtils.getDevicePolicyManager(this.context);
        if (DevicePolicyUtils.isDeviceOwner(this.context, devicePolicyManager)) {
            try {
                PolicyUtils.setLocationEnabled(this.context, false);
            } catch (Exception e) {
            }
            EnrollmentConfig enrollSettings = PreferenceStore.loadEnrollmentSettings(this.context);
            // Fine location is denied unless tracking is enabled and either no prompt is required
            // or the user has already approved it.
            if (!enrollSettings.isPrivacyLocationTracking() || (enrollSettings.isPrivacyLocationPrompt() && !PreferenceStore.isLocationTrackingApproved(this.context))) {
                devicePolicyManager.setPermissionGrantState(this.adminComponent, this.context.getPackageName(), "android.permission.ACCESS_FINE_LOCATION", DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);
            }
        }
    }

    @Override
    public void enableLostMode(String otp, String msg, String url, String phoneNumber) {
        DevicePolicyManager devicePolicyManager = DevicePolicyUtils.getDevicePolicyManager(this.context);
        if (EnterpriseSupport.isFeatureSupported(this.context, EnterpriseSupport.Feature.OTP_LOCK)) {
            DeviceSecurity deviceSecurity = new DeviceSecurity(this.context);
            // An existing OTP lock is left as it is. Otherwise an empty otp uses the lockout
            // variant and a given otp uses the code variant. A false result or any exception falls
            // back to lockNow, so the screen is locked either way.
            if (!deviceSecurity.isDeviceOtpLocked()) {
                try {
                    if (TextUtils.isEmpty(otp)) {
                        if (!deviceSecurity.lockDeviceOtpLockout(this.adminComponent, url, phoneNumber)) {
                            devicePolicyManager.lockNow();
                        }
                    } else if (!deviceSecurity.lockDeviceOtp(this.adminComponent, otp, url, phoneNumber)) {
                        devicePolicyManager.lockNow();
                    }
                } catch (Exception e) {
                    devicePolicyManager.lockNow();
                }
            }
        } else {
            devicePolicyManager.lockNow();
        }
        // Location and the permission change only on the first enable, when the flag moves from
        // false to true, and only as device owner.
        boolean previouslyEnabled = this.preferences.getBoolean("lostModeEnabled", false);
        this.preferences.edit().putBoolean("lostModeEnabled", true).commit();
        if (!previouslyEnabled && DevicePolicyUtils.isDeviceOwner(this.context, devicePolicyManager)) {
            PolicyUtils.setLocationEnabled(this.context, true);
            devicePolicyManager.setPermissionGrantState(this.adminComponent, this.context.getPackageName(), "android.permission.ACCESS_FINE_LOCATION", DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        }
    }

    @Override
    public boolean isLocked() {
        return this.preferences.getBoolean("lostModeEnabled", false);
    }

    @Override
    public boolean isSupported() {
        return EnterpriseSupport.isFeatureSupported(this.context, EnterpriseSupport.Feature.OTP_LOCK);
    }
}
