// Stand-in for the Samsung Knox SDK's WifiPolicy (not served by any registry): keeps the Wi-Fi networks
// the app sets, so they can be listed, read and removed by SSID.
package com.samsung.android.knox.net.wifi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WifiPolicy {
    private final Map<String, WifiAdminProfile> networks = new LinkedHashMap<>();

    /** Adds the network, or replaces the one with the same SSID. A profile without an SSID is refused. */
    public boolean setWifiProfile(WifiAdminProfile profile) {
        if (profile.ssid == null || profile.ssid.isEmpty()) {
            return false;
        }
        networks.put(profile.ssid, profile);
        return true;
    }

    public WifiAdminProfile getWifiProfile(String ssid) {
        return networks.get(ssid);
    }

    public List<String> getNetworkSSIDList() {
        return new ArrayList<>(networks.keySet());
    }

    public boolean removeNetworkConfiguration(String ssid) {
        return networks.remove(ssid) != null;
    }
}
