/*
 * Static helpers for an app that manages its device: number and string cleanup, bitmap
 * downscaling, package and version lookups, account and identifier reads, and a foreground wait.
 * The central path is collectDeviceInfo. It scans installed packages and adds sizes through the
 * enterprise ApplicationPolicy. It then reads the ManagedAppStore, the ConfigurationManager
 * profiles and certificates, any pending system update and the stored license preferences into one
 * nested JSONObject. The scanned app list and the managed app list are shared between the scan and
 * the per-app status worked out by getAppStatus. Each report section runs in its own try block, so
 * a failing section is logged and the others are still filled.
 */
package app.common;

import app.config.AppEntry;
import app.config.ConfigurationManager;
import app.config.DevicePolicyUtils;
import app.config2.AppListStore;
import app.config2.AppManifest;
import app.config2.CertificateInfo2;
import app.config2.ManagedAppStore;
import device.info.AppInfo;
import device.info.DeviceInfo;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.view.WindowInsetsControllerCompat;
import androidx.work.WorkManager;

import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and no field is kept, so calls share no state inside this class.
 */
public final class CommonUtils {
    /**
     * Integer.parseInt throws NumberFormatException for null as well as for text such as "12 " or
     * "abc", so all of these give defaultValue.
     */
    public static int parseIntOrDefault(String text, int defaultValue) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * Removes one pair of surrounding double quotes, so a value written as "hello" with its quotes
     * becomes hello. A lone quote character stays as it is because the length must exceed one, and
     * a quote at only one end is kept. Null or empty input returns an empty string, never null.
     */
    public static String stripQuotes(String value) {
        if (!TextUtils.isEmpty(value)) {
            return value.length() > 1 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"'
                    ? value.substring(1, value.length() - 1)
                    : value;
        }
        return "";
    }

    /**
     * Sets bundle size to the code size and dynamic size to data plus cache size, both as decimal
     * strings. A code size of -1 leaves that AppInfo untouched. The loop sits inside the try, so
     * an exception on one app stops the rest of the list from being sized.
     */
    private static void updateAppSizes(Context context, List<AppInfo> infoList) {
        try {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            ApplicationPolicy appPolicy = edm.getApplicationPolicy();
            for (AppInfo info : infoList) {
                long bundleSize = appPolicy.getApplicationCodeSize(info.getIdentifier());
                if (bundleSize != -1L) {
                    long dataSize = appPolicy.getApplicationDataSize(info.getIdentifier());
                    long cacheSize = appPolicy.getApplicationCacheSize(info.getIdentifier());
                    info.setBundleSize(String.valueOf(bundleSize));
                    info.setDynamicSize(String.valueOf(dataSize + cacheSize));
                }
            }
        } catch (SecurityException ex) {
            // A SecurityException from the policy calls is not logged; it hands off to
            // KnoxHelper.scheduleImmediateKpeCheck instead.
            KnoxHelper.scheduleImmediateKpeCheck(context);
        } catch (Exception ex) {
            Log.e("Common", ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName());
        }
    }

    public static int getLauncherIconSize(Context context) {
        // requireNonNull turns a missing activity service into a NullPointerException here rather
        // than at the call below.
        ActivityManager am = Objects.requireNonNull((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        return am.getLauncherLargeIconSize();
    }

    /**
     * Picks the largest power of two that keeps both halved dimensions at or above the request.
     * For a 1000x800 source and a 100x100 request, the halves are 500 and 400. The loop doubles 1
     * to 2, 4 and 8 while 500/s and 400/s stay at least 100, then stops at 8 because 500/8 is 62.
     * Decoding at 8 gives about 125x100. A source already within the request in both dimensions
     * keeps 1.
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        int halfHeight = height / 2;
        int halfWidth = width / 2;
        if (height > reqHeight || width > reqWidth) {
            while (halfHeight / sampleSize >= reqHeight && halfWidth / sampleSize >= reqWidth) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    public static Bitmap decodeScaledBitmap(byte[] array, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(array, 0, array.length, options);

        options.inSampleSize = calculateSampleSize(options, size, size);
        // Must be reset, or the second decode would again return only bounds and no bitmap.
        options.inJustDecodeBounds = false;

        Bitmap result = BitmapFactory.decodeByteArray(array, 0, array.length, options);
        // Sampling only divides by powers of two, so the result is resized to exactly size by
        // size. Aspect ratio isn't kept, so non-square images are stretched, and filter false
        // skips bilinear filtering. A null decode, as for unreadable bytes, is returned as null.
        if (result != null && (result.getHeight() != size || result.getWidth() != size)) {
            result = Bitmap.createScaledBitmap(result, size, size, false);
        }
        return result;
    }

    public static void deleteFile(File folder, String name) {
        File file = new File(folder, name);
        // A missing file is a no-op; a failed delete is only logged, never thrown.
        if (file.exists() && !file.delete()) {
            Log.w("Common", "Failed to delete " + file.getAbsolutePath());
        }
    }

    /**
     * On API 29 and above it polls up to 10 more times with 100 ms sleeps, so the calling thread
     * can block for about a second before false comes back. Below API 29 it reports true without
     * checking.
     */
    public static boolean waitForForeground(Context context) {
        if (Build.VERSION.SDK_INT >= 29) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            String packageName = context.getPackageName();

            boolean foreground = isAppRunningInForeground(am, packageName);

            int attempts = 0;
            while (!foreground && attempts < 10) {
                attempts++;
                sleepBriefly();
                foreground = isAppRunningInForeground(am, packageName);
            }
            return foreground;
        }

        return true;
    }

    /**
     * Linear search returning the first AppInfo whose identifier matches, or null; identifier must
     * be non-null since equals is called on it.
     */
    private static AppInfo findInstalledApp(List<AppInfo> infoList, String identifier) {
        for (AppInfo info : infoList) {
            if (identifier.equals(info.getIdentifier())) {
                return info;
            }
        }
        return null;
    }

    /**
     * Same first-match search over manifests by getId, with null when none matches.
     */
    private static AppManifest findManagedApp(List<AppManifest> manifests, String identifier) {
        for (AppManifest manifest : manifests) {
            if (identifier.equals(manifest.getId())) {
                return manifest;
            }
        }
        return null;
    }

    /**
     * Returns -1 when the package isn't found, unlike getAppVersionCode, which returns 0. From API
     * 28 getLongVersionCode is used, which also carries versionCodeMajor in the upper 32 bits.
     */
    public static long getVersionCodeOf(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                return pm.getPackageInfo(packageName, 0).getLongVersionCode();
            } else {
                //noinspection deprecation
                return pm.getPackageInfo(packageName, 0).versionCode;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            return -1L;
        }
    }

    /**
     * Reads this app's own version code without matching uninstalled packages; 0 when no package
     * info is found.
     */
    public static long getAppVersionCode(Context context) {
        String packageName = context.getPackageName();
        if (packageName != null) {
            PackageInfo info = getPackageInfoOrNull(context, packageName, false);
            if (info != null) {
                if (Build.VERSION.SDK_INT >= 28) {
                    return info.getLongVersionCode();
                } else {
                    //noinspection deprecation
                    return info.versionCode;
                }
            }
        }
        return 0;
    }

    /**
     * Falls back to an empty string when versionName is unset, so callers never receive null.
     */
    public static String getAppVersionName(Context context) {
        String packageName = context.getPackageName();
        if (packageName != null) {
            PackageInfo info = getPackageInfoOrNull(context, packageName, false);
            if (info != null) {
                String versionName = info.versionName;
                if (versionName != null) {
                    return versionName;
                }
            }
        }
        return "";
    }

    /**
     * Returns the name of the first account of type com.google, and only when
     * PermissionHelper.ensurePermission returns true for GET_ACCOUNTS. Without that, or with no
     * such account, the result is null.
     */
    public static String getGoogleAccountName(Context context) {
        if (PermissionHelper.ensurePermission(context, Manifest.permission.GET_ACCOUNTS)) {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            if (accounts.length > 0) {
                return accounts[0].name;
            }
        }
        return null;
    }

    /**
     * Queries the provider at the parsed URI with android_id as the selection argument. It reads
     * column 1 of the first row as a decimal long and returns it in hex, so 255 becomes ff and -1
     * becomes ffffffffffffffff. A null cursor, no row, fewer than two columns, or a null or
     * non-numeric value all give null. Try-with-resources closes the cursor on every path.
     */
    public static String getAndroidId(Context context) {
        Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
        String android_id = "android_id";
        String[] params = {android_id};
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(URI, null, null, params, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnCount() >= 2) {
                try {
                    return Long.toHexString(Long.parseLong(cursor.getString(1)));
                } catch (NumberFormatException ex) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Builds an object with the keys Device, Profile and Version, plus the license section when
     * isKnoxSupported returns true. When complete is false no package scan runs, so every managed
     * app below gets a status as if it were not installed.
     */
    public static JSONObject collectDeviceInfo(Context context, boolean complete) {
        final DeviceInfo deviceInfo = DeviceInfo.collect(context);

        // This list and the managedApps list below are read both by the scan and by the
        // ManagedApplications section, so they are created before the complete branch.
        List<AppInfo> installedApps = new ArrayList<>();

        // Tracked installations
        List<AppManifest> managedApps = new ManagedAppStore(context).getAll();

        if (complete) {
            ComponentName admin = PolicyAdminReceiver.getComponentName(context);
            DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);

            AppListStore blacklist = new AppListStore(context);
            List<String> blacklistedApps = blacklist.getBlacklist();

            // Do not check for hidden apps
            // if the app is not a deviceOwner or profileOwner
            boolean checkForHiddenApps = DevicePolicyUtils.isDeviceOrProfileOwner(context, dpm);

            PackageManager packageManager = context.getPackageManager();

            List<PackageInfo> installed = DevicePolicyUtils.getInstalledPackages2(context);

            for (PackageInfo pi : installed) {
                ApplicationInfo ai = pi.applicationInfo;
                // Entries without applicationInfo have neither flags nor a package name, so they
                // are skipped.
                if (ai == null) continue;

                boolean isManaged = findManagedApp(managedApps, ai.packageName) != null;

                // FLAG_INSTALLED is clear for packages that exist on the device but are not
                // installed for the current user.
                final boolean isInstalled = (ai.flags & ApplicationInfo.FLAG_INSTALLED)
                        == ApplicationInfo.FLAG_INSTALLED;
                String label = packageManager.getApplicationLabel(ai).toString();
                // A package is reported if it is installed, has a versionName, has a label that
                // differs from its package name and has an icon. A package in the managed store
                // passes regardless of those four checks; for example, a managed package whose
                // label equals its package name still passes.
                if ((isInstalled
                        && pi.versionName != null
                        && !ai.packageName.equals(label)
                        && ai.icon != 0) || isManaged) {

                    // For a device or profile owner, packages it has hidden are left out unless
                    // they appear on the blacklist. Without owner rights the condition
                    // short-circuits and isApplicationHidden is never called.
                    if (!checkForHiddenApps || !dpm.isApplicationHidden(admin, ai.packageName) ||
                            blacklistedApps.contains(ai.packageName)) {

                        // If not managed, skip apps without a launch intent
                        if (!isManaged && packageManager.getLaunchIntentForPackage(ai.packageName) == null) {
                            continue; // Not launchable, skip
                        }

                        AppInfo appInfo = new AppInfo();
                        appInfo.setIdentifier(ai.packageName);
                        appInfo.setName(label);
                        appInfo.setVersion(pi.versionName);
                        if (Build.VERSION.SDK_INT >= 28) {
                            appInfo.setVersionCode(pi.getLongVersionCode());
                        } else {
                            //noinspection deprecation
                            appInfo.setVersionCode(pi.versionCode);
                        }
                        // Install and update times of 0 or less are left unset rather than being
                        // formatted as the epoch.
                        if (pi.firstInstallTime > 0) {
                            appInfo.setFirstInstalled(TimeUtils.formatMillisUtc(pi.firstInstallTime));
                        }
                        if (pi.lastUpdateTime > 0) {
                            appInfo.setLastUpdate(TimeUtils.formatMillisUtc(pi.lastUpdateTime));
                        }
                        // This app's own package is flagged as managed too, even when it isn't in
                        // the managed store.
                        if (isManaged || context.getPackageName().equals(ai.packageName)) {
                            appInfo.setManagementFlags("1");
                            appInfo.setStatus("Managed");
                        }

                        installedApps.add(appInfo);
                    }
                }
            }

            // Fully qualified because DeviceInfo here names the imported device.info class; sizes
            // are only added when isKnoxSupported returns true.
            if (app.common.DeviceInfo.isKnoxSupported()) {
                updateAppSizes(context, installedApps);
            }

            deviceInfo.setApplications(installedApps);
        }

        // toJson runs after setApplications, so the scanned list is in place first. Later
        // device-level additions, such as SystemUpdates, are put into jsonDevInfo directly.
        JSONObject jsonDevInfo = deviceInfo.toJson();

        JSONObject jsonProfileInfo = new JSONObject();

        JSONObject jsonKnoxInfo = new JSONObject();

        // One ConfigurationManager serves both the configuration and the certificate sections.
        final ConfigurationManager mgr = ConfigurationManager.create(context);
        try {
            JSONArray jsonConfigsArray = new JSONArray();

            List<AppEntry> configs = mgr.getAllProfiles();
            for (AppEntry appEntry : configs) {
                JSONObject jsonEntry = new JSONObject();

                // String fields go through toJsonValue, so empty or null values appear as JSON
                // null instead of dropping the key.
                jsonEntry.put("UUID", toJsonValue(appEntry.getLabel()));
                jsonEntry.put("Version", appEntry.getKind());
                jsonEntry.put("Checksum", toJsonValue(appEntry.getIconUrl()));
                jsonEntry.put("DisplayName", toJsonValue(appEntry.getUrl()));
                jsonEntry.put("Identifier", toJsonValue(appEntry.getVersion()));
                jsonEntry.put("Status", appEntry.getState());
                jsonEntry.put("AfwInstalled", appEntry.isEnabled());
                String changedDate = null;
                // getSize is formatted as a UTC millisecond timestamp; values of 0 or less give a
                // JSON null ChangedDate.
                long changed = appEntry.getSize();
                if (changed > 0) {
                    changedDate = TimeUtils.formatMillisUtc(changed);
                }
                jsonEntry.put("ChangedDate", toJsonValue(changedDate));

                jsonConfigsArray.put(jsonEntry);
            }
            // The array is attached only after the loop finishes, so an exception in any entry
            // leaves Configurations out entirely.
            jsonProfileInfo.put("Configurations", jsonConfigsArray);

        } catch (Exception ex) {
            Log.e("Common", ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName());
        }

        try {
            // Certificates
            JSONArray jsonCertsArray = new JSONArray();

            List<CertificateInfo2> certs = mgr.getCertificates();
            for (CertificateInfo2 cert : certs) {
                JSONObject jsonCert = new JSONObject();

                jsonCert.put("IsIdentity", cert.isEnabled());
                // The value is put as returned; a null from getEncodedFile removes the
                // CertificateData key instead of failing.
                jsonCert.put("CertificateData", cert.getEncodedFile());

                jsonCertsArray.put(jsonCert);
            }
            // As with configurations, one failing certificate drops the whole
            // InstalledCertificates key.
            jsonProfileInfo.put("InstalledCertificates", jsonCertsArray);

        } catch (Exception ex) {
            Log.e("Common", ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName());
        }

        try {
            // Tracked installations
            JSONArray jsonManagedApps = new JSONArray();

            for (AppManifest app : managedApps) {
                JSONObject jsonApp = new JSONObject();

                jsonApp.put("Identifier", toJsonValue(app.getId()));
                jsonApp.put("Name", toJsonValue(app.getName()));
                jsonApp.put("Version", toJsonValue(app.getVersion()));
                jsonApp.put("VersionCode", app.getVersionCode());
                jsonApp.put("AutoUpdateMode", app.getAutoUpdateMode());
                jsonApp.put("AutoInstallCharging", app.getAutoInstallCharging());
                jsonApp.put("AutoInstallDeviceIdle", app.getAutoInstallDeviceIdle());
                jsonApp.put("AutoInstallNetwork", app.getAutoInstallNetwork());

                // Finds the scanned copy of this managed app; when complete is false the scanned
                // list is empty, so this is always null.
                AppInfo installed = findInstalledApp(installedApps, app.getId());
                jsonApp.put("Status", getAppStatus(installed, app));

                // AfwInstalled is true only for install status 2, the same value getAppStatus
                // handles as its own case.
                jsonApp.put("AfwInstalled", app.getInstallStatus() == 2);

                jsonManagedApps.put(jsonApp);
            }

            // A failure in any managed entry leaves ManagedApplications out entirely.
            jsonProfileInfo.put("ManagedApplications", jsonManagedApps);

        } catch (Exception ex) {
            Log.e("Common", ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName());
        }

        // System update info is reported only from API 26 and only when this app is a device or
        // profile owner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && DevicePolicyUtils.isDeviceOrProfileOwner(context)) {
            // System updates
            try {
                JSONArray jsonSystemUpdates = new JSONArray();

                // The inner try keeps a failing lookup from dropping the key: SystemUpdates is
                // still set, to an empty array, as it is when the lookup returns null.
                try {
                    JSONObject jsonSystemUpdate = app.common.DeviceInfo.getPendingSystemUpdateJson(context);
                    if (jsonSystemUpdate != null) {
                        jsonSystemUpdates.put(jsonSystemUpdate);
                    }
                } catch (Exception ex) {
                    Log.e("Common", ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName());
                }

                jsonDevInfo.put("SystemUpdates", jsonSystemUpdates);

            } catch (Exception ex) {
                Log.e("Common", ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName());
            }
        }

        if (app.common.DeviceInfo.isKnoxSupported()) {
            // License keys
            try {
                // Values come from two private SharedPreferences files. Absent entries report an
                // empty license key, -1 as the activation result and false for IsPremiumKey.
                SharedPreferences samsungKpePrefs = context.getSharedPreferences("samsungKpeLicense", Context.MODE_PRIVATE);

                JSONObject jsonKpeLicense = new JSONObject();
                jsonKpeLicense.put("LicenseKey", samsungKpePrefs.getString("licenseKey", ""));
                jsonKpeLicense.put("ActivationResult", samsungKpePrefs.getInt("licenseErrorCode", -1));
                jsonKpeLicense.put("IsPremiumKey", samsungKpePrefs.getBoolean("IsPremiumKey", false));

                SharedPreferences samsungCompatPrefs = context.getSharedPreferences("samsungCompatibilityLicense", Context.MODE_PRIVATE);

                JSONObject jsonCompatLicense = new JSONObject();
                jsonCompatLicense.put("LicenseKey", samsungCompatPrefs.getString("licenseKey", ""));
                jsonCompatLicense.put("ActivationResult", samsungCompatPrefs.getInt("licenseErrorCode", -1));

                JSONObject jsonLicenseKeys = new JSONObject();
                jsonLicenseKeys.put("KPELicense", jsonKpeLicense);
                jsonLicenseKeys.put("CompatibilityLicense", jsonCompatLicense);

                jsonKnoxInfo.put("LicenseKeys", jsonLicenseKeys);

            } catch (Exception ex) {
                Log.e("Common", ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName());
            }
        }

        // Looks up this app's own package with uninstalled packages matched too; when nothing is
        // found the top-level Version key is left out.
        PackageInfo mdmInfo = getPackageInfoOrNull(context, context.getPackageName(), true);

        JSONObject jsonObject = new JSONObject();
        // A JSONException here is only logged, and the object is returned with whatever keys were
        // put before it.
        try {
            jsonObject.put("Device", jsonDevInfo);
            jsonObject.put("Profile", jsonProfileInfo);

            if (app.common.DeviceInfo.isKnoxSupported()) {
                jsonObject.put("SamsungKnox", jsonKnoxInfo);
            }

            if (mdmInfo != null) {
                if (Build.VERSION.SDK_INT >= 28) {
                    jsonObject.put("Version", mdmInfo.getLongVersionCode());
                } else {
                    //noinspection deprecation
                    jsonObject.put("Version", mdmInfo.versionCode);
                }
            }
        } catch (JSONException ex) {
            Log.e("Common", ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName());
        }
        return jsonObject;
    }

    /**
     * For install status 2 only presence and state count: present gives Managed, absent with state
     * 5 gives Failed, otherwise Waiting. For other install statuses, an installed copy at or above
     * the manifest's version code is Managed. Otherwise state 0 is Waiting, states 1, 2 and 6 are
     * Installing, and any other state is Failed. Example: installed version code 10, manifest 12,
     * state 1 gives Installing, while an installed 12 gives Managed whatever the state.
     */
    private static String getAppStatus(AppInfo appInfo, AppManifest appManifest) {
        switch (appManifest.getInstallStatus()) {
            case 2:
                if (appInfo != null) {
                    return "Managed";
                } else if (appManifest.getState() == 5) {
                    return "Failed";
                } else {
                    return "Waiting";
                }
            default:
                if (appInfo != null) {
                    if (appInfo.getVersionCode() >= appManifest.getVersionCode()) {
                        return "Managed";
                    }
                }

                switch (appManifest.getState()) {
                    case 0:
                        return "Waiting";
                    case 1:
                    case 2:
                    case 6:
                        return "Installing";
                    default:
                        return "Failed";
                }
        }
    }

    /**
     * includeUninstalled adds MATCH_UNINSTALLED_PACKAGES, which also matches packages removed for
     * the user whose data directories were kept. A package the manager can't find gives null
     * rather than an exception.
     */
    public static PackageInfo getPackageInfoOrNull(Context context, String packageName, boolean includeUninstalled) {
        final PackageManager pm = context.getPackageManager();
        final int flags = includeUninstalled ? PackageManager.MATCH_UNINSTALLED_PACKAGES : 0;
        try {
            return pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }

    /**
     * Maps a DevicePolicyManager password quality to a lowercase phrase ending in a period; any
     * other quality, such as PASSWORD_QUALITY_UNSPECIFIED, returns null.
     */
    public static String describePasscodeType(int passcodeType) {
        switch (passcodeType) {
            case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
                return "a passcode containing a letter, a numerical digit and a special symbol.";
            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX:
                return "a passcode containing numeric characters with no repeating or ordered sequences.";
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
                return "a passcode containing  both numeric and alphabetic (or other symbol) characters.";
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
                return "a passcode containing alphabetic (or other symbol) characters.";
            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
                return "a passcode containing numeric characters.";
            case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
                return "some kind of passcode.";
            case DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK:
                return "some kind of biomentric recognition.";
        }
        return null;
    }

    /**
     * Returns an empty string when no Url was stored in the RegistrationParameters preferences.
     */
    public static String getRegistrationUrl(Context context) {
        SharedPreferences sp = context.getSharedPreferences("RegistrationParameters", Context.MODE_PRIVATE);
        return sp.getString("Url", "");
    }

    /**
     * Uses flags 0, so unlike getPackageInfoOrNull with includeUninstalled it doesn't match
     * packages that are uninstalled for the user.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            //noinspection deprecation
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    /**
     * Looks for a process whose name equals the package name, which is the default process name,
     * and decides on the first match. Foreground or foreground-service importance gives true. A
     * null process list, or no matching process, gives false.
     */
    public static boolean isAppRunningInForeground(ActivityManager am, String packageName) {
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        if (procInfos != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : procInfos) {
                if (packageName.equals(appProcess.processName)) {
                    final int importance = appProcess.importance;
                    return importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
                }
            }
        }
        return false;
    }

    /**
     * An interrupt only cuts this pause short; it is swallowed, so the polling loop in
     * waitForForeground carries on.
     */
    private static void sleepBriefly() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * optString returns an empty string for a missing key, so absent and empty values both come
     * back as null.
     */
    public static String optNonEmptyString(JSONObject jsonObject, String key) {
        String value = jsonObject.optString(key);
        return value.isEmpty() ? null : value;
    }

    /**
     * Writes with flags 0, takes the marshalled bytes, then recycles the Parcel into the pool;
     * Parcel.marshall output isn't meant for long-term storage, since its format can change
     * between platform versions.
     */
    public static byte[] parcelToBytes(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        byte[] result = parcel.marshall();
        parcel.recycle();
        return result;
    }

    /**
     * A light status bar appearance makes the bar's icons dark so they show against a light
     * background.
     */
    public static void setLightStatusBars(Activity activity) {
        WindowInsetsControllerCompat insetsCompat = new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());
        insetsCompat.setAppearanceLightStatusBars(true);
    }

    /**
     * Cancels all unfinished work that this app has enqueued with WorkManager.
     */
    public static void commitPendingData(Context context) {
        WorkManager.getInstance(context).cancelAllWork();
    }

    // Json & strings helpers
    private static Object toJsonValue(String s) {
        // JSONObject.put with a null value removes the key, so null and empty strings map to
        // JSONObject.NULL and the key stays present as JSON null.
        return TextUtils.isEmpty(s) ? JSONObject.NULL : s;
    }
}
