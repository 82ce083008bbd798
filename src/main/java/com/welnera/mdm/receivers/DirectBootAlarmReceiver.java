/*
 * Enqueues server-command work for each DB_GET_SERVER_COMMANDS alarm, but only while the user is
 * still locked and WakeLockManager reports that a wake lock is needed; after unlock the alarm is
 * ignored.
 */
package com.welnera.mdm.receivers;

import app.common.WakeLockManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;

import com.welnera.mdm.services.WorkEnqueuerService;

public class DirectBootAlarmReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        UserManager userManager;
        if ("com.welnera.mdm.action.DB_GET_SERVER_COMMANDS".equals(intent.getAction()) && WakeLockManager.needsWakeLock(context) && (userManager = (UserManager) context.getSystemService(Context.USER_SERVICE)) != null && !userManager.isUserUnlocked()) {
            WorkEnqueuerService.enqueueWork(context);
        }
    }
}
