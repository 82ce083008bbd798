/*
 * Grants runtime permissions to this app or other packages without prompting the user. It does
 * this through the device or profile owner policy, or, when that role is absent, through the
 * EnterpriseDeviceManager application policy on supported devices below API 31.
 * isPermissionControlAvailable checks the same conditions that setPermissionGrantState branches
 * on.
 */
package app.common;

import app.config.DevicePolicyUtils;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;

import java.util.Collections;

public final class PermissionHelper {

    public static boolean canControlPermissions(Context context) {
        return isPermissionControlAvailable(context, DevicePolicyUtils.getDevicePolicyManager(context));
    }

    @SuppressLint("ObsoleteSdkInt")
    public static boolean isPermissionControlAvailable(Context context, DevicePolicyManager dpm) {
        int sdkInt = Build.VERSION.SDK_INT;
        return DevicePolicyUtils.isDeviceOrProfileOwner(context, dpm)
                || DeviceInfo.isKnoxSupported() && sdkInt < 31 && KnoxHelper.isApiAtLeast(19);
    }

    public static void requestNotificationPermission(Context context) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip
        // this; the grant result is ignored.
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            grantPermission(context, "android.permission.POST_NOTIFICATIONS", DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean grantPermission(Context context, String permission, int grantState) {
        return setPermissionGrantState(context, context.getPackageName(), permission, grantState);
    }

    /**
     * Returns true whenever no SecurityException is thrown, including when neither branch applies;
     * on a SecurityException it logs and returns false.
     */
    public static boolean setPermissionGrantState(
            Context context,
            String packageName,
            String permission,
            int grantState
    ) {
        DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);

        try {
            if (DevicePolicyUtils.isDeviceOrProfileOwner(context, dpm)) {
                ComponentName admin = PolicyAdminReceiver.getComponentName(context);
                dpm.setPermissionGrantState(admin, packageName, permission, grantState);
            } else if (DeviceInfo.isKnoxSupported() && Build.VERSION.SDK_INT < 31 && KnoxHelper.isApiAtLeast(19)) {
                // The null second argument is passed as it stands to the AppIdentity constructor.
                AppIdentity appIdentity = new AppIdentity(packageName, null);
                EnterpriseDeviceManager.getInstance(context).getApplicationPolicy().applyRuntimePermissions(
                        appIdentity,
                        Collections.singletonList(permission),
                        grantState
                );
            }
            return true;
        } catch (SecurityException e) {
            String message = e.getMessage();
            if (message == null) {
                // Falls back to the exception's class name when it has no message, so the log line
                // always has text.
                message = e.getClass().getSimpleName();
            }
            Log.e("PermissionHelper", message);
            return false;
        }
    }

    public static boolean ensurePermission(Context context, String permission) {
        // Already granted returns true at once, without touching any policy.
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        if (isPermissionControlAvailable(context, DevicePolicyUtils.getDevicePolicyManager(context))) {
            // The grant call's success is returned without checking the permission again
            // afterwards.
            return grantPermission(context, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        }

        return false;
    }
}
