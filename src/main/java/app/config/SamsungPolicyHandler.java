/*
 * Applies and reports device configuration through the Knox EnterpriseDeviceManager. For the Wi-Fi
 * methods, device or profile owners on recent Android releases hand off to the base
 * ConfigurationManager, and so do device owners clearing the lock screen. getAllProfiles merges
 * the base list with stored Wi-Fi, Exchange, mail, VPN, APN, web filter and app notification
 * entries. Each entry is tagged with a prefixed version string and is mostly kept only when the
 * device still reports the matching item. addWifiProfile installs through installWifiProfile and
 * then saves the entry, while Wi-Fi removal also releases certificates. installWebFilter turns the
 * configured lists into one firewall domain rule and saves the configuration only after the rule
 * and the firewall enable succeed.
 */
package app.config;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.common.CommonUtils;
import app.common.KnoxHelper;
import app.config2.ApnProfile;
import app.config2.ConfigurationStore;
import app.config2.ExchangeAccount2;
import app.config2.ExchangeAccountStore;
import app.config2.CertificateInfo2;
import app.config2.InstalledCertificateStore;
import app.config2.MailConfiguration;
import app.config2.MailConfigurationStore;
import app.config2.RestrictionsConfig;
import app.config2.VpnConfiguration;
import app.config2.WebFilterConfiguration;
import app.config2.WebFilterDao;
import app.config2.WifiConfiguration2;
import app.config2.WifiConfigurationDao;

import com.welnera.mdm.work.ScepServiceWorker;
import com.welnera.mdm.work.WifiConfigurationWorker;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.browser.BrowserPolicy;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.net.apn.ApnSettings;
import com.samsung.android.knox.net.firewall.DomainFilterRule;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import com.samsung.android.knox.net.wifi.WifiAdminProfile;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import lombok.SneakyThrows;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Configuration management specific for Samsung devices.
 */
public class SamsungPolicyHandler extends ConfigurationManager {

    /**
     * Obtained once in the constructor; the Wi-Fi, firewall, account, VPN, APN, restriction,
     * browser and certificate provisioning objects used below are fetched from it on each call.
     */
    private final EnterpriseDeviceManager enterpriseDeviceManager;

    // Hosts which should be always allowed by web filter settings.
    private final String[] alwaysAllowedHosts = {
            "mtalk.google.com"
    };

    /**
     * Passes the context to the base class and gets the Knox manager instance for that same
     * context.
     */
    public SamsungPolicyHandler(Context context) {
        super(context);
        enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
    }

    private List<String> expandDomains(List<String> domains, List<String> ignoredDomains) {
        List<String> result = new ArrayList<>();
        for (String domain : domains) {
            if (domain != null && !ignoredDomains.contains(domain)) {
                if (domain.split("\\.").length == 2) {
                    result.add("*." + domain);
                }
                result.add(domain);
            }
        }
        return result;
    }

    /**
     * Linear scan that is true when any APN reported by the device has the given id; an empty list
     * gives false. getAllProfiles passes the profile's getLastUpdate value as that id.
     */
    private boolean containsApnId(long apnId, List<ApnSettings> apnList) {
        for (ApnSettings apn : apnList) {
            if (apn.id == apnId) {
                return true;
            }
        }
        return false;
    }


    /**
     * Maps the stored security type to a Knox profile security string, ignoring case: "WPA" and
     * "ANY" both become "PSK", "WEP" stays "WEP", and anything else, including null, becomes
     * "NONE".
     */
    private String toSecurityType(String securityType) {
        if ("WPA".equalsIgnoreCase(securityType) || "ANY".equalsIgnoreCase(securityType)) {
            return "PSK";
        } else if ("WEP".equalsIgnoreCase(securityType)) {
            return "WEP";
        } else {
            return "NONE";
        }
    }

    /**
     * Converts the inner authentication name to the Knox phase 2 string. The switch matches
     * case-sensitively, so "MSCHAPv2" becomes "MSCHAPV2", while "mschapv2" falls to the default
     * branch and is rejected.
     */
    private String toPhase2Auth(String secondAuthentication) throws Exception {
        switch (secondAuthentication) {
            case "PAP": {
                return "PAP";
            }
            case "MSCHAP": {
                return "MSCHAP";
            }
            case "MSCHAPv2": {
                return "MSCHAPV2";
            }
            case "GTC": {
                return "GTC";
            }
            default: {
                // Empty or Not set mean no inner authentication
                if (TextUtils.isEmpty(secondAuthentication) || "None".equalsIgnoreCase(secondAuthentication)) {
                    // An empty value, or "None" in any casing, means no inner authentication.
                    return "None";
                }
            }
            // Any other value throws, which aborts installWifiProfile before anything is written
            // to the device.
            throw new Exception(secondAuthentication + " phase 2 authentication is not supported");
        }
    }

    /**
     * Case-insensitive address match against the device account list. Accounts with a null address
     * are skipped, and any exception during the scan is swallowed, so the result is false rather
     * than an error.
     */
    private boolean containsEmailAccount(String emailAddress, Account[] emailAccounts) {
        try {
            for (Account item : emailAccounts) {
                if (item.emailAddress != null && item.emailAddress.equalsIgnoreCase(emailAddress)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            // Ignore exception
        }
        return false;
    }

    /**
     * Looks up the alias in keystore 2 through KnoxHelper and deletes it from that same keystore;
     * a certificate that is not found is left alone.
     */
    private void deleteCertificate(CertificateProvisioning certificateProvisioning, String alias) {
        CertificateInfo certificateInfo = KnoxHelper.findCertificate(certificateProvisioning, 2, alias);
        if (certificateInfo != null)
            certificateProvisioning.deleteCertificateFromKeystore(certificateInfo, 2);
    }


    /**
     * Starts from the base class list and appends the stored entries type by type. Each entry's
     * version is a type prefix plus its label, and entries with an empty label are left out. An
     * entry whose status is 1 (for VPN, whose port is 1) is added with state 2 without asking the
     * device. Other entries are added only if the device still reports the matching account, VPN
     * name or APN.
     */
    @Override
    public List<AppEntry> getAllProfiles() {
        List<AppEntry> configurations = super.getAllProfiles();

        // Shared by the VPN, APN and app notification lookups below.
        ConfigurationStore configurationStore = new ConfigurationStore(context);

        // Wi-Fi entries are added here only from Q on when the app is neither device nor profile
        // owner; the base class lists them in the other cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !DevicePolicyUtils.isDeviceOrProfileOwner(context)) {
            WifiConfigurationDao wifiConfigurationDao = new WifiConfigurationDao(context);

            List<WifiConfiguration2> wifiConfigurationList = wifiConfigurationDao.getAll();

            if (!wifiConfigurationList.isEmpty()) {
                // Read once and reused for every stored entry; a null list means no Wi-Fi entry is
                // reported.
                List<String> networkSSIDList = enterpriseDeviceManager.getWifiPolicy().getNetworkSSIDList();
                if (networkSSIDList != null) {
                    for (WifiConfiguration2 wifiConfiguration2 : wifiConfigurationList) {
                        // Only labelled entries whose SSID is still configured on the device are
                        // reported, and only those get their version set.
                        if (!TextUtils.isEmpty(wifiConfiguration2.getLabel()) && networkSSIDList.contains(wifiConfiguration2.getSsid())) {
                            // For example, label "office" gives version "com.welnera.wifi.office".
                            wifiConfiguration2.setVersion(String.format("%s.%s", "com.welnera.wifi", wifiConfiguration2.getLabel()));
                            configurations.add(wifiConfiguration2);
                        }
                    }
                }
            }
        }

        // Exchange entries are also filtered by kind: an entry of kind -1 is never reported in
        // either branch.
        List<ExchangeAccount2> exchangeAccounts = new ExchangeAccountStore(context).getAll();
        if (!exchangeAccounts.isEmpty()) {
            // With the email provider package installed, entries are checked against its Exchange
            // accounts. Without it, every labelled entry whose kind is not -1 is reported with
            // state 2.
            if (CommonUtils.isPackageInstalled(context, "com.samsung.android.email.provider")) {
                for (ExchangeAccount2 exchangeAccount2 : exchangeAccounts) {
                    // The version is set before the label check. An entry without a label is still
                    // changed, for example to "com.welnera.exchange.null", even though it is not
                    // added.
                    exchangeAccount2.setVersion(String.format("%s.%s", "com.welnera.exchange", exchangeAccount2.getLabel()));
                    if (!TextUtils.isEmpty(exchangeAccount2.getLabel()) && exchangeAccount2.getKind() != -1) {
                        // Fetched inside the loop, so the account list is queried once per
                        // qualifying entry; a null list matches nothing, leaving only status 1
                        // entries reported.
                        Account[] exchangeAccountList = enterpriseDeviceManager.getExchangeAccountPolicy().getAllEASAccounts();
                        if (exchangeAccount2.getStatus() == 1) {
                            exchangeAccount2.setState(2);
                            configurations.add(exchangeAccount2);
                        } else if (exchangeAccountList != null && containsEmailAccount(exchangeAccount2.getEmailAddress(), exchangeAccountList)) {
                            configurations.add(exchangeAccount2);
                        }
                    }
                }
            } else {
                for (ExchangeAccount2 exchangeAccount2 : exchangeAccounts) {
                    exchangeAccount2.setVersion(String.format("%s.%s", "com.welnera.exchange", exchangeAccount2.getLabel()));
                    if (!TextUtils.isEmpty(exchangeAccount2.getLabel()) && exchangeAccount2.getKind() != -1) {
                        exchangeAccount2.setState(2);
                        configurations.add(exchangeAccount2);
                    }
                }
            }
        }

        // Mail entries follow the Exchange rules without the kind check and without the package
        // check.
        List<MailConfiguration> mails = new MailConfigurationStore(context).getAll();
        if (!mails.isEmpty()) {
            for (MailConfiguration mailConfiguration : mails) {
                mailConfiguration.setVersion(String.format("%s.%s", "com.welnera.mail", mailConfiguration.getLabel()));
                if (!TextUtils.isEmpty(mailConfiguration.getLabel())) {
                    Account[] mailAccountList = enterpriseDeviceManager.getEmailAccountPolicy().getAllEmailAccounts();
                    if (mailConfiguration.getStatus() == 1) {
                        mailConfiguration.setState(2);
                        configurations.add(mailConfiguration);
                    } else if (mailAccountList != null && containsEmailAccount(mailConfiguration.getMailAddress(), mailAccountList)) {
                        configurations.add(mailConfiguration);
                    }
                }
            }
        }

        List<VpnConfiguration> vpnConfigurationList = configurationStore.getVpns();
        if (!vpnConfigurationList.isEmpty()) {
            // Fetched once before the loop; when it is null only port 1 entries are reported.
            String[] vpnList = enterpriseDeviceManager.getVpnPolicy().getVpnList();
            for (VpnConfiguration vpnConfiguration : vpnConfigurationList) {
                vpnConfiguration.setVersion(String.format("%s.%s", "com.welnera.vpn", vpnConfiguration.getLabel()));
                if (!TextUtils.isEmpty(vpnConfiguration.getLabel())) {
                    // Here the port value, not a status, selects the forced case; any other port
                    // needs the entry's name in the device VPN list.
                    if (vpnConfiguration.getPort() == 1) {
                        vpnConfiguration.setState(2);
                        configurations.add(vpnConfiguration);
                    } else if (vpnList != null && Arrays.asList(vpnList).contains(vpnConfiguration.getName())) {
                        configurations.add(vpnConfiguration);
                    }
                }
            }
        }

        List<ApnProfile> apnProfiles = configurationStore.getApns();
        if (!apnProfiles.isEmpty()) {
            // Fetched once; an APN entry is kept only when its getLastUpdate value matches an id
            // in this list, and there is no forced case.
            List<ApnSettings> apnSettings = enterpriseDeviceManager.getApnSettingsPolicy().getApnList();

            for (ApnProfile apnProfile : apnProfiles) {
                apnProfile.setVersion(String.format("%s.%s", "com.welnera.apn", apnProfile.getLabel()));
                if (!TextUtils.isEmpty(apnProfile.getLabel()) && containsApnId(apnProfile.getLastUpdate(), apnSettings)) {
                    configurations.add(apnProfile);
                }
            }
        }

        // The web filter and app notification entries use a fixed version with no label and are
        // added whenever a stored record exists.
        WebFilterDao webFilterDao = new WebFilterDao(context);
        AppEntry webFilter = webFilterDao.load();
        if (webFilter != null) {
            webFilter.setVersion("com.welnera.webfilter");
            configurations.add(webFilter);
        }

        AppEntry profileState = configurationStore.getAppNotification();
        if (profileState != null) {
            profileState.setVersion("com.welnera.appnotifications");
            configurations.add(profileState);
        }

        return configurations;
    }


    /**
     * From Android N a device owner uses the base implementation. Otherwise the Knox lock screen
     * overlay string is cleared by passing null, and the stored lock screen info is then cleared
     * as well.
     */
    @Override
    public void clearLockScreenInfo(ConfigurationStore store) {
        DevicePolicyManager dpm = DevicePolicyUtils.getDevicePolicyManager(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && DevicePolicyUtils.isOwnerOfDevice(context, dpm)) {
            super.clearLockScreenInfo(store);
        } else {
            enterpriseDeviceManager.getLockscreenOverlay().changeLockScreenString(null);
            store.clearLockScreenInfo();
        }
    }


    /**
     * Firewall calls need Knox API level 19, the same threshold installWebFilter uses. All domain
     * rules are removed before the firewall is disabled. The stored web filter record is cleared
     * at any API level.
     */
    @Override
    public void onProfileReset() {
        if (EnterpriseDeviceManager.getAPILevel() >= 19) {
            Firewall firewall = enterpriseDeviceManager.getFirewall();
            firewall.removeDomainFilterRules(DomainFilterRule.CLEAR_ALL);
            firewall.enableFirewall(false);
        }
        new WebFilterDao(context).clear();
    }


    /**
     * Owners on Android S or later delegate to the base class. Otherwise the stored entry is
     * removed from the device, and for enterprise entries its CA and user certificates are
     * released when no other configuration still references them. A missing entry returns 1
     * without doing anything.
     */
    @Override
    public int removeWifiProfile(String version, String label, WifiConfigurationDao wifiDao) throws Exception {
        if (DevicePolicyUtils.isDeviceOrProfileOwner(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return super.removeWifiProfile(version, label, wifiDao);
        }

        WifiPolicy wifiPolicy = enterpriseDeviceManager.getWifiPolicy();
        // The label is used as the lookup uuid; no match skips straight to the return.
        WifiConfiguration2 existingConfiguration = wifiDao.findByUuid(label, false);

        if (existingConfiguration != null) {
            try {
                List<String> wifiConfigurationList = wifiPolicy.getNetworkSSIDList();
                // Remove only if there is a correct SSID
                if (wifiConfigurationList != null && !wifiConfigurationList.isEmpty()) {
                    if (wifiConfigurationList.contains(existingConfiguration.getSsid())) {
                        boolean success = wifiPolicy.removeNetworkConfiguration(existingConfiguration.getSsid());
                        // If the device removal fails, the certificates and the database row are
                        // left in place.
                        if (success) {
                            if (existingConfiguration.isEnterprise()) {
                                InstalledCertificateStore certificateStore = new InstalledCertificateStore(context);
                                ConfigurationStore configurationStore = new ConfigurationStore(context);
                                CertificatePolicy certificatePolicy = CertificatePolicyFactory.createCertificatePolicy(context);
                                if (!TextUtils.isEmpty(existingConfiguration.getCaCertificateUuid())) {
                                    CertificateInfo2 caCert = certificateStore.findByUuidAndKeystore(existingConfiguration.getCaCertificateUuid(), 0);
                                    if (caCert != null) {
                                        int certificateCount = configurationStore.countCertificateReferences(caCert);
                                        // Remove certificate from the store
                                        // when it has only one reference. Which
                                        // is current one.
                                        if (certificateCount <= 1) {
                                            // The CA certificate is removed from the certificate
                                            // policy by its decoded bytes before its store record
                                            // is dropped.
                                            certificatePolicy.removeCertificate(Base64.decode(caCert.getEncodedFile(), Base64.DEFAULT));
                                            certificateStore.remove(caCert);
                                        }
                                    }
                                }

                                // Remove user Certificate from keystore in case it already set up
                                if (!TextUtils.isEmpty(existingConfiguration.getUserCertificateUuid())) {
                                    CertificateInfo2 userCert = certificateStore.findByUuidAndKeystore(existingConfiguration.getUserCertificateUuid(), 0);
                                    if (userCert != null) {
                                        int certificateCount = configurationStore.countCertificateReferences(userCert);
                                        // Remove certificate from the store
                                        // when it has only one reference. Which
                                        // is current one.
                                        if (certificateCount <= 1) {
                                            // The user certificate is handled by identifier
                                            // through setCertificateState with state 1 rather than
                                            // by its bytes.
                                            certificatePolicy.setCertificateState(1, userCert.getIdentifier());
                                            certificateStore.remove(userCert);
                                        }
                                    }
                                }
                            }
                            // The row is deleted only after the device removal succeeded and the
                            // certificate cleanup ran.
                            wifiDao.deleteById(existingConfiguration.getDatabaseId());
                        }
                    } else {
                        // The network no longer exists on the device.
                        wifiDao.deleteById(existingConfiguration.getDatabaseId());
                    }
                } else {
                    // A null or empty device list also just drops the stored row.
                    wifiDao.deleteById(existingConfiguration.getDatabaseId());
                }
            } catch (SecurityException securityException) {
                // Unlike in addWifiProfile, the SecurityException is not rethrown; an immediate
                // KPE check is scheduled and the method still returns 1.
                KnoxHelper.scheduleImmediateKpeCheck(context);
            }
        }
        // Returned on every non-throwing path of the Knox branch, whether or not anything was
        // removed.
        return 1;

    }

    /**
     * Owners on Android S or later delegate to the base class. Otherwise every stored entry is
     * removed from the device and the database, and enterprise entries also have their CA and user
     * certificates released. Unlike removeWifiProfile, no reference counts are checked. Any
     * exception stops the loop and is only logged, so the entries after the failing one remain.
     */
    @Override
    public void removeAllWifiProfiles(WifiConfigurationDao wifiConfigurationDao) {
        if (DevicePolicyUtils.isDeviceOrProfileOwner(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            super.removeAllWifiProfiles(wifiConfigurationDao);
            return;
        }
        try {
            WifiPolicy wifiPolicy = enterpriseDeviceManager.getWifiPolicy();

            for (WifiConfiguration2 wifiConfiguration2 : wifiConfigurationDao.getAll()) {
                // The result of the device removal is not checked; the database row is deleted
                // right after it either way.
                wifiPolicy.removeNetworkConfiguration(wifiConfiguration2.getSsid());
                wifiConfigurationDao.deleteById(wifiConfiguration2.getDatabaseId());
                if (wifiConfiguration2.isEnterprise()) {
                    CertificatePolicy certificatePolicy = CertificatePolicyFactory.createCertificatePolicy(context);
                    InstalledCertificateStore certificateStore = new InstalledCertificateStore(context);
                    if (!TextUtils.isEmpty(wifiConfiguration2.getCaCertificateUuid())) {
                        CertificateInfo2 certificateInfo2 = certificateStore.findByUuidAndKeystore(wifiConfiguration2.getCaCertificateUuid(), 0);
                        if (certificateInfo2 != null) {
                            // The CA certificate is removed by its decoded bytes; the user
                            // certificate below is handled by identifier with state 1, as in
                            // removeWifiProfile.
                            certificatePolicy.removeCertificate(Base64.decode(certificateInfo2.getEncodedFile(), Base64.DEFAULT));
                            certificateStore.deleteByUuidAndKeystore(wifiConfiguration2.getCaCertificateUuid(), 0);
                        }
                    }
                    // Remove user Certificate from keystore in case it already set up
                    if (!TextUtils.isEmpty(wifiConfiguration2.getUserCertificateUuid())) {
                        CertificateInfo2 userCert = certificateStore.findByUuidAndKeystore(wifiConfiguration2.getUserCertificateUuid(), 0);
                        if (userCert != null) {
                            certificatePolicy.setCertificateState(1, userCert.getIdentifier());
                            certificateStore.deleteByUuidAndKeystore(wifiConfiguration2.getUserCertificateUuid(), 0);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            // Logs the message, or the class name when the exception has none.
            Log.e("SamsungConfigurationM..", ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
        }
    }


    /**
     * Returns without changes when the stored filter has the same icon URL as the new
     * configuration, so that value acts as the change marker. The registration server host and the
     * always allowed hosts are kept out of all three lists and appended to whichever allow list is
     * used.
     */
    @Override
    public void installWebFilter(WebFilterConfiguration config) throws Exception {
        WebFilterDao webFilterDao = new WebFilterDao(context);
        AppEntry profileState = webFilterDao.load();
        if (profileState != null && profileState.getIconUrl().equals(config.getIconUrl())) {
            return;
        }
        List<String> ignoredDomains = new ArrayList<>();
        Uri serverUrl = Uri.parse(CommonUtils.getRegistrationUrl(context));
        ignoredDomains.add(serverUrl.getHost());
        ignoredDomains.addAll(Arrays.asList(alwaysAllowedHosts));

        if (EnterpriseDeviceManager.getAPILevel() >= 19) {
            // Each list is expanded separately, so a two-label domain gains its wildcard form in
            // whichever list it appears.
            List<String> permittedUrls = expandDomains(config.getPermittedUrls(), ignoredDomains);
            List<String> allowedUrls = expandDomains(config.getWhitelistedUrls(), ignoredDomains);
            List<String> blockedUrls = expandDomains(config.getBlacklistedUrls(), ignoredDomains);

            Firewall firewall = enterpriseDeviceManager.getFirewall();

            // Existing domain rules are cleared first, so the new rule replaces any previous
            // filter rather than adding to it.
            firewall.removeDomainFilterRules(DomainFilterRule.CLEAR_ALL);
            // An allow list blocks every other domain.
            DomainFilterRule rule;
            // A non-empty whitelist blocks "*" and ignores both the blacklist and the permitted
            // list. For example, whitelist ["example.com"] allows "*.example.com", "example.com"
            // and the ignored hosts. Otherwise the blacklist is blocked, with the permitted list
            // plus the ignored hosts as exceptions.
            if (!allowedUrls.isEmpty()) {
                allowedUrls.addAll(ignoredDomains);
                rule = new DomainFilterRule(new AppIdentity("*", null), Collections.singletonList("*"), allowedUrls);
            } else {
                permittedUrls.addAll(ignoredDomains);
                rule = new DomainFilterRule(new AppIdentity("*", null), blockedUrls, permittedUrls);
            }

            // One rule is submitted, so only the first response is checked; any result other than
            // FAILED counts as success.
            FirewallResponse[] response = firewall.addDomainFilterRules(Collections.singletonList(rule));
            boolean success = response[0].getResult() != FirewallResponse.Result.FAILED;

            if (success && !firewall.isFirewallEnabled()) {
                // Enable the firewall so the rules take effect
                response[0] = firewall.enableFirewall(true);
                // The enable response overwrites the same slot, so its message is the one reported
                // if enabling fails.
                success = response[0].getResult() != FirewallResponse.Result.FAILED;
            }

            if (!success) {
                // On failure nothing is saved, so the stored record and its icon URL stay as
                // before and a repeat call with this configuration is not skipped.
                throw new Exception("Failed to add Web filters. Error message: " + response[0].getMessage());
            } else {
                webFilterDao.save(config);
            }
        } else {
            // Below Knox API level 19 the configuration is rejected before any rule is touched.
            throw new Exception("Web Filter configurations are not supported on this device");
        }
    }


    /**
     * Installs only when there is no stored entry, the new kind is higher than the stored one, a
     * renewal is due, or the SSID is missing from the device; otherwise it returns 0 without
     * changes. Returns 2 when installation waits on a SCEP user certificate. A SecurityException
     * first schedules a KPE check and is rethrown unchanged, and other failures are rethrown with
     * the SSID in the message.
     */
    @Override
    public int addWifiProfile(WifiConfiguration2 wifiConfiguration, WifiConfigurationDao wifiDao, String postfix) throws Exception {
        // DPM or PO can bypass this code if OS version is Android 11
        if (DevicePolicyUtils.isDeviceOrProfileOwner(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return super.addWifiProfile(wifiConfiguration, wifiDao, postfix);
        }
        try {
            // The stored entry is found by the new configuration's label, so a changed SSID under
            // the same label counts as an update.
            WifiConfiguration2 existingConfiguration = wifiDao.findByUuid(wifiConfiguration.getLabel(), false);
            WifiPolicy wifiPolicy = enterpriseDeviceManager.getWifiPolicy();

            boolean exists = false;
            // Check whether the network is still configured on the device
            List<String> wifiConfigurationList = wifiPolicy.getNetworkSSIDList();
            if (wifiConfigurationList != null && wifiConfigurationList.contains(wifiConfiguration.getSsid())) {
                exists = true;
            }

            // Check an update is needed
            if (existingConfiguration == null || wifiConfiguration.getKind() > existingConfiguration.getKind() || isRenewalDue(existingConfiguration) || !exists) {
                // If it's an enterprise profile and it requires SCEP to get the user certificate
                if (wifiConfiguration.isEnterprise() && !TextUtils.isEmpty(wifiConfiguration.getUserCertificateUuid())) {
                    CertificateInfo2 certificateInfo = wifiConfiguration.getUserCertificate();
                    if (certificateInfo != null && "SCEP".equals(certificateInfo.getType())) {
                        // Enqueue work to acquire user certificate from SCEP server.
                        CertificateProfile certificateProfile = certificateInfo.toProfile(wifiConfiguration.getLabel(), postfix);
                        ScepServiceWorker.enqueueWithWifiConfig(context, certificateProfile);
                        // Nothing is installed or saved yet; 2 reports that the install is left to
                        // the queued SCEP work.
                        return 2;
                    }
                }
                // The stored SSID is passed so installWifiProfile can remove the old network and
                // release replaced certificates; for example, a stored "Office" with a new
                // "Office-5G" installs "Office-5G" and then removes "Office".
                String ssid = existingConfiguration != null ? existingConfiguration.getSsid() : wifiConfiguration.getSsid();
                installWifiProfile(ssid, wifiConfiguration);
                // Status is reset to 0 and the user password cleared before the entry is written,
                // so the saved row carries no user password.
                wifiConfiguration.setStatus(0);
                wifiConfiguration.setUserPassword(null);
                // Called before the save, with the previous stored entry, which may be null.
                WifiConfigurationWorker.removeReplacedProfiles(context, wifiConfiguration, existingConfiguration);

                // Save a WiFi profile
                if (existingConfiguration != null) {
                    // The stored row's database id is copied so the update targets that row.
                    wifiConfiguration.setDatabaseId(existingConfiguration.getDatabaseId());
                    wifiDao.update2(wifiConfiguration);
                } else {
                    wifiDao.insert(wifiConfiguration);
                }
            }
            return 0;
        } catch (SecurityException securityException) {
            KnoxHelper.scheduleImmediateKpeCheck(context);
            throw securityException;
        } catch (Exception e) {
            // Wraps every other failure, including those from installWifiProfile, in a message
            // naming the SSID.
            throw new Exception(String.format("Failed to add WiFi configuration: \"%s\". Error message: %s", wifiConfiguration.getSsid(), e.getMessage()));
        }
    }


    /**
     * Applies the base restrictions first, then the Knox-only ones. Most settings are only
     * switched off when disallowed (fraud warnings only switched on), and none of these is
     * switched back when allowed. Factory reset is the exception and is set to the configured
     * value each time. Any exception is logged and skips the remaining Knox settings.
     */
    @Override
    public void applyRestrictions(RestrictionsConfig restrictions) {
        super.applyRestrictions(restrictions);
        try {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            // Voice assistant control is applied only when KnoxHelper reports API level 6 or
            // higher.
            if (!restrictions.isAllowVoiceAssistant() && KnoxHelper.isApiAtLeast(6)) {
                restrictionPolicy.allowSVoice(false);
            }
            if (!restrictions.isAllowGoogleCrashReport()) {
                restrictionPolicy.allowGoogleCrashReport(false);
            }

            // Factory reset
            restrictionPolicy.allowFactoryReset(restrictions.isAllowFactoryReset());

            // Block incoming calls
            if (!restrictions.isAllowIncomingCalls()) {
                // The pattern ".*" matches every number, so all incoming calls are restricted.
                enterpriseDeviceManager.getPhoneRestrictionPolicy().setIncomingCallRestriction(".*");
            }

            // Browser settings
            BrowserPolicy browserPolicy = enterpriseDeviceManager.getBrowserPolicy();
            // Disable auto fill setting
            if (!restrictions.isAllowBrowserAutofill()) {
                browserPolicy.setAutoFillSetting(false);
            }
            if (!restrictions.isAllowBrowserAutofill()) {
                browserPolicy.setAutoFillSetting(false);
            }
            if (!restrictions.isAllowBrowserJavaScript()) {
                browserPolicy.setJavaScriptSetting(false);
            }
            if (restrictions.isForceBrowserFraudWarning()) {
                browserPolicy.setForceFraudWarningSetting(true);
            }
            if (!restrictions.isAllowBrowserPopups()) {
                browserPolicy.setPopupsSetting(false);
            }
            if (!restrictions.isAcceptBrowserCookies()) {
                browserPolicy.setCookiesSetting(false);
            }

        } catch (Exception e) {
            Log.e("SamsungConfigurationM..", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    @Override
    @SneakyThrows
    public void installWifiProfile(String recentSsid, WifiConfiguration2 wifiConfiguration) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        if (DevicePolicyUtils.isDeviceOrProfileOwner(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            super.installWifiProfile(recentSsid, wifiConfiguration);
            return;
        }
        WifiPolicy wifiPolicy = enterpriseDeviceManager.getWifiPolicy();

        // Certificate ids of the profile stored under the previous SSID are captured before it is
        // overwritten, for the cleanup at the end.
        WifiAdminProfile existingProfile = wifiPolicy.getWifiProfile(recentSsid);
        String existingUserCertId = existingProfile != null ? existingProfile.clientCertification : null;
        String existingCaCertId = existingProfile != null ? existingProfile.caCertificate : null;

        WifiAdminProfile profile = new WifiAdminProfile();
        profile.ssid = wifiConfiguration.getSsid();

        if (wifiConfiguration.isEnterprise()) {
            // Phase 2 is set only when inner authentication is given, and an unsupported value
            // throws before anything reaches the device.
            profile.security = wifiConfiguration.getEapType();
            profile.userIdentity = wifiConfiguration.getUserName();
            profile.password = wifiConfiguration.getUserPassword();
            if (!TextUtils.isEmpty(wifiConfiguration.getInnerAuthentication())) {
                profile.phase2 = toPhase2Auth(wifiConfiguration.getInnerAuthentication());
            }
            CertificatePolicy certificatePolicy = CertificatePolicyFactory.createCertificatePolicy(context);
            if (!TextUtils.isEmpty(wifiConfiguration.getCaCertificateUuid())) {
                CertificateInfo2 caCertificate = wifiConfiguration.getCaCertificate();
                if (caCertificate != null) {
                    // The CA certificate is only checked, not installed here; when it is present
                    // its identifier becomes the profile's CA reference.
                    if (!certificatePolicy.hasCertificate(Base64.decode(caCertificate.getEncodedFile(), Base64.DEFAULT))) {
                        throw new Exception("Failed to install certificate: '" + caCertificate.getName() + "'");
                    }
                    profile.caCertificate = caCertificate.getIdentifier();
                }
            }

            if (!TextUtils.isEmpty(wifiConfiguration.getUserCertificateUuid())) {
                CertificateInfo2 userCertificate = wifiConfiguration.getUserCertificate();
                if (userCertificate != null) {
                    // The user certificate is installed with type 1 and its own password; a failed
                    // install throws before the profile is set.
                    if (!certificatePolicy.installCertificate(1, Base64.decode(userCertificate.getEncodedFile(), Base64.DEFAULT),
                            userCertificate.getIdentifier(), userCertificate.getPassword())) {
                        throw new Exception("Failed to install certificate: '" + userCertificate.getName() + "'");
                    }
                    profile.clientCertification = userCertificate.getIdentifier();
                    // Fall back to the certificate's NT principal name as EAP identity
                    if ("SCEP".equals(userCertificate.getType()) && TextUtils.isEmpty(profile.userIdentity)) {
                        // An absent or empty name leaves the identity empty.
                        String ntUserPrincipalName = userCertificate.getSubjectAltNames().get("ntPrincipalName");
                        if (!TextUtils.isEmpty(ntUserPrincipalName)) {
                            profile.userIdentity = ntUserPrincipalName;
                        }
                    }
                }
            }

        } else {
            // Non-enterprise networks use only the pre-shared key and the mapped security type.
            profile.psk = wifiConfiguration.getPassword();
            profile.security = toSecurityType(wifiConfiguration.getSecurityType());
        }

        boolean success;
        try {
            // A false result becomes an Exception that the catch below rethrows with the message
            // "Unknown Error".
            success = wifiPolicy.setWifiProfile(profile);

            if (!success) {
                throw new Exception("Unknown Error");
            }

            // SSID has been changed. Existing WiFi profile must be deleted.
            if (!recentSsid.equals(wifiConfiguration.getSsid())) {
                // Removal is attempted only when the old SSID is still configured on the device.
                List<String> networkSSIDList = wifiPolicy.getNetworkSSIDList();
                if (networkSSIDList != null && networkSSIDList.contains(recentSsid)) {
                    wifiPolicy.removeNetworkConfiguration(recentSsid);
                }
            }

            // Remove certificates of the replaced profile which are no longer used
            if (existingProfile != null) {
                CertificateProvisioning certificateProvisioning = enterpriseDeviceManager.getCertificateProvisioning();
                // A certificate is deleted when the new profile references a different id or none.
                // For example, old client certificate "A" with new "B" deletes "A", while keeping
                // "A" deletes nothing.
                if (existingUserCertId != null && !existingUserCertId.equals(profile.clientCertification)) {
                    deleteCertificate(certificateProvisioning, existingUserCertId);
                }
                if (existingCaCertId != null && !existingCaCertId.equals(profile.caCertificate)) {
                    deleteCertificate(certificateProvisioning, existingCaCertId);
                }
            }
        } catch (Throwable throwable) {
            // Every failure from the set, removal or cleanup, including unchecked ones, is
            // rethrown as a plain Exception that carries only the message.
            throw new Exception(throwable.getMessage());
        }
    }

}
