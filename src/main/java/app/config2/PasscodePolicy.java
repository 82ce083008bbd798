/*
 * Holds a passcode rule set parsed from an XML configuration node and converts it into a
 * PasswordPolicy2. fromXml is the entry point: it reads the known child elements into the fields
 * and into the inherited label, kind and url. toPolicy then maps those fields to quality constants
 * and millisecond values. Any field the XML leaves unset stays 0 or false.
 */
package app.config2;

import android.app.admin.DevicePolicyManager;

import app.common.CommonUtils;
import app.config.AppEntry;
import app.config.PasswordPolicy2;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PasscodePolicy extends AppEntry {

    private int allowedFailedAttempts;
    /**
     * Days, converted to milliseconds in toPolicy.
     */
    private int forceChangePeriod;
    /**
     * Minutes, converted to milliseconds in toPolicy.
     */
    private int lockScreenPeriod;
    private boolean lockWhenNotCompliant;
    private int passcodeContent;
    private int passcodeLength;
    private int uniquePasscodeCount;

    /**
     * Maps the numeric content code to a DevicePolicyManager quality constant. Codes 1 to 5 run
     * from SOMETHING up to COMPLEX, so 3 gives ALPHABETIC, while 0 and any other value give
     * UNSPECIFIED.
     */
    private static int toPasscodeContentFlags(int passcodeContent) {

        switch (passcodeContent) {
            case 1:
                return DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
            case 2:
                return DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
            case 3:
                return DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
            case 4:
                return DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
            case 5:
                return DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
            default:
                return DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
        }
    }

    public static PasscodePolicy fromXml(Node node) {

        PasscodePolicy policy = new PasscodePolicy();
        NodeList children = node.getChildNodes();
        int size = children.getLength();
        for (int i = 0; i < size; i++) {

            Node item = children.item(i);
            // Only element children are read, so whitespace text and comment nodes between them
            // are skipped.
            if (item.getNodeType() != Node.ELEMENT_NODE)
                continue;

            // Element names are matched exactly, including case. Unknown names are ignored, and a
            // repeated element overwrites the earlier value.
            switch (item.getNodeName()) {
                // ConfigUUID, ConfigVersion and ConfigDisplayName go into the inherited label,
                // kind and url setters.
                case "ConfigUUID":
                    policy.setLabel(item.getTextContent());
                    break;

                case "ConfigVersion":
                    // Each integer field passes 0 as the parseIntOrDefault fallback.
                    policy.setKind(CommonUtils.parseIntOrDefault(item.getTextContent(), 0));
                    break;
                case "PasscodeContent":
                    policy.setPasscodeContent(CommonUtils.parseIntOrDefault(item.getTextContent(), 0));
                    break;
                case "AllowedFailedAttempts":
                    policy.setAllowedFailedAttempts(CommonUtils.parseIntOrDefault(item.getTextContent(), 0));
                    break;
                case "LockScreenPeriod":
                    policy.setLockScreenPeriod(CommonUtils.parseIntOrDefault(item.getTextContent(), 0));
                    break;
                case "LockWhenNotCompliant":
                    // Boolean.parseBoolean gives true only for the text "true" in any letter case.
                    // Anything else, including empty text, gives false.
                    policy.setLockWhenNotCompliant(Boolean.parseBoolean(item.getTextContent()));
                    break;
                case "ForceChangePeriod":
                    policy.setForceChangePeriod(CommonUtils.parseIntOrDefault(item.getTextContent(), 0));
                    break;
                case "UniquePasscodeCount":
                    policy.setUniquePasscodeCount(CommonUtils.parseIntOrDefault(item.getTextContent(), 0));
                    break;
                case "PasscodeLength":
                    policy.setPasscodeLength(CommonUtils.parseIntOrDefault(item.getTextContent(), 0));
                    break;
                case "ConfigDisplayName":
                    policy.setUrl(item.getTextContent());
                    break;

            }
        }

        return policy;
    }

    public int getForceChangePeriod() {
        return forceChangePeriod;
    }

    public int getLockScreenPeriod() {
        return lockScreenPeriod;
    }

    public boolean isLockWhenNotCompliant() {
        return lockWhenNotCompliant;
    }

    public int getPasscodeContent() {
        return passcodeContent;
    }

    public int getPasscodeLength() {
        return passcodeLength;
    }

    /**
     * Builds a new PasswordPolicy2 on each call from the current field values.
     */
    public PasswordPolicy2 toPolicy() {
        PasswordPolicy2 policy = new PasswordPolicy2();

        policy.setQuality(toPasscodeContentFlags(this.getPasscodeContent()));
        policy.setMaxFailedAttempts(this.getAllowedFailedAttempts());
        // The lock period is in minutes: 5 becomes 5 * 60 * 1000 = 300000 ms.
        policy.setMaxTimeToLock(this.getLockScreenPeriod() * 60L * 1000L);
        policy.setMinimumLength(this.getPasscodeLength());
        // The force-change period is in days. The long literals make the product a long, which
        // matters because 30 days is 30 * 86400000 = 2592000000 ms, past the int maximum of
        // 2147483647.
        policy.setExpirationTimeout(this.getForceChangePeriod() * 24L * 60L * 60L * 1000L);
        policy.setHistoryLength(this.getUniquePasscodeCount());

        return policy;
    }

    public int getUniquePasscodeCount() {
        return uniquePasscodeCount;
    }

    public void setAllowedFailedAttempts(int allowedFailedAttempts) {
        this.allowedFailedAttempts = allowedFailedAttempts;
    }

    public void setForceChangePeriod(int forceChangePeriod) {
        this.forceChangePeriod = forceChangePeriod;
    }

    public void setLockScreenPeriod(int lockScreenPeriod) {
        this.lockScreenPeriod = lockScreenPeriod;
    }

    public void setLockWhenNotCompliant(boolean lockWhenNotCompliant) {
        this.lockWhenNotCompliant = lockWhenNotCompliant;
    }

    public void setPasscodeContent(int passcodeContent) {
        this.passcodeContent = passcodeContent;
    }

    public void setPasscodeLength(int passcodeLength) {
        this.passcodeLength = passcodeLength;
    }

    public void setUniquePasscodeCount(int uniquePasscodeCount) {
        this.uniquePasscodeCount = uniquePasscodeCount;
    }

    public int getAllowedFailedAttempts() {
        return allowedFailedAttempts;
    }
}
