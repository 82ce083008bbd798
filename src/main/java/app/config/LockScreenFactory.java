/*
 * Returns the LockScreenInfoSetter for the device, and throws when none applies.
 */
package app.config;

import android.content.Context;
import android.os.Build;

import app.common.DeviceInfo;
import app.knox.LockScreenTextManager;

/**
 * ロック画面を取得するファクトリークラスです。
 */
public final class LockScreenFactory {

    // デバイスの種類に応じたロック画面を取得します。
    public static LockScreenInfoSetter create(Context context) throws Exception {

        // Checked before Knox, so a Knox device owned by the app on Android N or later gets
        // DeviceOwnerLockScreenInfo rather than LockScreenTextManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
            DevicePolicyUtils.isOwnerOfDevice(context,
                DevicePolicyUtils.getDevicePolicyManager(context))) {
            return new DeviceOwnerLockScreenInfo(context);
        }

        if (DeviceInfo.isKnoxSupported()) {
            return new LockScreenTextManager(context);
        }

        throw new Exception("The device must have Android version 7.0 and be in 'Device Owner' mode");
    }
}
