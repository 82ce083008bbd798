/*
 * Runs a sticky foreground service that waits for the user-unlocked broadcast on API 24 and above,
 * then acts on the stored enrollment status. onCreate registers UnlockReceiver and onDestroy
 * unregisters it under the same API check, so the two calls stay paired. On unlock the receiver
 * cancels any pending direct boot alarm. For status 2 it then leaves lost mode and restarts lock
 * task on a background thread before stopping the service; for status 1 it reopens
 * ProvisioningActivity. The lost mode flags come from device protected storage, the same file
 * LostModeService writes on API 24 and above.
 */
package com.welnera.mdm.services;

import app.common.NotificationHelper;
import app.common.PendingIntents;
import app.common.PolicyUtils;
import app.common.PreferenceStore;
import app.config.LostModeSettings;
import app.config.DevicePolicyUtils;
import app.resources.StringIds;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.receivers.DirectBootAlarmReceiver;
import com.welnera.mdm.receivers.DirectBootReceiver;
import com.welnera.mdm.ui.ProvisioningActivity;

public class LockTaskListenerService extends Service {

    /**
     * On API 24 and above this always returns the device protected context, so the unlock thread
     * reads the preferences that LostModeService.saveVolumeState writes.
     */
    private static Context getStorageContext(Context context) {
        return selectDeviceProtectedContext(context);
    }

    // Device protected storage is readable before the user unlocks
    private static Context selectDeviceProtectedContext(Context context) {
        // Below API 24 there is no separate device protected storage, so the given context is
        // returned unchanged.
        Context protectedContext = context;
        if (Build.VERSION.SDK_INT >= 24)
            protectedContext = context.createDeviceProtectedStorageContext();
        return protectedContext;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so bind requests get no binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 24) {
            IntentFilter unlockFilter = new IntentFilter();
            unlockFilter.addAction(Intent.ACTION_USER_UNLOCKED);
            // The receiver is kept in a field so that onDestroy can pass the same instance to
            // unregisterReceiver.
            registerReceiver(this.userUnlockReceiver, unlockFilter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is only registered on API 24 and above
        if (Build.VERSION.SDK_INT >= 24)
            unregisterReceiver(this.userUnlockReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the START action moves the service to the foreground. A null intent, as a sticky
        // restart delivers, or any other action leaves it running in the background with the
        // receiver still registered.
        if (intent != null && "com.welnera.mdm.START".equals(intent.getAction())) {
            // API 34 needs a foreground service type, so the system exempted type is passed there;
            // older releases use the two-argument call.
            if (Build.VERSION.SDK_INT >= 34)
                startForeground(103, NotificationHelper.buildServiceNotification(this, getString(StringIds.lockTaskNotificationText)), ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
            else
                startForeground(103, NotificationHelper.buildServiceNotification(this, getString(StringIds.lockTaskNotificationText)));
        }
        // Let it continue running until it's stopped
        return START_STICKY;
    }

    // Listens for the user unlock event
    final BroadcastReceiver userUnlockReceiver = new UnlockReceiver(this);

    /**
     * Holds an explicit reference to the service so the worker thread can call stopSelf after
     * onReceive has returned.
     */
    class UnlockReceiver
        extends BroadcastReceiver {

        final LockTaskListenerService service;

        UnlockReceiver(LockTaskListenerService s) {
            service = s;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action delivered to this receiver is ignored.
            if (Intent.ACTION_USER_UNLOCKED.equals(intent.getAction())) {
                if (Build.VERSION.SDK_INT >= 24) {
                    // Once the user is unlocked, cancel the pending direct boot alarm
                    final Intent pingServerIntent = new Intent(context, DirectBootAlarmReceiver.class);
                    pingServerIntent.setAction("com.welnera.mdm.action.DB_GET_SERVER_COMMANDS");
                    // FLAG_NO_CREATE returns null instead of creating a PendingIntent when none
                    // matches, so cancel runs only for an alarm that exists. The request code 0
                    // and the action must match the ones used when the alarm was scheduled.
                    PendingIntent pendingIntent = PendingIntents.createBroadcast(context, 0, pingServerIntent, PendingIntent.FLAG_NO_CREATE);
                    if (pendingIntent != null)
                        ((AlarmManager) context.getSystemService(ALARM_SERVICE)).cancel(pendingIntent);
                }
                // Status 2 is the value PlayServicesService.applyEnrollmentPolicies stores. Status
                // 1 reopens provisioning, and any other value does nothing beyond the alarm
                // cancel.
                int enrollmentStatus = PreferenceStore.getEnrollmentStatus(context);
                if (2 == enrollmentStatus) {
                    // goAsync keeps the broadcast open while the thread does preference and policy
                    // work off the main thread. result.finish sits in the finally block so it runs
                    // on every path.
                    final PendingResult result = goAsync();
                    new Thread(() -> {
                        try {
                            // Stop the lost mode sound and leave lost mode now that the user is unlocked
                            if (Build.VERSION.SDK_INT >= 24) {
                                SharedPreferences directBootRestrictions = getStorageContext(context).getSharedPreferences("lostModeSettings", Context.MODE_PRIVATE);
                                if (directBootRestrictions.getBoolean("lostModeSoundEnabled", false)) {
                                    // Stopping LostModeService lets its onDestroy restore the
                                    // saved ring volume and clear the sound flag.
                                    context.stopService(new Intent(context, LostModeService.class));
                                }
                                if (directBootRestrictions.getBoolean("lostModeEnabled", false)) {
                                    // isSupported gates both clearing the message and disabling
                                    // the lock task service, so neither happens when lost mode
                                    // settings are unsupported.
                                    LostModeSettings lostMode = LostModeSettings.create(context, PolicyAdminReceiver.getComponentName(context));
                                    if (lostMode.isSupported()) {
                                        // Clear the lost mode message
                                        lostMode.setMessage(null);
                                        DirectBootReceiver.disableLockTaskService(context);
                                    }
                                }
                            }
                            // Restart lock task when it is configured
                            if (Build.VERSION.SDK_INT >= 28
                                    && DevicePolicyUtils.isDeviceOwner(context)
                                    && PolicyUtils.isLockTaskConfigured(context)
                                    && PolicyUtils.isPasswordCompliant(context))
                                PolicyUtils.startLockTask(context);
                        } catch (Exception e) {
                            // Falls back to the exception's class name when it has no message.
                            Log.e("LockTaskListenerService", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
                        } finally {
                            // The service stops after the unlock work whether that work finished
                            // or threw.
                            service.stopSelf();
                            result.finish();
                        }
                    }).start();
                } else if (1 == enrollmentStatus) {
                    // Continue provisioning
                    Intent notEnrolledIntent = new Intent(context, ProvisioningActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                    // receiver context rather than from an activity.
                    notEnrolledIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(notEnrolledIntent);
                }
            }
        }
    }
}
