package it.synotix.fenophoto.io;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Singleton that appends the app's log lines to fenophoto.log in the main folder, and to logcat.
 */
public class LogMan {

    private static final LogMan instance = new LogMan();

    private LogMan() {
    }

    public static LogMan getInstance() {
        return instance;
    }

    public synchronized void appendLog(String text) {
        Log.d("fenophoto", String.valueOf(text));
        // The log is only a help for support: when the folder can't be written, the line is lost.
        try (FileWriter writer = new FileWriter(new StorageMan().getMainFolderAbsPath() + "/fenophoto.log", true)) {
            writer.append(new Date().toString()).append(' ').append(String.valueOf(text)).append('\n');
        } catch (IOException e) {
            Log.d("fenophoto", "log not written: " + e.getMessage());
        }
    }
}
