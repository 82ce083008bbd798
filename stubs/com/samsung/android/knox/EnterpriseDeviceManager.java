// Stand-in for the Samsung Knox SDK (com.samsung.android.knox, not served by any registry): one device per
// app process (application context) whose policy objects keep what the app sets, with only the members
// this app calls.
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

    private static EnterpriseDeviceManager device;

    private final ApplicationPolicy applicationPolicy = new ApplicationPolicy();
    private final ApnSettingsPolicy apnSettingsPolicy = new ApnSettingsPolicy();
    private final CertificateProvisioning certificateProvisioning = new CertificateProvisioning();
    private final EmailAccountPolicy emailAccountPolicy;
    private final ExchangeAccountPolicy exchangeAccountPolicy;
    private final DeviceAccountPolicy deviceAccountPolicy = new DeviceAccountPolicy();
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private final BrowserPolicy browserPolicy = new BrowserPolicy();
    private final VpnPolicy vpnPolicy = new VpnPolicy();
    private final PhoneRestrictionPolicy phoneRestrictionPolicy = new PhoneRestrictionPolicy();
    private final RoamingPolicy roamingPolicy = new RoamingPolicy();
    private final LockscreenOverlay lockscreenOverlay = new LockscreenOverlay();
    private final BasePasswordPolicy basePasswordPolicy = new BasePasswordPolicy();
    private final PasswordPolicy passwordPolicy = new PasswordPolicy();
    private final DeviceSecurityPolicy deviceSecurityPolicy = new DeviceSecurityPolicy();
    private final WifiPolicy wifiPolicy = new WifiPolicy();
    private final Firewall firewall = new Firewall();
    private final LocationPolicy locationPolicy = new LocationPolicy();
    private final Context context;
    private boolean adminRemovable = true;

    private EnterpriseDeviceManager(Context context) {
        this.context = context;
        emailAccountPolicy = new EmailAccountPolicy(context);
        exchangeAccountPolicy = new ExchangeAccountPolicy(context);
    }

    public static synchronized EnterpriseDeviceManager getInstance(Context context) {
        if (device == null || device.context != context.getApplicationContext()) {
            device = new EnterpriseDeviceManager(context.getApplicationContext());
        }
        return device;
    }

    /** The stand-in device has one set of policies, so the parent instance is the same. */
    public static EnterpriseDeviceManager getParentInstance(Context context) {
        return getInstance(context);
    }

    public static int getAPILevel() {
        return API_LEVEL;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    public ApnSettingsPolicy getApnSettingsPolicy() {
        return apnSettingsPolicy;
    }

    public CertificateProvisioning getCertificateProvisioning() {
        return certificateProvisioning;
    }

    public EmailAccountPolicy getEmailAccountPolicy() {
        return emailAccountPolicy;
    }

    public ExchangeAccountPolicy getExchangeAccountPolicy() {
        return exchangeAccountPolicy;
    }

    public DeviceAccountPolicy getDeviceAccountPolicy() {
        return deviceAccountPolicy;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }

    public BrowserPolicy getBrowserPolicy() {
        return browserPolicy;
    }

    public VpnPolicy getVpnPolicy() {
        return vpnPolicy;
    }

    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() {
        return phoneRestrictionPolicy;
    }

    public RoamingPolicy getRoamingPolicy() {
        return roamingPolicy;
    }

    public LockscreenOverlay getLockscreenOverlay() {
        return lockscreenOverlay;
    }

    public BasePasswordPolicy getBasePasswordPolicy() {
        return basePasswordPolicy;
    }

    public PasswordPolicy getPasswordPolicy() {
        return passwordPolicy;
    }

    public DeviceSecurityPolicy getDeviceSecurityPolicy() {
        return deviceSecurityPolicy;
    }

    public WifiPolicy getWifiPolicy() {
        return wifiPolicy;
    }

    public Firewall getFirewall() {
        return firewall;
    }

    public LocationPolicy getLocationPolicy() {
        return locationPolicy;
    }

    public boolean getAdminRemovable() {
        return adminRemovable;
    }

    public boolean setAdminRemovable(boolean removable) {
        adminRemovable = removable;
        return true;
    }
}
