/*
 * Declares the install, uninstall and isActive contract, and the static create picks the
 * implementation for the device. The integer results are codes whose meaning each subclass
 * defines, such as the fixed 3, 4 and 5 from AdminLostModeController.
 */
package app.config;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import app.common.DeviceInfo;
import app.common.KnoxHelper;

import com.velnenor.enterprise.support.EnterpriseSupport;

import enterprise.policy.SilentAppInstaller;

import java.io.FileNotFoundException;

/**
 * 端末の種類に応じて、アプリのインストール・アンインストールの方法を切り替えるクラスです。
 */
public abstract class LostModeController {

    public abstract boolean isActive();

    public abstract int installApp(String appPkgName, String tempFilename) throws FileNotFoundException;

    public abstract int uninstallApp(String appPkgName);

    /**
     * デバイス情報に従ってインスタンスを取得する
     * @param context Context
     * @param deviceAdminComponent Device Admin のコンポーネント
     * @return 端末に応じたインスタンス
     */
    public static LostModeController create(Context context, ComponentName deviceAdminComponent) {
        DevicePolicyManager devicePolicyManager =
            DevicePolicyUtils.getDevicePolicyManager(context);
        //Android 11以降でFRPモードの場合は端末所有者向けの処理を優先しない
        boolean isFRPEnabled = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && Settings.Secure.getInt(context.getContentResolver(), "secure_frp_mode",0) == 1;

        // The order of checks decides the class. A device owner with FRP enabled falls through to
        // the later checks, and the final else returns AdminLostModeController anyway. Example: an
        // Android 11 device owner with secure_frp_mode 1, on a device with neither Knox nor the
        // enterprise feature, still gets AdminLostModeController.
        if (DevicePolicyUtils.isDeviceOwner(context, devicePolicyManager) && !isFRPEnabled) {
            //端末所有者
            return new AdminLostModeController(context, deviceAdminComponent);
        } else if (DeviceInfo.isKnoxSupported() && KnoxHelper.isBelowApi38()) {
            // KNOX が有効な端末
            return new SamsungAppInstaller(context);
        } else if (DeviceInfo.isSonyDevice() && EnterpriseSupport.isFeatureSupported(context,
            EnterpriseSupport.Feature.INSTALL_UNINSTALL_APP_WITH_CERT_PATH)) {
            // 強制インストール可能なソニー製端末
            return new SilentAppInstaller(context, deviceAdminComponent);
        } else {
            return new AdminLostModeController(context, deviceAdminComponent);
        }
    }
}
