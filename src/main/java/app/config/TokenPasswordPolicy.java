/*
 * Routes password reset token calls between the platform path in DevicePolicyHelper and the
 * enterprise BasePasswordPolicy, which needs enterprise API level 27. Token state and setup go to
 * the superclass on SDK 26 (O) and up for a device or profile owner, and to the enterprise policy
 * otherwise. resetPassword instead picks the enterprise policy for any non-device-owner once that
 * level is met.
 */
package app.config;

import android.content.Context;
import android.os.Build;

import com.samsung.android.knox.EnterpriseDeviceManager;

public class TokenPasswordPolicy extends DevicePolicyHelper {

    private final EnterpriseDeviceManager enterpriseManager;

    protected TokenPasswordPolicy(final Context context) {
        super(context);

        this.enterpriseManager = EnterpriseDeviceManager.getInstance(context);
    }

    @Override
    public boolean isResetTokenSupported() {
        // True when either path is available.
        return EnterpriseDeviceManager.getAPILevel() >= 27 || super.isResetTokenSupported();
    }

    @Override
    public boolean isResetTokenActive() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                DevicePolicyUtils.isDeviceOrProfileOwner(context, manager)) {

            return super.isResetTokenActive();

        } else if (EnterpriseDeviceManager.getAPILevel() >= 27) {
            return enterpriseManager.getBasePasswordPolicy().isResetPasswordTokenActive(adminName);
        }

        // Neither path is available: this throws rather than returning false.
        throw new SecurityException();
    }

    @Override
    public boolean resetPassword(final String password, final byte[] token) {

        // A profile owner also takes this branch, even on O and up.
        if (EnterpriseDeviceManager.getAPILevel() >= 27 &&
                !DevicePolicyUtils.isDeviceOwner(context, manager)) {

            return enterpriseManager.getBasePasswordPolicy().resetPasswordWithToken(
                    adminName,
                    password,
                    token,
                    0);
        }

        return super.resetPassword(password, token);
    }

    @Override
    public boolean setResetToken(final byte[] token) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                DevicePolicyUtils.isDeviceOrProfileOwner(context, manager)) {

            return super.setResetToken(token);

        } else if (EnterpriseDeviceManager.getAPILevel() >= 27) {

            return enterpriseManager.getBasePasswordPolicy().setResetPasswordToken(adminName, token);
        }

        // Neither path is available, so failure is reported.
        return false;
    }
}
