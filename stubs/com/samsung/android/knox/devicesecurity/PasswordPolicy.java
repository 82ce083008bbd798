// Stand-in for the Samsung Knox SDK's device-security PasswordPolicy (not served by any registry): its members need an
// activated Knox licence, which the stand-in never grants, so each one refuses with SecurityException.
package com.samsung.android.knox.devicesecurity;

public class PasswordPolicy {
    public void reboot(String reason) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setPasswordChangeTimeout(long timeout) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean enforcePwdChange() {
        throw new SecurityException("Knox licence not activated");
    }
}
