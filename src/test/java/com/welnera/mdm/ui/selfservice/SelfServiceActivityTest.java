package com.welnera.mdm.ui.selfservice;

import static com.welnera.mdm.TestScreens.await;
import static com.welnera.mdm.TestScreens.catalogServer;
import static com.welnera.mdm.TestScreens.findRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.config2.ConfigurationStore;
import app.config2.ManagedAppStore;

import com.welnera.mdm.ProcessSingletons;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import resources.R;
import stubs.server.ManagementServer;

/**
 * The self-service screen: the catalog comes from the server stand-in, a row opens its details, and
 * installing an app or adding a web clip is asked of the server by OptionalConfigurationWorker.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfServiceActivityTest {
    private Application app;
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        ProcessSingletons.reset();
        app = RuntimeEnvironment.getApplication();
        server = catalogServer(app, "["
                + "{\"UUID\":\"app-1\",\"ConfigType\":3,\"Identifier\":\"com.example.notes\",\"Name\":\"Notes\","
                + "\"Description\":\"Take notes\",\"Information\":\"All about notes\",\"Store\":1},"
                + "{\"UUID\":\"clip-1\",\"ConfigType\":2,\"Name\":\"Intranet\",\"Description\":\"Company intranet\"}]");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the screen, waits for the catalog row and taps it; returns the details fragment's view. */
    private View openDetails(String name, String tag) throws InterruptedException {
        SelfServiceActivity activity = Robolectric.buildActivity(SelfServiceActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        await(() -> findRow(list, name) != null);
        findRow(list, name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment details = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(details);
        return details.requireView();
    }

    @Test
    public void catalogAppDetailsInstallTheApp() throws Exception {
        View details = openDetails("Notes", "AppDetailsFragment2");
        TextView title = details.findViewById(R.id.textViewAppTitle);
        Button install = details.findViewById(R.id.buttonAppAction);
        await(() -> "Notes".contentEquals(title.getText()) && install.isEnabled());

        install.performClick();

        ManagedAppStore apps = new ManagedAppStore(app);
        await(() -> apps.getByPackageName("com.example.notes") != null);
        assertEquals(6, apps.getByPackageName("com.example.notes").getState());
    }

    @Test
    public void webClipDetailsAddTheWebClip() throws Exception {
        View details = openDetails("Intranet", "ShortcutDetailsFragment");
        Button add = details.findViewById(R.id.shortcutAddButton);
        await(add::isEnabled);

        add.performClick();

        ConfigurationStore store = new ConfigurationStore(app);
        await(() -> store.getShortcutByUuid("clip-1") != null);
        assertEquals(6, store.getShortcutByUuid("clip-1").getOrder());
        assertEquals("Intranet", store.getShortcutByUuid("clip-1").getName());
    }
}
