package com.welnera.mdm.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.work.ListenableWorker;

import com.welnera.mdm.services.LostModeService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The app takes its commands from the management server in ServerCommandWorker, runs each through
 * CommandHandler and posts the reply; here the server is the stand-in on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCommandWorkerTest extends ServerCommandTestBase {

    @Test
    public void queuedCommandsAreRunAndTheirRepliesReachTheServer() throws Exception {
        server.queue(command("c1", "PlayLostModeSound", ""));
        server.queue(command("c2", "DeviceName", ""));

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
        server.queue(command("c1", "PlayLostModeSound", ""));
        server.failNext(500);

        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertNull(shadowOf(context).getNextStartedService());
        assertTrue(server.getReplies().isEmpty());

        runWorker();
        assertEquals(1, server.getReplies().size());
    }
}
