package com.welnera.mdm.application;

import android.app.Application;

import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;
import androidx.work.Configuration;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MdmApplication extends Application implements Configuration.Provider {
    public final ExecutorService executorService = Executors.newFixedThreadPool(4);
    public final Handler mainHandler = HandlerCompat.createAsync(Looper.getMainLooper());

    @Override
    public Configuration getWorkManagerConfiguration() {
        // WorkManager uses JobScheduler IDs only within 0-9999, so any other jobs this app
        // schedules must use IDs outside that range.
        return new Configuration.Builder()
                .setJobSchedulerJobIdRange(0, 9999)
                .build();
    }
}
