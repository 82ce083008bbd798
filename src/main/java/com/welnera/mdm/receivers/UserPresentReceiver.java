/*
 * When the user unlocks a device with enrollment status 2, cancels the direct-boot command alarm,
 * stops the lost-mode sound service, and on a worker thread clears the lost-mode message and
 * restarts lock task when allowed. On API 24 and later the lost-mode flags are read from
 * device-protected storage; on older APIs they come from normal storage.
 */
package com.welnera.mdm.receivers;

import app.config.LostModeSettings;
import app.config.DevicePolicyUtils;

import app.common.PendingIntents;
import app.common.PolicyUtils;
import app.common.PreferenceStore;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.services.LostModeService;

public class UserPresentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()) && 2 == PreferenceStore.getEnrollmentStatus(context)) {

            SharedPreferences settings;
            if (Build.VERSION.SDK_INT >= 24) {
                final Intent alarmReceiverIntent = new Intent(context, DirectBootAlarmReceiver.class);
                alarmReceiverIntent.setAction("com.welnera.mdm.action.DB_GET_SERVER_COMMANDS");
                // FLAG_NO_CREATE returns null when no matching broadcast PendingIntent exists, so
                // cancel runs only when the alarm intent with this action and request code 0 is
                // present.
                final PendingIntent pendingIntent = PendingIntents.createBroadcast(context, 0, alarmReceiverIntent, PendingIntent.FLAG_NO_CREATE);
                if (pendingIntent != null) {
                    ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
                }

                settings = context.createDeviceProtectedStorageContext().getSharedPreferences("lostModeSettings", Context.MODE_PRIVATE);
            } else {
                settings = context.getSharedPreferences("lostModeSettings", Context.MODE_PRIVATE);
            }
            // The sound service is stopped only when the sound flag is set, whether or not lost
            // mode itself is still enabled.
            if (settings.getBoolean("lostModeSoundEnabled", false)) {
                context.stopService(new Intent(context, LostModeService.class));
            }
            final boolean lostModeEnabled = settings.getBoolean("lostModeEnabled", false);
            // The thread and goAsync are used only when there is lost-mode work or a device owner
            // on API 28 or later could need lock task; otherwise the receiver returns at once.
            if (lostModeEnabled || (Build.VERSION.SDK_INT >= 28 && DevicePolicyUtils.isDeviceOwner(context))) {
                final PendingResult pendingResult = goAsync();
                new Thread(() -> {
                    try {
                        if (lostModeEnabled) {
                            final LostModeSettings lostModeSettings = LostModeSettings.create(context, PolicyAdminReceiver.getComponentName(context));
                            // The message is cleared only where LostModeSettings reports support;
                            // on API 24 and later, the lock task service from DirectBootReceiver
                            // is also disabled.
                            if (lostModeSettings.isSupported()) {
                                lostModeSettings.setMessage(null);
                                if (Build.VERSION.SDK_INT >= 24) {
                                    DirectBootReceiver.disableLockTaskService(context);
                                }
                            }
                        }

                        // This check runs even when lost mode was off, which covers the
                        // device-owner case.
                        if (PolicyUtils.isLockTaskConfigured(context) && PolicyUtils.isPasswordCompliant(context)) {
                            PolicyUtils.startLockTask(context);
                        }
                    } catch (Exception ex) {
                        // Some exceptions carry no message, so the class name is logged instead.
                        final String message = (ex.getMessage() != null) ? ex.getMessage() : ex.getClass().getSimpleName();
                        Log.e("UserPresentReceiver", message);
                    } finally {
                        // The finally block finishes the PendingResult even when lost-mode or
                        // lock-task calls throw.
                        pendingResult.finish();
                    }
                }).start();
            }
        }
    }
}
