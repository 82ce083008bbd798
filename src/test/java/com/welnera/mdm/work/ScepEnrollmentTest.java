package com.welnera.mdm.work;

import static com.welnera.mdm.TestScreens.awaitResult;
import static com.welnera.mdm.TestScreens.validateNetwork;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import androidx.work.impl.WorkManagerImpl;

import com.welnera.mdm.ProcessSingletons;
import com.welnera.mdm.lib.PolicyAdminReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import stubs.scep.ScepServer;
import stubs.server.ManagementServer;

/**
 * SCEP certificate enrollment: an InstallProfile command from the management server's stand-in names a
 * SCEP certificate at the SCEP server's stand-in; ScepServiceWorker enrols, CertificateConfigurationWorker
 * installs the key pair and CommandResponseWorker posts the command's result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScepEnrollmentTest.ShadowKeyPairDevicePolicyManager.class)
public class ScepEnrollmentTest {

    /** Robolectric's DevicePolicyManager, keeping the key pairs installed through it. */
    @Implements(DevicePolicyManager.class)
    public static class ShadowKeyPairDevicePolicyManager extends ShadowDevicePolicyManager {
        static final Map<String, Certificate> keyPairs = new HashMap<>();

        @Implementation
        protected boolean installKeyPair(ComponentName admin, PrivateKey privKey, Certificate cert, String alias) {
            keyPairs.put(alias, cert);
            return true;
        }
    }

    private Application app;
    private ManagementServer server;
    private ScepServer scep;

    @Before
    public void setUp() throws Exception {
        ProcessSingletons.reset();
        // WorkManager's initialize() also keeps its instance as the delegate, which getInstance() returns first.
        WorkManagerImpl.setDelegate(null);
        app = RuntimeEnvironment.getApplication();
        // WorkManager runs work only in the app's default process, which it tells by this name.
        app.getApplicationInfo().processName = app.getPackageName();
        server = new ManagementServer(0, Files.createTempDirectory("server").toFile());
        scep = new ScepServer(0, "secret");
        app.getSharedPreferences("RegistrationParameters", Context.MODE_PRIVATE).edit()
                .putString("Url", server.getUrl()).putBoolean("CheckedIn", true).commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        ComponentName admin = PolicyAdminReceiver.getComponentName(app);
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        ShadowKeyPairDevicePolicyManager.keyPairs.clear();
        validateNetwork(app);
    }

    @After
    public void tearDown() {
        server.stop();
        scep.stop();
    }

    /** Queues an InstallProfile command with a SCEP certificate profile and lets the app fetch it. */
    private void installScepProfile(String uuid, String challenge) throws Exception {
        String xml = "<Configuration><CertificateConfiguration>"
                + "<ConfigUUID>cfg-" + uuid + "</ConfigUUID><ConfigVersion>1</ConfigVersion>"
                + "<ConfigDisplayName>Device certificate</ConfigDisplayName><CertificateUUID>cert-" + uuid + "</CertificateUUID>"
                + "<Certificate><UUID>cert-" + uuid + "</UUID><Identifier>device-" + uuid + "</Identifier>"
                + "<Name>Device certificate</Name><Type>SCEP</Type><URL>" + scep.getUrl() + "</URL>"
                + "<Subject>CN=device-" + uuid + ",O=Welnera</Subject><KeyType>RSA</KeyType><KeySize>2048</KeySize>"
                + "<KeyUsage>5</KeyUsage><Retries>1</Retries><RetryDelay>1</RetryDelay>"
                + "<Password>" + challenge + "</Password></Certificate>"
                + "</CertificateConfiguration></Configuration>";
        server.queue(new JSONObject().put("CommandUUID", uuid).put("Command", "InstallProfile")
                .put("Data", Base64.encodeToString(xml.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                .put("ReferenceID", "").toString());
        ServerCommandWorker.enqueue(app);
    }


    @Test
    public void scepProfileInstallsCertificateIssuedByTheCa() throws Exception {
        installScepProfile("s1", "secret");

        JSONObject result = awaitResult(server, "s1");
        assertNotNull(result);
        assertEquals("Acknowledged", result.getString("Status"));
        assertEquals("InstallProfile", result.getString("Command"));
        X509Certificate installed = (X509Certificate) ShadowKeyPairDevicePolicyManager.keyPairs.get("device-s1");
        assertNotNull(installed);
        assertEquals(scep.getCaCertificate().getSubjectX500Principal(), installed.getIssuerX500Principal());
        installed.verify(scep.getCaCertificate().getPublicKey());
        assertTrue(installed.getSubjectX500Principal().getName().contains("CN=device-s1"));
        // The profile's KeyUsage 5, with no alternative name: digitalSignature and keyEncipherment.
        assertArrayEquals(new boolean[] {true, false, true, false, false, false, false, false, false}, installed.getKeyUsage());
    }

    @Test
    public void wrongChallengeReportsError() throws Exception {
        installScepProfile("s2", "wrong");

        JSONObject result = awaitResult(server, "s2");
        assertNotNull(result);
        assertEquals("Error", result.getString("Status"));
        assertEquals("badRequest", result.getString("ErrorMessage"));
        assertTrue(ShadowKeyPairDevicePolicyManager.keyPairs.isEmpty());
    }
}
