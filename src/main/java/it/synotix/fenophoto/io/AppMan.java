/*
 * Asks the package manager for a package's info and reports whether it is installed.
 */
package it.synotix.fenophoto.io;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Questions about the other apps on the device.
 */
public class AppMan {

    public boolean isPackageInstalled(Context context, String packageName) {
        try {
            // A missing package makes getPackageInfo throw NameNotFoundException, which becomes
            // false; flags 0 ask for no extra details.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
