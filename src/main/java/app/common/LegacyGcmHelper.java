/*
 * Registers and unregisters the device for push messages along two paths: a Firebase path run
 * through a WorkScheduler job, and the intent-based REGISTER/UNREGISTER path sent to the
 * com.google.android.gsf package. The registration id is kept under "regId" in the
 * "com.google.android.gcm" preferences. unregisterDevice picks its path from the stored
 * "tokenType".
 */
package app.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Tasks;

public class LegacyGcmHelper {

    public static boolean isRegistrationSupported(Context context) {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // 0: Google Play services available
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P || code == 0;
    }

    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
        // Returns an empty string when no id has been stored.
        return prefs.getString("regId", "");
    }

    private static void clearRegistrationId(Context context) {
        try {
            // Tasks.await blocks the calling thread until the token is deleted, so this must not
            // run on the main thread. Any failure is swallowed, and "regId" is then left in place.
            Tasks.await(FirebaseMessaging.getInstance().deleteToken());
            final SharedPreferences prefs = context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
            prefs.edit().remove("regId").commit();
        } catch (Exception ignored) {
        }
    }

    private static void sendUnregister(Context context) {
        Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        unregIntent.setPackage("com.google.android.gsf");
        unregIntent.putExtra("app", PendingIntents.createBroadcast(context, 0, new Intent(),0));
        context.startService(unregIntent);
    }

    public static void registerDevice(Context context) {
        if (isRegistrationSupported(context)) {
            WorkScheduler.scheduleFcmRegistration(context);
        } else {
            sendRegister(context);
        }
    }

    public static void sendRegister(Context context) {
        Intent regIntent;
        regIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        regIntent.setPackage("com.google.android.gsf");
        regIntent.putExtra("app", PendingIntents.createBroadcast(context, 0, new Intent(), 0));
        regIntent.putExtra("sender", "YOUR_GCM_SENDER_ID");
        context.startService(regIntent);
    }

    public static void unregisterDevice(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);

        // A tokenType of 1 selects the Firebase path. A missing value reads as 0 and falls to the
        // intent-based unregister.
        if (prefs.getInt("tokenType", 0) == 1) {
            clearRegistrationId(context);
        } else {
            sendUnregister(context);
        }
    }
}
