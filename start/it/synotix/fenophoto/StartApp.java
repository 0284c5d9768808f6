/*
 * Runs the app once as a launch command. A single Robolectric test starts the processing server
 * and billing store, mounts storage, grants the permissions and builds the launcher activity from
 * its launcher intent. It then idles for about a second, saves a PNG of the decor view and prints
 * every visible non-empty text.
 */
package it.synotix.fenophoto;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.synotix.fenophoto.standin.BillingStore;
import it.synotix.fenophoto.standin.ProcessingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): plays the host's part under Robolectric, the Android host here.
 * It runs the stand-in processing server and store, mounts the storage, grants the permissions as
 * a user who allowed them, launches the launcher activity through its launcher intent, then writes
 * a screenshot of the home screen to target/start-home.png and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ProcessingServer server = ProcessingServer.start();
        // Set before any activity is built, so the app picks up the server address.
        System.setProperty("fenophoto.server", server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        BillingStore.install(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.INTERNET);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the manifest's launcher intent rather than a fixed name.
        Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity home = Robolectric.buildActivity(launcherClass, launcher).setup().get();
        // A fixed 50 rounds of idling with 20 ms sleeps, about one second, with no completion
        // check, so slower work may not show in the screenshot.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        View root = home.getWindow().getDecorView();
        // Uses the decor view's laid-out size; drawing the view into the bitmap gives the
        // screenshot.
        Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screenshot));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        File file = new File("target/start-home.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcherClass.getSimpleName() + " with the processing server at " + server.baseUrl());
        System.out.println("Screenshot: " + file.getAbsolutePath());
        printTexts(root);
        // Reached only when nothing above threw.
        server.stop();
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons extend TextView, so their labels print too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
