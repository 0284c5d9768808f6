/*
 * Stand-in for the EasyImage library (pl.aprilapps.easyphotopicker): only what the app calls.
 * Opens the gallery or the camera for result and turns the answer into a File in the cache dir.
 */
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * openGallery / openCameraForImage start the picker; the activity passes its onActivityResult
 * arguments to handleActivityResult, which reports to the callback. The pending camera file and
 * the caller's type live in SharedPreferences, so they survive the activity being recreated.
 */
public class EasyImage {

    /** Where an image came from. */
    public enum ImageSource {
        GALLERY,
        CAMERA_IMAGE
    }

    /** Request code of the gallery pick. */
    public static final int REQ_PICK_PICTURE_FROM_GALLERY = 7401;

    /** Request code of the camera shot. */
    public static final int REQ_TAKE_PICTURE = 7402;

    private static final String TAG = "EasyImage";
    private static final String PREFS = "pl.aprilapps.easyphotopicker";
    private static final String KEY_TYPE = "type";
    private static final String KEY_CAMERA_FILE = "cameraFile";
    private static final String AUTHORITY_SUFFIX = ".easyphotopicker.fileprovider";
    private static final String CAMERA_FOLDER = "EasyImage";

    private EasyImage() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Asks for an image (ACTION_GET_CONTENT image/*). type comes back in the callback.
     */
    public static void openGallery(Activity activity, int type) {
        prefs(activity).edit().putInt(KEY_TYPE, type).commit();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, REQ_PICK_PICTURE_FROM_GALLERY);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No gallery app", e);
        }
    }

    /**
     * Asks the camera app to write a photo into a new file under cacheDir/EasyImage/, handed to
     * it as a content uri of EasyImageFileProvider. type comes back in the callback.
     */
    public static void openCameraForImage(Activity activity, int type) {
        File photo = null;
        try {
            File folder = new File(activity.getCacheDir(), CAMERA_FOLDER);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create " + folder);
            }
            photo = File.createTempFile("camera_", ".jpg", folder);
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + AUTHORITY_SUFFIX, photo);
            prefs(activity).edit()
                    .putInt(KEY_TYPE, type)
                    .putString(KEY_CAMERA_FILE, photo.getAbsolutePath())
                    .commit();

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // the clip carries the grant to the camera app on every Android version
            intent.setClipData(ClipData.newRawUri("", uri));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(intent, REQ_TAKE_PICTURE);
        } catch (IOException | RuntimeException e) {
            // no camera app, no provider entry or no room: nothing was started
            Log.e(TAG, "Cannot open the camera", e);
            if (photo != null) {
                photo.delete();
            }
            prefs(activity).edit().remove(KEY_CAMERA_FILE).commit();
        }
    }

    /**
     * Reports a gallery or camera answer to the callback; other request codes are left alone.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity,
                                            DefaultCallback callback) {
        if (requestCode != REQ_PICK_PICTURE_FROM_GALLERY && requestCode != REQ_TAKE_PICTURE) {
            return;
        }
        SharedPreferences prefs = prefs(activity);
        int type = prefs.getInt(KEY_TYPE, 0);

        if (requestCode == REQ_PICK_PICTURE_FROM_GALLERY) {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCanceled(ImageSource.GALLERY, type);
                return;
            }
            File picked;
            try {
                picked = copyPicked(activity, data);
            } catch (Exception e) {
                callback.onImagePickerError(e, ImageSource.GALLERY, type);
                return;
            }
            callback.onImagesPicked(Collections.singletonList(picked), ImageSource.GALLERY, type);
            return;
        }

        String path = prefs.getString(KEY_CAMERA_FILE, null);
        prefs.edit().remove(KEY_CAMERA_FILE).commit();
        File photo = path == null ? null : new File(path);
        if (resultCode != Activity.RESULT_OK) {
            if (photo != null) {
                photo.delete();
            }
            callback.onCanceled(ImageSource.CAMERA_IMAGE, type);
            return;
        }
        if (photo == null || !photo.isFile() || photo.length() == 0) {
            if (photo != null) {
                photo.delete();
            }
            callback.onImagePickerError(new FileNotFoundException("The camera wrote no photo"
                    + (photo == null ? "" : " to " + photo)), ImageSource.CAMERA_IMAGE, type);
            return;
        }
        callback.onImagesPicked(Collections.singletonList(photo), ImageSource.CAMERA_IMAGE, type);
    }

    /**
     * The picked file: a file uri's own file, else a copy of the picked content in the cache dir,
     * keeping the original name's extension when it is known (else .jpg).
     */
    private static File copyPicked(Context context, Intent data) throws IOException {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            throw new IOException("No image was picked");
        }
        // a file uri already names the picked file
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        String extension = ".jpg";
        String name = displayName(context, uri);
        if (name != null) {
            int dot = name.lastIndexOf('.');
            if (dot >= 0 && name.substring(dot).matches("\\.[A-Za-z0-9]{1,10}")) {
                extension = name.substring(dot).toLowerCase();
            }
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        File file = File.createTempFile("picked_", extension, context.getCacheDir());
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * The picked content's name: the provider's display name, else the uri's last path segment
     * (may be null).
     */
    private static String displayName(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "No name for " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uri.getLastPathSegment();
    }
}
