// Stand-in for the Samsung Knox SDK's VpnAdminProfile (not served by any registry): one VPN profile.
package com.samsung.android.knox.net.vpn;

public class VpnAdminProfile {
    public String profileName;
    public String serverName;
    public String vpnType;
    public String userName;
    public String userPassword;
    public boolean enablePPTPEncryption;
    public String ipsecPreSharedKey;
}
