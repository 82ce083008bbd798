package app.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Images and files arrive from the server as base64 data or as URLs. */
@RunWith(RobolectricTestRunner.class)
public class Base64ImagesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private byte[] png;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", out);
        png = out.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void base64DataIsDecoded() {
        Bitmap bitmap = Base64Images.decode("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP));
        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
    }

    @Test
    public void urlIsFetched() throws Exception {
        Bitmap bitmap = Base64Images.decode(url("/icon.png"));
        assertEquals(3, bitmap.getWidth());

        assertTrue(Base64Images.download(url("/icon.png"), folder.getRoot().getPath(), "icon.png"));
        assertArrayEquals(png, Files.readAllBytes(new File(folder.getRoot(), "icon.png").toPath()));
    }

    @Test
    public void failedDownloadReportsFalse() {
        assertFalse(Base64Images.download(url("/missing.apk"), folder.getRoot().getPath(), "missing.apk"));
    }
}
