/*
 * Reports whether the running OS offers each enterprise feature by probing with reflection for
 * specific classes and public methods, each with an exact parameter list. The public
 * isFeatureSupported forwards to isFeatureSupportedImpl, which first checks a static list of
 * feature numbers already found supported and otherwise runs the one probe the switch picks for
 * that feature. Most probes call methodExists, which loads the class through getClass and asks for
 * a public method by name and parameter types. Two probes scan getMethods themselves and compare
 * parameter types by their toString text, and one only checks that a class loads. Only positive
 * answers are stored, so an unsupported feature is probed again on every call.
 */
package com.velnenor.enterprise.support;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.velnenor.enterprise.InstallObserver;

import java.lang.reflect.Method;
import java.security.cert.CertPath;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This class is used to check which Sony patches are implemented in the
 * current OS.
 */
public class EnterpriseSupport {

    /**
     * Tag for the error logs in the switch default and in methodExists, and the tag whose level
     * gates the logging in methodExists.
     */
    private final static String TAG = "EnterpriseSupport";

    /**
     * Holds the getValue numbers of features already found supported, not the enum constants. It
     * stays null until the first query, and after that it only grows.
     */
    private static List<Integer> sSupportedFeatures = null;

    /**
     * Fully qualified class names resolved at run time with Class.forName. When a class is absent,
     * every probe against it reports false instead of throwing.
     */
    private final static String DEVICE_POLICIES_CLASS = "com.velnenor.enterprise.DevicePolicies";
    private final static String CONFIGURATION_CLASS = "com.velnenor.enterprise.Configuration";
    private final static String SECURE_STORAGE_CLASS = "com.velnenor.enterprise.SecureStorage";
    private final static String DEVICE_SECURITY_CLASS = "com.velnenor.enterprise.DeviceSecurity";
    private final static String INVENTORY_CLASS = "com.velnenor.enterprise.Inventory";
    private final static String DEVICE_CONTROL_CLASS = "com.velnenor.enterprise.DeviceControl";

    /**
     * This enum holds the names of all features that exists in MDM.
     */
    public enum Feature {
        /**
         * Each constant carries a fixed int, and that int is what the cache stores. The numbers
         * have gaps but are all distinct, which matters because two constants sharing a number
         * would share a cache entry. Every constant here has a case in the switch of
         * isFeatureSupportedImpl.
         */
        ADD_EAS_ACCOUNT(2),
        ADD_EAS_ACCOUNT_WITH_CLIENT_CERT(3),
        ADD_REMOVE_EMAIL_ACCOUNT(4),
        INSTALL_CERTIFICATES_SILENTLY(6),
        INSTALL_UNINSTALL_APP_WITH_CERT_PATH(8),
        LIST_REMOVE_CERTIFICATES(9),
        MOUNTING_EXTERNAL_STORAGE(10),
        DISABLE_WIFI(11),
        BLUETOOTH_PERMISSIONS(12),
        DISABLE_TETHERING(13),
        RESTRICT_SIMPLE_PASSWORD(15),
        DISABLE_BROWSER(16),
        RELEASE_POLICIES(18),
        BLACK_AND_WHITE_LIST(19),
        DISABLE_DATA_ROAMING(21),
        DISABLE_DATA_ROAMING_PER_SIM(22),
        DISABLE_NON_MARKET_APPS(23),
        DISABLE_ROAMING_AUTO_SYNC(24),
        DISABLE_USB_DEBUGGING(25),
        DISABLE_LOCATION(26),
        DISABLE_SCREENSHOT(27),
        DISABLE_USB_MASS_STORAGE(28),
        LIMIT_ROAMING_DATA(30),
        LIMIT_ROAMING_PER_SIM(32),
        DISABLE_POP_IMAP_EMAIL(33),
        DISABLE_CONSUMER_EMAIL(34),
        DISABLE_DEACTIVATION(35),
        DISABLE_ADDING_GUEST_USER(37),
        DISABLE_SAFE_MODE(38),
        DISABLE_AUTO_SYNC_DATA(39),
        DISABLE_MOBILE_DATA(40),
        DISABLE_SETTINGS(42),
        DISABLE_NFC(44),
        DISABLE_REBOOT_SHUTDOWN(46),
        DISABLE_OSV(47),
        AUTO_BOOT_MODE(48),
        DISABLE_MOCK_LOCATION(49),
        OTP_LOCK(51),
        MOBILE_DATA_USAGE(52),
        EAS_DEVICE_ID(54),
        ENCRYPTED_SDCARD(56),
        WIPE_DATA(57),
        CONTROL_APN(63),
        DISABLE_FACTORY_RESET(64),
        LOCATION_SETTING_FIXED_ON(66),
        DISABLE_SCREEN_SLEEP(67),
        LOCK_TOP_ACTIVITY(68),
        DISABLE_SYSTEM_UI(69),
        DEVICE_CONTROL(70),
        RESTRICT_CHANGE_HOME_APP(71),
        ALLOWED_WIFI_SSID(73),
        SET_MOBILE_DATA_STATUS(74),
        SET_DATE_TIME(75),
        DISABLE_VOLUME(76);

        /**
         * Set once by the constructor and read only through getValue.
         */
        private int _value;

        Feature(int feature) {
            this._value = feature;
        }

        /**
         * Returns the internal int value of this feature.
         *
         * @return The internal int value for this feature.
         */
        public int getValue() {
            return _value;
        }
    }

    /**
     * Class.forName here also initializes the class. A missing class gives null, which
     * methodExists and isDeviceControlSupported treat as "not supported". Other loading errors,
     * such as a failing static initializer, are not caught and reach the caller.
     */
    private static Class getClass(String className) {
        Class c;

        try {
            c = Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
        return c;
    }

    /**
     * Check whether a feature is supported by the current device.
     *
     * @param context The context.
     * @param feature Feature.
     * @return true if supported.
     */
    public static boolean isFeatureSupported(Context context, Feature feature) {
        // The context argument is not used. The answer depends only on which classes and methods
        // the runtime can see.
        return isFeatureSupportedImpl(feature);
    }

    private static boolean isFeatureSupportedImpl(Feature feature) {
        boolean isSupported = false;

        // On the very first query the list is created empty, so the lookup is skipped and the
        // probe always runs.
        if (sSupportedFeatures == null) {
            sSupportedFeatures = new ArrayList<Integer>();
        } else {
            // The int is autoboxed to an Integer, so contains(Object) compares by value. This is a
            // linear scan over at most the 54 feature numbers.
            if (sSupportedFeatures.contains(feature.getValue())) {
                isSupported = true;
                return isSupported;
            }
        }

        // Each case maps a feature to exactly one probe. A probe may reuse other probes, as
        // DISABLE_DATA_ROAMING_PER_SIM does.
        switch (feature) {
            case DISABLE_TETHERING: isSupported = isDisableTetheringSupported(); break;
            case DISABLE_WIFI: isSupported = isDisableWifiSupported(); break;
            case BLUETOOTH_PERMISSIONS: isSupported = isBluetoothPermissionSupported(); break;
            case MOUNTING_EXTERNAL_STORAGE: isSupported = isDisableExternalStorageSupported(); break;
            case LIST_REMOVE_CERTIFICATES: isSupported = isListRemoveCertificatesSupported(); break;
            case INSTALL_UNINSTALL_APP_WITH_CERT_PATH: isSupported = isInstallPackageWithCertPathSupported(); break;
            case INSTALL_CERTIFICATES_SILENTLY: isSupported = isInstallCertificatesSilentlySupported(); break;
            case ADD_REMOVE_EMAIL_ACCOUNT: isSupported = isEmailAccountSupported(); break;
            case ADD_EAS_ACCOUNT: isSupported = isEasAccountSupported(); break;
            case ADD_EAS_ACCOUNT_WITH_CLIENT_CERT: isSupported = isEasAccountWithClientCertSupported(); break;
            case RESTRICT_SIMPLE_PASSWORD: isSupported = isRestrictSimplePasswordSupported(); break;
            case DISABLE_BROWSER: isSupported = isDisableBrowserSupported(); break;
            case RELEASE_POLICIES: isSupported = isReleasePoliciesSupported(); break;
            case BLACK_AND_WHITE_LIST: isSupported = isBlackAndWhiteListSupported(); break;
            case DISABLE_DATA_ROAMING: isSupported = isDisableDataRoamingSupported(); break;
            case DISABLE_DATA_ROAMING_PER_SIM: isSupported = isDisableDataRoamingPerSimSupported(); break;
            case DISABLE_NON_MARKET_APPS: isSupported = isDisableNonMarketAppsSupported(); break;
            case DISABLE_ROAMING_AUTO_SYNC: isSupported = isDisableAutoSyncWhenRoamingSupported(); break;
            case DISABLE_USB_DEBUGGING: isSupported = isDisableUsbDebuggingSupported(); break;
            case DISABLE_LOCATION: isSupported = isDisableLocationSupported(); break;
            case DISABLE_SCREENSHOT: isSupported = isDisableScreenshotSupported(); break;
            case DISABLE_USB_MASS_STORAGE: isSupported = isDisableUsbMassStorageSupported(); break;
            case LIMIT_ROAMING_DATA: isSupported = isDataRoamingLimitSupported(); break;
            case LIMIT_ROAMING_PER_SIM: isSupported = isRoamingLimitPerSimSupported(); break;
            case DISABLE_POP_IMAP_EMAIL: isSupported = isDisablePopImapEmailSupported(); break;
            case DISABLE_CONSUMER_EMAIL: isSupported = isConsumerEmailSupported(); break;
            case DISABLE_DEACTIVATION: isSupported = isDisableDeactivationSupported(); break;
            case DISABLE_ADDING_GUEST_USER: isSupported = isDisableAddUserSupported(); break;
            case DISABLE_SAFE_MODE: isSupported = isDisableSafeModeSupported(); break;
            case DISABLE_AUTO_SYNC_DATA: isSupported = isDisableAutoSyncDataSupported(); break;
            case DISABLE_MOBILE_DATA: isSupported = isDisableMobileDataSupported(); break;
            case DISABLE_SETTINGS: isSupported = isDisableSettingsSupported(); break;
            case DISABLE_NFC: isSupported = isDisableNfcSupported(); break;
            case DISABLE_REBOOT_SHUTDOWN: isSupported = isDisableRebootShutdownSupported(); break;
            case DISABLE_OSV: isSupported = isDisableOsvSupported(); break;
            case AUTO_BOOT_MODE: isSupported = isAutoBootModeSupported(); break;
            case DISABLE_MOCK_LOCATION: isSupported = isDisableMockLocationSupported(); break;
            case OTP_LOCK: isSupported = isOtpLockSupported(); break;
            case MOBILE_DATA_USAGE: isSupported = isMobileDataUsageSupported(); break;
            case ENCRYPTED_SDCARD: isSupported = isSdCardEncryptionSupported(); break;
            case EAS_DEVICE_ID: isSupported = isEasDeviceIdSupported(); break;
            case WIPE_DATA: isSupported = isWipeSdCardSupported(); break;
            case CONTROL_APN: isSupported = isControlAPNSupported(); break;
            case DISABLE_FACTORY_RESET: isSupported = isDisableFactoryResetSupported(); break;
            case LOCATION_SETTING_FIXED_ON: isSupported = isLocationSettingFixedOnSupported(); break;
            case DISABLE_SCREEN_SLEEP: isSupported = isDisableScreenSleepSupported(); break;
            case LOCK_TOP_ACTIVITY: isSupported = isLockTopActivitySupported(); break;
            case DISABLE_SYSTEM_UI: isSupported = isDisableSystemUISupported(); break;
            case DEVICE_CONTROL: isSupported = isDeviceControlSupported(); break;
            case RESTRICT_CHANGE_HOME_APP: isSupported = isHomeAppChangeRestrictedSupported(); break;
            case ALLOWED_WIFI_SSID: isSupported = isAllowedWifiSsidSupported(); break;
            case SET_MOBILE_DATA_STATUS: isSupported = isSetMobileDataStatusSupported(); break;
            case SET_DATE_TIME: isSupported = isSetDateTimeSupported(); break;
            case DISABLE_VOLUME: isSupported = isDisableVolumeSupported(); break;
            // Reached only for a constant that has no case above. The feature then reports false
            // and nothing is cached.
            default:
                Log.e(TAG, "Unhandled feature: " + feature);
                break;
        }

        // Only positive results are recorded. For example, if DISABLE_WIFI is supported, the first
        // call runs reflection and adds 11, and the second call finds 11 and returns true at once.
        // A false result leaves the list unchanged, so the next call probes again.
        if (isSupported) {
            sSupportedFeatures.add(feature.getValue());
        }
        return isSupported;
    }

    private static boolean isDisableTetheringSupported() {
        // Like most DevicePolicies probes, this one looks for a query method taking a single
        // ComponentName and takes its presence as evidence that the whole feature is present.
        return methodExists(DEVICE_POLICIES_CLASS, "isTetheringDisabled",
                new Class[]{ ComponentName.class });
    }

    private static boolean isDisableWifiSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isWifiDisabled",
                new Class[]{ ComponentName.class });
    }

    private static boolean isBluetoothPermissionSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "getBluetoothPermission",
                new Class[]{ ComponentName.class });
    }

    private static boolean isDisableExternalStorageSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isMountingExternalStorageDisabled",
                new Class[]{ ComponentName.class });
    }

    private static boolean isListRemoveCertificatesSupported() {
        // The match needs exactly two primitive int parameters. An overload taking Integer
        // wrappers would not count.
        return methodExists(CONFIGURATION_CLASS, "listCertificates",
                new Class[]{ int.class, int.class });
    }

    /**
     * Looks through every public installPackage overload and accepts the first one whose five
     * parameters match. Overloads with other lists are skipped and the loop keeps going, so any
     * matching overload yields true.
     */
    private static boolean isInstallPackageWithCertPathSupported() {
        Class configClass;
        try {
            configClass = Class.forName(CONFIGURATION_CLASS);
        } catch (ClassNotFoundException e) {
            return false;
        }
        Method [] methods = configClass.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals("installPackage")) {
                Class [] paramTypes = methods[i].getParameterTypes();
                // Class.toString gives "class X", "interface X" or a primitive name such as
                // "boolean" for Boolean.TYPE. The match is therefore by name, so a same-named type
                // from another class loader also matches, which getMethod would not accept.
                if (paramTypes.length == 5 &&
                    paramTypes[0].toString().equals(ComponentName.class.toString()) &&
                    paramTypes[1].toString().equals(Boolean.TYPE.toString()) &&
                    paramTypes[2].toString().equals(Uri.class.toString()) &&
                    paramTypes[3].toString().equals(InstallObserver.class.toString()) &&
                    paramTypes[4].toString().equals(CertPath.class.toString()))
                    return true;
            }
        }
        return false;
    }

    private static boolean isInstallCertificatesSilentlySupported() {
        Class configClass;
        try {
            configClass = Class.forName(CONFIGURATION_CLASS);
        } catch (ClassNotFoundException e) {
            return false;
        }
        // The expected signature in order: a ComponentName, a byte array, a primitive int, a
        // primitive boolean and a CertPath.
        Class paramTypes[] = new Class[] {
            ComponentName.class, byte[].class, int.class, boolean.class, CertPath.class
        };
        Method [] methods = configClass.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals("installCertFromDer")) {
                Class[] p = methods[i].getParameterTypes();
                // The first installCertFromDer overload with five parameters decides the answer. A
                // mismatch at any position returns false straight away, without looking at later
                // overloads with the same name. Since getMethods returns methods in no particular
                // order, the answer depends on which five-parameter overload comes first when
                // there are several.
                if (p.length == 5) {
                    for (int j = 0; j < 5; ++j) {
                        if (!p[j].toString().equals(paramTypes[j].toString()))
                            return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isEmailAccountSupported() {
        // Checks only for the removal method, a ComponentName plus one String, and takes it to
        // cover both adding and removing.
        return methodExists(CONFIGURATION_CLASS, "removeEmailAccount",
                new Class[]{ ComponentName.class, String.class });
    }

    private static boolean isEasAccountSupported() {
        // Fourteen types: a ComponentName, six Strings, an int, a String, a primitive boolean, a
        // String and three primitive booleans. Any other order or count fails getMethod.
        return methodExists(CONFIGURATION_CLASS, "addEasAccount",
                new Class[]{ ComponentName.class, String.class, String.class,
                        String.class, String.class, String.class, String.class, int.class,
                        String.class, Boolean.TYPE, String.class, Boolean.TYPE, Boolean.TYPE,
                        Boolean.TYPE });
    }

    private static boolean isEasAccountWithClientCertSupported() {
        // Fifteen types, differing from the plain EAS list only by one extra String at index 11,
        // just before the three trailing booleans. The two overloads are probed independently, so
        // either can be supported without the other.
        return methodExists(CONFIGURATION_CLASS, "addEasAccount",
                new Class[]{ ComponentName.class,
                    String.class, String.class, String.class, String.class, String.class, // [1..5]
                    String.class, int.class, String.class, Boolean.TYPE, String.class,    // [6..10]
                    String.class, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE                // [11..14]
                });
    }


    private static boolean isRestrictSimplePasswordSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isSimplePasswordRestricted",
                new Class[]{ ComponentName.class });
    }

    private static boolean isDisableBrowserSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isBrowserDisabled",
                new Class[]{ ComponentName.class });
    }

    private static boolean isReleasePoliciesSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "releasePolicies",
                new Class[]{ ComponentName.class });
    }

    private static boolean isBlackAndWhiteListSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "addApplicationsToList",
                new Class[]{ ComponentName.class, String[].class, int.class });
    }

    private static boolean isDisableDataRoamingSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isDataRoamingDisabled",
                new Class[]{ ComponentName.class });
    }

    private static boolean isDisableDataRoamingPerSimSupported() {
        // Supported only when both the plain roaming switch and the per-SIM limit setter exist. If
        // either is missing, the answer is false even when the other is present.
        return isDisableDataRoamingSupported() && isRoamingLimitPerSimSupported();
    }

    private static boolean isDisableNonMarketAppsSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isNonMarketAppsDisabled",
                new Class[]{ ComponentName.class });
    }

    private static boolean isDisableAutoSyncWhenRoamingSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isAutoSyncWhenRoamingDisabled",
                new Class[]{ ComponentName.class });
    }

    private static boolean isDisableUsbDebuggingSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isUsbDebuggingDisabled",
                new Class[]{ ComponentName.class });
    }

    private static boolean isDisableLocationSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isLocationDisabled",
                new Class[]{ ComponentName.class });
    }

    private static boolean isDisableScreenshotSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isScreenshotDisabled",
                new Class[]{ ComponentName.class });
    }

    private static boolean isDisableUsbMassStorageSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isUsbMassStorageDisabled",
                new Class[]{ ComponentName.class });
    }

    private static boolean isDisablePopImapEmailSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isPopImapEmailDisabled",
                new Class[]{ ComponentName.class });
    }

    private static boolean isConsumerEmailSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isConsumerEmailDisabled",
                new Class[]{ ComponentName.class });
    }

    private static boolean isDataRoamingLimitSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isRoamingDataLimitEnabled",
                new Class[]{ ComponentName.class });
    }

    private static boolean isRoamingLimitPerSimSupported() {
        // Probes a setter taking a ComponentName and a String. LIMIT_ROAMING_PER_SIM and
        // DISABLE_DATA_ROAMING_PER_SIM both rely on it.
        return methodExists(DEVICE_POLICIES_CLASS, "setRoamingLimitSimIccId",
                new Class[]{ ComponentName.class, String.class });
    }

    private static boolean isDisableDeactivationSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isDeactivationDisabled",
                new Class[]{ ComponentName.class });
    }

    private static boolean isDisableAddUserSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isAddUserDisabled",
                new Class[]{ ComponentName.class });
    }

    private static boolean isDisableSafeModeSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isSafeModeDisabled",
                new Class[]{ ComponentName.class });
    }

    private static boolean isDisableAutoSyncDataSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isAutoSyncDataDisabled",
                new Class[]{ ComponentName.class });
    }

    private static boolean isDisableMobileDataSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isMobileDataDisabled",
                new Class[]{ ComponentName.class });
    }

    private static boolean isDisableSettingsSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isSettingsDisabled",
                new Class[]{ ComponentName.class });
    }

    private static boolean isDisableNfcSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isNfcDisabled",
                new Class[]{ ComponentName.class });
    }

    private static boolean isDisableRebootShutdownSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isRebootAndShutdownDisabled",
                new Class[]{ ComponentName.class });
    }

    private static boolean isDisableOsvSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isLoaderModeOsvExecutionDisabled",
                new Class[]{ ComponentName.class });
    }

    private static boolean isAutoBootModeSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isAutoBootModeEnabled",
                new Class[]{ ComponentName.class });
    }

    private static boolean isDisableMockLocationSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isMockLocationDisabled",
                new Class[]{ ComponentName.class });
    }

    private static boolean isOtpLockSupported() {
        // The only probe against the DeviceSecurity class. OTP_LOCK depends on this unlock method
        // taking a ComponentName.
        return methodExists(DEVICE_SECURITY_CLASS, "unlockDeviceOtp",
                new Class[]{ ComponentName.class });
    }

    private static boolean isMobileDataUsageSupported() {
        // Needs two primitive long parameters. Long wrapper parameters would not match.
        return methodExists(INVENTORY_CLASS, "getMobileDataUsage",
                new Class[]{ long.class, long.class });
    }

    private static boolean isEasDeviceIdSupported() {
        // An empty type array matches only the no-argument overload.
        return methodExists(INVENTORY_CLASS, "getEasDeviceId",
                new Class[]{ });
    }

    private static boolean isWipeSdCardSupported() {
        // WIPE_DATA is decided by this SecureStorage method for wiping the external card, not by
        // any general wipe method.
        return methodExists(SECURE_STORAGE_CLASS, "wipeExternalSdCard",
                new Class[]{ ComponentName.class });
    }

    private static boolean isSdCardEncryptionSupported() {
        return methodExists(SECURE_STORAGE_CLASS, "getSdcardEncryption",
                new Class[]{ ComponentName.class });
    }

    private static boolean isDisableFactoryResetSupported() {
        // Unlike the other DevicePolicies probes, this one expects a no-argument getter, so a
        // version taking a ComponentName would not count.
        return methodExists(DEVICE_POLICIES_CLASS, "getFactoryResetDisabled",
                new Class[]{});
    }

    private static boolean isLocationSettingFixedOnSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isLocationSettingFixedOn",
                new Class[]{ComponentName.class});
    }

    private static boolean isDisableScreenSleepSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isScreenSleepDisabled",
                new Class[]{ComponentName.class});
    }

    private static boolean isLockTopActivitySupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "getLockTopActivityStatus",
                new Class[]{ComponentName.class});
    }

    private static boolean isDisableSystemUISupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "getSystemUIDisabled",
                new Class[]{ComponentName.class});
    }

    private static boolean isControlAPNSupported() {
        // Checks for the no-argument getApnList on the Configuration class and takes that as
        // covering the whole APN control feature.
        return methodExists(CONFIGURATION_CLASS, "getApnList",
                new Class[]{});
    }

    private static boolean isDeviceControlSupported() {
        // No method is checked here. Loading the DeviceControl class is enough, and the
        // initialization that Class.forName runs here can throw.
        return getClass(DEVICE_CONTROL_CLASS) != null;
    }

    private static boolean isAllowedWifiSsidSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "getAllowedWifiSsid",
                new Class[]{ComponentName.class});
    }

    /**
     * Shared by almost every probe. getMethod finds only public methods, inherited ones included,
     * and needs an exact match of parameter types, with no widening and no boxing.
     */
    private static boolean methodExists(String className, String methodName, Class[] parameterTypes) {
        Class c = getClass(className);
        if (c == null) {
            return false;
        }

        try {
            // Throws NoSuchMethodException when there is no match. A SecurityException is also
            // caught below, since the catch covers every Exception.
            c.getMethod(methodName, parameterTypes);
        } catch (Exception e) {
            // Log.isLoggable checks the level set for this tag, so a lowered level silences both
            // the message and the stack trace. The stack trace goes to standard error, not to the
            // Android log.
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Method not found");
                e.printStackTrace();
            }
            return false;
        }
        return true; // Method is found

    }


    /**
     * Checks if restricting which package can be set as home is supported.
     *
     * @return True if restricting is supported, false otherwise.
     */
    private static boolean isHomeAppChangeRestrictedSupported() {
        return methodExists(DEVICE_POLICIES_CLASS, "isHomeAppChangeRestricted",
                new Class[]{ ComponentName.class });
    }

    /**
     * Uses the presence of setDateTime(Calendar) as its marker and gives the same answer as
     * isSetDateTimeSupported. It goes straight to reflection and does not touch the cache.
     */
    private static boolean isApi10Reached() {
        return isSetDateTimeSupported();
    }

    private static boolean isSetMobileDataStatusSupported() {
        // Boolean.TYPE is the primitive boolean, so a setMobileDataStatus taking a Boolean object
        // would not be found.
        return methodExists(CONFIGURATION_CLASS, "setMobileDataStatus",
                new Class[]{ Boolean.TYPE });
    }

    private static boolean isSetDateTimeSupported() {
        // The parameter must be exactly Calendar. A method declared with a subclass such as
        // GregorianCalendar would not match.
        return methodExists(CONFIGURATION_CLASS, "setDateTime",
                new Class[]{ java.util.Calendar.class });
    }

    private static boolean isDisableVolumeSupported() {
        // The last DevicePolicies query probe, again a single ComponentName parameter. It backs
        // DISABLE_VOLUME, the highest feature number.
        return methodExists(DEVICE_POLICIES_CLASS, "isVolumeDisabled",
                new Class[]{ComponentName.class});
    }
}
