/*
 * Provisions the Play Store and Play Services for a device admin as a chain of callbacks:
 * precondition checks, an optional Play Store download and install, an optional Play Services
 * update after checkin, removal of enroller accounts, and then enabling the work account
 * authenticator. Each step calls the next from its success callback, so no method returns a
 * result; outcomes go through the listener's progress, step and failure callbacks.
 * startProvisioning must run first, since it stores the listener and InstallConfig that every
 * later step reads. Progress rises through fixed marks: 0.05, 0.25, 0.4, 0.45, 0.7, 0.75, 0.8 and
 * 1.0.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.PlayStoreInstallCallback.PlayStoreInstallError;
import com.google.android.apps.work.dpcsupport.PlayStoreInstallCallback.PlayStoreUpdateStep;

import java.io.InputStream;
import java.util.Collections;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

class ProvisioningController {
    private static final String LOG_TAG = "dpcsupport";
    /**
     * Passed to DpcPermissionHelper.grantRequiredPermissions in startProvisioning; a false result
     * stops provisioning with FAILED_PRECONDITION.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION",
            "android.permission.GET_ACCOUNTS",
            "android.permission.MANAGE_ACCOUNTS",
            "android.permission.WRITE_SYNC_SETTINGS",
            "com.google.android.providers.gsf.permission.READ_GSERVICES"};
    private final ComponentName adminComponent;
    private final Context context;
    private final Handler handler;
    private final DevicePolicyManager devicePolicyManager;
    private final DeviceFeatures packageChecker;
    private final PlayStoreInstaller2 playStoreInstaller;
    private final AdminPolicyHelper permissionHelper;
    private final PlayStoreUpdater restrictionsProxyService;
    private final WorkAccountHelper deviceSettings;
    /**
     * Passed as the version argument to PlayVersionChecker's required and preferred checks for
     * Play Services.
     */
    private final int playServicesVersion;
    private PlayVersionChecker playServicesChecker;
    /**
     * The listener and params below are set only by startProvisioning.
     */
    private PlayStoreInstallCallback listener;
    private InstallConfig params;

    /**
     * Accounts are removed only for a device owner or a managed user; any other caller skips
     * straight to the authenticator step at the same 0.8 mark. A false result from
     * EnrollerAccountRemover ends provisioning with FAILED_TO_REMOVE_ENROLLER_ACCOUNT.
     */
    private void removeEnrollerAccounts() {
        if (!this.packageChecker.isDeviceOwner() && !this.packageChecker.isManagedUser()) {
            reportProgress(0.8f);
            enableWorkAccountAuthenticator();
            return;
        }
        Log.i(LOG_TAG, "Removing enroller accounts.");
        EnrollerAccountRemover accountRemover = new EnrollerAccountRemover(this.context);
        if (accountRemover.removeAccounts()) {
            reportProgress(0.8f);
            enableWorkAccountAuthenticator();
        } else {
            reportError(PlayStoreInstallError.FAILED_TO_REMOVE_ENROLLER_ACCOUNT);
        }
    }

    private void notifyComplete() {
        this.listener.onReady();
    }

    /**
     * Works in two stages: CheckinCompletionChecker first waits for checkin, then
     * PackageUpdateScheduler updates the Play Services package and reports to downloadCallback. On
     * API level 35 and up with requireCheckin set, a second checkin wait (scheduleKillPlayStore)
     * runs after the update and before account removal.
     */
    private void updatePlayServices() {
        // Receives the result of the Play Services update itself.
        final PlayStoreInstallCallback downloadCallback = new PlayStoreInstallCallback() {
            @Override
            public void onFailure(PlayStoreInstallError status) {
                // A failed update is still accepted when the installed Play Services already meets
                // the required version; only then does provisioning continue.
                if (playServicesChecker.isPlayServicesVersionRequired(playServicesVersion)) {
                    reportProgress(0.7f);
                    // After a failure that is accepted, the same API level 35 checkin path as in
                    // onReady applies.
                    if (params.requireCheckin && Build.VERSION.SDK_INT >= 35) {
                        scheduleKillPlayStore();
                        return;
                    }
                    removeEnrollerAccounts();
                    return;
                }
                reportError(status);
            }

            @Override
            public void onDownloadProgress(float progress) {
                // Maps update progress onto the 0.45 to 0.70 band; for example, progress 0.5 gives
                // 0.5 * 0.25 + 0.45 = 0.575.
                reportProgress((progress * 0.25f) + 0.45f);
            }

            @Override
            public void onReady() {
                reportProgress(0.7f);
                if (params.requireCheckin && Build.VERSION.SDK_INT >= 35) {
                    scheduleKillPlayStore();
                    return;
                }
                removeEnrollerAccounts();
            }
        };
        new CheckinCompletionChecker(this.context, this.handler)
                .ensureCheckinComplete(new PlayStoreInstallCallback() {
                    @Override
                    public void onFailure(PlayStoreInstallError status) {
                        // If checkin fails but Play Services already meets the required version,
                        // the update is skipped and provisioning moves on.
                        if (playServicesChecker.isPlayServicesVersionRequired(playServicesVersion)) {
                            reportProgress(0.7f);
                            removeEnrollerAccounts();
                            return;
                        }
                        // On API level 35 and up with requireCheckin set, a checkin failure does
                        // not stop the update; it goes ahead the same way as in onReady.
                        if (params.requireCheckin && Build.VERSION.SDK_INT >= 35) {
                            killPlayStore();
                            Log.i(LOG_TAG, "Updating Play Services.");
                            new PackageUpdateScheduler(context, handler)
                                    .update(downloadCallback, "com.google.android.gms", params);
                            return;
                        }
                        reportError(status);
                    }

                    @Override
                    public void onFailureWithException(PlayStoreInstallError status,
                            Throwable error) {
                        // Routed through onFailure above, so the Throwable is dropped.
                        onFailure(status);
                    }

                    @Override
                    public void onReady() {
                        // Play Store is stopped before Play Services is updated; killPlayStore
                        // decides when that actually happens.
                        killPlayStore();
                        Log.i(LOG_TAG, "Updating Play Services.");
                        new PackageUpdateScheduler(context, handler)
                                .update(downloadCallback, "com.google.android.gms", params);
                    }
                });
    }

    private void reportProgress(float value) {
        this.listener.onDownloadProgress(value);
    }

    /**
     * True when the package manager reports this system feature; startProvisioning accepts it as
     * one way to pass its setup-finished check.
     */
    private boolean hasArcFeature() {
        return this.context.getPackageManager()
                .hasSystemFeature("org.chromium.arc.device_management");
    }

    /**
     * Skipped entirely when updates aren't allowed. When Play Services can be updated, it is
     * updated only if it is below the preferred version; when it can't, the device must already
     * meet the required version, or provisioning fails with PLAY_SERVICES_OUTDATED.
     */
    private void ensurePlayServicesVersion() {
        if (!this.params.allowUpdates) {
            reportProgress(0.7f);
            removeEnrollerAccounts();
        } else {
            Log.i(LOG_TAG, "Ensuring Play Services has required version. Preferred ver: " +
                    this.params.playStoreVersion);
            if (this.packageChecker.canUpdatePlayServices()) {
                if (this.playServicesChecker.isPlayServicesVersionPreferred(
                        this.params.playStoreVersion, this.playServicesVersion)) {
                    reportProgress(0.7f);
                    removeEnrollerAccounts();
                } else {
                    reportProgress(0.45f);
                    updatePlayServices();
                }
            } else if (this.playServicesChecker.isPlayServicesVersionRequired(this.playServicesVersion)) {
                reportProgress(0.7f);
                removeEnrollerAccounts();
            } else {
                Log.e(LOG_TAG, "Play Services needs to be updated, but cannot update.");
                reportError(PlayStoreInstallError.PLAY_SERVICES_OUTDATED);
            }
        }
    }

    /**
     * Reached after the Play Store self-update or the stream install ends, whether it worked or
     * not; the chain continues only if the installed Play Store meets the required version.
     */
    private void checkPlayServicesOutdated() {
        if (this.playServicesChecker.isPlayStoreVersionRequired()) {
            reportProgress(0.4f);
            ensurePlayServicesVersion();
        } else {
            reportError(PlayStoreInstallError.PLAY_STORE_OUTDATED);
        }
    }

    /**
     * Has two routes: with skipSignatureCheck set, PlayStoreUpdater runs a self-update; otherwise
     * PlayStoreDownloader fetches the package and installPlayStoreFromStream installs it. Both
     * routes map their progress onto the 0.05 to 0.25 band.
     */
    private void downloadPlayStore() {
        Log.i(LOG_TAG, "Downloading Play Store.");
        if (this.params.skipSignatureCheck) {
            this.restrictionsProxyService.startSelfUpdate(new UpdateListener() {
                @Override
                public void onError(PlayStoreInstallError status) {
                    // onError reports the failure straight to the listener, unlike onFailure and
                    // onErrorWithCause below, which fall back to checking whether the current Play
                    // Store is good enough.
                    ProvisioningController.this.listener.onFailure(status);
                }

                @Override
                public void onProgress(float progress) {
                    // For example, progress 0.5 gives 0.2 * 0.5 + 0.05 = 0.15.
                    ProvisioningController.this.listener.onDownloadProgress(
                            (0.2f * progress) + 0.05f);
                }

                @Override
                public void onFailure(PlayStoreInstallError status) {
                    Log.i(ProvisioningController.LOG_TAG,
                            "Play Store install failed. Status code: " + status);
                    checkPlayServicesOutdated();
                }

                @Override
                public void onStatusEvent(PlayStoreUpdateStep step) {
                    ProvisioningController.this.listener.onUpdateStep(step);
                }

                @Override
                public void onRecordedEvent(PlayStoreUpdateStep step) {
                    ProvisioningController.this.listener.onInstallStep(step);
                }

                @Override
                public void onComplete() {
                    Log.i(ProvisioningController.LOG_TAG, "Play Store installation complete.");
                    ProvisioningController.this.reportProgress(0.4f);
                    checkPlayServicesOutdated();
                }

                @Override
                public void onErrorWithCause(PlayStoreInstallError status, Throwable cause) {
                    Log.i(ProvisioningController.LOG_TAG,
                            "Play Store install failed. Status code: " + status +
                                    " throwable: " + cause);
                    checkPlayServicesOutdated();
                }
            }, this.params);
            return;
        }
        new PlayStoreDownloader(this.context, this.handler).download(
                new PlayStoreDownloader.DownloadCallback() {
                    @Override
                    public void onDownloadFailed(PlayStoreInstallError status) {
                        Log.i(ProvisioningController.LOG_TAG, "Play Store download failed.");
                        // The same fallback as checkPlayServicesOutdated, written inline: a failed
                        // download is tolerated if the installed Play Store meets the required
                        // version, but otherwise it reports the download's own status rather than
                        // PLAY_STORE_OUTDATED.
                        if (playServicesChecker.isPlayStoreVersionRequired()) {
                            reportProgress(0.4f);
                            ensurePlayServicesVersion();
                            return;
                        }
                        reportError(status);
                    }

                    @Override
                    public void onDownloadProgress(float progress) {
                        reportProgress((progress * 0.2f) + 0.05f);
                    }

                    @Override
                    public void onDownloadComplete(InputStream downloadStream) {
                        Log.i(ProvisioningController.LOG_TAG, "Play Store download complete.");
                        reportProgress(0.25f);
                        installPlayStoreFromStream(downloadStream);
                    }
                });
    }

    /**
     * With allowInstall off, provisioning completes here without the final 1.0 progress report.
     * AuthenticatorEnabler returns null on success, or else the error to report.
     */
    private void enableWorkAccountAuthenticator() {
        if (!this.params.allowInstall) {
            notifyComplete();
            return;
        }
        Log.i(LOG_TAG, "Enabling work account authenticator.");
        AuthenticatorEnabler authenticatorEnabler = new AuthenticatorEnabler(this.context,
                this.adminComponent, this.packageChecker, this.deviceSettings);
        PlayStoreInstallError status = authenticatorEnabler.enableWorkAccountAuthenticator();
        if (status == null) {
            reportProgress(1.0f);
            notifyComplete();
        } else {
            reportError(status);
        }
    }

    private void reportError(PlayStoreInstallError status) {
        this.listener.onFailure(status);
    }

    /**
     * Goes to onFailureWithException so that the listener also receives the Throwable.
     */
    private void reportErrorWithCause(PlayStoreInstallError status, Throwable error) {
        this.listener.onFailureWithException(status, error);
    }

    /**
     * Install failures, with or without a cause, fall back to checkPlayServicesOutdated just as
     * success does, so a Play Store that is already recent enough still lets provisioning go on.
     */
    private void installPlayStoreFromStream(InputStream downloadStream) {
        Log.i(LOG_TAG, "Installing Play Store.");
        new PlayStoreInstaller(this.context, this.adminComponent, this.handler).install(
                downloadStream, new UpdateListener() {
                    @Override
                    public void onError(PlayStoreInstallError status) {
                    }

                    @Override
                    public void onProgress(float progress) {
                    }

                    @Override
                    public void onFailure(PlayStoreInstallError status) {
                        Log.i(ProvisioningController.LOG_TAG, "Play Store install failed.");
                        checkPlayServicesOutdated();
                    }

                    @Override
                    public void onStatusEvent(PlayStoreUpdateStep step) {
                        ProvisioningController.this.listener.onUpdateStep(step);
                    }

                    @Override
                    public void onRecordedEvent(PlayStoreUpdateStep step) {
                        ProvisioningController.this.listener.onInstallStep(step);
                    }

                    @Override
                    public void onComplete() {
                        Log.i(ProvisioningController.LOG_TAG,
                                "Play Store installation complete.");
                        reportProgress(0.4f);
                        checkPlayServicesOutdated();
                    }

                    @Override
                    public void onErrorWithCause(PlayStoreInstallError status, Throwable cause) {
                        Log.i(ProvisioningController.LOG_TAG, "Play Store install failed.");
                        checkPlayServicesOutdated();
                    }
                });
    }

    private boolean isDeviceProvisioned() {
        // A missing setting reads as 0, so the device then counts as not provisioned.
        return Settings.Global.getInt(this.context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) == 1;
    }

    /**
     * Only a profile owner stops Play Store. With KILL_BACKGROUND_PROCESSES granted it uses
     * ActivityManager; otherwise it hides and then unhides the package through the admin, which
     * the log names as its way to stop the app.
     */
    private void killPlayStore() {
        if (this.packageChecker.isProfileOwner()) {
            ActivityManager activityManager;
            if (this.context.checkCallingOrSelfPermission(
                    "android.permission.KILL_BACKGROUND_PROCESSES") == PackageManager.PERMISSION_GRANTED) {
                Log.i(LOG_TAG, "Trying to kill Play app using killBackgroundProcesses.");
                activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.killBackgroundProcesses("com.android.vending");
                return;
            }
            Log.i(LOG_TAG, "Missing KILL_BACKGROUND_PROCESSES, use setApplicationHidden to kill Play");
            this.devicePolicyManager.setApplicationHidden(this.adminComponent,
                    "com.android.vending", true);
            this.devicePolicyManager.setApplicationHidden(this.adminComponent,
                    "com.android.vending", false);
        }
    }

    /**
     * Does not stop Play Store itself: it waits again for checkin, then moves on to account
     * removal at 0.75, or reports the checkin error, with its cause when one is given.
     */
    private void scheduleKillPlayStore() {
        new CheckinCompletionChecker(this.context, this.handler)
                .ensureCheckinComplete(new PlayStoreInstallCallback() {
                    @Override
                    public void onFailure(PlayStoreInstallError status) {
                        reportError(status);
                    }

                    @Override
                    public void onFailureWithException(PlayStoreInstallError status,
                            Throwable error) {
                        reportErrorWithCause(status, error);
                    }

                    @Override
                    public void onReady() {
                        reportProgress(0.75f);
                        removeEnrollerAccounts();
                    }
                });
    }

    /**
     * Runs its checks in order, and the first to fail ends provisioning: Play Store installed,
     * Play Services installed, setup finished (API level 29 and up, hasArcFeature, or
     * DEVICE_PROVISIONED), permissions granted, and GOOGLE_PLAY_SERVICES_VERSION_CODE at least
     * 11200000. Only when all pass does it prepare the installer and start ensurePlayStoreVersion.
     */
    void startProvisioning(PlayStoreInstallCallback callback, InstallConfig installConfig) {
        this.listener = callback;
        this.params = installConfig;
        if (this.playServicesChecker.isPlayStoreInstalled()) {
            boolean playServicesInstalled = this.playServicesChecker.isPlayServicesInstalled();
            if (playServicesInstalled) {
                boolean provisioningComplete;
                if (Build.VERSION.SDK_INT >= 29 || hasArcFeature() || isDeviceProvisioned()) {
                    provisioningComplete = true;
                } else {
                    provisioningComplete = false;
                }
                if (provisioningComplete) {
                    DpcPermissionHelper permissionHelper = new DpcPermissionHelper(this.context,
                            this.adminComponent, this.packageChecker);
                    if (permissionHelper.grantRequiredPermissions(REQUIRED_PERMISSIONS)) {
                        boolean gmsVersionCorrect;
                        if (GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE >= 11200000) {
                            gmsVersionCorrect = true;
                        } else {
                            gmsVersionCorrect = false;
                        }
                        if (gmsVersionCorrect) {
                            PackageManager pm;
                            PackageInfo packageInfo;
                            // Runs only on API level 26 for a profile owner;
                            // MATCH_UNINSTALLED_PACKAGES lets the lookup find Chrome so it can be
                            // enabled as a system app and blocked from uninstall. A
                            // NameNotFoundException is logged and provisioning goes on.
                            if (Build.VERSION.SDK_INT == 26 && this.packageChecker.isProfileOwner()) {
                                try {
                                    pm = this.context.getPackageManager();
                                    packageInfo = pm.getPackageInfo("com.android.chrome", PackageManager.MATCH_UNINSTALLED_PACKAGES);
                                    // Chrome is present on the device but not installed for this user.
                                    if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) == 0) {
                                        Log.i(LOG_TAG, "Enabling Chrome");
                                        this.devicePolicyManager.enableSystemApp(this.adminComponent,
                                                "com.android.chrome");
                                    }
                                    Log.i(LOG_TAG, "Prevent uninstall of Chrome");
                                    this.devicePolicyManager.setUninstallBlocked(this.adminComponent,
                                            "com.android.chrome", true);
                                } catch (PackageManager.NameNotFoundException e) {
                                    Log.w(LOG_TAG, "Chrome not found.", e);
                                }
                            }
                            this.playStoreInstaller.prepare();
                            // Only a profile owner or device owner applies the helper's policy,
                            // here with an empty list.
                            if (this.packageChecker.isProfileOwner() || this.packageChecker.isDeviceOwner()) {
                                this.permissionHelper.apply(Collections.emptyList());
                            }
                            ensurePlayStoreVersion();
                            return;
                        }
                        Log.e(LOG_TAG, "Must have gmscore sdk version at least 11200000");
                        reportErrorWithCause(PlayStoreInstallError.FAILED_PRECONDITION,
                                new IllegalStateException(
                                        "Must have gmscore sdk version at least 11200000"));
                        return;
                    }
                    Log.e(LOG_TAG, "Must have expected permissions in manifest for provisioning.");
                    reportErrorWithCause(PlayStoreInstallError.FAILED_PRECONDITION,
                            new IllegalStateException(
                                    "Must have expected permissions in manifest for provisioning."));
                    return;
                }
                Log.e(LOG_TAG, "SetupWizard is still running. Please wait for onProfileProvisioningComplete before calling");
                reportErrorWithCause(PlayStoreInstallError.FAILED_PRECONDITION,
                        new IllegalStateException("SetupWizard is still running."));
                return;
            }
            reportError(PlayStoreInstallError.PLAY_SERVICES_NOT_FOUND);
            return;
        }
        reportError(PlayStoreInstallError.PLAY_STORE_NOT_FOUND);
    }

    /**
     * Only a device owner may download a newer Play Store, and it does so only when below
     * params.gmsVersion; any other admin must already meet the required version, or it gets
     * PLAY_STORE_OUTDATED.
     */
    void ensurePlayStoreVersion() {
        Log.i(LOG_TAG, "Ensuring Play Store has required version.");
        if (this.packageChecker.isDeviceOwner()) {
            Log.i(LOG_TAG, "Checking preferred version: " + this.params.gmsVersion);
            if (this.playServicesChecker.isPlayStoreVersionPreferred(this.params.gmsVersion)) {
                reportProgress(0.4f);
                ensurePlayServicesVersion();
            } else {
                reportProgress(0.05f);
                downloadPlayStore();
            }
        } else if (this.playServicesChecker.isPlayStoreVersionRequired()) {
            reportProgress(0.4f);
            ensurePlayServicesVersion();
        } else {
            Log.e(LOG_TAG, "Play Store needs to be updated, but cannot update.");
            reportError(PlayStoreInstallError.PLAY_STORE_OUTDATED);
        }
    }

    /**
     * Builds the default collaborators and delegates to the full constructor below.
     */
    ProvisioningController(Context context, ComponentName adminComponent, Handler handler,
            int playServicesVersion) {
        this(context, adminComponent, handler, new WorkAccountHelper(context),
                new PlayStoreInstaller2(context), new AdminPolicyHelper(context, adminComponent), playServicesVersion);
    }

    /**
     * Takes WorkAccountHelper, PlayStoreInstaller2 and AdminPolicyHelper from the caller; the
     * device policy manager, DeviceFeatures, PlayVersionChecker and PlayStoreUpdater are always
     * built here.
     */
    ProvisioningController(Context context, ComponentName adminComponent, Handler handler,
            WorkAccountHelper deviceSettings, PlayStoreInstaller2 playStoreInstaller,
            AdminPolicyHelper permissionHelper, int playServicesVersion) {
        this.context = context;
        this.adminComponent = adminComponent;
        this.handler = handler;
        this.devicePolicyManager = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.packageChecker = new DeviceFeatures(context);
        this.playServicesChecker = new PlayVersionChecker(context);
        this.deviceSettings = deviceSettings;
        this.playStoreInstaller = playStoreInstaller;
        this.permissionHelper = permissionHelper;
        this.playServicesVersion = playServicesVersion;
        this.restrictionsProxyService = new PlayStoreUpdater(adminComponent, context, handler);
    }
}
