/*
 * Handles the Knox launch broadcast by reading enrollment launch parameters, turning their JSON
 * into an EnrollmentConfig, saving it through PreferenceStore and then opening
 * ProvisioningActivity with the auto-enroll action. onReceive calls goAsync and runs
 * enrollFromLaunchParams on a new thread, then finishes the PendingResult when that method
 * returns. Every other broadcast with a non-null action is handed to SamsungKnoxWorker with its
 * extras. An exception while querying, parsing or saving is logged and reported through
 * KnoxHelper.broadcastEnrollment as a failed enrollment, and the activity is then not started.
 */
package com.welnera.mdm.receivers;

import device.info.EnrollmentConfig;

import app.common.KnoxHelper;
import app.common.PreferenceStore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.welnera.mdm.ui.ProvisioningActivity;
import com.welnera.mdm.work.SamsungKnoxWorker;

import org.json.JSONObject;

public class KnoxUmcReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The constant sits on the left because getAction() may return null; a null action falls
        // through to the next check and is ignored.
        if ("com.sec.enterprise.knox.intent.action.LAUNCH_APP".equals(intent.getAction())) {
            final PendingResult pendingResult = goAsync();
            final Context appContext = context.getApplicationContext();
            // enrollFromLaunchParams catches every Exception, so an ordinary failure still reaches
            // pendingResult.finish() on this thread.
            new Thread(() -> { enrollFromLaunchParams(appContext, intent.getExtras());
                pendingResult.finish(); }).start();
        } else if (intent.getAction() != null) {
            SamsungKnoxWorker.enqueueAction(context, intent.getAction(), intent.getExtras());
        }
    }

    /**
     * Parses the payload in two levels: deviceCustomData and mdmProfileCustomData are JSON text
     * stored inside string fields. For example, the payload
     * {"deviceCustomData":"{\"userName\":\"ann\"}"} sets username ann, leaves the password unset
     * and keeps auto-enroll true.
     */
    private void enrollFromLaunchParams(final Context context, final Bundle intentExtras) {
        String errorMessage;
        final Uri uri = Uri.parse("content://com.sec.enterprise.knox.cloudmdm.smdms.provider/launchparam");
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            // Launch parameters come from the Knox provider, falling back to the intent extras
            String launchParams = null;
            String appSecret = null;
            // The provider row wins whenever the cursor has a first row, even if it lacks both
            // columns; the intent extras are read only when the query returned null or no rows.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("KEY_APP_PAYLOAD");
                if (index != -1) {
                    launchParams = cursor.getString(index);
                }
                if ((index = cursor.getColumnIndex("KEY_APP_SECRET")) != -1) {
                    appSecret = cursor.getString(index);
                }
            } else if (intentExtras != null) {
                launchParams = intentExtras.getString("com.sec.enterprise.knox.intent.extra.APP_PAYLOAD");
                appSecret = intentExtras.getString("com.sec.enterprise.knox.intent.extra.APP_SECRET");
            }
            // With no payload nothing is saved, but ProvisioningActivity is still started below.
            if (launchParams != null) {
                final EnrollmentConfig enrollmentConfig = new EnrollmentConfig();
                enrollmentConfig.setAutoEnrollSecret(appSecret);
                // Auto-enroll starts as true and changes only if mdmProfileCustomData is present.
                enrollmentConfig.setAutoEnroll(true);
                final JSONObject params = new JSONObject(launchParams);
                final String mdmUri = params.optString("mdmUri");
                if (!TextUtils.isEmpty(mdmUri)) {
                    enrollmentConfig.setServerUrl(mdmUri);
                }
                final String deviceCustomData = params.optString("deviceCustomData");
                if (!TextUtils.isEmpty(deviceCustomData)) {
                    // Malformed nested JSON throws JSONException here, which the catch below turns
                    // into a failed-enrollment broadcast.
                    final JSONObject deviceCustomDataJson = new JSONObject(deviceCustomData);
                    final String userName = deviceCustomDataJson.optString("userName");
                    if (!TextUtils.isEmpty(userName)) {
                        enrollmentConfig.setUsername(userName);
                    }
                    final String password = deviceCustomDataJson.optString("password");
                    if (!TextUtils.isEmpty(password)) {
                        // Only the password is trimmed; the username is stored as given.
                        enrollmentConfig.setPassword(password.trim());
                    }
                }
                final String mdmProfileCustomData = params.optString("mdmProfileCustomData");
                if (!TextUtils.isEmpty(mdmProfileCustomData)) {
                    final JSONObject mdmProfileCustomDataJson = new JSONObject(mdmProfileCustomData);
                    // optInt gives 0 for a missing key, so customerId is set only when positive:
                    // 42 becomes "42" and a missing value leaves it unset.
                    final int customerId = mdmProfileCustomDataJson.optInt("customerId");
                    if (customerId > 0) {
                        enrollmentConfig.setCustomerId(String.valueOf(customerId));
                    }
                    // A profile block without autoEnroll yields optInt 0, which turns auto-enroll
                    // off and overrides the earlier true.
                    enrollmentConfig.setAutoEnroll(mdmProfileCustomDataJson.optInt("autoEnroll") > 0);
                    // Defaults apply only when deviceCustomData supplied no userName; optString
                    // returns "" for missing keys, so these fields can become empty strings rather
                    // than null.
                    if (enrollmentConfig.getUsername() == null) {
                        enrollmentConfig.setEmail(mdmProfileCustomDataJson.optString("defaultEmail"));
                        enrollmentConfig.setUsername(mdmProfileCustomDataJson.optString("defaultUser"));
                        enrollmentConfig.setPassword(mdmProfileCustomDataJson.optString("defaultPassword"));
                    }
                }
                enrollmentConfig.setProvisioningMethod(1);
                PreferenceStore.saveRegistrationParameters(context, enrollmentConfig, true);
            }
            final Intent provisioningActivityIntent = new Intent(context, ProvisioningActivity.class);
            provisioningActivityIntent.setAction("com.welnera.mdm.AUTO_ENROLL");
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context
            // such as the application context used here.
            provisioningActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(provisioningActivityIntent);
        } catch (Exception e) {
            // Some exceptions carry no message, so the class name is used to give the log and the
            // broadcast a non-null text.
            errorMessage = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            Log.e("KnoxUmcReceiver", errorMessage);
            KnoxHelper.broadcastEnrollment(context, false, errorMessage);
        }
    }
}
