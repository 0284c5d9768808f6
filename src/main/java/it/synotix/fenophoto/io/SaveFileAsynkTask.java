/*
 * The constructor fixes the source and destination files. doInBackground copies between them with
 * FileMan.copyChannel off the main thread and returns whether the copy worked. onPostExecute then
 * shows a toast with the saved path and passes the file to activity.addImageGallery, or shows an
 * error dialog.
 */
package it.synotix.fenophoto.io;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import es.dmoral.toasty.Toasty;

import it.synotix.fenophoto.R;
import it.synotix.fenophoto.WorkingActivity;

import java.io.File;
import java.io.IOException;

/**
 * Copies the improved image to its place in the photo folder in the background, then registers
 * it in the gallery and tells the user.
 */
public class SaveFileAsynkTask extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private final WorkingActivity activity;
    private final File fromFile;
    private final File toSaveFile;

    /**
     * fromFile is read and toSaveFile is created or overwritten. The folder of toSaveFile must
     * already exist, since nothing here creates it.
     */
    public SaveFileAsynkTask(Context context, WorkingActivity activity, File fromFile, File toSaveFile) {
        this.context = context;
        this.activity = activity;
        this.fromFile = fromFile;
        this.toSaveFile = toSaveFile;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            new FileMan().copyChannel(fromFile, toSaveFile);
            return true;
        } catch (IOException e) {
            // Any IOException is logged and becomes false, so the user sees a dialog rather than a
            // crash.
            LogMan.getInstance().appendLog("Save failed " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        // This runs on the main thread after the copy, where toasts and dialogs may be shown.
        if (saved) {
            Toasty.success(context, context.getString(R.string.save_successfull) + " " + toSaveFile.getAbsolutePath(), Toast.LENGTH_LONG, true).show();
            activity.addImageGallery(toSaveFile);
        } else {
            new MaterialDialog.Builder(activity)
                    .title(R.string.error)
                    .content(R.string.save_unsuccessfull)
                    .positiveText(R.string.ok)
                    .show();
        }
    }
}
