// Stand-in for the Samsung Knox SDK's PhoneRestrictionPolicy (not served by any registry): keeps the
// emergency-calls-only switch and the incoming call pattern.
package com.samsung.android.knox.restriction;

public class PhoneRestrictionPolicy {
    private boolean emergencyCallOnly;
    private String incomingCallRestriction;

    public boolean setEmergencyCallOnly(boolean enable) {
        emergencyCallOnly = enable;
        return true;
    }

    public boolean getEmergencyCallOnly(boolean allAdmins) {
        return emergencyCallOnly;
    }

    public String getIncomingCallRestriction(boolean allAdmins) {
        return incomingCallRestriction;
    }

    public boolean setIncomingCallRestriction(String pattern) {
        incomingCallRestriction = pattern;
        return true;
    }

    public boolean removeIncomingCallRestriction() {
        incomingCallRestriction = null;
        return true;
    }

    public boolean removeOutgoingCallExceptionPattern() {
        return true;
    }
}
