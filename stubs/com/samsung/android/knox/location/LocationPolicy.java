// Stand-in for the Samsung Knox SDK's LocationPolicy (not served by any registry): keeps whether GPS is
// on (off on a fresh device).
package com.samsung.android.knox.location;

public class LocationPolicy {
    private boolean gpsOn;

    public boolean isGPSOn() {
        return gpsOn;
    }

    public boolean startGPS(boolean start) {
        gpsOn = start;
        return true;
    }
}
