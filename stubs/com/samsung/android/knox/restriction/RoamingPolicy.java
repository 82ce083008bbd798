// Stand-in for the Samsung Knox SDK's RoamingPolicy (not served by any registry): its members need an
// activated Knox licence, which the stand-in never grants, so each one refuses with SecurityException.
package com.samsung.android.knox.restriction;

public class RoamingPolicy {
    public void setRoamingData(boolean enable) {
        throw new SecurityException("Knox licence not activated");
    }

    public void setRoamingSync(boolean enable) {
        throw new SecurityException("Knox licence not activated");
    }
}
