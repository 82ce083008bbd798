/*
 * Handles registration results from the legacy cloud-messaging service. A new registration id is
 * saved and passed to AdminWorker, and an unregistration forgets the id. Any other result arms an
 * AlarmReceiver retry whose delay grows with each failure and is kept in the "backoff_ms"
 * preference.
 */
package com.welnera.mdm.receivers;

import app.common.PendingIntents;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.welnera.mdm.work.AdminWorker;

import java.util.Random;
import java.util.concurrent.TimeUnit;

public class GcmReceiver extends BroadcastReceiver {
    private static final int MIN_BACKOFF_MS;
    private static final int MAX_BACKOFF_MS;
    private static final Random backoffRandom;

    static {
        TimeUnit timeUnit = TimeUnit.MINUTES;
        // Base backoff is 600000 ms; the 3600000 ms maximum only stops further doubling.
        MIN_BACKOFF_MS = (int) timeUnit.toMillis(10L);
        MAX_BACKOFF_MS = (int) timeUnit.toMillis(60L);
        backoffRandom = new Random();
    }

    private void handleRegistrationResult(Context context, Bundle bundle) {
        String registrationId;
        String unregistered;
        String error;
        // A null bundle leaves all three values null and so falls through to the retry path with
        // the 10-minute base.
        if (bundle != null) {
            registrationId = bundle.getString("registration_id");
            unregistered = bundle.getString("unregistered");
            error = bundle.getString("error");
        } else {
            registrationId = null;
            unregistered = null;
            error = null;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
        if (registrationId != null) {
            // Success clears the backoff, so the next failure starts again from its base.
            sharedPreferences.edit().putString("regId", registrationId).putInt("tokenType", 0).remove("backoff_ms").apply();
            AdminWorker.enqueueFcmToken(context, registrationId);
            return;
        }
        if (unregistered != null) {
            sharedPreferences.edit().remove("regId").remove("backoff_ms").putBoolean("onServer", false).apply();
            return;
        }
        // Exponential backoff with random jitter before the next registration attempt.
        int backoffMs = "SERVICE_NOT_AVAILABLE".equals(error) ? 3000 : MIN_BACKOFF_MS;
        int storedBackoffMs = sharedPreferences.getInt("backoff_ms", 0);
        if (storedBackoffMs >= backoffMs) {
            backoffMs = storedBackoffMs;
        }
        // Delay is half the backoff plus a random value below it. For SERVICE_NOT_AVAILABLE with
        // nothing stored: backoff 3000 gives a delay of 1500 to 4499 ms, and 6000 is stored; the
        // next failure uses 6000 and stores 12000. Other errors start at 600000, giving 300000 to
        // 899999 ms.
        int delayMs = (backoffMs / 2) + backoffRandom.nextInt(backoffMs);
        // Doubling stops once the backoff in use is 3600000 or more, so the stored value stops at
        // the first doubling that reaches it; from 3000 the sequence ends 3072000, 6144000.
        if (backoffMs < MAX_BACKOFF_MS) {
            sharedPreferences.edit().putInt("backoff_ms", backoffMs * 2).apply();
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction("com.welnera.mdm.GCM_RETRY_REGISTRATION");
            // Request code 0 with the retry action replaces any pending retry; RTC alarms do not
            // wake the device.
            PendingIntent broadcast = PendingIntents.createBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delayMs, broadcast);
        }
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            handleRegistrationResult(context, intent.getExtras());
        }
        // RESULT_OK is reported for every action, including ones that are ignored.
        setResult(Activity.RESULT_OK, null, null);
    }
}
