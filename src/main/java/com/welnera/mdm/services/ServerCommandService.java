/*
 * Runs queued server commands on an IntentService worker thread while the service stays in the
 * foreground. start sends an intent with the command action through WakeLockManager. onCreate and
 * onStartCommand post the foreground notification. onHandleIntent takes the pending command from
 * EnrollmentSettings, then each next one from CommandStore, passing each to CommandHandler, and
 * syncs notifications after a non-empty run. It then waits out a minimum duration and releases
 * through the intent.
 */
package com.welnera.mdm.services;

import app.resources.StringIds;

import app.config.CommandHandler;

import app.config2.CommandStore;

import android.app.IntentService;

import app.common.NotificationHelper;
import app.common.NotificationSync;
import app.common.PermissionHelper;
import app.common.WakeLockManager;

import app.network.EnrollmentSettings;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

/*
Intent Processing Conditions
The ServerCommandService processes the received intent when it satisfies the following conditions
- The intent is not null
- The action of the intent is "com.welnera.mdm.action.GET_SERVER_COMMANDS"
*/
public class ServerCommandService extends IntentService {
  public ServerCommandService() {
    super("PriorityCommandService");
  }

  public static void start(Context context) {
    final Intent intent = new Intent(context, ServerCommandService.class);
    intent.setAction("com.welnera.mdm.action.GET_SERVER_COMMANDS");
    WakeLockManager.startWithWakeLock(context, intent);
  }

  /**
   * If fewer than 1000 ms have passed since startMs, this sleeps a full 1000 ms rather than the
   * remainder, so a run that took 300 ms ends after about 1300 ms. An interrupt ends the sleep
   * early.
   */
  private void ensureMinimumDuration(final long startMs) {
    final long MINIMUM_DURATION = 1000;
    final long delta = System.currentTimeMillis() - startMs;
    if (delta < MINIMUM_DURATION) {
      try {
        Thread.sleep(MINIMUM_DURATION);
      } catch (InterruptedException ex) {
        // ignore
      }
    }
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final long startMs = System.currentTimeMillis();
    try {
      // A null intent or any other action is skipped, but the finally block below still runs.
      if (intent == null
          || !"com.welnera.mdm.action.GET_SERVER_COMMANDS".equals(intent.getAction())) {
        return;
      }

      String command = EnrollmentSettings.getPendingCommand(this);
      if (!TextUtils.isEmpty(command)) {
        CommandHandler handler = CommandHandler.getInstance(this);
        // The loop stops at the first null or empty command. An exception from handleCommand skips
        // the remaining commands and the notification sync, and goes to the catch.
        while (!TextUtils.isEmpty(command)) {
          handler.handleCommand(command);
          // Take next command to process
          final CommandStore store = new CommandStore(this);
          command = store.takeCommand();
        }

        // Sync notifications after processing the commands.
        NotificationSync notificationSync = NotificationSync.getInstance(getApplicationContext());
        if (notificationSync.isRunning()) {
          notificationSync.syncNotifications();
        }
      }
    } catch (Exception e) {
      final String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
      Log.e("PriorityCommandService", message);
    } finally {
      // This runs on every path, including the early return, so the release paired with start
      // follows the minimum duration.
      ensureMinimumDuration(startMs);
      if (intent != null) {
        WakeLockManager.releaseWakeLockFromIntent(intent);
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Notification notification =
        NotificationHelper.buildServiceNotification(
            this, getString(StringIds.serverCommandNotificationText));

    // Android 14 and later need a foreground service type: location is used only when fine
    // location permission is held, otherwise system exempted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      if (PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))
        startForeground(
            105,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      else
        startForeground(
          105,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    } else {
      startForeground(105, notification);
    }
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    // The super call queues the intent for onHandleIntent. Reposting with the same id replaces the
    // notification from onCreate rather than adding one.
    super.onStartCommand(intent, flags, startId);
    
    Notification notification =
        NotificationHelper.buildServiceNotification(
            this, getString(StringIds.serverCommandNotificationText));

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      if (PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))
        startForeground(
            105,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      else
        startForeground(
          105,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    } else {
      startForeground(105, notification);
    }
    
    // This asks the system to redeliver the intent if the process dies before onHandleIntent has
    // handled it.
    return START_REDELIVER_INTENT;
  }
}
