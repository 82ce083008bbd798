package app.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import app.config2.ContentStore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welnera.mdm.ProcessSingletons;
import com.welnera.mdm.ui.content.ContentActvity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import resources.R;

/**
 * Opening a document of the content list: the app asks the server for the document by the server's
 * content id, downloads it and hands it to a viewer through the app's FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentViewerTest {
    private HttpServer server;

    /** Knows one document, content id 7. */
    private void answer(HttpExchange exchange) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String body = null;
        if (query.endsWith("command=list")) {
            body = "[{\"ContentId\":7,\"Name\":\"Handbook\",\"Checksum\":\"c1\",\"Filename\":\"handbook.pdf\",\"MimeType\":\"application/pdf\"}]";
        } else if (query.equals("id=7&command=info")) {
            body = "{\"ContentId\":7,\"Checksum\":\"c1\",\"Filename\":\"handbook.pdf\",\"MimeType\":\"application/pdf\"}";
        } else if (query.equals("id=7&command=download")) {
            body = "%PDF-1.4";
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Before
    public void serverAndViewer() throws Exception {
        ProcessSingletons.reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("RegistrationParameters", Context.MODE_PRIVATE).edit()
                .putString("Url", "http://localhost:" + server.getAddress().getPort() + "/").commit();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void documentIsFetchedByItsServerIdAndOpenedThroughTheFileProvider() throws Exception {
        ContentActvity activity = Robolectric.buildActivity(ContentActvity.class).setup().get();
        ContentStore store = new ContentStore(activity);
        for (int i = 0; i < 250 && store.getAll().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Content handbook = store.getAll().get(0);
        // As the list's row opens it
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, DocumentFragment.newInstance(handbook.id), "DocumentFragment")
                .commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        Intent view = null;
        for (int i = 0; i < 250 && view == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            view = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull(view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.welnera.mdm.fileprovider", view.getData().getAuthority());
    }
}
