/*
 * Records Knox license activation results in two SharedPreferences files and then forwards them or
 * acts on them. Broadcasts are handled only while PreferenceStore reports enrollment status 1 or
 * 2. The KPE license broadcast stores the result type and the error code, plus whether the granted
 * permissions include KNOX_CUSTOM_SYSTEM, and then enqueues a reduced bundle to SamsungKnoxWorker.
 * The other license broadcast increments an attempt counter and stores its codes. For a non-zero
 * error code on an enrolled device, it then either syncs notifications or schedules a
 * compatibility check.
 */
package com.welnera.mdm.receivers;

import app.common.NotificationSync;
import app.common.PreferenceStore;
import app.common.KnoxHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.welnera.mdm.work.SamsungKnoxWorker;

import java.util.List;

public class LicenseStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final int enrollmentStatus = PreferenceStore.getEnrollmentStatus(context);
        // Any other status, including one before enrollment starts, drops both license actions.
        if (enrollmentStatus != 2 &&
                enrollmentStatus != 1) {
            return;
        }
        if ("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS".equals(intent.getAction())) {
            handleKpeLicense(context, intent.getAction(), intent.getExtras());
        } else if ("com.samsung.android.knox.intent.action.LICENSE_STATUS".equals(intent.getAction())) {
            handleLicenseStatus(context, intent.getExtras());
        }
    }

    private void handleKpeLicense(final Context context, final String intentAction, final Bundle extras) {
        if (extras == null || intentAction == null) {
            return;
        }
        final SharedPreferences preferences = context.getSharedPreferences("samsungKpeLicense", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        // Each result clears the stored licenseStatus before the new codes are written in the same
        // apply().
        editor.remove("licenseStatus");
        // If the extras lack these keys, the defaults 800 and 102 are stored and forwarded as if
        // the broadcast had sent them.
        final int resultType = extras.getInt("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", 800);
        editor.putInt("licenseResultType", resultType);
        final int errorCode = extras.getInt("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", 102);
        editor.putInt("licenseErrorCode", errorCode);
        final List<String> stringArrayList = extras.getStringArrayList("com.samsung.android.knox.intent.extra.LICENSE_GRANTED_PERMISSIONS");
        editor.putBoolean("IsPremiumKey", stringArrayList != null && stringArrayList.contains("com.samsung.android.knox.permission.KNOX_CUSTOM_SYSTEM"));
        editor.apply();
        // Only the two codes are forwarded; the permission list stays behind in the preferences
        // file.
        final Bundle extras2 = new Bundle();
        extras2.putInt("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", resultType);
        extras2.putInt("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", errorCode);
        SamsungKnoxWorker.enqueueAction(context, intentAction, extras2);
    }

    private void handleLicenseStatus(final Context context, final Bundle bundle) {
        if (bundle == null) {
            return;
        }
        final int licenseErrorCode = bundle.getInt("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE");
        final int licenseResultType = bundle.getInt("com.samsung.android.knox.intent.extra.LICENSE_RESULT_TYPE");
        final SharedPreferences sharedPreferences = context.getSharedPreferences("samsungCompatibilityLicense", Context.MODE_PRIVATE);
        // The counter grows on every broadcast, including successes; on the third broadcast 3 is
        // stored and, on failure, passed to scheduleCompatibilityCheck.
        final int n = sharedPreferences.getInt("activationAttempts", 0) + 1;
        sharedPreferences.edit().putInt("activationAttempts", n).remove("licenseStatus").putInt("licenseErrorCode", licenseErrorCode).putInt("licenseResultType", licenseResultType).apply();
        // Bundle.getInt returns 0 for a missing key, so a bundle without an error code is treated
        // like code 0 and stops here after saving.
        if (licenseErrorCode == 0) {
            return;
        }
        if (!PreferenceStore.isEnrolled(context)) {
            return;
        }
        // Error code 601 is checked before the result type, so it never reaches the compatibility
        // check even when the result type is 800.
        if (licenseErrorCode == 601) {
            NotificationSync.getInstance(context).syncNotifications();
        } else if (licenseResultType == 800) {
            KnoxHelper.scheduleCompatibilityCheck(context, licenseErrorCode, n);
        }
    }
}
