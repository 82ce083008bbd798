/*
 * Sets the lock screen text through the Knox lock screen overlay, getting the device manager from
 * the stored context on each call.
 */
package app.knox;

import app.config.LockScreenInfoSetter;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;

public class LockScreenTextManager implements LockScreenInfoSetter {
    private final Context context;

    public LockScreenTextManager(Context context) {
        this.context = context;
    }

    @Override
    public void setLockScreenInfo(String text) {
        var ownerInfo = EnterpriseDeviceManager.getInstance(this.context).getLockscreenOverlay();
        ownerInfo.changeLockScreenString(text);
    }
}
