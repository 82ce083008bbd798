/*
 * Removes every account of type "com.google.work" from the profile, after checking that Play
 * Services is installed and at least the required version. Each account goes through
 * WorkAccountHelper.removeAccount with its retries. The callback receives exactly one success or
 * one failure per call. The callback is stored in a field for the report helpers, so each call
 * replaces it.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.RemoveAccountCallback.RemoveAccountError;

public class WorkAccountRemover {

  private final Context context;
  /**
   * Holds the retrying helper. Inside removeWorkAccounts, a local AccountManager with the same
   * name hides this field while accounts are listed, but removeAllAccounts still uses this field.
   */
  private final WorkAccountHelper accountManager;
  private RemoveAccountCallback callback;

  WorkAccountRemover(Context context) {
    this(context, new WorkAccountHelper(context));
  }

  WorkAccountRemover(Context context, WorkAccountHelper accountApiImpl) {
    this.context = context;
    this.accountManager = accountApiImpl;
  }

  /**
   * Attempts to remove all work accounts from the current profile using AccountManager. If failed,
   * reports back with appropriate {@link RemoveAccountError}.
   *
   * <p>This method requires the correct version of Play Services{@link DpcSupportClient}.
   *
   * @param requiredVersion the required version of the GMS Core package
   * @param callback will be notified either of success or error
   */
  void removeWorkAccounts(int requiredVersion, RemoveAccountCallback callback) {
    this.callback = callback;
    PlayVersionChecker versionChecker = new PlayVersionChecker(context);
    if (!versionChecker.isPlayServicesInstalled()) {
      Log.e("dpcsupport", "Play Services not installed.");
      reportErrorWithException(
          RemoveAccountError.FAILED_PRECONDITION,
          new IllegalStateException("Play Services not installed"));
      return;
    }

    if (!versionChecker.isPlayServicesVersionRequired(requiredVersion)) {
      Log.e(
          "dpcsupport",
          "Play Services not up to date. Call ensureWorkingEnvironment before removing accounts.");
      reportErrorWithException(
          RemoveAccountError.FAILED_PRECONDITION,
          new IllegalStateException(
              "Play Services not up to date. Call ensureWorkingEnvironment"
                  + " before removing accounts."));
      return;
    }

    AccountManager accountManager = AccountManager.get(context);
    Account[] workAccounts = accountManager.getAccountsByType("com.google.work");
    // The failure path carries no exception, only the error code.
    if (removeAllAccounts(workAccounts)) {
      reportSuccess();
    } else {
      reportError(RemoveAccountError.EXCEPTION_REMOVING_ACCOUNT);
    }
  }

  private void reportError(RemoveAccountError error) {
    callback.onFailure(error);
  }

  private void reportErrorWithException(RemoveAccountError error, Exception e) {
    callback.onFailureWithException(error, e);
  }

  private boolean removeAllAccounts(Account[] accounts) {
    // With no accounts there is nothing to remove, so this counts as success.
    if (accounts.length == 0) {
      return true;
    }

    boolean success = true;
    for (Account account : accounts) {
      // &= does not short-circuit, so every account is attempted even after one fails. The result
      // is true only if all removals succeeded; for example, results true, false, true give false.
      success &= accountManager.removeAccount(account);
    }
    return success;
  }

  private void reportSuccess() {
    callback.onSuccess();
  }
}
