package com.google.android.apps.work.dpcsupport;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.PlayStoreInstallCallback.PlayStoreInstallError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs the downloaded Play Store through a PackageInstaller session, as
 * app.common.PackageInstallHelper does, and reports the session's end on the handler.
 */
class PlayStoreInstaller {
  private static final String PLAY_STORE_PACKAGE = "com.android.vending";
  private final Context context;
  private final Handler handler;

  /** The session install needs no admin; the parameter is taken for the callers' sake. */
  PlayStoreInstaller(Context context, ComponentName adminComponent, Handler handler) {
    this.context = context;
    this.handler = handler;
  }

  void install(InputStream stream, UpdateListener listener) {
    PackageInstaller installer = context.getPackageManager().getPackageInstaller();
    try (InputStream input = stream) {
      PackageInstaller.SessionParams params =
          new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      params.setAppPackageName(PLAY_STORE_PACKAGE);
      int sessionId = installer.createSession(params);
      InstallSessionCallback callback = null;
      try (PackageInstaller.Session session = installer.openSession(sessionId)) {
        try (OutputStream out = session.openWrite(PLAY_STORE_PACKAGE, 0, -1)) {
          byte[] buffer = new byte[16 * 1024];
          int read;
          while ((read = input.read(buffer)) != -1) {
            out.write(buffer, 0, read);
          }
          session.fsync(out);
        }
        callback = new InstallSessionCallback(installer, sessionId, listener);
        installer.registerSessionCallback(callback, handler);
        // The outcome is read from the session callback; the status intent goes to this app.
        Intent statusIntent = new Intent("com.google.android.apps.work.dpcsupport.PLAY_STORE_INSTALL")
            .setPackage(context.getPackageName());
        session.commit(PendingIntent.getBroadcast(
            context, sessionId, statusIntent, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
      } catch (IOException | RuntimeException e) {
        if (callback != null) {
          installer.unregisterSessionCallback(callback);
        }
        installer.abandonSession(sessionId);
        throw e;
      }
    } catch (IOException | RuntimeException e) {
      Log.e("dpcsupport", "Failed to install Play Store.", e);
      listener.onErrorWithCause(PlayStoreInstallError.PLAY_STORE_INSTALL_FAILED, e);
    }
  }

  private static class InstallSessionCallback extends PackageInstaller.SessionCallback {
    private final PackageInstaller installer;
    private final int sessionId;
    private final UpdateListener listener;

    InstallSessionCallback(PackageInstaller installer, int sessionId, UpdateListener listener) {
      this.installer = installer;
      this.sessionId = sessionId;
      this.listener = listener;
    }

    @Override
    public void onCreated(int id) {}

    @Override
    public void onBadgingChanged(int id) {}

    @Override
    public void onActiveChanged(int id, boolean active) {}

    @Override
    public void onProgressChanged(int id, float progress) {
      if (id == sessionId) {
        listener.onProgress(progress);
      }
    }

    @Override
    public void onFinished(int id, boolean success) {
      if (id != sessionId) {
        return;
      }
      installer.unregisterSessionCallback(this);
      if (success) {
        listener.onComplete();
      } else {
        listener.onFailure(PlayStoreInstallError.PLAY_STORE_INSTALL_FAILED);
      }
    }
  }
}
