/*
 * Runs queued server commands as JobScheduler work on a background thread. enqueueWork adds a work
 * item with the command action to a single job with a fixed id. onStartJob starts a CommandWorker
 * thread that dequeues items, processes each, and marks it complete. Processing takes the pending
 * command from EnrollmentSettings, then each next one from CommandStore, passing each to
 * CommandHandler and syncing notifications afterward. onStopJob clears the shared jobParameters
 * under lock and cancels the worker, which ends both loops.
 */
package com.welnera.mdm.services;

import app.config.CommandHandler;

import app.config2.CommandStore;

import app.common.NotificationSync;

import app.network.EnrollmentSettings;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Intent Processing Conditions
 * The WorkEnqueuerService processes a dequeued work item when it satisfies the following condition
 * - The action of the intent is "com.welnera.mdm.action.GET_SERVER_COMMANDS"
 */
@SuppressLint("SpecifyJobSchedulerIdRange")
public class WorkEnqueuerService extends JobService {
  /**
   * Guards jobParameters, which the worker thread reads while onStopJob can clear it on another
   * thread.
   */
  private final Object lock = new Object();

  private CommandWorker worker;

  private JobParameters jobParameters;

  public static void enqueueWork(Context context) {
    final JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
    final ComponentName component = new ComponentName(context, WorkEnqueuerService.class);
    final int JOB_ID = 10000;
    // A deadline of 0 lets the job run right away. Enqueueing with the same id adds the item to
    // that job instead of creating a second one.
    final JobInfo jobInfo = new JobInfo.Builder(JOB_ID, component).setOverrideDeadline(0).build();
    final Intent intent = new Intent("com.welnera.mdm.action.GET_SERVER_COMMANDS");
    jobScheduler.enqueue(jobInfo, new JobWorkItem(intent));
  }

  @Override
  public boolean onStartJob(final JobParameters jobParameters) {
    this.jobParameters = jobParameters;
    worker = new CommandWorker();
    Thread thread = Executors.defaultThreadFactory().newThread(worker);
    thread.start();
    // Returning true tells JobScheduler that the work continues on the worker thread after this
    // returns.
    return true;
  }

  @Override
  public boolean onStopJob(final JobParameters jobParameters) {
    synchronized (lock) {
      this.jobParameters = null;
    }

    final CommandWorker worker = this.worker;
    if (worker != null) {
      worker.cancel();
    }

    // Returning true asks JobScheduler to reschedule, so work items not yet completed are
    // delivered again later.
    return true;
  }

  private class CommandWorker implements Runnable {
    final AtomicBoolean cancelled = new AtomicBoolean();

    private JobWorkItem dequeueItem() {
      synchronized (lock) {
        // After onStopJob this returns null, which ends the run loop.
        return jobParameters != null ? jobParameters.dequeueWork() : null;
      }
    }

    private void completeItem(final JobWorkItem item) {
      synchronized (lock) {
        // Skipped after onStopJob, so an item cut short by cancellation is not marked complete and
        // can be delivered again.
        if (jobParameters != null) {
          jobParameters.completeWork(item);
        }
      }
    }

    private boolean isCancelled() {
      return cancelled.get();
    }

    public void cancel() {
      cancelled.set(true);
    }

    private void processIntent(final Intent intent) {
      try {
        if (!"com.welnera.mdm.action.GET_SERVER_COMMANDS".equals(intent.getAction())) {
          return;
        }

        final Context context = WorkEnqueuerService.this.getApplicationContext();

        String command = EnrollmentSettings.getPendingCommand(context);
        if (!TextUtils.isEmpty(command) && !isCancelled()) {
          CommandHandler handler = CommandHandler.getInstance(context);
          // Cancellation is checked before and after each command, so after onStopJob at most the
          // command already running finishes.
          while (!TextUtils.isEmpty(command) && !isCancelled()) {
            handler.handleCommand(command);
            if (isCancelled()) {
              break;
            }
            // Take next command to process
            final CommandStore store = new CommandStore(context);
            command = store.takeCommand();
          }

          // Sync notifications after processing the commands.
          NotificationSync notificationSync = NotificationSync.getInstance(context);
          if (notificationSync.isRunning()) {
            notificationSync.syncNotifications();
          }
        }
      } catch (Exception e) {
        final String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        Log.e("WorkEnqueuerService", message);
      }
    }

    @Override
    public void run() {
      try {
        Intent intent;
        JobWorkItem item;
        // Loops until dequeueWork returns null, at which point JobScheduler ends the job because
        // no work is left.
        while ((item = dequeueItem()) != null) {
          intent = item.getIntent();
          processIntent(intent);
          completeItem(item);
        }
      } catch (Throwable e) {
        // Throwable is caught so an Error, not just an Exception, is logged and the worker thread
        // ends without throwing.
        final String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        Log.e("WorkEnqueuerService", message);
      }
    }
  }
}
