// Stand-in for the Samsung Knox SDK's custom SettingsManager (not served by any registry): without the
// premium licence, which the stand-in never grants, the device refuses these calls.
package com.samsung.android.knox.custom;

public class SettingsManager {
    public int setMobileDataRoamingState(boolean enable) {
        throw new SecurityException("Knox premium licence not activated");
    }

    public int setMobileDataState(boolean enable) {
        throw new SecurityException("Knox premium licence not activated");
    }
}
