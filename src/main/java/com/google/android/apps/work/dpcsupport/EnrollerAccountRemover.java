package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.util.Log;

import java.io.IOException;

/**
 * Removes the Google accounts (type com.google) that were added while the device was enrolled,
 * before the work account takes their place. Blocks, so it must not run on the main thread.
 */
class EnrollerAccountRemover {
  private final Context context;

  EnrollerAccountRemover(Context context) {
    this.context = context;
  }

  /** @return whether every such account was removed; none to remove counts as success. */
  boolean removeAccounts() {
    AccountManager accountManager = AccountManager.get(context);
    boolean success = true;
    for (Account account : accountManager.getAccountsByType("com.google")) {
      try {
        success &= accountManager.removeAccount(account, null, null, null).getResult()
            .getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
      } catch (OperationCanceledException | AuthenticatorException | IOException e) {
        Log.e("dpcsupport", "Failed to remove enroller account.", e);
        success = false;
      }
    }
    return success;
  }
}
