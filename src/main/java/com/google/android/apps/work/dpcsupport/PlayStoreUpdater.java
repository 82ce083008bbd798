/*
 * Brings the Play Store up to date, either by asking the installed Play Store to update itself or
 * by downloading and installing a package through PlayStoreDownloader and PlayStoreInstaller.
 * startSelfUpdate chooses the path: silent mode on a device that can self-update goes to
 * beginUpdate, which registers a session callback, binds the install service and schedules a
 * timeout. Results on that path pass through internalListener, which allows one retry after a
 * failure and one extra update round while the version stays below a threshold. Each final result
 * sets timedOut, which stops pending timeouts from also reporting a failure.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.PlayStoreInstallCallback.PlayStoreInstallError;
import com.google.android.apps.work.dpcsupport.PlayStoreInstallCallback.PlayStoreUpdateStep;

import java.io.InputStream;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import playinstall.InstallServiceIntents;

class PlayStoreUpdater {
  private final ComponentName component;
  private final Context context;
  private final Handler handler;
  private final PackageInstaller packageInstaller;

  /**
   * Set by a timeout or by a final result from internalListener; once set, later timeouts do
   * nothing and startSelfUpdate reports completion at once.
   */
  private final AtomicBoolean timedOut = new AtomicBoolean(false);
  /**
   * Set by beginUpdate so a repeated startSelfUpdate does not start a second self-update.
   */
  private final AtomicBoolean started = new AtomicBoolean(false);
  /**
   * With the limit of 1, the first error, failure or error with cause triggers a retry and the
   * next one is passed on to the listener.
   */
  private final AtomicInteger retryCount = new AtomicInteger(0);
  private final AtomicInteger jumpCount = new AtomicInteger(0);
  private final PlayVersionChecker versionChecker;
  private final DeviceFeatures deviceFeatures;

  private UpdateListener listener;
  private InstallConfig updateParams;
  private PlayStoreSelfUpdateCallback sessionCallback;

  private final UpdateListener internalListener =
      new UpdateListener() {
        @Override
        public void onError(PlayStoreInstallError error) {
          // Example: the first onError sees retryCount 0 and retries; the second sees 1, sets
          // timedOut and reports the error.
          if (retryCount.get() < 1) {
            performRetry();
            return;
          }
          timedOut.set(true);
          listener.onError(error);
        }

        @Override
        public void onProgress(float progress) {
          listener.onProgress(progress);
        }

        @Override
        public void onFailure(PlayStoreInstallError error) {
          if (retryCount.get() < 1) {
            performRetry();
            return;
          }
          timedOut.set(true);
          listener.onFailure(error);
        }

        @Override
        public void onStatusEvent(PlayStoreUpdateStep event) {
          listener.onStatusEvent(event);
        }

        @Override
        public void onRecordedEvent(PlayStoreUpdateStep event) {
          listener.onRecordedEvent(event);
        }

        @Override
        public void onComplete() {
          // After a completed self-update, a version still below 83600000 with no jump yet starts
          // one more update round instead of completing.
          if (versionChecker.getPlayStoreVersion() < 83600000
              && jumpCount.get() < 1) {
            performIntermediateJump();
            return;
          }
          timedOut.set(true);
          listener.onComplete();
        }

        @Override
        public void onErrorWithCause(PlayStoreInstallError error, Throwable cause) {
          if (retryCount.get() < 1) {
            performRetry();
            return;
          }
          timedOut.set(true);
          listener.onErrorWithCause(error, cause);
        }
      };

  public PlayStoreUpdater(ComponentName component, Context context, Handler handler) {
    this.packageInstaller = context.getPackageManager().getPackageInstaller();
    this.component = component;
    this.context = context;
    this.handler = handler;
    this.versionChecker = new PlayVersionChecker(context);
    this.deviceFeatures = new DeviceFeatures(context);
    sessionCallback = new PlayStoreSelfUpdateCallback(packageInstaller, internalListener);
  }

  private void scheduleTimeout() {
    // Each beginUpdate schedules its own two-minute timeout, so a retry adds another one without
    // cancelling the earlier one.
    handler.postDelayed(
        () -> {
          // compareAndSet lets the timeout fail the update only if no final result or earlier
          // timeout has set the flag yet.
          if (timedOut.compareAndSet(false, true)) {
            packageInstaller.unregisterSessionCallback(sessionCallback);
            listener.onFailure(PlayStoreInstallError.PLAY_STORE_SELF_UPDATE_TIMEOUT);
          }
        },
        120000L);
  }

  private void downloadPlayStore() {
    if (updateParams.verifyInstall) {
      listener.onRecordedEvent(PlayStoreUpdateStep.PLAY_STORE_PIN_DOWNLOAD);
    }
    new PlayStoreDownloader(context, handler)
        .download(
            new PlayStoreDownloader.DownloadCallback() {
              @Override
              public void onDownloadFailed(PlayStoreInstallError error) {
                Log.i("dpcsupport", "Play Store download failed.");
                // The installed Play Store already meets the required version, so only partial
                // progress is reported instead of the failure.
                if (versionChecker.isPlayStoreVersionRequired()) {
                  reportProgress(0.40f);
                } else {
                  reportFailure(error);
                }
              }

              @Override
              public void onDownloadProgress(float progress) {
                // Download progress is scaled to 5% - 25%.
                reportProgress(0.05f + progress * 0.20f);
              }

              @Override
              public void onDownloadComplete(InputStream is) {
                if (updateParams.verifyInstall) {
                  listener.onStatusEvent(PlayStoreUpdateStep.PLAY_STORE_PIN_DOWNLOAD);
                }
                Log.i("dpcsupport", "Play Store download complete.");
                // Marks the end of the 5% to 25% download range before installation begins.
                reportProgress(0.25f);
                installPlayStore(is);
              }
            },
            updateParams.verifyInstall);
  }

  private void reportFailure(PlayStoreInstallError error) {
    listener.onError(error);
  }

  private void beginUpdate() {
    started.set(true);
    registerSessionCallback();
    bindInstallService();
    scheduleTimeout();
  }

  private void installPlayStore(InputStream is) {
    Log.i("dpcsupport", "Installing Play Store.");
    // With verifyInstall, a finished install does not end the update: it reports the pin install
    // step and then starts the self-update path.
    if (updateParams.verifyInstall) {
      new PlayStoreInstaller(context, component, handler)
          .install(
              is,
              new UpdateListener() {
                @Override
                public void onError(PlayStoreInstallError error) {
                  listener.onError(error);
                }

                @Override
                public void onProgress(float progress) {
                  listener.onProgress(progress);
                }

                @Override
                public void onFailure(PlayStoreInstallError error) {
                  listener.onFailure(error);
                }

                @Override
                public void onStatusEvent(PlayStoreUpdateStep event) {
                  listener.onStatusEvent(event);
                }

                @Override
                public void onRecordedEvent(PlayStoreUpdateStep event) {
                  listener.onRecordedEvent(event);
                }

                @Override
                public void onComplete() {
                  listener.onStatusEvent(PlayStoreUpdateStep.PLAY_STORE_PIN_INSTALL);
                  beginUpdate();
                }

                @Override
                public void onErrorWithCause(PlayStoreInstallError error, Throwable cause) {
                  listener.onErrorWithCause(error, cause);
                }
              });
    } else {
      // Without verifyInstall the caller's listener receives the installer's results directly,
      // bypassing retries and the timeout.
      new PlayStoreInstaller(context, component, handler).install(is, listener);
    }
  }

  private boolean canSelfUpdate() {
    // Example: with the primary feature, version 83000000 passes the first test; with only the
    // secondary feature the same version fails because it is below 84130000.
    if (deviceFeatures.hasPrimaryFeature()
        && versionChecker.getPlayStoreVersion() >= 82980000) {
      return true;
    }
    return deviceFeatures.hasSecondaryFeature()
        && versionChecker.getPlayStoreVersion() >= 84130000;
  }

  private boolean wasRecentlyUpdated() {
    try {
      // Subtracting the last update time from now gives the elapsed time as an Instant from the
      // epoch, so comparing it with 600000 ms after the epoch tests for an update within the last
      // ten minutes.
      Instant lastUpdateTime = Instant.now().minusMillis(versionChecker.getPlayStoreLastUpdateTime());
      return lastUpdateTime.isBefore(Instant.ofEpochMilli(600000L))
          && versionChecker.getPlayStoreVersion() > 83600000;
    } catch (IllegalArgumentException e) {
      // Play Store is not installed.
      return false;
    }
  }

  private void performIntermediateJump() {
    jumpCount.incrementAndGet();
    listener.onRecordedEvent(PlayStoreUpdateStep.PLAY_STORE_SELF_UPDATE_INTERMEDIATE_JUMP);
    beginUpdate();
  }

  private void registerSessionCallback() {
    if (sessionCallback == null) {
      sessionCallback = new PlayStoreSelfUpdateCallback(packageInstaller, internalListener);
    }
    packageInstaller.registerSessionCallback(sessionCallback, handler);
  }

  private void performRetry() {
    retryCount.incrementAndGet();
    listener.onRecordedEvent(PlayStoreUpdateStep.PLAY_STORE_SELF_UPDATE_RETRIED);
    beginUpdate();
  }

  private void bindInstallService() {
    // Each call creates a new connection, so a retry binds again and sends a fresh install request
    // once connected.
    Intent installService = InstallServiceIntents.bindIntent;
    PlayInstallServiceConnection connection =
        new PlayInstallServiceConnection(context, internalListener);
    context.bindService(installService, connection, Context.BIND_AUTO_CREATE);
  }

  private void reportProgress(float progress) {
    listener.onProgress(progress);
  }

  public void startSelfUpdate(UpdateListener listener, InstallConfig params) {
    this.listener = listener;
    this.updateParams = params;

    // Outside silent mode, or when the device cannot self-update, the package is downloaded and
    // installed instead.
    if (params.silentMode && canSelfUpdate()) {
      if (wasRecentlyUpdated()) {
        listener.onComplete();
        return;
      }
      // A previous run already reached a final result or timed out, so this call reports
      // completion rather than starting again.
      if (timedOut.get()) {
        listener.onComplete();
        return;
      }
      if (started.get()) {
        return;
      }
      beginUpdate();
      return;
    }
    downloadPlayStore();
  }
}
