package it.synotix.fenophoto;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import it.synotix.fenophoto.standin.BillingStore;
import it.synotix.fenophoto.standin.ProcessingServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device the tests run the app on: the stand-in processing server and store, a mounted
 * storage whose path stays the same for the whole run (the app keeps its temp paths in
 * singletons, as on a device), and the permissions a user allowed.
 */
final class TestSupport {

    private static ProcessingServer server;
    private static File storage;

    private TestSupport() {
    }

    /**
     * The stand-in server of this Robolectric sandbox; the app's server setting points at it.
     * Call it before the app's classes are used.
     */
    static ProcessingServer server() throws IOException {
        if (server == null) {
            server = ProcessingServer.start();
        }
        System.setProperty("fenophoto.server", server.baseUrl());
        return server;
    }

    /**
     * Prepares the device and returns its store, in which nothing is paid.
     */
    static BillingStore device(boolean permissionsAllowed) throws IOException {
        server();
        if (storage == null) {
            storage = Files.createTempDirectory("sdcard").toFile();
        }
        deleteChildren(storage);
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        if (permissionsAllowed) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.INTERNET);
        }
        return BillingStore.install(app);
    }

    /**
     * Runs the main looper, giving background work time, until done holds (at most 20 s).
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * A JPEG of one colour.
     */
    static File jpeg(File file, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    static File jpeg(File file) throws IOException {
        return jpeg(file, 200, 100, Color.rgb(120, 100, 80));
    }

    private static void deleteChildren(File folder) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteChildren(child);
            child.delete();
        }
    }
}
