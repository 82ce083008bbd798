// Stand-in for the Samsung Knox SDK's VpnPolicy (not served by any registry): its members need an
// activated Knox licence, which the stand-in never grants, so each one refuses with SecurityException.
package com.samsung.android.knox.net.vpn;

public class VpnPolicy {
    public boolean allowUserAddProfiles(boolean allow) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean createProfile(VpnAdminProfile profile) {
        throw new SecurityException("Knox licence not activated");
    }

    public String getId(String profileName) {
        throw new SecurityException("Knox licence not activated");
    }

    public String[] getVpnList() {
        throw new SecurityException("Knox licence not activated");
    }

    public void deleteProfile(String profileName) {
        throw new SecurityException("Knox licence not activated");
    }

    public void setServerName(String profileName, String serverName) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setUserName(String profileName, String userName) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setUserPassword(String profileName, String userPassword) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setIPSecPreSharedKey(String profileName, String preSharedKey) {
        throw new SecurityException("Knox licence not activated");
    }
}
