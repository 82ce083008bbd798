/*
 * Applies app allow and block rules through the Knox ApplicationPolicy and records disabled
 * packages in AppListStore. applyAppPolicy either blocks everything except an ignore list and the
 * allowed apps, or disables only the listed blocked apps while re-enabling stored entries that are
 * no longer blocked. unhideAll reverses both modes. DevicePolicyUtils calls applyAppPolicy under
 * its shared lock before saving the new restrictions, so ConfigurationStore still holds the
 * previous set while it runs.
 */
package app.config;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.AppControlInfo;
import com.samsung.android.knox.application.ApplicationPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.common.CommonUtils;
import app.common.KnoxHelper;
import app.common.PreferenceStore;
import app.config2.AppListStore;
import app.config2.ConfigurationStore;
import app.config2.RestrictionsConfig;

public class SamsungPolicyEnforcer implements AppPolicy {

    /**
     * Appends each package that the stored blacklist does not already contain. Existing entries
     * are left in place.
     */
    private void addMissingPackages(AppListStore appListRepo, List<String> packages)
    {
        List<String> blacklist = appListRepo.getBlacklist();
        for (String packageName: packages )
        {
            if (!blacklist.contains(packageName))
            {
                appListRepo.addToBlacklist(packageName);
            }
        }
    }

    @Override
    public void unhideAll(Context c) {

        final EnterpriseDeviceManager enterpriseManager = EnterpriseDeviceManager.getInstance(c);
        final ApplicationPolicy appPolicy = enterpriseManager.getApplicationPolicy();

        // 1 is the mode applyAppPolicy sets when installing or removing apps is allowed.
        appPolicy.setApplicationInstallationMode(1);
        appPolicy.setApplicationUninstallationMode(1);


        // Combines every Knox blacklist entry with the stored blacklist, skipping duplicates, so
        // packages blocked by either route are restored.
        List<String> blacklist = new ArrayList<String>();
        List<AppControlInfo> allBlacklistedApps = appPolicy.getAppPackageNamesAllBlackLists();
        for (AppControlInfo info : allBlacklistedApps) {
            if (info.entries != null && !info.entries.isEmpty()) {
                blacklist.addAll(info.entries);
            }
        }

        final AppListStore appListRepo = new AppListStore(c);
        List<String> containerBlacklist = appListRepo.getBlacklist();
        for( String packageName: containerBlacklist ) {
            if( !blacklist.contains(packageName) ) {
                blacklist.add(packageName);
            }
        }

        // Each entry is removed from the Knox blacklist and re-enabled only if its package info
        // can still be found. The stored blacklist itself is not cleared here.
        for( String packageName: blacklist )
        {
            appPolicy.removeAppPackageNameFromBlackList(packageName);
            if( CommonUtils.getPackageInfoOrNull(c, packageName, true) != null ) {
                appPolicy.setEnableApplication(packageName);
            }
        }


        // Every whitelist entry is removed too, since block-all mode whitelists the allowed apps.
        List<String> whitelist = new ArrayList<String>();
        List<AppControlInfo> allWhitelistedApps = appPolicy.getAppPackageNamesAllWhiteLists();
        for (AppControlInfo info : allWhitelistedApps) {
            if (info.entries != null && !info.entries.isEmpty()) {
                whitelist.addAll(info.entries);
            }
        }
        for( String packageName: whitelist ) {
            appPolicy.removeAppPackageNameFromWhiteList(packageName);
        }

        appPolicy.enableAndroidBrowser();
        appPolicy.enableAndroidMarket();
    }

    @Override
    public void applyAppPolicy(Context c, RestrictionsConfig config) {
        // Does nothing unless the Knox API level is at least 11.
        if (KnoxHelper.isApiAtLeast(11)) {
            final EnterpriseDeviceManager enterpriseManager = EnterpriseDeviceManager.getInstance(c);
            final ApplicationPolicy appPolicy = enterpriseManager.getApplicationPolicy();

            List<String> ignoreList = null;
            // The ignore list always holds this app and the same fixed system and helper packages.
            // com.android.vending is added only for a device owner with a non-empty enrollment
            // policy.
            if (DevicePolicyUtils.isDeviceOwner(c)) {
                final String mdmPackage = PreferenceStore.loadEnrollmentSettings(c).getEnrollPolicy();
                if (!TextUtils.isEmpty(mdmPackage)) {
                    ignoreList = Arrays.asList(new String[]{c.getPackageName(), "com.android.settings", "com.android.vending", "com.google.android.gms", "com.android.systemui", "com.welnera.mdm.helper"});
                } else {
                    ignoreList = Arrays.asList(new String[]{c.getPackageName(), "com.android.settings", "com.google.android.gms", "com.android.systemui", "com.welnera.mdm.helper"});
                }
            } else {
                ignoreList = Arrays.asList(new String[]{c.getPackageName(), "com.android.settings", "com.google.android.gms", "com.android.systemui", "com.welnera.mdm.helper"});
            }

            // Uninstall and install modes are 1 when the config allows them and 0 when it does
            // not.
            if (config.isAllowRemovingApps()) {
                appPolicy.setApplicationUninstallationMode(1);
            } else {
                appPolicy.setApplicationUninstallationMode(0);
            }


            if (config.isAllowInstallingApps()) {
                appPolicy.setApplicationInstallationMode(1);
            } else {
                appPolicy.setApplicationInstallationMode(0);
            }

            final AppListStore appListRepo = new AppListStore(c);

            // Browser and market are enabled here when allowed and disabled at the end when not,
            // so each ends in the state the config asks for.
            if (config.isAllowBrowser()) {
                appPolicy.enableAndroidBrowser();
            }

            if (config.isAllowUseOfGooglePlay()) {
                appPolicy.enableAndroidMarket();
            }

            PackageManager pm = c.getPackageManager();
            if (config.isBlockAllApps()) {
                // Widget provider packages outside the ignore and allowed lists are collected too.
                // A failure while reading them is logged and the rest continues.
                List<String> prohibitedPackages = new ArrayList<String>();
                // Gather app widgets
                try {
                    AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(c);
                    for (AppWidgetProviderInfo info : mAppWidgetManager.getInstalledProviders()) {
                        String packageName = info.provider.getPackageName();
                        if (!ignoreList.contains(packageName) &&
                                !config.getAllowedApps().contains(packageName) &&
                                !prohibitedPackages.contains(packageName)) {
                            prohibitedPackages.add(packageName);
                        }
                    }
                } catch (Exception e) {
                    Log.e("Widgets", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
                }

                // The "*" entry blacklists all packages in Knox; allowed apps are whitelisted
                // afterwards.
                appPolicy.addAppPackageNameToBlackList("*");
                final List<PackageInfo> installedPackages = DevicePolicyUtils.getInstalledPackages2(c);
                for (PackageInfo pkgInfo : installedPackages) {
                    if (!ignoreList.contains(pkgInfo.packageName) &&
                            !config.getAllowedApps().contains(pkgInfo.packageName)) {
                        // This package is launchable?
                        boolean haslaunchIntent = pm.getLaunchIntentForPackage(pkgInfo.packageName) != null;
                        boolean isDapp = appPolicy.getApplicationStateEnabled(pkgInfo.packageName);
                        // A package is prohibited if it has a launcher intent or is currently
                        // disabled, so apps disabled by an earlier run stay tracked.
                        if (haslaunchIntent || !isDapp) {
                            prohibitedPackages.add(pkgInfo.packageName);
                        }
                    }
                }

                // These are the previous restrictions, since saving happens after this call.
                // Stored entries outside the new list are re-enabled and dropped only when the
                // previous set was not block-all.
                RestrictionsConfig oldRestrictions = new ConfigurationStore(c).getRestrictions();
                if (oldRestrictions != null && !oldRestrictions.isBlockAllApps()) {
                    List<String> prohibitedApps = appListRepo.getBlacklist();
                    for (String packageName : prohibitedApps) {
                        if (!prohibitedPackages.contains(packageName)) {
                            appPolicy.setEnableApplication(packageName);
                            appListRepo.removeFromBlacklist(packageName);
                        }
                    }
                }

                // Add to blacklist
                addMissingPackages(appListRepo, prohibitedPackages);
                for (String packageName : prohibitedPackages) {
                    appPolicy.setDisableApplication(packageName);
                }

                // Unblock allowed apps
                for (String whiteListedPackage : config.getAllowedApps()) {
                    // Runs after the disables, leaving each allowed app whitelisted and enabled.
                    appPolicy.addAppPackageNameToWhiteList(whiteListedPackage);
                    appPolicy.setEnableApplication(whiteListedPackage);
                }
            } else {
                // Re-enable apps which are no longer blocked
                List<String> prohibitedApps = appListRepo.getBlacklist();
                // Stored entries that are absent from the new blocked list are re-enabled. For
                // example, a store of [A, B] with blocked [B, C] re-enables A.
                for (String packageName : prohibitedApps) {
                    if (!config.getBlockedApps().contains(packageName)) {
                        appPolicy.setEnableApplication(packageName);
                    }
                }

                // Block selected apps
                List<String> waitList = new ArrayList<String>();
                // A blocked package is kept when it is not ignored and is either launchable or
                // already disabled. Continuing the example, if B and C qualify, the store is
                // replaced by [B, C] and both are disabled.
                for (String packageName : config.getBlockedApps()) {
                    if (!ignoreList.contains(packageName)) {
                        if (pm.getLaunchIntentForPackage(packageName) != null ||
                                !appPolicy.getApplicationStateEnabled(packageName)) {
                            waitList.add(packageName);
                        }
                    }
                }

                // Update restrictions
                appListRepo.setBlacklist(waitList);

                for (String packageName : waitList) {
                    appPolicy.setDisableApplication(packageName);
                }
            }

            // Lock down preferred apps
            if (!config.isAllowBrowser()) {
                appPolicy.disableAndroidBrowser();
            }

            if (!config.isAllowUseOfGooglePlay()) {
                appPolicy.disableAndroidMarket();
            }
        }
    }
}
