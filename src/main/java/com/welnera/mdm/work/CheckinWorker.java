/*
 * Checks the device in with the registration server in a unique background job that waits for a
 * network connection. enqueueCheckinWork stores whether a device id must be ensured first. doWork
 * may then derive that id from the Android id, calls checkIn, and on HTTP 200 sets enrollment
 * status 2 and the checked-in flag. A non-200 response is retried until the run attempt count
 * reaches 20; a missing Android id is retried until it reaches 10.
 */
package com.welnera.mdm.work;

import app.network.HttpClient;

import app.common.CommonUtils;
import app.common.DeviceInfo;
import app.common.PreferenceStore;

import app.config.DevicePolicyUtils;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

public class CheckinWorker extends Worker {
    public CheckinWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    public static void enqueueCheckin(Context context) {
        // No id check and no delay.
        enqueueCheckinWork(context, false, 0, null);
    }

    public static void enqueueCheckinWork(Context context, boolean ensureDeviceId,
                                          long initialDelay, TimeUnit timeUnit) {

        Data input = new Data.Builder()
                .putBoolean("ensureDeviceId", ensureDeviceId)
                .build();

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(CheckinWorker.class);
        request.setInputData(input);
        request.setConstraints(constraints);
        // A null unit means no initial delay; initialDelay is then ignored.
        if (timeUnit != null) {
            request.setInitialDelay(initialDelay, timeUnit);
        }

        // Under KEEP, while a check-in is queued or running, new requests are dropped, including
        // their flags and delay.
        WorkManager.getInstance(context)
                .enqueueUniqueWork("checkinDevice", ExistingWorkPolicy.KEEP, request.build());
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        boolean ensureDeviceId = getInputData().getBoolean("ensureDeviceId", false);
        // The id step applies only to device or profile owners with no stored id; other devices go
        // straight to the check-in.
        if (ensureDeviceId && DevicePolicyUtils.isDeviceOrProfileOwner(context)) {
            if (PreferenceStore.getDeviceId(context) == null) {
                String deviceId = CommonUtils.getAndroidId(context);
                if (deviceId == null) {
                    // getRunAttemptCount starts at 0, so counts 0 to 9 retry and the run at count
                    // 10 fails. Delays between retries follow the request's backoff settings.
                    if (getRunAttemptCount() < 10) {
                        return Result.retry();
                    } else {
                        return Result.failure();
                    }
                } else {
                    PreferenceStore.setDeviceId(context, deviceId);
                }
            }
        }

        HttpClient client = new HttpClient(CommonUtils.getRegistrationUrl(context));
        if (client.checkIn(DeviceInfo.getDeviceId(context)).getStatusCode() == HttpURLConnection.HTTP_OK) {
            PreferenceStore.setEnrollmentStatus(context, 2, false);
            PreferenceStore.setCheckedIn(context, true);
            return Result.success();
        }

        // Example: count 19 retries and count 20 fails, so at most 21 runs happen.
        if (getRunAttemptCount() < 20) {
            return Result.retry();
        }

        return Result.failure();
    }
}
