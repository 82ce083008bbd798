package com.welnera.mdm.work;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.welnera.mdm.application.MdmApplication;
import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.google.common.util.concurrent.ListenableFuture;
import com.velnenor.enterprise.Configuration;
import com.velnenor.enterprise.InstallObserver;

import java.io.File;
import java.security.cert.CertPath;

import enterprise.policy.SilentAppInstaller;

public class SonyInstallationWorker extends ListenableWorker
{
    private final String tag = this.getClass().getSimpleName();

    public SonyInstallationWorker(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    public static void enqueueInstallation(Context context, String packageName, String packageFilename)
    {
        Data data = new Data.Builder().putString("packageFilename", packageFilename).putString("packageName", packageName).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SonyInstallationWorker.class).setInputData(data).build();
        WorkManager.getInstance(context).enqueueUniqueWork("sonyAppInstallation", ExistingWorkPolicy.APPEND_OR_REPLACE, request);
    }

    private static class InstallResultObserver extends InstallObserver
    {
        private final Context context;
        private final CallbackToFutureAdapter.Completer<Result> completer;

        InstallResultObserver(Context context, CallbackToFutureAdapter.Completer<Result> completer)
        {
            this.completer = completer;
            this.context = context;
        }

        public void onPackageInstalled(String packageName, int returnCode, String msg)
        {
            int state = returnCode == 0 ? 3 : 5;
            SilentAppInstaller.updateInstallStatus(context, packageName, state);
            completer.set(returnCode == 0 ? Result.success() : Result.failure());
        }
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork()
    {
        return CallbackToFutureAdapter.getFuture(completer ->
        {
            MdmApplication application = (MdmApplication) getApplicationContext();
            application.executorService.execute(() ->
            {
                String packageName;
                String filename = getInputData().getString("packageFilename");
                try
                {
                    if(filename == null)
                    {
                        throw new IllegalArgumentException();
                    }

                    Context context = getApplicationContext();
                    ComponentName device = PolicyAdminReceiver.getComponentName(context);
                    CertPath signers = SilentAppInstaller.loadCertPath(context);
                    Configuration config = new Configuration(context);
                    int status = config.installPackage(device, false, Uri.fromFile(new File(filename)), new InstallResultObserver(context, completer), signers);
                    if(status < 0)
                    {
                        throw new Exception();
                    }
                }
                catch (Exception e)
                {
                    packageName = getInputData().getString("packageName");
                    if(packageName != null)
                    {
                        SilentAppInstaller.updateInstallStatus(getApplicationContext(), packageName, 5);
                    }
                    completer.set(Result.failure());
                }
            });
            return tag;
        });
    }
}
