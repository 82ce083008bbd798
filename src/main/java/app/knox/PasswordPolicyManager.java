/*
 * Reads and writes device password rules through the Knox BasePasswordPolicy, always on behalf of
 * the app's device admin component. The policy object and the component are both fetched once in
 * the constructor and used by every method. Quality acts as a gate: the other five limits are read
 * or written only when quality is above 0.
 */
package app.knox;

import app.config.PasswordPolicy2;
import app.config.PasswordPolicyController;

import android.content.ComponentName;
import android.content.Context;

import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.container.BasePasswordPolicy;

public class PasswordPolicyManager implements PasswordPolicyController {
    private final ComponentName adminComponent;
    private final BasePasswordPolicy passwordPolicy;

    public PasswordPolicyManager(Context context) {
        EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
        this.passwordPolicy = enterpriseDeviceManager.getBasePasswordPolicy();
        this.adminComponent = PolicyAdminReceiver.getComponentName(context);
    }

    @Override
    public PasswordPolicy2 getPasswordPolicy() {
        var passwordPolicy = new PasswordPolicy2();
        passwordPolicy.setQuality(this.passwordPolicy.getPasswordQuality(this.adminComponent));
        if (passwordPolicy.getQuality() > 0) {
            passwordPolicy.setMaxFailedAttempts(this.passwordPolicy.getMaximumFailedPasswordsForWipe(adminComponent));
            passwordPolicy.setMaxTimeToLock(this.passwordPolicy.getMaximumTimeToLock(adminComponent));
            passwordPolicy.setMinimumLength(this.passwordPolicy.getPasswordMinimumLength(adminComponent));
            passwordPolicy.setExpirationTimeout(this.passwordPolicy.getPasswordExpirationTimeout(adminComponent));
            passwordPolicy.setHistoryLength(this.passwordPolicy.getPasswordHistoryLength(adminComponent));
        }
        return passwordPolicy;
    }

    @Override
    public void setPasswordPolicy(PasswordPolicy2 passwordPolicy) {
        this.passwordPolicy.setPasswordQuality(this.adminComponent, passwordPolicy.getQuality());
        if (passwordPolicy.getQuality() > 0) {
            this.passwordPolicy.setMaximumFailedPasswordsForWipe(this.adminComponent, passwordPolicy.getMaxFailedAttempts());
            this.passwordPolicy.setMaximumTimeToLock(this.adminComponent, passwordPolicy.getMaxTimeToLock());
            this.passwordPolicy.setPasswordMinimumLength(this.adminComponent, passwordPolicy.getMinimumLength());
            this.passwordPolicy.setPasswordExpirationTimeout(this.adminComponent, passwordPolicy.getExpirationTimeout());
            this.passwordPolicy.setPasswordHistoryLength(this.adminComponent, passwordPolicy.getHistoryLength());
        }
    }

    @Override
    public boolean isPasswordSufficient() {
        return this.passwordPolicy.isActivePasswordSufficient();
    }
}
