/*
 * Returns the platform certificate installer when this app is device or profile owner. Otherwise
 * it returns the app.knox manager when Knox is supported and KnoxHelper.isBelowLatestApi() holds.
 * In every other case it throws, with a message that names only Device Owner Mode.
 */
package app.config;

import android.content.Context;

import app.common.DeviceInfo;
import app.common.KnoxHelper;
import app.knox.CertificateManagerImpl;

public final class CertificatePolicyFactory {
    public static CertificatePolicy createCertificatePolicy(Context context) throws Exception {
        if (DevicePolicyUtils.isDeviceOrProfileOwner(context)) {
            return new CertificateInstaller(context);
        }
        if (DeviceInfo.isKnoxSupported() && KnoxHelper.isBelowLatestApi()) {
            return new CertificateManagerImpl(context);
        }
        throw new Exception("Device Owner Mode is required for Certificate management");
    }
}
