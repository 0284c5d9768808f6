/*
 * Each instance wraps the private preferences file fenophoto_session. Getters read with fixed
 * defaults, and each store method writes one key with apply. The write reaches disk in the
 * background, but the new value is visible at once to every SessionMan in the process, because the
 * platform keeps one in-memory copy per preferences name.
 */
package it.synotix.fenophoto.io;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the app keeps between screens and launches: the chosen mode, premium, the image being
 * worked on with its crop and rotation, and the server paths of the last upload and processing.
 */
public class SessionMan {

    /**
     * Every SessionMan opens this same file, so instances made on different screens share one
     * state.
     */
    private static final String PREFS_NAME = "fenophoto_session";

    /**
     * These keys name the stored values, so renaming a key loses whatever was saved under the old
     * name.
     */
    private static final String MODE = "mode";
    private static final String HAVE_PREMIUM = "have_premium";
    private static final String ORIGINAL_IMAGE_PATH = "original_image_path";
    private static final String ROTATION = "rotation";
    private static final String X_CROP = "x_crop";
    private static final String Y_CROP = "y_crop";
    private static final String W_CROP = "w_crop";
    private static final String H_CROP = "h_crop";
    private static final String SERVER_IMAGE_PATH = "server_image_path";
    private static final String PROCESS_PATH = "feno_process_by_path_path";
    private static final String PROCESS_FOLDER_NAME = "feno_process_by_path_folder_name";

    private final SharedPreferences prefs;

    public SessionMan(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Tells a stored mode apart from the 0 that getMode returns when none is stored.
     */
    public boolean existMode() {
        return prefs.contains(MODE);
    }

    public int getMode() {
        return prefs.getInt(MODE, 0);
    }

    /**
     * apply does not block the caller, unlike commit.
     */
    public void storeMode(int mode) {
        prefs.edit().putInt(MODE, mode).apply();
    }

    /**
     * Stays false until storeHavePremium(true) is called; BaseBillingActivity does that once
     * billing reports the product purchased.
     */
    public boolean getHavePremium() {
        return prefs.getBoolean(HAVE_PREMIUM, false);
    }

    public void storeHavePremium(boolean havePremium) {
        prefs.edit().putBoolean(HAVE_PREMIUM, havePremium).apply();
    }

    /**
     * Returns null until a path is stored.
     */
    public String getOriginalImagePath() {
        return prefs.getString(ORIGINAL_IMAGE_PATH, null);
    }

    public void storeOriginalImagePath(String path) {
        prefs.edit().putString(ORIGINAL_IMAGE_PATH, path).apply();
    }

    /**
     * Rotation and the four crop values default to 0, so a session with nothing stored reads as
     * x=0, y=0, w=0, h=0.
     */
    public int getRotation() {
        return prefs.getInt(ROTATION, 0);
    }

    public void storeRotation(int rotation) {
        prefs.edit().putInt(ROTATION, rotation).apply();
    }

    public int getXCrop() {
        return prefs.getInt(X_CROP, 0);
    }

    public void storeXCrop(int xCrop) {
        prefs.edit().putInt(X_CROP, xCrop).apply();
    }

    public int getYCrop() {
        return prefs.getInt(Y_CROP, 0);
    }

    public void storeYCrop(int yCrop) {
        prefs.edit().putInt(Y_CROP, yCrop).apply();
    }

    public int getWCrop() {
        return prefs.getInt(W_CROP, 0);
    }

    public void storeWCrop(int wCrop) {
        prefs.edit().putInt(W_CROP, wCrop).apply();
    }

    public int getHCrop() {
        return prefs.getInt(H_CROP, 0);
    }

    public void storeHCrop(int hCrop) {
        prefs.edit().putInt(H_CROP, hCrop).apply();
    }

    /**
     * Returns null until the path of an upload is stored.
     */
    public String getServerImagePath() {
        return prefs.getString(SERVER_IMAGE_PATH, null);
    }

    public void storeServerImagePath(String path) {
        prefs.edit().putString(SERVER_IMAGE_PATH, path).apply();
    }

    public void storeFenoProcessByPathPath(String path) {
        prefs.edit().putString(PROCESS_PATH, path).apply();
    }

    public void storeFenoProcessByPathFolderName(String folderName) {
        prefs.edit().putString(PROCESS_FOLDER_NAME, folderName).apply();
    }
}
