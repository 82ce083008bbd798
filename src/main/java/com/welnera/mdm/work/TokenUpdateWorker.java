/*
 * Uploads the FCM token passed as "firebaseToken" input data to the registration server, together
 * with the device id. On HTTP 200 it sets "onServer" in the gcm preferences and succeeds. Any
 * other status asks WorkManager to retry. A missing token or a thrown exception ends in failure.
 */
package com.welnera.mdm.work;

import app.common.CommonUtils;
import app.common.DeviceInfo;

import app.network.HttpClient;
import app.network.HttpResponse;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.net.HttpURLConnection;

public class TokenUpdateWorker extends Worker {

    /**
     * Constructor.
     *
     * @param context the application context.
     * @param params  the worker parameters.
     */
    public TokenUpdateWorker(@NonNull Context context, @NonNull WorkerParameters params) {

        super(context, params);
    }

    @NonNull
    @Override
    public Worker.Result doWork() {

        try {
            Context context = getApplicationContext();

            // create a HTTP client to upload the token
            HttpClient httpClient = new HttpClient(CommonUtils.getRegistrationUrl(context));
            // read the FCM-token from the input data
            String firebaseToken = getInputData().getString("firebaseToken");

            // A null token skips the upload and falls through to failure, since retrying the same
            // input would not help.
            if (firebaseToken != null) {

                HttpResponse httpResponse = httpClient.sendRegistrationId(DeviceInfo.getDeviceId(context), firebaseToken);

                if (httpResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    SharedPreferences gcmPreferences = context.getSharedPreferences(
                            "com.google.android.gcm", Context.MODE_PRIVATE);
                    // commit writes synchronously, so the flag is stored before the worker reports
                    // success.
                    gcmPreferences.edit().putBoolean("onServer", true).commit();

                    return Result.success();
                }

                // failed to submit the token so schedule it for retry
                return Result.retry();
            }

        } catch (Exception e) {
            String logText = e.getMessage();
            // getMessage can be null, so the class name keeps the log line readable.
            if (logText == null) {
                logText = e.getClass().getSimpleName();
            }
            Log.e("TokenUpdateWorker", logText);
        }

        return Result.failure();
    }
}
