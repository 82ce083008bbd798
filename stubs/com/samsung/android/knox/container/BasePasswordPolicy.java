// Stand-in for the Samsung Knox SDK's BasePasswordPolicy (not served by any registry): its members need an
// activated Knox licence, which the stand-in never grants, so each one refuses with SecurityException.
package com.samsung.android.knox.container;

import android.content.ComponentName;

public class BasePasswordPolicy {
    public int getPasswordQuality(ComponentName admin) {
        throw new SecurityException("Knox licence not activated");
    }

    public void setPasswordQuality(ComponentName admin, int quality) {
        throw new SecurityException("Knox licence not activated");
    }

    public int getMaximumFailedPasswordsForWipe(ComponentName admin) {
        throw new SecurityException("Knox licence not activated");
    }

    public void setMaximumFailedPasswordsForWipe(ComponentName admin, int num) {
        throw new SecurityException("Knox licence not activated");
    }

    public long getMaximumTimeToLock(ComponentName admin) {
        throw new SecurityException("Knox licence not activated");
    }

    public void setMaximumTimeToLock(ComponentName admin, long timeMs) {
        throw new SecurityException("Knox licence not activated");
    }

    public int getPasswordMinimumLength(ComponentName admin) {
        throw new SecurityException("Knox licence not activated");
    }

    public void setPasswordMinimumLength(ComponentName admin, int length) {
        throw new SecurityException("Knox licence not activated");
    }

    public long getPasswordExpirationTimeout(ComponentName admin) {
        throw new SecurityException("Knox licence not activated");
    }

    public void setPasswordExpirationTimeout(ComponentName admin, long timeout) {
        throw new SecurityException("Knox licence not activated");
    }

    public int getPasswordHistoryLength(ComponentName admin) {
        throw new SecurityException("Knox licence not activated");
    }

    public void setPasswordHistoryLength(ComponentName admin, int length) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean isActivePasswordSufficient() {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setResetPasswordToken(ComponentName admin, byte[] token) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean isResetPasswordTokenActive(ComponentName admin) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean resetPasswordWithToken(ComponentName admin, String password, byte[] token, int flags) {
        throw new SecurityException("Knox licence not activated");
    }
}
