// Stand-in for the Samsung Knox SDK (com.samsung.android.knox, not served by any registry), with only the
// members this app calls. Knox policies need an activated licence, and licence activation always fails
// here, so every policy member that the app calls throws SecurityException, as the device does for an
// admin without a licence. What needs no licence works: the API level, the instances and the getters
// that hand out the policy objects.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.accounts.DeviceAccountPolicy;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.browser.BrowserPolicy;
import com.samsung.android.knox.container.BasePasswordPolicy;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.lockscreen.LockscreenOverlay;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.restriction.RoamingPolicy;

public class EnterpriseDeviceManager {
    /** The Knox API level this stand-in device reports. */
    private static final int API_LEVEL = 37;

    public static EnterpriseDeviceManager getInstance(Context context) {
        return new EnterpriseDeviceManager();
    }

    public static EnterpriseDeviceManager getParentInstance(Context context) {
        return new EnterpriseDeviceManager();
    }

    public static int getAPILevel() {
        return API_LEVEL;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return new ApplicationPolicy();
    }

    public ApnSettingsPolicy getApnSettingsPolicy() {
        return new ApnSettingsPolicy();
    }

    public CertificateProvisioning getCertificateProvisioning() {
        return new CertificateProvisioning();
    }

    public EmailAccountPolicy getEmailAccountPolicy() {
        return new EmailAccountPolicy();
    }

    public ExchangeAccountPolicy getExchangeAccountPolicy() {
        return new ExchangeAccountPolicy();
    }

    public DeviceAccountPolicy getDeviceAccountPolicy() {
        return new DeviceAccountPolicy();
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return new RestrictionPolicy();
    }

    public BrowserPolicy getBrowserPolicy() {
        return new BrowserPolicy();
    }

    public VpnPolicy getVpnPolicy() {
        return new VpnPolicy();
    }

    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() {
        return new PhoneRestrictionPolicy();
    }

    public RoamingPolicy getRoamingPolicy() {
        return new RoamingPolicy();
    }

    public LockscreenOverlay getLockscreenOverlay() {
        return new LockscreenOverlay();
    }

    public BasePasswordPolicy getBasePasswordPolicy() {
        return new BasePasswordPolicy();
    }

    public PasswordPolicy getPasswordPolicy() {
        return new PasswordPolicy();
    }

    public DeviceSecurityPolicy getDeviceSecurityPolicy() {
        return new DeviceSecurityPolicy();
    }

    public WifiPolicy getWifiPolicy() {
        return new WifiPolicy();
    }

    public Firewall getFirewall() {
        return new Firewall();
    }

    public LocationPolicy getLocationPolicy() {
        return new LocationPolicy();
    }

    public boolean getAdminRemovable() {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setAdminRemovable(boolean removable) {
        throw new SecurityException("Knox licence not activated");
    }
}
