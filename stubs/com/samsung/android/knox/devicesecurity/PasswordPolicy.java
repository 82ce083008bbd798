// Stand-in for the Samsung Knox SDK's device-security PasswordPolicy (not served by any registry): the
// stand-in device accepts these requests and carries none of them out.
package com.samsung.android.knox.devicesecurity;

public class PasswordPolicy {
    public void reboot(String reason) {
    }

    public boolean setPasswordChangeTimeout(long timeout) {
        return true;
    }

    public boolean enforcePwdChange() {
        return true;
    }
}
