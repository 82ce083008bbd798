/*
 * Installs and uninstalls packages for the LostModeController contract by first lifting any block
 * on the operation and then handing the work to PackageInstallHelper. When the app is device or
 * profile owner, it clears the matching user restriction through DevicePolicyManager. Otherwise,
 * where DeviceInfo reports Knox support or isSonyDevice, it calls the matching PolicyUtils enabler
 * for the package. Both operations return a fixed code chosen by owner mode, not by the outcome,
 * so a caller cannot tell success from failure by the result.
 */
package app.config;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.UserManager;

import app.common.DeviceInfo;
import app.common.PackageInstallHelper;
import app.common.PolicyUtils;

import java.io.FileNotFoundException;

/**
 * アドミンのステータスに応じてアプリのインストール・アンインストールを行うクラス
 */
public class AdminLostModeController extends LostModeController {
    /**
     * The admin component that clearUserRestriction acts for, in both installApp and uninstallApp.
     */
    private final ComponentName adminComponent;  // Device Policy Manager に登録しているコンポーネント
    private final Context context;

    /**
     * コンストラクタ
     * @param context Context
     * @param deviceAdminComponent Device Admin のコンポーネント
     */
    public AdminLostModeController(Context context, ComponentName deviceAdminComponent) {
        this.adminComponent = deviceAdminComponent;
        this.context = context;
    }

    /**
     * パッケージ（アプリ）のインストールを行う
     * @param pkgName パッケージ名
     * @param tempFilename インストールに利用する一時保存ファイルのパス
     * @return 以下の種類
     *  4 端末所有者またはプロファイル所有者の場合
     *  5 それ以外の場合
     * @throws FileNotFoundException ファイルが見つからない場合
     */
    @Override
    public int installApp(String pkgName, String tempFilename) throws FileNotFoundException {
        int result;

        DevicePolicyManager devicePolicyManager =
                DevicePolicyUtils.getDevicePolicyManager(context);
        boolean isDeviceOrProfileOwnerMode = DevicePolicyUtils.isDeviceOrProfileOwner(context, devicePolicyManager);
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);

        // 端末所有者の場合はインストール・アンインストールの許可を取る（ポリシーで無効を指定されている場合のため）
        if (isDeviceOrProfileOwnerMode) {
            // The restriction is cleared only when it is set, and it is not added back here. After
            // an install as owner it stays off until other code adds it again, such as
            // DevicePolicyController applying its restrictions.
            if (um.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS)) {
                devicePolicyManager.clearUserRestriction(adminComponent,
                        UserManager.DISALLOW_INSTALL_APPS);
            }
        } else {
            // KNOX もしくはソニーが有効な場合はインストールを許可する
            if (DeviceInfo.isKnoxSupported() || DeviceInfo.isSonyDevice()) {
                // This branch, taken when the app is neither owner, never touches
                // DevicePolicyManager. On a device that is neither Knox nor isSonyDevice, nothing
                // is unblocked before the install.
                PolicyUtils.setAppInstallationEnabled(context, pkgName);
            }
        }

        // Called with null as the last argument in every mode, and nothing it returns is used to
        // pick the result.
        PackageInstallHelper.installPackage(context, pkgName, tempFilename, null);

        // INFO: この時点で成功か失敗かの判断はできないため、モードごとの固定コードを返す
        if (isDeviceOrProfileOwnerMode) {
            // Example: a profile owner installing gets 4 and a Knox device that is not owner gets
            // 5, while uninstallApp uses 3 and 4 for the same two cases.
            result = 4;
        } else {
            result = 5;
        }

        return result;
    }

    @Override
    public boolean isActive() {
        // Only device owner counts here, while installApp and uninstallApp also treat a profile
        // owner as owner mode.
        return DevicePolicyUtils.isDeviceOwner(context);
    }

    /**
     * パッケージ（アプリ）のアンインストールを行う
     * @param pkgName パッケージ名
     * @return 以下の種類
     *  3 端末所有者またはプロファイル所有者の場合
     *  4 それ以外の場合
     */
    @Override
    public int uninstallApp(String pkgName) {
        int result;

        DevicePolicyManager devicePolicyManager =
                DevicePolicyUtils.getDevicePolicyManager(context);
        boolean isDeviceOrProfileOwnerMode = DevicePolicyUtils.isDeviceOrProfileOwner(context, devicePolicyManager);
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);

        // 端末所有者の場合はインストール・アンインストールの許可を取る（ポリシーで無効を指定されている場合のため）
        if (isDeviceOrProfileOwnerMode) {
            if (um.hasUserRestriction(UserManager.DISALLOW_UNINSTALL_APPS)) {
                devicePolicyManager.clearUserRestriction(adminComponent,
                        UserManager.DISALLOW_UNINSTALL_APPS);
            }
        } else {
            // KNOX もしくはソニーが有効な場合
            if (DeviceInfo.isKnoxSupported() || DeviceInfo.isSonyDevice()) {
                PolicyUtils.setAppUninstallationEnabled(context, pkgName);
            }
        }

        // A fresh Bundle is handed to uninstallPackage, and nothing in this method reads it
        // afterwards.
        Bundle resultData = new Bundle();
        PackageInstallHelper.uninstallPackage(context, pkgName, resultData);

        // INFO: この時点で成功か失敗かの判断はできないため、モードごとの固定コードを返す
        if (isDeviceOrProfileOwnerMode) {
            result = 3;
        } else {
            result = 4;
        }

        return result;
    }

}
