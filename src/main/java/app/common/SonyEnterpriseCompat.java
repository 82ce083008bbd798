/*
 * Wraps optional vendor enterprise classes from com.velnenor.enterprise, whose presence is checked
 * at runtime by name. The constructor keeps a Configuration only when that class loads, and
 * removeEmailAccountWithRetry works only through it. getMissingApiLevel probes DevicePolicies,
 * plus one Configuration method, in a fixed order to find the first missing call.
 * getExchangeAccounts looks up accounts by type through AccountManager alone.
 */
package app.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;

import com.velnenor.enterprise.Configuration;
import com.velnenor.enterprise.DevicePolicies;

import java.lang.reflect.Method;

/**
 * Guards access to classes under com.velnenor.enterprise, which may be
 * missing at runtime.
 */
public class SonyEnterpriseCompat {
    private final ComponentName adminComponent;
    /**
     * Null when the Configuration class cannot be loaded; removeEmailAccountWithRetry checks for
     * that before using it.
     */
    private Configuration configuration;

    public SonyEnterpriseCompat(Context context, ComponentName admin) {
        adminComponent = admin;

        try {
            // Loading by name turns a missing class into a caught ClassNotFoundException before
            // Configuration is constructed.
            Class.forName("com.velnenor.enterprise.Configuration");
            configuration = new Configuration(context);
        } catch (ClassNotFoundException e) {
            configuration = null;
        }
    }

    public static Account[] getExchangeAccounts(AccountManager accountManager) {
        // The platform account type is tried first; the vendor type is queried only when that
        // yields none, and its result may be empty.
        Account[] accounts = accountManager.getAccountsByType("com.android.exchange");
        if (accounts.length > 0)
            return accounts;

        return accountManager.getAccountsByType("com.velnenor.exchange");
    }

    /**
     * Case-insensitive name match that ignores parameter lists, so any overload with that name
     * counts.
     */
    private boolean hasMethodNamed(String targetName, Method[] methods) {
        for (Method method : methods) {
            if (method.getName().equalsIgnoreCase(targetName))
                return true;
        }

        return false;
    }

    /**
     * Probes the Sony classes for methods in turn. Returns 0 without the Sony
     * classes, the number of the first failed probe, or 13 when all are present.
     */
    public int getMissingApiLevel() {
        Class type;

        try {
            type = Class.forName("com.velnenor.enterprise.DevicePolicies");
        } catch (ClassNotFoundException e) {
            return 0; // Not a Sony device
        }

        try {
            type.getMethod("isBrowserDisabled", ComponentName.class);
        } catch (NoSuchMethodException e) {
            return 2;
        }

        try {
            type.getMethod("isDataRoamingDisabled", ComponentName.class);
        } catch (NoSuchMethodException e) {
            return 3;
        }

        try {
            type.getMethod("isUsbMassStorageDisabled", ComponentName.class);
        } catch (NoSuchMethodException e) {
            return 4;
        }

        try {
            type.getMethod("isPopImapEmailDisabled", ComponentName.class);
        } catch (NoSuchMethodException e) {
            return 5;
        }

        try {
            type.getMethod("isAutoSyncDataDisabled", ComponentName.class);
        } catch (NoSuchMethodException e) {
            return 6;
        }

        try {
            type.getMethod("isRebootAndShutdownDisabled", ComponentName.class);
        } catch (NoSuchMethodException e) {
            return 7;
        }

        try {
            type.getMethod("getFactoryResetDisabled", ComponentName.class);
        } catch (NoSuchMethodException e) {
            return 8;
        }

        // This probe checks Configuration rather than DevicePolicies; 1, 11 and 12 are never
        // returned, e.g. a class lacking only getFactoryResetDisabled gives 8.
        try {
            Configuration.class.getMethod("setDateTime", ComponentName.class);
        } catch (NoSuchMethodException e) {
            return 9;
        }
        
        try {
            type.getMethod("isVolumeDisabled", ComponentName.class);
        } catch (NoSuchMethodException e) {
            return 10;
        }

        return 13;
    }

    /**
     * Returns false once the account was removed, true otherwise.
     */
    public boolean removeEmailAccountWithRetry(String emailAddress) {
        boolean hasError = false;

        // Without the Configuration class nothing is removed and the result is true.
        if (configuration == null)
            return true;

        // Retries after a SecurityException, pausing 200 ms between attempts.

        if (hasMethodNamed("removeEmailAccount", Configuration.class.getMethods())) {
            // Up to four attempts, i from 0 to 3; hasError becomes true once a call returns
            // normally, which ends the loop. Example: the first call throws and the second
            // returns, so one 200 ms pause and a result of false.
            for (int i = 0; !hasError && i <= 3; ++i) {
                try {
                    configuration.removeEmailAccount(adminComponent, emailAddress);
                    hasError = true;
                } catch (SecurityException e) {
                    try {
                        // An interrupt during the pause is caught, and the loop goes on to the
                        // next attempt.
                        Thread.sleep(200);
                    } catch (InterruptedException e1) {
                    }
                }
            }
        }

        return !hasError;
    }
}
