/*
 * Public entry point offering three asynchronous operations: preparing the working environment,
 * adding a work account from a token, and removing all work accounts. Each operation runs its
 * worker on a new HandlerThread. It wraps the caller's callback in a forwarding callback whose
 * methods only post the same call to a main-looper Handler, so results reach the caller on the
 * main thread. It also installs an uncaught-exception handler that reports a crash on the worker
 * thread through the callback. The two account operations first require the linked Play Services
 * client library to meet a minimum version and throw otherwise. The application context, admin
 * component and client version are fixed at construction and shared by all three operations.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

/** Helper class for DPC support client calls. */
public class DpcSupportClient {
    /**
     * Handed to WorkAccountAdder and ProvisioningController; the removal path does not use it.
     */
    private final ComponentName adminComponent;
    private final Context context;
    /**
     * Version code given to every worker; the two-argument constructor fills it from the linked
     * library's constant.
     */
    private final int clientVersion;

    /**
     * Uses the linked library's GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE as the client version.
     */
    public DpcSupportClient(Context context, ComponentName adminComponent) {
        this(context, adminComponent, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
    }

    public DpcSupportClient(Context context, ComponentName adminComponent, int clientVersion) {
        // The application context outlives any activity passed in, so the background threads that
        // hold it do not keep that activity alive.
        this.context = context.getApplicationContext();
        this.adminComponent = adminComponent;
        this.clientVersion = clientVersion;
        Log.i("dpcsupport", "Version: " + "20240925");
    }

    /**
     * Ensures that the working environment is correctly set up.
     *
     * <pre class="prettyprint">
     *
     * class ExampleProvisioningClient {
     *   try {
     *     ...
     *     dpcSupportClient.ensureWorkingEnvironment(installCallback);
     *   } catch (...) {
     *     ...
     *   }
     * }
     *
     * </pre>
     *
     * @param callback the callback for events during the provisioning
     */
    public void ensureWorkingEnvironment(PlayStoreInstallCallback callback) {
        // Default options come from a builder with nothing set.
        ensureWorkingEnvironmentWithOptions(new InstallConfig.InstallConfigBuilder().build(), callback);
    }

    /**
     * Ensures that the working environment is correctly set up, using the provided options.
     *
     * <pre class="prettyprint">
     *
     * class ExampleProvisioningClient {
     *   try {
     *     ...
     *     dpcSupportClient.ensureWorkingEnvironmentWithOptions(mInstallConfig, installCallback);
     *   } catch (...) {
     *     ...
     *   }
     * }
     *
     * </pre>
     *
     * @param installConfig The WorkingEnvironmentOptions object that overrides default behaviour.
     * @param callback the callback for events during the setup process.
     */
    public void ensureWorkingEnvironmentWithOptions(
            InstallConfig installConfig,
            PlayStoreInstallCallback callback) {

        // Callbacks are delivered on the main looper whichever thread makes this call.
        Handler callbackHandler = new Handler(Looper.getMainLooper());
        ensureWorkingEnvironmentInternal(installConfig, callback, callbackHandler);
    }

    /**
     * Adds an Android for Work account.
     *
     * <pre class="prettyprint">
     *
     * class ExampleProvisioningClient {
     *   ...
     *   protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
     *     try {
     *       ...
     *       dpcSupportClient.addAndroidForWorkAccount(adminExtrasBundle, accountAddedCallback);
     *     } catch (... e) {
     *       ...
     *     }
     *   }
     * }
     *
     * </pre>
     *
     * @param callback callback for events during account add flow.
     */
    public void addAndroidForWorkAccount(String token, AddAccountCallback callback) {
        // Throws on the calling thread before any thread starts, so in that case the callback is
        // never called.
        checkPlayServicesVersion();
        Handler callbackHandler = new Handler(Looper.getMainLooper());
        addAccountInternal(token, callback, callbackHandler);
    }

    /**
     * @param callback callback for events during account removal flow.
     */
    public void removeAllAndroidForWorkAccounts(RemoveAccountCallback callback) {
        checkPlayServicesVersion();
        Handler callbackHandler = new Handler(Looper.getMainLooper());
        removeAllAccountsInternal(callback, callbackHandler);
    }

    /**
     * Removal runs on its own thread; its uncaught-exception handler turns any crash in the worker
     * into onFailureWithException with EXCEPTION_REMOVING_ACCOUNT, posted to the main looper.
     */
    private void removeAllAccountsInternal(RemoveAccountCallback callback, Handler callbackHandler) {
        HandlerThread handlerThread = new HandlerThread("removeAllAndroidForWorkAccounts-Handler");
        handlerThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e("dpcsupport", "Failed to remove accounts. ", e);
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailureWithException(
                                RemoveAccountCallback.RemoveAccountError.EXCEPTION_REMOVING_ACCOUNT, e);
                    }
                });
            }
        });

        // Each method only re-posts the same call to callbackHandler, so WorkAccountRemover can
        // report from the worker thread while the caller's callback runs on the main thread.
        RemoveAccountCallback forwardingCallback =
                new RemoveAccountCallback() {
                    @Override
                    public void onSuccess() {
                        callbackHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onSuccess();
                                    }
                                });
                    }

                    @Override
                    public void onFailure(RemoveAccountError error) {
                        callbackHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFailure(error);
                                    }
                                });
                    }

                    @Override
                    public void onFailureWithException(RemoveAccountError error, Throwable e) {
                        callbackHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFailureWithException(error, e);
                                    }
                                });
                    }
                };

        // getLooper gives null for a thread that has not started, so start must come before the
        // Handler is built.
        handlerThread.start();
        new Handler(handlerThread.getLooper())
                .post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // If this throws, quitSafely below is skipped; the thread then
                                // dies through the uncaught-exception handler, which reports the
                                // failure instead.
                                new WorkAccountRemover(context)
                                        .removeWorkAccounts(clientVersion, forwardingCallback);
                                // The call reports its one outcome before it returns, so the thread can end.
                                handlerThread.quitSafely();
                            }
                        });
    }

    /**
     * Compares the constant compiled into the linked client library, not the Play Services app
     * installed on the device, so the check fails the same way on every device.
     */
    private void checkPlayServicesVersion() {
        // Ensures that the client is using the correct version of Play Services.
        if (GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE < 11200000) {
          throw new RuntimeException(
              "Please update Google Play Services client library to 11.4.0");
        }
    }

    /**
     * Same shape as removal: a dedicated thread, a crash handler that reports
     * EXCEPTION_ADDING_ACCOUNT, and a forwarding callback.
     */
    private void addAccountInternal(
            final String token, final AddAccountCallback callback,
            final Handler callbackHandler) {
        HandlerThread handlerThread = new HandlerThread("addAndroidForWorkAccount-Handler");
        handlerThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e("dpcsupport", "Failed to add account. ", e);
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailureWithException(
                                AddAccountCallback.AddAccountError.EXCEPTION_ADDING_ACCOUNT, e);
                    }
                });
            }
        });

        // Forwards account-added and both failure kinds to the main looper so the caller never
        // sees the worker thread.
        final AddAccountCallback forwardingCallback =
                new AddAccountCallback() {
                    @Override
                    public void onAccountAdded(Account account, String accountType) {
                        callbackHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onAccountAdded(account, accountType);
                                    }
                                });
                    }

                    @Override
                    public void onFailure(AddAccountError error) {
                        callbackHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFailure(error);
                                    }
                                });
                    }

                    @Override
                    public void onFailureWithException(AddAccountError error, Throwable e) {
                        callbackHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFailureWithException(error, e);
                                    }
                                });
                    }
                };

        handlerThread.start();
        new Handler(handlerThread.getLooper())
                .post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The adder also gets the admin component; an exception here skips
                                // quitSafely and is reported through the thread's
                                // uncaught-exception handler.
                                new WorkAccountAdder(context, adminComponent)
                                        .addAccount(token, clientVersion, forwardingCallback);
                                // The call reports its one outcome before it returns, so the thread can end.
                                handlerThread.quitSafely();
                            }
                        });
    }

    /**
     * Unlike the account operations, this path has no library version check; a null config throws
     * IllegalArgumentException on the caller's thread before any thread starts.
     */
    private void ensureWorkingEnvironmentInternal(
            final InstallConfig installConfig,
            final PlayStoreInstallCallback callback,
            final Handler callbackHandler) {
        if (installConfig == null) {
            throw new IllegalArgumentException("WorkingEnvironmentOptions should not be null");
        }

        // A crash in provisioning becomes onFailureWithException with
        // PlayStoreInstallError.EXCEPTION on the main looper.
        HandlerThread handlerThread = new HandlerThread("ensureWorkingEnvironment-Handler");
        handlerThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e("dpcsupport", "Failed to ensure working environment. ", e);
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailureWithException(
                                PlayStoreInstallCallback.PlayStoreInstallError.EXCEPTION, e);
                    }
                });
            }
        });

        // Covers all six callback methods; one Handler posts them in sequence, so progress steps
        // and the final result reach the caller in the order the worker reported them.
        final PlayStoreInstallCallback forwardingCallback =
                new PlayStoreInstallCallback() {
                    @Override
                    public void onUpdateStep(PlayStoreUpdateStep updateStep) {
                        // The lambda here and the anonymous Runnables below behave alike: each
                        // posts one call.
                        callbackHandler.post(() -> callback.onUpdateStep(updateStep));
                    }

                    @Override
                    public void onInstallStep(PlayStoreUpdateStep updateStep) {
                        callbackHandler.post(() -> callback.onInstallStep(updateStep));
                    }

                    @Override
                    public void onDownloadProgress(float progress) {
                        callbackHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onDownloadProgress(progress);
                                    }
                                });
                    }

                    @Override
                    public void onFailure(PlayStoreInstallError error) {
                        callbackHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFailure(error);
                                    }
                                });
                    }

                    @Override
                    public void onFailureWithException(
                            PlayStoreInstallError error, Throwable exception) {
                        callbackHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFailureWithException(error, exception);
                                    }
                                });
                    }

                    @Override
                    public void onReady() {
                        callbackHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onReady();
                                    }
                                });
                    }
                };

        handlerThread.start();
        // Kept in a variable and given to ProvisioningController, so anything it posts to this
        // Handler runs on the same worker thread.
        final Handler threadHandler = new Handler(handlerThread.getLooper());
        threadHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Nothing here quits the thread, unlike the account operations, so its
                        // looper keeps running after startProvisioning returns and threadHandler
                        // stays usable.
                        new ProvisioningController(context, adminComponent, threadHandler, clientVersion)
                                .startProvisioning(forwardingCallback, installConfig);
                    }
                });
    }
}
