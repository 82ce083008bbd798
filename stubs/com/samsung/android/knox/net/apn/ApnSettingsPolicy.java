// Stand-in for the Samsung Knox SDK's ApnSettingsPolicy (not served by any registry): keeps the access
// points the app writes; the first one kept is the preferred one. A fresh device has none.
package com.samsung.android.knox.net.apn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApnSettingsPolicy {
    private final Map<Long, ApnSettings> apns = new LinkedHashMap<>();
    private long nextId = 1;

    /** An APN without an id is added under a new id; one with a known id replaces that APN. */
    public boolean updateApnSettings(ApnSettings apn) {
        if (apn.id <= 0) {
            apn.id = nextId++;
        }
        apns.put(apn.id, apn);
        return true;
    }

    public ApnSettings getApnSettings(long apnId) {
        return apns.get(apnId);
    }

    public ApnSettings getPreferredApnSettings() {
        return apns.isEmpty() ? null : apns.values().iterator().next();
    }

    public List<ApnSettings> getApnList() {
        return new ArrayList<>(apns.values());
    }
}
