/*
 * Asks the Play Store install service to install the Play Store package as soon as the binding is
 * made, and turns the service's answer into UpdateListener calls. The service call runs on an
 * executor rather than on the thread that delivers onServiceConnected. A status code of 0 is
 * reported as a recorded event, and every other outcome as a failure or an error with its cause.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.PlayStoreInstallCallback.PlayStoreInstallError;
import com.google.android.apps.work.dpcsupport.PlayStoreInstallCallback.PlayStoreUpdateStep;
import com.google.android.finsky.installapi.IPlayInstallService;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class PlayInstallServiceConnection implements ServiceConnection {
  private final Context context;
  private final UpdateListener callback;
  private final Executor executor;
  private IPlayInstallService installService;

  public PlayInstallServiceConnection(Context context, UpdateListener callback) {
    // The default executor is a cached thread pool, so each install request reuses an idle thread
    // or gets a new one.
    this(context, callback, MoreExecutors.listeningDecorator(Executors.newCachedThreadPool()));
  }

  public PlayInstallServiceConnection(
      Context context, UpdateListener callback, Executor executor) {
    this.context = context;
    this.callback = callback;
    this.executor = executor;
  }

  private void installPackage(IPlayInstallService service, String packageName) {
    try {
      Bundle bundle = new Bundle();
      // The caller's own package name is passed as the requesting package, along with an empty
      // options bundle.
      Bundle installResult = service.installPackage(context.getPackageName(), packageName, bundle);
      // A result without status_code falls back to -4, so it is reported as a failed request
      // rather than as a failed update.
      int statusCode = installResult.getInt("status_code", /* defaultValue= */ -4);
      switch (statusCode) {
        case -4:
          callback.onFailure(PlayStoreInstallError.PLAY_STORE_SELF_UPDATE_REQUEST_FAILED);
          return;
        case 0:
          callback.onRecordedEvent(PlayStoreUpdateStep.PLAY_STORE_SELF_UPDATE_REQUESTED);
          return;
        default:
          callback.onFailure(PlayStoreInstallError.PLAY_STORE_SELF_UPDATE_FAILED);
          return;
      }
    } catch (Exception e) {
      // Any exception from the remote call or from reading its result is reported together with
      // its cause.
      callback.onErrorWithCause(PlayStoreInstallError.PLAY_STORE_SELF_UPDATE_FAILED, e);
    }
  }

  private ListenableFuture<Void> installPackageAsync(
      String packageName, IPlayInstallService service) {
    if (service == null) {
      // With no service there is nothing to call; the already-completed future leads to no
      // listener call.
      return Futures.immediateVoidFuture();
    }
    return Futures.submit(() -> installPackage(service, packageName), executor);
  }

  @Override
  public final void onServiceConnected(ComponentName component, IBinder binder) {
    this.installService = IPlayInstallService.Stub.asInterface(binder);
    Futures.addCallback(
        installPackageAsync("com.android.vending", installService),
        new FutureCallback<Void>() {
          @Override
          public void onSuccess(Void result) {}

          @Override
          public void onFailure(Throwable t) {
            // Reached only by a throwable that escapes installPackage, since installPackage
            // catches every Exception itself.
            callback.onErrorWithCause(PlayStoreInstallError.PLAY_STORE_SELF_UPDATE_FAILED, t);
          }
        },
        MoreExecutors.directExecutor());
  }

  @Override
  public final void onServiceDisconnected(ComponentName component) {
    Log.i("dpcsupport", "PlayInstallServiceConnection disconnected");
  }
}
