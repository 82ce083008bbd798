package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;

public abstract class AddAccountCallback {

  /** Errors that can happen during account addition. */
  public enum AddAccountError {
    EMPTY_TOKEN,
    EXCEPTION_ADDING_ACCOUNT,
    FAILED_PRECONDITION
  }

  /** Callback that will be notified on successful account addition. */
  public abstract void onAccountAdded(Account account, String userToken);

  /** Callback invoked when the operation encounters an error. */
  public abstract void onFailure(AddAccountError error);

  /** Callback invoked when the operation encounters an error. Includes a throwable. */
  public void onFailureWithException(AddAccountError error, Throwable exception) {
    // The default drops the throwable and forwards only the error, so overriding onFailure is
    // enough.
    onFailure(error);
  }
}
