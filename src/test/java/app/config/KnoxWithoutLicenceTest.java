package app.config;

import static com.welnera.mdm.TestScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.util.Base64;

import app.config2.MailConfiguration;
import app.config2.MailConfigurationStore;
import app.config2.WifiConfigurationDao;

import com.welnera.mdm.ProcessSingletons;
import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.work.ServerCommandTestBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;

/**
 * A Samsung device on which the app is a device admin (not an owner) and whose Knox licence is not
 * active: Knox refuses each policy call, and the jobs end in the app's own handling of the refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class KnoxWithoutLicenceTest extends ServerCommandTestBase {

    @Before
    public void samsungDeviceAdmin() throws Exception {
        ProcessSingletons.reset();
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(PolicyAdminReceiver.getComponentName(context));
        ShadowBuild.setManufacturer("samsung");
    }

    @Test
    public void wifiProfileIsRefusedToTheServer() throws Exception {
        String xml = "<Configuration><WifiConfiguration><ConfigUUID>wifi-office</ConfigUUID><ConfigVersion>1</ConfigVersion>"
                + "<SSID>Office</SSID><SecurityType>WPA</SecurityType><Password>secret-psk</Password>"
                + "</WifiConfiguration></Configuration>";
        JSONObject reply = run("InstallProfile", Base64.encodeToString(xml.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));

        assertEquals("Error", reply.getString("Status"));
        assertEquals("Knox licence not activated", reply.getString("ErrorMessage"));
        assertNull(new WifiConfigurationDao(context).findByUuid("wifi-office", false));
        assertTrue(kpeCheckScheduled());
    }

    @Test
    public void lostModeIsEnabledAndTheLicenceCheckScheduled() throws Exception {
        JSONObject reply = run("EnableLostMode", "Found me?|555 0100|x|1234|");

        assertEquals("Acknowledged", reply.getString("Status"));
        assertTrue(LostModeSettings.isLostModeEnabled(context));
        assertTrue(kpeCheckScheduled());
    }

    @Test
    public void accountResultThatCannotNameTheAccountSchedulesTheLicenceCheck() throws Exception {
        MailConfiguration mail = new MailConfiguration();
        mail.setLabel("mail-1");
        mail.setName("Ann");
        mail.setMailAddress("ann@welnera.example");
        mail.setStatus(1);
        new MailConfigurationStore(context).save(mail);

        context.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.EMAIL_ACCOUNT_ADD_RESULT")
                .setPackage(context.getPackageName())
                .putExtra("com.samsung.android.knox.intent.extra.EMAIL_ADDRESS", "ann@welnera.example")
                .putExtra("com.samsung.android.knox.intent.extra.ACCOUNT_ID", 7L)
                .putExtra("com.samsung.android.knox.intent.extra.RESULT", 0));

        await(this::kpeCheckScheduled);
    }
}
