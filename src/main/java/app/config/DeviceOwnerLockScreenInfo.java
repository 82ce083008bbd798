/*
 * Sets the lock screen text through DevicePolicyManager.setDeviceOwnerLockScreenInfo, acting as
 * the PolicyAdminReceiver component. LockScreenFactory picks this class only on Android N or
 * later, when the app owns the device.
 */
package app.config;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.welnera.mdm.lib.PolicyAdminReceiver;

/**
 * Android 7.0 以降の端末所有者として、ロック画面に表示する情報を設定するクラスです。
 *
 * 情報は、ロック画面上のテキストを定義します。{@code null} の場合、ロック画面上でテキストは
 * 表示されません。
 */
public class DeviceOwnerLockScreenInfo implements LockScreenInfoSetter {

    private final Context context;

    public DeviceOwnerLockScreenInfo(Context context) {
        this.context = context;
    }

    @Override
    public void setLockScreenInfo(String info) {
        // The component is looked up on every call rather than stored, so the context is the only
        // state kept.
        ComponentName adminComponent = PolicyAdminReceiver.getComponentName(context);
        DevicePolicyManager devicePolicyManager =
            DevicePolicyUtils.getDevicePolicyManager(context);
        devicePolicyManager.setDeviceOwnerLockScreenInfo(adminComponent, info);
    }
}
