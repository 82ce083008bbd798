/*
 * Updates one package through the Play Store's package update service and reports the outcome to a
 * PlayStoreInstallCallback. startUpdate registers a PackageInstaller session callback, records any
 * installer sessions that already exist for the package, and binds the update service only when
 * none exist. Once connected, the service is asked to start the update and is then unbound, and a
 * timeout fails the update if no session has appeared. A tracked session finishing ends the
 * update, and the finished flag lets success or failure reach the listener only once.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInstaller;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.PlayStoreInstallCallback.PlayStoreInstallError;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.android.finsky.packageupdate.PackageUpdateService;

class PackageUpdater {

  /**
   * Time allowed, after the update service was asked to start, for a matching installer session to
   * appear before the update fails with session-not-found.
   */
  static final long SESSION_TIMEOUT_MS = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);
  /**
   * How long the service binding may take before failUpdate is called with a connection failure.
   */
  private static final long CONNECT_TIMEOUT_MS = TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);

  /**
   * Ids of installer sessions for packageName, filled by the initial scan and by onCreated and
   * drained in onFinished; the session timeout only checks whether it is empty.
   */
  private final List<Integer> sessionIds = new ArrayList<>();
  private final Context context;
  private final PackageInstaller installer;
  private final Handler handler;
  private final PackageInstaller.SessionCallback sessionCallback = new UpdateSessionCallback();
  private PlayStoreInstallCallback listener;
  private String packageName;
  private boolean connected = false;
  /**
   * Set by the first call of failUpdate or succeedUpdate, so later outcomes, such as a timeout
   * firing after success, are dropped.
   */
  private boolean finished = false;

  PackageUpdater(Context context, Handler handler) {
    this.context = context;
    this.handler = handler;
    this.installer = context.getPackageManager().getPackageInstaller();
  }

  private void scheduleConnectTimeout() {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // If startUpdate already reported a failure, finished is set and this call does nothing.
        if (!connected) {
          Log.e("dpcsupport", "Timed out while connecting to service.");
          failUpdate(PlayStoreInstallError.PLAY_SERVICES_UPDATE_CONNECTION_FAILED);
        }
      }
    }, CONNECT_TIMEOUT_MS);
  }

  private void scheduleSessionTimeout() {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (sessionIds.isEmpty()) {
          failUpdate(PlayStoreInstallError.PLAY_SERVICES_SESSION_NOT_FOUND);
        }
      }
    }, SESSION_TIMEOUT_MS);
  }

  private void handleServiceConnected(ServiceConnection connection, IBinder service,
      InstallConfig params) {
    PackageUpdateService packageUpdateService = PackageUpdateService.Stub.asInterface(service);

    connected = true;
    try {
      Bundle extras = new Bundle();
      // The service flag is the inverse of allowDowngrade: allowDowngrade true sends
      // unauthenticated false.
      extras.putBoolean("unauthenticated", !params.allowDowngrade);
      BaseBundle result = packageUpdateService.startPackageUpdate(packageName, extras);

      // A missing success key counts as failure because the default is false.
      if (!result.getBoolean("success", false)) {
        Log.e("dpcsupport", "Package update failed to start: " + packageName);
        failUpdate(PlayStoreInstallError.PLAY_SERVICES_UPDATE_FAILED_TO_START);
      }
    } catch (Exception e) {
      Log.e("dpcsupport", "Failure in package update service.", e);
      failUpdate(PlayStoreInstallError.PLAY_SERVICES_UPDATE_REMOTE_FAILURE);
    } finally {
      // The binding is only needed for this one call, so it is released whether the call
      // succeeded, reported failure or threw.
      context.unbindService(connection);
    }

    // Scheduled even after a failure above; failUpdate ignores the later call because finished is
    // already set.
    scheduleSessionTimeout();
  }

  private void failUpdate(PlayStoreInstallError error) {
    if (finished) {
      return;
    }
    finished = true;
    // Unregistering stops further session events for this updater once the outcome is known.
    installer.unregisterSessionCallback(sessionCallback);
    listener.onFailure(error);
  }

  private void succeedUpdate() {
    if (finished) {
      return;
    }
    Log.i("dpcsupport", "Package successfully updated: " + packageName);
    finished = true;
    installer.unregisterSessionCallback(sessionCallback);
    listener.onReady();
  }

  void startUpdate(PlayStoreInstallCallback listener, String packageName, InstallConfig params) {
    this.listener = listener;
    this.packageName = packageName;
    // Registered before the scan below, so sessions created after the scan are still caught by
    // onCreated.
    installer.registerSessionCallback(sessionCallback, new Handler(Looper.getMainLooper()));
    for (PackageInstaller.SessionInfo session : installer.getAllSessions()) {
      if (packageName.equals(session.getAppPackageName())) {
        sessionIds.add(session.getSessionId());
      }
    }
    // An update for the package is already in progress, so its sessions are followed instead of
    // starting another.
    if (!sessionIds.isEmpty()) {
      Log.i("dpcsupport", "packageUpdateSessions is not empty");
      return;
    }
    Intent playServicesUpdateIntent =
        new Intent("com.google.android.finsky.BIND_PACKAGE_UPDATE_SERVICE");
    playServicesUpdateIntent.setPackage("com.android.vending");
    UpdateServiceConnection connection = new UpdateServiceConnection(params);
    if (!context.bindService(playServicesUpdateIntent, connection, Context.BIND_AUTO_CREATE)) {
      Log.e("dpcsupport", "Unable to connect to service");
      context.unbindService(connection);
      failUpdate(PlayStoreInstallError.PLAY_SERVICES_UPDATE_CONNECTION_FAILED);
    }
    // Also scheduled when binding failed; finished is then already set and the timeout has no
    // effect.
    scheduleConnectTimeout();
  }

  private class UpdateServiceConnection implements ServiceConnection {

    private final InstallConfig params;

    private UpdateServiceConnection(InstallConfig params) {
      this.params = params;
    }

    @Override
    public void onServiceConnected(ComponentName name, final IBinder service) {
      // The binder callback is handed to handler so the service call and the shared fields are
      // used on that handler's thread.
      handler.post(new Runnable() {
        @Override
        public void run() {
          handleServiceConnected(UpdateServiceConnection.this, service, params);
        }
      });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      Log.e("dpcsupport", "Service has been disconnected");
    }
  }

  private class UpdateSessionCallback extends PackageInstaller.SessionCallback {

    @Override
    public void onCreated(int id) {
      PackageInstaller.SessionInfo sessionInfo = installer.getSessionInfo(id);
      if (sessionInfo == null) {
        Log.e("dpcsupport", "sessionInfo is null");
        return;
      }
      // Only sessions for the package being updated are tracked; others are ignored.
      if (packageName.equals(sessionInfo.getAppPackageName())) {
        sessionIds.add(id);
      }
    }

    @Override
    public void onFinished(final int id, final boolean success) {
      // Posted to handler so sessionIds changes and the outcome run on the same thread as the
      // timeouts.
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Only sessions tracked for the updated package are handled.
          if (sessionIds.contains(id)) {
            sessionIds.remove(Integer.valueOf(id));
            // The first tracked session to finish decides the result for the whole update.
            if (success) {
              succeedUpdate();
            } else {
              failUpdate(PlayStoreInstallError.PLAY_SERVICES_PACKAGE_UPDATE_FAILED);
            }
          }
        }
      });
    }

    @Override
    public void onProgressChanged(int id, float progress) {
      if (sessionIds.contains(id)) {
        Log.i("dpcsupport", "Package update: " + packageName + " progress: " + progress);
        listener.onDownloadProgress(progress);
      }
    }

    @Override
    public void onBadgingChanged(int id) {}

    @Override
    public void onActiveChanged(int id, boolean active) {}
  }
}
