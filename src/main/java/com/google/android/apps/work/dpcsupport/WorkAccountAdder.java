/*
 * Adds a work account from a token after checking, in this order: the token is non-empty, Play
 * Store and Play Services are installed and new enough, and the work authenticator is already
 * enabled. A failed check reports EMPTY_TOKEN or FAILED_PRECONDITION to the callback and stops;
 * none of the checks tries to repair the environment. The account is added through
 * WorkAccountHelper, and an exception or a null result becomes EXCEPTION_ADDING_ACCOUNT.
 * Everything runs synchronously on the calling thread.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.AddAccountCallback.AddAccountError;

class WorkAccountAdder {

  private final ComponentName adminComponent;
  private final Context context;
  private final DeviceFeatures policyChecker;
  private final WorkAccountHelper accountManager;
  /**
   * Overwritten by each addAccount call and read by the report helpers, so overlapping calls on
   * one instance would all report to the latest callback.
   */
  private AddAccountCallback callback;

  WorkAccountAdder(Context context, ComponentName adminComponent) {
    this(context, adminComponent, new WorkAccountHelper(context));
  }

  WorkAccountAdder(Context context, ComponentName adminComponent, WorkAccountHelper accountApiImpl) {
    this.context = context;
    this.adminComponent = adminComponent;
    this.accountManager = accountApiImpl;
    // In this class, policyChecker is only handed to AuthenticatorEnabler, and the enabled check
    // used below does not read it.
    this.policyChecker = new DeviceFeatures(context);
  }

  private void reportError(AddAccountError error) {
    callback.onFailure(error);
  }

  private void reportErrorWithException(AddAccountError error, Exception e) {
    callback.onFailureWithException(error, e);
  }

  private void reportSuccess(Account account) {
    // Success always reports an empty user token string.
    callback.onAccountAdded(account, "");
  }

  /**
   * Attempts to add an account to the user's profile using the provided token.
   *
   * <p>This method requires the correct version of Play Services and Play Store. See {@link
   * DpcSupportClient}.
   *
   * @param token a non-empty token of the account to add
   * @param requiredVersion the required version of the GMS Core package
   * @param callback will be notified either of success or error
   */
  void addAccount(String token, int requiredVersion, AddAccountCallback callback) {
    this.callback = callback;
    // isEmpty treats null and an empty string alike, so both report EMPTY_TOKEN before any Play
    // check runs.
    if (TextUtils.isEmpty(token)) {
      Log.e("dpcsupport", "Token may not be empty");
      reportError(AddAccountError.EMPTY_TOKEN);
      return;
    }

    PlayVersionChecker versionChecker = new PlayVersionChecker(context);
    if (!versionChecker.isPlayStoreInstalled()) {
      Log.e("dpcsupport", "Play Store not installed.");
      reportErrorWithException(
          AddAccountError.FAILED_PRECONDITION, new IllegalStateException("Play Store not installed."));
      return;
    }

    if (!versionChecker.isPlayServicesInstalled()) {
      Log.e("dpcsupport", "Play Services not installed.");
      reportErrorWithException(
          AddAccountError.FAILED_PRECONDITION,
          new IllegalStateException("Play Services not installed."));
      return;
    }

    // The Play Store check takes no version argument, unlike the Play Services check below, which
    // compares against requiredVersion.
    if (!versionChecker.isPlayStoreVersionRequired()) {
      Log.e(
          "dpcsupport",
          "Play Store not up to date. Call ensureWorkingEnvironment before "
              + "adding an account.");
      reportErrorWithException(
          AddAccountError.FAILED_PRECONDITION,
          new IllegalStateException("Play Store not up to date."));
      return;
    }

    if (!versionChecker.isPlayServicesVersionRequired(requiredVersion)) {
      Log.e(
          "dpcsupport",
          "Play Services not up to date. Call ensureWorkingEnvironment before adding an account.");
      reportErrorWithException(
          AddAccountError.FAILED_PRECONDITION,
          new IllegalStateException("Play Services not up to date."));
      return;
    }

    AuthenticatorEnabler authenticatorEnabler = 
            new AuthenticatorEnabler(context, adminComponent, policyChecker, accountManager);
    if (!authenticatorEnabler.isAuthenticatorEnabled()) {
      Log.e(
          "dpcsupport",
          "Work account authenticator has not been enabled."
              + " Call ensureWorkingEnvironment before adding an account.");
      reportErrorWithException(
          AddAccountError.FAILED_PRECONDITION,
          new IllegalStateException("Work account authenticator has not been enabled."));
      return;
    }

    final Account account;
    try {
      // The helper retries internally and throws if a work account already exists; any exception
      // is forwarded with its cause.
      account = accountManager.addWorkAccount(token);
    } catch (Exception e) {
      reportErrorWithException(AddAccountError.EXCEPTION_ADDING_ACCOUNT, e);
      return;
    }
    if (account != null) {
      Log.i("dpcsupport", "Work account added.");
      reportSuccess(account);
    } else {
      // A null account without an exception means every attempt failed quietly, so the error is
      // reported without a cause.
      reportError(AddAccountError.EXCEPTION_ADDING_ACCOUNT);
    }
  }
}
