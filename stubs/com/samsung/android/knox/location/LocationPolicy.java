// Stand-in for the Samsung Knox SDK's LocationPolicy (not served by any registry): its members need an
// activated Knox licence, which the stand-in never grants, so each one refuses with SecurityException.
package com.samsung.android.knox.location;

public class LocationPolicy {
    public boolean isGPSOn() {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean startGPS(boolean start) {
        throw new SecurityException("Knox licence not activated");
    }
}
