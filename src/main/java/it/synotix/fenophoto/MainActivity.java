/*
 * Simpler image screen: it requests permissions, creates the main folder, and lets the user crop
 * an image to JPEG with the cropper library. A successful crop is copied to a fixed temporary path
 * and enables the improve button, which only shows a non-cancelable progress dialog. Leaving the
 * activity deletes the main folder's direct contents and the folder itself.
 */
package it.synotix.fenophoto;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import it.synotix.fenophoto.io.FileMan;
import it.synotix.fenophoto.io.LogMan;
import it.synotix.fenophoto.io.StorageMan;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    StorageMan storageMan;
    MaterialDialog dialog;
    Button pickButton;
    Button improveButton;
    ImageView selectionImageView;

    String originalImagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The storage setup below runs whatever the user answered; on a first launch storage
        // access comes only with the answer, so the folder is made again then.
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.INTERNET,
                        Manifest.permission.CAMERA)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // Runs on any outcome, granted or not, and ignores the result of mkdirs.
                        new File(new StorageMan().getMainFolderAbsPath()).mkdirs();
                    }
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    }
                }).check();

        setContentView(R.layout.activity_main);

        selectionImageView = findViewById(R.id.selectionImageView);

        pickButton = findViewById(R.id.pickButton);
        // The crop result returns to onActivityResult, where the copy decides whether improve is
        // enabled.
        pickButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // user clicks the "select image" button (and opens the crop activity)
                CropImage.activity()
                        .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                        .setOutputCompressQuality(100)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .start(MainActivity.this);
            }
        });

        improveButton = findViewById(R.id.improveButton);
        // Disabled until a crop has been copied to originalImagePath.
        improveButton.setEnabled(false);
        improveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // user hits the button "improve": shows a non-cancelable progress dialog
                improveButton.setEnabled(false); //prevents double click on button

                // Determinate progress with a maximum of 150; setCancelable(false) keeps back
                // presses and outside taps from closing it.
                dialog = new MaterialDialog.Builder(MainActivity.this)
                        .title(R.string.alertTitle)
                        .content(R.string.please_wait)
                        .progress(false, 150, true)
                        .build();
                dialog.setCancelable(false);
                dialog.show();

            }
        });

        storageMan = new StorageMan();
        if (storageMan.isExternalStorageWritable()
                && storageMan.isExternalStorageReadable()) {
            File mainDir = new File(Environment.getExternalStorageDirectory(), storageMan.getMainFolder());
            if (!mainDir.exists()) {
                        mainDir.mkdirs();
            }
            // Stays null when storage is unavailable.
            originalImagePath = storageMan.getMainFolderAbsPath() + "/tmp_image_original.jpg";
        } else {
            new MaterialDialog.Builder(this)
                    .title(R.string.alertTitle)
                    .content(R.string.externalStorageNotAvailable)
                    .positiveText(R.string.ok)
                    .show();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // remove temp directory, and all files therein
        File myDir = new File(storageMan.getMainFolderAbsPath());
        if (myDir.isDirectory()) {
            // list returns null when the folder cannot be read, even if isDirectory is true.
            String[] children = myDir.list();
            for (int i = 0; i < children.length; i++) {
                new File(myDir, children[i]).delete();
            }
        }
        myDir.delete();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if(resultCode == Activity.RESULT_OK) {
                Uri uri = result.getUri();
                FileMan fileMan = new FileMan();
                try {
                    // Deleting first means the copy always starts from a fresh file. A failed copy
                    // is only logged, and the button stays as it was.
                    fileMan.IfExistsDelete(originalImagePath);
                    fileMan.copyChannel(uri.getPath(), originalImagePath);
                    improveButton.setEnabled(true);
                } catch (IOException e){
                    e.printStackTrace();
                }
                // The preview shows the cropped file even when the copy failed.
                selectionImageView.setImageURI(uri);
            } else if(resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                LogMan.getInstance().appendLog("Crop error " + error.getMessage());
                new MaterialDialog.Builder(this)
                        .title(R.string.alertTitle)
                        .content(R.string.fileCorrupted)
                        .positiveText(R.string.ok)
                        .show();
            }
        }
    }

}
