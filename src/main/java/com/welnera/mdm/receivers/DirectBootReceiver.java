/*
 * At locked boot, before the user unlocks, arms an hourly alarm that drives
 * DirectBootAlarmReceiver and can also start the lock-task listener in the foreground. Whether
 * that service starts is a flag in device-protected preferences, set by enableLockTaskService and
 * disableLockTaskService, so it can be read before unlock.
 */
package com.welnera.mdm.receivers;

import app.common.PendingIntents;
import app.common.WakeLockManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;

import com.welnera.mdm.services.LockTaskListenerService;

public class DirectBootReceiver extends BroadcastReceiver {
    /**
     * apply writes asynchronously; the flag is only read at the next locked boot.
     */
    public static void disableLockTaskService(Context context) {
        context.createDeviceProtectedStorageContext().getSharedPreferences("directBootSettings", Context.MODE_PRIVATE).edit().putBoolean("startLockTaskService", false).apply();
    }

    public static void enableLockTaskService(Context context) {
        context.createDeviceProtectedStorageContext().getSharedPreferences("directBootSettings", Context.MODE_PRIVATE).edit().putBoolean("startLockTaskService", true).apply();
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.LOCKED_BOOT_COMPLETED".equals(intent.getAction())) {
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            // Nothing happens if the user is already unlocked or no wake lock is needed.
            if (!userManager.isUserUnlocked() && WakeLockManager.needsWakeLock(context)) {
                Intent alarmIntent = new Intent(context, DirectBootAlarmReceiver.class);
                alarmIntent.setAction("com.welnera.mdm.action.DB_GET_SERVER_COMMANDS");
                // The RTC_WAKEUP first trigger of 60000 ms is a wall-clock time long past, so the
                // first broadcast is due at once and then repeats every 3600000 ms, one hour;
                // request code 0 replaces any earlier alarm.
                PendingIntent broadcast = PendingIntents.createBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, 60000L, 3600000L, broadcast);
                boolean startLockTaskService = context.createDeviceProtectedStorageContext().getSharedPreferences("directBootSettings", Context.MODE_PRIVATE).getBoolean("startLockTaskService", false);
                if (startLockTaskService) {
                    Intent serviceIntent = new Intent(context, LockTaskListenerService.class);
                    serviceIntent.setAction("com.welnera.mdm.START");
                    context.startForegroundService(serviceIntent);
                }
            }
        }
    }
}
