/*
 * Turns stored allowlists into device policy. An enforcement task reads the admin component and
 * two allowlists, of package names and account types, from one private SharedPreferences file. It
 * takes the current account-type-to-package map from an AccountAuthenticatorScanner and calls
 * setAccountManagementDisabled once for each type in it. A type stays enabled if its authenticator
 * package is in the package list or the type is in the account list. The task does nothing unless
 * the app is device or profile owner and the admin component plus at least one list are stored.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.Set;

/**
 * Manages a whitelist of packages and/or accounts allowed to perform account management.
 */
class AccountManagementWhitelistEnforcer {

    private final Context context;

    AccountManagementWhitelistEnforcer(Context context) {
        this.context = context;
    }

    private void applyAccountManagementPolicy(
            ComponentName dpcComponent,
            Set<String> packageWhitelist,
            Set<String> accountWhitelist,
            Map<String, String> accountTypes) {
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        for (Map.Entry<String, String> entry : accountTypes.entrySet()) {
            String accountType = entry.getKey();
            String authenticatorPackageName = entry.getValue();
            // The two lists are joined with OR. Example: package list {"com.a"} and account list
            // {"x.type"}: type "y" from com.a is enabled, type "x.type" from com.b is enabled,
            // type "z" from com.b is disabled. The both-null branch would enable everything, but
            // the task returns before reaching here in that case.
            boolean whitelisted =
                    (packageWhitelist == null && accountWhitelist == null)
                            || (packageWhitelist != null
                                    && packageWhitelist.contains(authenticatorPackageName))
                            || (accountWhitelist != null && accountWhitelist.contains(accountType));
            // Every scanned type is set explicitly either way, so a type dropped from the lists is
            // disabled on the next run; types with no installed authenticator get no call at all.
            dpm.setAccountManagementDisabled(
                    dpcComponent, accountType, /* disabled= */ !whitelisted);
            Log.i(
                    "dpcsupport",
                    String.format(
                            "account management for type %s: %s",
                            accountType,
                            whitelisted
                                    ? "ENABLED"
                                    : "DISABLED"));
        }
    }

    /**
     * Keys into the SharedPreferences file named after this class; all three readers open that
     * same file.
     */
    private static final String K_ADMIN_COMPONENT = "key_admin_component";
    private static final String K_PACKAGE_WHITELIST = "key_package_whitelist";
    private static final String K_ACCOUNT_MANAGEMENT_WHITELIST = "key_account_management_whitelist";

    /**
     * Gets the DPC component name from SharedPreferences.
     */
    private ComponentName readAdminComponent() {
        String devicePolicyManagerName =
                context.getSharedPreferences("com.google.android.apps.work.dpcsupport.AccountManagementWhitelistEnforcer", Context.MODE_PRIVATE)
                        .getString(K_ADMIN_COMPONENT, null);
        if (devicePolicyManagerName == null) {
            return null;
        }
        // The stored value is a flattened component string; unflattenFromString returns null when
        // it cannot be parsed, which the task then treats as missing.
        return ComponentName.unflattenFromString(devicePolicyManagerName);
    }

    private Set<String> readAccountWhitelist() {
        // Null means the key was never stored, which differs from an empty set: null leaves the
        // account list out of the OR, while an empty set enables no type through it.
        return context.getSharedPreferences("com.google.android.apps.work.dpcsupport.AccountManagementWhitelistEnforcer", Context.MODE_PRIVATE)
                .getStringSet(K_ACCOUNT_MANAGEMENT_WHITELIST, null);
    }

    private Set<String> readPackageWhitelist() {
        return context.getSharedPreferences("com.google.android.apps.work.dpcsupport.AccountManagementWhitelistEnforcer", Context.MODE_PRIVATE)
                .getStringSet(K_PACKAGE_WHITELIST, null);
    }

    /**
     * The Runnable does all its work when run, reading preferences and scanning authenticators at
     * that moment, so it applies the state current at execution time rather than at creation.
     */
    Runnable createEnforcementTask(AccountAuthenticatorScanner accountAuthenticatorScanner) {
        return new Runnable() {
            @Override
            public void run() {
                DeviceFeatures deviceFeatures = new DeviceFeatures(context);
                // Only a device or profile owner may change this policy, so without that role the
                // task logs and stops.
                if (!deviceFeatures.isDeviceOrProfileOwner()) {
                    Log.e(
                            "dpcsupport",
                            "Unable to enforce account management whitelist: caller is not"
                                + " device/profile owner");
                    return;
                }
                ComponentName dpcComponent = readAdminComponent();
                Set<String> accountWhitelist = readAccountWhitelist();
                Set<String> packageWhitelist = readPackageWhitelist();
                // Needs the admin component and at least one list; with neither list it stops
                // instead of enabling every type.
                if (dpcComponent == null || (packageWhitelist == null && accountWhitelist == null)) {
                    Log.w("dpcsupport", "Account management allowlist has not been set up");
                    return;
                }
                applyAccountManagementPolicy(
                        dpcComponent,
                        packageWhitelist,
                        accountWhitelist,
                        accountAuthenticatorScanner.loadAuthenticatorTypes(context));
            }
        };
    }

}
