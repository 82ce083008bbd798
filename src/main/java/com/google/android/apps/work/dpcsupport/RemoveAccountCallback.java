package com.google.android.apps.work.dpcsupport;

public abstract class RemoveAccountCallback {

  /** Errors that can happen during account removal. */
  public enum RemoveAccountError {
    EXCEPTION_REMOVING_ACCOUNT,
    FAILED_PRECONDITION
  }

  /** Callback that will be notified on successful account removal. */
  public abstract void onSuccess();

  /** Callback invoked when the operation encounters an error. */
  public abstract void onFailure(RemoveAccountError error);

  /** Callback invoked when the operation encounters an error. Includes an exception. */
  public void onFailureWithException(RemoveAccountError error, Throwable e) {
    // The default drops the throwable and reports only the error, so overriding onFailure is
    // enough.
    onFailure(error);
  }
}
