/*
 * Decides whether device checkin has finished by looking for a non-empty android_id value in a
 * content provider. If none is there yet, it waits up to two minutes for the checkin-complete
 * broadcast through a TimedBroadcastWaiter and queries again once the broadcast arrives or the
 * time runs out. Each ensureCheckinComplete call ends in one onReady or one onFailure on the
 * PlayStoreInstallCallback. On the immediate path that call runs on the caller's thread; otherwise
 * it runs on the given handler's thread.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Ensures device checkin is completed.
 */
class CheckinCompletionChecker {

    private final Context context;
    private final Handler handler;

    private static final Uri gservicesUri =
            Uri.parse("content://com.google.android.gsf.gservices");

    private static final IntentFilter checkinIntentFilter =
            new IntentFilter("com.google.android.checkin.CHECKIN_COMPLETE");

    /**
     * Two minutes, 120000 ms, used as the waiter's timeout delay.
     */
    static final long checkinTimeoutMillis = TimeUnit.MINUTES.toMillis(2);

    CheckinCompletionChecker(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    private boolean queryHasAndroidId() {
        Cursor cursor = null;
        try {
            String key = "android_id";
            // The key goes in as a selection argument with a null projection; the code expects a
            // row whose second column holds the value.
            cursor =
                    context.getContentResolver()
                            .query(
                                    gservicesUri,
                                    null,
                                    null,
                                    new String[]{key},
                                    null);
            // Needs at least two columns because the value is read from index 1; a null cursor, an
            // empty cursor or a short row all count as no id.
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnCount() >= 2) {
                String value = cursor.getString(1);
                // An empty string counts the same as a missing one.
                return !TextUtils.isEmpty(value);
            }
        } catch (NumberFormatException e) {
            Log.e("dpcsupport", "Exception parsing android id.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Reached on every path that found no value, including a caught NumberFormatException.
        return false;
    }

    /**
     * Ensures that the android id is set up. If it is not yet set up, we wait for a broadcast
     * with {@link #checkinTimeoutMillis} timeout.
     */
    void ensureCheckinComplete(
            PlayStoreInstallCallback callback) {
        // If we already have the android id, checkin is complete.
        if (queryHasAndroidId()) {
            Log.i("dpcsupport", "Device has already done checkin.");
            callback.onReady();
            return;
        }

        Log.i("dpcsupport", "Ensuring checkin is complete.");

        // The waiter posts its outcome to handler, so both overrides below run on that handler's
        // thread.
        TimedBroadcastWaiter waiter =
                new TimedBroadcastWaiter(context, handler, checkinIntentFilter, checkinTimeoutMillis) {
                    @Override
                    void onBroadcastReceived(Intent intent) {
                        // The broadcast alone is not taken as proof; the id is queried again, and
                        // a broadcast with no id is reported as its own failure.
                        if (queryHasAndroidId()) {
                            Log.i("dpcsupport", "Checkin completed successfully.");
                            callback.onReady();
                        } else {
                            Log.e("dpcsupport",
                                            "Checkin complete but no android id found.");
                            callback.onFailure(
                                    PlayStoreInstallCallback.PlayStoreInstallError.CHECKIN_COMPLETE_BUT_NO_ANDROID_ID_FOUND);
                        }
                    }

                    @Override
                    void onTimeout() {
                        // One last query on timeout catches a checkin that finished without this
                        // receiver seeing the broadcast.
                        if (queryHasAndroidId()) {
                            Log.w("dpcsupport", "Checkin completed after timeout.");
                            callback.onReady();
                        } else {
                            Log.e("dpcsupport", "Timeout waiting for checkin.");
                            callback.onFailure(PlayStoreInstallCallback.PlayStoreInstallError.CHECKIN_TIMEOUT);
                        }
                    }
                };

        // start registers the receiver and schedules the timeout; at most one of the two overrides
        // runs.
        waiter.start();
    }
}
