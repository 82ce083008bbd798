// Stand-in for the Samsung Knox SDK's RestrictionPolicy (not served by any registry): its members need an
// activated Knox licence, which the stand-in never grants, so each one refuses with SecurityException.
package com.samsung.android.knox.restriction;

public class RestrictionPolicy {
    public boolean allowFactoryReset(boolean allow) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean allowDeveloperMode(boolean allow) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setAllowNonMarketApps(boolean allow) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setScreenCapture(boolean allow) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setCameraState(boolean enable) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean allowWallpaperChange(boolean allow) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean allowSVoice(boolean allow) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean allowGoogleCrashReport(boolean allow) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean allowOTAUpgrade(boolean allow) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean allowWiFi(boolean allow) {
        throw new SecurityException("Knox licence not activated");
    }
}
