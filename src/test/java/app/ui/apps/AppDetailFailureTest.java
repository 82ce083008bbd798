package app.ui.apps;

import static com.welnera.mdm.TestScreens.await;
import static com.welnera.mdm.TestScreens.validateNetwork;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.StringIds;

import com.welnera.mdm.ProcessSingletons;
import com.welnera.mdm.ui.selfservice.SelfServiceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import resources.R;
import stubs.server.ManagementServer;

/** A self-service install that the server refuses ends in the app details' failure dialog. */
@RunWith(RobolectricTestRunner.class)
public class AppDetailFailureTest {
    private ManagementServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /** The catalog row of the app Notes, once the list shows it. */
    private static View notesRow(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.textViewAppName);
            if (name != null && "Notes".contentEquals(name.getText())) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void refusedInstallShowsTheFailureDialog() throws Exception {
        ProcessSingletons.reset();
        Application app = RuntimeEnvironment.getApplication();
        File data = Files.createTempDirectory("server").toFile();
        Files.write(new File(data, "catalog").toPath(), ("[{\"UUID\":\"app-1\",\"ConfigType\":3,"
                + "\"Identifier\":\"com.example.notes\",\"Name\":\"Notes\",\"Store\":1}]").getBytes(StandardCharsets.UTF_8));
        server = new ManagementServer(0, data);
        app.getSharedPreferences("RegistrationParameters", Context.MODE_PRIVATE).edit()
                .putString("Url", server.getUrl()).putInt("EnrollmentStatus", 2).commit();
        validateNetwork(app);

        SelfServiceActivity activity = Robolectric.buildActivity(SelfServiceActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        await(() -> notesRow(list) != null, 1500);
        notesRow(list).performClick();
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
}
