package app.config;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Base64;

import app.config2.WifiConfiguration2;
import app.config2.WifiConfigurationDao;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.welnera.mdm.ProcessSingletons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Collections;

import stubs.scep.ScepServer;

/**
 * On a Knox device (a device admin, not an owner) an enterprise Wi-Fi profile installs its CA
 * certificate through Knox and then the network.
 */
@RunWith(RobolectricTestRunner.class)
public class KnoxWifiCertificateTest {

    @Test
    public void enterpriseWifiWithCaCertificateIsInstalled() throws Exception {
        ProcessSingletons.reset();
        ShadowBuild.setManufacturer("samsung");
        Context context = RuntimeEnvironment.getApplication();
        // A real CA certificate, as the server sends one
        ScepServer ca = new ScepServer(0, "unused");
        String der = Base64.encodeToString(ca.getCaCertificate().getEncoded(), Base64.NO_WRAP);
        ca.stop();
        String xml = "<Configuration><WifiConfiguration><ConfigUUID>wifi-corp</ConfigUUID><ConfigVersion>1</ConfigVersion>"
                + "<SSID>Corp</SSID><Enterprise>true</Enterprise><EAPType>PEAP</EAPType><UserName>ann</UserName>"
                + "<UserPassword>pw</UserPassword><CertificateAuthorityUUID>ca-1</CertificateAuthorityUUID>"
                + "<Certificates><Certificate><UUID>ca-1</UUID><Name>Corp CA</Name><Type>CA</Type><Data>" + der
                + "</Data></Certificate></Certificates></WifiConfiguration></Configuration>";

        ConfigurationManager.create(context).addWifiProfile(WifiConfiguration2.parseFromXml(xml),
                new WifiConfigurationDao(context), "command-1");

        assertEquals(Collections.singletonList("Corp"),
                EnterpriseDeviceManager.getInstance(context).getWifiPolicy().getNetworkSSIDList());
    }
}
