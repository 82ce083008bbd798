/*
 * Reacts to device-admin callbacks from the system. Disabling or enabling the admin shows or
 * cancels an alert, but only while the user is unlocked and the device is enrolled. A password
 * change clears the password alert. For owners whose password is sufficient, it also starts
 * compliance work and runs cleanup on the application's executor before telling in-app listeners
 * through a local broadcast. Password expiry shows an alert and asks listeners to refresh profile
 * status, and finished provisioning on a device owner opens the provisioning screen.
 */
package com.welnera.mdm.lib;

import app.resources.StringIds;

import app.config.DevicePolicyUtils;

import app.common.PreferenceStore;
import app.common.NotificationHelper;
import app.common.NotificationSync;
import app.common.WakeLockManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.welnera.mdm.application.MdmApplication;
import com.welnera.mdm.services.ComplianceService;
import com.welnera.mdm.ui.ProvisioningActivity;

public class PolicyAdminReceiver extends DeviceAdminReceiver {
    /**
     * Built from the application context, so callers get the same component for this receiver
     * whichever context they pass; AlarmReceiver hands it to LostModeSettings.
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), PolicyAdminReceiver.class);
    }

    @Override // android.app.admin.DeviceAdminReceiver
    public void onDisabled(Context context, Intent intent) {
        // Both conditions must hold; on a locked user or an unenrolled device the disable passes
        // without an alert.
        if (DevicePolicyUtils.isUserUnlocked(context) && PreferenceStore.isEnrolled(context)) {
            NotificationHelper.showPolicyAlert(context, context.getString(StringIds.adminDisabledTitle), context.getString(StringIds.adminDisabledMessage));
        }
    }

    @Override // android.app.admin.DeviceAdminReceiver
    public void onEnabled(Context context, Intent intent) {
        if (DevicePolicyUtils.isUserUnlocked(context) && PreferenceStore.isEnrolled(context)) {
            // Cancels the notification tagged "alerts" with id 2; the enable callback does nothing
            // else.
            NotificationManagerCompat.from(context).cancel("alerts", 2);
        }
    }

    @Override // android.app.admin.DeviceAdminReceiver
    public void onPasswordChanged(final Context context, Intent intent) {
        String message;
        if (DevicePolicyUtils.isUserUnlocked(context)) {
            DevicePolicyManager manager = DevicePolicyUtils.getDevicePolicyManager(context);
            try {
                boolean isOwner = DevicePolicyUtils.isDeviceOrProfileOwner(context, manager);
                // On API 29 and later, a caller that is neither device nor profile owner only
                // checks that the keyguard is secure: it cancels alert 1 and broadcasts when it
                // is, and returns either way. Owners, and all callers below 29, go on to the
                // sufficiency check.
                if (Build.VERSION.SDK_INT >= 29 && !isOwner) {
                    boolean isDeviceSecure = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceSecure();
                    if (isDeviceSecure) {
                        NotificationManagerCompat.from(context).cancel("alerts", 1);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welnera.mdm.ACTION_PASSWORD_CHANGED"));
                        return;
                    }
                    return;
                }
                if (DevicePolicyUtils.isPasswordSufficient(manager)) {
                    final Context applicationContext = context.getApplicationContext();
                    // Only device or profile owners start the compliance service, held under a
                    // wake lock.
                    if (isOwner) {
                        WakeLockManager.startWithWakeLock(applicationContext, new Intent(applicationContext, ComplianceService.class));
                    }
                    // goAsync keeps the broadcast open while the executor task runs; the task's
                    // last step calls finish.
                    final BroadcastReceiver.PendingResult pendingResultGoAsync = goAsync();
                    ((MdmApplication) applicationContext).executorService.execute(() -> {
                        // The local broadcast is sent after the lockdown release, the
                        // password-cleared flag reset, the alert cancel and the notification sync,
                        // so listeners run once that state has changed.
                        DevicePolicyUtils.releaseProfileLockdown(applicationContext);
                        PreferenceStore.setPasswordCleared(applicationContext, false);
                        NotificationManagerCompat.from(applicationContext).cancel("alerts", 1);
                        NotificationSync.getInstance(applicationContext).syncNotifications();
                        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(new Intent("com.welnera.mdm.ACTION_PASSWORD_CHANGED"));
                        pendingResultGoAsync.finish();
                    });
                }
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    message = e.getMessage();
                } else {
                    message = e.getClass().getSimpleName();
                }
                Log.e("PolicyAdminReceiver", message);
            }
        }
    }

    @Override // android.app.admin.DeviceAdminReceiver
    public void onPasswordExpiring(Context context, Intent intent) {
        NotificationHelper.showPasswordPolicyAlert(context, true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welnera.mdm.ACTION_PROFILE_STATUS_UPDATED"));
    }

    @Override // android.app.admin.DeviceAdminReceiver
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        // Only a device owner opens the provisioning activity; every extra of the system intent is
        // copied onto it.
        if (DevicePolicyUtils.isDeviceOwner(context)) {
            Intent provisioningIntent = new Intent(context, ProvisioningActivity.class);
            provisioningIntent.setAction("com.welnera.mdm.PROVISIONING_COMPLETE");
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver
            // context.
            provisioningIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.getExtras() != null) {
                provisioningIntent.putExtras(intent);
            }
            context.startActivity(provisioningIntent);
        }
    }
}
