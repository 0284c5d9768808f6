package it.synotix.fenophoto.io;

import android.content.Context;
import android.preference.PreferenceManager;

import it.synotix.fenophoto.R;

/**
 * Reader of the camera settings.
 */
public class CameraPref {

    /**
     * Whether a photo taken with the camera is saved as soon as it is processed; off until the
     * user turns it on in the settings.
     */
    public boolean IsCameraAutoSaveEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_camera_auto_save_key), false);
    }
}
