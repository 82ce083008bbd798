/*
 * Runs a package uninstall as background work. enqueueUninstallation puts the package name into
 * input data and appends the request to the unique chain named "sonyAppInstallation". startWork
 * hands the uninstall call to the application's executor, so the returned future stays pending
 * until the deletion observer or the catch block completes it. A null package name, a thrown
 * exception or a negative uninstall result marks the matching optional app config with category 5
 * and ends in failure.
 */
package com.welnera.mdm.work;

import app.config.AppConfig;
import app.config2.ManagedAppStore;
import app.config2.OptionalConfigurationStore;

import enterprise.policy.SilentAppInstaller;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.welnera.mdm.application.MdmApplication;
import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.google.common.util.concurrent.ListenableFuture;
import com.velnenor.enterprise.Configuration;
import com.velnenor.enterprise.UninstallObserver;

import java.security.cert.CertPath;

public class SonyUninstallationWorker extends ListenableWorker {

    private final String tag = getClass().getSimpleName();

    /**
     * Receives the deletion callback and completes the worker's future, so success is reported
     * only once the package is actually removed.
     */
    private static class PackageDeletionObserver extends UninstallObserver {

        private final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;
        private final Context context;

        PackageDeletionObserver(Context context, CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {

            this.completer = completer;
            this.context = context;
        }

        @Override
        public void onPackageDeleted(String packageName, int status, String msg) {

            // Drops the managed-app record first, so listeners woken by the broadcast below read
            // the updated store.
            new ManagedAppStore(context).deleteByPackageName(packageName);
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("com.welnera.mdm.PACKAGE_INSTALLATION_STATUS"));

            // Completes with success whatever status and msg hold.
            completer.set(Result.success());
        }
    }

    public SonyUninstallationWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    public static void enqueueUninstallation(Context context, String packageName) {

        Data inputData = new Data.Builder()
                .putString("packageName", packageName)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SonyUninstallationWorker.class)
                .setInputData(inputData)
                .build();

        // With APPEND_OR_REPLACE, a new request runs after any queued uninstall in the chain; if
        // earlier work in the chain failed or was cancelled, it starts a fresh chain.
        WorkManager.getInstance(context).enqueueUniqueWork(
                "sonyAppInstallation",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request);
    }

    @NonNull
    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {

        SonyUninstallationWorker self = this;

        return CallbackToFutureAdapter.getFuture(completer -> {

            ((MdmApplication) getApplicationContext()).executorService.execute(() -> {

                String packageName = self.getInputData().getString("packageName");

                try {
                    if (packageName == null) {
                        throw new IllegalArgumentException();
                    }

                    Context context = self.getApplicationContext();
                    ComponentName admin = PolicyAdminReceiver.getComponentName(context);
                    CertPath certPath = SilentAppInstaller.loadCertPath(context);
                    Configuration configuration = new Configuration(context);
                    // The observer carries the completer, so a normal return from this try leaves
                    // completion to onPackageDeleted.
                    int result = configuration.uninstallPackage(
                            admin, false, packageName, false, new PackageDeletionObserver(context, completer), certPath);
                    if (result < 0) {
                        throw new Exception();
                    }

                } catch (Exception e) {
                    if (packageName != null) {

                        // The package name doubles as the config identifier; without a match
                        // nothing is marked.
                        AppConfig appConfig = OptionalConfigurationStore.getInstance(self.getApplicationContext()).getByIdentifier(packageName);
                        if (appConfig != null) {
                            appConfig.category = 5;
                        }
                    }

                    completer.set(Result.failure());
                }
            });

            // The returned value labels the future for debugging only; the result comes through
            // the completer.
            return self.tag;
        });
    }
}
