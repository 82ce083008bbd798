package com.welnera.mdm.work;

import app.config.LostModeController;

import app.config2.AppManifest;
import app.config2.ManagedAppStore;

import app.common.PackageInstallHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.welnera.mdm.lib.PolicyAdminReceiver;

import java.io.File;

/**
 * Installs a managed app once DownloadManager has finished its package file "<package>.apk" in the
 * external downloads folder. The app is found by the download id stored with it. A failed download
 * marks the app failed (state 5).
 */
public class InstallationWorker extends Worker {

    public InstallationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Queues the installation for the download that DownloadReceiver reports. Installations run one
     * at a time, in the order the downloads finish.
     */
    public static void handleDownload(Context context, Intent intent) {
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        if (downloadId == -1L) {
            return;
        }
        Data data = new Data.Builder()
                .putLong("downloadId", downloadId)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(InstallationWorker.class)
                .setInputData(data)
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork("appInstallation", ExistingWorkPolicy.APPEND_OR_REPLACE, request);
    }

    private static int queryDownloadStatus(Context context, long downloadId) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId))) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            }
        }
        return DownloadManager.STATUS_FAILED;
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        long downloadId = getInputData().getLong("downloadId", -1L);
        ManagedAppStore store = new ManagedAppStore(context);
        AppManifest app = store.getByDownloadId(downloadId);
        // Downloads that no managed app waits for are not this worker's.
        if (app == null) {
            return Result.success();
        }
        try {
            if (queryDownloadStatus(context, downloadId) == DownloadManager.STATUS_SUCCESSFUL) {
                File downloadFolder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                String apkPath = new File(downloadFolder, app.getId() + ".apk").getAbsolutePath();
                LostModeController installer = LostModeController.create(context, PolicyAdminReceiver.getComponentName(context));
                if (installer.isActive()) {
                    // The codes as CommandHandler reads them: 0 installed, 4 committed (the result
                    // arrives at PackageInstallerReceiver), anything else failed.
                    switch (installer.installApp(app.getId(), apkPath)) {
                        case 0:
                            app.setState(3);
                            app.setMandatory(true);
                            break;
                        case 4:
                            app.setState(2);
                            break;
                        default:
                            app.setState(5);
                            break;
                    }
                } else {
                    // The session id is kept so that the result and a pending user confirmation
                    // find the app (ManagedAppStore.getByInstallationId).
                    app.setRetryCount(PackageInstallHelper.installPackage(context, app.getId(), apkPath, null));
                    app.setState(2);
                }
            } else {
                app.setState(5);
            }
        } catch (Exception e) {
            Log.e("InstallationWorker", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            app.setState(5);
        }
        store.update(app);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welnera.mdm.PACKAGE_INSTALLATION_STATUS"));
        return Result.success();
    }
}
