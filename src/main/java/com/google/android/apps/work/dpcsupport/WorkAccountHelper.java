package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.google.android.gms.auth.account.WorkAccount;
import com.google.android.gms.auth.account.WorkAccountClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Adds, removes and enables work accounts with retries. */
class WorkAccountHelper {

  private static final long RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(1);

  private final WorkAccountClient accountApi;
  private AccountManager accountManager;

  WorkAccountHelper(Context context) {
    this.accountApi = WorkAccount.getClient(context);
    this.accountManager = AccountManager.get(context);
  }

  /**
   * Any ExecutionException, InterruptedException or TimeoutException is logged and swallowed, so
   * callers must inspect the future afterwards.
   */
  private void awaitFuture(Task<?> future, int timeoutSec) {
    try {
      Tasks.await(future, timeoutSec, TimeUnit.SECONDS);
    } catch (ExecutionException | InterruptedException | TimeoutException e) {
      if (e instanceof InterruptedException) {
        // Restores the interrupt flag so the thread still sees the interrupt; the retry loops
        // carry on regardless.
        Thread.currentThread().interrupt();
      }
      Log.e("dpcsupport", "Attempt failed with ", e);
    }
  }

  private Account findWorkAccount() {
    Account[] accounts = accountManager.getAccountsByType("com.google.work");
    // Only the first account of the work type is used; null when there is none.
    return (accounts == null || accounts.length == 0) ? null : accounts[0];
  }

  /**
   * Adds a work account using the provided token. Attempts to detect success, and recovers if the
   * service returned a non-success error code even though it succeeded.
   *
   * @param token token of the work account to add
   * @return the newly added work account, or null if there was an error
   */
  Account addWorkAccount(String token) throws Exception {
    // Only one work account is allowed; a second add fails before any call is made.
    if (findWorkAccount() != null) {
      throw new IllegalStateException("Trying to add another Managed Google Play Account");
    }
    // Up to five attempts, each waiting at most 20 seconds, with a one-second pause after each
    // failed one.
    for (int i = 0; i < 5; ++i) {
      Exception error = null;
      Log.i("dpcsupport", String.format("Adding work account, attempt %d", i));
      Task<Account> future = accountApi.addWorkAccount(token);
      awaitFuture(future, 20 /* timeout in seconds */);
      if (future.isSuccessful()) {
        return future.getResult();
      } else {
        // The account may exist even when the future check fails, so the account list is read
        // before retrying.
        Account workAccount = findWorkAccount();
        if (workAccount != null) {
          Log.i("dpcsupport", "Work account is found: " + workAccount);
          return workAccount;
        }
        error = future.getException();
        // Only the last attempt's error is thrown and earlier ones are dropped; if it is null the
        // loop ends and null is returned.
        if (i == 4 && error != null) {
          throw error;
        }
        SystemClock.sleep(RETRY_DELAY_MS);
      }
    }
    return null;
  }

  /** Enables Work Account authenticator, retrying until the call succeeds. */
  void enableAuthenticator() {
    // Gives up silently after five attempts, so the result has to be judged by polling
    // isAuthenticatorEnabled.
    for (int i = 0; i < 5; ++i) {
      Log.i("dpcsupport", String.format("Enabling work authenticator, attempt %d", i));
      Task<Void> future = accountApi.setWorkAuthenticatorEnabled(true);
      awaitFuture(future, 5 /* timeout in seconds */);
      if (future.isSuccessful()) {
        break;
      } else {
        SystemClock.sleep(RETRY_DELAY_MS);
      }
    }
  }

  /**
   * Removes a work account, retrying until the call succeeds.
   *
   * @return indicator of whether account was removed successfully
   */
  boolean removeAccount(Account account) {
    for (int i = 0; i < 5; ++i) {
      Log.i(
          "dpcsupport",
          String.format("Removing work account %s, attempt %d", account.name, i));
      Task<Void> future = accountApi.removeWorkAccount(account);
      awaitFuture(future, 5 /* timeout in seconds */);
      if (future.isSuccessful()) {
        return true;
      } else {
        SystemClock.sleep(RETRY_DELAY_MS);
      }
    }
    return false;
  }
}
