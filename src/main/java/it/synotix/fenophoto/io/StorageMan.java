package it.synotix.fenophoto.io;

import android.os.Environment;

import java.io.File;

/**
 * The app's temporary folder on the external storage, where the picked, preview, resized and
 * processed images live while they are worked on.
 */
public class StorageMan {

    private static final String MAIN_FOLDER = "FenophotoTmp";

    public String getMainFolder() {
        return MAIN_FOLDER;
    }

    public String getMainFolderAbsPath() {
        return new File(Environment.getExternalStorageDirectory(), MAIN_FOLDER).getAbsolutePath();
    }

    public boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Removes the files an earlier session left in the temporary folder.
     */
    public void clear() {
        File[] files = new File(getMainFolderAbsPath()).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }
}
