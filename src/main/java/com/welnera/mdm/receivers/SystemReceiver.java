/*
 * Reacts to boot and package-change broadcasts. On boot with enrollment status 2, a device owner
 * on API 28 or later restarts lock task on the executor when it is configured and the password is
 * compliant. On boot with status 1, ProvisioningActivity is opened again. A replacement of this
 * app, an added package, and a package removal that is not part of an update each become an
 * AdminWorker action carrying the package name.
 */
package com.welnera.mdm.receivers;

import app.config.DevicePolicyUtils;

import app.common.PolicyUtils;
import app.common.PreferenceStore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.welnera.mdm.application.MdmApplication;
import com.welnera.mdm.ui.ProvisioningActivity;
import com.welnera.mdm.work.AdminWorker;

public class SystemReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            final int enrollmentStatus = PreferenceStore.getEnrollmentStatus(context);
            if (2 == enrollmentStatus) {
                if (Build.VERSION.SDK_INT >= 28 && DevicePolicyUtils.isDeviceOwner(context)) {
                    final PendingResult pendingResult = goAsync();
                    try {
                        ((MdmApplication) context.getApplicationContext()).executorService.execute(() -> {
                            // Both checks must pass; otherwise the task only finishes the
                            // PendingResult.
                            if (PolicyUtils.isLockTaskConfigured(context) && PolicyUtils.isPasswordCompliant(context)) {
                                PolicyUtils.startLockTask(context);
                            }
                            pendingResult.finish();
                        });
                    } catch (Exception e) { }
                }
            } else if (1 == enrollmentStatus) {
                final Intent provisioningActivityIntent = new Intent(context, ProvisioningActivity.class);
                // A receiver context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
                provisioningActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(provisioningActivityIntent);
            }
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            final Bundle extras = new Bundle();
            extras.putString("com.welnera.mdm.PackageName", context.getPackageName());
            AdminWorker.dispatchAction(context, "com.welnera.mdm.MANAGE_CLIENT_UPDATE", extras);
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            // The package broadcasts come from MdmApplication's run-time registration.
            final Bundle extras = new Bundle();
            // For a package URI such as package:com.example.app, the scheme-specific part is the
            // package name com.example.app.
            extras.putString("com.welnera.mdm.PackageName", intent.getData().getSchemeSpecificPart());
            // EXTRA_REPLACING tells AdminWorker whether this addition is an update of an existing
            // package.
            extras.putBoolean("com.welnera.mdm.PackageReplaced", intent.getBooleanExtra(Intent.EXTRA_REPLACING, false));
            AdminWorker.dispatchAction(context, "com.welnera.mdm.MANAGE_APP_INSTALLATION", extras);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            // A removal that is part of an update is followed by PACKAGE_ADDED and is no uninstall.
            final Bundle extras = new Bundle();
            extras.putString("com.welnera.mdm.PackageName", intent.getData().getSchemeSpecificPart());
            AdminWorker.dispatchAction(context, "com.welnera.mdm.MANAGE_APP_UNINSTALLATION", extras);
        }
    }
}
