/*
 * Hides and unhides apps through DevicePolicyManager to match a RestrictionsConfig, and records
 * the result in AppListStore so later runs know which packages were hidden. applyAppPolicy runs
 * one of three modes: allow all, block all except the allowed apps, or block only the listed apps.
 * The block modes never collect the fixed required packages, which include this app. unhideAll
 * reverses hiding for the stored blacklist without clearing it. Hiding through DevicePolicyManager
 * requires device or profile owner status.
 */
package app.config;

import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.welnera.mdm.lib.PolicyAdminReceiver;

import app.common.CommonUtils;
import app.common.EnrollmentConfig;
import app.common.PreferenceStore;
import app.config2.AppListStore;
import app.config2.ConfigurationStore;
import app.config2.RestrictionsConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class AppVisibilityPolicy implements AppPolicy {

    /**
     * Appends each name in packageNames that the stored blacklist lacked at the start of the call.
     * It only records names and hides nothing itself. For example, stored [a, b] and input [b, c]
     * leave [a, b, c].
     */
    private void hideUnlisted(AppListStore appListStore, List<String> packageNames) {
        List<String> blacklist = appListStore.getBlacklist();
        for (String packageName : packageNames) {
            if (!blacklist.contains(packageName)) {
                appListStore.addToBlacklist(packageName);
            }
        }
    }

    @Override
    public void unhideAll(Context context) {
        DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);
        ComponentName adminName = PolicyAdminReceiver.getComponentName(context);
        AppListStore appListStore = new AppListStore(context);
        // Entries stay in the store; only the hidden flag of each one is cleared.
        Iterator<String> it = appListStore.getBlacklist().iterator();
        while (it.hasNext()) {
            dpm.setApplicationHidden(adminName, it.next(), false);
        }
    }

    @Override
    public void applyAppPolicy(Context context, RestrictionsConfig restrictions) {
        ComponentName adminName = PolicyAdminReceiver.getComponentName(context);
        DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);
        AppListStore appListStore = new AppListStore(context);
        PackageManager packageManager = context.getPackageManager();
        EnrollmentConfig enrollmentConfig = PreferenceStore.loadEnrollmentSettings(context);
        // These are the packages the block modes never hide. An empty enroll policy gives five
        // entries, and a non-empty one adds com.android.vending as a sixth.
        List<String> requiredPackages = TextUtils.isEmpty(enrollmentConfig.getEnrollPolicy()) ? Arrays.asList(context.getPackageName(), "com.android.settings", "com.google.android.gms", "com.android.systemui", "com.welnera.mdm.helper") : Arrays.asList(context.getPackageName(), "com.android.settings", "com.android.vending", "com.google.android.gms", "com.android.systemui", "com.welnera.mdm.helper");

        // Allow-all clears both stored lists. Packages for which isUninstalledForUser is true go through
        // enableSystemApp; all others are unhidden only if they are currently hidden.
        if (restrictions.isAllowAllApps()) {
            appListStore.clearWhitelist();
            appListStore.clearBlacklist();

            for (PackageInfo packageInfo : DevicePolicyUtils.getInstalledPackages2(context)) {
                if (DevicePolicyUtils.isUninstalledForUser(packageInfo)) {
                    dpm.enableSystemApp(adminName, packageInfo.packageName);
                } else if (dpm.isApplicationHidden(adminName, packageInfo.packageName)) {
                    dpm.setApplicationHidden(adminName, packageInfo.packageName, false);
                }
            }
        } else if (restrictions.isBlockAllApps()) {
            // Block-all mode stores the allowed apps as the whitelist. It then collects every
            // package outside the required and allowed sets that provides a widget, has a launch
            // intent, or is already hidden.
            appListStore.setWhitelist(restrictions.getAllowedApps());

            List<String> blacklist = new ArrayList<String>();
            try {
                // Widget providers are collected first, even when they have no launcher entry. An
                // exception from AppWidgetManager is only logged, and the launcher scan below
                // still runs.
                for (AppWidgetProviderInfo providerInfo : AppWidgetManager.getInstance(context).getInstalledProviders()) {
                    final String packageName = providerInfo.provider.getPackageName();
                    if (!requiredPackages.contains(packageName)) {
                        if (!restrictions.getAllowedApps().contains(packageName)) {
                            // One package can supply several providers, so each package is added
                            // only once.
                            if (!blacklist.contains(packageName)) {
                                blacklist.add(packageName);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                String message = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
                Log.e("Widgets", message);
            }

            for (PackageInfo packageInfo : DevicePolicyUtils.getInstalledPackages2(context)) {
                if (!requiredPackages.contains(packageInfo.packageName)) {
                    if (!restrictions.getAllowedApps().contains(packageInfo.packageName)) {
                        if (!blacklist.contains(packageInfo.packageName)) {
                            // A package with no launch intent that is not hidden is left alone. An
                            // already hidden one stays in the list, so it remains hidden.
                            boolean hasLauncher = packageManager.getLaunchIntentForPackage(packageInfo.packageName) != null;
                            boolean isHidden = dpm.isApplicationHidden(adminName, packageInfo.packageName);
                            if (hasLauncher || isHidden) {
                                blacklist.add(packageInfo.packageName);
                            }
                        }
                    }
                }
            }

            // Stale entries are released only when ConfigurationStore holds restrictions that are
            // not block-all. In that case each stored entry missing from the new list is unhidden
            // and removed. When there are no stored restrictions, or they are block-all, this step
            // is skipped and older entries stay stored.
            ConfigurationStore configStore = new ConfigurationStore(context);
            RestrictionsConfig oldRestrictions = configStore.getRestrictions();
            if (oldRestrictions != null && !oldRestrictions.isBlockAllApps()) {
                List<String> oldBlacklist = appListStore.getBlacklist();
                for (String packageName : oldBlacklist) {
                    if (!blacklist.contains(packageName)) {
                        dpm.setApplicationHidden(adminName, packageName, false);
                        appListStore.removeFromBlacklist(packageName);
                    }
                }
            }

            // Names are recorded before hiding. Every collected package is then hidden, including
            // ones that were already hidden.
            hideUnlisted(appListStore, blacklist);
            for (String packageName : blacklist) {
                dpm.setApplicationHidden(adminName, packageName, true);
            }

            // Allowed apps are restored last, so an allowed package hidden or uninstalled-for-user
            // earlier becomes usable again. Names for which getPackageInfoOrNull returns null are
            // skipped.
            for (String packageName : restrictions.getAllowedApps()) {
                PackageInfo packageInfo = CommonUtils.getPackageInfoOrNull(context, packageName, true);
                if (packageInfo != null) {
                    if (DevicePolicyUtils.isUninstalledForUser(packageInfo)) {
                        dpm.enableSystemApp(adminName, packageName);
                    } else {
                        dpm.setApplicationHidden(adminName, packageName, false);
                    }
                }
            }
        } else {
            // Blocked-list mode stores the whitelist, then unhides previously stored blacklist
            // entries that are no longer blocked, before the new list replaces the store.
            appListStore.setWhitelist(restrictions.getAllowedApps());

            for (String packageName : appListStore.getBlacklist()) {
                if (!restrictions.getBlockedApps().contains(packageName)) {
                    dpm.setApplicationHidden(adminName, packageName, false);
                }
            }

            List<String> blacklist = new ArrayList<String>();
            for (String blockedPackage : restrictions.getBlockedApps()) {
                // A blocked package outside the required set is kept only if it has a launch
                // intent or is already hidden.
                if (!requiredPackages.contains(blockedPackage)) {
                    boolean exists = packageManager.getLaunchIntentForPackage(blockedPackage) != null;
                    if (exists || dpm.isApplicationHidden(adminName, blockedPackage)) {
                        blacklist.add(blockedPackage);
                    }
                }
            }

            // setBlacklist replaces the stored list, whereas block-all mode only appends through
            // hideUnlisted.
            appListStore.setBlacklist(blacklist);
            for (String packageName : blacklist) {
                dpm.setApplicationHidden(adminName, packageName, true);
            }

            // This is the same re-enable pass as in block-all mode: allowed apps are enabled or
            // unhidden after the blocked ones are hidden.
            for (String packageName : restrictions.getAllowedApps()) {
                PackageInfo packageInfo = CommonUtils.getPackageInfoOrNull(context, packageName, true);
                if (packageInfo != null) {
                    if (DevicePolicyUtils.isUninstalledForUser(packageInfo)) {
                        dpm.enableSystemApp(adminName, packageName);
                    } else {
                        dpm.setApplicationHidden(adminName, packageName, false);
                    }
                }
            }
        }
    }
}
