// Stand-in for the phone maker's enterprise SDK (not served by any registry): DeviceSecurity, keeping
// whether the device is locked with a one-time password.
package com.velnenor.enterprise;

import android.content.ComponentName;
import android.content.Context;

public class DeviceSecurity {
    private static boolean otpLocked;

    public DeviceSecurity(Context context) {
    }

    public boolean isDeviceOtpLocked() {
        return otpLocked;
    }

    public boolean lockDeviceOtp(ComponentName admin, String otp, String url, String phoneNumber) {
        otpLocked = true;
        return true;
    }

    public boolean lockDeviceOtpLockout(ComponentName admin, String url, String phoneNumber) {
        otpLocked = true;
        return true;
    }

    public boolean unlockDeviceOtp(ComponentName admin) {
        otpLocked = false;
        return true;
    }
}
