/*
 * Receives messages asking to set application restrictions for another package and applies them
 * with DevicePolicyManager for a stored admin component. The proxy is off until enableProxy writes
 * that component to shared preferences; handleMessage reads it back on every message. Only
 * messages whose sending UID belongs to the Play Store package, signed with one of two known
 * certificates, are applied, and they may then trigger a restrictions-changed broadcast to the
 * target package.
 */
package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;

@TargetApi(21)
class RestrictionsProxyHandler extends Handler {
    private static final String LOG_TAG = "dpcsupport";
    private static final String SHARED_PREFS_STORAGE =
            "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyHandler";
    private static final String SHARED_PREFS_ADMIN_COMPONENT = "managed_configurations_admin_component";
    private final Context context;

    RestrictionsProxyHandler(Context context) {
        this.context = context;
    }

    /**
     * Storing the flattened admin component is all that enabling takes; handleMessage treats its
     * presence as the on switch.
     */
    static void enableProxy(Context context, ComponentName adminComponent) {
        saveAdminComponent(context, adminComponent.flattenToString());
        Log.i(LOG_TAG, "Enabled application restrictions proxy.");
    }

    /**
     * Returns null when nothing was stored; unflattenFromString also returns null for a malformed
     * string, which handleMessage treats the same as disabled.
     */
    private ComponentName getAdminComponent() {
        String flattenedAdminName = this.context.getSharedPreferences(
                SHARED_PREFS_STORAGE, Context.MODE_PRIVATE).getString(SHARED_PREFS_ADMIN_COMPONENT, null);
        if (flattenedAdminName == null) {
            return null;
        }
        return ComponentName.unflattenFromString(flattenedAdminName);
    }

    /**
     * Makes two checks: one of the UID's packages must be named com.android.vending, and that
     * package's signing certificates must include PlayStoreSignatures.PRIMARY or SECONDARY. A UID
     * with no packages fails the first check.
     */
    private boolean isCallerPlayStore(int fromUid) {
        PackageManager packageManager = this.context.getPackageManager();
        String[] packages = packageManager.getPackagesForUid(fromUid);
        boolean isPlay = false;
        if (packages != null) {
            for (String packageName : packages) {
                if (packageName.equals("com.android.vending")) {
                    isPlay = true;
                }
            }
        }
        if (!isPlay) {
            Log.w(LOG_TAG,
                    "Proxy caller " + Arrays.toString(packages) + " is not Play Store.");
            return false;
        }
        Signature[] signatures;
        try {
            // From API level 28, getSigningCertificateHistory covers the current and past signing
            // certificates; older levels read the signatures array. A missing package throws
            // IllegalStateException instead of returning false.
            signatures = Build.VERSION.SDK_INT >= 28 ? packageManager
                    .getPackageInfo("com.android.vending", PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
                    .getSigningCertificateHistory() : packageManager
                    .getPackageInfo("com.android.vending", PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Play Store signature not found.");
        }
        for (Signature signature : signatures) {
            if (signature.equals(PlayStoreSignatures.PRIMARY)
                    || signature.equals(PlayStoreSignatures.SECONDARY)) {
                return true;
            }
        }
        Log.w(LOG_TAG, "Play Store signature doesn't match.");
        return false;
    }

    private static void saveAdminComponent(Context context, String flattenedComponent) {
        // commit writes synchronously, so the setting is stored before enableProxy logs success.
        context.getSharedPreferences(SHARED_PREFS_STORAGE, Context.MODE_PRIVATE).edit()
                .putString(SHARED_PREFS_ADMIN_COMPONENT, flattenedComponent).commit();
    }

    private void broadcastRestrictionsChanged(String packageName) {
        Intent intent = new Intent();
        intent.setPackage(packageName);
        intent.setAction("com.android.vending.APPLICATION_RESTRICTIONS_CHANGED");
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the target package even when it
        // is in the stopped state.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        this.context.sendBroadcast(intent);
    }

    /**
     * A null package name or a null bundle throws IllegalArgumentException, which propagates out
     * of handleMessage.
     */
    private void applyRestrictions(ComponentName adminComponent, String packageName,
            Bundle applicationRestrictions) {
        if (packageName == null) {
            throw new IllegalArgumentException("packageName cannot be null.");
        } else if (applicationRestrictions != null) {
            ((DevicePolicyManager) this.context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                    .setApplicationRestrictions(adminComponent, packageName,
                            applicationRestrictions);
            Log.i(LOG_TAG, "Application restrictions set for package " + packageName);
        } else {
            throw new IllegalArgumentException(
                    "applicationRestrictions bundle cannot be null.");
        }
    }

    @Override
    public void handleMessage(Message message) {
        ComponentName adminComponent = getAdminComponent();
        if (adminComponent == null) {
            Log.w(LOG_TAG, "Application restrictions proxy is disabled.");
        } else if (isCallerPlayStore(message.sendingUid)) {
            // Reads three message keys: packageName, applicationRestrictions (a Bundle) and
            // sendBroadcast; a missing sendBroadcast reads as false, so no broadcast is sent.
            String packageName = message.getData().getString("packageName");
            applyRestrictions(adminComponent, packageName,
                    message.getData().getBundle("applicationRestrictions"));
            if (message.getData().getBoolean("sendBroadcast")) {
                broadcastRestrictionsChanged(packageName);
            }
        }
    }
}
