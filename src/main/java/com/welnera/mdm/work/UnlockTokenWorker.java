package com.welnera.mdm.work;

import app.common.CommonUtils;
import app.common.DeviceInfo;

import app.network.HttpClient;
import app.network.HttpResponse;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.net.HttpURLConnection;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Submits an unlock token to the server and records the submission in the "SystemState"
 * preferences.
 */
public class UnlockTokenWorker extends Worker {

    /**
     * Constructor.
     *
     * @param context the application context.
     * @param params  the worker parameters.
     */
    public UnlockTokenWorker(@NonNull Context context, @NonNull WorkerParameters params) {

        super(context, params);
    }

    /**
     * Enqueues an unlock token update.
     *
     * @param context     the application context.
     * @param unlockToken the unlock token.
     */
    public static void enqueueUnlockToken(Context context, String unlockToken) {

        // work is performed only if network connectivity is available
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // pass the unlock token to the worker as input data
        Data inputData = new Data.Builder()
                .putString("unlockToken", unlockToken)
                .build();

        // The CONNECTED constraint holds the request until a network is available.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UnlockTokenWorker.class)
                .setConstraints(constraints)
                .setInputData(inputData)
                .build();

        // Queued under the unique name "checkInUnlockToken" with KEEP, unlike the
        // APPEND_OR_REPLACE used by other workers.
        WorkManager.getInstance(context).enqueueUniqueWork("checkInUnlockToken",
                ExistingWorkPolicy.KEEP,
                request);
    }

    @NonNull
    @Override
    public Worker.Result doWork() {

        // fetch the unlock token
        String unlockToken = getInputData().getString("unlockToken");

        // A missing token fails without contacting the server.
        if (unlockToken != null) {

            Context context = getApplicationContext();
            HttpClient httpClient = new HttpClient(CommonUtils.getRegistrationUrl(context));

            // Exceptions from this call are not caught here. WorkManager treats an exception
            // thrown from doWork as failure, not retry.
            HttpResponse httpResponse = httpClient.uploadPasswordToken(
                    DeviceInfo.getDeviceId(context), unlockToken);
            if (httpResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                // commit is synchronous, so receivers of the broadcast below already see
                // passwordTokenOnServer as true.
                context.getSharedPreferences("SystemState",
                        Context.MODE_PRIVATE).edit().putBoolean(
                        "passwordTokenOnServer", true).commit();

                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent("com.welnera.mdm.ACTION_PROFILE_STATUS_UPDATED"));

                return Result.success();
            }

            // failed to submit the unlock token so schedule it for retry
            return Result.retry();
        }

        // task has failed so return the corresponding result
        return Result.failure();
    }
}
