/*
 * Wraps device-policy actions for an enrollment agent: location, password state and compliance,
 * lock task launch, reboot, account and keyguard restrictions, app install permissions and factory
 * reset. Many methods choose a backend at call time. The usual order is the platform
 * DevicePolicyManager when the app is device or profile owner, then Knox through
 * EnterpriseDeviceManager, then a vendor path gated by DeviceInfo.isSonyDevice. Several methods
 * also read stored policy from a new ConfigurationStore (passcode, restrictions, single-app
 * config), so their result depends on both live device state and saved configuration. No state is
 * kept between calls.
 */
package app.common;

import app.config.DevicePolicyUtils;
import app.config.ConfigurationManager;
import app.config2.AppPackageConfig;
import app.config2.ConfigurationStore;
import app.config2.PasscodePolicy;
import app.config2.RestrictionsConfig;

import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.receivers.DirectBootReceiver;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.container.BasePasswordPolicy;
import com.velnenor.enterprise.DevicePolicies;
import com.velnenor.enterprise.support.EnterpriseSupport;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class PolicyUtils {

    @SneakyThrows
    public static void setLocationEnabled(Context context, boolean enabled) {
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (!DevicePolicyUtils.isDeviceOwner(context, dpm))
            throw new Exception("'Device Owner Mode' is required to manage location settings.");

        ComponentName admin = PolicyAdminReceiver.getComponentName(context);
        if (Build.VERSION.SDK_INT >= 30)
            dpm.setLocationEnabled(admin, enabled);
        else
            dpm.setSecureSetting(admin,
                    Settings.Secure.LOCATION_MODE,
                    String.valueOf(enabled ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY
                                           : Settings.Secure.LOCATION_MODE_OFF));
    }

    /**
     * Get the current location mode. On API 30+ only 1 (enabled) or 0 (disabled) is returned.
     */
    public static int getLocationMode(Context context) throws Settings.SettingNotFoundException {
        // Only this branch collapses the mode to 1 or 0. Below API 30 the raw LOCATION_MODE
        // integer is returned, and SettingNotFoundException is thrown if the setting is absent.
        if (Build.VERSION.SDK_INT >= 30) {
            LocationManager lm = context.getSystemService(LocationManager.class);
            return lm.isLocationEnabled()
                   ? 1
                   : 0;
        } else {
            ContentResolver cr = context.getContentResolver();
            return Settings.Secure.getInt(cr, Settings.Secure.LOCATION_MODE);
        }
    }

    /**
     * Returns 0 without any check when no DevicePolicyManager service is available; otherwise
     * defers to computePasswordState.
     */
    public static int getPasswordState(Context context)
    {
        final DevicePolicyManager dpm = (DevicePolicyManager)
            context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm != null)
            return computePasswordState(context, dpm);
        else
            return 0;
    }

    /**
     * Returns 4 when a password is sufficient or no quality is required, 1 when one is required
     * but the active one falls short, and 0 when no source could decide. Sources are tried in
     * order: the platform DPM (below API 29, or as device/profile owner), then the Knox base
     * password policy (Knox API level 27+), then the keyguard when the stored passcode policy has
     * flags. A later source is reached only when an earlier one is skipped or fails. For example,
     * an owner whose isActivePasswordSufficient throws IllegalStateException falls on to Knox.
     */
    public static int computePasswordState(Context context, DevicePolicyManager dpm) {
        // Query the platform password state below Android 10 or as device/profile owner
        if (Build.VERSION.SDK_INT < 29 || DevicePolicyUtils.isDeviceOrProfileOwner(context, dpm))
        {
            ComponentName admin = PolicyAdminReceiver.getComponentName(context);
            // Use the DPM from the parent profile when querying password state
            if (Build.VERSION.SDK_INT >= 24 && DevicePolicyUtils.isProfileOwner(context, dpm))
                dpm = dpm.getParentProfileInstance(admin);
            // isPasswordRequired reads the quality requested on the dpm chosen above, which may be
            // the parent instance, so quality and sufficiency are judged on the same profile.
            // UNSPECIFIED means no requirement and returns 4 without looking at the actual lock.
            if (isPasswordRequired(context, dpm)) {
                try {
                    return dpm.isActivePasswordSufficient()
                        ? 4
                        : 1;
                } catch (IllegalStateException e) {
                    // Fall through to the other checks
                    Log.e("PolicyUtils", e.getMessage() != null
                            ? e.getMessage()
                            : e.getClass().getSimpleName());
                }
            } else
                return 4;
        }

        // Try Knox
        if (DeviceInfo.isKnoxSupported() && EnterpriseDeviceManager.getAPILevel() >= 27) {
            try {
                ComponentName admin = PolicyAdminReceiver.getComponentName(context);
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
                BasePasswordPolicy basePasswordPolicy = edm.getBasePasswordPolicy();

                // Mirrors the platform check: a quality of UNSPECIFIED means Knox holds no
                // requirement for this admin. Any exception thrown in this block is swallowed and
                // the keyguard check below runs instead.
                int passwordQuality = basePasswordPolicy.getPasswordQuality(admin);
                if (passwordQuality != DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED)
                {
                    return basePasswordPolicy.isActivePasswordSufficient()
                        ? 4
                        : 1;
                } else
                    return 4;
            } catch (Exception ignored) {
            }
        }

        // Try keyguard
        PasscodePolicy passcodePolicy = new ConfigurationStore(context).getPasscode();
        // Consulted only when a passcode policy is stored and toPasscodeFlags reports a non-zero
        // value. isDeviceSecure then decides the result, so any secure lock counts as 4 regardless
        // of its strength.
        if (passcodePolicy != null &&
            ConfigurationManager.toPasscodeFlags(passcodePolicy.getPasscodeContent()) != 0)
        {
            KeyguardManager km = (KeyguardManager)
                context.getSystemService(Context.KEYGUARD_SERVICE);
            return km.isDeviceSecure()
                ? 4
                : 1;
        }

        // Reached when no source applied, for example on API 29+ without owner rights, without
        // Knox and with no stored passcode flags.
        return 0;
    }

    /**
     * Checks whether a single app is configured for lock task (kiosk) mode.
     */
    public static boolean isLockTaskConfigured(Context context) {
        // True only when all three hold: API 28+, device owner, and a stored single-app config. It
        // does not check whether lock task is actually running.
        if (Build.VERSION.SDK_INT < 28)
            // Requires Android 9.0
            return false;
        else if (!DevicePolicyUtils.isDeviceOwner(context))
            // Lock mode require Device Owner mode
            return false;
        else return new ConfigurationStore(context).getSingleAppConfig() != null;
    }

    public static boolean isPasswordCompliant(Context context)  {
        return isPasswordCompliant(context,
            (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE));
    }

    public static boolean isPasswordCompliant(Context context, DevicePolicyManager dpm)
    {
        // The password counts as compliant unless all of these hold: the app is device or profile
        // owner, the active password is insufficient, and the stored passcode policy asks to lock
        // when not compliant. A missing policy, or an exception from isActivePasswordSufficient,
        // also yields true.
        if (DevicePolicyUtils.isDeviceOrProfileOwner(context, dpm)) {
            PasscodePolicy policy = new ConfigurationStore(context).getPasscode();
            try {
                if (!dpm.isActivePasswordSufficient()) {
                    if (policy != null && policy.isLockWhenNotCompliant())
                        return false;
                }
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    /**
     * Reads the minimum quality this admin requested on the given manager, which
     * computePasswordState may have switched to a parent-profile instance.
     */
    private static boolean isPasswordRequired(Context context, DevicePolicyManager dpm) {
        ComponentName admin = PolicyAdminReceiver.getComponentName(context);
        int passwordQuality = dpm.getPasswordQuality(admin);
        return (passwordQuality != DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
    }

    //region : Allow system functions

    public static boolean canRebootDevice(Context context) {
        // DEVICE OWNER
        if (Build.VERSION.SDK_INT >= 24 && DevicePolicyUtils.isDeviceOwner(context))
            return true;
        else
        // SAMSUNG KNOX (not profile owner)
        if (DeviceInfo.isKnoxSupported() && !DevicePolicyUtils.isProfileOwner(context))
            return true;
        else
        // SONY XPERIA
        if (DeviceInfo.isSonyDevice())
            return EnterpriseSupport.isFeatureSupported(context, EnterpriseSupport.Feature.DISABLE_REBOOT_SHUTDOWN);
        else
            return false;
    }

    /**
     * Starts the configured single app in lock task mode.
     */
    public static void startLockTask(Context context) {
        // Does nothing below API 28, where ActivityOptions.setLockTaskEnabled is unavailable, or
        // when no single-app config is stored.
        if (Build.VERSION.SDK_INT >= 28) {
            ConfigurationStore configStore = new ConfigurationStore(context);
            AppPackageConfig packageConfig = configStore.getSingleAppConfig();
            if (packageConfig != null) {
                DevicePolicyManager dpm = (DevicePolicyManager)
                        context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                try {
                    // The package must be on the lock-task allowlist before launch, otherwise the
                    // platform refuses to start it with lock task enabled. setLockTaskPackages
                    // replaces the whole list, so only this one app remains allowed. Any
                    // exception, such as a SecurityException when not device owner, is swallowed
                    // and the app is not started.
                    dpm.setLockTaskPackages(PolicyAdminReceiver.getComponentName(context),
                            new String[] { packageConfig.getPackageName() });
                    ActivityOptions activityOptions = ActivityOptions.makeBasic();
                    activityOptions.setLockTaskEnabled(true);
                    Intent launchIntent = context.getPackageManager()
                            .getLaunchIntentForPackage(packageConfig.getPackageName());
                    // getLaunchIntentForPackage returns null when the package is not installed or
                    // has no launcher activity. In that case neither the launch nor
                    // enableLockTaskService happens.
                    if (launchIntent != null) {
                        context.startActivity(launchIntent, activityOptions.toBundle());
                        DirectBootReceiver.enableLockTaskService(context);
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    @SneakyThrows
    public static void rebootDevice(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (Build.VERSION.SDK_INT >= 24 && DevicePolicyUtils.isDeviceOwner(context, dpm))
            dpm.reboot(PolicyAdminReceiver.getComponentName(context));
        else if (DeviceInfo.isKnoxSupported())
            EnterpriseDeviceManager.getInstance(context).getPasswordPolicy().reboot(null);
        else if (DeviceInfo.isSonyDevice() &&
            EnterpriseSupport.isFeatureSupported(context, EnterpriseSupport.Feature.DISABLE_REBOOT_SHUTDOWN)) {
            DevicePolicies policies = new DevicePolicies(context);
            if (!policies.reboot())
                throw new Exception("Reboot failed.");
        }
    }

    /**
     * Allow user accounts to be changed (DO)
     */
    public static void allowAccountChanges(Context context)
    {
        // Clears the restriction for any device or profile owner without consulting the stored
        // restrictions; without owner rights nothing happens.
        DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);
        ComponentName admin = PolicyAdminReceiver.getComponentName(context);
        if (DevicePolicyUtils.isDeviceOrProfileOwner(context, dpm))
            dpm.clearUserRestriction(admin, UserManager.DISALLOW_MODIFY_ACCOUNTS);
    }

    /**
     * Block user accounts from being changed (DO)
     */
    public static void blockAccountChanges(Context context) {
        DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);
        ComponentName admin = PolicyAdminReceiver.getComponentName(context);
        if (DevicePolicyUtils.isDeviceOrProfileOwner(context, dpm)) {
            // The restriction is only ever added here, never removed. When no restrictions are
            // stored, or account modification is allowed, the current state is left as it is;
            // allowAccountChanges is what lifts it.
            RestrictionsConfig restrictions = new ConfigurationStore(context).getRestrictions();
            if (restrictions != null && !restrictions.isAllowAccountModification())
                dpm.addUserRestriction(admin, UserManager.DISALLOW_MODIFY_ACCOUNTS);
        }
    }

    /**
     * Make PolicyAdminReceiver removeable (Knox only)
     */
    public static void setAdminRemovable(Context context, boolean removable)
    {
        // Limited to Knox when KnoxHelper.isBelowApi38 is true. Comparing with getAdminRemovable
        // first skips a redundant write. A SecurityException from either call is ignored, leaving
        // the flag unchanged.
        if (DeviceInfo.isKnoxSupported() && KnoxHelper.isBelowApi38())
        {
            try {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
                if (removable != edm.getAdminRemovable())
                    edm.setAdminRemovable(removable);
            } catch (SecurityException ignored) {
            }
        }
    }

    /**
     * The isSonyDevice branch adds the package to list 3 only while isAppBlockedInList3 is false.
     * Otherwise, on Knox with isBelowApi38, installation is enabled for the package, and a
     * SecurityException schedules an immediate KPE check instead of propagating. Other devices are
     * left untouched.
     */
    public static void setAppInstallationEnabled(Context context, String packageName) {
        if (DeviceInfo.isSonyDevice()) {
            AppListPolicy policy = new AppListPolicy(context);
            if (!policy.isAppBlockedInList3())
                policy.addAppToList3(packageName);
        } else {
            if (DeviceInfo.isKnoxSupported() && KnoxHelper.isBelowApi38()) {
                try {
                    EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
                    edm.getApplicationPolicy().setApplicationInstallationEnabled(packageName);
                } catch (SecurityException e) {
                    KnoxHelper.scheduleImmediateKpeCheck(context);
                }
            }
        }
    }

    /**
     * Same structure as setAppInstallationEnabled, but uses list 5 and the Knox uninstallation
     * call.
     */
    public static void setAppUninstallationEnabled(Context context, String packageName) {
        if (DeviceInfo.isSonyDevice()) {
            AppListPolicy policy = new AppListPolicy(context);
            if (!policy.isAppBlockedInList5())
                policy.addAppToList5(packageName);
        } else {
            if (DeviceInfo.isKnoxSupported() && KnoxHelper.isBelowApi38()) {
                try {
                    EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
                    edm.getApplicationPolicy().setApplicationUninstallationEnabled(packageName);
                } catch (SecurityException e) {
                    KnoxHelper.scheduleImmediateKpeCheck(context);
                }
            }
        }
    }

    /**
     * Applies the keyguard disabled features from the restrictions.
     */
    public static void applyKeyguardFeatures(Context context,
        ComponentName admin, DevicePolicyManager dpm,
        RestrictionsConfig restrictionsConfig) {
        // Starts from NONE and sets bits only for disallowed features, so each call replaces the
        // whole disabled set and allowing a feature again clears its bit. Example: notifications
        // and biometrics both disallowed on API 28+ give SECURE_NOTIFICATIONS | FACE | IRIS |
        // FINGERPRINT. Below API 28 only fingerprint is covered.
        int flags = DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_NONE;

        if (!restrictionsConfig.isAllowLockScreenNotifications())
            flags |= DevicePolicyManager.KEYGUARD_DISABLE_SECURE_NOTIFICATIONS;

        if (!restrictionsConfig.isAllowBiometricsForUnlock())
        {
            if (Build.VERSION.SDK_INT >= 28)
                flags |= DevicePolicyManager.KEYGUARD_DISABLE_FACE |
                         DevicePolicyManager.KEYGUARD_DISABLE_IRIS |
                         DevicePolicyManager.KEYGUARD_DISABLE_FINGERPRINT;
            else
                flags  |= DevicePolicyManager.KEYGUARD_DISABLE_FINGERPRINT;
        }

        // A profile owner applies the flags to the parent instance so they reach the device lock
        // screen. Device owners, and anything below API 24, set them directly.
        if (Build.VERSION.SDK_INT >= 24 && DevicePolicyUtils.isProfileOwner(context, dpm))
            dpm.getParentProfileInstance(admin).setKeyguardDisabledFeatures(admin, flags);
        else
            dpm.setKeyguardDisabledFeatures(admin, flags);
    }

    //endregion

    public static int getResetFlags(String commandParam)
    {
        // Reset protection data is always included. On API 28+ WIPE_EUICC is added when
        // isEuiccPreserved returns true: an empty string or {} adds it, while
        // {"preserveEuicc":true} leaves only WIPE_RESET_PROTECTION_DATA. commandParam must not be
        // null, since isEmpty is called on it.
        int baseFlags = DevicePolicyManager.WIPE_RESET_PROTECTION_DATA;
        if (Build.VERSION.SDK_INT >= 28) {
            if (isEuiccPreserved(commandParam))
                baseFlags |= DevicePolicyManager.WIPE_EUICC;
        }
        return baseFlags;
    }

    /**
     * Passes no flags, so neither reset protection data nor eSIMs are requested for wiping.
     */
    public static void wipeDevice2(Context context, DevicePolicyManager dpm)
            throws Exception {
        wipeWithFlags(context, dpm, 0);
    }

    public static void wipeWithFlags(Context context, DevicePolicyManager dpm,
                                     int flags)
            throws Exception {
        // Below API 34, wipeData is called with the given flags regardless of role. From API 34
        // the role decides. A device owner wipes with wipeDevice. A profile owner on an
        // organization-owned device wipes the whole device through the parent instance. Any other
        // profile owner calls wipeData(0), dropping the flags and removing only its managed
        // profile. With neither role, Knox is tried; otherwise an exception is thrown.
        if (Build.VERSION.SDK_INT >= 34) {
            // On Android 14 and up a factory reset requires device or profile owner (or Knox)
            boolean isDO = DevicePolicyUtils.isDeviceOwner(context, dpm);
            boolean isPO = DevicePolicyUtils.isProfileOwner(context, dpm);
            if (isDO || isPO) {
                if (isDO) {
                    // Factory reset current profile or device
                    dpm.wipeDevice(flags);
                } else if (DevicePolicyUtils.isOrganizationOwned(dpm)) {
                    // Factory reset organization managed device
                    ComponentName admin = PolicyAdminReceiver.getComponentName(context);
                    DevicePolicyManager pdpm = dpm.getParentProfileInstance(admin);
                    pdpm.wipeDevice(flags);
                } else {
                    // Unenrol
                    dpm.wipeData(0);
                }
            } else {
                if (DeviceInfo.isKnoxSupported()) {
                    EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
                    // Knox reports failure as a false return rather than an exception, so it is
                    // converted into one here.
                    boolean result =  edm.getDeviceSecurityPolicy().wipeDevice(0x01);
                    if (!result)
                        throw new Exception("The wipe command returned 'false' which indicates an error.");
                } else
                    throw new Exception("A factory reset requires 'Device Owner Mode' on Android 14 and up.");
            }
        } else
            dpm.wipeData(flags);
    }

    /**
     * A true result means the caller should add WIPE_EUICC. Empty input and unparsable JSON both
     * return true, and a missing preserveEuicc key counts as false, so only a parsed preserveEuicc
     * of true returns false.
     */
    private static boolean isEuiccPreserved(String jsonParameters) {
        if (jsonParameters.isEmpty()) {
            return true;
        } else {
            boolean value;
            try {
                JSONObject jsonObject = new JSONObject(jsonParameters);
                value = jsonObject.optBoolean("preserveEuicc", false);
            } catch (Exception e) {
                return true; // Default to erasing the eSIM
            }
            return !value; // false here means that should wipe eSIM
        }
    }
}
