// Stand-in for the Samsung Knox SDK's LockscreenOverlay (not served by any registry): the stand-in
// device has no lock screen to draw on, so it accepts the requests and keeps nothing.
package com.samsung.android.knox.lockscreen;

public class LockscreenOverlay {
    public boolean changeLockScreenString(String text) {
        return true;
    }

    public boolean canConfigure() {
        return true;
    }

    public int configure(String companyName, String companyLogo, String companyAddress, String phoneNumber) {
        return 0;
    }

    public void resetAll() {
    }

    public int setWallpaper(String imagePath) {
        return 0;
    }
}
