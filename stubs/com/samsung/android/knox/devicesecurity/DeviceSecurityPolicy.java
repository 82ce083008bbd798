// Stand-in for the Samsung Knox SDK's device security policy (not served by any registry): the stand-in
// device accepts a wipe request and wipes nothing.
package com.samsung.android.knox.devicesecurity;

public class DeviceSecurityPolicy {
    public boolean wipeDevice(int flags) {
        return true;
    }
}
