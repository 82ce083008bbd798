/*
 * Puts the device into a lost mode and takes it out again, using the platform DevicePolicyManager
 * when the app is device owner and the enterprise SDK otherwise. enableLostMode locks the screen,
 * sets a numeric password from the given content, turns on GPS, lifts call restrictions and fills
 * the lock screen overlay. setMessage undoes these steps and clears the password. Both methods
 * share state through the inherited preferences: the lostModeEnabled flag, plus the keyguard,
 * password, location and call settings that entry saves and exit reads back. Entry must come
 * before exit, since exit restores what entry saved and falls back to defaults when nothing was
 * stored.
 */
package app.config;

import android.Manifest;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.common.EnrollmentConfig;
import app.common.KnoxHelper;
import app.common.PendingIntents;
import app.common.PreferenceStore;

import com.welnera.mdm.receivers.AlarmReceiver;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.container.BasePasswordPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.lockscreen.LockscreenOverlay;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;

import java.util.Collections;

public class LostModePolicy2 extends LostModeSettings {

    public LostModePolicy2(final Context context, final ComponentName adminName) {
        super(context, adminName);
    }

    @Override
    public boolean isSupported() {
        // Lost mode is offered in every mode except profile owner.
        return !DevicePolicyUtils.isProfileOwner(context);
    }

    @Override
    public boolean isLocked() {
        // Reads the flag that enableLostMode sets and setMessage clears; it is false when never
        // written.
        return preferences.getBoolean("lostModeEnabled", false);
    }

    /**
     * Sets the app's own fine location grant. Device owners use DevicePolicyManager; otherwise the
     * enterprise application policy is used on SDKs below 31 with enterprise API level 19 or
     * higher. In any other case nothing happens.
     */
    private void grantLocationPermission(DevicePolicyManager dpm, final boolean grant) {

        if (DevicePolicyUtils.isDeviceOwner(context, dpm)) {
            dpm.setPermissionGrantState(adminComponent, context.getPackageName(),
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    grant ? DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED : DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);

        } else if (Build.VERSION.SDK_INT < 31 && KnoxHelper.isApiAtLeast(19)) {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            AppIdentity identity = new AppIdentity(context.getPackageName(), null);
            edm.getApplicationPolicy().applyRuntimePermissions(identity,
                    Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION),
                    grant ? 1 : 2);
        }
    }

    @Override
    public void enableLostMode(final String content,
                               final String token,
                               final String customerInformation,
                               final String emergencyNumber) {

        final EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        final DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);
        final boolean deviceOwner = DevicePolicyUtils.isDeviceOwner(context, dpm);

        // Read before the editor marks lost mode on, so a repeated call sees true and skips saving
        // originals. This keeps the values saved by the first call instead of overwriting them
        // with lost-mode ones.
        final boolean lostModeEnabled = preferences.getBoolean("lostModeEnabled" ,false);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("lostModeEnabled", true);

        try {
            // Locks the screen at once, before any password change, and also on paths where a
            // later step throws.
            dpm.lockNow();

            grantLocationPermission(dpm, true);

            if (deviceOwner) {

                if (!lostModeEnabled) {
                    editor.putInt("keyguardDisabledFeatures", dpm.getKeyguardDisabledFeatures(adminComponent));
                    // MAX_VALUE sets every bit of the keyguard feature mask, which disables all
                    // features. The previous mask is stored just before so setMessage can restore
                    // it.
                    dpm.setKeyguardDisabledFeatures(adminComponent, Integer.MAX_VALUE);

                    editor.putInt("passwordQuality", dpm.getPasswordQuality(adminComponent));
                    dpm.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);

                    editor.putInt("passwordMinimumLength", dpm.getPasswordMinimumLength(adminComponent));
                    // The minimum length matches the new password; for example, content "4821"
                    // gives a minimum of 4.
                    dpm.setPasswordMinimumLength(adminComponent, content.length());
                }

                if (Build.VERSION.SDK_INT >= 26) {

                    // The token arrives as Base64 and must decode to the reset token already
                    // registered for this admin. SDK 26 and up use resetPasswordWithToken; older
                    // SDKs use resetPassword.
                    byte[] actualToken = Base64.decode(token, Base64.DEFAULT);

                    dpm.resetPasswordWithToken(adminComponent, content, actualToken, 0);
                } else {
                    dpm.resetPassword(content, 0);
                }
            } else if (KnoxHelper.isApiAtLeast(27)) {

                // The app is not device owner but has enterprise API level 27 or higher, so the
                // same steps run through BasePasswordPolicy, while the originals are still read
                // from DevicePolicyManager.
                final BasePasswordPolicy basePasswordPolicy = edm.getBasePasswordPolicy();

                if (!lostModeEnabled) {
                    editor.putInt("passwordQuality", dpm.getPasswordQuality(adminComponent));
                    basePasswordPolicy.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);

                    editor.putInt("passwordMinimumLength", dpm.getPasswordMinimumLength(adminComponent));
                    basePasswordPolicy.setPasswordMinimumLength(adminComponent, content.length());
                }

                byte[] actualToken = Base64.decode(token, Base64.DEFAULT);

                basePasswordPolicy.resetPasswordWithToken(adminComponent, content, actualToken, 0);
            } else {

                // Remaining case: password rules and reset go through DevicePolicyManager without
                // a token.
                if (!lostModeEnabled) {

                    editor.putInt("passwordQuality", dpm.getPasswordQuality(adminComponent));
                    dpm.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);

                    editor.putInt("passwordMinimumLength", dpm.getPasswordMinimumLength(adminComponent));
                    dpm.setPasswordMinimumLength(adminComponent, content.length());
                }

                dpm.resetPassword(content, 0);
            }

            if (!lostModeEnabled) {

                final LocationPolicy locationPolicy = edm.getLocationPolicy();
                // Stores 1 if GPS was on and 0 if it was off, then forces it on; setMessage reads
                // this value back.
                editor.putInt("defaultLocationMode", locationPolicy.isGPSOn() ? 1 : 0);
                locationPolicy.startGPS(true);

                final PhoneRestrictionPolicy phoneRestrictionPolicy = edm.getPhoneRestrictionPolicy();
                // Emergency-call-only mode is switched off while lost. Only a true value is
                // stored, so setMessage re-enables it only when it had been on.
                final boolean isEmergencyCallOnly = phoneRestrictionPolicy.getEmergencyCallOnly(true);
                if (isEmergencyCallOnly) {
                    editor.putBoolean("emergencyCallsOnly", true);
                    phoneRestrictionPolicy.setEmergencyCallOnly(false);
                }

                // A non-empty incoming call restriction is saved before removal so setMessage can
                // reapply it.
                final String incomingCallRestriction = phoneRestrictionPolicy.getIncomingCallRestriction(true);
                if (!TextUtils.isEmpty(incomingCallRestriction)) {
                    editor.putString("incomingCallRestriction", incomingCallRestriction);
                    phoneRestrictionPolicy.removeIncomingCallRestriction();
                }
            }

        } catch (Exception e) {
            // Any failure skips the remaining steps and is only logged. The finally block still
            // commits, so lostModeEnabled is stored as true along with whatever originals were
            // saved before the failure.
            final String errorMessage = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            Log.e("SecurityManager", errorMessage);
        } finally {
            editor.commit();
        }

        final boolean userUnlocked = DevicePolicyUtils.isUserUnlocked(context);
        LockscreenOverlay lockscreenOverlay = edm.getLockscreenOverlay();

        // The overlay is filled only when it can be configured. With the user unlocked it also
        // needs a customer name from the enrollment settings; otherwise it is left untouched.
        if (lockscreenOverlay.canConfigure()) {

            if (userUnlocked) {

                final EnrollmentConfig enrollmentConfig = PreferenceStore.loadEnrollmentSettings(context);

                if (!TextUtils.isEmpty(enrollmentConfig.getCustomerName())) {

                    String message = customerInformation;
                    if (!TextUtils.isEmpty(message)) {
                        message = enrollmentConfig.getCustomerName() + "\n" + customerInformation;
                    } else {
                        message = enrollmentConfig.getCustomerName();
                    }

                    lockscreenOverlay.configure(
                            message,
                            null,
                            enrollmentConfig.getCustomerName(),
                            emergencyNumber);
                }

            } else {

                // Before the user unlocks, enrollment settings are not loaded, and "." is used for
                // every empty field.
                lockscreenOverlay.configure(
                        TextUtils.isEmpty(customerInformation) ? "." : customerInformation,
                        null,
                        ".",
                        TextUtils.isEmpty(emergencyNumber) ? "." : emergencyNumber);
            }
        }

        if (userUnlocked) {

            // On SDK 26 and up without device owner, an RTC alarm set 15 * 1000 = 15000 ms from
            // now sends CHECK_LOCK_STATUS to AlarmReceiver. An RTC alarm does not wake a sleeping
            // device.
            if (Build.VERSION.SDK_INT >= 26 && !deviceOwner) {

                android.app.AlarmManager am;
                am = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (am != null) {
                    Intent intent = new Intent(context, AlarmReceiver.class);
                    intent.setAction("com.welnera.mdm.CHECK_LOCK_STATUS");
                    PendingIntent pendingIntent = PendingIntents.createBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    long triggerTime = System.currentTimeMillis() + 15 * 1000L;
                    am.set(android.app.AlarmManager.RTC, triggerTime, pendingIntent);
                }
            }
        }
    }

    /**
     * Takes the device out of lost mode. The message argument is used only as a Base64 reset
     * token, not as display text. The method restores the settings saved by enableLostMode and
     * clears the password; if the clear succeeds, it enforces a password change.
     */
    @Override
    public void setMessage(final String message) {

        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        boolean passwordCleared = false;

        try {
            // Defaults to 1 when nothing was stored, which turns GPS on; a stored 0 turns it off.
            final int locationMode = preferences.getInt("defaultLocationMode", 1);
            final LocationPolicy locationPolicy = edm.getLocationPolicy();
            locationPolicy.startGPS(locationMode == 1);

            final PhoneRestrictionPolicy phoneRestrictionPolicy = edm.getPhoneRestrictionPolicy();
            if (preferences.getBoolean("emergencyCallsOnly", false)) {
                phoneRestrictionPolicy.setEmergencyCallOnly(true);
            }

            final String incomingCallRestriction = preferences.getString("incomingCallRestriction", "");
            if (!TextUtils.isEmpty(incomingCallRestriction)) {
                phoneRestrictionPolicy.setIncomingCallRestriction(incomingCallRestriction);
            }

            LockscreenOverlay lockscreenOverlay = edm.getLockscreenOverlay();
            // A failure in this first block is logged, and the password steps below still run.
            lockscreenOverlay.resetAll();

        } catch (Exception e) {
            final String errorMessage = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            Log.e("SecurityManager", errorMessage);
        }

        try {
            final DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);

            final EnrollmentConfig enrollmentConfig = PreferenceStore.loadEnrollmentSettings(context);

            // The location grant is withdrawn when tracking is off, or when a prompt is required
            // and tracking is not approved. Otherwise the grant given on entry stays.
            if (!enrollmentConfig.isPrivacyLocationTracking() ||
                    (enrollmentConfig.isPrivacyLocationPrompt() && !PreferenceStore.isLocationTrackingApproved(context))) {

                grantLocationPermission(dpm, false);
            }

            if (DevicePolicyUtils.isDeviceOwner(context, dpm)) {

                // Falls back to no disabled features when no mask was saved.
                final int keyguardDisabledFeatures = preferences.getInt("keyguardDisabledFeatures", DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_NONE);
                dpm.setKeyguardDisabledFeatures(adminComponent, keyguardDisabledFeatures);

                // Quality drops to unspecified before the reset so an empty password is accepted,
                // and the saved quality is put back afterwards.
                int quality = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
                dpm.setPasswordQuality(adminComponent, quality);

                if (Build.VERSION.SDK_INT >= 26) {
                    passwordCleared = false;
                    // A null token leaves passwordCleared false and the password in place.
                    if (message != null) {
                        final byte[] token = Base64.decode(message, Base64.DEFAULT);
                        passwordCleared = dpm.resetPasswordWithToken(adminComponent, null, token, 0);
                    }
                } else {
                    passwordCleared = dpm.resetPassword(null, 0);
                }

                quality = preferences.getInt("passwordQuality", DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                dpm.setPasswordQuality(adminComponent, quality);

                // The saved minimum length is restored only when the restored quality is above
                // unspecified.
                if (quality > DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
                    int minimumLength = preferences.getInt("passwordMinimumLength", 0);
                    dpm.setPasswordMinimumLength(adminComponent, minimumLength);
                }

            } else if (KnoxHelper.isApiAtLeast(27)) {

                final BasePasswordPolicy basePasswordPolicy = edm.getBasePasswordPolicy();

                int quality = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
                basePasswordPolicy.setPasswordQuality(adminComponent, quality);

                passwordCleared = false;
                if (message != null) {
                    final byte[] token = Base64.decode(message, Base64.DEFAULT);
                    passwordCleared = basePasswordPolicy.resetPasswordWithToken(adminComponent, null, token, 0);
                }

                quality = preferences.getInt("passwordQuality", DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                basePasswordPolicy.setPasswordQuality(adminComponent, quality);

                if (quality > DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
                    int minimumLength = preferences.getInt("passwordMinimumLength", 0);
                    basePasswordPolicy.setPasswordMinimumLength(adminComponent, minimumLength);
                }
            } else {

                int quality = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
                dpm.setPasswordQuality(adminComponent, quality);

                passwordCleared = dpm.resetPassword(null, 0);

                quality = preferences.getInt("passwordQuality", DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                dpm.setPasswordQuality(adminComponent, quality);

                if (quality > DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
                    int minimumLength = preferences.getInt("passwordMinimumLength", 0);
                    dpm.setPasswordMinimumLength(adminComponent, minimumLength);
                }
            }

        } catch (Exception e) {

            final String errorMessage = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            Log.e("SecurityManager", errorMessage);
        } finally {
            // Runs even after a failure, so lost mode is always marked off and the saved call
            // settings are dropped. The location, keyguard and password values stay in
            // preferences.
            preferences.edit().putBoolean("lostModeEnabled", false).remove("emergencyCallsOnly").remove("incomingCallRestriction").commit();
        }

        // Runs only after a successful clear and with enterprise API level 11 or higher. A zero
        // change timeout together with enforcePwdChange requires a new password.
        if (passwordCleared && EnterpriseDeviceManager.getAPILevel() >= 11) {
            final PasswordPolicy passwordPolicy = EnterpriseDeviceManager.getInstance(context).getPasswordPolicy();
            passwordPolicy.setPasswordChangeTimeout(0);
            passwordPolicy.enforcePwdChange();
        }
    }
}
