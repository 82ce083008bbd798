// Stand-in for the Samsung Knox SDK's RoamingPolicy (not served by any registry): the stand-in device
// accepts the settings and keeps none, since the app reads none back.
package com.samsung.android.knox.restriction;

public class RoamingPolicy {
    public void setRoamingData(boolean enable) {
    }

    public void setRoamingSync(boolean enable) {
    }
}
