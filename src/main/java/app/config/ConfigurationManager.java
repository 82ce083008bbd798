package app.config;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.common.CommonUtils;
import app.common.CryptoUtils;
import app.common.DeviceInfo;
import app.common.KnoxHelper;
import app.common.NotificationHelper;
import app.common.NotificationSync;
import app.common.PendingIntents;
import app.common.PermissionHelper;
import app.common.PolicyUtils;
import app.common.TimeUtils;
import app.common.WakeLockManager;
import app.config2.AppPackageConfig;
import app.config2.AppSettingsStore;
import app.config2.ApnProfile;
import app.config2.CertificateConfiguration;
import app.config2.CertificateInfo2;
import app.config2.ConfigurationStore;
import app.config2.ExchangeAccount2;
import app.config2.InstalledCertificateStore;
import app.config2.MailConfiguration;
import app.config2.PasscodePolicy;
import app.config2.PermissionProfile;
import app.config2.RestrictionsConfig;
import app.config2.SettingsProfile;
import app.config2.VpnConfiguration;
import app.config2.WebClipConfig;
import app.config2.WebFilterConfiguration;
import app.config2.WifiConfiguration2;
import app.config2.WifiConfigurationDao;
import app.errors.ComplianceException;
import app.resources.StringIds;

import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.receivers.AlarmReceiver;
import com.welnera.mdm.receivers.DirectBootReceiver;
import com.welnera.mdm.services.ComplianceService;
import com.welnera.mdm.ui.SetPasswordActivity;
import com.welnera.mdm.work.ScepServiceWorker;
import com.welnera.mdm.work.WifiConfigurationWorker;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificateProvisioning;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class ConfigurationManager {

    /**
     * Single log tag shared by every error log in this class, including those written from static
     * methods.
     */
    private static final String TAG = "ConfigurationManager";

    /**
     * Admin component of PolicyAdminReceiver, resolved once in the constructor and passed as the
     * admin argument to the DevicePolicyManager calls of instance methods.
     */
    protected final ComponentName adminComponent;
    protected final Context context;
    /**
     * Permission name read only by grantPermissions, which resets it only below API 29;
     * applyPermissionGrants uses the same name as a literal instead.
     */
    final String outgoingCallsPermission;

    /**
     * Protected, so outside code obtains instances through create; the subclass chosen there
     * reuses this constructor to get the same context and admin component.
     */
    protected ConfigurationManager(Context context) {
        outgoingCallsPermission = "android.permission.PROCESS_OUTGOING_CALLS";
        this.context = context;
        this.adminComponent = PolicyAdminReceiver.getComponentName(context);
    }

    /**
     * Does nothing in this class; callers can invoke it unconditionally after a profile reset.
     */
    public void onProfileReset() {
    }

    /**
     * Picks the implementation once per call: a SamsungPolicyHandler when DeviceInfo reports Knox
     * support, otherwise a plain ConfigurationManager.
     */
    public static ConfigurationManager create(Context context) {
        if (DeviceInfo.isKnoxSupported()) {
            return new SamsungPolicyHandler(context);
        } else {
            return new ConfigurationManager(context);
        }
    }

    /**
     * True when the app is device or profile owner on API 24 or later, or whenever Knox is
     * supported regardless of API level; installCertificate and installUserCertificate refuse to
     * run when this is false.
     */
    private static boolean isCertificateSupported(Context context) {
        return (DevicePolicyUtils.isDeviceOrProfileOwner(context) && Build.VERSION.SDK_INT >= 24) || DeviceInfo.isKnoxSupported();
    }

    /**
     * Maps the stored passcode content value to a DevicePolicyManager quality constant, for
     * example 3 becomes PASSWORD_QUALITY_ALPHABETIC; any value outside 1 to 5, such as 0 or 6,
     * becomes PASSWORD_QUALITY_UNSPECIFIED. getAllProfiles compares this result with the device's
     * current quality.
     */
    public static int toPasscodeFlags(int value) {
        switch (value) {
            case 1:
                return DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
            case 2:
                return DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
            case 3:
                return DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
            case 4:
                return DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
            case 5:
                return DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
            default:
                return DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
        }
    }

    /**
     * Reports false below API 24 or on devices without the secure lock screen feature, even if a
     * lock is set; otherwise KeyguardManager.isDeviceSecure decides.
     */
    private static boolean isScreenLockSet(Context context) {
        if (Build.VERSION.SDK_INT >= 24 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SECURE_LOCK_SCREEN)) {
            KeyguardManager keyguardService = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            return keyguardService.isDeviceSecure();
        }
        return false;
    }

    /**
     * Knox is checked first, so on a Knox device that is also an owner the keystore listing is
     * returned and the owner-only CA listing is not used on its own; with neither, the result is
     * an empty list, never null.
     */
    public List<CertificateInfo2> getCertificates() {
        if (DeviceInfo.isKnoxSupported()) {
            return listKeystoreCertificates();
        }
        if (DevicePolicyUtils.isDeviceOrProfileOwner(context)) {
            return listInstalledCaCertificates();
        }
        return new ArrayList<>();
    }

    /**
     * Returns an empty list unless the Knox credential storage status equals 1. Otherwise it
     * gathers three groups in order: entries from the keystore queried with 4 whose alias matches
     * a stored User or SCEP record, every entry from the keystore queried with 2, and, for an
     * owner, the CA certificates installed through DevicePolicyManager.
     */
    private List<CertificateInfo2> listKeystoreCertificates() {
        List<CertificateInfo2> certificates = new ArrayList<>();
        CertificateProvisioning certificateProvisioning = EnterpriseDeviceManager.getInstance(context).getCertificateProvisioning();
        if (1 == certificateProvisioning.getCredentialStorageStatus()) {
            List<CertificateInfo> certificatesFromKeystore = certificateProvisioning.getCertificatesFromKeystore(4);
            InstalledCertificateStore certRepo = new InstalledCertificateStore(context);
            List<CertificateInfo2> installedCertificates = certRepo.getAll();
            // Identifiers of stored User and SCEP certificate records; entries of the first
            // keystore query are reported only if their alias is in this list.
            List<String> aliases = new ArrayList<>();
            // With no stored records at all, the filtered first query is skipped entirely, so none
            // of its entries are reported.
            if (!installedCertificates.isEmpty()) {
                for (CertificateInfo2 certificate : installedCertificates) {
                    if ("User".equals(certificate.getType()) || "SCEP".equals(certificate.getType())) {
                        aliases.add(certificate.getIdentifier());
                    }
                }
                for (CertificateInfo certificateInfo : certificatesFromKeystore) {
                    try {
                        // List.contains uses equals, so the alias must match the stored identifier
                        // exactly, including case.
                        if (aliases.contains(certificateInfo.getAlias())) {
                            CertificateInfo2 certificate = new CertificateInfo2();
                            // The enabled flag carries whether the keystore entry holds a private
                            // key; an entry whose certificate cannot be encoded is dropped by the
                            // empty catch rather than failing the whole listing.
                            certificate.setEnabled(certificateInfo.getHasPrivateKey());
                            certificate.setEncodedFile(Base64.encodeToString(certificateInfo.getCertificate().getEncoded(), Base64.DEFAULT));
                            certificates.add(certificate);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            // Entries of this second query are added without checking against the stored records.
            for (CertificateInfo certificateInfo : certificateProvisioning.getCertificatesFromKeystore(2)) {
                try {
                    CertificateInfo2 certificate = new CertificateInfo2();
                    certificate.setEnabled(certificateInfo.getHasPrivateKey());
                    certificate.setEncodedFile(Base64.encodeToString(certificateInfo.getCertificate().getEncoded(), Base64.DEFAULT));
                    certificates.add(certificate);
                } catch (Exception ignored) {
                }
            }
            DevicePolicyManager devicePolicyManager = DevicePolicyUtils.getDevicePolicyManager(context);
            // These CA entries only carry the Base64 file; their enabled flag is left at whatever
            // CertificateInfo2 defaults to.
            if (DevicePolicyUtils.isDeviceOrProfileOwner(context, devicePolicyManager)) {
                List<byte[]> installedCaCerts = devicePolicyManager.getInstalledCaCerts(adminComponent);
                for (byte[] installedCaCert : installedCaCerts) {
                    CertificateInfo2 certificate = new CertificateInfo2();
                    certificate.setEncodedFile(Base64.encodeToString(installedCaCert, Base64.DEFAULT));
                    certificates.add(certificate);
                }
            }
        }
        return certificates;
    }

    /**
     * Lists only the CA certificates the admin installed through DevicePolicyManager, each wrapped
     * as a CertificateInfo2 holding just the Base64-encoded DER bytes; callers reach it only when
     * the app is device or profile owner.
     */
    private List<CertificateInfo2> listInstalledCaCertificates() {
        List<CertificateInfo2> certificates = new ArrayList<>();
        DevicePolicyManager devicePolicyManager = DevicePolicyUtils.getDevicePolicyManager(context);
        List<byte[]> installedCaCerts = devicePolicyManager.getInstalledCaCerts(adminComponent);
        for (byte[] installedCaCert : installedCaCerts) {
            CertificateInfo2 certificate = new CertificateInfo2();
            certificate.setEncodedFile(Base64.encodeToString(installedCaCert, Base64.DEFAULT));
            certificates.add(certificate);
        }
        return certificates;
    }

    /**
     * Walks the whole alias enumeration and keeps the last element, so a PKCS#12 store with a
     * single entry yields that entry; with no aliases, or a null enumeration, it returns null.
     * installWifiProfile uses the result to pick the client key and certificate.
     */
    public static String getLastAlias(KeyStore keyStore) throws KeyStoreException {
        String lastAlias = null;
        Enumeration<String> aliases = keyStore.aliases();
        if (aliases != null) {
            while (aliases.hasMoreElements()) {
                lastAlias = aliases.nextElement();
            }
        }
        return lastAlias;
    }

    /**
     * Removes one certificate configuration found by uuid. The installed certificate it points to
     * is searched with keystore value 1 first, then 2, and is removed from the device and the
     * store only when countCertificateReferences reports at most one reference. Example: two
     * configurations sharing one certificate give a count of 2, so the certificate stays and only
     * this configuration record is deleted.
     */
    public static void removeCertificateProfile(Context context, String uuid) {
        ConfigurationStore configurationStore = new ConfigurationStore(context);
        CertificateConfiguration certificateConfiguration = configurationStore.getCertificateByUuid(uuid);
        if (certificateConfiguration != null) {
            InstalledCertificateStore installedCertificateStore = new InstalledCertificateStore(context);
            CertificateInfo2 certificateInfo = installedCertificateStore.findByUuidAndKeystore(certificateConfiguration.getCertificateUuid(), 1);
            try {
                CertificatePolicy certificatePolicy = CertificatePolicyFactory.createCertificatePolicy(context);
                if (certificateInfo != null) {
                    int count = configurationStore.countCertificateReferences(certificateInfo);
                    if (count <= 1) {
                        // Records kept under keystore value 1 are removed by identifier through
                        // setCertificateState with state 0 rather than by their bytes.
                        certificatePolicy.setCertificateState(0, certificateInfo.getIdentifier());
                        installedCertificateStore.remove(certificateInfo);
                    }
                } else {
                    certificateInfo = installedCertificateStore.findByUuidAndKeystore(certificateConfiguration.getCertificateUuid(), 2);
                    if (certificateInfo != null && configurationStore.countCertificateReferences(certificateInfo) <= 1) {
                        // Records kept under keystore value 2 are removed by handing the decoded
                        // certificate bytes to removeCertificate.
                        certificatePolicy.removeCertificate(Base64.decode(certificateInfo.getEncodedFile(), Base64.DEFAULT));
                        installedCertificateStore.remove(certificateInfo);
                    }
                }
            } catch (Exception e) {
                // Errors from the certificate policy are only logged; the configuration record
                // below is deleted even when the device-side removal failed.
                String error = e.getMessage();
                if (error != null) {
                    Log.e(ConfigurationManager.TAG, error);
                } else {
                    Log.e(ConfigurationManager.TAG, e.getClass().getSimpleName());
                }
            }
            // The configuration record is deleted by its label, not by the uuid used for the
            // lookup.
            configurationStore.deleteCertificate(certificateConfiguration.getLabel());
        }
    }

    /**
     * Unlike removeCertificateProfile, no reference count is checked, so every linked certificate
     * is removed from the device. A single try wraps the whole loop, so one failure stops
     * processing of the remaining configurations and leaves the failing one's record in place.
     */
    public static void removeAllCertificateProfiles(Context context) {
        try {
            ConfigurationStore configurationStore = new ConfigurationStore(context);
            InstalledCertificateStore installedCertificateStore = new InstalledCertificateStore(context);
            List<CertificateConfiguration> certificates = configurationStore.getCertificates();
            CertificatePolicy certificatePolicy = CertificatePolicyFactory.createCertificatePolicy(context);
            for (CertificateConfiguration certificateConfiguration : certificates) {
                CertificateInfo2 certificateInfo = installedCertificateStore.findByUuidAndKeystore(certificateConfiguration.getCertificateUuid(), 1);
                if (certificateInfo != null) {
                    certificatePolicy.setCertificateState(0, certificateInfo.getIdentifier());
                    installedCertificateStore.remove(certificateInfo);
                } else {
                    certificateInfo = installedCertificateStore.findByUuidAndKeystore(certificateConfiguration.getCertificateUuid(), 2);
                    if (certificateInfo != null) {
                        certificatePolicy.removeCertificate(Base64.decode(certificateInfo.getEncodedFile(), Base64.DEFAULT));
                        installedCertificateStore.remove(certificateInfo);
                    }
                }
                configurationStore.deleteCertificate(certificateConfiguration.getLabel());
            }
        } catch (Exception ex) {
            String error = ex.getMessage();
            if (error != null) {
                Log.e(ConfigurationManager.TAG, error);
            } else {
                Log.e(ConfigurationManager.TAG, ex.getClass().getName());
            }
        }
    }

    /**
     * Clears every APN through the APN policy; failures are logged and not rethrown.
     */
    public static void refreshConfigurations(Context context) {
        try {
            ApnPolicyFactory.createApnPolicy(context).clearApns();
        } catch (Exception ex) {
            String error = ex.getMessage();
            if (error != null) {
                Log.e(ConfigurationManager.TAG, error);
            } else {
                Log.e(ConfigurationManager.TAG, ex.getClass().getSimpleName());
            }
        }
    }

    /**
     * Case-insensitive match of the alias against each record's uuid, skipping records whose
     * keystore value is 0; a null alias, or no match, returns null.
     */
    public static CertificateInfo2 findCertificateByAlias(String alias, List<CertificateInfo2> certificates) {
        if (alias != null) {
            for (CertificateInfo2 certificate : certificates) {
                if (alias.equalsIgnoreCase(certificate.getUuid()) && certificate.getKeystore() != 0) {
                    return certificate;
                }
            }
        }
        return null;
    }

    /**
     * Passes the uuid to setAccount on the Exchange configuration object from
     * ExchangeConfigFactory; any exception reaches the caller.
     */
    public static void removeProfileById(Context context, String uuid) throws Exception {
        ExchangeConfigFactory.create(context).setAccount(uuid);
    }

    /**
     * Resets notification settings for both the disabled and the enabled packages of the saved
     * app-notification configuration, then clears the record. Any exception is swallowed, and if
     * it happens before clearAppNotifications the record stays for a later attempt.
     */
    public static void cleanUpCredentials(Context context) {
        ConfigurationStore configurationStore = new ConfigurationStore(context);
        MdmConfig notification = configurationStore.getAppNotification();
        if (notification != null) {
            try {
                NotificationPolicy notificationPolicy = NotificationPolicyFactory.createNotificationPolicy(context);
                notificationPolicy.resetNotifications(notification.getDisabledPackages());
                notificationPolicy.resetNotifications(notification.getEnabledPackages());
                configurationStore.clearAppNotifications();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Applies a notification configuration as a difference against the saved one. A saved
     * configuration with the same label makes this return immediately, even if the package lists
     * differ, so changed lists must arrive under a new label to take effect.
     */
    public static void applyAllowedApps(Context context, MdmConfig appNotification) throws Exception {
        ConfigurationStore configurationStore = new ConfigurationStore(context);
        MdmConfig existingConfiguration = configurationStore.getAppNotification();
        if (existingConfiguration != null && existingConfiguration.getLabel().equals(appNotification.getLabel())) {
            return;
        }

        // The enabled-package list is honoured only on API 33 and later for a device or profile
        // owner; otherwise only the disabled list is applied and enabled packages are ignored.
        boolean notificationAccessAllowed = Build.VERSION.SDK_INT >= 33 && DevicePolicyUtils.isDeviceOrProfileOwner(context);
        final NotificationPolicy notificationPolicy = NotificationPolicyFactory.createNotificationPolicy(context);

        // Resets packages that were disabled before but are no longer mentioned. With enabled
        // lists honoured, a package moved from disabled to enabled is not reset because
        // allowNotifications below covers it; without them, any package missing from the new
        // disabled list is reset.
        if (existingConfiguration != null) {
            final List<String> removalList = new ArrayList<>();

            if (notificationAccessAllowed) {
                for (String pkg : existingConfiguration.getDisabledPackages()) {
                    if (!appNotification.getDisabledPackages().contains(pkg) && !appNotification.getEnabledPackages().contains(pkg)) {
                        removalList.add(pkg);
                    }
                }
            } else {
                for (String pkg : existingConfiguration.getDisabledPackages()) {
                    if (!appNotification.getDisabledPackages().contains(pkg)) {
                        removalList.add(pkg);
                    }
                }
            }

            notificationPolicy.resetNotifications(removalList);
        }

        // The full new deny list is applied each time, including packages already denied under the
        // previous configuration.
        notificationPolicy.denyNotifications(appNotification.getDisabledPackages());

        if (notificationAccessAllowed) {
            if (existingConfiguration != null) {
                // Packages previously enabled that appear in neither new list are reset; a package
                // moved from enabled to disabled is skipped here because it was already denied
                // above.
                final List<String> removalList = new ArrayList<>();
                for (String pkg : existingConfiguration.getEnabledPackages()) {
                    if (!appNotification.getEnabledPackages().contains(pkg) && !appNotification.getDisabledPackages().contains(pkg)) {
                        removalList.add(pkg);
                    }
                }
                notificationPolicy.resetNotifications(removalList);
            }
            notificationPolicy.allowNotifications(appNotification.getEnabledPackages());
        }
        // Saved only after every policy call succeeded, so an exception leaves the old record in
        // place and a retry with the same label is not short-circuited by the check at the top.
        configurationStore.saveAppNotification(appNotification);
    }

    /**
     * Clears every VPN configuration through the VPN controller; failures are logged and not
     * rethrown.
     */
    public static void clearRestriction(Context context) {
        try {
            VpnControllerFactory.create(context).clearVpnConfigs();
        } catch (Exception ex) {
            String error = ex.getMessage();
            if (error != null) {
                Log.e(ConfigurationManager.TAG, error);
            } else {
                Log.e(ConfigurationManager.TAG, ex.getClass().getSimpleName());
            }
        }
    }

    /**
     * Clears the app's managed restrictions, by passing null, only when the record is not enabled
     * and the package is installed. The record is then deleted by its timestamp; if
     * setAppRestrictions throws, the exception propagates and the record stays.
     */
    public static void removeAppSettings(Context context, String uuid) throws Exception {
        AppSettingsStore appSettingsStore = new AppSettingsStore(context);
        SettingsProfile setting = appSettingsStore.getByUuid(uuid);
        if (setting != null) {
            if (!setting.isEnabled() && CommonUtils.getPackageInfoOrNull(context, setting.getPackageName(), false) != null) {
                AppSettingsPolicyFactory.createAppSettingsPolicy(context).setAppRestrictions(setting.getPackageName(), null);
            }
            appSettingsStore.deleteById(setting.getTimestamp());
        }
    }

    /**
     * Same rule as removeAppSettings for every stored record, but a failed restriction reset is
     * ignored so each record is still deleted.
     */
    public static void removeAllAppSettings(Context context) {
        AppSettingsStore appSettingsStore = new AppSettingsStore(context);
        List<SettingsProfile> settings = appSettingsStore.getAll();
        for (SettingsProfile setting : settings) {
            if (CommonUtils.getPackageInfoOrNull(context, setting.getPackageName(), false) != null && !setting.isEnabled()) {
                try {
                    AppSettingsPolicyFactory.createAppSettingsPolicy(context).setAppRestrictions(setting.getPackageName(), null);
                } catch (Exception ignored) {
                }
            }

            appSettingsStore.deleteById(setting.getTimestamp());
        }
    }

    /**
     * Applies a passcode policy and saves it before testing compliance, so the saved record
     * reflects the requested policy even when the current password falls short. If the password is
     * insufficient, a non-compliant device owner is forced into the set-password screen with
     * lockdown and a scheduled recheck; in every insufficient case an alert and a status broadcast
     * follow.
     */
    public static void applyPasscodeProfile(Context context, PasscodePolicy source) {
        final DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);
        ConfigurationStore store = new ConfigurationStore(context);
        try {
            final PasswordPolicyController passwordController = PasswordPolicyFactory.createPasswordPolicy(context);
            PasswordPolicy2 currentPolicy = passwordController.getPasswordPolicy();
            // Captures whether any quality was in force before the new policy replaces it; the
            // alert below receives this flag.
            boolean hadExistingPolicy = (currentPolicy.getQuality() > 0);
            passwordController.setPasswordPolicy(source.toPolicy());
            store.savePasscode(source);
            if (!passwordController.isPasswordSufficient()) {
                if (DevicePolicyUtils.isDeviceOwner(context, dpm) && !PolicyUtils.isPasswordCompliant(context, dpm)) {
                    // When lock task is configured, the app's own package is made the only
                    // lock-task package before the password screen starts, with a 500 ms pause
                    // between the two steps.
                    if (PolicyUtils.isLockTaskConfigured(context)) {
                        dpm.setLockTaskPackages(PolicyAdminReceiver.getComponentName(context), new String[] {
                                context.getPackageName()
                        });
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    final Intent lockAppIntent = new Intent(context.getApplicationContext(), SetPasswordActivity.class);
                    // NO_HISTORY keeps the password screen out of the back stack once left;
                    // NEW_TASK is needed because the context may not be an activity.
                    lockAppIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(lockAppIntent);
                    DevicePolicyUtils.applyProfileLockdown(context.getApplicationContext(), false);
                    AlarmReceiver.scheduleLockdownCheck(context);
                }
                NotificationHelper.showPasswordPolicyAlert(context.getApplicationContext(), hadExistingPolicy);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welnera.mdm.ACTION_PROFILE_STATUS_UPDATED"));
            }
        } catch (Exception ex) {
            // Fallback when the policy controller throws: on API 24 and later the policy is still
            // saved, and the alert is shown when no secure lock screen is set; below API 24
            // nothing is saved and no alert is raised.
            if (Build.VERSION.SDK_INT >= 24) {
                store.savePasscode(source);
                if (!isScreenLockSet(context)) {
                    NotificationHelper.showPasswordPolicyAlert(context.getApplicationContext(), false);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welnera.mdm.ACTION_PROFILE_STATUS_UPDATED"));
                }
            }
        }
    }

    /**
     * Maps a record's keystore value to the argument isCertificateInstalled passes to
     * getCertificatesFromKeystore: 0 gives 2, 1 gives 4, and any other value gives 1.
     */
    protected int getCertificateType(CertificateInfo2 certificate) {
        if (certificate.getKeystore() == 0) {
            return 2;
        } else if (certificate.getKeystore() == 1) {
            return 4;
        } else {
            return 1;
        }
    }

    /**
     * Builds the list of configurations currently in effect, in a fixed order: shortcuts, Wi-Fi,
     * certificates, restrictions, passcode, app settings, app permissions, lock screen info and,
     * on API 28 and later, single app. Each listed entry gets a version string made of a type
     * prefix, a dot and its label, so a shortcut labelled office ends with .office.
     */
    public List<AppEntry> getAllProfiles() {
        ConfigurationStore store = new ConfigurationStore(context);
        List<AppEntry> profiles = new ArrayList<>();

        // Get all shortcuts
        List<WebClipConfig> shortcuts = store.getShortcuts(false);
        for (WebClipConfig config : shortcuts) {
            config.setVersion(String.format("%s.%s", "com.welnera.shortcut", config.getLabel()));
            profiles.add(config);
        }

        // Get all wifi profiles: Wifi configs is only visible to Device Owner and Profile Owner apps on API29+
        if (Build.VERSION.SDK_INT < 29 || DevicePolicyUtils.isDeviceOrProfileOwner(context)) {
            WifiConfigurationDao wifiRepo = new WifiConfigurationDao(context);
            List<WifiConfiguration2> wiFis = wifiRepo.getAll();
            if (!wiFis.isEmpty()) {
                // On API 31 and later, with Wi-Fi switched on, a record is listed only if a
                // caller-configured network with its SSID exists and passes isWifiConfigValid;
                // otherwise listing depends on the stored status alone.
                boolean ownerMode = Build.VERSION.SDK_INT >= 31;
                final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null && wifiManager.isWifiEnabled() && ownerMode) {
                    List<WifiConfiguration> wifis = wifiManager.getCallerConfiguredNetworks();
                    for (WifiConfiguration2 configuration : wiFis) {
                        // Only records with status 0 and a non-empty label are candidates.
                        if ((configuration.getStatus() == 0) && !TextUtils.isEmpty(configuration.getLabel())) {
                            WifiConfiguration wifiConfiguration = findWifiConfigBySsid(wifis, configuration.getSsid());
                            if (wifiConfiguration != null && isWifiConfigValid(configuration, wifiConfiguration)) {
                                configuration.setVersion(String.format("%s.%s", "com.welnera.wifi", configuration.getLabel()));
                                profiles.add(configuration);
                            }
                        }
                    }
                } else for (WifiConfiguration2 configuration : wiFis) {
                    if (configuration.getStatus() == 0 && !TextUtils.isEmpty(configuration.getLabel())) {
                        configuration.setVersion(String.format("%s.%s", "com.welnera.wifi", configuration.getLabel()));
                        profiles.add(configuration);
                    }
                }
            }
        }

        // Get all certificates
        List<CertificateConfiguration> certificates = store.getCertificates();
        if (!certificates.isEmpty()) {
            InstalledCertificateStore certRepo = new InstalledCertificateStore(context);
            List<CertificateInfo2> installedCertificates = certRepo.getAll();
            for (CertificateConfiguration configuration : certificates) {
                // The version string is set before the label check, so configurations with an
                // empty label are stamped but never listed.
                configuration.setVersion(String.format("%s.%s", "com.welnera.certificate", configuration.getLabel()));
                if (!TextUtils.isEmpty(configuration.getLabel())) {
                    // Only configurations whose certificate uuid matches an installed record
                    // outside keystore 0 are considered.
                    CertificateInfo2 info = findCertificateByAlias(configuration.getCertificateUuid(), installedCertificates);
                    if (info != null) {
                        // When getVersion2 returns 1 the configuration is listed with state set to
                        // 2 without checking the device; otherwise it is listed only when
                        // isCertificateInstalled confirms it.
                        if (configuration.getVersion2() == 1) {
                            configuration.setState(2);
                            profiles.add(configuration);
                        } else if (isCertificateInstalled(info)) {
                            profiles.add(configuration);
                        }
                    }
                }
            }
        }

        // Get restrictions ... if any configuration is present
        RestrictionsConfig restrictions = store.getRestrictions();
        // Restrictions are listed only when a raw JSON payload was stored.
        if (restrictions != null && restrictions.getRawJson() != null) {
            restrictions.setVersion("com.welnera.restrictions");
            profiles.add(restrictions);
        }

        // Get passcode profile
        PasscodePolicy passcode = store.getPasscode();
        if (passcode != null) {
            // The passcode profile is listed only while the device's current quality equals the
            // mapped stored value. Example: stored content 2 maps to PASSWORD_QUALITY_NUMERIC; if
            // the device reports alphanumeric quality, the profile is left out.
            int quality = DevicePolicyUtils.getPasswordQuality2(context);
            if (quality == toPasscodeFlags(passcode.getPasscodeContent())) {
                passcode.setVersion(String.format("%s.%s", "com.welnera.passcode", passcode.getLabel()));
                profiles.add(passcode);
            }
        }

        // Get all app settings
        AppSettingsStore appSettingsStore = new AppSettingsStore(context);
        for (SettingsProfile setting : appSettingsStore.getAll()) {
            if (!TextUtils.isEmpty(setting.getLabel())) {
                setting.setVersion(String.format("%s.%s", "com.welnera.appsettings", setting.getLabel()));
                // Each call overwrites the size field with the current time in milliseconds.
                setting.setSize(Calendar.getInstance().getTimeInMillis());
                profiles.add(setting);
            }
        }

        // Get all app permissions
        List<PermissionProfile> appPermissions = store.getAppPermissions();
        if (!appPermissions.isEmpty()) {
            for (PermissionProfile profile : appPermissions) {
                if (!TextUtils.isEmpty(profile.getLabel())) {
                    profile.setVersion(String.format("%s.%s", "com.welnera.apppermissions", profile.getLabel()));
                    profiles.add(profile);
                }
            }
        }

        // Get lock screen info
        AppEntry info = store.getLockScreenInfo();
        if (info != null) {
            info.setVersion(String.format("%s.%s", "com.welnera.lockscreen", info.getLabel()));
            profiles.add(info);
        }

        // The single-app entry is reported only on API 28 and later, matching the API level
        // startSingleApp requires.
        if (Build.VERSION.SDK_INT >= 28) {
            // Get single app profile
            AppEntry singleApp = store.getSingleAppConfig();
            if (singleApp != null) {
                singleApp.setVersion(String.format("%s.%s", "com.welnera.singleapp", singleApp.getLabel()));
                profiles.add(singleApp);
            }
        }

        return profiles;
    }

    /**
     * For a device or profile owner, finds the permission record keyed by the package name, resets
     * every runtime permission that record's package requests to the default grant state, then
     * deletes the record. A package that is not installed only produces a log entry, and the
     * record is deleted anyway.
     */
    public void applyPermissionsForPackage(String packageName, ConfigurationStore configurationStore) {
        final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (DevicePolicyUtils.isDeviceOrProfileOwner(context, dpm)) {
            PermissionProfile permissions = configurationStore.getAppPermissionsByUuid(packageName);
            if (permissions != null) {
                try {
                    List<String> requestedPermissions = getRequestedPermissions(permissions.getAndroidIdentifier());
                    grantPermissions(dpm, permissions.getAndroidIdentifier(), requestedPermissions);
                } catch (PackageManager.NameNotFoundException e) {
                    String error = e.getMessage();
                    if (error != null) {
                        Log.e(ConfigurationManager.TAG, error);
                    } else {
                        Log.e(ConfigurationManager.TAG, e.getClass().getSimpleName());
                    }
                }
                configurationStore.deleteAppPermissions(permissions.getTimestamp());
            }
        }
    }

    /**
     * Resets the permissions of every stored permission record's package and then clears all
     * records. Only NameNotFoundException is caught per record; any other exception escapes before
     * clearAppPermissions, leaving every record stored.
     */
    public void applyAllPermissions() {
        final DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);

        if (DevicePolicyUtils.isDeviceOrProfileOwner(context, dpm)) {
            ConfigurationStore configurationStore = new ConfigurationStore(context);
            List<PermissionProfile> allPermissions = configurationStore.getAppPermissions();
            for (PermissionProfile permission : allPermissions) {
                try {
                    List<String> requestedPermissions = getRequestedPermissions(permission.getAndroidIdentifier());
                    grantPermissions(dpm, permission.getAndroidIdentifier(), requestedPermissions);
                } catch (PackageManager.NameNotFoundException e) {
                    String error = e.getMessage();
                    if (error != null) {
                        Log.e(ConfigurationManager.TAG, error);
                    } else {
                        Log.e(ConfigurationManager.TAG, e.getClass().getSimpleName());
                    }
                }
            }
            configurationStore.clearAppPermissions();
        }
    }

    /**
     * Applies each grant state from the profile only when that field is non-null and the package
     * lists the permission in its manifest. Each field is parsed as an int grant state, so the
     * string 1 becomes 1; a non-numeric value throws NumberFormatException and stops the remaining
     * grants. NameNotFoundException comes from getRequestedPermissions when the package is not
     * installed.
     */
    public void applyPermissionGrants(DevicePolicyManager devicePolicyManager, PermissionProfile profile) throws PackageManager.NameNotFoundException {
        ComponentName componentName = PolicyAdminReceiver.getComponentName(context);
        List<String> requestedPermissions = getRequestedPermissions(profile.getAndroidIdentifier());
        if (profile.getAccessCoarseLocation() != null && requestedPermissions.contains("android.permission.ACCESS_COARSE_LOCATION")) {
            devicePolicyManager.setPermissionGrantState(componentName, profile.getAndroidIdentifier(), "android.permission.ACCESS_COARSE_LOCATION", Integer.parseInt(profile.getAccessCoarseLocation()));
        }
        if (profile.getAccessFineLocation() != null && requestedPermissions.contains("android.permission.ACCESS_FINE_LOCATION")) {
            devicePolicyManager.setPermissionGrantState(componentName, profile.getAndroidIdentifier(), "android.permission.ACCESS_FINE_LOCATION", Integer.parseInt(profile.getAccessFineLocation()));
        }
        if (profile.getAddVoicemail() != null && requestedPermissions.contains("com.android.voicemail.permission.ADD_VOICEMAIL")) {
            devicePolicyManager.setPermissionGrantState(componentName, profile.getAndroidIdentifier(), "com.android.voicemail.permission.ADD_VOICEMAIL", Integer.parseInt(profile.getAddVoicemail()));
        }
        // ANSWER_PHONE_CALLS is applied only on API 26 and later.
        if (Build.VERSION.SDK_INT >= 26 && profile.getAnswerPhoneCalls() != null && requestedPermissions.contains("android.permission.ANSWER_PHONE_CALLS")) {
            devicePolicyManager.setPermissionGrantState(componentName, profile.getAndroidIdentifier(), "android.permission.ANSWER_PHONE_CALLS", Integer.parseInt(profile.getAnswerPhoneCalls()));
        }
        if (profile.getAccounts() != null && requestedPermissions.contains("android.permission.GET_ACCOUNTS")) {
            devicePolicyManager.setPermissionGrantState(componentName, profile.getAndroidIdentifier(), "android.permission.GET_ACCOUNTS", Integer.parseInt(profile.getAccounts()));
        }
        if (profile.getCallPhone() != null && requestedPermissions.contains("android.permission.CALL_PHONE")) {
            devicePolicyManager.setPermissionGrantState(componentName, profile.getAndroidIdentifier(), "android.permission.CALL_PHONE", Integer.parseInt(profile.getCallPhone()));
        }
        // PROCESS_OUTGOING_CALLS is applied only below API 29.
        if (Build.VERSION.SDK_INT < 29 && profile.getProcessOutgoingCalls() != null && requestedPermissions.contains("android.permission.PROCESS_OUTGOING_CALLS")) {
            devicePolicyManager.setPermissionGrantState(componentName, profile.getAndroidIdentifier(), "android.permission.PROCESS_OUTGOING_CALLS", Integer.parseInt(profile.getProcessOutgoingCalls()));
        }
        if (profile.getReadCalendar() != null && requestedPermissions.contains("android.permission.READ_CALENDAR")) {
            devicePolicyManager.setPermissionGrantState(componentName, profile.getAndroidIdentifier(), "android.permission.READ_CALENDAR", Integer.parseInt(profile.getReadCalendar()));
        }
        if (profile.getReadCallLog() != null && requestedPermissions.contains("android.permission.READ_CALL_LOG")) {
            devicePolicyManager.setPermissionGrantState(componentName, profile.getAndroidIdentifier(), "android.permission.READ_CALL_LOG", Integer.parseInt(profile.getReadCallLog()));
        }
        if (profile.getReadContacts() != null && requestedPermissions.contains("android.permission.READ_CONTACTS")) {
            devicePolicyManager.setPermissionGrantState(componentName, profile.getAndroidIdentifier(), "android.permission.READ_CONTACTS", Integer.parseInt(profile.getReadContacts()));
        }
        if (profile.getReadExternalStorage() != null && requestedPermissions.contains("android.permission.READ_EXTERNAL_STORAGE")) {
            devicePolicyManager.setPermissionGrantState(componentName, profile.getAndroidIdentifier(), "android.permission.READ_EXTERNAL_STORAGE", Integer.parseInt(profile.getReadExternalStorage()));
        }
        // READ_PHONE_NUMBERS is applied only on API 26 and later.
        if (Build.VERSION.SDK_INT >= 26 && profile.getReadPhoneNumbers() != null && requestedPermissions.contains("android.permission.READ_PHONE_NUMBERS")) {
            devicePolicyManager.setPermissionGrantState(componentName, profile.getAndroidIdentifier(), "android.permission.READ_PHONE_NUMBERS", Integer.parseInt(profile.getReadPhoneNumbers()));
        }
        if (profile.getReadPhoneState() != null && requestedPermissions.contains("android.permission.READ_PHONE_STATE")) {
            devicePolicyManager.setPermissionGrantState(componentName, profile.getAndroidIdentifier(), "android.permission.READ_PHONE_STATE", Integer.parseInt(profile.getReadPhoneState()));
        }
        if (profile.getReadSms() != null && requestedPermissions.contains("android.permission.READ_SMS")) {
            devicePolicyManager.setPermissionGrantState(componentName, profile.getAndroidIdentifier(), "android.permission.READ_SMS", Integer.parseInt(profile.getReadSms()));
        }
        if (profile.getReceiveMms() != null && requestedPermissions.contains("android.permission.RECEIVE_MMS")) {
            devicePolicyManager.setPermissionGrantState(componentName, profile.getAndroidIdentifier(), "android.permission.RECEIVE_MMS", Integer.parseInt(profile.getReceiveMms()));
        }
        if (profile.getReceiveSms() != null && requestedPermissions.contains("android.permission.RECEIVE_SMS")) {
            devicePolicyManager.setPermissionGrantState(componentName, profile.getAndroidIdentifier(), "android.permission.RECEIVE_SMS", Integer.parseInt(profile.getReceiveSms()));
        }
        if (profile.getReceiveWapPush() != null && requestedPermissions.contains("android.permission.RECEIVE_WAP_PUSH")) {
            devicePolicyManager.setPermissionGrantState(componentName, profile.getAndroidIdentifier(), "android.permission.RECEIVE_WAP_PUSH", Integer.parseInt(profile.getReceiveWapPush()));
        }
        if (profile.getRecordAudio() != null && requestedPermissions.contains("android.permission.RECORD_AUDIO")) {
            devicePolicyManager.setPermissionGrantState(componentName, profile.getAndroidIdentifier(), "android.permission.RECORD_AUDIO", Integer.parseInt(profile.getRecordAudio()));
        }
        if (profile.getSendSms() != null && requestedPermissions.contains("android.permission.SEND_SMS")) {
            devicePolicyManager.setPermissionGrantState(componentName, profile.getAndroidIdentifier(), "android.permission.SEND_SMS", Integer.parseInt(profile.getSendSms()));
        }
        if (profile.getBodySensors() != null && requestedPermissions.contains("android.permission.BODY_SENSORS")) {
            devicePolicyManager.setPermissionGrantState(componentName, profile.getAndroidIdentifier(), "android.permission.BODY_SENSORS", Integer.parseInt(profile.getBodySensors()));
        }
        if (profile.getCamera() != null && requestedPermissions.contains("android.permission.CAMERA")) {
            devicePolicyManager.setPermissionGrantState(componentName, profile.getAndroidIdentifier(), "android.permission.CAMERA", Integer.parseInt(profile.getCamera()));
        }
        if (profile.getUseSip() != null && requestedPermissions.contains("android.permission.USE_SIP")) {
            devicePolicyManager.setPermissionGrantState(componentName, profile.getAndroidIdentifier(), "android.permission.USE_SIP", Integer.parseInt(profile.getUseSip()));
        }
        if (profile.getWriteCalendar() != null && requestedPermissions.contains("android.permission.WRITE_CALENDAR")) {
            devicePolicyManager.setPermissionGrantState(componentName, profile.getAndroidIdentifier(), "android.permission.WRITE_CALENDAR", Integer.parseInt(profile.getWriteCalendar()));
        }
        if (profile.getWriteCallLog() != null && requestedPermissions.contains("android.permission.WRITE_CALL_LOG")) {
            devicePolicyManager.setPermissionGrantState(componentName, profile.getAndroidIdentifier(), "android.permission.WRITE_CALL_LOG", Integer.parseInt(profile.getWriteCallLog()));
        }
        if (profile.getWriteContacts() != null && requestedPermissions.contains("android.permission.WRITE_CONTACTS")) {
            devicePolicyManager.setPermissionGrantState(componentName, profile.getAndroidIdentifier(), "android.permission.WRITE_CONTACTS", Integer.parseInt(profile.getWriteContacts()));
        }
        if (profile.getWriteExternalStorage() != null && requestedPermissions.contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
            devicePolicyManager.setPermissionGrantState(componentName, profile.getAndroidIdentifier(), "android.permission.WRITE_EXTERNAL_STORAGE", Integer.parseInt(profile.getWriteExternalStorage()));
        }
    }

    /**
     * Requires device or profile owner and throws otherwise. Grants are applied only for a new
     * profile or one whose kind is higher than the stored one's; a profile with equal or lower
     * kind changes nothing, neither grants nor storage.
     */
    public void addAppPermissions(PermissionProfile profile) throws Exception {
        final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (!DevicePolicyUtils.isDeviceOrProfileOwner(context, dpm)) {
            throw new Exception("The device must be in 'Device Owner' mode");
        }

        ConfigurationStore store = new ConfigurationStore(context);
        // The existing record is looked up by the profile's label through getAppPermissionsByUuid.
        PermissionProfile existing = store.getAppPermissionsByUuid(profile.getLabel());

        try {
            if (existing == null || profile.getKind() > existing.getKind()) {
                applyPermissionGrants(dpm, profile);
                if (existing == null) {
                    store.insertAppPermissions(profile);
                } else {
                    // Reusing the stored timestamp makes the update replace the existing record
                    // rather than add a second one.
                    profile.setTimestamp(existing.getTimestamp());
                    store.updateAppPermissions(profile);
                }
            }
        } catch (PackageManager.NameNotFoundException ex) {
            if (existing == null) {
                store.insertAppPermissions(profile);
            } else {
                profile.setTimestamp(existing.getTimestamp());
                store.updateAppPermissions(profile);
            }
        }
    }

    /**
     * Installs a CA-style certificate configuration. An existing configuration with the same label
     * first has its linked certificate removed, by identifier for keystore value 1 and by bytes
     * otherwise, and its record deleted. The new record is inserted only if hasCertificate reports
     * the decoded bytes; any failure is rethrown with the certificate name, and removals already
     * done are not undone.
     */
    public static void installCertificate(Context context, CertificateConfiguration configuration) throws Exception {
        CertificateInfo2 certificate = configuration.getCertificate();
        try {
            // A missing certificate and an unsupported device are both turned into the wrapped
            // error message by the catch below.
            if (certificate == null) throw new Exception("The configuration contains no certificate.");
            if (!isCertificateSupported(context)) throw new Exception("Certificate configurations are not supported.");
            ConfigurationStore configurationStore = new ConfigurationStore(context);
            CertificateConfiguration certificateConfiguration = configurationStore.getCertificateByUuid(configuration.getLabel());
            InstalledCertificateStore installedCertificateStore = new InstalledCertificateStore(context);
            CertificatePolicy certificatePolicy = CertificatePolicyFactory.createCertificatePolicy(context);

            if (certificateConfiguration != null) {
                // Remove the current certificate if any: The one with uuid certificateConfiguration.getCertificateUuid()
                if (!TextUtils.isEmpty(certificateConfiguration.getCertificateUuid())) {
                    CertificateInfo2 anyCertificate = findCertificate(installedCertificateStore, certificateConfiguration.getCertificateUuid());
                    if (anyCertificate != null) {
                        if (anyCertificate.getKeystore() == 1) {
                            certificatePolicy.setCertificateState(0, anyCertificate.getIdentifier());
                        } else {
                            certificatePolicy.removeCertificate(Base64.decode(anyCertificate.getEncodedFile(), Base64.DEFAULT));
                        }
                        installedCertificateStore.remove(anyCertificate);
                    }
                }

                configurationStore.deleteCertificate(certificateConfiguration.getLabel());
            }

            // Certificates stored through this path always carry keystore value 2, which
            // removeCertificateProfile and findCertificate rely on.
            certificate.setKeystore(2);
            byte[] array = Base64.decode(certificate.getEncodedFile(), Base64.DEFAULT);
            if (!certificatePolicy.hasCertificate(array)) throw new Exception("Unknown error.");
            installedCertificateStore.insert(certificate);
            configurationStore.insertCertificate(configuration);
        } catch (Exception e) {
            String certId = certificate != null ? certificate.getName() : "<unknown>";
            throw new Exception(String.format("Failed to install certificate %s. Error message: %s", certId, e.getMessage()));
        }
    }

    /**
     * Installs a user certificate and returns 2 when work was queued or 0 when installed now. SCEP
     * certificates are handed to ScepServiceWorker with nothing stored here. Other certificates
     * are stored with keystore value 1 and installed with their identifier and password; on
     * success the previous keystore-1 certificate of the same configuration is removed before the
     * new records are inserted.
     */
    public static int installUserCertificate(Context context, CertificateConfiguration configuration, String configName) throws Exception {
        CertificateInfo2 certificate = configuration.getCertificate();
        try {
            // A null certificate fails here with NullPointerException, which the catch wraps with
            // the name <unknown>.
            String type = certificate.getType();
            if (!isCertificateSupported(context)) throw new Exception("Certificate configurations are not supported.");
            ConfigurationStore configurationStore = new ConfigurationStore(context);
            if ("SCEP".equals(type)) {
                ScepServiceWorker.enqueueWithCertificateConfig(context, certificate.toProfile(configuration.getLabel(), configName));
                return 2;
            }
            certificate.setKeystore(1);
            CertificatePolicy certificatePolicy = CertificatePolicyFactory.createCertificatePolicy(context);
            if (certificatePolicy.installCertificate(0, Base64.decode(certificate.getEncodedFile(), Base64.DEFAULT), certificate.getIdentifier(), certificate.getPassword())) {
                CertificateConfiguration existingConfiguration = configurationStore.getCertificateByUuid(configuration.getLabel());
                InstalledCertificateStore installedCertificateStore = new InstalledCertificateStore(context);
                if (existingConfiguration != null) {
                    CertificateInfo2 existingCertificate = installedCertificateStore.findByUuidAndKeystore(existingConfiguration.getCertificateUuid(), 1);
                    if (existingCertificate != null) {
                        certificatePolicy.setCertificateState(0, existingCertificate.getIdentifier());
                        installedCertificateStore.remove(existingCertificate);
                    }
                }
                installedCertificateStore.insert(certificate);
                configurationStore.insertCertificate(configuration);
                return 0;
            }
            // A false result from installCertificate is reported with a passcode hint only when no
            // secure screen lock is set; with a lock set the message is generic.
            if (isScreenLockSet(context)) {
                throw new Exception("Failed to install certificate for unknown reason.");
            }
            throw new Exception("Failed to install certificate. Note that certificates cannot be installed without at least a 4-pin passcode on the device.");
        } catch (Exception e) {
            String certId = certificate != null ? certificate.getName() : "<unknown>";
            throw new Exception(String.format("Failed to install certificate %s. Error message: %s", certId, e.getMessage()));
        }
    }

    /**
     * Prefers the record stored under keystore value 1 and falls back to keystore value 2; null
     * when neither exists.
     */
    public static CertificateInfo2 findCertificate(InstalledCertificateStore certificateStore, String alias) {
        CertificateInfo2 info = certificateStore.findByUuidAndKeystore(alias, 1);
        if (info != null) {
            return info;
        }
        return certificateStore.findByUuidAndKeystore(alias, 2);
    }

    /**
     * True only for status 1 or 2 when TimeUtils.minutesBetween of now and the size field exceeds
     * 5. Example: status 1 with a size value ten minutes old gives true; status 0 gives false
     * whatever the time.
     */
    protected boolean isRenewalDue(WifiConfiguration2 profile) {
        long now = Calendar.getInstance().getTimeInMillis();
        boolean renewalDue = (profile.getStatus() == 1 || profile.getStatus() == 2);
        return (renewalDue && TimeUtils.minutesBetween(now, profile.getSize()) > 5);
    }

    /**
     * Throws NameNotFoundException when the package is not installed; a package declaring no
     * permissions yields an empty list instead of null.
     */
    private List<String> getRequestedPermissions(String packageName) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        if (packageInfo.requestedPermissions != null) {
            return Arrays.asList(packageInfo.requestedPermissions);
        }
        return new ArrayList<>();
    }

    /**
     * Removes all accounts through the mail policy; failures are logged and not rethrown.
     */
    public static void clearAppSettings(Context context) {
        try {
            EmailPolicyFactory.createMailPolicy(context).removeAccounts();
        } catch (Exception ex) {
            String error = ex.getMessage();
            if (error != null) {
                Log.e(ConfigurationManager.TAG, error);
            } else {
                Log.e(ConfigurationManager.TAG, ex.getClass().getSimpleName());
            }
        }
    }

    /**
     * Clears the device-owner lock screen message on API 24 and later when isOwnerOfDevice holds,
     * then clears the stored record; in other cases the stored record is kept.
     */
    public void clearLockScreenInfo(ConfigurationStore configurationStore) {
        if (Build.VERSION.SDK_INT >= 24) {
            DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);
            if (DevicePolicyUtils.isOwnerOfDevice(context, dpm)) {
                dpm.setDeviceOwnerLockScreenInfo(PolicyAdminReceiver.getComponentName(context), null);
                configurationStore.clearLockScreenInfo();
            }
        }
    }

    /**
     * Outdated means no caller-configured network has the SSID, or the one found fails
     * isWifiConfigValid. getCallerConfiguredNetworks exists only from API 31, and the caller in
     * addWifiProfile checks the API level first.
     */
    private boolean isWifiConfigOutdated(WifiManager wifiManager, WifiConfiguration2 configuration) {
        WifiConfiguration wifiConfiguration = findWifiConfigBySsid(wifiManager.getCallerConfiguredNetworks(), configuration.getSsid());
        if (wifiConfiguration == null) {
            return true;
        }
        return !isWifiConfigValid(configuration, wifiConfiguration);
    }

    /**
     * Non-enterprise records always pass. Enterprise records fail when the platform entry has no
     * enterprise config, or when a CA or user certificate uuid is stored but the enterprise
     * config's text form lacks the ca_cert or client_cert marker.
     */
    private boolean isWifiConfigValid(WifiConfiguration2 configuration, WifiConfiguration wifiConfiguration) {
        if (configuration.isEnterprise()) {
            if (wifiConfiguration.enterpriseConfig == null) {
                return false;
            }

            // The check relies on the text produced by WifiEnterpriseConfig.toString, searching
            // for the marker followed by a space.
            String config = wifiConfiguration.enterpriseConfig.toString();
            if (!TextUtils.isEmpty(configuration.getCaCertificateUuid())) {
                if (!config.contains("ca_cert ")) {
                    return false;
                }
            }

            if (!TextUtils.isEmpty(configuration.getUserCertificateUuid())) {
                if (!config.contains("client_cert ")) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Passes the uuid to setDefaultAccount on the mail policy; exceptions reach the caller.
     */
    public static void removeDeviceProfile(Context context, String uuid) throws Exception {
        EmailPolicyFactory.createMailPolicy(context).setDefaultAccount(uuid);
    }

    /**
     * Removes the VPN configuration with this uuid through the VPN controller.
     */
    public static void removeRestriction(Context context, String uuid) throws Exception {
        VpnControllerFactory.create(context).removeVpnConfig(uuid);
    }

    /**
     * Delegates to the VPN controller, which either adds or updates the configuration.
     */
    public static void installVpn(Context context, VpnConfiguration vpnConfiguration) throws Exception {
        VpnControllerFactory.create(context).updateVpnConfig(vpnConfiguration);
    }

    public static void installMail(Context context, MailConfiguration mailConfiguration) throws Exception {
        EmailPolicyFactory.createMailPolicy(context).configureAccount(mailConfiguration);
    }

    /**
     * Passes the uuid to selectApn on the APN policy; exceptions reach the caller.
     */
    public static void removeApn(Context context, String uuid) throws Exception {
        ApnPolicyFactory.createApnPolicy(context).selectApn(uuid);
    }

    /**
     * Stores a managed-settings record and pushes it to the app when the package is installed and
     * the record is new, of higher kind, or has a changed non-null icon URL. Example: same kind
     * but icon URL changing from null to a value triggers a push; a new null icon URL never counts
     * as a change. The record is stored even when the package is absent, and every failure is
     * rewrapped.
     */
    public static void addAppSettings(Context context, SettingsProfile settings) throws Exception {
        AppSettingsStore appSettingsStore = new AppSettingsStore(context);
        SettingsProfile existing = appSettingsStore.getByPackageName(settings.getPackageName());
        try {
            if (CommonUtils.getPackageInfoOrNull(context, settings.getPackageName(), false) != null) {
                if (existing == null || settings.getKind() > existing.getKind() || (settings.getIconUrl() != null && !settings.getIconUrl().equals(existing.getIconUrl()))) {
                    AppSettingsPolicyFactory.createAppSettingsPolicy(context).setAppRestrictions(settings.getPackageName(), settings.toBundle());
                }
            }

            if (existing != null) {
                // Keeping the existing timestamp makes the update overwrite the stored record for
                // this package.
                settings.setTimestamp(existing.getTimestamp());
                appSettingsStore.update(settings);
            } else {
                appSettingsStore.insert2(settings);
            }
        } catch (Exception e) {
            throw new Exception("Failed to add App Settings configuration. Error message: " + e.getMessage());
        }
    }

    public static void installProxy(Context context, ExchangeAccount2 profile) throws Exception {
        // Adds the Exchange configuration through the object from ExchangeConfigFactory.
        ExchangeConfigFactory.create(context).addExchangeConfig(profile);
    }

    public static void installProfile(Context context, ApnProfile apnProfile) throws Exception {
        // Adds the APN profile through the APN policy.
        ApnPolicyFactory.createApnPolicy(context).configureApn(apnProfile);
    }

    /**
     * Clears every Exchange configuration; failures are logged and not rethrown.
     */
    public static void clearWifiSettings(Context context) {
        try {
            ExchangeConfigFactory.create(context).clearExchangeConfigs();
        } catch (Exception ex) {
            String error = ex.getMessage();
            if (error != null) {
                Log.e(ConfigurationManager.TAG, error);
            } else {
                Log.e(ConfigurationManager.TAG, ex.getClass().getSimpleName());
            }
        }
    }

    /**
     * Removes a shortcut found by uuid: API 26 and later disable it through ShortcutManager using
     * its label as the id, older versions send the launcher uninstall broadcast. The stored record
     * is then deleted by timestamp.
     */
    public void removeShortcut(String uuid, ConfigurationStore store) {
        WebClipConfig webClipConfig = store.getShortcutByUuid(uuid);
        if (webClipConfig != null) {
            if (Build.VERSION.SDK_INT >= 26) {
                disableShortcut(webClipConfig);
            } else {
                removeLegacyShortcut(webClipConfig);
            }
            store.deleteShortcut(webClipConfig.getTimestamp());
        }
    }

    /**
     * Removes every stored shortcut from the launcher, then clears the store. A single try wraps
     * the loop, so one failure skips clearShortcuts and leaves all records stored.
     */
    public void removeAllShortcuts(ConfigurationStore store) {
        try {
            List<WebClipConfig> shortcuts = store.getShortcuts(false);
            for (final WebClipConfig shortcut : shortcuts) {
                if (Build.VERSION.SDK_INT >= 26) {
                    disableShortcut(shortcut);
                } else {
                    removeLegacyShortcut(shortcut);
                }
            }
            store.clearShortcuts();
        } catch (Exception ex) {
            String error = ex.getMessage();
            if (error != null) {
                Log.e(ConfigurationManager.TAG, error);
            } else {
                Log.e(ConfigurationManager.TAG, ex.getClass().getName());
            }
        }
    }

    /**
     * On API 28 and later for a device owner, stops the lock task service and, when a single-app
     * configuration is stored, sets the lock-task packages to just this app and clears that
     * record. Without a stored configuration only the service is disabled.
     */
    public void applyLockTaskPackages(ConfigurationStore store) {
        final DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);
        if (Build.VERSION.SDK_INT >= 28 && DevicePolicyUtils.isDeviceOwner(context, dpm)) {
            DirectBootReceiver.disableLockTaskService(context);
            final ComponentName adminComponent = PolicyAdminReceiver.getComponentName(context);
            AppEntry singleAp = store.getSingleAppConfig();
            if (singleAp != null) {
                dpm.setLockTaskPackages(adminComponent, new String[] {
                        context.getPackageName()
                });

                store.clearSingleApp();
            }
        }
    }

    /**
     * Records a shortcut configuration and updates the launcher. Optional shortcuts are stored
     * only on API 26 and later with pin support; nothing happens for them otherwise. Required
     * shortcuts are inserted when new, replaced only when their kind is higher than the stored
     * one, and left alone otherwise. Any exception is logged and swallowed.
     */
    public void installShortcut(WebClipConfig webClipConfig, ConfigurationStore store) {
        try {
            final WebClipConfig existingWebClip = findExistingShortcut(store.getShortcuts(true), webClipConfig);

            if (webClipConfig.isOptional()) {
                if (Build.VERSION.SDK_INT >= 26) {
                    ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);

                    if (shortcutManager.isRequestPinShortcutSupported()) {
                        List<ShortcutInfo> shortcuts = shortcutManager.getPinnedShortcuts();

                        // A pinned shortcut whose id equals the label is refreshed in place and
                        // the record's order is set to 3; an unpinned one gets order 9.
                        if (containsShortcut(shortcuts, webClipConfig.getLabel())) {
                            updateShortcut(webClipConfig);
                            webClipConfig.setOrder(3);
                        } else {
                            webClipConfig.setOrder(9);
                        }

                        if (existingWebClip != null) {
                            webClipConfig.setTimestamp(existingWebClip.getTimestamp());
                            store.updateShortcut(webClipConfig);
                        } else {
                            store.insertShortcut(webClipConfig);
                        }

                        // Listeners receive the label under the shortcutId extra after the record
                        // is stored.
                        Intent intent = new Intent("com.welnera.mdm.SHORTCUT_READY");
                        intent.putExtra("com.welnera.mdm.shortcutId", webClipConfig.getLabel());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
                return;
            }

            // New required shortcuts are stored first; from API 26 only NotificationSync is
            // started, while older versions post the legacy install broadcast immediately.
            if (existingWebClip == null) {
                store.insertShortcut(webClipConfig);
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationSync.getInstance(context).setRunning(true);
                } else {
                    addLegacyShortcut(webClipConfig);
                }
                return;
            }

            // Let's check if we want to update it...
            if (existingWebClip.getKind() == 0 || webClipConfig.getKind() <= existingWebClip.getKind()) {
                if (existingWebClip.getKind() == 0) {
                    existingWebClip.setKind(webClipConfig.getKind());
                    existingWebClip.setLabel(webClipConfig.getLabel());
                    store.updateShortcut(existingWebClip);
                }
                return;
            }
            // Below API 26 the old launcher shortcut is removed before the new one is added, since
            // legacy shortcuts cannot be updated in place.
            if (Build.VERSION.SDK_INT >= 26) {
                updateShortcut(webClipConfig);
                webClipConfig.setTimestamp(existingWebClip.getTimestamp());
            } else {
                removeLegacyShortcut(existingWebClip);
                addLegacyShortcut(webClipConfig);
                webClipConfig.setTimestamp(existingWebClip.getTimestamp());
            }

            store.updateShortcut(webClipConfig);
        } catch (Exception ex) {
            String error = ex.getMessage();
            if (error != null) {
                Log.e(ConfigurationManager.TAG, error);
            } else {
                Log.e(ConfigurationManager.TAG, ex.getClass().getName());
            }
        }
    }

    /**
     * Returns passcode handling to its unset state: an empty PasswordPolicy2 is applied, the
     * stored passcode cleared and the alerts notification with id 1 cancelled. For a device owner
     * the pending lockdown alarm is cancelled, lockdown released and ComplianceService started
     * under a wake lock. A status broadcast follows in every case.
     */
    public static void resetProfiles(Context context) throws Exception {
        final PasswordPolicyController passwordController = PasswordPolicyFactory.createPasswordPolicy(context);
        passwordController.setPasswordPolicy(new PasswordPolicy2());

        ConfigurationStore configurationStore = new ConfigurationStore(context);
        configurationStore.clearPasscode();
        NotificationManagerCompat.from(context).cancel("alerts", 1);

        if (DevicePolicyUtils.isDeviceOwner(context)) {
            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            final Intent requestIntent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
            requestIntent.setAction("com.welnera.mdm.LOCKDOWN_PROFILE");
            // The intent must match the one used when the lockdown alarm was scheduled for cancel
            // to find it; FLAG_NO_CREATE is requested, and a null result means there is nothing to
            // cancel.
            final PendingIntent pendingRequestIntent = PendingIntents.createBroadcast(context, 0, requestIntent, PendingIntent.FLAG_NO_CREATE);
            if (pendingRequestIntent != null) {
                alarmManager.cancel(pendingRequestIntent);
            }
            DevicePolicyUtils.releaseProfileLockdown(context);
            WakeLockManager.startWithWakeLock(context, new Intent(context, ComplianceService.class));
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welnera.mdm.ACTION_PROFILE_STATUS_UPDATED"));
    }

    /**
     * Always throws in this class.
     */
    public void installWebFilter(WebFilterConfiguration webFilterConfig) throws Exception {
        throw new Exception("Web Filter configurations are not supported on this device");
    }

    /**
     * Returns 1 when the record is missing or the network was removed now, and 2 when removal was
     * handed to WifiConfigurationWorker. The ssid argument is the key passed to findByUuid. Below
     * API 31 fine location permission is required.
     */
    public int removeWifiProfile(String configName, String ssid, WifiConfigurationDao dao) throws Exception {
        final WifiConfiguration2 configuration = dao.findByUuid(ssid, true);
        if (configuration == null) return 1;
        if (Build.VERSION.SDK_INT < 31 && !PermissionHelper.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
            throw new Exception("Location permission is required to manage WiFi-configurations.");
        }

        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // When Wi-Fi is off, or on API 29 and later, the record is marked with status 2 and saved
        // before the worker job is queued; Wi-Fi is also switched on if it was off.
        if (!wifiManager.isWifiEnabled() || Build.VERSION.SDK_INT >= 29) {
            configuration.setStatus(2);
            dao.update2(configuration);
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            WifiConfigurationWorker.enqueueWifiConfiguration(context, 0L, configName, configuration.getLabel(), "RemoveProfile");
            return 2;
        }

        List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
        // A null network list returns 1 without deleting the stored record.
        if (wifiConfigurations == null) return 1;

        final WifiConfiguration config = findWifiConfigBySsid(wifiConfigurations, configuration.getSsid());
        if (config != null) {
            // saveConfiguration runs only after a successful removeNetwork.
            if (wifiManager.removeNetwork(config.networkId)) {
                wifiManager.saveConfiguration();
            }
        }
        // Linked CA and user certificate records are dropped from the store; the certificates
        // themselves are not removed from the device here.
        InstalledCertificateStore certStore = new InstalledCertificateStore(context);
        if (configuration.getCaCertificate() != null) {
            certStore.remove(configuration.getCaCertificate());
        }
        if (configuration.getUserCertificate() != null) {
            certStore.remove(configuration.getUserCertificate());
        }
        dao.deleteById(configuration.getDatabaseId());
        return 1;
    }

    /**
     * Platform SSIDs are stored with surrounding double quotes, so Office is compared as "Office".
     * The comparison is exact and case-sensitive; a null list or no match gives null.
     */
    private WifiConfiguration findWifiConfigBySsid(List<WifiConfiguration> wifiConfigurations, String ssid) {
        if (wifiConfigurations != null) {
            String requestedSsid = "\"" + ssid + "\"";
            for (WifiConfiguration wifiConfiguration : wifiConfigurations) {
                if (requestedSsid.equals(wifiConfiguration.SSID)) {
                    return wifiConfiguration;
                }
            }
        }
        return null;
    }

    /**
     * Works only while Wi-Fi is enabled; with Wi-Fi off nothing is removed and every record stays.
     * Otherwise every stored record is deleted, whether or not a matching network was found. Only
     * SecurityException is caught and logged.
     */
    public void removeAllWifiProfiles(WifiConfigurationDao dao) {
        try {
            int savedConfigs = 0;
            final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
                final List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
                for (final WifiConfiguration2 configuration : dao.getAll()) {
                    if (wifiConfigurations != null) {
                        final WifiConfiguration wifiConfiguration = findWifiConfigBySsid(wifiConfigurations, configuration.getSsid());
                        if (wifiConfiguration != null) {
                            wifiManager.removeNetwork(wifiConfiguration.networkId);
                            ++savedConfigs;
                        }
                    }
                    dao.deleteById(configuration.getDatabaseId());
                }
                // savedConfigs counts removed networks so saveConfiguration runs below API 26 only
                // when something was removed.
                if (Build.VERSION.SDK_INT < 26 && savedConfigs > 0) {
                    wifiManager.saveConfiguration();
                }
            }
        } catch (SecurityException ex) {
            String error = ex.getMessage();
            if (error != null) {
                Log.e(ConfigurationManager.TAG, error);
            } else {
                Log.e(ConfigurationManager.TAG, ex.getClass().getName());
            }
        }
    }

    /**
     * Decides whether a Wi-Fi record needs installing and queues the work, returning 2 when queued
     * and 0 when nothing changed. API 29 and later require device or profile owner, and below API
     * 31 fine location permission is required. Every exception is rethrown with the SSID in the
     * message.
     */
    public int addWifiProfile(WifiConfiguration2 configuration, WifiConfigurationDao dao, String configName) throws Exception {
        try {
            if (Build.VERSION.SDK_INT >= 29 && !DevicePolicyUtils.isDeviceOrProfileOwner(context)) {
                throw new Exception("The device has to be in 'Device Owner Mode' or 'Profile Owner Mode' to be able to add wifi configurations.");
            }

            if (Build.VERSION.SDK_INT < 31 && !PermissionHelper.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
                throw new Exception("Location permission is required to manage WiFi-configurations.");
            }

            // Check if we actually have something to update:
            final WifiConfiguration2 existingConfiguration = dao.findByUuid(configuration.getLabel(), false);

            final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Any attached CA or user certificate forces a reinstall, regardless of kind.
            final boolean newCertificates = this.isCertificateAttached(configuration);
            // Installation is needed when certificates are attached, no record exists, the kind is
            // higher, or, on API 31 and later, the platform network is missing or fails
            // isWifiConfigValid. The API check comes first, so isWifiConfigOutdated runs only
            // where getCallerConfiguredNetworks exists.
            if (newCertificates || existingConfiguration == null || (configuration.getKind() > existingConfiguration.getKind()) ||
                    (Build.VERSION.SDK_INT >= 31 && isWifiConfigOutdated(wifiManager, configuration))) {
                final CertificateInfo2 certificate = configuration.getUserCertificate();
                // A SCEP user certificate has to be enrolled first, so the job goes to
                // ScepServiceWorker with the label and configName instead of the Wi-Fi worker.
                if (certificate != null && "SCEP".equals(certificate.getType())) {
                    final CertificateProfile profile = certificate.toProfile(configuration.getLabel(), configName);
                    ScepServiceWorker.enqueueWithWifiConfig(context, profile);
                } else {
                    // The Wi-Fi job starts at once when Wi-Fi is on and after 2000 ms when it is
                    // off.
                    long delay = (wifiManager.isWifiEnabled() ? 0 : 2000);
                    WifiConfigurationWorker.enqueueWifiConfiguration(context, delay, configName, configuration.getLabel(), "InstallProfile");
                }
                return 2;
            }
            return 0;
        } catch (Exception ex) {
            String error = String.format("Failed to add WiFi configuration: \"%s\". Error message: %s", configuration.getSsid(), ex.getMessage());
            throw new Exception(error);
        }
    }

    /**
     * Builds a platform WifiConfiguration from the stored record and writes it. The ssid argument
     * is the SSID already on the device, while config.getSsid is the target SSID; they differ when
     * a network is renamed. Every Throwable is rethrown through sneakyThrow, so checked exceptions
     * such as the plain Exception thrown for bad input escape although they are not declared.
     */
    @SuppressLint({"MissingPermission", "WrongConstant"})
    public void installWifiProfile(String ssid, WifiConfiguration2 config) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        try {
            final WifiConfiguration wifiConfig = new WifiConfiguration();
            final WifiEnterpriseConfig wifiEnterpriseConfig = new WifiEnterpriseConfig();
            // The SSID is quoted as the platform expects, so findWifiConfigBySsid can find it
            // later.
            wifiConfig.SSID = "\"" + config.getSsid() + "\"";
            wifiConfig.hiddenSSID = config.isHiddenSsid();
            if (Build.VERSION.SDK_INT >= 33) {
                // MAC randomization is set only on API 33 and later.
                wifiConfig.setMacRandomizationSetting(config.getMacRandomizationSetting());
            }
            // Checked after the SSID is set but before WifiManager is fetched; a missing security
            // type fails the whole install.
            if (config.getSecurityType() == null) throw new Exception("Invalid WiFi-configuration");

            final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Upper-casing makes matching case-insensitive, so wpa2 selects the WPA2 branch.
            final String securityType = config.getSecurityType().toUpperCase();
            if (config.isEnterprise()) {
                // Enterprise key management is EAP with 802.1X. WEP, WPA and ANY share one setup
                // allowing both RSN and WPA with CCMP and TKIP; WPA2 allows RSN only; WPA3 adds
                // GCMP-256 and needs API 29. Any other type, including NONE, is rejected.
                switch (securityType) {
                    case "WEP":
                    case "WPA":
                    case "ANY":
                        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                        break;
                    case "WPA2":
                        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                        break;
                    case "WPA3":
                        if (Build.VERSION.SDK_INT < 29) throw new Exception("WPA3 Enterprise networks requires Android 10");
                        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.GCMP_256);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.GCMP_256);
                        break;
                    default:
                        throw new Exception("Unsecure security type");
                }
                // Identity, password, EAP method, phase-2 method and domain suffixes are copied as
                // stored; an unknown EAP method throws from getEapMethodId.
                wifiEnterpriseConfig.setIdentity(config.getUserName());
                wifiEnterpriseConfig.setPassword(config.getUserPassword());
                wifiEnterpriseConfig.setEapMethod(getEapMethodId(config.getEapType()));
                wifiEnterpriseConfig.setPhase2Method(getPhase2MethodId(config.getInnerAuthentication()));
                wifiEnterpriseConfig.setDomainSuffixMatch(config.getDomainSuffixes());

                final String caCertificateUuid = config.getCaCertificateUuid();
                final String userCertificateUuid = config.getUserCertificateUuid();
                // Certificates are used only when a uuid is stored and the certificate object is
                // present; a uuid without its object is silently skipped.
                if (!TextUtils.isEmpty(caCertificateUuid) || !TextUtils.isEmpty(userCertificateUuid)) {
                    if (!TextUtils.isEmpty(caCertificateUuid) && config.getCaCertificate() != null) {
                        // The CA certificate is decoded from Base64 and parsed by CryptoUtils into
                        // an X509 certificate.
                        byte[] array = Base64.decode(config.getCaCertificate().getEncodedFile(), Base64.DEFAULT);
                        wifiEnterpriseConfig.setCaCertificate(CryptoUtils.parseCertificate(array));
                    }
                    if (!TextUtils.isEmpty(userCertificateUuid) && config.getUserCertificate() != null) {
                        final CertificateInfo2 certificate = config.getUserCertificate();
                        // For SCEP certificates with no identity configured, the ntPrincipalName
                        // subject alternative name becomes the identity when present.
                        if ("SCEP".equals(certificate.getType()) && TextUtils.isEmpty(wifiEnterpriseConfig.getIdentity())) {
                            final String userPrincipal = certificate.getSubjectAltNames().get("ntPrincipalName");
                            if (!TextUtils.isEmpty(userPrincipal)) {
                                wifiEnterpriseConfig.setIdentity(userPrincipal);
                            }
                        }
                        byte[] array = Base64.decode(certificate.getEncodedFile(), Base64.DEFAULT);
                        // The user certificate is a PKCS#12 bundle opened with its stored
                        // password; the same password unlocks the private key of the last alias.
                        final KeyStore keyStore = KeyStore.getInstance("pkcs12");
                        keyStore.load(new ByteArrayInputStream(array), certificate.getPassword().toCharArray());
                        final String keyAlias = getLastAlias(keyStore);
                        final PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyAlias, certificate.getPassword().toCharArray());
                        X509Certificate clientCert = (X509Certificate) keyStore.getCertificate(keyAlias);
                        wifiEnterpriseConfig.setClientKeyEntry(privateKey, clientCert);
                    }
                }
                wifiConfig.enterpriseConfig = wifiEnterpriseConfig;
            } else {
                switch (securityType) {
                    case "WEP":
                        // WEP key 0 is the password in double quotes, so secret becomes "secret",
                        // the form the platform treats as an ASCII key.
                        wifiConfig.wepKeys[0] = "\"" + config.getPassword() + "\"";
                        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                        wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                        break;
                    case "WPA":
                    case "ANY":
                        // WPA and ANY share one pre-shared-key setup allowing both RSN and WPA;
                        // the password is quoted the same way as a passphrase.
                        wifiConfig.preSharedKey = "\"" + config.getPassword() + "\"";
                        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                        break;
                    case "WPA2":
                        // WPA2 allows only the RSN protocol and CCMP pairwise cipher.
                        wifiConfig.preSharedKey = "\"" + config.getPassword() + "\"";
                        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                        break;
                    case "WPA3":
                        // WPA3 personal needs API 29 and SAE support on the device; GCMP-128
                        // ciphers are added on API 31 and later.
                        if (Build.VERSION.SDK_INT < 29) throw new Exception("WPA3 networks requires Android 10");
                        if (!wifiManager.isWpa3SaeSupported()) throw new Exception("This device does not support WPA3 networks");
                        wifiConfig.preSharedKey = "\"" + config.getPassword() + "\"";
                        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.SAE);
                        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.GCMP_256);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.GCMP_256);
                        if (Build.VERSION.SDK_INT >= 31) {
                            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.GCMP_128);
                            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.GCMP_128);
                        }
                        break;
                    // NONE creates an open network with no key management.
                    case "NONE":
                        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                        break;
                    default:
                        throw new Exception("Unknown security type");
                }
            }

            // With fine location permission, an existing network is looked up by the old SSID and
            // reconciled; without a match the new network is simply added. Without permission, API
            // 31 and later add directly and older versions fail.
            if (PermissionHelper.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
                List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
                if (wifiConfigurations != null) {
                    WifiConfiguration found = findWifiConfigBySsid(wifiConfigurations, ssid);
                    if (found != null) {
                        // On rename the new network is added before the old one is removed, so a
                        // failed add leaves the old network in place.
                        if (!ssid.equals(config.getSsid())) {
                            this.addWifiNetwork(wifiManager, wifiConfig);
                            wifiManager.removeNetwork(found.networkId);
                        } else if (Build.VERSION.SDK_INT >= 31) {
                            List<WifiConfiguration> callerConfiguredNetworks = wifiManager.getCallerConfiguredNetworks();
                            if (findWifiConfigBySsid(callerConfiguredNetworks, ssid) == null) {
                                wifiConfig.networkId = found.networkId;
                                if (wifiManager.removeNetwork(found.networkId)) {
                                    this.addWifiNetwork(wifiManager, wifiConfig);
                                } else {
                                    throw new Exception("Unknown error");
                                }
                            } else {
                                this.addWifiNetwork(wifiManager, wifiConfig);
                            }
                        } else {
                            // Below API 31 the network is updated in place under its existing id;
                            // if updateNetwork returns -1 it is removed and re-added.
                            wifiConfig.networkId = found.networkId;
                            if (wifiManager.updateNetwork(wifiConfig) == -1) {
                                if (wifiManager.removeNetwork(found.networkId)) {
                                    this.addWifiNetwork(wifiManager, wifiConfig);
                                } else {
                                    throw new Exception("Unknown error");
                                }
                            }
                        }
                    } else {
                        this.addWifiNetwork(wifiManager, wifiConfig);
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT >= 31) {
                    this.addWifiNetwork(wifiManager, wifiConfig);
                } else {
                    throw new Exception("Location permission is required to manage WiFi-configurations.");
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable unchanged, including checked exceptions not declared by the caller
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Only None is matched case-insensitively; the EAP names must match exactly, so eap-tls throws
     * Unknown EAP method, as does null.
     */
    private int getEapMethodId(String eapMethod) throws Exception {
        if ("None".equalsIgnoreCase(eapMethod)) {
            return WifiEnterpriseConfig.Eap.NONE;
        }
        if ("EAP-TLS".equals(eapMethod)) {
            return WifiEnterpriseConfig.Eap.TLS;
        }
        if ("EAP-TTLS".equals(eapMethod)) {
            return WifiEnterpriseConfig.Eap.TTLS;
        }
        if ("EAP-LEAP".equals(eapMethod)) {
            return 3;
        }
        if ("EAP-PEAP".equals(eapMethod)) {
            return WifiEnterpriseConfig.Eap.PEAP;
        }
        if ("EAP-AKA".equals(eapMethod)) {
            return WifiEnterpriseConfig.Eap.AKA;
        }
        if ("EAP-SIM".equals(eapMethod)) {
            return WifiEnterpriseConfig.Eap.SIM;
        }
        throw new Exception("Unknown EAP method");
    }

    /**
     * Null or unrecognised names map to Phase2.NONE. CHAP throws IllegalArgumentException, which
     * installWifiProfile rethrows unchanged.
     */
    private int getPhase2MethodId(String phase2Method) {
        if ("MSCHAPv2".equals(phase2Method)) {
            return WifiEnterpriseConfig.Phase2.MSCHAPV2;
        }
        if ("MSCHAP".equals(phase2Method)) {
            return WifiEnterpriseConfig.Phase2.MSCHAP;
        }
        if ("PAP".equals(phase2Method)) {
            return WifiEnterpriseConfig.Phase2.PAP;
        }
        if ("GTC".equals(phase2Method)) {
            return WifiEnterpriseConfig.Phase2.GTC;
        }
        if ("CHAP".equals(phase2Method)) {
            throw new IllegalArgumentException("CHAP phase-2 authentication is not supported");
        }
        return WifiEnterpriseConfig.Phase2.NONE;
    }

    /**
     * Matches first on label, ignoring case, then on identical name and icon with a URL equal
     * ignoring case. Example: a stored shortcut with a different label but the same name, icon and
     * URL is still treated as the existing one.
     */
    private WebClipConfig findExistingShortcut(List<WebClipConfig> shortcuts, WebClipConfig target) {
        for (WebClipConfig config : shortcuts) {
            if (config.getLabel() != null) {
                if (config.getLabel().equalsIgnoreCase(target.getLabel())) {
                    return config;
                }
            }
        }

        for (WebClipConfig config : shortcuts) {
            if (config.getName().equals(target.getName()) && config.getIcon().equals(target.getIcon()) && config.getUrl2().equalsIgnoreCase(target.getUrl2())) {
                return config;
            }
        }

        return null;
    }

    /**
     * Posts the legacy launcher install broadcast carrying a VIEW intent for the URL, the name and
     * an icon scaled to the launcher size, with duplicates refused. Nothing is sent when no
     * receiver handles the action.
     */
    private void addLegacyShortcut(WebClipConfig profile) {
        Uri uri = Uri.parse(profile.getUrl2());
        final Intent action = new Intent(Intent.ACTION_VIEW, uri);
        final byte[] iconBytes = Base64.decode(profile.getIcon(), Base64.DEFAULT);
        int size = CommonUtils.getLauncherIconSize(context);
        final Bitmap icon = CommonUtils.decodeScaledBitmap(iconBytes, size);
        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", action);
        shortcutIntent.putExtra("android.intent.extra.shortcut.NAME", profile.getName());
        shortcutIntent.putExtra("android.intent.extra.shortcut.ICON", icon);
        shortcutIntent.putExtra("duplicate", false);
        if (hasReceiver("com.android.launcher.action.INSTALL_SHORTCUT")) {
            context.sendBroadcast(shortcutIntent);
        }
    }

    /**
     * The launcher identifies the shortcut to remove by the VIEW intent and name, so both must
     * equal those used when it was added.
     */
    private void removeLegacyShortcut(WebClipConfig profile) {
        Uri uri = Uri.parse(profile.getUrl2());
        final Intent action = new Intent(Intent.ACTION_VIEW, uri);
        Intent shortcutIntent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        shortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", action);
        shortcutIntent.putExtra("android.intent.extra.shortcut.NAME", profile.getName());
        if (hasReceiver("com.android.launcher.action.UNINSTALL_SHORTCUT")) {
            context.sendBroadcast(shortcutIntent);
        }
    }

    /**
     * True when at least one broadcast receiver is registered for the action.
     */
    private boolean hasReceiver(String action) {
        return !context.getPackageManager().queryBroadcastReceivers(new Intent(action), 0).isEmpty();
    }

    /**
     * The label is the shortcut id; a disabled pinned shortcut shows the string resource message
     * when tapped.
     */
    private void disableShortcut(WebClipConfig profile) {
        final ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        shortcutManager.disableShortcuts(Collections.singletonList(profile.getLabel()), context.getString(StringIds.shortcut_disabled_message));
    }

    /**
     * Compares the label with each shortcut id exactly, case-sensitive.
     */
    private boolean containsShortcut(List<ShortcutInfo> shortcuts, String label) {
        for (ShortcutInfo webClip : shortcuts) {
            if (label.equals(webClip.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the shortcut with the label as id, the name as short label, a VIEW intent for the
     * URL and the scaled icon. ShortcutManager.updateShortcuts changes only shortcuts that already
     * exist with that id.
     */
    private void updateShortcut(WebClipConfig webClipConfig) {
        Uri uri = Uri.parse(webClipConfig.getUrl2());
        final Intent action = new Intent(Intent.ACTION_VIEW, uri);
        final byte[] iconBytes = Base64.decode(webClipConfig.getIcon(), Base64.DEFAULT);
        int size = CommonUtils.getLauncherIconSize(context);
        final Bitmap bitmap = CommonUtils.decodeScaledBitmap(iconBytes, size);
        final ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        EmptyOperations.noOp();
        final ShortcutInfo.Builder shortcutBuilder = ShortcutBuilders.createShortcutBuilder(context, webClipConfig.getLabel());
        shortcutBuilder.setShortLabel(webClipConfig.getName());
        shortcutBuilder.setIntent(action);
        shortcutBuilder.setIcon(Icon.createWithBitmap(bitmap));
        List<ShortcutInfo> updateList = new ArrayList<>();
        updateList.add(shortcutBuilder.build());
        shortcutManager.updateShortcuts(updateList);
    }

    /**
     * CA certificates are checked through DevicePolicyManager only for an owner; a non-owner falls
     * through and reports true. Other types on a Knox device are searched by identifier, ignoring
     * case, in the keystore chosen by getCertificateType. All remaining cases report true, so only
     * these two lookups can return false.
     */
    private boolean isCertificateInstalled(CertificateInfo2 certificate) {
        // Knox keystore lookups run only when KnoxHelper.isApiAtLeast(11) holds.
        final boolean isSamsung = DeviceInfo.isKnoxSupported() && KnoxHelper.isApiAtLeast(11);
        final DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);
        if ("CA".equals(certificate.getType())) {
            if (DevicePolicyUtils.isDeviceOrProfileOwner(context, dpm)) {
                byte[] array = Base64.decode(certificate.getEncodedFile(), Base64.DEFAULT);
                return dpm.hasCaCertInstalled(PolicyAdminReceiver.getComponentName(context), array);
            }
        } else if (isSamsung) {
            final CertificateProvisioning certificateProvisioning = EnterpriseDeviceManager.getInstance(context).getCertificateProvisioning();
            boolean installed = false;
            List<CertificateInfo> certificates = certificateProvisioning.getCertificatesFromKeystore(this.getCertificateType(certificate));
            if (certificates != null) {
                for (CertificateInfo samsungCertificate : certificates) {
                    if (certificate.getIdentifier().equalsIgnoreCase(samsungCertificate.getAlias())) {
                        installed = true;
                        break;
                    }
                }
            }
            return installed;
        }
        return true;
    }

    // Resets the listed runtime permissions of the package to their default grant state
    private void grantPermissions(DevicePolicyManager devicePolicyManager, String packageName, List<String> grantedPermissions) {
        // Every permission below receives this same default grant state; each is reset only when
        // the package requests it, with READ_PHONE_NUMBERS and ANSWER_PHONE_CALLS limited to API
        // 26 and later and outgoing calls to below API 29.
        int permissionState = DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT;
        ComponentName componentName = PolicyAdminReceiver.getComponentName(context);

        if (grantedPermissions.contains("android.permission.READ_CALENDAR")) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.READ_CALENDAR", permissionState);
        }

        if (grantedPermissions.contains("android.permission.WRITE_CALENDAR")) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.WRITE_CALENDAR", permissionState);
        }

        if (grantedPermissions.contains("android.permission.READ_CALL_LOG")) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.READ_CALL_LOG", permissionState);
        }

        if (grantedPermissions.contains("android.permission.WRITE_CALL_LOG")) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.WRITE_CALL_LOG", permissionState);
        }

        if (Build.VERSION.SDK_INT < 29 && grantedPermissions.contains(outgoingCallsPermission)) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, outgoingCallsPermission, permissionState);
        }

        if (grantedPermissions.contains("android.permission.CAMERA")) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.CAMERA", permissionState);
        }

        if (grantedPermissions.contains("android.permission.READ_CONTACTS")) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.READ_CONTACTS", permissionState);
        }

        if (grantedPermissions.contains("android.permission.WRITE_CONTACTS")) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.WRITE_CONTACTS", permissionState);
        }

        if (grantedPermissions.contains("android.permission.GET_ACCOUNTS")) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.GET_ACCOUNTS", permissionState);
        }

        if (grantedPermissions.contains("android.permission.ACCESS_FINE_LOCATION")) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.ACCESS_FINE_LOCATION", permissionState);
        }

        if (grantedPermissions.contains("android.permission.ACCESS_COARSE_LOCATION")) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.ACCESS_COARSE_LOCATION", permissionState);
        }

        if (grantedPermissions.contains("android.permission.RECORD_AUDIO")) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.RECORD_AUDIO", permissionState);
        }

        if (grantedPermissions.contains("android.permission.READ_PHONE_STATE")) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.READ_PHONE_STATE", permissionState);
        }

        if (Build.VERSION.SDK_INT >= 26 && grantedPermissions.contains("android.permission.READ_PHONE_NUMBERS")) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.READ_PHONE_NUMBERS", permissionState);
        }

        if (grantedPermissions.contains("android.permission.CALL_PHONE")) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.CALL_PHONE", permissionState);
        }

        if (Build.VERSION.SDK_INT >= 26 && grantedPermissions.contains("android.permission.ANSWER_PHONE_CALLS")) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.ANSWER_PHONE_CALLS", permissionState);
        }

        if (grantedPermissions.contains("com.android.voicemail.permission.ADD_VOICEMAIL")) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "com.android.voicemail.permission.ADD_VOICEMAIL", permissionState);
        }

        if (grantedPermissions.contains("android.permission.USE_SIP")) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.USE_SIP", permissionState);
        }

        if (grantedPermissions.contains("android.permission.BODY_SENSORS")) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.BODY_SENSORS", permissionState);
        }

        if (grantedPermissions.contains("android.permission.SEND_SMS")) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.SEND_SMS", permissionState);
        }

        if (grantedPermissions.contains("android.permission.RECEIVE_SMS")) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.RECEIVE_SMS", permissionState);
        }

        if (grantedPermissions.contains("android.permission.READ_SMS")) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.READ_SMS", permissionState);
        }

        if (grantedPermissions.contains("android.permission.RECEIVE_WAP_PUSH")) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.RECEIVE_WAP_PUSH", permissionState);
        }

        if (grantedPermissions.contains("android.permission.RECEIVE_MMS")) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.RECEIVE_MMS", permissionState);
        }

        if (grantedPermissions.contains("android.permission.READ_EXTERNAL_STORAGE")) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.READ_EXTERNAL_STORAGE", permissionState);
        }

        if (grantedPermissions.contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
            devicePolicyManager.setPermissionGrantState(componentName, packageName, "android.permission.WRITE_EXTERNAL_STORAGE", permissionState);
        }
    }

    /**
     * Requires a compliant password first and throws ComplianceException otherwise. On API 28 and
     * later for a device owner, an installed package becomes the only lock-task package and is
     * launched with lock task enabled. The configuration is saved even when the package is not
     * installed, but not when it has no launch intent.
     */
    public void startSingleApp(AppPackageConfig appPackageConfig) throws Exception {
        final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (!PolicyUtils.isPasswordCompliant(context, dpm)) {
            throw new ComplianceException();
        }

        if (Build.VERSION.SDK_INT >= 28 && DevicePolicyUtils.isDeviceOwner(context, dpm)) {
            final ComponentName adminComponent = PolicyAdminReceiver.getComponentName(context);
            final ConfigurationStore configurationStore = new ConfigurationStore(context);
            final PackageInfo packageInfo = CommonUtils.getPackageInfoOrNull(context, appPackageConfig.getPackageName(), false);
            if (packageInfo != null) {
                dpm.setLockTaskPackages(adminComponent, new String[] {appPackageConfig.getPackageName()});
                final ActivityOptions options = ActivityOptions.makeBasic();
                options.setLockTaskEnabled(true);
                final Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(appPackageConfig.getPackageName());
                if (appIntent == null) {
                    // The error message uses the application name from ApplicationInfo when
                    // available and the package name otherwise.
                    String label = null;
                    final ApplicationInfo appInfo = packageInfo.applicationInfo;
                    if (appInfo != null) {
                        label = appInfo.name;
                    } else {
                        label = appPackageConfig.getPackageName();
                    }
                    throw new Exception("Failed to launch app \"" + label + "\"");
                }
                // Launch options with lock task enabled start the app directly in lock task mode,
                // which requires the package to be allowed by setLockTaskPackages just above.
                context.startActivity(appIntent, options.toBundle());
                DirectBootReceiver.enableLockTaskService(context);
            }
            configurationStore.saveSingleApp(appPackageConfig);
        } else {
            throw new Exception("Single App configurations are not supported on this device");
        }
    }

    /**
     * Applies restrictions only in the restrictive direction: a disallowed flag adds a
     * restriction, an allowed flag leaves any earlier setting as it is. The default app permission
     * policy is set every time.
     */
    public void applyRestrictions(RestrictionsConfig config) {
        final DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);
        // If this is a profile owner trying to run this code we need a parent instance of the devicePolicyManager:
        final boolean isProfileOwner = DevicePolicyUtils.isProfileOwner(context, dpm);
        // For a profile owner, device-wide settings go to the parent profile's
        // DevicePolicyManager; otherwise parentManager is the same instance as dpm.
        DevicePolicyManager parentManager = (isProfileOwner ? dpm.getParentProfileInstance(adminComponent) : dpm);
        if (!isProfileOwner) {
            // Keyguard features are applied only when the app is not a profile owner.
            PolicyUtils.applyKeyguardFeatures(context, adminComponent, dpm, config);
        }
        if (!config.isAllowCamera()) {
            parentManager.setCameraDisabled(adminComponent, true);
        }
        if (DevicePolicyUtils.isDeviceOwner(context, dpm)) {
            // Device owners always get installs from unknown sources disallowed, whatever the
            // configuration says.
            dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
        }
        if (!config.isAllowOutgoingCalls()) {
            parentManager.addUserRestriction(adminComponent, UserManager.DISALLOW_OUTGOING_CALLS);
        }
        if (!config.isAllowBluetoothModification()) {
            parentManager.addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_BLUETOOTH);
        }
        if (DevicePolicyUtils.isDeviceOwner(context, dpm)) {
            // Debugging and factory reset restrictions are applied only for a device owner.
            if (!config.isAllowDebugMode()) {
                parentManager.addUserRestriction(adminComponent, UserManager.DISALLOW_DEBUGGING_FEATURES);
            }
            if (!config.isAllowFactoryReset()) {
                dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_FACTORY_RESET);
            }
        }
        if (!config.isAllowVpnCreation()) {
            dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_VPN);
        }
        if (!config.isAllowWifiModification()) {
            parentManager.addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_WIFI);
        }
        if (config.isForceAppVerification()) {
            dpm.addUserRestriction(adminComponent, UserManager.ENSURE_VERIFY_APPS);
        }
        if (!config.isAllowAccountModification()) {
            dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_MODIFY_ACCOUNTS);
        }
        if (!config.isAllowLocationServicesModification() && Build.VERSION.SDK_INT >= 28) {
            parentManager.addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_LOCATION);
        }
        if (!config.isAllowScreenCapture()) {
            parentManager.setScreenCaptureDisabled(adminComponent, true);
        }
        if (!config.isAllowWallpaperModification()) {
            dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_SET_WALLPAPER);
        }
        if (!config.isAllowDataRoamingActivation()) {
            parentManager.addUserRestriction(adminComponent, UserManager.DISALLOW_DATA_ROAMING);
        }

        dpm.setPermissionPolicy(adminComponent, config.getDefaultAppPermissionPolicy());
    }

    /**
     * On API 31 and later addNetworkPrivileged is used and a non-success status becomes an error
     * message; below that, addNetwork returning -1 means failure and the configuration is saved
     * after success. Passing false to enableNetwork leaves other networks enabled.
     */
    private void addWifiNetwork(WifiManager wifiManager, WifiConfiguration wifiConfig) throws Exception {
        if (Build.VERSION.SDK_INT >= 31) {
            final WifiManager.AddNetworkResult result = wifiManager.addNetworkPrivileged(wifiConfig);
            if (result.statusCode != WifiManager.AddNetworkResult.STATUS_SUCCESS) {
                throw new Exception(getWifiErrorMessage(result.statusCode));
            }
            wifiManager.enableNetwork(result.networkId, false);
        } else {
            final int result = wifiManager.addNetwork(wifiConfig);
            if (result != -1) {
                wifiManager.enableNetwork(result, false);
                wifiManager.saveConfiguration();
            } else {
                throw new Exception("Unknown Error");
            }
        }
    }

    /**
     * Turns an addNetworkPrivileged status code into a readable message; codes not listed get the
     * generic unknown-reason text.
     */
    private String getWifiErrorMessage(int statusCode) {
        switch (statusCode) {
            case 10:
                return "The enterprise network is missing either the root CA or domain name.";
            case 9:
                return "Internal failure in updating network keys.";
            case 8:
                return "The calling app has no permission to modify the MAC randomization setting.";
            case 7:
                return "The calling app has no permission to modify the proxy setting.";
            case 6:
                return "The calling app has no permission to modify the configuration.";
            case 2:
                return "The network configuration is invalid.";
            default:
                return "The operation has failed due to an unknown reason.";
        }
    }

    /**
     * True when either a CA or a user certificate object is attached; addWifiProfile then forces a
     * reinstall.
     */
    private boolean isCertificateAttached(WifiConfiguration2 configuration) {
        return (configuration.getCaCertificate() != null || configuration.getUserCertificate() != null);
    }
}
