/*
 * Listens for the four local broadcast actions that SelfServiceViewModel registers it for. For
 * install or uninstall results that report pending user action, it starts the confirmation
 * activity carried in the intent. For a status change it asks the view model to refresh its list,
 * and for a ready shortcut it asks the view model to create it. After launching an install
 * confirmation, it also sets the matching stored app record, found by installer session id, to
 * state 2 on the application's executor.
 */
package app.ui.apps;

import app.config2.AppManifest;
import app.config2.ManagedAppStore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import com.welnera.mdm.application.MdmApplication;

/**
 * The view model creates one instance and registers it through LocalBroadcastManager, so only
 * broadcasts sent inside this process arrive here.
 */
class InstallResultReceiver extends BroadcastReceiver {

    final SelfServiceViewModel viewModel;

    InstallResultReceiver(SelfServiceViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.welnera.mdm.AFW_PACKAGE_INSTALLATION_RESULT".equals(
                intent.getAction())) {
            // A missing status extra defaults to 0, which is PackageInstaller.STATUS_SUCCESS, so
            // it never triggers the prompt; every status other than pending user action is
            // ignored.
            if (PackageInstaller.STATUS_PENDING_USER_ACTION == intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS,
                    0)) {
                Intent installIntent =
                        intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (installIntent != null) {
                    // The receiver's context is not an activity, so NEW_TASK is needed for
                    // startActivity to work from here.
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    final int sessionId = intent.getIntExtra(
                            PackageInstaller.EXTRA_SESSION_ID, 0);

                    // 0 is the fallback for a missing session id; without a real id the stored
                    // record can't be matched, so the prompt is not shown either.
                    if (sessionId != 0) {
                        context.startActivity(installIntent);

                        ((MdmApplication) viewModel.getApplication()).executorService.execute(
                                () -> {
                                    // The store is created inside the task, so its lookup and
                                    // update run on the application's executor and not on the
                                    // thread that delivered the broadcast.
                                    final ManagedAppStore appStore =
                                            new ManagedAppStore(viewModel.getApplication());

                                    final AppManifest appRecord =
                                            appStore.getByInstallationId(sessionId);
                                    // If no stored record carries this session id, nothing is
                                    // written.
                                    if (appRecord != null) {
                                        appRecord.setState(2);
                                        appStore.update(appRecord);
                                    }
                                });
                    }
                }
            }
        } else if ("com.welnera.mdm.AFW_PACKAGE_UNINSTALLATION_RESULT".equals(
                intent.getAction())) {
            if (PackageInstaller.STATUS_PENDING_USER_ACTION == intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS,
                    0)) {
                Intent uninstallIntent =
                        intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (uninstallIntent != null) {
                    uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(uninstallIntent);
                }
            }
        } else if ("com.welnera.mdm.PACKAGE_INSTALLATION_STATUS".equals(
                intent.getAction())) {
            // This only triggers a reload; refreshStatuses re-reads stored states and posts a new
            // list.
            viewModel.refreshStatuses();
        } else if ("com.welnera.mdm.SHORTCUT_READY".equals(intent.getAction())) {
            // ShortcutInfo and pinning need API 26, so on older versions this broadcast is
            // ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String shortcutId = intent.getStringExtra("com.welnera.mdm.shortcutId");
                if (shortcutId != null) {
                    viewModel.createShortcut(shortcutId);
                }
            }
        }
    }
}
