package app.common;

import app.config.DevicePolicyUtils;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

/**
 * 设备预置状态检查
 */
public class DeviceProvisioningChecker {
    
    /**
     * Returns a boolean indicating provisioning device status.
     * @param context Context used to get contentResolver.
     * @return True if the device has completed its initial setup.
     */
    public static boolean isDeviceProvisioned(Context context) {
        // When the setting is missing, the default of 0 means not provisioned.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) != 0;
    }

    /**
     * 判断是否需要开始新一轮预置配置
     * @return True if the device is neither provisioned nor has an owner app.
     */
    public static boolean isProvisioningRequired(Context context) {
        return !isDeviceProvisioned(context) && !hasOwnerApp(context);
    }

    /**
     * 是否设置设备 Device Owner or Profile Owner
     */
    public static boolean hasOwnerApp(Context context) {
        DevicePolicyManager devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        final List<ComponentName> activeAdmins = devicePolicyManager.getActiveAdmins();
        // A null list means no active admins, so there is no owner.
        if (activeAdmins == null) return false;
        for (ComponentName component : activeAdmins) {
            String packageName = component.getPackageName();
            // Only the packages of active admins are checked. An owner that is not an active admin
            // is not seen.
            if (devicePolicyManager.isDeviceOwnerApp(packageName)
                    || devicePolicyManager.isProfileOwnerApp(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断当前设备是否允许执行指定的预置动作
     * @param context Context
     * @param action 预置动作
     * @return True if provisioning with the given action is allowed.
     */
    public static boolean checkProvisioningAllowed(Context context, String action) {
        // On API levels below N the action argument is ignored. The answer then rests only on
        // setup state and owner presence.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 由系统判断是否允许该预置动作
            DevicePolicyManager devicePolicyManager = DevicePolicyUtils.getDevicePolicyManager(context);
            return devicePolicyManager.isProvisioningAllowed(action);
        } else {
            return isProvisioningRequired(context);
        }
    }

}
