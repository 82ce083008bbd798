package com.google.android.apps.work.dpcsupport;

/**
 * Only onReady and onFailure must be implemented; the step, progress and exception hooks have
 * defaults.
 */
public abstract class PlayStoreInstallCallback {

  /** Intermediate steps during Play Store update. */
  public enum PlayStoreUpdateStep {
    PLAY_STORE_SELF_UPDATE_REQUESTED,
    PLAY_STORE_SELF_UPDATE_RETRIED,
    PLAY_STORE_SELF_UPDATE_INTERMEDIATE_JUMP,
    PLAY_STORE_PIN_DOWNLOAD,
    PLAY_STORE_PIN_INSTALL
  }

  /** Errors that can happen while ensuring the working environment. */
  public enum PlayStoreInstallError {
    PLAY_STORE_NOT_FOUND,
    PLAY_STORE_OUTDATED,
    PLAY_STORE_DOWNLOAD_FAILED,
    PLAY_STORE_DOWNLOAD_TIMEOUT,
    PLAY_STORE_INSTALL_FAILED,
    PLAY_STORE_SIGNATURE_MISMATCH,
    PLAY_STORE_UNINSTALL_FINISHED,
    PLAY_STORE_UNINSTALL_NOT_POSSIBLE,
    PLAY_SERVICES_NOT_FOUND,
    PLAY_SERVICES_OUTDATED,
    PLAY_SERVICES_PACKAGE_UPDATE_FAILED,
    PLAY_SERVICES_SESSION_NOT_FOUND,
    PLAY_SERVICES_UPDATE_CONNECTION_FAILED,
    PLAY_SERVICES_UPDATE_REMOTE_FAILURE,
    PLAY_SERVICES_UPDATE_TIMEOUT,
    PLAY_SERVICES_UPDATE_FAILED_TO_START,
    FAILED_TO_CONNECT_TO_WORK_ACCOUNT_API,
    /**
     * Returned by AuthenticatorEnabler when the authenticator is still missing after four minutes
     * of polling.
     */
    ENABLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT,
    FAILED_TO_REMOVE_ENROLLER_ACCOUNT,
    CHECKIN_TIMEOUT,
    CHECKIN_COMPLETE_BUT_NO_ANDROID_ID_FOUND,
    FAILED_PRECONDITION,
    EXCEPTION,
    PLAY_STORE_SELF_UPDATE_FAILED,
    PLAY_STORE_SELF_UPDATE_REQUEST_FAILED,
    PLAY_STORE_INDEX_NOT_FOUND,
    PLAY_STORE_SELF_UPDATE_TIMEOUT
  }

  /**
   * Callback that will be notified when the working environment is ready.
   */
  public abstract void onReady();

  /**
   * Update is in progress and has reached the given installation step. Default implementation
   * doesn't do anything.
   */
  public void onInstallStep(PlayStoreUpdateStep step) {}

  /**
   * Reports download progress. Default implementation doesn't do anything.
   */
  public void onDownloadProgress(float progressFraction) {}

  /** Callback invoked when the operation encounters an error. */
  public abstract void onFailure(PlayStoreInstallError error);

  /**
   * Update failed with throwable cause. Default implementation falls back to {@link #onFailure}.
   */
  public void onFailureWithException(PlayStoreInstallError error, Throwable exception) {
    // Subclasses that override this receive the cause; this default drops it.
    onFailure(error);
  }

  /** Reports an intermediate update step. Default implementation doesn't do anything. */
  public void onUpdateStep(PlayStoreUpdateStep step) {}
}
