package app.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Images and files that the server hands either as an http(s) URL or as base64 data (plain, or in
 * a "data:[type];base64," URI).
 */
public class Base64Images {

    private static final String TAG = "Base64Images";

    /**
     * Returns the image, or null when it cannot be fetched or decoded.
     */
    public static Bitmap decode(String source) {
        try {
            byte[] bytes = read(source);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Writes the bytes of the image or file to out, which stays open. A failure is only logged.
     */
    public static void writeTo(String source, OutputStream out) {
        try {
            out.write(read(source));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    /**
     * Downloads url into the file name in the folder dir. Returns false when the download fails.
     */
    public static boolean download(String url, String dir, String name) {
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            download(url, null, out);
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Copies the body of a GET of url to out, which stays open. authorization, when not null, is
     * sent as Basic credentials. Any answer other than 200 throws IOException.
     */
    public static void download(String url, String authorization, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (authorization != null) {
                connection.setRequestProperty("Authorization", "Basic " + authorization.trim());
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException(status + " " + connection.getResponseMessage());
            }
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[16 * 1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] read(String source) throws IOException {
        if (source.startsWith("http://") || source.startsWith("https://")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            download(source, null, out);
            return out.toByteArray();
        }
        String data = source.startsWith("data:") ? source.substring(source.indexOf(',') + 1) : source;
        return Base64.decode(data, Base64.DEFAULT);
    }
}
