package com.welnera.mdm.services;

import app.resources.StringIds;

import app.config.DevicePolicyUtils;

import app.common.NotificationHelper;
import app.common.PolicyUtils;
import app.common.WakeLockManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

/**
 * Started under a wake lock once the password has changed or the passcode profile was removed.
 * When the password is compliant again, the profile lockdown is lifted and lock task is restarted
 * if it is configured. The wake lock is released on every path.
 */
public class ComplianceService extends IntentService {
  public ComplianceService() {
    super("ComplianceService");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    try {
      if (PolicyUtils.isPasswordCompliant(this)) {
        DevicePolicyUtils.releaseProfileLockdown(this);
        if (PolicyUtils.isLockTaskConfigured(this)) {
          PolicyUtils.startLockTask(this);
        }
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(new Intent("com.welnera.mdm.ACTION_PROFILE_STATUS_UPDATED"));
      }
    } catch (Exception e) {
      Log.e("ComplianceService", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
    } finally {
      if (intent != null) {
        WakeLockManager.releaseWakeLockFromIntent(intent);
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    // startForeground is called on every start to match startForegroundService.
    Notification notification =
        NotificationHelper.buildServiceNotification(this, getString(StringIds.serviceNotificationText));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(111, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    } else {
      startForeground(111, notification);
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
