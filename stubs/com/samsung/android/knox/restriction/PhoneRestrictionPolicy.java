// Stand-in for the Samsung Knox SDK's PhoneRestrictionPolicy (not served by any registry): its members need an
// activated Knox licence, which the stand-in never grants, so each one refuses with SecurityException.
package com.samsung.android.knox.restriction;

public class PhoneRestrictionPolicy {
    public boolean setEmergencyCallOnly(boolean enable) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean getEmergencyCallOnly(boolean allAdmins) {
        throw new SecurityException("Knox licence not activated");
    }

    public String getIncomingCallRestriction(boolean allAdmins) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setIncomingCallRestriction(String pattern) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean removeIncomingCallRestriction() {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean removeOutgoingCallExceptionPattern() {
        throw new SecurityException("Knox licence not activated");
    }
}
