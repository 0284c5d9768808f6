package it.synotix.fenophoto.io;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import it.synotix.fenophoto.io.storage.Storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writing to a removable storage, which the app may only do through a document tree the user
 * granted with the folder picker.
 */
public class ExtDev {

    /**
     * True when a persisted write permission covers the whole storage whose root is at uri.
     */
    public boolean getPermissibleRoot(Uri uri, Context context) {
        return findTree(new File(uri.getPath()), context) != null;
    }

    /**
     * Copies fromFile to targetPath/fileName, targetPath lying on a storage with a granted tree.
     * Missing folders on the way are made.
     */
    public static void copy(String fileName, File fromFile, String targetPath, Context context) {
        for (File root : Storage.getStorages(context)) {
            String rootPath = root.getAbsolutePath() + "/";
            Uri tree = findTree(root, context);
            if (tree == null || !targetPath.startsWith(rootPath)) {
                continue;
            }
            DocumentFile folder = DocumentFile.fromTreeUri(context, tree);
            for (String name : targetPath.substring(rootPath.length()).split("/")) {
                if (folder == null || name.isEmpty()) {
                    continue;
                }
                DocumentFile child = folder.findFile(name);
                folder = child != null ? child : folder.createDirectory(name);
            }
            DocumentFile file = folder == null ? null : folder.createFile("image/jpeg", fileName);
            if (file == null) {
                LogMan.getInstance().appendLog("Cannot create " + targetPath + fileName);
                return;
            }
            try (InputStream in = new FileInputStream(fromFile);
                 OutputStream out = context.getContentResolver().openOutputStream(file.getUri())) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                LogMan.getInstance().appendLog("Copy to " + targetPath + " failed " + e.getMessage());
            }
            return;
        }
        LogMan.getInstance().appendLog("No granted storage for " + targetPath);
    }

    /**
     * The persisted tree whose document is the root of the storage at root: on a removable
     * storage mounted at /storage/<volume id> that document is "<volume id>:".
     */
    private static Uri findTree(File root, Context context) {
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            try {
                if (permission.isWritePermission()
                        && DocumentsContract.getTreeDocumentId(permission.getUri()).equals(root.getName() + ":")) {
                    return permission.getUri();
                }
            } catch (IllegalArgumentException e) {
                // not a tree uri
            }
        }
        return null;
    }
}
