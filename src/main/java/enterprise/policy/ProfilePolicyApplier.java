package enterprise.policy;

import app.config2.RestrictionsConfig;

import android.content.ComponentName;
import android.content.Context;

import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.velnenor.enterprise.DevicePolicies;
import com.velnenor.enterprise.support.EnterpriseSupport;

/**
 * Applies a RestrictionsConfig through the vendor DevicePolicies, each setting only where the device
 * supports its feature. Each allow flag is inverted: true clears the restriction, false sets it.
 */
public class ProfilePolicyApplier {
    private final Context context;
    private final ComponentName adminComponent;

    public ProfilePolicyApplier(Context context) {
        this.context = context;
        this.adminComponent = PolicyAdminReceiver.getComponentName(context);
    }

    /**
     * A null argument means "apply defaults", and a fresh RestrictionsConfig supplies them.
     */
    public void applyPolicy(RestrictionsConfig restrictions) {
        if (restrictions == null) {
            restrictions = new RestrictionsConfig();
        }
        DevicePolicies devicePolicies = new DevicePolicies(this.context);
        if (EnterpriseSupport.isFeatureSupported(this.context, EnterpriseSupport.Feature.DISABLE_FACTORY_RESET)) {
            devicePolicies.setFactoryResetDisabled(this.adminComponent, !restrictions.isAllowFactoryReset());
        }
        if (EnterpriseSupport.isFeatureSupported(this.context, EnterpriseSupport.Feature.DISABLE_USB_DEBUGGING)) {
            devicePolicies.setUsbDebuggingDisabled(this.adminComponent, !restrictions.isAllowDebugMode());
        }
        if (EnterpriseSupport.isFeatureSupported(this.context, EnterpriseSupport.Feature.DISABLE_NON_MARKET_APPS)) {
            devicePolicies.setNonMarketAppsDisabled(this.adminComponent, !restrictions.isAllowNonStoreInstallation());
        }
        if (EnterpriseSupport.isFeatureSupported(this.context, EnterpriseSupport.Feature.DISABLE_SCREENSHOT)) {
            devicePolicies.setScreenshotDisabled(this.adminComponent, !restrictions.isAllowScreenCapture());
        }
        if (EnterpriseSupport.isFeatureSupported(this.context, EnterpriseSupport.Feature.DISABLE_DATA_ROAMING)) {
            devicePolicies.setDataRoamingDisabled(this.adminComponent, !restrictions.isAllowDataRoamingActivation());
        }
        if (EnterpriseSupport.isFeatureSupported(this.context, EnterpriseSupport.Feature.DISABLE_ROAMING_AUTO_SYNC)) {
            devicePolicies.setAutoSyncWhenRoamingDisabled(this.adminComponent, !restrictions.isAllowAutomaticSyncWhileRoaming());
        }
    }

    public void applyDefaults() {
        applyPolicy(null);
    }
}
