/*
 * Watches installer sessions for the Play Store package and turns the finish of the one it saw
 * created into a status event plus completion, or into a failure, on an UpdateListener, then
 * unregisters itself.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.pm.PackageInstaller;

import com.google.android.apps.work.dpcsupport.PlayStoreInstallCallback.PlayStoreInstallError;
import com.google.android.apps.work.dpcsupport.PlayStoreInstallCallback.PlayStoreUpdateStep;

public class PlayStoreSelfUpdateCallback extends PackageInstaller.SessionCallback {

  private final PackageInstaller installer;
  private final UpdateListener callback;
  /**
   * Id of the latest Play Store session seen in onCreated; it stays 0 until one is seen.
   */
  private int sessionId;

  public PlayStoreSelfUpdateCallback(PackageInstaller installer, UpdateListener callback) {
    this.installer = installer;
    this.callback = callback;
  }

  @Override
  public void onCreated(int id) {
    PackageInstaller.SessionInfo sessionInfo = installer.getSessionInfo(id);
    if (sessionInfo != null && "com.android.vending".equals(sessionInfo.getAppPackageName())) {
      this.sessionId = id;
    }
  }

  @Override
  public void onBadgingChanged(int id) {}

  @Override
  public void onActiveChanged(int id, boolean active) {}

  @Override
  public void onProgressChanged(int id, float progress) {}

  @Override
  public void onFinished(int id, boolean success) {
    if (sessionId != id) {
      return;
    }
    if (success) {
      callback.onStatusEvent(PlayStoreUpdateStep.PLAY_STORE_SELF_UPDATE_REQUESTED);
      callback.onComplete();
    } else {
      callback.onFailure(PlayStoreInstallError.PLAY_STORE_SELF_UPDATE_FAILED);
    }
    // Unregistered after either outcome, so a later session finishing cannot report a second time.
    installer.unregisterSessionCallback(this);
  }
}
