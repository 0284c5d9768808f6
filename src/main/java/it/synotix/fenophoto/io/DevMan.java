/*
 * Reads the device's ANDROID_ID from secure settings and this app's own version name from the
 * package manager.
 */
package it.synotix.fenophoto.io;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * Facts about the device and the installed app, sent with each upload.
 */
public class DevMan {

    public String GetDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String GetVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string when the package manager can't find this app's own package,
            // so this call never throws.
            return "";
        }
    }
}
