/*
 * Copies password rules between DevicePolicyManager and a PasswordPolicy2. A profile owner on API
 * 24 and newer targets the parent profile instance, so the rules apply to the parent user. From
 * API 31 this happens only on an organization-owned device with a managed profile. In every other
 * case the calls go to this app's admin on the manager itself.
 */
package app.config;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.welnera.mdm.lib.PolicyAdminReceiver;

public class PasswordPolicyManager implements PasswordPolicyController {

    private final ComponentName adminName;
    private final Context context;
    private final DevicePolicyManager manager;

    public PasswordPolicyManager(Context context) {
        this.context = context;
        this.manager = DevicePolicyUtils.getDevicePolicyManager(context);
        this.adminName = PolicyAdminReceiver.getComponentName(context);
    }

    private PasswordPolicy2 readPasswordPolicy(DevicePolicyManager dpm) {
        PasswordPolicy2 policy = new PasswordPolicy2();
        policy.setQuality(dpm.getPasswordQuality(this.adminName));
        // With quality 0 the other getters are skipped, so the returned policy holds 0 in every
        // other field even if the admin had set them.
        if (policy.getQuality() > 0) {
            policy.setMaxFailedAttempts(dpm.getMaximumFailedPasswordsForWipe(this.adminName));
            policy.setMaxTimeToLock(dpm.getMaximumTimeToLock(this.adminName));
            policy.setMinimumLength(dpm.getPasswordMinimumLength(this.adminName));
            policy.setExpirationTimeout(dpm.getPasswordExpirationTimeout(this.adminName));
            policy.setHistoryLength(dpm.getPasswordHistoryLength(this.adminName));
        }
        return policy;
    }

    /**
     * Below API 31 this is always true; from API 31 it is the result of
     * isOrganizationOwnedDeviceWithManagedProfile.
     */
    private boolean isPasswordPolicySupported(DevicePolicyManager parentProfile) {
        if (Build.VERSION.SDK_INT < 31) {
            return true;
        }
        return parentProfile.isOrganizationOwnedDeviceWithManagedProfile();
    }

    private void writePasswordPolicy(DevicePolicyManager dpm, PasswordPolicy2 policy) {
        dpm.setPasswordQuality(this.adminName, policy.getQuality());
        // The other limits are written only for a quality above 0; with quality 0 they keep
        // whatever the admin had before.
        if (policy.getQuality() > 0) {
            dpm.setMaximumFailedPasswordsForWipe(this.adminName, policy.getMaxFailedAttempts());
            dpm.setMaximumTimeToLock(this.adminName, policy.getMaxTimeToLock());
            dpm.setPasswordMinimumLength(this.adminName, policy.getMinimumLength());
            dpm.setPasswordExpirationTimeout(this.adminName, policy.getExpirationTimeout());
            dpm.setPasswordHistoryLength(this.adminName, policy.getHistoryLength());
        }
    }

    @Override
    public PasswordPolicy2 getPasswordPolicy() {
        if (Build.VERSION.SDK_INT >= 24 && DevicePolicyUtils.isProfileOwner(this.context, this.manager) && isPasswordPolicySupported(this.manager)) {
            // getParentProfileInstance returns a manager whose calls act on the parent user for
            // the same admin component.
            DevicePolicyManager profileParent = this.manager.getParentProfileInstance(this.adminName);
            return readPasswordPolicy(profileParent);
        }
        return readPasswordPolicy(this.manager);
    }

    @Override
    public void setPasswordPolicy(PasswordPolicy2 policy) {
        if (Build.VERSION.SDK_INT >= 24 && DevicePolicyUtils.isProfileOwner(this.context, this.manager) && isPasswordPolicySupported(this.manager)) {
            DevicePolicyManager parentProfile = this.manager.getParentProfileInstance(this.adminName);
            writePasswordPolicy(parentProfile, policy);
        } else {
            writePasswordPolicy(this.manager, policy);
        }
    }

    @Override
    public boolean isPasswordSufficient() {
        // This always asks this.manager, not the parent instance used by the getters and setters
        // above.
        return this.manager.isActivePasswordSufficient();
    }
}
