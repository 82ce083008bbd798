/*
 * Callbacks through which the Play Store update steps report progress, recorded and status events,
 * completion and three kinds of failure, used both by callers and between the updater classes
 * themselves.
 */
package com.google.android.apps.work.dpcsupport;

import com.google.android.apps.work.dpcsupport.PlayStoreInstallCallback.PlayStoreInstallError;
import com.google.android.apps.work.dpcsupport.PlayStoreInstallCallback.PlayStoreUpdateStep;

public interface UpdateListener {
  void onError(PlayStoreInstallError error);

  void onProgress(float progress);

  void onFailure(PlayStoreInstallError error);

  void onStatusEvent(PlayStoreUpdateStep event);

  void onRecordedEvent(PlayStoreUpdateStep event);

  void onComplete();

  void onErrorWithCause(PlayStoreInstallError error, Throwable cause);
}
