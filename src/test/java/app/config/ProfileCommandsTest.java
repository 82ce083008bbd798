package app.config;

import static com.welnera.mdm.TestScreens.validateNetwork;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserManager;
import android.util.Base64;

import app.config2.AppSettingsStore;
import app.config2.CertificateInfo2;
import app.config2.ConfigurationStore;
import app.config2.ExchangeAccountStore;
import app.config2.InstalledCertificateStore;
import app.config2.MailConfigurationStore;
import app.config2.WebFilterDao;
import app.config2.WifiConfigurationDao;

import com.welnera.mdm.ProcessSingletons;
import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.work.ServerCommandTestBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The server's InstallProfile and RemoveProfile commands, fetched and run by ServerCommandWorker on an
 * enrolled device owner; on a Samsung device without a Knox licence, Knox refuses them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProfileCommandsTest.ShadowPolicyManager.class)
public class ProfileCommandsTest extends ServerCommandTestBase {

    /**
     * Robolectric's DevicePolicyManager, keeping the CA certificates installed through it and taking
     * null restrictions (which clear an app's restrictions on a device) as the shadow cannot.
     */
    @Implements(DevicePolicyManager.class)
    public static class ShadowPolicyManager extends ShadowDevicePolicyManager {
        static final List<String> caCerts = new ArrayList<>();

        @Implementation
        protected boolean installCaCert(ComponentName admin, byte[] certBuffer) {
            return caCerts.add(Base64.encodeToString(certBuffer, Base64.NO_WRAP));
        }

        @Implementation
        protected void uninstallCaCert(ComponentName admin, byte[] certBuffer) {
            caCerts.remove(Base64.encodeToString(certBuffer, Base64.NO_WRAP));
        }

        @Implementation
        protected void setApplicationRestrictions(ComponentName admin, String packageName, Bundle settings) {
            super.setApplicationRestrictions(admin, packageName, settings == null ? new Bundle() : settings);
        }
    }

    private static final String APP = "com.example.field";

    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void enrolAsDeviceOwner() throws Exception {
        ProcessSingletons.reset();
        admin = PolicyAdminReceiver.getComponentName(context);
        dpm = context.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        shadowOf(dpm).setActivePasswordSufficient(true);
    }

    /** Sends a profile command as the server does (InstallProfile: base64 XML) and returns its first reply. */
    private JSONObject send(String command, String data, String referenceId) throws Exception {
        String uuid = UUID.randomUUID().toString();
        server.queue(new JSONObject(command(uuid, command, data)).put("ReferenceID", referenceId).toString());
        runWorker();
        for (String reply : server.getReplies()) {
            JSONObject json = new JSONObject(reply);
            if (uuid.equals(json.optString("CommandUUID"))) {
                return json;
            }
        }
        throw new AssertionError("no reply for " + command);
    }

    private JSONObject installReply(String type, String body) throws Exception {
        String xml = "<Configuration><" + type + "><ConfigUUID>" + type + "-1</ConfigUUID><ConfigVersion>1</ConfigVersion>"
                + body + "</" + type + "></Configuration>";
        return send("InstallProfile", Base64.encodeToString(xml.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "");
    }

    private JSONObject install(String type, String body) throws Exception {
        JSONObject reply = installReply(type, body);
        assertEquals(reply.toString(), "Acknowledged", reply.getString("Status"));
        return reply;
    }

    private JSONObject remove(String profileType, String type) throws Exception {
        JSONObject reply = send("RemoveProfile", profileType, type + "-1");
        assertEquals(reply.toString(), "Acknowledged", reply.getString("Status"));
        return reply;
    }

    private void installApp(String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = APP;
        info.requestedPermissions = permissions;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Waits for the reply that WifiConfigurationWorker sends once it has done the command's work. */
    private JSONObject awaitWorkerReply(JSONObject acknowledgement) throws Exception {
        String uuid = acknowledgement.getString("CommandUUID");
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (String reply : server.getReplies()) {
                JSONObject json = new JSONObject(reply);
                if (uuid.equals(json.optString("CommandUUID")) && (json.has("Command") || json.has("ErrorMessage"))) {
                    return json;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no worker reply for " + uuid);
    }

    @Test
    public void wifi() throws Exception {
        // the worker's reply waits for a validated network
        validateNetwork(context);
        WifiManager wifi = context.getSystemService(WifiManager.class);
        JSONObject installed = install("WifiConfiguration", "<SSID>Office</SSID><SecurityType>WPA</SecurityType><Password>secret-psk</Password>");
        assertEquals("Acknowledged", awaitWorkerReply(installed).getString("Status"));
        assertEquals("\"Office\"", wifi.getConfiguredNetworks().get(0).SSID);

        assertEquals("Acknowledged", awaitWorkerReply(remove("com.welnera.wifi", "WifiConfiguration")).getString("Status"));
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }

    /** Installs an enterprise WiFi profile whose CA certificate the profile carries, and waits for the worker. */
    private void installWifiWithCa(String name, int version, String caUuid) throws Exception {
        String ca = Base64.encodeToString(caUuid.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        String xml = "<Configuration><WifiConfiguration><ConfigUUID>wifi-" + name + "</ConfigUUID><ConfigVersion>" + version
                + "</ConfigVersion><SSID>" + name + "</SSID><SecurityType>WPA2</SecurityType><Enterprise>true</Enterprise>"
                + "<EAPType>EAP-PEAP</EAPType><UserName>ann</UserName><UserPassword>pw</UserPassword>"
                + "<CertificateAuthorityUUID>" + caUuid + "</CertificateAuthorityUUID><Certificates><Certificate><UUID>"
                + caUuid + "</UUID><Name>Root CA</Name><Type>CA</Type><Data>" + ca + "</Data></Certificate></Certificates>"
                + "</WifiConfiguration></Configuration>";
        JSONObject reply = awaitWorkerReply(send("InstallProfile",
                Base64.encodeToString(xml.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), ""));
        assertEquals(reply.toString(), "Acknowledged", reply.getString("Status"));
    }

    @Test
    public void wifiProfileThatChangesItsCaKeepsTheCaAnotherProfileShares() throws Exception {
        validateNetwork(context);
        installWifiWithCa("office", 1, "ca-shared");
        installWifiWithCa("lab", 1, "ca-shared");
        installWifiWithCa("lab", 2, "ca-lab");

        CertificateInfo2 shared = new InstalledCertificateStore(context).findByUuidAndKeystore("ca-shared", 0);
        assertNotNull(shared);
        // the stored profile names the certificate's row
        assertEquals(shared.getRowId(), new WifiConfigurationDao(context).findByUuid("wifi-office", false).getCaCertificateId());
    }

    @Test
    public void caCertificate() throws Exception {
        ShadowPolicyManager.caCerts.clear();
        String ca = Base64.encodeToString("root-ca-der".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertEquals("InstallProfile", install("CertificateConfiguration", "<CertificateUUID>ca</CertificateUUID>"
                + "<Certificate><UUID>ca</UUID><Name>Root CA</Name><Type>CA</Type><Data>" + ca + "</Data></Certificate>")
                .getString("Command"));
        assertEquals(Arrays.asList(ca), ShadowPolicyManager.caCerts);

        remove("com.welnera.certificate", "CertificateConfiguration");
        assertTrue(ShadowPolicyManager.caCerts.isEmpty());
    }

    @Test
    public void passcode() throws Exception {
        install("PasscodeConfiguration", "<PasscodeContent>4</PasscodeContent><PasscodeLength>8</PasscodeLength>"
                + "<AllowedFailedAttempts>5</AllowedFailedAttempts>");
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, dpm.getPasswordQuality(admin));
        assertEquals(8, dpm.getPasswordMinimumLength(admin));
        assertEquals(5, dpm.getMaximumFailedPasswordsForWipe(admin));

        remove("com.welnera.passcode", "PasscodeConfiguration");
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED, dpm.getPasswordQuality(admin));
        assertNull(new ConfigurationStore(context).getPasscode());
    }

    @Test
    public void restrictions() throws Exception {
        UserManager users = context.getSystemService(UserManager.class);
        dpm.setSystemUpdatePolicy(admin, SystemUpdatePolicy.createWindowedInstallPolicy(120, 240));
        install("RestrictionsConfiguration", "<AllowInstallingApps>false</AllowInstallingApps>"
                + "<AllowAutomaticSyncWhileRoaming>false</AllowAutomaticSyncWhileRoaming><SystemUpdatePolicy>2</SystemUpdatePolicy>"
                + "<SystemUpdatePolicyWindowStart>180</SystemUpdatePolicyWindowStart><SystemUpdatePolicyWindowStop>300</SystemUpdatePolicyWindowStop>");
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS));
        assertEquals(180, dpm.getSystemUpdatePolicy().getInstallWindowStart());
        assertFalse(new ConfigurationStore(context).getRestrictions().isAllowAutomaticSyncWhileRoaming());

        remove("com.welnera.restrictions", "RestrictionsConfiguration");
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS));
        assertNull(new ConfigurationStore(context).getRestrictions());
    }

    @Test
    public void appPermissions() throws Exception {
        installApp("android.permission.CAMERA");
        install("AppPermissionsConfiguration", "<AndroidIdentifier>" + APP + "</AndroidIdentifier><UseCamera>1</UseCamera>");
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                dpm.getPermissionGrantState(admin, APP, "android.permission.CAMERA"));

        remove("com.welnera.apppermissions", "AppPermissionsConfiguration");
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT,
                dpm.getPermissionGrantState(admin, APP, "android.permission.CAMERA"));
    }

    @Test
    public void singleApp() throws Exception {
        installApp();
        ComponentName main = new ComponentName(APP, APP + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);

        install("SingleAppConfiguration", "<PackageName>" + APP + "</PackageName>");
        assertArrayEquals(new String[]{APP}, dpm.getLockTaskPackages(admin));
        assertEquals(main, shadowOf(context).getNextStartedActivity().getComponent());

        remove("com.welnera.singleapp", "SingleAppConfiguration");
        assertArrayEquals(new String[]{context.getPackageName()}, dpm.getLockTaskPackages(admin));
        assertNull(new ConfigurationStore(context).getSingleAppConfig());
    }

    @Test
    public void lockScreenInfo() throws Exception {
        install("LockScreenInfoConfiguration", "<Information>Property of Welnera</Information><Footer>+1 555 0100</Footer>");
        assertEquals("LockScreenInfoConfiguration-1", new ConfigurationStore(context).getLockScreenInfo().getLabel());

        remove("com.welnera.lockscreen", "LockScreenInfoConfiguration");
        assertNull(new ConfigurationStore(context).getLockScreenInfo());
    }

    @Test
    public void shortcut() throws Exception {
        install("ShortcutConfiguration", "<Name>Intranet</Name><URL>https://intranet.example</URL><Icon></Icon>");
        assertEquals("Intranet", new ConfigurationStore(context).getShortcutByUuid("ShortcutConfiguration-1").getName());

        remove("com.welnera.shortcut", "ShortcutConfiguration");
        assertNull(new ConfigurationStore(context).getShortcutByUuid("ShortcutConfiguration-1"));
    }

    @Test
    public void appSettings() throws Exception {
        installApp();
        String settings = Base64.encodeToString("<value key=\"server\" type=\"string\" value=\"https://mail.example\"/>"
                .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        install("AppSettingsConfiguration", "<PackageName>" + APP + "</PackageName><Data>" + settings + "</Data>");
        assertEquals("https://mail.example", dpm.getApplicationRestrictions(admin, APP).getString("server"));

        remove("com.welnera.appsettings", "AppSettingsConfiguration");
        assertTrue(dpm.getApplicationRestrictions(admin, APP).isEmpty());
        assertNull(new AppSettingsStore(context).getByUuid("AppSettingsConfiguration-1"));

        install("AppSettingsConfiguration", "<PackageName>" + APP + "</PackageName>");
        assertTrue(dpm.getApplicationRestrictions(admin, APP).isEmpty());
    }

    @Test
    public void appNotifications() throws Exception {
        installApp("android.permission.POST_NOTIFICATIONS");
        install("AppNotificationsConfiguration", "<NotificationsDisabledPackages><string>" + APP
                + "</string></NotificationsDisabledPackages>");
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED,
                dpm.getPermissionGrantState(admin, APP, "android.permission.POST_NOTIFICATIONS"));

        remove("com.welnera.appnotifications", "AppNotificationsConfiguration");
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT,
                dpm.getPermissionGrantState(admin, APP, "android.permission.POST_NOTIFICATIONS"));
        assertNull(new ConfigurationStore(context).getAppNotification());
    }

    // Samsung devices: Knox refuses the profiles below while no Knox licence is active.

    @Test
    public void samsungProfilesAreRefusedWithoutKnoxLicence() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        PackageInfo email = new PackageInfo();
        email.packageName = "com.samsung.android.email.provider";
        shadowOf(context.getPackageManager()).installPackage(email);
        String[][] profiles = {
                {"MailConfiguration", "<MailAddress>ann@welnera.example</MailAddress><IncomingProtocol>IMAP</IncomingProtocol>"
                        + "<IncomingHostName>imap.welnera.example</IncomingHostName><IncomingUsername>ann</IncomingUsername>"
                        + "<IncomingPassword>pw</IncomingPassword><OutgoingHostName>smtp.welnera.example</OutgoingHostName>"
                        + "<OutgoingUsername>ann</OutgoingUsername><OutgoingPassword>pw</OutgoingPassword>"},
                {"ExchangeConfiguration", "<MailAddress>ann@welnera.example</MailAddress><UserName>ann</UserName>"
                        + "<Password>pw</Password><DomainName>WELNERA</DomainName><ServerName>mail.welnera.example</ServerName>"},
                {"VpnConfiguration", "<Name>Office VPN</Name><Type>PPTP</Type><RemoteHost>vpn.welnera.example</RemoteHost>"},
                {"ApnConfiguration", "<APN>welnera.internet</APN><AuthType>PAP</AuthType><Username>ann</Username>"},
                {"WebFilterConfiguration", "<ConfigChecksum>c1</ConfigChecksum>"
                        + "<BlacklistedUrls><string>games.example</string></BlacklistedUrls>"}};
        for (String[] profile : profiles) {
            JSONObject reply = installReply(profile[0], profile[1]);
            assertEquals(reply.toString(), "Error", reply.getString("Status"));
            assertTrue(reply.toString(), reply.getString("ErrorMessage").endsWith("Knox licence not activated"));
        }
        assertNull(new MailConfigurationStore(context).getByUuid("MailConfiguration-1"));
        assertNull(new ExchangeAccountStore(context).findByUuid("ExchangeConfiguration-1"));
        assertNull(new WebFilterDao(context).load());
        // The Exchange path schedules the Knox licence check.
        assertTrue(kpeCheckScheduled());
    }
}
