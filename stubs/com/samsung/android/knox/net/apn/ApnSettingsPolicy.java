// Stand-in for the Samsung Knox SDK's ApnSettingsPolicy (not served by any registry): its members need an
// activated Knox licence, which the stand-in never grants, so each one refuses with SecurityException.
package com.samsung.android.knox.net.apn;

import java.util.List;

public class ApnSettingsPolicy {
    public boolean updateApnSettings(ApnSettings apn) {
        throw new SecurityException("Knox licence not activated");
    }

    public ApnSettings getApnSettings(long apnId) {
        throw new SecurityException("Knox licence not activated");
    }

    public ApnSettings getPreferredApnSettings() {
        throw new SecurityException("Knox licence not activated");
    }

    public List<ApnSettings> getApnList() {
        throw new SecurityException("Knox licence not activated");
    }
}
