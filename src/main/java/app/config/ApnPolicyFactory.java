/*
 * Picks the APN implementation: a device where DeviceInfo.isKnoxSupported() holds gets the
 * app.knox manager, and on any other device the call throws.
 */
package app.config;

import android.content.Context;

import app.common.DeviceInfo;
import app.knox.ApnManagerImpl;

public final class ApnPolicyFactory {
    public static ApnPolicy createApnPolicy(Context context) throws Exception {
        if (DeviceInfo.isKnoxSupported()) {
            return new ApnManagerImpl(context);
        }
        throw new Exception("APN configurations are not supported on this device");
    }
}
