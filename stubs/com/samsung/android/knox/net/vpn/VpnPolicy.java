// Stand-in for the Samsung Knox SDK's VpnPolicy (not served by any registry): keeps the VPN profiles the
// app creates, changes and deletes, by profile name.
package com.samsung.android.knox.net.vpn;

import java.util.LinkedHashMap;
import java.util.Map;

public class VpnPolicy {
    private final Map<String, VpnAdminProfile> profiles = new LinkedHashMap<>();

    public boolean allowUserAddProfiles(boolean allow) {
        return true;
    }

    public boolean createProfile(VpnAdminProfile profile) {
        if (profile.profileName == null || profiles.containsKey(profile.profileName)) {
            return false;
        }
        profiles.put(profile.profileName, profile);
        return true;
    }

    /** The id of the named profile, or null when there is none. */
    public String getId(String profileName) {
        return profiles.containsKey(profileName) ? profileName : null;
    }

    public String[] getVpnList() {
        return profiles.keySet().toArray(new String[0]);
    }

    public void deleteProfile(String profileName) {
        profiles.remove(profileName);
    }

    public void setServerName(String profileName, String serverName) {
        VpnAdminProfile profile = profiles.get(profileName);
        if (profile != null) {
            profile.serverName = serverName;
        }
    }

    public boolean setUserName(String profileName, String userName) {
        VpnAdminProfile profile = profiles.get(profileName);
        if (profile == null) {
            return false;
        }
        profile.userName = userName;
        return true;
    }

    public boolean setUserPassword(String profileName, String userPassword) {
        VpnAdminProfile profile = profiles.get(profileName);
        if (profile == null) {
            return false;
        }
        profile.userPassword = userPassword;
        return true;
    }

    public boolean setIPSecPreSharedKey(String profileName, String preSharedKey) {
        VpnAdminProfile profile = profiles.get(profileName);
        if (profile == null) {
            return false;
        }
        profile.ipsecPreSharedKey = preSharedKey;
        return true;
    }
}
