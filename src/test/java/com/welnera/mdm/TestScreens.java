package com.welnera.mdm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.server.ManagementServer;

/** Waiting, row lookup, network and catalog server set-up that several tests share. */
public final class TestScreens {
    public static void await(BooleanSupplier condition) throws InterruptedException {
        await(condition, 500);
    }

    public static void await(BooleanSupplier condition, int tries) throws InterruptedException {
        for (int i = 0; i < tries && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for a command's final result at the server (a reply that names the command or an error). */
    public static JSONObject awaitResult(ManagementServer server, String uuid) throws Exception {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String reply : server.getReplies()) {
                JSONObject json = new JSONObject(reply);
                if (uuid.equals(json.optString("CommandUUID"))
                        && (json.has("Command") || json.has("ErrorMessage"))) {
                    return json;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** The row (or list item) whose text views show this text, after a layout pass. */
    public static View findRow(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (containsText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    public static boolean containsText(View view, String text) {
        if (view instanceof TextView) {
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (containsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** WorkManager runs work that needs the network only on a validated network. */
    public static void validateNetwork(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /** A server stand-in serving this self-service catalog to an enrolled device on a validated network. */
    public static ManagementServer catalogServer(Context context, String catalog) throws IOException {
        File data = Files.createTempDirectory("server").toFile();
        Files.write(new File(data, "catalog").toPath(), catalog.getBytes(StandardCharsets.UTF_8));
        ManagementServer server = new ManagementServer(0, data);
        context.getSharedPreferences("RegistrationParameters", Context.MODE_PRIVATE).edit()
                .putString("Url", server.getUrl()).putInt("EnrollmentStatus", 2).commit();
        validateNetwork(context);
        return server;
    }
}
