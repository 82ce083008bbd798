/*
 * Sets up process-wide resources at start-up: a four-thread pool and a main-thread handler, shared
 * through public fields, plus runtime receivers for unlock and package install or removal
 * broadcasts. It also gives WorkManager a configuration that keeps its JobScheduler job IDs
 * between 0 and 9999.
 */
package com.welnera.mdm.application;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;
import androidx.work.Configuration;

import com.welnera.mdm.receivers.SystemReceiver;
import com.welnera.mdm.receivers.UserPresentReceiver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MdmApplication extends Application implements Configuration.Provider {
    public final ExecutorService executorService = Executors.newFixedThreadPool(4);
    public final Handler mainHandler = HandlerCompat.createAsync(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        // These broadcasts reach only receivers registered at run time, for as long as the app runs.
        registerReceiver(new UserPresentReceiver(), new IntentFilter(Intent.ACTION_USER_PRESENT));
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        packageFilter.addDataScheme("package");
        registerReceiver(new SystemReceiver(), packageFilter);
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        // Both ends of the ID range are inclusive.
        return new Configuration.Builder()
                .setJobSchedulerJobIdRange(0, 9999)
                .build();
    }
}
