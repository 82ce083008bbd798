package com.welnera.mdm.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.SynchronousExecutor;

import com.welnera.mdm.services.LostModeService;

import app.config.CommandHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import stubs.server.ManagementServer;

/**
 * The app takes its commands from the management server in ServerCommandWorker, runs each through
 * CommandHandler and posts the reply; here the server is the stand-in on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCommandWorkerTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private Application context;
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new ManagementServer(0, data.getRoot());
        context.getSharedPreferences("RegistrationParameters", Context.MODE_PRIVATE).edit()
                .putString("Url", server.getUrl())
                .commit();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // CommandHandler is a singleton that keeps the first test's application
        Field instance = CommandHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private ListenableWorker.Result runWorker() {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, new SynchronousExecutor(), null, null, null, null);
        return new ServerCommandWorker(context, params).doWork();
    }

    private static String command(String uuid, String command) throws Exception {
        return new JSONObject().put("CommandUUID", uuid).put("Command", command).put("Data", "").toString();
    }

    @Test
    public void queuedCommandsAreRunAndTheirRepliesReachTheServer() throws Exception {
        server.queue(command("c1", "PlayLostModeSound"));
        server.queue(command("c2", "DeviceName"));

        assertEquals(ListenableWorker.Result.success(), runWorker());

        assertEquals(LostModeService.class.getName(),
                shadowOf(context).getNextStartedService().getComponent().getClassName());
        List<String> replies = server.getReplies();
        assertEquals(2, replies.size());
        JSONObject first = new JSONObject(replies.get(0));
        assertEquals("c1", first.getString("CommandUUID"));
        assertEquals("Acknowledged", first.getString("Status"));
        // the second command came back in the answer to the first reply
        JSONObject second = new JSONObject(replies.get(1));
        assertEquals("c2", second.getString("CommandUUID"));
        assertEquals("Error", second.getString("Status"));
        assertEquals("Setting device name is not supported.", second.getString("ErrorMessage"));
    }

    @Test
    public void aServerErrorRunsNothingAndTheCommandWaitsForTheNextRun() throws Exception {
        server.queue(command("c1", "PlayLostModeSound"));
        server.failNext(500);

        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertNull(shadowOf(context).getNextStartedService());
        assertTrue(server.getReplies().isEmpty());

        runWorker();
        assertEquals(1, server.getReplies().size());
    }
}
