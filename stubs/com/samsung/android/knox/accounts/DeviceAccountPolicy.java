// Stand-in for the Samsung Knox SDK's DeviceAccountPolicy (not served by any registry): the stand-in
// device keeps no account removal blacklist, so clearing it always succeeds.
package com.samsung.android.knox.accounts;

import java.util.List;

public class DeviceAccountPolicy {
    public boolean clearAccountsFromRemovalBlackList(String type) {
        return true;
    }

    public List<String> removeAccountsFromRemovalBlackList(String type, List<String> accounts) {
        return accounts;
    }
}
