// Stand-in for the Samsung Knox SDK's LockscreenOverlay (not served by any registry): its members need an
// activated Knox licence, which the stand-in never grants, so each one refuses with SecurityException.
package com.samsung.android.knox.lockscreen;

public class LockscreenOverlay {
    public boolean changeLockScreenString(String text) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean canConfigure() {
        throw new SecurityException("Knox licence not activated");
    }

    public int configure(String companyName, String companyLogo, String companyAddress, String phoneNumber) {
        throw new SecurityException("Knox licence not activated");
    }

    public void resetAll() {
        throw new SecurityException("Knox licence not activated");
    }

    public int setWallpaper(String imagePath) {
        throw new SecurityException("Knox licence not activated");
    }
}
