/*
 * Receives package install and uninstall session results and updates the ManagedAppStore record of
 * the affected app. Before any branching, every incoming intent has its extras cached in
 * BundleCache under its action and is re-sent through LocalBroadcastManager. The two result
 * actions are processed on the application's executorService under goAsync, so store and policy
 * calls run off the main thread and the PendingResult is finished afterwards. After either result,
 * a device or profile owner whose restrictions forbid installing or removing apps gets the
 * matching user restriction once the stored apps no longer block it.
 */
package com.welnera.mdm.receivers;

import app.config.AppSettingsPolicyFactory;
import app.config.DevicePolicyUtils;

import app.config2.AppManifest;
import app.config2.AppSettingsStore;
import app.config2.ConfigurationStore;
import app.config2.ManagedAppStore;
import app.config2.RestrictionsConfig;
import app.config2.SettingsProfile;

import app.common.BundleCache;
import app.common.CommonUtils;
import app.common.DeviceInfo;
import app.common.KnoxHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.welnera.mdm.application.MdmApplication;
import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.work.OptionalConfigurationWorker;
import com.welnera.mdm.work.PostInstallationWorker;

import java.io.File;
import java.util.List;

public class PackageInstallerReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(final Context context, final Intent intent) {
        new Intent(intent.getAction()).putExtras(intent);
        BundleCache.getInstance().put(intent.getAction(), intent.getExtras());
        // Local listeners receive the original intent for every action, including actions this
        // receiver does not handle further.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        if ("com.welnera.mdm.AFW_PACKAGE_INSTALLATION_RESULT".equals(intent.getAction())) {
            // Without extras there is nothing to look up, so the install result is dropped and
            // goAsync is never called.
            if (intent.getExtras() != null) {
                final PendingResult pendingResult = goAsync();
                ((MdmApplication) context.getApplicationContext()).executorService.execute(() -> {
                    handleInstallResult(context, intent.getExtras());
                    pendingResult.finish();
                });
            }
        } else if ("com.welnera.mdm.AFW_PACKAGE_UNINSTALLATION_RESULT".equals(intent.getAction())) {
            final PendingResult pendingResult = goAsync();
            ((MdmApplication) context.getApplicationContext()).executorService.execute(() -> {
                final String packageName = intent.getStringExtra("android.content.pm.extra.PACKAGE_NAME");
                // A missing status defaults to PackageInstaller.STATUS_FAILURE, so it is
                // handled as a failure.
                final int status = intent.getIntExtra("android.content.pm.extra.STATUS", PackageInstaller.STATUS_FAILURE);
                // A missing package name skips the handler, but finish() still runs.
                if (packageName != null) {
                    handleUninstallResult(context, packageName, status);
                }
                pendingResult.finish();
            });
        }
    }

    /**
     * Returns true only when no app in the list is active; an empty list yields true. It gates the
     * no_install_apps restriction.
     */
    private boolean allowsAppInstall(final List<AppManifest> list) {
        for (final AppManifest appManifest : list) {
            if (appManifest.isActive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when no app has state 4; an empty list yields true. It gates the
     * no_uninstall_apps restriction.
     */
    private boolean allowsAppUninstall(final List<AppManifest> list) {
        for (final AppManifest appManifest : list) {
            if (appManifest.getState() == 4) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pushes a stored settings profile as app restrictions, but only when one exists for the
     * package and its isEnabled() returns false. Policy errors are logged and swallowed so the
     * install handler carries on.
     */
    private void applyAppSettings(final Context context, final String packageName) {
        final SettingsProfile byPackageName = new AppSettingsStore(context).getByPackageName(packageName);
        if (byPackageName != null && !byPackageName.isEnabled()) {
            try {
                AppSettingsPolicyFactory.createAppSettingsPolicy(context).setAppRestrictions(byPackageName.getPackageName(), byPackageName.toBundle());
            } catch (Exception ex) {
                Log.e("AppSettings", ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName());
            }
        }
    }

    /**
     * The cached file is named after the package; nothing happens when external cache storage is
     * unavailable or the file is absent.
     */
    private void deleteCachedApk(final Context context, final String pathname) {
        final File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null) {
            final File file = new File(externalCacheDir, pathname);
            if (file.exists()) {
                file.delete();
            }
        }
    }


    /**
     * The status defaults to STATUS_FAILURE when absent. On success the app gets a shortcut, its
     * downloaded APK is deleted, settings and post-install work are applied, and it is marked
     * state 3 and mandatory. An aborted session resets the app to state 0, and any other failure
     * sets state 5.
     */
    private void handleInstallResult(final Context context, final Bundle extras) {
        final int status = extras.getInt("android.content.pm.extra.STATUS", PackageInstaller.STATUS_FAILURE);
        final String installPackageName = extras.getString("android.content.pm.extra.PACKAGE_NAME");
        int appBatchUuid = extras.getInt("android.content.pm.extra.SESSION_ID", 0);
        final boolean isUpdate = extras.getBoolean("isUpdate", false);
        final ManagedAppStore store = new ManagedAppStore(context);
        // The package name is preferred; without it the session id is used as the installation id,
        // so a SESSION_ID of 17 looks up installation 17, and a missing one looks up 0.
        final AppManifest appManifest = (installPackageName != null) ? store.getByPackageName(installPackageName) : store.getByInstallationId(appBatchUuid);
        if (appManifest != null) {
            if (status == PackageInstaller.STATUS_SUCCESS) {

                // The home shortcut is added only for fresh installs, not for updates.
                if (DeviceInfo.isKnoxSupported() && !isUpdate) {
                    KnoxHelper.addHomeShortcut2(context, appManifest.getId());
                }

                final File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (externalFilesDir != null) {
                    // The downloaded package is stored under the app id plus ".apk" in the app's
                    // Downloads directory.
                    CommonUtils.deleteFile(externalFilesDir, appManifest.getId() + ".apk");
                }
                // Settings need either device or profile ownership or a Knox API level of at least
                // 20.
                if (DevicePolicyUtils.isDeviceOrProfileOwner(context) || (DeviceInfo.isKnoxSupported() && KnoxHelper.isApiAtLeast(20))) {
                    this.applyAppSettings(context, appManifest.getId());
                }
                // On API 26 and later without ownership, status reporting and post-install steps
                // are left to the workers.
                if (Build.VERSION.SDK_INT >= 26 && !DevicePolicyUtils.isDeviceOrProfileOwner(context)) {
                    OptionalConfigurationWorker.sendAppStatus(context, appManifest.getId(), "Managed");
                    PostInstallationWorker.enqueue(context, appManifest.getId(), isUpdate);
                }
                appManifest.setState(3);
                appManifest.setMandatory(true);
            } else {
                if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                    appManifest.setState(0);
                } else {
                    appManifest.setState(5);
                }
            }
            // The record is saved and the status broadcast is sent for every outcome, so listeners
            // refresh on failures too.
            store.update(appManifest);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welnera.mdm.PACKAGE_INSTALLATION_STATUS"));
            final DevicePolicyManager devicePolicyManager = DevicePolicyUtils.getDevicePolicyManager(context);
            if (DevicePolicyUtils.isDeviceOrProfileOwner(context, devicePolicyManager)) {
                final RestrictionsConfig restrictions = new ConfigurationStore(context).getRestrictions();
                // The restriction is added only when the configuration forbids installing and
                // allowsAppInstall finds no active app; while one app is still active, the next
                // result re-checks.
                if (restrictions != null && !restrictions.isAllowInstallingApps() && this.allowsAppInstall(store.getAll())) {
                    devicePolicyManager.addUserRestriction(PolicyAdminReceiver.getComponentName(context), "no_install_apps");
                }
            }
        }
    }

    /**
     * On success the record and its undeployed entry are deleted, the cached APK is removed and
     * the profile status is broadcast. On failure the record is kept as mandatory, with state 3
     * when the session was aborted and state 5 otherwise.
     */
    private void handleUninstallResult(final Context context, final String packageName, final int status) {
        final ManagedAppStore managedAppStore = new ManagedAppStore(context);
        final AppManifest byPackageName = managedAppStore.getByPackageName(packageName);
        if (byPackageName != null) {
            if (status == PackageInstaller.STATUS_SUCCESS) {
                managedAppStore.deleteByPackageName(packageName);
                managedAppStore.deleteUndeployed(packageName);
                // The installation-status broadcast follows the removal only when the removed app
                // was enabled; the profile-status broadcast is always sent.
                if (byPackageName.isEnabled()) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welnera.mdm.PACKAGE_INSTALLATION_STATUS"));
                }
                this.deleteCachedApk(context, packageName);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welnera.mdm.ACTION_PROFILE_STATUS_UPDATED"));
            } else {
                byPackageName.setMandatory(true);
                if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                    byPackageName.setState(3);
                } else {
                    byPackageName.setState(5);
                }
                managedAppStore.update(byPackageName);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welnera.mdm.PACKAGE_INSTALLATION_STATUS"));
            }
            final DevicePolicyManager devicePolicyManager = DevicePolicyUtils.getDevicePolicyManager(context);
            if (DevicePolicyUtils.isDeviceOrProfileOwner(context, devicePolicyManager)) {
                final RestrictionsConfig restrictions = new ConfigurationStore(context).getRestrictions();
                // This mirrors the install path: no_uninstall_apps is added only when no stored
                // app has state 4.
                if (restrictions != null && !restrictions.isAllowRemovingApps() && this.allowsAppUninstall(managedAppStore.getAll())) {
                    devicePolicyManager.addUserRestriction(PolicyAdminReceiver.getComponentName(context), "no_uninstall_apps");
                }
            }
        }
    }
}
