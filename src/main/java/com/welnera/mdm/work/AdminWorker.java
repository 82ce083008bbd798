/*
 * Runs device-management actions in the background through WorkManager. The static helpers
 * dispatchAction and enqueueFcmToken pack an action string and its arguments into Data and append
 * a request to one unique chain. doWork reads the action back and routes it to the matching
 * handler. Handlers share state only through the app's stores: ManagedAppStore app records,
 * ConfigurationStore restrictions, SharedPreferences files and DevicePolicyManager user
 * restrictions. While device admin is active, refreshDeviceStatus always reschedules periodic
 * maintenance; only after an app update does it migrate stored settings and run syncDevicePolicy.
 */
package com.welnera.mdm.work;

import app.common.CommonUtils;
import app.common.DeviceInfo;
import app.common.EnrollmentConfig;
import app.common.LegacyGcmHelper;
import app.common.NotificationHelper;
import app.common.NotificationSync;
import app.common.PhoneNumberStore;
import app.common.CryptoUtils;
import app.common.PreferenceStore;
import app.common.TimeUtils;
import app.common.WorkScheduler;
import app.common.AppListPolicy;

import app.config.DevicePolicyHelper;
import app.config.LostModeController;
import app.config.DevicePolicyUtils;

import app.config2.AppManifest;
import app.config2.ConfigurationStore;
import app.config2.ManagedAppStore;
import app.config2.RestrictionsConfig;

import device.info.SimInfo2;

import app.network.EnrollmentSettings;
import app.network.HttpClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.apps.work.dpcsupport.RestrictionsProxyInstaller;
import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.services.LocationService;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs the action stored under "com.welnera.mdm.ACTION". Every request is appended to one
 * unique chain named TAG, so actions run one at a time in enqueue order.
 */
public class AdminWorker extends Worker {
    /**
     * Serves as both the log tag and the unique work name, so every enqueueWork call lands in the
     * same sequential chain.
     */
    public static final String TAG = AdminWorker.class.getSimpleName();

    public AdminWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Handles a package-removed event. It does nothing unless enrollment status is 2. It drops the
     * app record only if the package is really gone, and it may re-apply the uninstall block.
     */
    private void updatePackageState(String packageName) {
        Context context = getApplicationContext();
        if (PreferenceStore.getEnrollmentStatus(context) != 2) return;

        ManagedAppStore appDb = new ManagedAppStore(context);
        AppManifest app = appDb.getByPackageName(packageName);
        // A record is deleted only when the store knows the package and the package manager no
        // longer reports it installed. A replace that leaves the package present therefore keeps
        // its record.
        final boolean isAppRemoved = app != null && isPackageRemovable(context, packageName);
        if (isAppRemoved) {
            appDb.deleteByPackageName(app.getId());
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welnera.mdm.PACKAGE_INSTALLATION_STATUS"));

            if (app.getInstallStatus() == 2) {
                // Block uninstalling once no app is pending removal.
                ConfigurationStore configDb = new ConfigurationStore(context);
                RestrictionsConfig rs = configDb.getRestrictions();
                // getAll is read after the delete above, so the removed app no longer counts
                // toward the state-4 check. The restriction is added only when the policy forbids
                // removing apps and the device or profile owner can set it.
                if (rs != null && !rs.isAllowRemovingApps() && hasNoUninstallBlock(appDb.getAll())) {
                    DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);
                    if (DevicePolicyUtils.isDeviceOrProfileOwner(context, dpm)) {
                        ComponentName adminComponent = PolicyAdminReceiver.getComponentName(context);
                        dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_UNINSTALL_APPS);
                    }
                }
            }
        }

        // Runs whether or not a record matched, so undeployed entries for the package are cleared
        // on every removal event.
        appDb.deleteUndeployed(packageName);

        // Sent on every call that passes the enrollment check, even when nothing was deleted.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welnera.mdm.ACTION_PROFILE_STATUS_UPDATED"));
    }

    /**
     * Refreshes the client's own state. Everything is skipped while device admin is inactive.
     */
    private void refreshDeviceStatus() {
        Context context = getApplicationContext();

        if (DevicePolicyUtils.isDeviceAdminActive(context)) {

            long appVersion = CommonUtils.getAppVersionCode(context);
            long oldAppVersion = PreferenceStore.getAppVersion(context);
            // Example: stored 0 and current 4084800 only records the new version, with no
            // migration or policy sync on that run. An equal or lower current version takes
            // neither branch.
            if (oldAppVersion == 0) {
                // Version is zero on app first start.
                PreferenceStore.setAppVersion(context, appVersion);
            } else if (appVersion > oldAppVersion) {

                // Migrate legacy enrollment settings.
                boolean granted = context.getSharedPreferences("EnrollmmentSettings", Context.MODE_PRIVATE)
                        .getBoolean("LocationTrackingApproved", false);
                // The flag is copied into PreferenceStore before the old key is removed. commit
                // writes synchronously, so the removal is on disk before the worker moves on.
                if (granted) {
                    PreferenceStore.setLocationTrackingApproved(context, true);
                    context.getSharedPreferences("EnrollmmentSettings", Context.MODE_PRIVATE)
                            .edit()
                            .remove("LocationTrackingApproved")
                            .commit();
                }

                SharedPreferences systemState = context.getSharedPreferences("SystemState", Context.MODE_PRIVATE);
                // granted is the legacy flag read above. This path needs the dialog to have been
                // shown while that flag was unset.
                if (oldAppVersion == 4084700 || oldAppVersion == 4084701) {
                    // When updating from these versions, check whether the user has granted location access.

                    if (systemState.getBoolean("locationPermissionDialogShown", false)
                            && !granted) {

                        boolean hasAccess = true;
                        Location location = LocationService.getCachedLocation(context);
                        // Access counts only with a cached location no older than 24 * 84 hours
                        // and no lost-mode key in device-protected storage. Any other case resets
                        // locationPermissionDialogShown to false.
                        if (location == null || TimeUtils.hoursBetween(System.currentTimeMillis(), location.getTime()) > 24 * 84) {
                            hasAccess = false;
                        } else {
                            // Below Android N there is no device-protected storage, so the normal
                            // context's preferences are read instead.
                            Context dpsContext = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.createDeviceProtectedStorageContext() : context;
                            SharedPreferences prefs = dpsContext.getSharedPreferences("lostModeSettings", Context.MODE_PRIVATE);
                            if (prefs.contains("lostModeEnabled")) {
                                hasAccess = false;
                            }
                        }

                        if (hasAccess) {
                            PreferenceStore.setLocationTrackingApproved(context, true);
                            context.getSharedPreferences("EnrollmmentSettings", Context.MODE_PRIVATE)
                                    .edit()
                                    .remove("LocationTrackingApproved")
                                    .commit();
                        } else {
                            systemState.edit()
                                    .putBoolean("locationPermissionDialogShown", false)
                                    .commit();
                        }
                    }
                }

                // App updated.
                PreferenceStore.setAppVersion(context, appVersion);

                // Policy sync runs only on an actual version increase, and only after the new
                // version has been stored.
                syncDevicePolicy();
            }

            // Schedule background work
            scheduleSystemMaintenance(context);


            // Device-protected storage exists from API 24. Preferences written there can be read
            // before the user first unlocks the device.
            if (Build.VERSION.SDK_INT >= 24) {
                // Store registration parameters in device protected storage.
                final String url = CommonUtils.getRegistrationUrl(context);
                Context dpsContext = context.createDeviceProtectedStorageContext();
                dpsContext.getSharedPreferences("RegistrationParameters", Context.MODE_PRIVATE)
                        .edit()
                        .putString("Url", url)
                        .commit();
            }

            // The client's own record is always set to state 3 and mandatory. Its version fields
            // are rewritten only when the stored code differs and package info can be read.
            ManagedAppStore appDb = new ManagedAppStore(getApplicationContext());
            AppManifest app = appDb.getByPackageName(context.getPackageName());
            if (app != null) {
                app.setState(3);
                app.setMandatory(true);

                if (app.getVersionCode() != appVersion) {
                    PackageInfo packageInfo = CommonUtils.getPackageInfoOrNull(context, context.getPackageName(), false);
                    if (packageInfo != null) {
                        app.setVersionCode(appVersion);
                        app.setVersion(packageInfo.versionName);
                    }
                }

                appDb.update(app);
            }
        }
    }

    /**
     * Returns false as soon as any record is active. An empty list yields true.
     */
    private boolean hasNoInstallBlock(List<AppManifest> apps) {
        for (AppManifest app : apps) {
            if (app.isActive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when no record is in state 4. An empty list also yields true.
     */
    private boolean hasNoUninstallBlock(List<AppManifest> apps) {
        for (AppManifest app : apps) {
            if (app.getState() == 4) {
                return false;
            }
        }
        return true;
    }

    /**
     * CANCEL_AND_REENQUEUE replaces any existing "systemMaintenance" schedule. Each call therefore
     * restarts the 60-minute period, with a 10-second first delay and a network requirement.
     * Exceptions from WorkManager are swallowed.
     */
    private void scheduleSystemMaintenance(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest.Builder request = new PeriodicWorkRequest.Builder(
                SystemMaintenanceWorker.class, 60, TimeUnit.MINUTES);
        request.setInitialDelay(10, TimeUnit.SECONDS);
        request.setConstraints(constraints);

        try {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("systemMaintenance",
                    ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, request.build());
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes a package. When LostModeController is active it uninstalls directly; otherwise it
     * launches the system uninstall screen. An empty or null name returns at once.
     */
    private void uninstallPackage(String packageName) {
        if (TextUtils.isEmpty(packageName)) return;

        Context context = getApplicationContext();

        if (DeviceInfo.isSonyDevice()) {
            // On Sony devices, also add the package to the app list policy.
            AppListPolicy appListPolicy = new AppListPolicy(context);
            // The package is added only when isAppBlockedInList5 returns false.
            if (!appListPolicy.isAppBlockedInList5()) {
                appListPolicy.addAppToList5(packageName);
            }
        }

        LostModeController lostModeController = LostModeController.create(context, PolicyAdminReceiver.getComponentName(context));
        ManagedAppStore appDb = new ManagedAppStore(context);
        AppManifest app = appDb.getByPackageName(packageName);

        // A result of 0 deletes the record. Any other result keeps the record and sets it to state
        // 4. Exceptions are logged and not rethrown, so the action still ends normally.
        if (lostModeController.isActive()) {
            try {
                int result = lostModeController.uninstallApp(packageName);
                if (app != null) {
                    if (result == 0) {
                        appDb.deleteByPackageName(app.getId());
                    } else if (result == 3) {
                        app.setState(4);
                        appDb.update(app);
                    } else {
                        app.setState(4);
                        appDb.update(app);
                    }

                    // Cancels the notification posted with the package name as tag and id 0.
                    NotificationManagerCompat.from(context).cancel(packageName, 0);

                    if (app.isEnabled()) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welnera.mdm.PACKAGE_INSTALLATION_STATUS"));
                    }
                }
            } catch (Exception e) {
                String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                android.util.Log.e(TAG, message);
            }
        } else {
            // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK. The
            // record is set to state 0 right after the screen is launched, without waiting for the
            // user's choice.
            Uri packageUri = Uri.parse("package:" + packageName);
            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(packageUri);
            context.startActivity(intent);

            if (app != null) {
                app.setState(0);
                appDb.update(app);
            }

            NotificationManagerCompat.from(context).cancel(packageName, 0);
        }
    }

    /**
     * Queues the token on the shared chain; doWork hands it to storeFirebaseToken.
     */
    public static void enqueueFcmToken(Context context, String token) {
        Data data = new Data.Builder()
                .putString("com.welnera.mdm.ACTION", "com.welnera.mdm.ACTION_CHECKIN_FCM_TOKEN")
                .putString("firebaseToken", token)
                .build();

        enqueueWork(context, data);
    }

    /**
     * Uploads the password-reset token. On HTTP 200 it marks passwordTokenOnServer. Any other
     * status hands the token to UnlockTokenWorker, which runs after 10 seconds once a network is
     * connected. Under KEEP, an already-queued "checkInUnlockToken" request stays and the newer
     * token is dropped.
     */
    private void uploadUnlockToken(String token) {
        if (token == null) return;

        Context context = getApplicationContext();
        HttpClient client = new HttpClient(CommonUtils.getRegistrationUrl(context));
        if (client.uploadPasswordToken(DeviceInfo.getDeviceId(context), token).getStatusCode() == HttpURLConnection.HTTP_OK) {
            context.getSharedPreferences("SystemState", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("passwordTokenOnServer", true)
                    .commit();
        } else {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            Data data = new Data.Builder()
                    .putString("unlockToken", token)
                    .build();

            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UnlockTokenWorker.class)
                    .setInitialDelay(10, TimeUnit.SECONDS)
                    .setConstraints(constraints)
                    .setInputData(data)
                    .build();

            WorkManager.getInstance(context).enqueueUniqueWork("checkInUnlockToken", ExistingWorkPolicy.KEEP, request);
        }
    }

    /**
     * Null or empty tokens are ignored and nothing is saved.
     */
    private void storeFirebaseToken(String firebaseToken) {
        if (!TextUtils.isEmpty(firebaseToken)) {
            EnrollmentSettings.saveFirebaseToken(getApplicationContext(), firebaseToken);
        }
    }

    /**
     * APPEND_OR_REPLACE adds the request after the chain's current tail. If earlier work in the
     * chain failed or was cancelled, a new chain starts instead of inheriting that state.
     */
    private static void enqueueWork(Context context, Data data) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AdminWorker.class)
                .setInputData(data)
                .build();

        WorkManager.getInstance(context).enqueueUniqueWork(TAG, ExistingWorkPolicy.APPEND_OR_REPLACE, request);
    }

    /**
     * Copies the Bundle into Data. Parcelable values become bytes through parcelToBytes, and other
     * values are put as they are. A value that fails to convert is logged and left out. If
     * building Data throws, for example on an unsupported value type or an oversized payload,
     * nothing is enqueued.
     */
    public static void dispatchAction(Context context, String action, Bundle data) {
        Map<String, Object> values = new HashMap<>();
        values.put("com.welnera.mdm.ACTION", action);

        if (data != null) {
            for (String key : data.keySet()) {
                Object value = data.get(key);
                if (value instanceof Parcelable) {
                    try {
                        values.put(key, CommonUtils.parcelToBytes((Parcelable) value));
                    } catch (Exception e) {
                        String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                        android.util.Log.e(TAG, message);
                    }
                } else {
                    values.put(key, value);
                }
            }
        }

        try {
            Data input = new Data.Builder().putAll(values).build();
            enqueueWork(context, input);
        } catch (Exception e) {
            String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            android.util.Log.e(TAG, message);
        }
    }

    /**
     * Re-applies setup after an app update, in this order: GCM/FCM registration, phone number
     * storage, notification channels, the reset token and device-owner permission grants, and
     * finally a notification sync if one is flagged.
     */
    private void syncDevicePolicy() {
        Context context = getApplicationContext();

        // Setup GCM
        NotificationSync notificationSync = NotificationSync.getInstance(context);
        SharedPreferences gcmPrefs = context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
        String regId = gcmPrefs.getString("regId", null);
        // With a stored regId, the token is queued again only if it is not yet on the server.
        // Token type 0 also schedules FCM registration when that is supported. Without a regId, a
        // new registration starts.
        if (regId != null && !regId.isEmpty()) {
            boolean onServer = gcmPrefs.getBoolean("onServer", false);
            if (!onServer) {
                enqueueFcmToken(context, regId);
            }
            int registrationType = gcmPrefs.getInt("tokenType", 0);
            if (registrationType == 0 && LegacyGcmHelper.isRegistrationSupported(context)) {
                WorkScheduler.scheduleFcmRegistration(context);
            }
        } else {
            LegacyGcmHelper.registerDevice(context);
        }

        // Store phone number.
        SimInfo2 simData = PreferenceStore.loadSimData(context);
        // The number is saved only when the stored SIM data has a non-empty phone number.
        if (simData != null && !TextUtils.isEmpty(simData.getPhoneNumber())) {
            PhoneNumberStore.savePhoneNumber(context, simData.getSimSerialNumber(), simData.getPhoneNumber());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.createChannels(context);
        }

        SharedPreferences systemPrefs = context.getSharedPreferences("SystemState", Context.MODE_PRIVATE);

        // Password reset token
        DevicePolicyHelper dph = DevicePolicyHelper.create(context);
        // A new token is generated only until one is confirmed on the server. If the token is set
        // but not yet active, notificationSync is marked running, so the sync at the end of this
        // method runs.
        if (dph.isResetTokenSupported() && !systemPrefs.getBoolean("passwordTokenOnServer", false)) {
            try {
                byte[] token = CryptoUtils.generateRandomBytes();
                boolean success = dph.setResetToken(token);
                if (success) {
                    if (dph.isResetTokenActive()) {
                        // Base64.DEFAULT wraps lines and ends with a newline.
                        uploadUnlockToken(Base64.encodeToString(token, Base64.DEFAULT));
                    } else {
                        notificationSync.setRunning(true);
                    }
                }
            } catch (Exception e) {
                String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                android.util.Log.e(TAG, message);
            }
        }

        DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);
        // Permission grants need device-owner rights, so a profile owner skips this whole block.
        if (DevicePolicyUtils.isDeviceOwner(context, dpm)) {
            ComponentName adminComponent = PolicyAdminReceiver.getComponentName(context);
            EnrollmentConfig enrollmentConfig = PreferenceStore.loadEnrollmentSettings(context);
            String packageName = context.getPackageName();

            if (!TextUtils.isEmpty(enrollmentConfig.getEnrollPolicy())) {
                new RestrictionsProxyInstaller(context, adminComponent).enable();
            }

            if (enrollmentConfig.isPrivacyLocationTracking()) {
                // Fine location is granted silently only when location tracking is on and no user
                // prompt is configured.
                if (!enrollmentConfig.isPrivacyLocationPrompt()) {
                    dpm.setPermissionGrantState(adminComponent, packageName,
                            Manifest.permission.ACCESS_FINE_LOCATION, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                }
            }

            dpm.setPermissionGrantState(adminComponent, packageName,
                    Manifest.permission.READ_PHONE_STATE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            dpm.setPermissionGrantState(adminComponent, packageName,
                    Manifest.permission.GET_ACCOUNTS, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            // Each later permission exists only from the API level checked, so older releases skip
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                dpm.setPermissionGrantState(adminComponent, packageName,
                        Manifest.permission.READ_PHONE_NUMBERS, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                dpm.setPermissionGrantState(adminComponent, packageName,
                        Manifest.permission.BLUETOOTH_CONNECT, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                dpm.setPermissionGrantState(adminComponent, packageName,
                        Manifest.permission.POST_NOTIFICATIONS, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            }
        }

        if (notificationSync.isRunning()) {
            notificationSync.syncNotifications();
        }
    }

    /**
     * Determines whether the given package is no longer installed.
     *
     * @param context     The context.
     * @param packageName The package name.
     * @return false if the package is still installed, otherwise true.
     */
    private boolean isPackageRemovable(Context context, String packageName) {
        // A package counts as present only when both infos exist and FLAG_INSTALLED is set.
        // Missing package info counts as removable.
        PackageInfo packageInfo = CommonUtils.getPackageInfoOrNull(context, packageName, true);
        if (packageInfo != null && packageInfo.applicationInfo != null) {
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Handles an install or replace event. A record with install status 2 in state 4 returns
     * early, and no post-install work is queued for it.
     */
    private void installPackage(String packageName, boolean replacing) {
        Context context = getApplicationContext();

        ManagedAppStore appDb = new ManagedAppStore(context);
        AppManifest app = appDb.getByPackageName(packageName);
        if (app != null) {
            if (app.getInstallStatus() == 2
                    && app.getState() == 4) {
                return;
            }
        }

        // The client's own package skips the record changes below but still reaches
        // PostInstallationWorker.
        if (app != null && !context.getPackageName().equals(packageName)) {
            app.setMandatory(true);
            app.setState(3);
            appDb.update(app);

            if (app.isEnabled()) {
                OptionalConfigurationWorker.sendAppStatus(context, app.getId(),
                        "Managed");

                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welnera.mdm.PACKAGE_INSTALLATION_STATUS"));
            }

            // Deletes the downloaded APK named after the record id; for example, id 42 deletes
            // "42.apk" in the downloads folder.
            File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (externalFilesDir != null) {
                CommonUtils.deleteFile(externalFilesDir, app.getId() + ".apk");
            }

            if (2 == app.getInstallStatus()) {
                // Prevent installation of further apps.

                ConfigurationStore configDb = new ConfigurationStore(context);
                RestrictionsConfig rs = configDb.getRestrictions();
                // getAll is read after the update above, so this record's new state takes part in
                // the active check.
                if (rs != null && !rs.isAllowInstallingApps() && hasNoInstallBlock(appDb.getAll())) {
                    DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);
                    if (DevicePolicyUtils.isDeviceOrProfileOwner(context, dpm)) {
                        ComponentName adminComponent = PolicyAdminReceiver.getComponentName(context);
                        dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_INSTALL_APPS);
                    }
                }
            }
        }

        // Runs for every event that passed the early return, including the client itself and
        // packages with no record.
        PostInstallationWorker.enqueue(context, packageName, replacing);
    }

    /**
     * Unknown or missing actions fall through. Every path, including caught exceptions, returns
     * success, so a failing action never blocks later requests in the shared chain and is never
     * retried.
     */
    @Override
    public Result doWork() {
        try {
            Data data = getInputData();
            String action = data.getString("com.welnera.mdm.ACTION");
            if (action != null) {
                Context context = getApplicationContext();
                switch (action) {
                    case "com.welnera.mdm.MANAGE_APP_INSTALLATION": {
                        String packageName = data.getString("com.welnera.mdm.PackageName");
                        boolean replacing = data.getBoolean("com.welnera.mdm.PackageReplaced", false);
                        // A missing package name skips the handler. UNINSTALL_APP passes null on,
                        // and uninstallPackage returns early for it.
                        if (packageName != null) {
                            installPackage(packageName, replacing);
                        }
                        break;
                    }
                    case "com.welnera.mdm.MANAGE_APP_UNINSTALLATION": {
                        String packageName = data.getString("com.welnera.mdm.PackageName");
                        if (packageName != null) {
                            updatePackageState(packageName);
                        }
                        break;
                    }
                    case "com.welnera.mdm.UNINSTALL_APP": {
                        uninstallPackage(data.getString("com.welnera.mdm.PackageName"));
                        break;
                    }
                    case "com.welnera.mdm.MANAGE_CLIENT_UPDATE": {
                        // Update status of the client
                        refreshDeviceStatus();
                        break;
                    }
                    case "com.welnera.mdm.ADD_DEVICE_LOCKDOWN": {
                        DevicePolicyUtils.applyProfileLockdown(context, true);
                        break;
                    }
                    case "com.welnera.mdm.ACTION_CHECKIN_FCM_TOKEN": {
                        String firebaseToken = data.getString("firebaseToken");
                        storeFirebaseToken(firebaseToken);
                        break;
                    }
                }
            }
            return Result.success();
        } catch (Exception e) {
            String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            android.util.Log.e(TAG, message);
        }

        return Result.success();
    }
}
