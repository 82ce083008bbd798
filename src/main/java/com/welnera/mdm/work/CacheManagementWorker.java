/*
 * Clears the app's external downloads folder in a one-off background job. enqueueCacheCleanup
 * queues a new request on every call, with no uniqueness and no constraints. Only top-level
 * entries are deleted, and the results of the delete calls are ignored.
 */
package com.welnera.mdm.work;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;

public class CacheManagementWorker extends Worker {

    public CacheManagementWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    public static void enqueueCacheCleanup(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CacheManagementWorker.class)
                .build();

        WorkManager.getInstance(context)
                .enqueue(request);
    }

    @Override
    public Result doWork() {
        try {
            // The directory is null when external storage is unavailable, and listFiles returns
            // null if it cannot be read; either case still ends in success.
            File dir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir != null) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }

            return Result.success();
        } catch (Exception e) {
            String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            android.util.Log.e("CacheManagement", message);
        }

        // Reached only after an exception.
        return Result.failure();
    }
}
