/*
 * Returns a KnoxVpnInstaller only when DeviceInfo.isKnoxSupported() is true. Every other device
 * gets an Exception, so callers must handle it.
 */
package app.config;

import android.content.Context;

import app.common.DeviceInfo;
import app.knox.KnoxVpnInstaller;

/**
 * VPNコントローラーを取得するファクトリークラスです。
 */
public final class VpnControllerFactory {

    // デバイスの種類に応じたコントローラーを取得します。
    public static VpnConfigurator create(Context context) throws Exception {

        if (DeviceInfo.isKnoxSupported()) {
            return new KnoxVpnInstaller(context);
        }

        throw new Exception("This device does not support VPN-configurations.");
    }
}
