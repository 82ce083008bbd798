/*
 * Reads the enrollment settings that a provisioning intent hands to this admin app, and prepares
 * the device once provisioning is done. readProvisioningIntent takes the admin extras bundle from
 * the intent, chooses the newer or the legacy parser, and saves the resulting EnrollmentConfig
 * through PreferenceStore. applyDefaultAppPolicy runs a fixed list of packages through
 * needsEnabling and calls enableApp for each one that is uninstalled for the current user, hidden
 * or not found. Both of these use the admin component from PolicyAdminReceiver. The two lock task
 * helpers read the ActivityManager state to leave or test lock task mode.
 */
package app.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;

import com.welnera.mdm.lib.PolicyAdminReceiver;
import device.info.EnrollmentConfig;

/**
 * Utility methods used in device provisioning.
 */
public class ProvisioningHelper {

    /**
     * Only fromLegacyBundle logs under this tag; enableApp logs under its own literal tag.
     */
    private final static String LOG_TAG = "Y";

    /**
     * 从预置数据包中获取注册参数
     * 新的预置格式来自MDM企业版
     */
    public static EnrollmentConfig fromMdmBundle(PersistableBundle extras) {
        EnrollmentConfig registrationParameters = new EnrollmentConfig();
        registrationParameters.setCustomerId(extras.getString("com.welnera.mdm.id"));
        registrationParameters.setUsername(extras.getString("com.welnera.mdm.username"));
        registrationParameters.setEmail(extras.getString("com.welnera.mdm.email"));
        registrationParameters.setPassword(extras.getString("com.welnera.mdm.password"));
        registrationParameters.setServerUrl(extras.getString("com.welnera.mdm.serverUrl"));
        // The newer format always gets method value 3, whereas fromLegacyBundle sets 2, sets 4 or
        // leaves the default.
        registrationParameters.setProvisioningMethod(3);
        // Auto enroll is turned on when either the username or the email is non-empty; when both
        // are missing or empty the EnrollmentConfig default stays.
        if (!TextUtils.isEmpty(registrationParameters.getUsername()) || !TextUtils.isEmpty(registrationParameters.getEmail())) {
            registrationParameters.setAutoEnroll(true);
        }
        return registrationParameters;
    }

    /**
     * 从预置数据包中获取注册参数
     * 旧的预置格式
     */
    public static EnrollmentConfig fromLegacyBundle(PersistableBundle extras) {
        EnrollmentConfig registrationParameters = new EnrollmentConfig();
        try {
            // Key precedence: "username" wins over "userId", and both read the password from
            // "password". Only when neither key exists do the default* keys fill the username,
            // email and password instead of the user id.
            if (extras.containsKey("username")) {
                registrationParameters.setUserId(extras.getString("username"));
                registrationParameters.setPassword(extras.getString("password"));
            } else if (extras.containsKey("userId")) {
                registrationParameters.setUserId(extras.getString("userId"));
                registrationParameters.setPassword(extras.getString("password"));
            } else {
                registrationParameters.setUsername(extras.getString("defaultUser"));
                registrationParameters.setEmail(extras.getString("defaultEmail"));
                registrationParameters.setPassword(extras.getString("defaultPassword"));
            }
            // The value is read untyped and converted with toString, so a number or a string both
            // work; for example an int 42 becomes "42".
            Object customerId = extras.get("customerId");
            if (customerId != null) {
                registrationParameters.setCustomerId(customerId.toString());
            }
            registrationParameters.setEnterpriseId(extras.getString("enterpriseId"));
            registrationParameters.setEnterpriseToken(extras.getString("enterpriseToken"));
            Object autoEnroll = extras.get("autoEnroll");
            if (autoEnroll != null) {
                // Only a value whose text is exactly "1" enables auto enroll; a boolean true gives
                // "true", which sets false.
                registrationParameters.setAutoEnroll("1".equals(autoEnroll.toString()));
            }
            // When "kme" is present, only "bulk" sets method 2 and any other value leaves the
            // method unchanged; when "kme" is absent, the method is 4.
            if (extras.containsKey("kme")) {
                if ("bulk".equals(extras.getString("kme"))) {
                    registrationParameters.setProvisioningMethod(2);
                }                
            } else {
                registrationParameters.setProvisioningMethod(4);
            }
            if (extras.containsKey("provisioningMode")) {
                Object provisioningMode = extras.get("provisioningMode");
                if (provisioningMode != null) {
                    // A non-numeric value such as "abc" makes parseInt throw, and the catch below
                    // ends parsing with the mode unset.
                    registrationParameters.setProvisioningMode(Integer.parseInt(provisioningMode.toString()));
                }
            }
        } catch (Exception exception ) {
            // getMessage can be null, so the exception class name is logged instead.
            final String message = exception.getMessage() != null ? exception.getMessage() : exception.getClass().getName();
            Log.e(LOG_TAG, message);
        }
        // Always returns a non-null config, possibly only partly filled if parsing stopped on an
        // exception.
        return registrationParameters;
    }

    /**
     * 获取启动的的预置参数(包括旧的和新的)，并保存到本地存储
     */
    public static EnrollmentConfig readProvisioningIntent(Context context, Intent intent) {
        // Stays null when the intent has no extras or no admin extras bundle; in that case nothing
        // is saved.
        EnrollmentConfig registrationParameters = null;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            PersistableBundle params = extras.getParcelable(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
            if (params != null) {
                // 分别处理旧的(legacy)和新的(mdm)两种预置格式
                if (params.containsKey("com.welnera.mdm.id")) {
                    // The presence of the id key alone selects the newer format, even if legacy
                    // keys are also in the bundle.
                    registrationParameters = fromMdmBundle(params);
                } else {
                    registrationParameters = fromLegacyBundle(params);
                }
                // 保存注册参数到本地存储
                PreferenceStore.saveRegistrationParameters(context, registrationParameters, true);
            }
        }
        return registrationParameters;
    }

    /**
     * 启用预装的应用程序
     */
    public static void applyDefaultAppPolicy(Context context, DevicePolicyManager devicePolicyManager) {
        // Matching is by substring on the lowercased manufacturer; for example "LGE" becomes
        // "lge", which contains "lg". At most one vendor branch runs.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        if (manufacturer.contains("samsung")) {
            if (needsEnabling(context, devicePolicyManager, "com.sec.android.app.samsungapps")) {
                enableApp(context, devicePolicyManager, "com.sec.android.app.samsungapps");
            }
            if (needsEnabling(context, devicePolicyManager, "com.samsung.android.email.provider")) {
                enableApp(context, devicePolicyManager, "com.samsung.android.email.provider");
            }
            if (needsEnabling(context, devicePolicyManager, "com.sec.android.app.sbrowser")) {
                enableApp(context, devicePolicyManager, "com.sec.android.app.sbrowser");
            }
            if (needsEnabling(context, devicePolicyManager, "com.samsung.android.messaging")) {
                enableApp(context, devicePolicyManager, "com.samsung.android.messaging");
            }
        } else if (manufacturer.contains("lg")) {
            if (needsEnabling(context, devicePolicyManager, "com.lge.email")) {
                enableApp(context, devicePolicyManager, "com.lge.email");
            }
        } else if (manufacturer.contains("sony")) {
            if (needsEnabling(context, devicePolicyManager, "com.sonyericsson.conversations")) {
                enableApp(context, devicePolicyManager, "com.sonyericsson.conversations");
            }
            if (needsEnabling(context, devicePolicyManager, "com.velnenor.email")) {
                enableApp(context, devicePolicyManager, "com.velnenor.email");
            }
        }
        // The generic packages below are checked on every device, whatever the manufacturer.
        if (needsEnabling(context, devicePolicyManager, "com.android.email")) {
            enableApp(context, devicePolicyManager, "com.android.email");
        }
        if (needsEnabling(context, devicePolicyManager, "com.android.chrome")) {
            enableApp(context, devicePolicyManager, "com.android.chrome");
        }
        if (needsEnabling(context, devicePolicyManager, "com.android.mms")) {
            enableApp(context, devicePolicyManager, "com.android.mms");
        }
    }

    /**
     * 判断应用是否需要启用(未安装、被隐藏或找不到)
     */
    private static boolean needsEnabling(Context context, DevicePolicyManager devicePolicyManager, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            // From API 24, MATCH_UNINSTALLED_PACKAGES takes the place of GET_UNINSTALLED_PACKAGES.
            // Both also return packages that are uninstalled for this user but still on the
            // device, so FLAG_INSTALLED can be tested.
            if (Build.VERSION.SDK_INT >= 24) {
                applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
            } else {
                applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            }
            // A clear FLAG_INSTALLED means the package exists on the device but is not installed
            // for this user.
            if ((applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) == 0) {
                return true;
            } else {
                // An installed package needs enabling only when the admin has hidden it.
                return devicePolicyManager.isApplicationHidden(PolicyAdminReceiver.getComponentName(context), packageName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found is treated as needing enabling.
            return true;
        }
    }

    /**
     * 启用指定的应用程序
     */
    private static void enableApp(Context context, DevicePolicyManager devicePolicyManager, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
            } else {
                applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            }
            // Uses the same lookup as needsEnabling to choose the action: enableSystemApp restores
            // a package that is uninstalled for this user, and setApplicationHidden with false
            // unhides an installed one.
            if ((applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) == 0) {
                devicePolicyManager.enableSystemApp(PolicyAdminReceiver.getComponentName(context), packageName);
            } else {
                devicePolicyManager.setApplicationHidden(PolicyAdminReceiver.getComponentName(context), packageName, false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // needsEnabling returns true for packages that are not found, so a missing package
            // reaches this point and is only logged.
            Log.e("ProvisioningHelper", "The app cannot be found: " + packageName, e);
        }
    }

    /**
     * 停止锁定任务模式
     */
    public static void stopLockTaskIfActive(Activity activity) {
        final ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // stopLockTask is called only when a lock task mode, locked or pinned, is active.
        if (activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) {
            activity.stopLockTask();
        }
    }

    /**
     * 判断当前是否未处于锁定(kiosk)任务模式
     */
    public static boolean isLockTaskNotLocked(Activity activity) {
        final ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns true both when no lock task mode is active and when the screen is pinned,
        // because only the fully locked state counts.
        return activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_LOCKED;
    }

}
