/*
 * Applies restriction settings from a RestrictionsConfig through the Knox policy objects, choosing
 * which settings to push from the app's management role on the device: device owner, profile owner
 * of an organization-owned device, or plain device admin. applyPolicy and resetRestrictions are
 * the entry points, and both do nothing inside a work profile. applyPolicyToDevice always sends a
 * shared set through applyCommonPolicies, then adds further groups depending on the role and the
 * API level. resetRestrictions puts every managed setting back to its permissive value.
 */
package app.knox;

import app.config.DevicePolicyUtils;

import app.config2.RestrictionsConfig;

import app.common.KnoxHelper;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.browser.BrowserPolicy;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.restriction.RoamingPolicy;

public class KnoxRestrictionsManager {
    private final Context context;
    private final ComponentName adminComponent;
    private final EnterpriseDeviceManager enterpriseManager;

    public KnoxRestrictionsManager(Context context) {
        this.context = context;
        this.adminComponent = PolicyAdminReceiver.getComponentName(context);
        this.enterpriseManager = EnterpriseDeviceManager.getInstance(context);
    }

    /**
     * Works out the role once, then applies policy groups in layers. Device owner and plain admin
     * both get factory-reset and browser settings, but only a plain admin gets camera, screenshot,
     * VPN and outgoing-call settings.
     */
    private void applyPolicyToDevice(RestrictionsConfig restrictions) {
        DevicePolicyManager devicePolicy = DevicePolicyUtils.getDevicePolicyManager(context);
        boolean isDeviceOwner = DevicePolicyUtils.isDeviceOwner(context, devicePolicy);
        // True only on API 30 and above, when this app is profile owner and the device is
        // organization-owned with a managed profile.
        boolean isOrgOwned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && DevicePolicyUtils.isProfileOwner(context, devicePolicy)
                && devicePolicy.isOrganizationOwnedDeviceWithManagedProfile();
        // A plain admin means an active admin that is neither device owner nor org-owned profile
        // owner, so at most one of isDeviceAdmin and isDeviceOwner is true.
        boolean isDeviceAdmin = devicePolicy.isAdminActive(adminComponent) && !isDeviceOwner && !isOrgOwned;

        // On an org-owned device at API 33 and above, the common policies go to the parent
        // instance instead of the profile's own manager.
        if (isOrgOwned && KnoxHelper.isApiAtLeast(Build.VERSION_CODES.TIRAMISU)) {
            applyCommonPolicies(EnterpriseDeviceManager.getParentInstance(context), restrictions);
        } else {
            applyCommonPolicies(enterpriseManager, restrictions);
        }

        if (isDeviceAdmin || isDeviceOwner) {
            RestrictionPolicy restrictionPolicy = enterpriseManager.getRestrictionPolicy();
            restrictionPolicy.allowFactoryReset(restrictions.isAllowFactoryReset());

            BrowserPolicy browserPolicy = enterpriseManager.getBrowserPolicy();
            browserPolicy.setAutoFillSetting(restrictions.isAllowBrowserAutofill());
            browserPolicy.setJavaScriptSetting(restrictions.isAllowBrowserJavaScript());
            browserPolicy.setForceFraudWarningSetting(restrictions.isForceBrowserFraudWarning());
            browserPolicy.setPopupsSetting(restrictions.isAllowBrowserPopups());
            browserPolicy.setCookiesSetting(restrictions.isAcceptBrowserCookies());
        }

        if (isDeviceAdmin) {
            RestrictionPolicy restrictionPolicy = enterpriseManager.getRestrictionPolicy();
            restrictionPolicy.allowDeveloperMode(restrictions.isAllowDebugMode());
            restrictionPolicy.setAllowNonMarketApps(restrictions.isAllowNonStoreInstallation());
            restrictionPolicy.setScreenCapture(restrictions.isAllowScreenCapture());
            restrictionPolicy.setCameraState(restrictions.isAllowCamera());

            VpnPolicy vpnPolicy = enterpriseManager.getVpnPolicy();
            vpnPolicy.allowUserAddProfiles(restrictions.isAllowVpnCreation());

            PhoneRestrictionPolicy phoneRestrictionPolicy = enterpriseManager.getPhoneRestrictionPolicy();
            // Emergency-only mode is the inverse of the config flag, so allowing outgoing calls
            // turns it off.
            phoneRestrictionPolicy.setEmergencyCallOnly(!restrictions.isAllowOutgoingCalls());
        }

        // Wallpaper and roaming settings are applied for every role below API 24, and from API 24
        // on only for a plain admin.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || isDeviceAdmin) {
            RestrictionPolicy restrictionPolicy = enterpriseManager.getRestrictionPolicy();
            restrictionPolicy.allowWallpaperChange(restrictions.isAllowWallpaperModification());

            RoamingPolicy roamingPolicy = enterpriseManager.getRoamingPolicy();
            roamingPolicy.setRoamingData(restrictions.isAllowDataRoamingActivation());
            roamingPolicy.setRoamingSync(restrictions.isAllowAutomaticSyncWhileRoaming());
        }
    }

    /**
     * Takes the manager as a parameter because it may be the parent instance rather than the
     * field, so every call here must use the parameter and not the field of the same name.
     */
    private void applyCommonPolicies(EnterpriseDeviceManager enterpriseManager, RestrictionsConfig restrictions) {
        RestrictionPolicy restrictionPolicy = enterpriseManager.getRestrictionPolicy();

        // The S Voice switch is only sent below API 31.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            restrictionPolicy.allowSVoice(restrictions.isAllowVoiceAssistant());
        }

        restrictionPolicy.allowGoogleCrashReport(restrictions.isAllowGoogleCrashReport());
        restrictionPolicy.allowOTAUpgrade(restrictions.isAllowSystemUpdate());

        PhoneRestrictionPolicy phoneRestrictionPolicy = enterpriseManager.getPhoneRestrictionPolicy();

        // An empty current incoming-call pattern means calls are not restricted, so the code acts
        // only when that state differs from the config. For example, with no pattern and calls
        // allowed, both sides are true and nothing is called; with no pattern and calls
        // disallowed, the pattern ".*" is set, which as a regular expression matches every number.
        if (TextUtils.isEmpty(phoneRestrictionPolicy.getIncomingCallRestriction(false)) != restrictions.isAllowIncomingCalls()) {
            if (restrictions.isAllowIncomingCalls()) {
                phoneRestrictionPolicy.removeIncomingCallRestriction();
            } else {
                phoneRestrictionPolicy.setIncomingCallRestriction(".*");
            }
        }
    }

    public void applyPolicy(RestrictionsConfig restrictions) {
        if (!DevicePolicyUtils.isWorkProfile(context)) {
            applyPolicyToDevice(restrictions);
        }
    }

    /**
     * Ignores the role and resets every group that applyPolicyToDevice can set, plus Wi-Fi and
     * outgoing-call exception patterns. All calls share one try block, so if any one fails, the
     * rest are skipped and the error is only logged.
     */
    public void resetRestrictions() {
        if (!DevicePolicyUtils.isWorkProfile(context)) {
            try {
                RestrictionPolicy restrictionPolicy = enterpriseManager.getRestrictionPolicy();
                RoamingPolicy roamingPolicy = enterpriseManager.getRoamingPolicy();
                PhoneRestrictionPolicy phoneRestrictionPolicy = enterpriseManager.getPhoneRestrictionPolicy();
                VpnPolicy vpnPolicy = enterpriseManager.getVpnPolicy();

                vpnPolicy.allowUserAddProfiles(true);
                phoneRestrictionPolicy.setEmergencyCallOnly(false);
                phoneRestrictionPolicy.removeIncomingCallRestriction();

                phoneRestrictionPolicy.removeOutgoingCallExceptionPattern();

                roamingPolicy.setRoamingData(true);
                roamingPolicy.setRoamingSync(true);

                restrictionPolicy.allowDeveloperMode(true);
                restrictionPolicy.allowFactoryReset(true);
                restrictionPolicy.setAllowNonMarketApps(true);
                restrictionPolicy.setScreenCapture(true);
                restrictionPolicy.setCameraState(true);
                restrictionPolicy.allowWiFi(true);
                restrictionPolicy.allowWallpaperChange(true);
                restrictionPolicy.allowGoogleCrashReport(true);
                restrictionPolicy.allowOTAUpgrade(true);
                restrictionPolicy.allowSVoice(true);


                BrowserPolicy browserPolicy = enterpriseManager.getBrowserPolicy();
                browserPolicy.setAutoFillSetting(true);
                browserPolicy.setJavaScriptSetting(true);
                browserPolicy.setForceFraudWarningSetting(false);
                browserPolicy.setPopupsSetting(true);
                browserPolicy.setCookiesSetting(true);
            } catch (Exception ex) {
                // Falls back to the exception class name when there is no message, so the log line
                // is never empty.
                Log.e("KnoxRestrictionsManager", ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
            }
        }
    }
}
