/*
 * Turns on the work account authenticator and then blocks the calling thread until AccountManager
 * lists an authenticator of type "com.google.work", or until four minutes pass. When the device
 * can manage policies, it first adds a boolean to the application restrictions of the GMS package.
 * It then asks WorkAccountHelper to enable the authenticator, which has its own retries, and polls
 * once a second. The result is null on success or a timeout error. The same lookup is also offered
 * as a read-only check that never tries to enable anything.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.PlayStoreInstallCallback.PlayStoreInstallError;

import java.util.concurrent.TimeUnit;

class AuthenticatorEnabler {

  /**
   * One second converted to milliseconds, so 1000; this is the pause between two checks in the
   * polling loop.
   */
  static final int POLL_INTERVAL_MS =
      (int) TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);
  /**
   * Four minutes in milliseconds, so 240000, which fits in an int. With the 1000 ms interval, the
   * loop checks about 240 times before it gives up.
   */
  static final int TIMEOUT_MS =
      (int) TimeUnit.MILLISECONDS.convert(4, TimeUnit.MINUTES);

  private final ComponentName adminComponent;
  private final Context context;
  private final DeviceFeatures policyChecker;
  private final WorkAccountHelper accountManager;

  AuthenticatorEnabler(
      Context context,
      ComponentName adminComponent,
      DeviceFeatures policyChecker,
      WorkAccountHelper accountApiImpl) {
    this.context = context;
    this.adminComponent = adminComponent;
    this.policyChecker = policyChecker;
    this.accountManager = accountApiImpl;
  }

  /** Enables the Work Account Authenticator. */
  PlayStoreInstallError enableWorkAccountAuthenticator() {
    // Only logs when the authenticator is already enabled; enabling still proceeds.
    if (isAuthenticatorEnabled()) {
      Log.i("dpcsupport", "Work account authenticator is already enabled.");
    }

    if (policyChecker.canManagePolicies()) {
      // For policy management supporting devices, update application restrictions to enable the
      // Work Account Admin.
      DevicePolicyManager dpm =
          (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
      // Copies the existing GMS restrictions so that any other keys already set for that package
      // are kept, and only enableWorkAccountAdmin is added or overwritten.
      Bundle gmsRestrictions = dpm.getApplicationRestrictions(adminComponent, "com.google.android.gms");
      Bundle newRestrictions = new Bundle(gmsRestrictions);
      newRestrictions.putBoolean("enableWorkAccountAdmin", true);
      dpm.setApplicationRestrictions(adminComponent, "com.google.android.gms", newRestrictions);
    }

    // Enables Work account authenticator.
    Log.i("dpcsupport", "Enabling work authenticator.");
    accountManager.enableAuthenticator();

    // Waits for work authenticator to become enabled.
    Log.i("dpcsupport", "Ensuring work authenticator is enabled.");
    // uptimeMillis is monotonic since boot, so changes to the wall clock cannot shorten or stretch
    // the deadline.
    long endTimeMs = SystemClock.uptimeMillis() + TIMEOUT_MS;
    while (SystemClock.uptimeMillis() < endTimeMs) {
      // The check runs before the sleep, so an authenticator that is already registered returns at
      // once without waiting.
      if (isAuthenticatorEnabled()) {
        Log.i("dpcsupport", "Work authenticator enabled.");
        // Null here means success.
        return null;
      }
      SystemClock.sleep(POLL_INTERVAL_MS);
    }

    // Reached only once the deadline has passed without any check seeing the authenticator.
    return PlayStoreInstallCallback.PlayStoreInstallError.ENABLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT;
  }

  /** Checks whether the Work Account Authenticator is enabled. */
  boolean isAuthenticatorEnabled() {
    AccountManager accountManager = AccountManager.get(context);
    AuthenticatorDescription[] authenticators = accountManager.getAuthenticatorTypes();
    // Scans every registered authenticator type in turn; an empty array gives false.
    for (AuthenticatorDescription auth : authenticators) {
      if ("com.google.work".equals(auth.type)) {
        return true;
      }
    }
    return false;
  }
}
