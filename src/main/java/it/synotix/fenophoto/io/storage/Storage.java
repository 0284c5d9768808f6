package it.synotix.fenophoto.io.storage;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The storages a photo can be saved to.
 */
public class Storage {

    /**
     * The primary external storage first, then each removable one, as the roots of their volumes.
     * The index into this list is what the storage folder setting keeps.
     */
    public static List<File> getStorages(Context context) {
        List<File> storages = new ArrayList<>();
        storages.add(Environment.getExternalStorageDirectory());
        File[] appDirs = ContextCompat.getExternalFilesDirs(context, null);
        // The first entry is the app's folder on the primary storage, already listed above.
        for (int i = 1; i < appDirs.length; i++) {
            if (appDirs[i] == null) {
                continue;
            }
            // <volume root>/Android/data/<package>/files
            String path = appDirs[i].getAbsolutePath();
            int androidIndex = path.indexOf("/Android/data/");
            storages.add(androidIndex > 0 ? new File(path.substring(0, androidIndex)) : appDirs[i]);
        }
        return storages;
    }
}
