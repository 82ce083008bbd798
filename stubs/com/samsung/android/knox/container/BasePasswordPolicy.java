// Stand-in for the Samsung Knox SDK's BasePasswordPolicy (not served by any registry): keeps the
// password limits and the reset token that the app sets. The stand-in device has no password, so it
// meets a policy only while no quality is required.
package com.samsung.android.knox.container;

import android.content.ComponentName;

import java.util.Arrays;

public class BasePasswordPolicy {
    private int quality;
    private int maximumFailedPasswordsForWipe;
    private long maximumTimeToLock;
    private int minimumLength;
    private long expirationTimeout;
    private int historyLength;
    private byte[] resetPasswordToken;

    public int getPasswordQuality(ComponentName admin) {
        return quality;
    }

    public void setPasswordQuality(ComponentName admin, int quality) {
        this.quality = quality;
    }

    public int getMaximumFailedPasswordsForWipe(ComponentName admin) {
        return maximumFailedPasswordsForWipe;
    }

    public void setMaximumFailedPasswordsForWipe(ComponentName admin, int num) {
        maximumFailedPasswordsForWipe = num;
    }

    public long getMaximumTimeToLock(ComponentName admin) {
        return maximumTimeToLock;
    }

    public void setMaximumTimeToLock(ComponentName admin, long timeMs) {
        maximumTimeToLock = timeMs;
    }

    public int getPasswordMinimumLength(ComponentName admin) {
        return minimumLength;
    }

    public void setPasswordMinimumLength(ComponentName admin, int length) {
        minimumLength = length;
    }

    public long getPasswordExpirationTimeout(ComponentName admin) {
        return expirationTimeout;
    }

    public void setPasswordExpirationTimeout(ComponentName admin, long timeout) {
        expirationTimeout = timeout;
    }

    public int getPasswordHistoryLength(ComponentName admin) {
        return historyLength;
    }

    public void setPasswordHistoryLength(ComponentName admin, int length) {
        historyLength = length;
    }

    public boolean isActivePasswordSufficient() {
        return quality == 0;
    }

    public boolean setResetPasswordToken(ComponentName admin, byte[] token) {
        resetPasswordToken = token;
        return true;
    }

    public boolean isResetPasswordTokenActive(ComponentName admin) {
        return resetPasswordToken != null;
    }

    /** Accepts only the token set before, as the device would. */
    public boolean resetPasswordWithToken(ComponentName admin, String password, byte[] token, int flags) {
        return resetPasswordToken != null && Arrays.equals(resetPasswordToken, token);
    }
}
