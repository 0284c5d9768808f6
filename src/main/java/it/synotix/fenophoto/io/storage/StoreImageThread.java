/*
 * Saves a bitmap to a path on its own thread by handing both to ImageMan.storeBitmap. An
 * IOException is only appended to the app log, so the thread's caller gets no sign that a write
 * failed.
 */
package it.synotix.fenophoto.io.storage;

import android.graphics.Bitmap;

import it.synotix.fenophoto.img.ImageMan;
import it.synotix.fenophoto.io.LogMan;

import java.io.IOException;

/**
 * Writes a bitmap to a file off the UI thread.
 */
public class StoreImageThread extends Thread {

    private final String path;
    private final Bitmap bitmap;

    public StoreImageThread(String path, Bitmap bitmap) {
        this.path = path;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        try {
            new ImageMan().storeBitmap(path, bitmap);
        } catch (IOException e) {
            LogMan.getInstance().appendLog("Image not stored " + e.getMessage());
        }
    }
}
