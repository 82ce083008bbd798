/*
 * Controls notifications by setting the POST_NOTIFICATIONS runtime permission for each listed
 * package through DevicePolicyManager. Allow, deny and reset map to the granted, denied and
 * default grant states, all through the one loop in applyPermission. Each public method throws
 * UnsupportedOperationError below API 33, where that permission does not exist.
 */
package app.config;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.welnera.mdm.lib.PolicyAdminReceiver;

import app.common.CommonUtils;

import app.errors.UnsupportedOperationError;

import java.util.List;

public class NotificationPolicyManager implements NotificationPolicy {

    private final Context context;

    public NotificationPolicyManager(Context context) {
        this.context = context;
    }

    private void applyPermission(List<String> list, int grantState) {
        ComponentName admin = PolicyAdminReceiver.getComponentName(this.context);
        DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(this.context);
        for (String packageName : list) {
            // Packages that are not installed are skipped silently, so unknown names in a list do
            // not stop the rest.
            if (CommonUtils.isPackageInstalled(this.context, packageName)) {
                dpm.setPermissionGrantState(admin, packageName, Manifest.permission.POST_NOTIFICATIONS, grantState);
            }
        }
    }

    @Override
    public void allowNotifications(List<String> list) {
        if (Build.VERSION.SDK_INT >= 33) {
            applyPermission(list, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            return;
        }
        throw new UnsupportedOperationError("Android 13 is required");
    }

    @Override
    public void denyNotifications(List<String> list) {
        if (Build.VERSION.SDK_INT >= 33) {
            applyPermission(list, DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);
            return;
        }
        throw new UnsupportedOperationError("Android 13 is required");
    }

    @Override
    public void resetNotifications(List<String> list) {
        if (Build.VERSION.SDK_INT >= 33) {
            // DEFAULT releases the admin's hold on the permission, so the user can change it
            // again.
            applyPermission(list, DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);
            return;
        }
        throw new UnsupportedOperationError("Android 13 is required");
    }
}
