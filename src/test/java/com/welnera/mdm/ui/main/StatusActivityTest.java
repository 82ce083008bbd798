package com.welnera.mdm.ui.main;

import static com.welnera.mdm.TestScreens.await;
import static com.welnera.mdm.TestScreens.findRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.common.SetupReminderCollector;
import app.config2.ContentStore;
import app.config2.MdmDatabaseHelper;
import app.content.Content;

import com.welnera.mdm.ui.LauncherActivity;
import com.welnera.mdm.ui.alerts.UserTasksActivity;
import com.welnera.mdm.ui.content.ContentActvity;
import com.welnera.mdm.ui.messages.MessagesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import resources.R;
import stubs.server.ManagementServer;

/**
 * The enrolled device's screens: LauncherActivity opens StatusActivity, whose rows open the user
 * tasks, messages and content screens. The app talks to the management server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusActivityTest {
    private Application app;
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File data = Files.createTempDirectory("server").toFile();
        Files.write(new File(data, "users").toPath(), "{\"user\": \"Demo User\", \"group\": \"Staff\"}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(data, "settings").toPath(), "{\"CustomerName\": \"Demo customer\", \"EnrollMessage\": \"Welcome\"}".getBytes(StandardCharsets.UTF_8));
        server = new ManagementServer(0, data);
        app.getSharedPreferences("RegistrationParameters", Context.MODE_PRIVATE).edit()
                .putString("Url", server.getUrl()).putString("Code", "DEMO").putInt("EnrollmentStatus", 2).commit();
        // The database helper is one per process; each test has an application of its own.
        Field instance = MdmDatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the status screen as the launcher does for an enrolled device. */
    private StatusActivity openStatus() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(StatusActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(StatusActivity.class, next).setup().get();
    }

    /** Taps the status row with this title and returns the screen it starts. */
    private Intent tapRow(StatusActivity status, int titleId) throws InterruptedException {
        RecyclerView list = status.findViewById(R.id.statusList);
        String title = status.getString(titleId);
        await(() -> findRow(list, title) != null);
        findRow(list, title).performClick();
        return shadowOf(status).getNextStartedActivity();
    }

    @Test
    public void launcherOpensStatusWithTheStoredServer() throws Exception {
        StatusActivity status = openStatus();

        RecyclerView list = status.findViewById(R.id.statusList);
        String host = server.getUrl().replace("http://", "").replaceAll("/$", "");
        await(() -> findRow(list, host) != null);
        await(() -> findRow(list, "Demo User") != null);
    }

    @Test
    public void actionsRowOpensUserTasks() throws Exception {
        StatusActivity status = openStatus();
        RecyclerView list = status.findViewById(R.id.statusList);
        // The device admin is not active here: one pending action, which makes the row active.
        await(() -> findRow(list, status.getString(R.string.noActions)) == null);

        Intent next = tapRow(status, R.string.actionsTitle);

        assertEquals(UserTasksActivity.class.getName(), next.getComponent().getClassName());
        Activity tasks = Robolectric.buildActivity(UserTasksActivity.class, next).setup().get();
        RecyclerView tasksList = (RecyclerView) ((ViewGroup) tasks.findViewById(R.id.fragment_container)).getChildAt(0);
        await(() -> findRow(tasksList, tasks.getString(R.string.adminInactiveTitle)) != null);
    }

    @Test
    public void messagesRowShowsMessagesAndMarksThemRead() throws Exception {
        ContentValues values = new ContentValues();
        values.put("MessageText", "Please update your phone");
        values.put("MessageRead", 0);
        values.put("CreatedTime", 1700000000000L);
        MdmDatabaseHelper.getInstance(app).getWritableDatabase().insert("Messages", null, values);
        StatusActivity status = openStatus();

        Intent next = tapRow(status, R.string.messagesTitle);

        assertEquals(MessagesActivity.class.getName(), next.getComponent().getClassName());
        Activity messages = Robolectric.buildActivity(MessagesActivity.class, next).setup().get();
        RecyclerView list = messages.findViewById(R.id.messageList);
        await(() -> findRow(list, "Please update your phone") != null);
        assertEquals(0, new SetupReminderCollector(app).getUnreadMessageCount());
    }

    @Test
    public void contentRowShowsDocumentsAndOpensOne() throws Exception {
        Content content = new Content();
        content.name = "Handbook";
        content.filename = "handbook.pdf";
        content.formattedSize = "1 MB";
        content.mimeType = "application/pdf";
        new ContentStore(app).replaceAll(Collections.singletonList(content));
        StatusActivity status = openStatus();

        Intent next = tapRow(status, R.string.contentTitle);

        assertEquals(ContentActvity.class.getName(), next.getComponent().getClassName());
        ContentActvity contents = Robolectric.buildActivity(ContentActvity.class, next).setup().get();
        RecyclerView list = contents.findViewById(R.id.contentList);
        await(() -> findRow(list, "Handbook") != null);
        findRow(list, "Handbook").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(contents.getSupportFragmentManager().findFragmentByTag("DocumentFragment"));
        assertEquals(1, contents.getSupportFragmentManager().getBackStackEntryCount());
    }
}
