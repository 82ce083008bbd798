/*
 * Turns lost mode on and off for a device owner, saving the settings it overrides in preferences
 * so they can be restored. enableLostMode grants this app fine location and locks the screen. On
 * first entry it saves and replaces the keyguard features, lock screen text, password rules and
 * location mode. It then sets a numeric password policy and resets the password. setMessage is the
 * exit path: it restores the saved values and clears the lostModeEnabled flag that isLocked
 * reports. Both methods do nothing unless this app is device owner.
 */
package app.config;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.common.EnrollmentConfig;
import app.common.PolicyUtils;
import app.common.PreferenceStore;
import app.resources.StringIds;

public class LostModePolicy extends LostModeSettings {
    public LostModePolicy(Context context, ComponentName adminName) {
        super(context, adminName);
    }

    @Override
    public void setMessage(String message) {
        DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(this.context);
        // Restores what enableLostMode saved. Each read has a fallback, so a key that was never
        // saved gives 0 features, no lock screen text, quality 0, or location on.
        if (DevicePolicyUtils.isDeviceOwner(this.context, dpm)) {
            try {
                EnrollmentConfig enrollmentConfig = PreferenceStore.loadEnrollmentSettings(this.context);

                // Deny location permission unless location tracking is allowed
                if (!enrollmentConfig.isPrivacyLocationTracking() || (enrollmentConfig.isPrivacyLocationPrompt() && !PreferenceStore.isLocationTrackingApproved(this.context))) {
                    // This only denies the permission; when tracking is allowed, the grant made by
                    // enableLostMode stays in place.
                    dpm.setPermissionGrantState(this.adminComponent, this.context.getPackageName(), Manifest.permission.ACCESS_FINE_LOCATION, DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);
                }

                // Restore original keyguard disabled features
                int disabledFeatures = this.preferences.getInt("keyguardDisabledFeatures", 0);
                dpm.setKeyguardDisabledFeatures(this.adminComponent, disabledFeatures);

                // Reset original lock screen info
                if (Build.VERSION.SDK_INT >= 24) {
                    CharSequence lockScreenInfo = this.preferences.getString("lockScreenInfo", null);
                    dpm.setDeviceOwnerLockScreenInfo(this.adminComponent, lockScreenInfo);
                }

                // Reset original password policies
                int passwordQuality = this.preferences.getInt("passwordQuality", 0);
                dpm.setPasswordQuality(this.adminComponent, passwordQuality);
                // Minimum length matters only with a password quality set, so it is restored only
                // when the saved quality is above 0.
                if (passwordQuality > 0) {
                    int minimumLength = this.preferences.getInt("passwordMinimumLength", 0);
                    dpm.setPasswordMinimumLength(this.adminComponent, minimumLength);
                }

                // Reset original location mode
                int locationMode = this.preferences.getInt("defaultLocationMode", 3);
                // Any saved mode other than 0 (off) turns location on; the default 3 turns it on.
                PolicyUtils.setLocationEnabled(this.context, locationMode != 0);
            } catch (Exception ex) {
                String errorMessage = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
                Log.e("SecurityManager", errorMessage);
            } finally {
                // The finally block clears the flag even when a restore step throws, so isLocked
                // turns false in every case.
                this.preferences.edit().putBoolean("lostModeEnabled", false).commit();
            }
        }
    }

    @Override
    public void enableLostMode(String resetPassword, String resetToken, String lockMessage, String phoneNumber) throws Exception {
        // Null or empty passwords are rejected before any change is made.
        if (resetPassword == null || resetPassword.isEmpty()) {
            throw new Exception("Password cannot be empty.");
        }

        DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(this.context);
        if (DevicePolicyUtils.isDeviceOwner(this.context, dpm)) {
            // Save and override original settings
            boolean lockModeEnabled = this.preferences.getBoolean("lostModeEnabled", false);
            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putBoolean("lostModeEnabled", true);
            // The location grant and lockNow run on every call and outside the try, so exceptions
            // from them reach the caller.
            dpm.setPermissionGrantState(this.adminComponent, this.context.getPackageName(), Manifest.permission.ACCESS_FINE_LOCATION, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            dpm.lockNow();
            try {
                if (!lockModeEnabled) {
                    // Enable keyguard (disables devices unlock methods that can be used to remove the password)
                    editor.putInt("keyguardDisabledFeatures", dpm.getKeyguardDisabledFeatures(this.adminComponent));
                    // KEYGUARD_DISABLE_FEATURES_ALL turns off every keyguard feature the admin can
                    // disable.
                    int disabledFeatures = DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_ALL;
                    dpm.setKeyguardDisabledFeatures(this.adminComponent, disabledFeatures);

                    // Save original lock screen info and show the lock message
                    if (Build.VERSION.SDK_INT >= 24) {
                        CharSequence lockScreenInfo = dpm.getDeviceOwnerLockScreenInfo();
                        // Null info removes the saved key, so a later restore reads null and
                        // clears the text.
                        if (lockScreenInfo != null) {
                            editor.putString("lockScreenInfo", lockScreenInfo.toString());
                        } else {
                            editor.remove("lockScreenInfo");
                        }
                        // An empty lock message leaves the current lock screen text in place.
                        if (!TextUtils.isEmpty(lockMessage)) {
                            // When the user is unlocked, the phone suffix comes from a string
                            // resource; otherwise a fixed literal is appended. For example,
                            // "Found?" with number "100" gives "Found? Telefon: 100".
                            if (DevicePolicyUtils.isUserUnlocked(this.context)) {
                                if (!TextUtils.isEmpty(phoneNumber)) {
                                    lockMessage = lockMessage + " " + this.context.getString(StringIds.lostModePhoneNumber, phoneNumber);
                                }
                                dpm.setDeviceOwnerLockScreenInfo(this.adminComponent, lockMessage);
                            } else {
                                if (!TextUtils.isEmpty(phoneNumber)) {
                                    lockMessage = lockMessage + " Telefon: " + phoneNumber;
                                }
                                dpm.setDeviceOwnerLockScreenInfo(this.adminComponent, lockMessage);
                            }
                        }
                    }

                    // Save and override original password policies
                    editor.putInt("passwordQuality", dpm.getPasswordQuality(this.adminComponent));
                    editor.putInt("passwordMinimumLength", dpm.getPasswordMinimumLength(this.adminComponent));

                    // Save and override original location mode
                    editor.putInt("defaultLocationMode", PolicyUtils.getLocationMode(this.context)).apply();
                    PolicyUtils.setLocationEnabled(this.context, true);
                }

                // Reset password
                dpm.setPasswordQuality(this.adminComponent, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
                dpm.setPasswordMinimumLength(this.adminComponent, resetPassword.length());

                if (Build.VERSION.SDK_INT >= 26) {
                    // On API 26 and newer the token arrives Base64 encoded and is decoded to raw
                    // bytes. Flags 0 means no RESET_PASSWORD_REQUIRE_ENTRY.
                    byte[] tokenBytes = Base64.decode(resetToken, Base64.DEFAULT);
                    int passwordResetFlags = 0;
                    dpm.resetPasswordWithToken(this.adminComponent, resetPassword, tokenBytes, passwordResetFlags);
                } else {
                    int passwordResetFlags = 0;
                    dpm.resetPassword(resetPassword, passwordResetFlags);
                }
            } catch (Exception ex) {
                // Errors from this block are only logged, and the method still returns normally.
                String message = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
                Log.e("SecurityManager", message);
            } finally {
                // Committing in finally writes lostModeEnabled true, plus any originals saved so
                // far, even when a later step failed.
                editor.commit();
            }
        }
    }

    @Override
    public boolean isLocked() {
        // Reports the stored flag only; it does not query the device's actual lock state.
        return this.preferences.getBoolean("lostModeEnabled", false);
    }

    @Override
    public boolean isSupported() {
        // This is the same device-owner test that gates enableLostMode and setMessage.
        boolean isSupported = DevicePolicyUtils.isDeviceOwner(this.context);
        return isSupported;
    }
}
