/*
 * Handles alarm broadcasts by action. A registration retry, scheduled by GcmReceiver, re-sends the
 * registration. The lockdown check applies to a profile owner whose password is not sufficient: it
 * reads the passcode policy on a worker thread and asks AdminWorker to lock the device if the
 * policy says so. The lock status check runs only in lost mode; it re-arms itself every 15 seconds
 * while the keyguard is locked and clears the lost-mode message once it is not. Unknown actions
 * are ignored.
 */
package com.welnera.mdm.receivers;

import app.config.LostModeSettings;
import app.config.DevicePolicyUtils;

import app.config2.PasscodePolicy;
import app.config2.ConfigurationStore;

import app.common.LegacyGcmHelper;
import app.common.NotificationHelper;
import app.common.PendingIntents;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.work.AdminWorker;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Schedules the lockdown check once, 5 minutes from now; onReceive also calls this to retry
     * when the password query throws.
     */
    public static void scheduleLockdownCheck(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
        intent.setAction("com.welnera.mdm.LOCKDOWN_PROFILE");
        // Request code 0 with the same action gives one shared PendingIntent, so rescheduling
        // replaces the pending alarm.
        PendingIntent broadcast = PendingIntents.createBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        // The trigger is now plus 5 minutes.
        calendar.add(Calendar.MINUTE, 5);
        // RTC_WAKEUP: wall-clock time that wakes the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), broadcast);
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.welnera.mdm.GCM_RETRY_REGISTRATION".equals(action)) {
            LegacyGcmHelper.sendRegister(context);
            return;
        }
        if ("com.welnera.mdm.LOCKDOWN_PROFILE".equals(action)) {
            DevicePolicyManager devicePolicyManager = DevicePolicyUtils.getDevicePolicyManager(context);
            // Only a profile owner is checked; other callers return without rescheduling.
            if (DevicePolicyUtils.isProfileOwner(context, devicePolicyManager)) {
                try {
                    // A sufficient password ends the check. If this call throws
                    // IllegalStateException, the catch reschedules the whole check 5 minutes later
                    // instead.
                    if (devicePolicyManager.isActivePasswordSufficient()) {
                        return;
                    }
                    // goAsync lets the broadcast outlive onReceive while the worker thread reads
                    // configuration; the thread calls finish whether or not it locks.
                    final BroadcastReceiver.PendingResult pendingResultGoAsync = goAsync();
                    final Context applicationContext = context.getApplicationContext();
                    new Thread(new Runnable() {
                        @Override // java.lang.Runnable
                        public void run() {
                            PasscodePolicy passcode = new ConfigurationStore(applicationContext).getPasscode();
                            // A missing passcode policy, or one without lock-when-not-compliant,
                            // leaves the device alone.
                            if (passcode != null && passcode.isLockWhenNotCompliant()) {
                                NotificationHelper.showPasswordAlert(context);
                                AdminWorker.dispatchAction(applicationContext, "com.welnera.mdm.ADD_DEVICE_LOCKDOWN", null);
                            }
                            pendingResultGoAsync.finish();
                        }
                    }).start();
                    return;
                } catch (IllegalStateException e) {
                    scheduleLockdownCheck(context);
                    return;
                }
            }
            return;
        }
        if ("com.welnera.mdm.CHECK_LOCK_STATUS".equals(action)) {
            // On API 24 and later the flag is read from device-protected storage, so it can be
            // read before the user unlocks; older versions use normal storage.
            Context storageContext = Build.VERSION.SDK_INT >= 24 ? context.createDeviceProtectedStorageContext() : context;
            boolean lostModeEnabled = storageContext.getSharedPreferences("lostModeSettings", Context.MODE_PRIVATE).getBoolean("lostModeEnabled", false);
            // With lost mode off nothing is rescheduled, so the recheck loop stops here.
            if (!lostModeEnabled) {
                return;
            }
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                if (keyguardManager.isKeyguardLocked()) {
                    // Still locked: check again later.
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    if (alarmManager != null) {
                        Intent recheckIntent = new Intent(context, AlarmReceiver.class);
                        recheckIntent.setAction("com.welnera.mdm.CHECK_LOCK_STATUS");
                        // Request code 0 with this action replaces any pending recheck instead of
                        // adding one; the action differs from the lockdown and retry alarms, so
                        // those stay separate.
                        PendingIntent broadcast = PendingIntents.createBroadcast(context, 0, recheckIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // RTC does not wake the device, so the 15000 ms recheck
                        // may run later, at next wake.
                        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 15000L, broadcast);
                        return;
                    }
                    return;
                }
                // Keyguard unlocked: the lost-mode message is cleared on a worker thread.
                final BroadcastReceiver.PendingResult pendingResultGoAsync2 = goAsync();
                new Thread(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        String message;
                        try {
                            LostModeSettings lostModeManagerCreate = LostModeSettings.create(context, PolicyAdminReceiver.getComponentName(context));
                            // The message is cleared only where lost mode is supported; any
                            // exception is logged by its message or class name, and finally always
                            // ends the async broadcast.
                            if (lostModeManagerCreate.isSupported()) {
                                lostModeManagerCreate.setMessage(null);
                            }
                        } catch (Exception e) {
                            if (e.getMessage() != null) {
                                message = e.getMessage();
                            } else {
                                message = e.getClass().getSimpleName();
                            }
                            Log.e("SystemReceiver", message);
                        } finally {
                            pendingResultGoAsync2.finish();
                        }
                    }
                }).start();
            }
        }
    }
}
