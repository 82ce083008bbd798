/*
 * Turns a RestrictionsConfig into DevicePolicyManager calls made as the PolicyAdminReceiver
 * component, with apply and applyDefaults both going through applyPolicy. applyPolicy checks owner
 * mode first: without device or profile ownership it sets only the camera and keyguard, and only
 * below Android 10. An owner gets keyguard features, shared user restrictions, the system update
 * and permission policies, then the device-owner-only or profile-owner-only settings. Each boolean
 * allowance is inverted into a user restriction by setUserRestriction, which adds or clears it, so
 * every call reasserts the configured state.
 */
package app.config;

import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;

import app.common.NotificationSync;
import app.common.PolicyUtils;
import app.config2.RestrictionsConfig;

import com.welnera.mdm.lib.PolicyAdminReceiver;

/**
 * Device Policy Manager の設定を一元管理するクラスです。
 */
public class DevicePolicyController {

    private final Context context;
    private final ComponentName adminComponent;

    public DevicePolicyController(Context context) {
        this.context = context;
        this.adminComponent = PolicyAdminReceiver.getComponentName(context);
    }

    //システムアップデートのポリシーを生成する（1：自動、2：時間指定、3：延期）
    private SystemUpdatePolicy createSystemUpdatePolicy(
        int systemUpdatePolicy,
        int systemUpdatePolicyWindowStart,
        int systemUpdatePolicyWindowStop) {
        // Maps the numeric type to a policy. Example: 2 with start 60 and stop 180 gives a
        // windowed policy, with the times in minutes after midnight as the platform API takes
        // them. Any other number gives null, which applyPolicy treats as clearing the current
        // policy.
        switch (systemUpdatePolicy) {
            case 1:
                return SystemUpdatePolicy.createAutomaticInstallPolicy();
            case 2:
                return SystemUpdatePolicy.createWindowedInstallPolicy(
                    systemUpdatePolicyWindowStart,
                    systemUpdatePolicyWindowStop);
            case 3:
                return SystemUpdatePolicy.createPostponeInstallPolicy();
            default:
                return null;
        }
    }

    //ユーザー制限を適用する
    private void applyRestrictions(DevicePolicyManager devicePolicyManager,
                                   RestrictionsConfig restrictions) {
        // Every call here goes to the manager passed in, so applyPolicy can use this method for
        // both its own manager and a parent profile instance.
        devicePolicyManager.setCameraDisabled(adminComponent,
            !restrictions.isAllowCamera());
        devicePolicyManager.setScreenCaptureDisabled(adminComponent,
            !restrictions.isAllowScreenCapture());
        setUserRestriction(devicePolicyManager, UserManager.DISALLOW_OUTGOING_CALLS,
            !restrictions.isAllowOutgoingCalls());
        setUserRestriction(devicePolicyManager, UserManager.DISALLOW_CONFIG_BLUETOOTH,
            !restrictions.isAllowBluetoothModification());
        setUserRestriction(devicePolicyManager, UserManager.DISALLOW_DEBUGGING_FEATURES,
            !restrictions.isAllowDebugMode());
        setUserRestriction(devicePolicyManager, UserManager.DISALLOW_CONFIG_WIFI,
            !restrictions.isAllowWifiModification());
        setUserRestriction(devicePolicyManager, UserManager.DISALLOW_CONFIG_TETHERING,
            !restrictions.isAllowPersonalHotspot());
        // Guarded by SDK level because these restriction keys exist only from those versions, so
        // older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setUserRestriction(devicePolicyManager, UserManager.DISALLOW_DATA_ROAMING,
                !restrictions.isAllowDataRoamingActivation());
            setUserRestriction(devicePolicyManager, UserManager.DISALLOW_SAFE_BOOT,
                !restrictions.isAllowSafeBoot());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setUserRestriction(devicePolicyManager, UserManager.DISALLOW_CONFIG_LOCATION,
                !restrictions.isAllowLocationServicesModification());
        }
    }

    //ポリシーを適用する
    private void applyPolicy(RestrictionsConfig restrictions) {

        // A null config means defaults, so applyDefaults and apply(null) behave the same.
        if (restrictions == null) {
            restrictions = new RestrictionsConfig();
        }

        final DevicePolicyManager devicePolicyManager =
            DevicePolicyUtils.getDevicePolicyManager(context);

        boolean isDeviceOwnerMode = DevicePolicyUtils.isDeviceOwner(context, devicePolicyManager);
        boolean isProfileOwnerMode = DevicePolicyUtils.isProfileOwner(context, devicePolicyManager);

        //ストレージ暗号化が要求され、暗号化されていない場合
        if (restrictions.isStorageEncryption() && (DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE == devicePolicyManager.getStorageEncryptionStatus())) {
            // Sets NotificationSync running only when encryption is required and the status is
            // inactive. Nothing here starts the encryption itself.
            NotificationSync.getInstance(context).setRunning(true);
        }

        //端末所有者でもプロファイル所有者でもない場合は、Android 10 未満でのみ一部を設定
        if (!isDeviceOwnerMode && !isProfileOwnerMode) {
            // On Android 10 and above, an app that is neither owner gets nothing set, not even the
            // camera or keyguard.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                devicePolicyManager.setCameraDisabled(adminComponent,
                    !restrictions.isAllowCamera());

                PolicyUtils.applyKeyguardFeatures(context, adminComponent,
                    devicePolicyManager, restrictions);
            }
            // The early return keeps an app that is neither owner away from every user restriction
            // below.
            return;
        }

        PolicyUtils.applyKeyguardFeatures(context, adminComponent,
            devicePolicyManager, restrictions);

        //共通設定

        //アプリケーションのインストール・アンインストール許可
        setUserRestriction(devicePolicyManager, UserManager.DISALLOW_INSTALL_APPS,
            !restrictions.isAllowInstallingApps());
        // When the config disallows them, this re-adds the install and uninstall restrictions that
        // AdminLostModeController clears before its own operations.
        setUserRestriction(devicePolicyManager, UserManager.DISALLOW_UNINSTALL_APPS,
            !restrictions.isAllowRemovingApps());

        //インストール時のアプリ検証
        setUserRestriction(devicePolicyManager, UserManager.ENSURE_VERIFY_APPS,
            restrictions.isForceAppVerification());

        //ユーザアカウントの変更許可
        setUserRestriction(devicePolicyManager, UserManager.DISALLOW_MODIFY_ACCOUNTS,
            !restrictions.isAllowAccountModification());

        //システムアップデート機能
        //既存設定と異なるものでない限り再設定はしない
        if (needsSystemUpdatePolicy(restrictions)) {
            // Reached only when needsSystemUpdatePolicy is true. For example, type 2 with a window
            // start of -1 leaves whatever policy is set untouched.
            SystemUpdatePolicy policy = createSystemUpdatePolicy(restrictions.getSystemUpdatePolicy(),
                restrictions.getSystemUpdatePolicyWindowStart(),
                restrictions.getSystemUpdatePolicyWindowStop());

            // Policies are compared by type and install window, so a windowed policy whose hours
            // differ is set again.
            SystemUpdatePolicy currentPolicy = devicePolicyManager.getSystemUpdatePolicy();
            // A non-null policy is written only when it differs from the current one. A null
            // policy from an unknown type clears any current policy, and does nothing if none is
            // set.
            if (policy != null) {
                if (currentPolicy == null || currentPolicy.getPolicyType() != policy.getPolicyType()
                    || currentPolicy.getInstallWindowStart() != policy.getInstallWindowStart()
                    || currentPolicy.getInstallWindowEnd() != policy.getInstallWindowEnd()) {
                    devicePolicyManager.setSystemUpdatePolicy(adminComponent, policy);
                }
            } else if (currentPolicy != null) {
                devicePolicyManager.setSystemUpdatePolicy(adminComponent, null);
            }
        }

        //デフォルトの権限ポリシーを設定
        devicePolicyManager.setPermissionPolicy(adminComponent,
            restrictions.getDefaultAppPermissionPolicy());

        // Device owner wins when both checks hold, so only the else branch handles profile owners.
        if (isDeviceOwnerMode) {

            //端末所有者モードのみ動作する設定

            //提供元不明のアプリケーションのインストール許可
            setUserRestriction(devicePolicyManager, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
                !restrictions.isAllowNonStoreInstallation());
            //VPN構成を許可
            setUserRestriction(devicePolicyManager, UserManager.DISALLOW_CONFIG_VPN,
                !restrictions.isAllowVpnCreation());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setUserRestriction(devicePolicyManager, UserManager.DISALLOW_SET_WALLPAPER,
                    !restrictions.isAllowWallpaperModification());
            }
            //ユーザデータの全消去を許可
            setUserRestriction(devicePolicyManager, UserManager.DISALLOW_FACTORY_RESET,
                !restrictions.isAllowFactoryReset());

            // Runs after the device-owner-only restrictions and sends the camera, capture and
            // feature restrictions to this app's own manager.
            applyRestrictions(devicePolicyManager, restrictions);
        } else {

            //プロファイル所有者モードのみ動作する設定

            //組織所有端末の仕事用プロファイルでは、親プロファイルにも制限を適用する
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On an organization-owned work profile, the parent instance receives the same
                // applyRestrictions set, so the limits reach the parent profile as well.
                if (devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile()) {
                    DevicePolicyManager parentDevicePolicyManager =
                        devicePolicyManager.getParentProfileInstance(adminComponent);
                    applyRestrictions(parentDevicePolicyManager, restrictions);
                }
            }

            // Profile owners get the global unknown-sources key from Android 10 on, and below that
            // they get no unknown-sources restriction here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setUserRestriction(devicePolicyManager,
                    UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY,
                    !restrictions.isAllowNonStoreInstallation());
            }
        }
    }

    //システムアップデートポリシーを設定するかどうか（時間指定の場合は開始・終了時刻の指定が必要）
    private boolean needsSystemUpdatePolicy(RestrictionsConfig restrictions) {
        // && binds tighter than ||, so this reads as "type is not 2, or both window ends are set".
        // Examples: type 1 gives true, and type 2 with start 120 and stop -1 gives false.
        return restrictions.getSystemUpdatePolicy() != 2 ||
            restrictions.getSystemUpdatePolicyWindowStart() != -1 &&
                restrictions.getSystemUpdatePolicyWindowStop() != -1;
    }

    public void apply(RestrictionsConfig restrictions) {
        applyPolicy(restrictions);
    }

    public void applyDefaults() {
        applyPolicy(null);
    }

    //制限の適用を行う
    public void setUserRestriction(DevicePolicyManager devicePolicyManager,
                                   String key,
                                   boolean value) {
        // true adds the key and false clears it, so calling again with the same value leaves the
        // state unchanged.
        if (value) {
            //制限あり
            devicePolicyManager.addUserRestriction(adminComponent, key);
        } else {
            //制限なし
            devicePolicyManager.clearUserRestriction(adminComponent, key);
        }
    }


}
