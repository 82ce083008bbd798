package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.util.Base64;

import app.config2.ExchangeAccountStore;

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
 * An Exchange profile on a Samsung device: installed through Knox and kept as one record, reported in
 * the device's profile list under an identifier that the server's RemoveProfile command accepts.
 */
@RunWith(RobolectricTestRunner.class)
public class KnoxProfileInventoryTest extends ServerCommandTestBase {

    @Before
    public void samsungDeviceOwnerWithExchangeProfile() throws Exception {
        ProcessSingletons.reset();
        ComponentName admin = PolicyAdminReceiver.getComponentName(context);
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        shadowOf(dpm).setActivePasswordSufficient(true);
        ShadowBuild.setManufacturer("samsung");
        PackageInfo email = new PackageInfo();
        email.packageName = "com.samsung.android.email.provider";
        shadowOf(context.getPackageManager()).installPackage(email);

        String xml = "<Configuration><ExchangeConfiguration><ConfigUUID>eas-1</ConfigUUID><ConfigVersion>1</ConfigVersion>"
                + "<MailAddress>ann@welnera.example</MailAddress><UserName>ann</UserName><Password>pw</Password>"
                + "<DomainName>WELNERA</DomainName><ServerName>mail.welnera.example</ServerName>"
                + "</ExchangeConfiguration></Configuration>";
        run("InstallProfile", Base64.encodeToString(xml.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    @Test
    public void exchangeProfileIsStoredOnce() {
        assertEquals(1, new ExchangeAccountStore(context).getAll().size());
    }

    @Test
    public void profileIsRemovedByTheReportedIdentifier() throws Exception {
        String identifier = null;
        for (AppEntry entry : ConfigurationManager.create(context).getAllProfiles()) {
            if ("eas-1".equals(entry.getLabel())) identifier = entry.getVersion();
        }
        assertNotNull(identifier);

        server.queue(new JSONObject(command("remove-1", "RemoveProfile", identifier)).put("ReferenceID", "eas-1").toString());
        runWorker();

        assertNull(new ExchangeAccountStore(context).findByUuid("eas-1"));
    }
}
