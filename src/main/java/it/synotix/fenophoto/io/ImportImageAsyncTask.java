/*
 * Imports an image from a content Uri off the main thread for ShareActivity, showing a spinner in
 * the meantime. The background step copies the stream to tmp_image_original.jpg, rewrites that
 * file and tmp_image_preview.png from the auto-rotated bitmap, and resets the session to the full
 * image. onPostExecute then either reports a failure and closes ShareActivity, or sets
 * ImageCreator to CREATION_CROP_NONE and opens WorkingActivity.
 */
package it.synotix.fenophoto.io;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.kaopiz.kprogresshud.KProgressHUD;

import es.dmoral.toasty.Toasty;

import it.synotix.fenophoto.R;
import it.synotix.fenophoto.ShareActivity;
import it.synotix.fenophoto.WorkingActivity;
import it.synotix.fenophoto.img.ImageMan;

import java.io.File;

public class ImportImageAsyncTask extends AsyncTask<Void, Void, Void> {

    ShareActivity shareActivity ;

    Uri imageUri ;

    /**
     * Set only in doInBackground's catch and read in onPostExecute.
     */
    boolean failed;

    public ImportImageAsyncTask(ShareActivity shareActivity, Uri fileUri){
        this.imageUri = fileUri;
        this.shareActivity = shareActivity;
    }

    @Override
    protected void onPreExecute() {

        // Stored on the activity so that onPostExecute can dismiss this same dialog.
        shareActivity.kpDialog = KProgressHUD.create(shareActivity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(shareActivity.getString(R.string.please_wait_dialog))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

    }

    @Override
    protected Void doInBackground(Void... params) {

        SessionMan sessionMan = new SessionMan(shareActivity);
        StorageMan storageMan = new StorageMan();
        ImageMan imageMan = new ImageMan();



        String originalImagePath = storageMan.getMainFolderAbsPath() + "/tmp_image_original.jpg";
        String previewImagePath = storageMan.getMainFolderAbsPath() + "/tmp_image_preview.png";

        FileMan fileMan = new FileMan();

        // A failure leaves the session as it was; onPostExecute reports it.
        try {

            fileMan.IfExistsDelete(originalImagePath);
            fileMan.IfExistsDelete(previewImagePath);

            File finalOriginal = new File(originalImagePath);

            fileMan.copyInputStreamToFile(shareActivity.getContentResolver().openInputStream(imageUri),finalOriginal);
            Bitmap rotatedOriginalBitmap = imageMan.autoRotate(originalImagePath);

            // The original is replaced by the rotated bitmap, so later readers of
            // originalImagePath get the rotated image, and the bounds below come from this
            // rewritten file.
            fileMan.IfExistsDelete(originalImagePath);

            imageMan.storeBitmap(originalImagePath, rotatedOriginalBitmap);
            imageMan.storeBitmap(previewImagePath, rotatedOriginalBitmap);


        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
            return null;
        }

        // only read the image bounds, no pixel data
        BitmapFactory.Options bfOptions = new BitmapFactory.Options();
        bfOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(originalImagePath, bfOptions);
        int width = bfOptions.outWidth;
        int height = bfOptions.outHeight;

        sessionMan.storeOriginalImagePath(originalImagePath);
        sessionMan.storeRotation(0);
        sessionMan.storeXCrop(0);
        sessionMan.storeYCrop(0);
        sessionMan.storeWCrop(width);
        sessionMan.storeHCrop(height);


        return null;

    }

    @Override
    protected void onPostExecute(Void res) {
        super.onPostExecute(res);

        // Dismissed before either branch, so the spinner is gone before the activity finishes.
        shareActivity.kpDialog.dismiss();
        if (failed) {
            Toasty.normal(shareActivity, shareActivity.getString(R.string.fileCorrupted), Toast.LENGTH_LONG).show();
            shareActivity.finish();
            return;
        }
        // With type CREATION_CROP_NONE, a later ImageCreator.exec runs none of its creation
        // branches, so it cannot overwrite the files written here.
        ImageCreator.getInstance().setCreationNone();
        Intent intent = new Intent(shareActivity, WorkingActivity.class);

        shareActivity.startActivity(intent);
        shareActivity.finish();

    }

}
