package app.config;

import app.config2.VpnConfiguration;

/**
 * VPNコントローラーのインターフェイスです。
 */
public interface VpnConfigurator {

    /**
     * VPN設定を追加します。
     * @param vpnConfiguration 追加するVPN設定
     * @throws Exception 設定追加に失敗した場合
     */
    void addVpnConfig(VpnConfiguration vpnConfiguration) throws Exception;

    /**
     * VPN設定を削除します。
     * @param packageName 削除するVPN設定のパッケージ名
     */
    void removeVpnConfig(String packageName);

    /**
     * 全てのVPN設定を削除します。
     */
    void clearVpnConfigs();

    /**
     * VPN設定を更新します。
     * @param vpnConfiguration 更新するVPN設定
     */
    void updateVpnConfig(VpnConfiguration vpnConfiguration);
}
