/*
 * Returns a mail manager: the app.knox one when DeviceInfo.isKnoxSupported() holds, checked first,
 * or else the enterprise.policy one when DeviceInfo.isSonyDevice() holds. Any other device makes
 * the call throw.
 */
package app.config;

import android.content.Context;

import app.common.DeviceInfo;
import app.knox.EmailAccountManager;
import enterprise.policy.MailAccountManager;

public final class EmailPolicyFactory {
    public static MailPolicy createMailPolicy(Context context) throws Exception {
        if (DeviceInfo.isKnoxSupported()) {
            return new EmailAccountManager(context);
        }
        if (DeviceInfo.isSonyDevice()) {
            return new MailAccountManager(context);
        }
        throw new Exception("Mail configurations are not supported on this device");
    }
}
