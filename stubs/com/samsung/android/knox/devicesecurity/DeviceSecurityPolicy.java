// Stand-in for the Samsung Knox SDK's device security policy (not served by any registry): its members need an
// activated Knox licence, which the stand-in never grants, so each one refuses with SecurityException.
package com.samsung.android.knox.devicesecurity;

public class DeviceSecurityPolicy {
    public boolean wipeDevice(int flags) {
        throw new SecurityException("Knox licence not activated");
    }
}
