package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.common.PreferenceStore;

import com.welnera.mdm.ui.LauncherActivity;

import device.info.EnrollmentConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.ManagementServer;

/**
 * The start command (mvn -B -P start test), not a test: Robolectric, the app's host, creates the
 * application from the manifest; this launches LauncherActivity as the home screen would, opens the
 * activity it starts, saves a picture of its window to target/start.png and prints what it shows.
 * Settings (system properties): start.server, the management server's address (else the stand-in is
 * started on localhost:8765 with stubs/stubs/server/data); mdm.system.url (else START.SERVER/system/);
 * start.enrolled=true, the device is stored as enrolled with that server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        String url = System.getProperty("start.server");
        ManagementServer server = null;
        if (url == null) {
            server = new ManagementServer(8765, new File("stubs/stubs/server/data"));
            url = server.getUrl();
        }
        if (System.getProperty("mdm.system.url") == null) {
            System.setProperty("mdm.system.url", url + "system/");
        }
        Application app = RuntimeEnvironment.getApplication();
        // A device has an Android id; Robolectric's settings start without one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a0c1d9e2b4a76");
        if (Boolean.getBoolean("start.enrolled")) {
            EnrollmentConfig enrolled = new EnrollmentConfig();
            enrolled.setServerUrl(url);
            enrolled.setCustomerId("DEMO");
            enrolled.setStatus(2);
            PreferenceStore.saveRegistrationParameters(app, enrolled);
        }

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, LauncherActivity.class.getName());
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Class<Activity> nextClass = (Class<Activity>) Class.forName(next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(nextClass, next).setup().visible().get();
        // The screen loads from the server on other threads.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Activity: " + screen.getClass().getName());
        printTexts(root);
        System.out.println("Picture: " + png.getAbsolutePath());
        if (server != null) {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
