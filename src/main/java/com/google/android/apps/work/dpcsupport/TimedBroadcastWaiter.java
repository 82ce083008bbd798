/*
 * Waits for one broadcast that matches an IntentFilter, gives up after a fixed delay, and calls
 * one of two abstract hooks. start registers a receiver and posts a delayed timeout on the given
 * Handler. The receiver also posts to that Handler, so both outcomes reach finish on the handler's
 * thread. finish sets a flag that is never reset, so whichever outcome comes first runs its hook
 * and unregisters the receiver, and any later one is ignored.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

/** Wait for a broadcast for up to timeoutMillis. */
abstract class TimedBroadcastWaiter {

    private final Context context;
    private final Handler handler;
    private final IntentFilter intentFilter;
    private final long timeoutMillis;
    /**
     * Cleared to null once unregistered, so a second unregister call does nothing.
     */
    private BroadcastReceiver receiver;
    private boolean finished;

    TimedBroadcastWaiter(
            Context context, Handler handler, IntentFilter intentFilter, long timeoutMillis) {
        this.context = context;
        this.handler = handler;
        this.intentFilter = intentFilter;
        this.timeoutMillis = timeoutMillis;

        this.receiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Rechecks the action and posts to the handler instead of finishing
                        // inline, so both outcome paths run on the same thread.
                        if (intentFilter.hasAction(intent.getAction())) {
                            handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            finish(/* timedOut= */ false, intent);
                                        }
                                    });
                        }
                    }
                };

        this.finished = false;
    }

    /**
     * Registers to receive the broadcast. If we have not received a broadcast after {@link
     * #timeoutMillis} milliseconds, we give up.
     */
    void start() {
        // From API 33 on, a runtime-registered receiver must state whether it is exported;
        // EXPORTED lets it receive broadcasts sent from other apps.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, intentFilter);
        }

        // The timeout is not cancelled when a broadcast wins; it still fires later, but finish
        // ignores it because finished is already true.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        finish(/* timedOut= */ true, null);
                    }
                },
                timeoutMillis);
    }

    /**
     * The lock and flag make the first call win even if calls came from different threads; the
     * hook runs while holding the lock.
     */
    private synchronized void finish(boolean timedOut, Intent intent) {
        if (!finished) {
            finished = true;
            // Unregistering before the hook runs means no further broadcast is delivered while the
            // subclass reacts.
            unregisterReceiver();
            if (timedOut) {
                onTimeout();
            } else {
                onBroadcastReceived(intent);
            }
        }
    }

    private void unregisterReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /** Called if a broadcast is received for the given Intent. */
    abstract void onBroadcastReceived(Intent intent);

    /** Called if a broadcast is not received before the {@link #timeoutMillis} elapses. */
    abstract void onTimeout();
}
