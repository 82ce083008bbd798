// Stand-in for the Samsung Knox SDK's WifiAdminProfile (not served by any registry): one Wi-Fi network.
package com.samsung.android.knox.net.wifi;

public class WifiAdminProfile {
    public String ssid;
    public String security;
    public String psk;
    public String userIdentity;
    public String password;
    public String phase2;
    public String caCertificate;
    public String clientCertification;
}
