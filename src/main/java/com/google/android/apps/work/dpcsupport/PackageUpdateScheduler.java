/*
 * Drives one update of a named package through PackageUpdater, retrying failures on the shared
 * handler until it succeeds, a short retry window closes or a long timeout fires. update must be
 * called first, because it stores the callback and package name that every later step reads. The
 * finished flag makes the callback hear onReady or onFailure once, for whichever outcome comes
 * first; later results are ignored.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.PlayStoreInstallCallback.PlayStoreInstallError;

import java.util.concurrent.TimeUnit;

class PackageUpdateScheduler {
    private static final String LOG_TAG = "dpcsupport";
    static final long DEADLINE_EXTENSION_MS = TimeUnit.MINUTES.toMillis(2);
    static final long RETRY_INTERVAL_MS = TimeUnit.SECONDS.toMillis(10);
    static final long UPDATE_TIMEOUT_MS = TimeUnit.HOURS.toMillis(20);
    private PlayStoreInstallCallback callback;
    private final Context context;
    /**
     * Retry cutoff in uptime milliseconds, set by armTimeout to the start time plus
     * DEADLINE_EXTENSION_MS.
     */
    private long deadline;
    private final Handler handler;
    private boolean finished = false;
    private String packageName;

    PackageUpdateScheduler(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Sets two separate limits: failures are retried only within two minutes of the start, while
     * the posted runnable reports a timeout after twenty hours unless a result came first.
     */
    private void armTimeout() {
        this.deadline = SystemClock.uptimeMillis() + DEADLINE_EXTENSION_MS;
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishWithError(PlayStoreInstallError.PLAY_SERVICES_UPDATE_TIMEOUT);
            }
        }, UPDATE_TIMEOUT_MS);
    }

    private void finishWithError(PlayStoreInstallError error) {
        if (!this.finished) {
            this.finished = true;
            this.callback.onFailure(error);
        }
    }

    private void retryPackageUpdate(PlayStoreInstallError error, final InstallConfig params) {
        if (!this.finished) {
            // Example: a failure 115 s after the start passes this check and schedules a retry at
            // 125 s; if that retry fails, the deadline at 120 s has passed, so the error goes to
            // the callback.
            if (SystemClock.uptimeMillis() > this.deadline) {
                finishWithError(error);
                return;
            }
            Log.i(LOG_TAG, "Retrying Package update: " + this.packageName);
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runUpdate(params);
                }
            }, RETRY_INTERVAL_MS);
        }
    }

    private void finishWithSuccess() {
        if (!this.finished) {
            Log.i(LOG_TAG, "PackageUpdateScheduler Package successfully updated: " + this.packageName);
            this.finished = true;
            this.callback.onReady();
        }
    }

    private void runUpdate(final InstallConfig params) {
        // Each attempt builds a fresh PackageUpdater; progress passes straight through to the
        // callback, while failures go to the retry logic.
        new PackageUpdater(this.context, this.handler).startUpdate(new PlayStoreInstallCallback() {
            @Override
            public void onFailure(PlayStoreInstallError error) {
                retryPackageUpdate(error, params);
            }

            @Override
            public void onDownloadProgress(float percentage) {
                callback.onDownloadProgress(percentage);
            }

            @Override
            public void onReady() {
                finishWithSuccess();
            }
        }, this.packageName, params);
    }

    void update(PlayStoreInstallCallback callback, String packageName, InstallConfig params) {
        this.callback = callback;
        this.packageName = packageName;
        armTimeout();
        runUpdate(params);
    }
}
