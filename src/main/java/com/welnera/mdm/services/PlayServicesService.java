/*
 * Runs as a foreground service that adds or removes the managed work account through
 * DpcSupportClient, then reports the command result to the server or finishes enrollment.
 * startAccountCreation and startAccountRemoval start it with an action plus the command name and
 * uuid. onStartCommand takes one request at a time and keeps it in currentRequest. Creation runs
 * as a chain: PlayServicesUpdateCallback waits for a working environment,
 * PreviousAccountRemovalCallback clears old work accounts, TokenFetcher asks the server for an
 * enterprise token on the app executor and posts it back to the main thread, and
 * handleEnterpriseToken adds the account. Before the first check-in each creation callback calls
 * applyEnrollmentPolicies; after it, CommandResultReporter reports off the main thread and stops
 * the service.
 */
package com.welnera.mdm.services;

import app.common.CommonUtils;
import app.common.DeviceIdentifiers;
import app.common.DeviceInfo;
import app.common.EnrollmentConfig;
import app.common.LegacyGcmHelper;
import app.common.NotificationHelper;
import app.common.PreferenceStore;
import app.common.WorkScheduler;
import app.config.DevicePolicyUtils;

import app.network.EnrollmentSettings;
import app.network.HttpClient;
import app.network.HttpResponse;

import android.accounts.Account;
import android.app.Application;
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
import android.text.TextUtils;
import android.util.Log;

import com.welnera.mdm.application.MdmApplication;
import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.work.CheckinWorker;
import com.google.android.apps.work.dpcsupport.AddAccountCallback;
import com.google.android.apps.work.dpcsupport.RemoveAccountCallback;
import com.google.android.apps.work.dpcsupport.PlayStoreInstallCallback;
import com.google.android.apps.work.dpcsupport.DpcSupportClient;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PlayServicesService extends Service {

    /**
     * Static so that one wake lock is shared across service instances; it guards both acquire and
     * release.
     */
    private static final Object lock = new Object();
    private static PowerManager.WakeLock wakeLock;
    /**
     * The intent now being handled; handleEnterpriseToken and its callbacks copy its extras for
     * the result report.
     */
    private Intent currentRequest;
    /**
     * While this is true, onStartCommand ignores new intents, so only one request runs at a time.
     */
    private boolean inProgress;

    /**
     * These static accessors let the inner callbacks and TokenFetcher reach private members
     * through an explicit service reference.
     */
    static Intent getCurrentRequest(PlayServicesService service) {
        return service.currentRequest;
    }

    static void handleTokenFor(PlayServicesService service, String token) {
        service.handleEnterpriseToken(token);
    }

    static void finishEnrollment(PlayServicesService service) {
        service.applyEnrollmentPolicies();
    }

    /**
     * A sixty second partial wake lock. A repeat call releases and reacquires it, which restarts
     * the timeout.
     */
    private static void acquireWakeLock(Context context) {
        synchronized (lock) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                try {
                    if (wakeLock == null) {
                        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getPackageName() + "::PlayServicesService");
                        wakeLock.setReferenceCounted(false);
                    } else if (wakeLock.isHeld())
                        wakeLock.release();
                    wakeLock.acquire(60 * 1000L);
                } catch (Exception e) {
                    // Wake lock failures are ignored
                }
            }
        }
    }

    /**
     * Nulls the field after release so the next acquire builds a new lock; onDestroy is the only
     * caller.
     */
    private static void releaseWakeLock() {
        synchronized (lock) {
            try {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                    wakeLock = null;
                }
            } catch (Exception e) {
                Log.e("PlayServicesService", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            }
        }
    }

    /**
     * The command and commandUuid extras travel in the intent to CommandResultReporter, which
     * needs both to report anything.
     */
    public static void startAccountCreation(Context context, String commandUuid) {
        acquireWakeLock(context);
        final Intent startIntent = new Intent(context, PlayServicesService.class);
        startIntent.setAction("com.example.mdm.CREATE_AFW_ACCOUNT");
        startIntent.putExtra("command", "CreateManagedStoreAccount");
        startIntent.putExtra("commandUuid", commandUuid);
        // On API 26 and above startForegroundService requires the immediate startForeground call
        // that onStartCommand makes.
        if (Build.VERSION.SDK_INT >= 26)
            context.startForegroundService(startIntent);
        else
            context.startService(startIntent);
    }

    /**
     * Carries the same extras as creation, and removeManagedStoreAccount reports success or
     * failure with them.
     */
    public static void startAccountRemoval(Context context, String commandUuid) {
        final Intent startIntent = new Intent(context, PlayServicesService.class);
        startIntent.setAction("com.example.mdm.REMOVE_AFW_ACCOUNT");
        startIntent.putExtra("command", "RemoveManagedStoreAccount");
        startIntent.putExtra("commandUuid", commandUuid);
        if (Build.VERSION.SDK_INT >= 26)
            context.startForegroundService(startIntent);
        else
            context.startService(startIntent);
    }

    public boolean getInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseWakeLock();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground is entered before any other work on every start, including redelivered
        // intents.
        if (Build.VERSION.SDK_INT >= 34)
            startForeground(106, NotificationHelper.buildStatusNotification(getApplicationContext()), ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        else
            startForeground(106, NotificationHelper.buildStatusNotification(getApplicationContext()));
        // A null intent has nothing to process, so the service stops.
        if (intent != null) {
            if (!getInProgress()) {
                setInProgress(true);
                currentRequest = intent;
                Bundle bundle;
                if (intent.getExtras() != null) {
                    // Copying the extras lets the callbacks add errorMessage or success without
                    // changing the intent's own extras.
                    bundle = new Bundle(intent.getExtras());
                } else {
                    bundle = new Bundle();
                }
                // An unknown action, or an intent arriving while a request is in progress, does no
                // work but still returns START_REDELIVER_INTENT.
                if ("com.example.mdm.CREATE_AFW_ACCOUNT".equals(intent.getAction())) {
                    createManagedStoreAccount(bundle);
                } else if ("com.example.mdm.REMOVE_AFW_ACCOUNT".equals(intent.getAction())) {
                    removeManagedStoreAccount(bundle);
                }
            }
        } else {
            stopSelf();
        }
        // Redeliver the intent if the service is killed
        return START_REDELIVER_INTENT;
    }

    private void createManagedStoreAccount(final Bundle bundle) {
        Application app = getApplication();
        final ComponentName adminComponentName = PolicyAdminReceiver.getComponentName(app);
        DevicePolicyManager devicePolicyMgr = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        // Account management for the work account type is allowed again so the account can be
        // added. It is disabled again once the account is added or enrollment policies are
        // applied.
        devicePolicyMgr.setAccountManagementDisabled(adminComponentName,
                "com.google.work", false);
        final DpcSupportClient dpcSupportClient = new DpcSupportClient(app, adminComponentName);
        // ensureWorkingEnvironment reports back through PlayServicesUpdateCallback, and onReady
        // continues the chain.
        dpcSupportClient.ensureWorkingEnvironment(new PlayServicesUpdateCallback(this, dpcSupportClient, bundle));
    }

    /**
     * Blocks work account changes again, schedules server command polling and a check-in ten
     * seconds out, and registers the device through LegacyGcmHelper. It then records enrollment
     * status 2, which LockTaskListenerService checks on unlock.
     */
    private void applyEnrollmentPolicies() {
        Context appContext = getApplicationContext();
        final DevicePolicyManager devicePolicyMgr = DevicePolicyUtils.getDevicePolicyManager(appContext);
        ComponentName adminComponentName = PolicyAdminReceiver.getComponentName(appContext);
        devicePolicyMgr.setAccountManagementDisabled(adminComponentName, "com.google.work", true);
        WorkScheduler.scheduleServerCommands(appContext);
        CheckinWorker.enqueueCheckinWork(appContext, true, 10L, TimeUnit.SECONDS);
        LegacyGcmHelper.registerDevice(appContext);
        // Update the enrollment status.
        PreferenceStore.setEnrollmentStatus(appContext, 2, true);
    }

    private void handleEnterpriseToken(final String token) {
        // An empty or null token means TokenFetcher got none. Before the first check-in enrollment
        // finishes anyway; otherwise an error is reported.
        if (TextUtils.isEmpty(token)) {
            if (PreferenceStore.isNotCheckedIn(getApplicationContext())) {
                applyEnrollmentPolicies();
                stopSelf();
                return;
            }
            if (currentRequest != null && currentRequest.getExtras() != null) {
                Bundle bundle = new Bundle(currentRequest.getExtras());
                bundle.putString("errorMessage", "Failed to get enterprise token from server");
                ((MdmApplication) getApplication()).executorService.execute(new CommandResultReporter(this, bundle));
            }
        } else {
            Application app = getApplication();
            final ComponentName adminComponentName = PolicyAdminReceiver.getComponentName(app);
            DpcSupportClient dpcSupportClient = new DpcSupportClient(app, adminComponentName);
            dpcSupportClient.addAndroidForWorkAccount(token, new AddAccountCallback() {
                @Override
                public void onAccountAdded(Account account, String accountRemovalToken) {
                    DevicePolicyManager devicePolicyMgr = (DevicePolicyManager)
                            getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                    // Account management is locked again as soon as the account exists.
                    devicePolicyMgr.setAccountManagementDisabled(PolicyAdminReceiver.getComponentName(getApplicationContext()),
                            "com.google.work", true);
                    if (PreferenceStore.isNotCheckedIn(getApplicationContext())) {
                        // Before the first check-in, enrollment is finished and the service stops
                        // without a command report.
                        PlayServicesService.this.finishEnrollment(PlayServicesService.this);
                        stopSelf();
                        return;
                    }
                    if ((PlayServicesService.this.getCurrentRequest(PlayServicesService.this) != null)
                            && (PlayServicesService.this.getCurrentRequest(PlayServicesService.this).getExtras() != null)) {
                        // Setting success makes CommandResultReporter report a result rather than
                        // an error.
                        Bundle bundle = new Bundle(PlayServicesService.this.getCurrentRequest(PlayServicesService.this).getExtras());
                        bundle.putBoolean("success", true);
                        ((MdmApplication) getApplication()).executorService.execute(new CommandResultReporter(PlayServicesService.this, bundle));
                    }
                }

                @Override
                public void onFailure(AddAccountCallback.AddAccountError error) {
                    if (PreferenceStore.isNotCheckedIn(getApplicationContext())) {
                        PlayServicesService.this.finishEnrollment(PlayServicesService.this);
                        stopSelf();
                        return;
                    }
                    if ((PlayServicesService.this.getCurrentRequest(PlayServicesService.this) != null)
                            && (PlayServicesService.this.getCurrentRequest(PlayServicesService.this).getExtras() != null)) {
                        Bundle bundle = new Bundle(PlayServicesService.this.getCurrentRequest(PlayServicesService.this).getExtras());
                        bundle.putString("errorMessage", "Failed to create account");
                        ((MdmApplication) PlayServicesService.this.getApplication()).executorService.execute(new CommandResultReporter(PlayServicesService.this, bundle));
                    }
                }
            });
        }
    }

    /**
     * Runs on the app executor so reporting stays off the main thread. The service is held weakly
     * so a finished service is not kept alive, and stopSelf runs only if the service is still
     * reachable.
     */
    static class CommandResultReporter implements Runnable
         {

        private final WeakReference<Service> serviceRef;
        private final Bundle resultBundle;
        private final Context appContext;

        CommandResultReporter(Service service, Bundle bundle) {
            serviceRef = new WeakReference<>(service);
            // Copies the bundle so later changes by the caller do not alter what is reported.
            resultBundle = new Bundle(bundle);
            appContext = service.getApplicationContext();
        }

        @Override
        public void run() {
            String commandUuid = resultBundle.getString("commandUuid");
            String command = resultBundle.getString("command");
            // The message defaults to Unknown error when a failure path set none.
            String errorMessage = resultBundle.getString("errorMessage", "Unknown error");
            // Nothing is reported unless both uuid and command are present, but the service is
            // still stopped below.
            if (commandUuid != null && command != null) {
                // success defaults to false, so any bundle without it is reported as an error.
                if (resultBundle.getBoolean("success")) {
                    EnrollmentSettings.reportCommandResult(appContext, commandUuid, command, false);
                } else {
                    EnrollmentSettings.reportCommandError(appContext, commandUuid, errorMessage, false);
                }
            }
            Service service = serviceRef.get();
            if (service != null)
                service.stopSelf();
        }
    }

    class PlayServicesUpdateCallback extends PlayStoreInstallCallback
         {
        final DpcSupportClient client;
        final Bundle bundle;
        final PlayServicesService service;

        PlayServicesUpdateCallback(PlayServicesService s, DpcSupportClient c, Bundle b) {
            service = s;
            client = c;
            bundle = b;
        }

        @Override
        public void onFailure(PlayStoreInstallCallback.PlayStoreInstallError error) {
            // Before the first check-in, enrollment is completed despite the failure.
            if (PreferenceStore.isNotCheckedIn(service.getApplicationContext())) {
                finishEnrollment(service);
                service.stopSelf();
                return;
            }
            // bundle is the copy made in onStartCommand, now carrying the error.
            bundle.putString("errorMessage", "Failed to update Play Services");
            ((MdmApplication) service.getApplication()).executorService.execute(new CommandResultReporter(service, bundle));
        }

        /**
         * Success from the removal step below passes control to PreviousAccountRemovalCallback.
         */
        @Override
        public void onReady() {
            // Remove any existing work accounts before a new one is added
            client.removeAllAndroidForWorkAccounts(new PreviousAccountRemovalCallback(this));
        }
    }

    /**
     * Fetches the enterprise token off the main thread and hands the outcome, a token or null,
     * back through the main handler to handleEnterpriseToken.
     */
    static class TokenFetcher implements Runnable
         {
        private final WeakReference<PlayServicesService> serviceRef;
        private final Context appContext;

        TokenFetcher(PlayServicesService service) {
            appContext = service.getApplicationContext();
            serviceRef = new WeakReference<>(service);
        }

        /**
         * Posting to the main handler runs handleEnterpriseToken and the account add on the main
         * thread. If the service has been collected, the token is dropped.
         */
        private void deliverToken(final String token) {
            ((MdmApplication) appContext).mainHandler.post(() -> {
                PlayServicesService service = serviceRef.get();
                if (service != null)
                    handleTokenFor(service, token);
            });
        }

        @Override
        public void run() {
            DeviceInfo deviceInfo = new DeviceInfo(appContext);
            // When a work account is already present, the server is not asked and null is
            // delivered.
            if (deviceInfo.getWorkAccount() == null) {
                HttpClient httpClient = new HttpClient(CommonUtils.getRegistrationUrl(appContext));
                EnrollmentConfig currentSettings = PreferenceStore.loadEnrollmentSettings(appContext);
                String deviceId = DeviceInfo.getDeviceId(appContext).toUpperCase(Locale.US);
                String serialNumber = DeviceIdentifiers.getSerialNumber(appContext);
                // The enroll policy is fetched only when none is stored. A non-200 reply leaves it
                // empty, and the token request is then skipped.
                if (TextUtils.isEmpty(currentSettings.getEnrollPolicy())) {
                    HttpResponse resp = httpClient.requestRegistration(deviceId, serialNumber);
                    if (resp.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        currentSettings.setEnrollPolicy(resp.getBody());
                    }
                }
                if (!TextUtils.isEmpty(currentSettings.getEnrollPolicy())) {
                    // Request the enterprise token
                    PreferenceStore.saveEnrollmentSettings(appContext, currentSettings, false);
                    // The policy was saved just before this request, so a later run can skip
                    // registration.
                    HttpResponse resp = httpClient.requestEnterpriseToken(deviceId, serialNumber, currentSettings.getEnrollPolicy());
                    if (resp.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        // Hand the token to the service to add the account
                        deliverToken(resp.getBody());
                        return;
                    }
                }
            }
            // Every path that does not return above delivers null, which handleEnterpriseToken
            // treats as failure.
            deliverToken(null);
        }
    }

    /**
     * On success starts the token fetch; on failure finishes enrollment before the first check-in,
     * otherwise reports the error using the update callback's bundle.
     */
    class PreviousAccountRemovalCallback
         extends RemoveAccountCallback {
        final PlayServicesUpdateCallback updateCallback;

        PreviousAccountRemovalCallback(PlayServicesUpdateCallback u) {
            updateCallback = u;
        }

        @Override
        public void onFailure(RemoveAccountCallback.RemoveAccountError error) {
            if (PreferenceStore.isNotCheckedIn(updateCallback.service.getApplicationContext())) {
                finishEnrollment(updateCallback.service);
                updateCallback.service.stopSelf();
                return;
            }
            updateCallback.bundle.putString("errorMessage", "Failed to remove previous account");
            ((MdmApplication) updateCallback.service.getApplication()).executorService.execute(new CommandResultReporter(updateCallback.service, updateCallback.bundle));
        }

        @Override
        public void onSuccess() {
            ((MdmApplication) updateCallback.service.getApplication()).executorService.execute(new TokenFetcher(updateCallback.service));
        }
    }

    /**
     * Removal re-enables account management, removes all work accounts and reports the result
     * either way. Unlike creation, it never calls applyEnrollmentPolicies.
     */
    private void removeManagedStoreAccount(final Bundle bundle) {
        final ComponentName adminComponentName = PolicyAdminReceiver.getComponentName(this);
        DevicePolicyManager devicePolicyMgr = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        devicePolicyMgr.setAccountManagementDisabled(adminComponentName,
                "com.google.work", false);
        DpcSupportClient dpcSupportClient = new DpcSupportClient(this, adminComponentName);
        dpcSupportClient.removeAllAndroidForWorkAccounts(new RemoveAccountCallback() {
            @Override
            public void onFailure(RemoveAccountCallback.RemoveAccountError error) {
                bundle.putString("errorMessage", "Failed to remove account");
                ((MdmApplication) getApplication()).executorService.execute(new CommandResultReporter(PlayServicesService.this, bundle));
            }

            @Override
            public void onSuccess() {
                // With success set, CommandResultReporter reports a result and then stops the
                // service.
                bundle.putBoolean("success", true);
                ((MdmApplication) getApplication()).executorService.execute(new CommandResultReporter(PlayServicesService.this, bundle));
            }

        });
    }
}
