package com.welnera.mdm.work;

import app.common.CommonUtils;
import app.common.DeviceInfo;
import app.common.EnrollmentConfig;
import app.common.LegacyGcmHelper;
import app.common.NotificationSync;
import app.common.PermissionHelper;
import app.common.PolicyUtils;
import app.common.PreferenceStore;
import app.common.TimeUtils;
import app.common.WakeLockManager;

import app.config.DevicePolicyUtils;

import app.config2.AppManifest;
import app.config2.ManagedAppStore;

import device.info.CurrentUser;
import device.info.PayloadDecoder;

import app.network.HttpClient;
import app.network.HttpResponse;
import network.ServerSync;

import com.google.android.gms.tasks.Tasks;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.services.LocationService;
import com.welnera.mdm.ui.LocationPromptActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONException;

/**
 * Periodic maintenance. The steps in runMaintenance run in a fixed order, and any uncaught
 * exception stops the remaining steps and fails the run.
 */
public class SystemMaintenanceWorker extends Worker {

    /**
     * Constructor.
     *
     * @param context the application context.
     * @param params  the worker parameters.
     */
    public SystemMaintenanceWorker(@NonNull Context context, @NonNull WorkerParameters params) {

        super(context, params);
    }

    /**
     * Triggers downloads cache cleanup, if the downloads-folder contains more
     * than a specified number of files.
     *
     * @param context the application context.
     */
    private void triggerCacheCleanupIfNeeded(Context context) {

        // get the path of the downloads-folder
        File downloadsDirectory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when shared storage is unavailable. listFiles returns
        // null when the path is not a readable directory.
        if (downloadsDirectory == null) {
            return;
        }
        try {
            // get an array of all files in the downloads-folder
            File[] files = downloadsDirectory.listFiles();
            if (files == null) {
                return;
            }
            // clean up the cache if the downloads-folder contains more than a specified number of files
            if (files.length > 3) {
                // Cleanup starts at four or more entries; three or fewer are left alone.
                CacheManagementWorker.enqueueCacheCleanup(context);
            }
        } catch (Exception e) {
            // ignore this exception
        }
    }

    /**
     * Runs system maintenance.
     *
     * @param context the application context.
     */
    private void runMaintenance(Context context) {

        // load the registration parameters
        device.info.EnrollmentConfig registrationParameters = PreferenceStore.loadRegistrationParameters(context);

        // cancel if the device is not enrolled
        if (registrationParameters.getStatus() == 0
                || registrationParameters.getStatus() == 3) {
            // Status 0 or 3 stops the run before any network request is made.
            return;
        }

        // verify the server URL
        if (!isValidUrl(registrationParameters.getServerUrl())) {
            // try to refresh the server URL before giving up
            if (!refreshServerSettings(context, registrationParameters)) {
                // An unparsable server URL gets one refresh attempt through the fixed system
                // endpoint. If that attempt fails, nothing else runs in this cycle.
                return;
            }
        }

        // store the server URL (for direct-boot access)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Device-protected storage (API 24+) is readable before the first unlock. commit
            // writes synchronously, so the value is on disk before the next step.
            context.createDeviceProtectedStorageContext().getSharedPreferences(
                    "RegistrationParameters", Context.MODE_PRIVATE).edit().putString(
                    "Url", CommonUtils.getRegistrationUrl(context)).commit();
        }

        // cancel if the enrollment is not completed
        if (registrationParameters.getStatus() == 1
                || !registrationParameters.isCheckedIn()) {
            // Everything below needs a completed enrollment. Status 1 or an unenrolled flag is
            // reported to the server and stops the run.
            ServerSync.reportNotEnrolled(context);
            return;
        }

        // process pending commands
        ServerCommandWorker.enqueue(context);

        // apply location tracking policy
        applyLocationPolicy(context, registrationParameters);

        // synchronise the profile name
        syncProfileName(context);

        // update the FCM-token, if supported
        if (LegacyGcmHelper.isRegistrationSupported(context)) {
            refreshFcmToken(context);
        }

        // expire installations that have been pending for 30 minutes or more
        expireOldInstallations(context);

        // trigger cache cleanup, if necessary
        triggerCacheCleanupIfNeeded(context);

        // check whether a wake lock is needed to send location updates
        if (!WakeLockManager.needsWakeLock(context)) {
            // Without a wake lock requirement, no location work is done in this run.
            return;
        }

        // send location updates, if tracking is enabled
        EnrollmentConfig enrollmentSettings = PreferenceStore.loadEnrollmentSettings(context);
        // && binds tighter than ||. The run stops if tracking is off, if a prompt is required and
        // the user has not approved, or if the fine-location permission cannot be ensured.
        if (!enrollmentSettings.isPrivacyLocationTracking()
                || enrollmentSettings.isPrivacyLocationPrompt() && !PreferenceStore.isLocationTrackingApproved(context)
                || !PermissionHelper.ensurePermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        // synchronise the notifications, if the location settings require it
        if (DevicePolicyUtils.checkLocationSettings(context)) {
            NotificationSync.getInstance(context).syncNotifications();
        }
        // send location updates
        if (DevicePolicyUtils.isLocationEnabled(context)) {
            Intent locationUpdateIntent = new Intent(context, LocationService.class);
            WakeLockManager.startWithWakeLock(context, locationUpdateIntent);
        }
    }

    /**
     * Expires installations that have been pending for 30 minutes or more.
     *
     * @param context the application context.
     */
    private void expireOldInstallations(Context context) {

        ManagedAppStore managedAppStore = new ManagedAppStore(context);
        // Compared against each manifest's last-updated time in milliseconds. Entries 30 or more
        // minutes old get state 5, and one broadcast is sent per expired entry.
        long currentTime = Calendar.getInstance().getTimeInMillis();

        for (AppManifest manifest : managedAppStore.getPending()) {
            if (TimeUtils.minutesBetween(currentTime, manifest.getLastUpdated()) >= 30) {
                manifest.setState(5);
                managedAppStore.update(manifest);

                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent("com.welnera.mdm.PACKAGE_INSTALLATION_STATUS"));
            }
        }
    }

    /**
     * Refreshes the server settings.
     * Returns true, if the server URL could be refreshed.
     *
     * @param context                the application context.
     * @param registrationParameters the registration parameters.
     */
    private boolean refreshServerSettings(Context context, device.info.EnrollmentConfig registrationParameters) {

        // sync the system
        HttpClient httpClient = new HttpClient(System.getProperty("mdm.system.url", "https://mdm.provider.example/system/"));
        // Uses the fixed system endpoint with the auth token, not the stored server URL, because
        // that URL may be the invalid one.
        HttpResponse httpResponse = httpClient.fetchServerInfo(registrationParameters.getCustomerId());

        // A non-200 response or a JSON error returns false. Any other exception propagates and
        // fails the whole run.
        if (httpResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
            try {
                // update the server settings
                PayloadDecoder payloadDecoder = new PayloadDecoder(httpResponse.getBody());
                // The decoded payload replaces the stored registration parameters before true is
                // returned.
                registrationParameters.setServerUrl(payloadDecoder.decode());
                PreferenceStore.saveRegistrationParameters(context, registrationParameters);

                return true;

            } catch (JSONException e) {
                String logText = e.getMessage();
                if (logText == null) {
                    logText = e.getClass().getSimpleName();
                }
                Log.e("SystemMaintenanceWorker", logText);
            }
        }

        return false;
    }

    /**
     * Updates the server settings and applies the location tracking policy.
     *
     * @param context                the application context.
     * @param registrationParameters the registration parameters.
     */
    private void applyLocationPolicy(Context context, device.info.EnrollmentConfig registrationParameters) {

        // load the server settings
        HttpClient httpClient = new HttpClient(registrationParameters.getServerUrl());
        HttpResponse httpResponse = httpClient.fetchServerSettings(
                registrationParameters.getCustomerId());

        // When the response is not HTTP 200, the stored settings and all location permissions stay
        // untouched.
        if (HttpURLConnection.HTTP_OK == httpResponse.getStatusCode()) {

            try {
                // update the server settings (maintain the enrollment policy)
                EnrollmentConfig previousEnrollmentSettings
                        = PreferenceStore.loadEnrollmentSettings(context);
                EnrollmentConfig enrollmentSettings = EnrollmentConfig.fromJson(
                        httpResponse.getBody());
                // The locally stored enroll policy always overrides whatever the server response
                // contains.
                enrollmentSettings.setEnrollPolicy(previousEnrollmentSettings.getEnrollPolicy());
                PreferenceStore.saveEnrollmentSettings(context, enrollmentSettings, false);

                // check the privacy settings for location tracking
                boolean locationTracking = enrollmentSettings.isPrivacyLocationTracking();
                boolean promptUser = enrollmentSettings.isPrivacyLocationPrompt();

                // check the user-unenroll setting
                boolean allowUserUnenroll = enrollmentSettings.isEnrollAllowUserUnenroll();
                // Runs before any of the early returns below, so admin removability follows the
                // server on every successful fetch.
                PolicyUtils.setAdminRemovable(context, allowUserUnenroll);

                // check if the user was already prompted for permission
                SharedPreferences sharedPreferences = context.getSharedPreferences(
                        "SystemState", Context.MODE_PRIVATE);
                // Defaults to false, so a device that never recorded the flag takes the prompt
                // path.
                boolean permissionDialogAlreadyShown = sharedPreferences.getBoolean(
                        "locationPermissionDialogShown", false);

                DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);

                if (locationTracking) {
                    if (promptUser) {
                        // prompt the user to allow location tracking
                        if (!permissionDialogAlreadyShown) {
                            // Below Android 10 the device is treated as device owner without
                            // asking the DevicePolicyManager.
                            boolean isDeviceOwner = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                                    || DevicePolicyUtils.isDeviceOwner(context, dpm);

                            // Only a device owner denies the permission and shows the prompt.
                            // Other owners just sync notifications and return.
                            if (isDeviceOwner) {
                                // deny the location permission until the user has approved tracking
                                if (PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                                    PermissionHelper.grantPermission(context,
                                            Manifest.permission.ACCESS_FINE_LOCATION,
                                            DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);
                                }
                                Intent promptIntent = new Intent(context, LocationPromptActivity.class);
                                // NEW_TASK is required to start an activity from a non-activity
                                // context. NO_HISTORY keeps the prompt out of the back stack.
                                promptIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_NO_HISTORY);
                                context.startActivity(promptIntent);
                            }

                            // Returns whether or not the prompt was shown. The tracking decision
                            // waits for a later run.
                            NotificationSync.getInstance(context).syncNotifications();
                            // let the user grant the location permission first
                            return;

                        } else if (!PreferenceStore.isLocationTrackingApproved(context)) {
                            // The dialog was already shown but tracking is not approved, so the
                            // permission is denied while permission control is available.
                            if (PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                                    && PermissionHelper.isPermissionControlAvailable(context, dpm)) {

                                // revoke the location permission
                                PermissionHelper.grantPermission(context,
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);
                                return;
                            }
                        }
                    }
                } else {
                    // With tracking off, a held fine-location permission is denied whenever
                    // permission control is available.
                    if (PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                            && PermissionHelper.isPermissionControlAvailable(context, dpm)) {

                        // revoke the location permission
                        PermissionHelper.grantPermission(context,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);
                        return;
                    }
                }

            } catch (JSONException e) {
                String logText = e.getMessage();
                if (logText == null) {
                    logText = e.getClass().getName();
                }
                Log.e("SystemMaintenanceWorker", logText);
            }
        }
    }

    /**
     * Checks whether the user information has changed on the server
     * and updates the profile name on the device if necessary.
     *
     * @param context the application context.
     */
    private void syncProfileName(Context context) {

        // check the current user status on the MDM server
        HttpClient httpClient = new HttpClient(CommonUtils.getRegistrationUrl(context));
        HttpResponse httpResponse = httpClient.fetchUserInfo(DeviceInfo.getDeviceId(context));

        if (httpResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
            // the current user status is available
            CurrentUser currentUser = CurrentUser.parse(httpResponse.getBody());

            // store the new user status, if it has changed
            if (!currentUser.equals(PreferenceStore.loadUserInfo(context))) {
                // Saved before the ownership check. If the app is neither device nor profile
                // owner, the change is stored anyway and the profile name is not retried for it.
                PreferenceStore.saveUserInfo(context, currentUser);

                // update the profile name, if the app is allowed to
                DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);
                if (DevicePolicyUtils.isDeviceOrProfileOwner(context, dpm)) {
                    ComponentName adminComponentName = PolicyAdminReceiver.getComponentName(context);
                    dpm.setProfileName(adminComponentName, currentUser.getUser());
                }
            }
        }
    }

    /**
     * Updates the FCM-token, if necessary.
     *
     * @param context the application context.
     */
    private void refreshFcmToken(Context context) {

        // load the FCM-token information
        SharedPreferences gcmPreferences = context.getSharedPreferences(
                "com.google.android.gcm", Context.MODE_PRIVATE);
        // A missing timestamp reads as 0, so the first run counts as overdue and fetches a token.
        long validationTime = gcmPreferences.getLong("tokenValidationTime", 0L);

        // perform this maintenance operation periodically
        long currentTime = System.currentTimeMillis();
        // Checked at most once per 24 hours, whatever the last attempt's outcome.
        if (TimeUtils.hoursBetween(currentTime, validationTime) >= 24) {

            String gcmToken = gcmPreferences.getString("regId", "");
            boolean tokenSent = gcmPreferences.getBoolean("onServer", false);

            try {
                // fetch the current FCM-token
                String firebaseToken = Tasks.await(FirebaseMessaging.getInstance().getToken());

                // check if a valid token has been retrieved
                if (!TextUtils.isEmpty(firebaseToken)) {
                    // verify whether the token needs to be sent to the server
                    if (!firebaseToken.equals(gcmToken) ||
                            (!TextUtils.isEmpty(gcmToken) && !tokenSent)) {

                        // update the token on the device and synchronize it with the MDM server
                        gcmPreferences.edit()
                                .putBoolean("onServer", false)
                                .putLong("tokenUpdateTime", currentTime)
                                .putString("regId", firebaseToken)
                                .putInt("tokenType", 1)
                                .commit();

                        ServerSync.sendFcmToken(context, firebaseToken);
                    }
                }
            } catch (Exception e) {
                // ignore the exception, the next run will get another chance
                // to update the FCM-token
            }

            // The validation time advances even when fetching the token failed, so the next
            // attempt waits another 24 hours.
            gcmPreferences.edit()
                    .putLong("tokenValidationTime", currentTime)
                    .commit();
        }
    }

    /**
     * Indicates whether the given URL is valid.
     *
     * @param url the URL to be verified.
     * @return true if the URL is valid.
     */
    private boolean isValidUrl(String url) {

        try {
            // Only syntax and protocol are checked; no connection is made.
            URL urlObject = new URL(url);
            return true;

        } catch (MalformedURLException e) {
            // the URL is malformed
        }

        return false;
    }

    @NonNull
    @Override
    public Worker.Result doWork() {

        // A failing step ends the run as failure, and the steps after it are skipped until the
        // next run.
        try {
            runMaintenance(getApplicationContext());
            return Result.success();

        } catch (Exception e) {
            // task has failed so return the corresponding result
            return Result.failure();
        }
    }
}
