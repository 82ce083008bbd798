package com.welnera.mdm.work;

import app.network.EnrollmentSettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Registers for push messages: gets the FCM token, stores it in the "com.google.android.gcm"
 * preferences as a token of type 1 (read by LegacyGcmHelper, AdminWorker and
 * SystemMaintenanceWorker) and uploads it. Queued by WorkScheduler under "fcmRegistration"; a
 * missing token or a failed upload is retried.
 */
public class FcmRegistrationWorker extends Worker {

    public FcmRegistrationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        try {
            String firebaseToken = Tasks.await(FirebaseMessaging.getInstance().getToken());
            if (!TextUtils.isEmpty(firebaseToken)) {
                SharedPreferences gcmPreferences = context.getSharedPreferences(
                        "com.google.android.gcm", Context.MODE_PRIVATE);
                gcmPreferences.edit()
                        .putString("regId", firebaseToken)
                        .putInt("tokenType", 1)
                        .putBoolean("onServer", false)
                        .putLong("tokenUpdateTime", System.currentTimeMillis())
                        .commit();

                // Sets "onServer" once the server has taken the token.
                EnrollmentSettings.saveFirebaseToken(context, firebaseToken);
                if (gcmPreferences.getBoolean("onServer", false)) {
                    return Result.success();
                }
            }
        } catch (Exception e) {
            Log.e("FcmRegistrationWorker", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
        return Result.retry();
    }
}
