// Stand-in for the Samsung Knox SDK's DeviceAccountPolicy (not served by any registry): its members need an
// activated Knox licence, which the stand-in never grants, so each one refuses with SecurityException.
package com.samsung.android.knox.accounts;

import java.util.List;

public class DeviceAccountPolicy {
    public boolean clearAccountsFromRemovalBlackList(String type) {
        throw new SecurityException("Knox licence not activated");
    }

    public List<String> removeAccountsFromRemovalBlackList(String type, List<String> accounts) {
        throw new SecurityException("Knox licence not activated");
    }
}
