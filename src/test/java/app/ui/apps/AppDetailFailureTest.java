package app.ui.apps;

import static com.welnera.mdm.TestScreens.await;
import static com.welnera.mdm.TestScreens.catalogServer;
import static com.welnera.mdm.TestScreens.findRow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.StringIds;

import com.welnera.mdm.ProcessSingletons;
import com.welnera.mdm.ui.InstallationActivity;
import com.welnera.mdm.ui.selfservice.SelfServiceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import resources.R;
import stubs.server.ManagementServer;

/**
 * A self-service install that the server refuses ends in the app details' failure dialog; a package
 * install that fails on the installation screen names the installer's reason.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDetailFailureTest {
    private ManagementServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void refusedInstallShowsTheFailureDialog() throws Exception {
        ProcessSingletons.reset();
        Application app = RuntimeEnvironment.getApplication();
        server = catalogServer(app, "[{\"UUID\":\"app-1\",\"ConfigType\":3,"
                + "\"Identifier\":\"com.example.notes\",\"Name\":\"Notes\",\"Store\":1}]");

        SelfServiceActivity activity = Robolectric.buildActivity(SelfServiceActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        await(() -> findRow(list, "Notes") != null, 1500);
        findRow(list, "Notes").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View details = activity.getSupportFragmentManager().findFragmentByTag("AppDetailsFragment2").requireView();
        Button install = details.findViewById(R.id.buttonAppAction);
        await(install::isEnabled, 1500);

        server.failNext(500);
        install.performClick();

        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 1500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(StringIds.messageAppInstallFailed),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void installerStorageFailureNamesTheReason() throws Exception {
        ProcessSingletons.reset();
        Application app = RuntimeEnvironment.getApplication();
        server = catalogServer(app, "[]");
        Intent open = new Intent(app, InstallationActivity.class).putExtra("packageName", "com.example.notes");
        Robolectric.buildActivity(InstallationActivity.class, open).setup();

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.welnera.mdm.AFW_PACKAGE_INSTALLATION_RESULT")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.installation_failed_no_space),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
