package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.config2.WifiConfiguration2;
import app.config2.WifiConfigurationDao;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.wifi.WifiAdminProfile;
import com.samsung.android.knox.net.wifi.WifiPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Collections;

/**
 * On a Knox device (a device admin, not an owner) a Wi-Fi profile from the server goes through the
 * Knox WifiPolicy: installed under its SSID, recorded, and removed again by its uuid.
 */
@RunWith(RobolectricTestRunner.class)
public class SamsungPolicyHandlerTest {

    private static final String PROFILE = "<Configuration><WifiConfiguration>"
            + "<ConfigUUID>wifi-office</ConfigUUID><ConfigVersion>1</ConfigVersion>"
            + "<SSID>Office</SSID><SecurityType>WPA</SecurityType><Password>secret-psk</Password>"
            + "</WifiConfiguration></Configuration>";

    @Test
    public void wifiProfileIsInstalledThroughKnoxAndRemovedAgain() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        Context context = RuntimeEnvironment.getApplication();
        ConfigurationManager manager = ConfigurationManager.create(context);
        WifiConfigurationDao dao = new WifiConfigurationDao(context);
        WifiPolicy wifiPolicy = EnterpriseDeviceManager.getInstance(context).getWifiPolicy();

        assertEquals(0, manager.addWifiProfile(WifiConfiguration2.parseFromXml(PROFILE), dao, "command-1"));
        assertEquals(Collections.singletonList("Office"), wifiPolicy.getNetworkSSIDList());
        WifiAdminProfile installed = wifiPolicy.getWifiProfile("Office");
        assertEquals("PSK", installed.security);
        assertEquals("secret-psk", installed.psk);
        assertNotNull(dao.findByUuid("wifi-office", false));

        assertEquals(1, manager.removeWifiProfile("command-2", "wifi-office", dao));
        assertTrue(wifiPolicy.getNetworkSSIDList().isEmpty());
        assertNull(dao.findByUuid("wifi-office", false));
    }
}
