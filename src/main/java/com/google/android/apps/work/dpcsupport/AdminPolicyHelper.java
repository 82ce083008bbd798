package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;

import java.util.HashSet;
import java.util.List;

/**
 * Stores the admin and the packages whose account types users may still manage, where
 * {@link AccountManagementWhitelistEnforcer} reads them, and runs its enforcement on a thread of
 * its own.
 */
class AdminPolicyHelper {
  private final Context context;
  private final ComponentName adminComponent;

  AdminPolicyHelper(Context context, ComponentName adminComponent) {
    this.context = context;
    this.adminComponent = adminComponent;
  }

  void apply(List<String> packageWhitelist) {
    context.getSharedPreferences(
            "com.google.android.apps.work.dpcsupport.AccountManagementWhitelistEnforcer", Context.MODE_PRIVATE)
        .edit()
        .putString("key_admin_component", adminComponent.flattenToString())
        .putStringSet("key_package_whitelist", new HashSet<>(packageWhitelist))
        .commit();
    new HandlerThreadExecutor().execute(new AccountManagementWhitelistEnforcer(context)
        .createEnforcementTask(new AccountAuthenticatorScanner()));
  }
}
