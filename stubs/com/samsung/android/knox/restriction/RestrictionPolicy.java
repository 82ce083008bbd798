// Stand-in for the Samsung Knox SDK's RestrictionPolicy (not served by any registry): the stand-in device
// accepts each restriction and keeps none, since the app reads none back.
package com.samsung.android.knox.restriction;

public class RestrictionPolicy {
    public boolean allowFactoryReset(boolean allow) {
        return true;
    }

    public boolean allowDeveloperMode(boolean allow) {
        return true;
    }

    public boolean setAllowNonMarketApps(boolean allow) {
        return true;
    }

    public boolean setScreenCapture(boolean allow) {
        return true;
    }

    public boolean setCameraState(boolean enable) {
        return true;
    }

    public boolean allowWallpaperChange(boolean allow) {
        return true;
    }

    public boolean allowSVoice(boolean allow) {
        return true;
    }

    public boolean allowGoogleCrashReport(boolean allow) {
        return true;
    }

    public boolean allowOTAUpgrade(boolean allow) {
        return true;
    }

    public boolean allowWiFi(boolean allow) {
        return true;
    }
}
