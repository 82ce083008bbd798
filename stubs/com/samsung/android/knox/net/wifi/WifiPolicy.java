// Stand-in for the Samsung Knox SDK's WifiPolicy (not served by any registry): its members need an
// activated Knox licence, which the stand-in never grants, so each one refuses with SecurityException.
package com.samsung.android.knox.net.wifi;

import java.util.List;

public class WifiPolicy {
    public boolean setWifiProfile(WifiAdminProfile profile) {
        throw new SecurityException("Knox licence not activated");
    }

    public WifiAdminProfile getWifiProfile(String ssid) {
        throw new SecurityException("Knox licence not activated");
    }

    public List<String> getNetworkSSIDList() {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean removeNetworkConfiguration(String ssid) {
        throw new SecurityException("Knox licence not activated");
    }
}
