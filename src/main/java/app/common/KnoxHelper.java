package app.common;

import app.config.DevicePolicyUtils;
import app.network.HttpClient;
import app.network.HttpResponse;
import app.resources.StringIds;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.work.SamsungLicenseWorker;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class KnoxHelper {

	  /**
     * Fetches the license keys from the server, stores them and activates the KPE key.
     * Returns true if a KPE key was received and its activation was requested.
     */
    public static boolean fetchAndActivateLicense(Context context) {
        String registrationUrl = CommonUtils.getRegistrationUrl(context);
        String deviceId = DeviceInfo.getDeviceId(context);
        HttpResponse response = new HttpClient(registrationUrl).fetchLicense(deviceId);

        if (response.getStatusCode() == 200) {
            try {
                JSONObject license = new JSONObject(response.getBody());
                String kpeKey = license.optString("KPEKey");
                String compatKey = license.optString("CompatibilityKey");
                if (!JSONObject.NULL.toString().equals(kpeKey) && !TextUtils.isEmpty(kpeKey)) {
                    storeLicenseKey(context, "KPEKey", kpeKey);
                    storeLicenseKey(context, "CompatibilityKey", compatKey);
                    KnoxEnterpriseLicenseManager.getInstance(context).activateLicense(kpeKey);
                    return true;
                }
            } catch (JSONException e) {
                String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                Log.w("AdminWorker", msg);
            }
        }
        return false;
    }

    /**
     * Add shortcut to application on the home screen.
     */
    public static void addHomeShortcut2(Context context, String packageName) {
        try {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            if (edm == null) {
                return;
            }
        	edm.getApplicationPolicy().addHomeShortcut(packageName, null);
        } catch (SecurityException e) {
        	KnoxHelper.scheduleImmediateKpeCheck(context);
        }
    }


    public static void ensureHomeShortcut(Context context, EnterpriseDeviceManager edm) {
        try {
            ApplicationPolicy appPolicy = edm.getApplicationPolicy();
            List<ComponentName> shortcuts = appPolicy.getHomeShortcuts(null, false);
            if (shortcuts != null) {
                if (!containsPackage(shortcuts, context.getPackageName())) {
                	appPolicy.addHomeShortcut(context.getPackageName(), null);
                }
            }
        } catch (SecurityException e) {
        	KnoxHelper.scheduleImmediateKpeCheck(context);
            String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            Log.e("SamsungUtils", msg);
        }
    }

    /**
     * Broadcast the enrollment result with device and secret identifiers.
     */
    public static void broadcastEnrollment(Context context, boolean success, String errorMsg) {
        DeviceInfo deviceInfo = new DeviceInfo(context);
        SharedPreferences prefs = context.getSharedPreferences(
                "RegistrationParameters", Context.MODE_PRIVATE);
        String autoEnrollSecret = prefs.getString("AutoEnrollSecret", null);
        String imei = DeviceIdentifiers.getImei(context);
        if (!TextUtils.isEmpty(imei)) {
            sendEnrollBroadcast(context, success, imei, autoEnrollSecret, errorMsg);
        }
        sendEnrollBroadcast(context, success, deviceInfo.getSerialNumber2(), autoEnrollSecret, errorMsg);
    }

    private static void sendEnrollBroadcast(Context context, boolean success,
                                            String deviceId, String secret, String errorMsg) {
        Intent intent = new Intent("com.sec.enterprise.knox.intent.action.ENROLL");
        intent.putExtra("com.sec.enterprise.knox.intent.extra.RESULT", success);
        if (!success && !TextUtils.isEmpty(errorMsg)) {
            intent.putExtra("com.sec.enterprise.knox.intent.extra.FAILURE_REASON", errorMsg);
        }
        intent.putExtra("com.sec.enterprise.knox.intent.extra.APP_SECRET", secret);
        intent.putExtra("com.sec.enterprise.knox.intent.extra.DEVICE_ID", deviceId);
        context.sendBroadcast(intent);
    }

    public static void scheduleLicenseWork(Context context, long delay, TimeUnit unit, String licenseKeyName) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        Data inputData = new Data.Builder()
                .putString("licenseKeyName", licenseKeyName)
                .build();
        OneTimeWorkRequest.Builder requestBuilder =
                new OneTimeWorkRequest.Builder(SamsungLicenseWorker.class);
        if (delay > 0 && unit != null) {
            requestBuilder.setInitialDelay(delay, unit);
        }
        requestBuilder.setConstraints(constraints);
        requestBuilder.setInputData(inputData);
        WorkManager.getInstance(context)
                .enqueueUniqueWork("SamsungLicenseRetrieval", ExistingWorkPolicy.REPLACE, requestBuilder.build());
    }

    /**
     * Returns application restrictions for the specified application.
     * Returns an empty Bundle if no restrictions are set or the Knox API level
     * of the device is below 20.
     *
     * @param context The current context. Cannot be null.
     * @param packageName The package name of the application to return
     *            restrictions for.
     * @return The restrictions as a key-value pair.
     */
    public static Bundle getAppRestrictions(Context context, String packageName) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = PolicyAdminReceiver.getComponentName(context);
        if (DevicePolicyUtils.isDeviceOrProfileOwner(context, dpm)) {
            return dpm.getApplicationRestrictions(adminComponent, packageName);
        }

        if (isApiAtLeast(20)) {
            Bundle knoxRestrictions = EnterpriseDeviceManager.getInstance(context)
                    .getApplicationPolicy()
                    .getApplicationRestrictions(adminComponent, packageName);
            if (knoxRestrictions != null) {
                return knoxRestrictions;
            }
        }

        return new Bundle();
    }

	public static CertificateInfo findCertificate(CertificateProvisioning knoxCertProv,
			int keyStore,
			String alias
			) {

			List<CertificateInfo> keystoreCertWrap = knoxCertProv.getCertificatesFromKeystore(keyStore);

			for (CertificateInfo certificateInfo : keystoreCertWrap) {
				String certAlias = certificateInfo.getAlias();
				if (alias.equals(certAlias)) { 
					return certificateInfo;
				}
			}
			return null;
	}

/**
     * Returns a human-readable, localized message that indicates the reason
     * for the error.
     * 
     * @param context Context to use for getting the resource
     * @param errorCode The license error code.
     * @return The local string that describes the error.
     * 
     */
    public static String getErrorMessage(Context context, int errorCode) {
        switch (errorCode) {
        case 101:
        case 201:
        case 203:
            return context.getString(StringIds.licenseErrorWithCode, 
                            errorCode);
        case 205:
            return context.getString(StringIds.licenseError205);
        case 501:
            return context.getString(StringIds.licenseError501);
        case 401:
            return context.getString(StringIds.licenseError401);
        case 502:
            return context.getString(StringIds.licenseError502);
        }
        return context.getString(StringIds.licenseErrorGeneric);
    }

    /**
     * Maps the Knox API level of the device to a version string.
     * Unknown levels are returned as the plain number.
     */
    public static String getEdmVersion() {
        int apiLevel = EnterpriseDeviceManager.getAPILevel();

        switch (apiLevel) {
        case 6:
            return "1.0";
        case 7:
            return "1.0.1";
        case 8:
            return "1.0.2";
        case 9:
            return "1.1";
        case 10:
            return "1.2";
        case 11:
            return "2.0";
        case 12:
            return "2.1";
        case 13:
            return "2.2";
        case 14:
            return "2.3";
        case 15:
            return "2.4";
        case 16:
            return "2.4.1";
        case 17:
            return "2.5";
        case 18:
            return "2.5.1";
        case 19:
            return "2.6";
        case 20:
            return "2.7";
        case 21:
            return "2.7.1";
        case 22:
            return "2.8";
        case 23:
            return "2.9";
        case 24:
            return "3.0";
        case 25:
            return "3.1";
        case 26:
            return "3.2";
        case 27:
            return "3.2.1";
        case 28:
            return "3.3";
        case 29:
            return "3.4";
        case 30:
            return "3.4.1";
        case 31:
            return "3.5";
        case 32:
            return "3.6";
        case 33:
            return "3.7";
        case 34:
            return "3.7.1";
        case 35:
            return "3.8";
        case 36:
            return "3.9";
        case 37:
            return "3.10";
        case 38:
             return "3.11";
        default:
            return "" + apiLevel;
        }
    }

    /**
     * Maps the Knox API level of the device to a Knox version string.
     * Unknown levels are returned as the plain number.
     */
    public static String getKnoxVersion() {
        int apiLevel = EnterpriseDeviceManager.getAPILevel();

        switch (apiLevel) {
        case 6:
            return "4.0";
        case 7:
            return "4.0.1";
        case 8:
            return "4.0.2";
        case 9:
            return "4.1";
        case 10:
            return "4.2";
        case 11:
            return "5.0";
        case 12:
            return "5.1";
        case 13:
            return "5.2";
        case 14:
            return "5.3";
        case 15:
            return "5.4";
        case 16:
            return "5.4.1";
        case 17:
            return "5.5";
        case 18:
            return "5.5.1";
        case 19:
            return "5.6";
        case 20:
            return "5.7";
        case 21:
            return "5.7.1";
        case 22:
            return "5.8";
        case 23:
            return "5.9";
        case 24:
            return "6.0"; 
        case 25:
            return "6.1";
        case 26:
            return "6.2";
        case 27:
            return "6.2.1";
        case 28:
            return "6.3";
        case 29:
            return "6.4";
        case 30:
            return "6.4.1";
        case 31:
            return "6.5";
        case 32:
            return "6.6";
        case 33:
            return "6.7";
        case 34:
            return "6.7.1";
        case 35:
            return "6.8";
        case 36:
            return "6.9";
        case 37:
            return "6.10";
        case 38:
            return "6.11";
        default:
            return "" + apiLevel;
        }
    }

    public static void scheduleCompatibilityCheck(Context context, int errorCode, int retries) {
        switch (errorCode) {
            case 301:
            case 401:
                if (retries < 10) {
                    long delay = 60;
                    scheduleLicenseWork(context, delay, TimeUnit.MINUTES, "CompatibilityKey");
                }
                break;
            case 501:
            case 502:
                long delay = 10;
                scheduleLicenseWork(context, delay, TimeUnit.MINUTES, "CompatibilityKey");
                break;
        }
    }

    /**
     * Schedules a one-time WorkManager task to fetch the Samsung KPE
     * license again, depending on the license error code.
     * 
     * @param context Application context.
     * @param errorCode The Samsung Knox license error code that triggered this scheduling.
     * @param retries The number of retries already performed for this license check.
     */
    public static void scheduleKpeCheck(Context context, int errorCode, int retries) {
        long delay;
        switch (errorCode) {
            case 301:
            case 401:
                if (retries < 10) {
                    delay = 60;
                    scheduleLicenseWork(context, delay, TimeUnit.MINUTES, "KPEKey");
                }
                break;
            case 102:
            case 205:
                if (retries < 10) {
                    delay = 8;
                    TimeUnit unit = TimeUnit.HOURS;
                    scheduleLicenseWork(context, delay, unit, "KPEKey");
                }
                break;
            case 501:
            case 502:
                delay = 20;
                scheduleLicenseWork(context, delay, TimeUnit.MINUTES, "KPEKey");
                break;
        }
    }

    /**
     * Schedules an immediate (zero delay) WorkManager task to fetch and activate
     * the KPE license. Used when a Knox API call throws SecurityException.
     */
    public static void scheduleImmediateKpeCheck(Context context) {
        scheduleLicenseWork(context.getApplicationContext(), 0, null, "KPEKey");
    }

    public static boolean isBelowApi38() {
    	return EnterpriseDeviceManager.getAPILevel() < 38;
    }

    public static boolean isBelowLatestApi() {
    	return EnterpriseDeviceManager.getAPILevel() < 38;
    }

    /**
     * Indicates whether the Samsung Knox API level is equal or newer than the specified API level.
     */
    public static boolean isApiAtLeast(int apiLevel) {
        return EnterpriseDeviceManager.getAPILevel() >= apiLevel;
    }

    /**
     * Checks whether the KPE license stored in preferences is marked as a Premium key.
     */
    public static boolean isPremiumKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "samsungKpeLicense", Context.MODE_PRIVATE);
        return prefs.getBoolean("IsPremiumKey", false);
    }

    /**
     * Checks whether the given error code is NOT one of the license errors
     * for which a license re-fetch is scheduled.
     */
    public static boolean isNotLicenseError(int errorCode) {
        switch (errorCode) {
            case 102:
            case 205:
            case 301:
            case 401:
            case 501:
            case 502:
                return false;
            default:
                return true;
        }
    }

    /**
     * Checks a license broadcast intent for success. For the KNOX_LICENSE_STATUS action the
     * error code is read from KNOX_LICENSE_ERROR_CODE, otherwise from LICENSE_ERROR_CODE.
     * The result code is tested against 0, the success result.
     */
    public static boolean isLicenseSuccess(Intent intent) {
        if ("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS".equals(intent.getAction())) {
            return intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", 102) == 0;
        } else {
            return intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", 102) == 0;
        }
    }

    public static void storeLicenseKey(Context context, String licenseKeyName, String licenseKey) {
        if ("KPEKey".equals(licenseKeyName)) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "samsungKpeLicense", Context.MODE_PRIVATE);
            prefs.edit()
                    .putString("licenseKey", licenseKey)
                    .putInt("licenseErrorCode", -1)
                    .apply();
        } else if ("CompatibilityKey".equals(licenseKeyName)) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "samsungCompatibilityLicense", Context.MODE_PRIVATE);
            prefs.edit()
                    .putString("licenseKey", licenseKey)
                    .putInt("licenseErrorCode", -1)
                    .apply();
        }
    }

    /**
     * Sets application restrictions for the specified application, through the
     * device policy manager when running as owner, else through Knox (API level 20 and up).
     *
     * @param packageName The package name of the application to set
     *            restrictions for.
     * @param configuration The configuration to apply using a key-value pair.
     */
    public static void setAppRestrictions(Context context, String packageName, Bundle configuration) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = PolicyAdminReceiver.getComponentName(context);
        if (DevicePolicyUtils.isDeviceOrProfileOwner(context, dpm)) {
            dpm.setApplicationRestrictions(adminComponent, packageName, configuration);
            return;
        }
        if (isApiAtLeast(20)) {
             EnterpriseDeviceManager.getInstance(context)
                    .getApplicationPolicy()
                    .setApplicationRestrictions(adminComponent, packageName, configuration);
        }
    }

	private static boolean containsPackage(List<ComponentName> components, String packageName) {
		for (ComponentName component : components) {
		    if (component == null) {
		        continue;
		    }
		    if (packageName.equals(component.getPackageName())) {
		        return true;
		    }
		}
		return false;
	}

	/**
     * Returns true for error code 601, and for 301 on Android 9 (API 28) and newer.
     */
	public static boolean needsSpecialHandling(int errorCode) {
		return 601 == errorCode
				|| 
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && 301 == errorCode);
		}
}
