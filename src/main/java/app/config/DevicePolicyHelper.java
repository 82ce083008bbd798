/*
 * Wraps DevicePolicyManager for password resets, using a reset token on API 26 and newer when this
 * app is device or profile owner. create returns the TokenPasswordPolicy subclass on
 * Knox-supported devices and this base class elsewhere. Subclasses reuse the protected context,
 * manager and admin component set in the constructor. A token stored with setResetToken works with
 * resetPasswordWithToken only after the platform reports it active, which isResetTokenActive
 * checks.
 */
package app.config;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.welnera.mdm.lib.PolicyAdminReceiver;

import app.common.DeviceInfo;

public class DevicePolicyHelper {

    protected final ComponentName adminName;
    protected final Context context;
    protected final DevicePolicyManager manager;

    protected DevicePolicyHelper(Context context) {
        this.context = context;
        this.manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The admin component is built directly from PolicyAdminReceiver.class, and it must name
        // the registered admin receiver for the manager calls to succeed.
        this.adminName = new ComponentName(context, PolicyAdminReceiver.class);
    }

    public static DevicePolicyHelper create(Context context) {
        if (DeviceInfo.isKnoxSupported()) {
            return new TokenPasswordPolicy(context);
        }
        return new DevicePolicyHelper(context);
    }

    public boolean isResetTokenSupported() {
        return Build.VERSION.SDK_INT >= 26 && DevicePolicyUtils.isDeviceOrProfileOwner(this.context, this.manager);
    }

    public boolean isResetTokenActive() {
        // The token methods exist only from API 26, so on older versions this returns false
        // without calling the manager.
        if (Build.VERSION.SDK_INT >= 26) {
            return this.manager.isResetPasswordTokenActive(this.adminName);
        }
        return false;
    }

    /**
     * Uses plain resetPassword below API 26, when neither device nor profile owner, or when the token
     * is null. The token path needs device or profile owner.
     */
    public boolean resetPassword(String password, byte[] resetToken) {
        if (Build.VERSION.SDK_INT < 26 || !DevicePolicyUtils.isDeviceOrProfileOwner(this.context, this.manager) || resetToken == null) {
            // RESET_PASSWORD_REQUIRE_ENTRY stops other admins from changing the password again
            // until the user has entered it.
            return this.manager.resetPassword(password, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
        }
        return this.manager.resetPasswordWithToken(this.adminName, password, resetToken, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
    }

    public boolean setResetToken(byte[] resetToken) {
        if (Build.VERSION.SDK_INT >= 26 && DevicePolicyUtils.isDeviceOrProfileOwner(this.context, this.manager)) {
            // This returns false both below API 26 and without owner status, so a false result
            // does not say which precondition failed.
            return this.manager.setResetPasswordToken(this.adminName, resetToken);
        }
        return false;
    }
}
