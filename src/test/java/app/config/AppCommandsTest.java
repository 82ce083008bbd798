package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.UserManager;
import android.util.Base64;

import app.config2.AppManifest;
import app.config2.ManagedAppStore;

import com.welnera.mdm.ProcessSingletons;
import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.work.ServerCommandTestBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * The app commands (install from a manifest or from managed Google Play, remove, status), each queued at the management-server
 * stand-in and run by ServerCommandWorker on a device where the app is device owner.
 */
@RunWith(RobolectricTestRunner.class)
public class AppCommandsTest extends ServerCommandTestBase {

    private static final String PACKAGE = "com.example.notes";

    private String packageUrl;
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void makeDeviceOwner() throws Exception {
        ProcessSingletons.reset();
        dpm = context.getSystemService(DevicePolicyManager.class);
        admin = PolicyAdminReceiver.getComponentName(context);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        packageUrl = server.getUrl() + "apps/notes.apk";
    }

    private JSONObject install() throws Exception {
        return install("InstallApplicationWithManifestURL");
    }

    private JSONObject install(String command) throws Exception {
        String manifest = "<App><Id>" + PACKAGE + "</Id><Name>Notes</Name><Version>2.0</Version>"
                + "<VersionCode>2</VersionCode><PackageUrl>" + packageUrl + "</PackageUrl></App>";
        return run(command, Base64.encodeToString(manifest.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    private void installPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = "2.0";
        info.setLongVersionCode(2);
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private AppManifest stored() {
        return new ManagedAppStore(context).getByPackageName(PACKAGE);
    }

    @Test
    public void installDownloadsThePackage() throws Exception {
        JSONObject reply = install();

        assertEquals("Acknowledged", reply.getString("Status"));
        assertEquals(1, stored().getState());
        DownloadManager downloads = context.getSystemService(DownloadManager.class);
        DownloadManager.Request request = shadowOf(downloads).getRequest(stored().getCreatedTime());
        assertEquals(packageUrl, shadowOf(request).getUri().toString());
    }

    @Test
    public void statusReportsAnInstalledAppAsManaged() throws Exception {
        install();
        installPackage();

        JSONObject reply = run("ManagedApplicationStatus", PACKAGE);

        assertEquals("Managed", reply.getString("AppStatus"));
        assertEquals(PACKAGE, reply.getString("PackageName"));
        assertEquals(3, stored().getState());
    }

    @Test
    public void removeUninstallsTheApp() throws Exception {
        installPackage();
        install();

        JSONObject reply = run("RemoveApplication", PACKAGE);

        assertEquals("Acknowledged", reply.getString("Status"));
        assertNotNull(shadowOf(context.getPackageManager().getPackageInstaller())
                .getLastUninstalledStatusReceiver(PACKAGE));
        assertEquals(4, stored().getState());
    }

    @Test
    public void managedPlayInstallLiftsTheInstallBanAndRecordsTheApp() throws Exception {
        dpm.addUserRestriction(admin, UserManager.DISALLOW_INSTALL_APPS);

        JSONObject reply = install("InstallApplicationGoogleEMM");

        assertEquals("Acknowledged", reply.getString("Status"));
        assertEquals("InstallApplicationGoogleEMM", reply.getString("Command"));
        assertFalse(context.getSystemService(UserManager.class).hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS));
        assertEquals(2, stored().getInstallStatus());
        assertEquals(0, stored().getState());
    }

    @Test
    public void managedPlayRemoveMarksTheAppForRemoval() throws Exception {
        installPackage();
        install("InstallApplicationGoogleEMM");
        dpm.addUserRestriction(admin, UserManager.DISALLOW_UNINSTALL_APPS);

        JSONObject reply = run("RemoveApplicationGoogleEMM", PACKAGE);

        assertEquals("Acknowledged", reply.getString("Status"));
        assertFalse(context.getSystemService(UserManager.class).hasUserRestriction(UserManager.DISALLOW_UNINSTALL_APPS));
        assertEquals(4, stored().getState());
    }
}
