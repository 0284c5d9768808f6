/*
 * Call runs one AsyncTask. doInBackground decodes activity.processedImagePath, renders it through
 * the filter and writes the copy, returning whether the file was written. onPostExecute then runs
 * on the main thread and turns that flag into either an error dialog or the share-or-save step.
 * All inputs are fixed in the constructor, so every run of one instance uses the same values.
 */
package it.synotix.fenophoto.img;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import es.dmoral.toasty.Toasty;

import it.synotix.fenophoto.R;
import it.synotix.fenophoto.WorkingActivity;
import it.synotix.fenophoto.io.LogMan;

import java.io.File;
import java.io.IOException;

/**
 * Renders the slider adjustments into a copy of the improved image, with the same colour matrix
 * the working screen shows, then saves that copy or hands it to a share target: "other", "fb",
 * "tw" or "ins"; any other target saves it.
 */
public class AdjustPhotoCall {

    private final Context context;
    private final WorkingActivity activity;
    private final float contrast;
    private final float sat;
    /**
     * The file's extension picks PNG for .png and JPEG for anything else, through
     * ImageMan.storeBitmap.
     */
    private final File toSaveFile;
    /**
     * Matched by exact, case-sensitive string, so "FB" takes the default branch and saves instead
     * of sharing.
     */
    private final String target;

    /**
     * contrast and sat go unchanged to activity.adjustColor together with a zero brightness.
     */
    public AdjustPhotoCall(Context context, WorkingActivity activity, float contrast, float sat, File toSaveFile, String target) {
        this.context = context;
        this.activity = activity;
        this.contrast = contrast;
        this.sat = sat;
        this.toSaveFile = toSaveFile;
        this.target = target;
    }

    /**
     * Returns at once, and the outcome arrives later on the main thread. Each call makes a new
     * task, so two calls render and write the file twice.
     */
    public void Call() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // decodeFile gives null when the file is missing or can't be decoded, and
                // returning false then leads to the error dialog rather than a crash.
                Bitmap source = BitmapFactory.decodeFile(activity.processedImagePath);
                if (source == null) {
                    return false;
                }
                // A fresh, mutable bitmap of the same size is the drawing target, because a
                // decoded bitmap is immutable by default.
                Bitmap adjusted = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
                Paint paint = new Paint();
                // The view shows the image with no brightness offset, so none is rendered here.
                paint.setColorFilter(activity.adjustColor(contrast, 0, sat));
                // Drawing at 0,0 with no scaling passes every pixel through the colour filter
                // once.
                new Canvas(adjusted).drawBitmap(source, 0, 0, paint);
                try {
                    new ImageMan().storeBitmap(toSaveFile.getAbsolutePath(), adjusted);
                    return true;
                } catch (IOException e) {
                    // The failure is logged and becomes false, so the user sees the same dialog as
                    // for a decode failure.
                    LogMan.getInstance().appendLog("Adjusted image not written " + e.getMessage());
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean written) {
                if (!written) {
                    new MaterialDialog.Builder(activity)
                            .title(R.string.error)
                            .content(R.string.save_unsuccessfull)
                            .positiveText(R.string.ok)
                            .show();
                    return;
                }
                // The same written path goes to whichever share method or save branch is chosen.
                String path = toSaveFile.getAbsolutePath();
                switch (target) {
                    case "other":
                        activity.shareOther(path);
                        break;
                    case "fb":
                        activity.shareFB(path);
                        break;
                    case "tw":
                        activity.shareTW(path);
                        break;
                    case "ins":
                        activity.shareIns(path);
                        break;
                    // Covers every target but the four listed, for example "save".
                    default:
                        Toasty.success(context, context.getString(R.string.save_successfull) + " " + path, Toast.LENGTH_LONG, true).show();
                        // The written file is handed to activity.addImageGallery only in this
                        // branch, not when sharing.
                        activity.addImageGallery(toSaveFile);
                }
            }
        }.execute();
    }
}
