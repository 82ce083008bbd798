/*
 * Runs each command on its own new HandlerThread named after the command's class; quitSafely still
 * lets the already-posted command run, and then the thread's looper ends.
 */
package com.google.android.apps.work.dpcsupport;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Executor;

class HandlerThreadExecutor implements Executor {
    HandlerThreadExecutor() {
    }

    @Override
    public void execute(Runnable command) {
        if (command == null) {
            throw new NullPointerException("Runnable cannot be null");
        }
        HandlerThread thread = new HandlerThread(command.getClass().getName());
        thread.start();
        new Handler(thread.getLooper()).post(command);
        thread.quitSafely();
    }
}
