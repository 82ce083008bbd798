/*
 * Unenrolls the device from management inside a foreground service. startUnenrollmentForCommand
 * takes a static partial wake lock and starts the service with an optional command id.
 * onStartCommand acts once per service instance: when the app is device or profile owner and
 * accounts of type com.google.work exist, it removes them through DpcSupportClient first. It then
 * hands a RemoveProfileTask to the application's executorService. That task clears enrollment
 * state, reports the command result and, while the admin is active, undoes policies, gives up
 * ownership and deletes stored data. Failures with a command id go to ErrorReportTask. Both tasks
 * call stopSelf, and onDestroy releases the wake lock.
 */
package com.welnera.mdm.services;

import app.resources.StringIds;

import app.config.ConfigurationManager;
import app.config.LostModeController;
import app.config.DevicePolicyUtils;

import app.config2.ManagedAppStore;
import app.config2.AppManifest;
import app.config2.ConfigurationStore;
import app.config2.MdmDatabaseHelper;
import app.config2.WifiConfigurationDao;

import app.common.CommonUtils;
import app.common.DeviceInfo;
import app.common.LegacyGcmHelper;
import app.common.NotificationHelper;
import app.common.PolicyUtils;
import app.common.PreferenceStore;

import app.network.EnrollmentSettings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.welnera.mdm.application.MdmApplication;
import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.google.android.apps.work.dpcsupport.RemoveAccountCallback;
import com.google.android.apps.work.dpcsupport.DpcSupportClient;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/** A service used to remove a user profile and reset other associated data. */
public class UnenrollmentService extends Service {
    /**
     * Guards the static wakeLock so acquire and release calls made from different threads don't
     * interleave.
     */
    private static final Object lock = new Object();
    /**
     * The lock is static because it is taken in a static starter before any service instance
     * exists, and released in onDestroy.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * This flag is per instance, so a repeated or redelivered start intent reaching the same
     * running service doesn't begin a second unenrollment.
     */
    private boolean unenrollStarted;

    /** Reports a failed unenrollment for a command and stops the service. */
    private static class ErrorReportTask implements Runnable {
        /**
         * The weak reference means a task still queued on the executor does not keep the service
         * alive; if the service was collected, run does nothing.
         */
        private final WeakReference<Service> serviceRef;
        private final Bundle params;

        ErrorReportTask(Service service, Bundle params) {
            this.serviceRef = new WeakReference<Service>(service);
            this.params = params;
        }

        @Override
        public void run() {
            Service service = serviceRef.get();
            if (service != null) {
                // Bundle.getString returns the default when the value is null, so a null id is
                // reported as an empty string. stopSelf then leads to onDestroy and the wake lock
                // release.
                final String commandUuid = params.getString("commandUuid", "");
                final String errorMessage = params.getString("errorMessage");

                EnrollmentSettings.reportCommandError(service, commandUuid, errorMessage, false);
                service.stopSelf();
            }
        }
    }

    /** Removes the profile and clears the app's managed state. */
    private static class RemoveProfileTask implements Runnable {
        /**
         * This is null when unenrollment was not started by a server command; then no
         * RemoveProfile result is reported.
         */
        private final WeakReference<Service> serviceRef;
        private final String commandUuid;

        RemoveProfileTask(Service service, String commandUuid) {
            this.serviceRef = new WeakReference<Service>(service);
            this.commandUuid = commandUuid;
        }

        private void clearRestrictions(Context context) {
            // This makes the device admin removable again; run calls it only on Knox-capable
            // devices.
            PolicyUtils.setAdminRemovable(context, true);
        }

        /** Uninstalls managed apps that are still installed. */
        private void removeManagedProfiles(Context context) {
            // Every app stored in ManagedAppStore is checked, and those still installed are
            // uninstalled through LostModeController. A failure on one app is swallowed, so the
            // rest are still tried.
            ManagedAppStore managedAppStore = new ManagedAppStore(context);
            List<AppManifest> profiles = managedAppStore.getAll();
            final ComponentName admin = PolicyAdminReceiver.getComponentName(context);
            LostModeController lostMode = LostModeController.create(context, admin);
            for (AppManifest profile : profiles) {
                try {
                    String packageName = profile.getId();
                    if (CommonUtils.isPackageInstalled(context, packageName)) {
                        lostMode.uninstallApp(packageName);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        /** Clean up by undoing any changes made by the DPC or the server */
        public void wipeManagedState(Context context) {
            // Clean up DPC and Server policies
            ConfigurationStore store = new ConfigurationStore(context);
            ConfigurationManager configurationMgr = ConfigurationManager.create(context);

            // Each of the five steps before removeAllAppSettings is wrapped on its own, so one
            // failing doesn't stop the later cleanup.
            try {
                DevicePolicyUtils.enforceAllPolicies(context);
            } catch (Exception e) {
                // ignore
            }

            try {
                configurationMgr.applyLockTaskPackages(store);
            } catch (Exception e) {
                // ignore
            }

            try {
                configurationMgr.onProfileReset();
            } catch (Exception e) {
                // ignore
            }

            try {
                configurationMgr.clearLockScreenInfo(store);
            } catch (Exception e) {
                // ignore
            }

            try {
                ConfigurationManager.resetProfiles(context);
            } catch (Exception e) {
                // ignore
            }

            // From here on nothing is wrapped: an exception ends wipeManagedState and propagates
            // out of run, skipping everything after it there.
            ConfigurationManager.removeAllAppSettings(context);

            ConfigurationManager.clearRestriction(context);

            ConfigurationManager.refreshConfigurations(context);

            ConfigurationManager.clearAppSettings(context);

            ConfigurationManager.clearWifiSettings(context);

            ConfigurationManager.removeAllCertificateProfiles(context);

            ConfigurationManager.cleanUpCredentials(context);

            configurationMgr.removeAllShortcuts(store);

            configurationMgr.applyAllPermissions();

            WifiConfigurationDao wifiStore = new WifiConfigurationDao(context);
            // Wi-Fi profiles are removed last, read from their own WifiConfigurationDao rather
            // than the ConfigurationStore used above.
            configurationMgr.removeAllWifiProfiles(wifiStore);
        }

        @Override
        public void run() {
            // If the service has already been collected, the task does nothing at all, not even
            // stopSelf.
            Service service = serviceRef.get();
            if (service != null) {
                Context context = service.getApplicationContext();
                DevicePolicyManager devicePolicyManager = DevicePolicyUtils.getDevicePolicyManager(context);

                // Update the enrollment status.
                PreferenceStore.setEnrollmentStatus(context, 3, false);

                // Unregister the device.
                LegacyGcmHelper.unregisterDevice(context);

                CommonUtils.commitPendingData(context);

                // Remove any saved enrollment state
                EnrollmentSettings.clearState(context);

                // Mark as not enrolled
                PreferenceStore.setCheckedIn(context, false);
                // Report the result of the remove profile command
                if (commandUuid != null) {
                    // The result is reported before any cleanup begins, so it goes out even if a
                    // later step throws.
                    EnrollmentSettings.reportCommandResult(
                        context, commandUuid, "RemoveProfile", false);
                }

                // Only the status, registration, state and report steps above run when the admin
                // is no longer active. All policy and data cleanup below needs an active admin.
                final ComponentName admin = PolicyAdminReceiver.getComponentName(context);
                if (devicePolicyManager.isAdminActive(admin)) {

                    // Managed apps are uninstalled while the app still holds admin rights, before
                    // ownership is given up below.
                    removeManagedProfiles(context);

                    if (DeviceInfo.isKnoxSupported()) {
                        clearRestrictions(context);
                    }

                    wipeManagedState(context);

                    // Reset
                    if (DevicePolicyUtils.isDeviceOwner(context, devicePolicyManager)) {
                        // A device owner clears its own ownership. A profile owner calls
                        // wipeData(0), which for a profile owner removes its managed profile. Any
                        // other active admin just deactivates itself.
                        devicePolicyManager.clearDeviceOwnerApp(context.getPackageName());
                    } else if (DevicePolicyUtils.isProfileOwner(context, devicePolicyManager)) {
                        devicePolicyManager.wipeData(0);
                    } else {
                        devicePolicyManager.removeActiveAdmin(admin);
                    }

                    // Delete all preferences
                    PreferenceStore.clearAllPreferences(context);
                    // The helper is closed before deleteDatabase so its connection is not left
                    // open on the file. If deletion still fails, the tables are cleared instead.
                    MdmDatabaseHelper databaseHelper = MdmDatabaseHelper.getInstance(context);
                    databaseHelper.close();

                    // Delete database
                    if (!context.deleteDatabase("mdm.db")) {
                        // The database could not be deleted, delete all tables.
                        MdmDatabaseHelper.clearAllTables(context);
                    }

                    NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // This cancels every notification this app has posted.
                    notificationManager.cancelAll();

                    // Delete the logotype image
                    File file = context.getFileStreamPath("logotype.img");
                    if (file != null) {
                        file.delete();
                    }

                    // Send broadcast message indicating that the remove profile command executed
                    // succesfully.
                    LocalBroadcastManager.getInstance(context)
            .sendBroadcast(new Intent("com.welnera.mdm.ACTION_REMOVE_PROFILE_EXECUTED"));

                    NotificationHelper.showUninstallPrompt(context);
                }

                // stopSelf runs whether or not the admin was active, and onDestroy then releases
                // the wake lock.
                service.stopSelf();
            }
        }
    }

    /**
     * This packs the id and message into a Bundle and runs the report on the application's
     * executorService instead of the calling thread.
     */
    private void sendErrorReport(String commandUuid, String errorMessage) {
        Bundle params = new Bundle();
        params.putString("commandUuid", commandUuid);
        params.putString("errorMessage", errorMessage);

        MdmApplication appState = (MdmApplication) getApplication();
        appState.executorService.execute(new ErrorReportTask(this, params));
    }

    /**
     * The account-removal failure callback calls this with the outer service instance.
     */
    static void reportFailure(
            UnenrollmentService service, String commandUuid, String errorMessage) {
        service.sendErrorReport(commandUuid, errorMessage);
    }

    /**
     * Unenrollment here has no command id, so on failure nothing is reported and the service only
     * stops.
     */
    public static void startUnenrollment(Context context) {
        startUnenrollmentForCommand(context, null);
    }

    public static void startUnenrollmentForCommand(Context context, String commandUuid) {
        // The wake lock is taken before the service is started, so the device stays awake until
        // the work ends. It is released in onDestroy, or by its 180 second timeout.
        acquireWakeLock(context);

        Intent intent = new Intent(new Intent(context, UnenrollmentService.class));
        if (commandUuid != null) {
            intent.putExtra("commandUuid", commandUuid);
        }

        // From Android 8, a service started with startForegroundService must call startForeground
        // soon after it starts, which onCreate and onStartCommand both do.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Cleanup runs on the application's executorService, so onStartCommand returns without waiting
     * for it.
     */
    private void scheduleProfileRemoval(String commandUuid) {
        MdmApplication appState = (MdmApplication) getApplication();
        appState.executorService.execute(new RemoveProfileTask(this, commandUuid));
    }

    static void removeProfile(UnenrollmentService service, String commandUuid) {
        service.scheduleProfileRemoval(commandUuid);
    }

    /* Grabs a partial wakelock that times out after 180 seconds */
    private static void acquireWakeLock(Context context) {
        synchronized (lock) {
            PowerManager powerManager =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                try {
                    // The lock is created once and then reused. With reference counting off, a
                    // single release frees it no matter how many acquires came before.
                    if (wakeLock == null) {
                        wakeLock =
                            powerManager.newWakeLock(
                                PowerManager.PARTIAL_WAKE_LOCK,
                                context.getPackageName() + "::UnenrollmentService");

                        wakeLock.setReferenceCounted(false);
                    } else {
                        // A lock still held from an earlier start is released first, so each call
                        // restarts the 180000 ms timeout. For example, a second start at 100 s
                        // keeps the device awake until about 280 s.
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                    }
                    wakeLock.acquire(180000);
                } catch (Exception e) {
                    // Unable to acquire wakelock
                }
            }
        }
    }

    /**
     * wakeLock is set to null only if it was still held. A lock whose timeout already ran out
     * stays in the field and is reused by the next acquire.
     */
    private static void releaseWakeLock() {
        synchronized (lock) {
            try {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                    wakeLock = null;
                }
            } catch (Exception e) {
                final String message =
                    e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                Log.e("UnenrollmentService", message);
            }
        }
    }

    @Override
    public void onCreate() {
        // Both branches post the same notification with the same id. Android 14 and later also
        // need a type, and system exempted is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Notification notification =
                NotificationHelper.buildServiceNotification(this, getString(StringIds.unenrollmentNotificationText));

            startForeground(
                109,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        } else {
            Notification notification =
                NotificationHelper.buildServiceNotification(this, getString(StringIds.unenrollmentNotificationText));
            startForeground(109, notification);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the lock taken in startUnenrollmentForCommand once the service stops.
        releaseWakeLock();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The notification is reposted on every start with the same id, replacing the one from
        // onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Notification notification =
                NotificationHelper.buildServiceNotification(this, getString(StringIds.unenrollmentNotificationText));
            startForeground(
                109,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        } else {
            Notification notification =
                NotificationHelper.buildServiceNotification(this, getString(StringIds.unenrollmentNotificationText));
            startForeground(109, notification);
        }

        // A null intent returns here without starting unenrollment, and asks the system not to
        // restart the service.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        // The flag is set before any work so a repeated intent to this instance is ignored. It is
        // never reset, so another unenrollment needs a new service instance.
        if (!unenrollStarted) {
            unenrollStarted = true;
            final String commandUuid = intent.getStringExtra("commandUuid");

            try {
                DevicePolicyManager devicePolicyManager =
                    (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

                final boolean hasPolicyControl = DevicePolicyUtils.isDeviceOrProfileOwner(this, devicePolicyManager);
                final AccountManager accountManager = AccountManager.get(getApplicationContext());
                // Work accounts are looked for only when the app is device or profile owner;
                // otherwise the profile task is scheduled directly.
                boolean hasMgpAccount =
                    hasPolicyControl
                        && accountManager.getAccountsByType("com.google.work").length > 0;

                // Remove the MGP accounts before removing the profile.
                if (hasPolicyControl && hasMgpAccount) {
                    // Account management for the work account type is enabled first, since a
                    // policy disabling it could block the removal that follows.
                    final ComponentName name = PolicyAdminReceiver.getComponentName(this);
                    // Enable removal of MGP accounts.
                    devicePolicyManager.setAccountManagementDisabled(
                        name, "com.google.work", false);

                    // Removal finishes asynchronously: the profile is removed only from onSuccess,
                    // so unenrollment waits until the accounts are gone.
                    DpcSupportClient client = new DpcSupportClient(this, name);
                    client.removeAllAndroidForWorkAccounts(
                        new RemoveAccountCallback() {
                            @Override
                            public void onSuccess() {
                                removeProfile(UnenrollmentService.this, commandUuid);
                            }

                            @Override
                            public void onFailure(RemoveAccountCallback.RemoveAccountError error) {
                                // On failure the profile is left in place. Without a command id
                                // nothing is reported and the service is stopped.
                                if (commandUuid != null) {
                                    // The message carries the callback's error text, and the
                                    // profile is left in place.
                                    String errorMessage =
                                        "Failed to remove MGP account. Error message: " + error.toString();
                                    reportFailure(UnenrollmentService.this, commandUuid, errorMessage);
                                } else {
                                    UnenrollmentService.this.stopSelf();
                                }
                            }
                        });
                } else {
                    // There is no need to remove the MGP accounts so go ahead and remove the profile.
                    scheduleProfileRemoval(commandUuid);
                }
            } catch (Exception e) {
                // This catches any exception raised while setting up account removal or
                // scheduling. For example, a NullPointerException with no message gives
                // "Unenrollment failed. Error message: NullPointerException".
                String errorMessage = "Unenrollment failed. Error message: ";
                errorMessage +=
                    e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                // Report the failure without removing the profile.
                if (commandUuid != null) {
                    sendErrorReport(commandUuid, errorMessage);
                } else {
                    stopSelf();
                }
            }
        }

        // On redelivery a fresh instance gets the same intent, and since its unenrollStarted
        // starts false, it runs unenrollment again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not supported
        return null;
    }
}
