/*
 * Begins a processing run for WorkingActivity. The background step only asks ConnectivityManager
 * whether an active network is connected; all other work happens on the UI thread in
 * onPostExecute. When connected, it shows a non-cancellable progress HUD and keeps it in
 * activity.kpDialog. On the first run it has ImageCreator prepare the image and stops with an
 * error dialog if that reported a message. Otherwise it sizes the resized copy from the preview's
 * bounds and lets Glide decode the preview into a FileTarget, which carries the dialog and the
 * doUpload flag on.
 */
package it.synotix.fenophoto.net;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.kaopiz.kprogresshud.KProgressHUD;

import it.synotix.fenophoto.R;
import it.synotix.fenophoto.WorkingActivity;
import it.synotix.fenophoto.img.FileTarget;
import it.synotix.fenophoto.io.IconMan;
import it.synotix.fenophoto.io.ImageCreator;
import it.synotix.fenophoto.io.SessionMan;
import it.synotix.fenophoto.io.StorageMan;

/**
 * Starts a processing run of the working screen: checks the connection, shows the progress
 * dialog with the mode's icon, prepares the image on the first run, then has Glide load the
 * preview into a FileTarget, which uploads (when doUpload) and processes it.
 */
public class ConnectionCheckAsyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * The longer side of the resized copy, as WorkingActivity.showOriginal caps it.
     */
    private static final int MAX_SIDE = 2400;

    private final WorkingActivity activity;
    private final boolean isFirstRun;
    private final boolean doUpload;

    public ConnectionCheckAsyncTask(WorkingActivity activity, boolean isFirstRun, boolean doUpload) {
        this.activity = activity;
        this.isFirstRun = isFirstRun;
        this.doUpload = doUpload;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null result means no network is active, which counts the same as not connected.
        return network != null && network.isConnected();
    }

    @Override
    protected void onPostExecute(Boolean connected) {
        if (!connected) {
            showError(activity.getString(R.string.connection_not_available));
            return;
        }
        ImageView modeIcon = new ImageView(activity);
        modeIcon.setImageDrawable(IconMan.getInstance().getForProgressDialog(new SessionMan(activity).getMode()));
        // The HUD is stored on the activity so that FileTarget and the later tasks can dismiss
        // this same dialog. setCancellable(false) stops the user from closing it while the run is
        // under way.
        activity.kpDialog = KProgressHUD.create(activity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCustomView(modeIcon)
                .setLabel(activity.getString(R.string.please_wait_dialog))
                .setCancellable(false)
                .setDimAmount(0.5f)
                .show();

        if (isFirstRun) {
            ImageCreator imageCreator = ImageCreator.getInstance();
            imageCreator.exec(activity);
            // An empty message means ImageCreator succeeded. On failure the dialog just shown is
            // dismissed before the error appears, so the two never stack.
            if (!imageCreator.getErrorMessage().isEmpty()) {
                activity.kpDialog.dismiss();
                showError(imageCreator.getErrorMessage());
                return;
            }
        }

        String resizedFilePath = new StorageMan().getMainFolderAbsPath() + "/tmp_image_resized.png";
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile loads no pixels and only fills outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(activity.previewImagePath, options);
        // The scale only ever shrinks. A 4800x3000 preview gives min(1, 2400/4800) = 0.5, so the
        // target is 2400x1500. A 1200x800 preview keeps a scale of 1 and its own size.
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(options.outWidth, options.outHeight));

        FileTarget fileTarget = new FileTarget(resizedFilePath, Math.round(options.outWidth * scale),
                Math.round(options.outHeight * scale), activity);
        fileTarget.setActivity(activity);
        fileTarget.setDialog(activity.kpDialog);
        fileTarget.setDoUpload(doUpload);
        fileTarget.setResizedFilePath(resizedFilePath);
        // Both Glide caches are skipped, so a preview rewritten at the same path is read again
        // from the file on each run.
        Glide.with(activity)
                .load(activity.previewImagePath)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .fitCenter()
                .into(fileTarget);
    }

    private void showError(String message) {
        new MaterialDialog.Builder(activity)
                .title(R.string.error)
                .content(message)
                .positiveText(R.string.ok)
                .show();
    }
}
