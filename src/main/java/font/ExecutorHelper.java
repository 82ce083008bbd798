/*
 * Runs work off the main thread and hands results back. createThreadPool builds a single-worker
 * pool whose threads run at a given Android thread priority. executeWithCallback posts a
 * callable's result to the main looper, and runWithTimeout blocks for a result up to a time limit.
 */
package font;

import androidx.core.util.Consumer;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class ExecutorHelper {
    /**
     * Core size 0, maximum 1 and an unbounded queue allow at most one worker, so tasks run one at
     * a time in submission order. The worker ends after keepAliveTime ms idle, and a new one is
     * created for the next task.
     */
    static ThreadPoolExecutor createThreadPool(final String name, final int priority, int keepAliveTime) {
        PriorityThreadFactory threadFactory = new PriorityThreadFactory(name, priority);
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, keepAliveTime, TimeUnit.MILLISECONDS, new LinkedBlockingDeque(), threadFactory);
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * The callback always runs on the main thread and receives null when the callable throws.
     */
    static <T> void executeWithCallback(Executor executor, Callable<T> callable, Consumer<T> callback) {
        executor.execute(new CallbackTask(new Handler(Looper.getMainLooper()), callable, callback));
    }

    /**
     * Waits up to timeoutMs. An exception thrown by the callable arrives as a RuntimeException,
     * and a timeout is reported as an InterruptedException with message "timeout", so callers
     * catch interruption and timeout together.
     */
    static <T> T runWithTimeout(ExecutorService executor, Callable<T> callable, int timeoutMs) throws InterruptedException {
        Future<T> future = executor.submit(callable);
        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw e;
        } catch (TimeoutException e) {
            throw new InterruptedException("timeout");
        }
    }

    private static class CallbackTask<T> implements Runnable {
        private Callable<T> callable;
        private Consumer<T> callback;
        private Handler handler;

        CallbackTask(Handler handler, Callable<T> callable, Consumer<T> callback) {
            this.callable = callable;
            this.callback = callback;
            this.handler = handler;
        }

        public void run() {
            T result = null;
            try {
                // Exceptions are swallowed here, so the callback cannot tell a failure from a null
                // result.
                result = this.callable.call();
            } catch (Exception e) {
            }
            final Consumer<T> consumer = this.callback;
            final T value = result;
            // Deliver the result, or null on failure, on the handler's thread.
            this.handler.post(new Runnable() {
                public void run() {
                    consumer.accept(value);
                }
            });
        }
    }

    private static class PriorityThreadFactory implements ThreadFactory {
        private String threadName;
        private int priority;

        PriorityThreadFactory(String threadName, int priority) {
            this.threadName = threadName;
            this.priority = priority;
        }

        public Thread newThread(Runnable runnable) {
            return new PriorityThread(runnable, this.threadName, this.priority);
        }

        private static class PriorityThread extends Thread {
            private final int priority;

            PriorityThread(Runnable target, String name, int priority) {
                super(target, name);
                this.priority = priority;
            }

            /**
             * setThreadPriority(int) affects the calling thread, so it is applied here, at the
             * start of run on the new thread, rather than in the factory.
             */
            public void run() {
                android.os.Process.setThreadPriority(this.priority);
                super.run();
            }
        }
    }
}
