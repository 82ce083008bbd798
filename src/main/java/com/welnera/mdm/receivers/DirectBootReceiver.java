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
    public static void disableLockTaskService(Context context) {
        // The flag lives in device-protected storage so LOCKED_BOOT_COMPLETED can read it before
        // unlock.
        context.createDeviceProtectedStorageContext().getSharedPreferences("directBootSettings", 0).edit().putBoolean("startLockTaskService", false).apply();
    }

    public static void enableLockTaskService(Context context) {
        context.createDeviceProtectedStorageContext().getSharedPreferences("directBootSettings", 0).edit().putBoolean("startLockTaskService", true).apply();
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.LOCKED_BOOT_COMPLETED".equals(intent.getAction())) {
            UserManager userManager = (UserManager) context.getSystemService("user");
            if (!userManager.isUserUnlocked() && WakeLockManager.needsWakeLock(context)) {
                Intent intent2 = new Intent(context, DirectBootAlarmReceiver.class);
                intent2.setAction("com.welnera.mdm.action.DB_GET_SERVER_COMMANDS");
                // The alarm repeats every 3600000 ms (one hour); DirectBootAlarmReceiver ignores
                // it once the user unlocks.
                PendingIntent broadcast = PendingIntents.createBroadcast(context, 0, intent2, 134217728);
                ((AlarmManager) context.getSystemService("alarm")).setRepeating(0, 60000L, 3600000L, broadcast);
                // Defaults to false, so the lock task service starts only after
                // enableLockTaskService has run.
                boolean z = context.createDeviceProtectedStorageContext().getSharedPreferences("directBootSettings", 0).getBoolean("startLockTaskService", false);
                if (z) {
                    Intent intent4 = new Intent(context, LockTaskListenerService.class);
                    intent4.setAction("com.welnera.mdm.START");
                    // A foreground service start requires the service to call startForeground
                    // promptly.
                    context.startForegroundService(intent4);
                }
            }
        }
    }
}
