/*
 * Main screen of the app: it asks for storage, internet and camera permission, prepares working
 * folders, and then lets the user pick a gallery image, take a photo, or crop and rotate an image
 * before handing it to WorkingActivity. The flag requiredPermission, set by the Dexter listener,
 * gates every image action; until all three permissions are granted those buttons only show a
 * dialog. Image sources return through onActivityResult, which hands the result to billing, then
 * to EasyImage, then to the cropper. Gallery and camera files go through onPhotosReturned. Each
 * successful path stores its inputs in the shared ImageCreator singleton, starts WorkingActivity
 * and finishes this screen. Billing callbacks all funnel into updateToPremium, which refreshes the
 * premium label.
 */
package it.synotix.fenophoto;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import it.synotix.fenophoto.fenosetting.SettingsActivity;
import it.synotix.fenophoto.img.ImageMan;
import it.synotix.fenophoto.io.IconMan;
import it.synotix.fenophoto.io.ImageCreator;
import it.synotix.fenophoto.io.LogMan;
import it.synotix.fenophoto.io.SessionMan;
import it.synotix.fenophoto.io.StorageMan;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * The billing processor bp used here for purchases, result handling and release is inherited from
 * BaseBillingActivity.
 */
public class FenoFotoMainActivity extends BaseBillingActivity {

    public KProgressHUD kpDialog;
    SessionMan sessionMan;
    StorageMan storageMan;
    LinearLayout cropRotateLinearLayout;
    LinearLayout cameraImageLinearLayout;
    LinearLayout pickImageLinearLayout;
    ImageView tutorialImageView;
    ImageView settingImageView;
    ImageView disclaimerImageView;
    ImageView mainLogoImageView;
    /**
     * Stays true until the Dexter report says every requested permission is granted; each image
     * button reads it on click, so a denial keeps those buttons blocked for the life of this
     * activity.
     */
    boolean requiredPermission;
    TextView getPremiumImageView;
    ImageView pickModeImageView;
    TextView pickModeTextView;

    /**
     * Assigned only in initStorage, so it is null when permissions are missing or external storage
     * is unavailable, and the crop path then stores a null path in the session.
     */
    String originalImagePath;
    public String previewImagePath;
    /**
     * A process-wide singleton, so values written into it here outlive this activity, which
     * finishes right after writing them.
     */
    ImageCreator imageCreator;

    public static final int REQUEST_GET_SINGLE_FILE = 10003;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fenofoto_main);

        // Set before the asynchronous permission check so that any click arriving before the
        // Dexter report is blocked.
        requiredPermission = true;
        imageCreator = ImageCreator.getInstance();

        // Runs before sessionMan is assigned below; when permissions are granted, its listener
        // calls initStorage, which builds a second SessionMan and replaces this one.
        checkPermission();

        sessionMan = new SessionMan(this);

        initBilling();

        // manage getPremium button
        getPremiumImageView = findViewById(R.id.getPremiumImageView);
        // Purchase starts only when the stored flag says the user is not premium; otherwise the
        // click does nothing.
        getPremiumImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if user don't have premium
                if (!sessionMan.getHavePremium()) {
                    bp.purchase(FenoFotoMainActivity.this, Constant.PRODUCT_ID);
                }
            }
        });

        // Called from onCreate on the main thread, so the runnable runs at once; the label changes
        // only for premium users and otherwise keeps its layout text.
        runOnUiThread(new Runnable() {
            public void run() {
                // if user have premium, set premium text
                getPremiumImageView = findViewById(R.id.getPremiumImageView);
                if (sessionMan.getHavePremium()) {
                    getPremiumImageView.setText("Premium");
                }
                getPremiumImageView.invalidate();
            }
        });

        //manage main logo click -> starts pick image procedure
        mainLogoImageView = findViewById(R.id.mainLogoImageView);
        mainLogoImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Blocked while permissions are missing; the dialog only informs and does not ask
                // for permission again.
                if(requiredPermission){
                    //first launch, after install, no permission is yet verified
                    new MaterialDialog.Builder(FenoFotoMainActivity.this)
                            .title(R.string.attention_title)
                            .content(R.string.please_enable_permission)
                            .positiveText(R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback(){
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which){
                                    dialog.dismiss();
                                }})
                            .show();
                }else{
                    // Type 0 is returned unchanged by EasyImage; the picked file arrives in
                    // onActivityResult and continues in onPhotosReturned.
                    EasyImage.openGallery(FenoFotoMainActivity.this, 0);
                }
            }
        });

        // manage pickImage click -> starts pick image procedure
        pickImageLinearLayout = findViewById(R.id.pickImageLinearLayout);
        pickImageLinearLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(requiredPermission){
                    //first launch, after install, no permission is yet verified
                    new MaterialDialog.Builder(FenoFotoMainActivity.this)
                            .title(R.string.attention_title)
                            .content(R.string.please_enable_permission)
                            .positiveText(R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback(){
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which){
                                    dialog.dismiss();
                                }})
                            .show();
                }else{
                    EasyImage.openGallery(FenoFotoMainActivity.this, 0);
                }
            }
        });

        // manage cropRotate click -> starts crop and rotate procedure
        cropRotateLinearLayout = findViewById(R.id.cropRotateLinearLayout);
        cropRotateLinearLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(requiredPermission){
                    //first launch, after install, no permission is yet verified
                    new MaterialDialog.Builder(FenoFotoMainActivity.this)
                            .title(R.string.attention_title)
                            .content(R.string.please_enable_permission)
                            .positiveText(R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback(){
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which){
                                    dialog.dismiss();
                                }})
                            .show();
                }else{
                    // Output is lossless PNG at quality 100, with zero padding so the initial crop
                    // window covers the whole image, and with flipping off, so the result carries
                    // only a rotation and a rectangle; it returns under
                    // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    CropImage.activity()
                            .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                            .setOutputCompressQuality(100)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setInitialCropWindowPaddingRatio(0f)
                            .setAllowFlipping(false)
                            .setCropMenuCropButtonTitle(getResources().getString(R.string.process))
                            .start(FenoFotoMainActivity.this);
                }
            }
        });

        // manage cameraImage click -> starts photo shot
        cameraImageLinearLayout = findViewById(R.id.cameraImageLinearLayout);
        cameraImageLinearLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(requiredPermission){
                    //first launch, after install, no permission is yet verified
                    new MaterialDialog.Builder(FenoFotoMainActivity.this)
                            .title(R.string.attention_title)
                            .content(R.string.please_enable_permission)
                            .positiveText(R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback(){
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which){
                                    dialog.dismiss();
                                }})
                            .show();
                }else{
                    //starts Easy Image Open Camera
                    EasyImage.openCameraForImage(FenoFotoMainActivity.this, 0);
                }
            }
        });

        // manage setting button click -> starts setting activity
        settingImageView = findViewById(R.id.settingImageView);
        settingImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Settings open only for premium users; others get a dialog whose negative button,
                // labelled premium, starts the purchase.
                if(sessionMan.getHavePremium()){
                    // if user have premium, starts settings activity
                    Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                    startActivityForResult(intent, 1002);
                } else {
                    // if user don't have premium, show materialdialog
                    // with premium and agree button
                    new MaterialDialog.Builder(FenoFotoMainActivity.this)
                            .title(R.string.attention_title)
                            .content(R.string.msg_premium)
                            .positiveText(R.string.agree)
                            .negativeText(R.string.premium)
                            .onPositive(new MaterialDialog.SingleButtonCallback(){
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which){
                                    dialog.dismiss();
                                }})
                            .onNegative(new MaterialDialog.SingleButtonCallback(){
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which){
                                    // if user click "premium" button, ask for purchase premium
                                    dialog.dismiss();
                                    // Rechecks the flag, since the dialog may stay open while a
                                    // purchase completes elsewhere.
                                    if (!sessionMan.getHavePremium()) {
                                        bp.purchase(FenoFotoMainActivity.this, Constant.PRODUCT_ID);
                                    }
                                }})
                            .show();
                }
            }
        });

        // manage tutorial button click -> starts tutorial activity
        tutorialImageView = findViewById(R.id.tutorialImageView);
        tutorialImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), TutorialActivity.class);
                startActivityForResult(intent, 1003);
            }
        });


        // manage Disclaimer button click -> starts Disclaimer activity
        disclaimerImageView = findViewById(R.id.disclaimerImageView);
        disclaimerImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), DisclaimerActivity.class);
                startActivityForResult(intent, 1004);
            }
        });

        // manage pickMode -> call Select pick mode activity
        pickModeImageView = findViewById(R.id.pickModeImageView);
        pickModeTextView = findViewById(R.id.pickModeTextView);
        pickModeImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Started without a result request; the chosen mode is read back from the session
                // in onResume.
                Intent pickModeIntent = new Intent(FenoFotoMainActivity.this, ModeSelectionActivity.class);
                FenoFotoMainActivity.this.startActivity(pickModeIntent);
            }
        });

        // first launch init mode
        if (!sessionMan.existMode()) sessionMan.storeMode(0);

        // preload icons
        IconMan.init(this);
        IconMan iconMan = IconMan.getInstance();

        String[] pickModeList = getResources().getStringArray(R.array.pickModeList);
        pickModeImageView.setImageDrawable(iconMan.getForMain(sessionMan.getMode()));
        // The stored mode is used directly as an array index, so it must lie within pickModeList;
        // mode 0 shows the first entry and the icon getForMain(0).
        String modeName = pickModeList[sessionMan.getMode()];
        pickModeTextView.setText(modeName);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after onCreate and on every return to this screen, for example from
        // ModeSelectionActivity, so a mode changed there appears here.
        IconMan iconMan = IconMan.getInstance();
        String[] pickModeList = getResources().getStringArray(R.array.pickModeList);

        int pickMode = sessionMan.getMode();
        String modeName = pickModeList[pickMode];
        pickModeTextView.setText(modeName);
        pickModeImageView.setImageDrawable(iconMan.getForMain(pickMode));

        pickModeImageView.invalidate();
        pickModeTextView.invalidate();
    }

    @Override
    public void updateToPremium() {
        super.updateToPremium();
        refreshPremiumLabel();
    }

    /**
     * Billing callbacks may arrive off the main thread, so the view is touched only inside
     * runOnUiThread; the label reads the session flag as left by super.updateToPremium.
     */
    private void refreshPremiumLabel(){
            runOnUiThread(new Runnable() {
            public void run() {
                getPremiumImageView = findViewById(R.id.getPremiumImageView);
                if (sessionMan.getHavePremium()) {
                    getPremiumImageView.setText("Premium");
                }
                getPremiumImageView.invalidate();
            }
        });
    }

    /**
     * Both a new purchase and a restored history end in the same upgrade; productId and details
     * are not inspected.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        updateToPremium();
    }

    @Override
    public void onPurchaseHistoryRestored() {
        updateToPremium();
    }

     /**
      * Requests all three permissions together; the listener is the only place that clears
      * requiredPermission and calls initStorage.
      */
     private void checkPermission() {
        Dexter.withActivity(FenoFotoMainActivity.this)
                .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.INTERNET,
                        Manifest.permission.CAMERA)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // A partial grant does nothing here, so storage is not prepared and the
                        // paths stay null.
                        if (report.areAllPermissionsGranted()) {
                            requiredPermission = false;
                            initStorage();
                        }
                    }
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, final PermissionToken token) {
                        // Keeps the buttons blocked while the explanation is shown; dismissing the
                        // dialog by OK or by back reaches onDismiss, which resumes the request.
                        requiredPermission = true;
                        new MaterialDialog.Builder(FenoFotoMainActivity.this)
                                .title(R.string.attention_title)
                                .content(R.string.please_enable_permission)
                                .positiveText(R.string.ok)
                                .onPositive(new MaterialDialog.SingleButtonCallback(){
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which){
                                        dialog.dismiss();
                                    }})
                                .dismissListener(new DialogInterface.OnDismissListener(){
                                    @Override
                                    public void onDismiss(DialogInterface dialog){
                                        // Dexter waits for the token: once the user has read why,
                                        // the permissions are asked for.
                                        token.continuePermissionRequest();
                                    }})
                                .show();
                    }
                }).check();
    }

    /**
     * Prepares the folders and temporary paths once permissions are granted; when storage is not
     * both writable and readable, only an alert is shown and every path field stays unset.
     */
    private void initStorage() {
        storageMan = new StorageMan();

        if (storageMan.isExternalStorageWritable()
                && storageMan.isExternalStorageReadable()) {
            // scan tmp folders at start and remove abandoned files
            storageMan.clear();

            File mainDir = new File(Environment.getExternalStorageDirectory(), storageMan.getMainFolder());
            if (!mainDir.exists()) {
                mainDir.mkdirs();
            }

            // Fixed names inside the main folder, so each new session reuses and overwrites the
            // same two temporary files.
            originalImagePath = storageMan.getMainFolderAbsPath() + "/tmp_image_original.jpg";
            previewImagePath = storageMan.getMainFolderAbsPath() + "/tmp_image_preview.png";
            // Replaces the SessionMan made in onCreate and reapplies the first-launch default
            // mode.
            sessionMan = new SessionMan(this);
            if (!sessionMan.existMode()) sessionMan.storeMode(0);

            // The results of mkdirs are not checked, so a folder that cannot be created fails
            // silently here.
            File cameraDir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
            if (!cameraDir.exists()) {
                cameraDir.mkdirs();
            }

            File picturesDir = new File(Environment.getExternalStorageDirectory(), "Pictures");
            if (!picturesDir.exists()) {
                picturesDir.mkdirs();
            }
        } else {
            new MaterialDialog.Builder(this)
                    .title(R.string.alertTitle)
                    .content(R.string.externalStorageNotAvailable)
                    .positiveText(R.string.ok)
                    .show();
        }
    }

    /**
     * Every result is offered to three handlers in turn; each one claims only the request codes it
     * recognises.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass on the activity result to the helper for handling
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

        // EasyImage is always given the result, whether billing claimed it or not; gallery and
        // camera picks both arrive through this callback.
        EasyImage.handleActivityResult(requestCode, resultCode, data, FenoFotoMainActivity.this, new DefaultCallback() {
            @Override
            public void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type) {
                // Only the first returned file is used, even if several are picked.
                onPhotosReturned(imageFiles.get(0));
            }

            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {}
        });

        // A cancelled crop matches neither branch below and leaves the screen as it is.
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if(resultCode == Activity.RESULT_OK) {
                int rotation = result.getRotation();
                // The rectangle is in the original image's pixels; left 10, top 20, right 110 and
                // bottom 70 give x 10, y 20, w 100 and h 50.
                Rect cropRect = result.getCropRect();
                int xCrop = cropRect.left;
                int yCrop = cropRect.top;
                int wCrop = cropRect.width();
                int hCrop = cropRect.height();
                Uri uri = result.getUri();
                // The crop settings go to the session before the source is opened, so they are
                // already stored even when opening fails below.
                sessionMan.storeOriginalImagePath(originalImagePath);
                sessionMan.storeRotation(rotation);
                sessionMan.storeXCrop(xCrop);
                sessionMan.storeYCrop(yCrop);
                sessionMan.storeWCrop(wCrop);
                sessionMan.storeHCrop(hCrop);
                Uri uriOriginal = result.getOriginalUri();
                InputStream inputStream = null;
                try {
                    // Opens the uncropped source; the stream is handed on open to ImageCreator and
                    // is not closed in this method.
                    inputStream = this.getContentResolver().openInputStream(uriOriginal);
                } catch (FileNotFoundException e) {
                    // The original cannot be read, so the working screen is not opened without it.
                    e.printStackTrace();
                    new MaterialDialog.Builder(FenoFotoMainActivity.this)
                            .title(R.string.alertTitle)
                            .content(R.string.fileCorrupted)
                            .positiveText(R.string.ok)
                            .show();
                    return;
                }
                // Crop mode uses both the original stream and the cropper's output file as the
                // preview path.
                imageCreator.setCreationCrop();
                imageCreator.setCropInputStream(inputStream);
                imageCreator.setCropPreviewImagePath(uri.getPath());
                //starts workingactivity
                Intent intent = new Intent(FenoFotoMainActivity.this, WorkingActivity.class);
                // Zero transitions around startActivity suppress the animations; finish removes
                // this screen, so back from WorkingActivity does not return to it.
                overridePendingTransition(0, 0);
                startActivity(intent);
                overridePendingTransition(0, 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                FenoFotoMainActivity.this.finish();

            } else if(resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                LogMan.getInstance().appendLog("Crop error " + error.getMessage());
                new MaterialDialog.Builder(FenoFotoMainActivity.this)
                        .title(R.string.alertTitle)
                        .content(R.string.fileCorrupted)
                        .positiveText(R.string.ok)
                        .show();
            }
        }

    }

    /**
     * Checks a picked or captured file before handing it on; each rejection shows an alert and
     * leaves the user on this screen.
     */
    private void onPhotosReturned(File photo){
        ImageMan im = new ImageMan();
        try {
            // The limit is 20 × 1024 × 1024 = 20971520 bytes, so a 21 MB file is rejected, while a
            // file of exactly 20971520 bytes passes.
            if(im.getSizeByte(photo) > 20971520L) {
                new MaterialDialog.Builder(FenoFotoMainActivity.this)
                        .title(R.string.alertTitle)
                        .content(R.string.exceededMaximumSize)
                        .positiveText(R.string.ok)
                        .show();
                return;
            }
            // Checked only after the size check passes, so an oversize animated GIF gets the size
            // alert.
            if(im.checkAnimatedGif(photo)) {
                new MaterialDialog.Builder(FenoFotoMainActivity.this)
                        .title(R.string.alertTitle)
                        .content(R.string.animatedGifNotSupported)
                        .positiveText(R.string.ok)
                        .show();
                return;
            }
        } catch (Exception e) {
            // cannot read file? Possibly deleted
            LogMan lm = LogMan.getInstance();
            lm.appendLog("Exception reading file" + e.getMessage());
            new MaterialDialog.Builder(FenoFotoMainActivity.this)
                    .title(R.string.alertTitle)
                    .content(R.string.fileCorrupted)
                    .positiveText(R.string.ok)
                    .show();
            return;
        }

        // prepare to send the image to the standard processing activity
        imageCreator.setCreationCamera();
        imageCreator.setCameraFilePath(photo.getAbsolutePath());

        //starts workingactivity
        Intent intent = new Intent(FenoFotoMainActivity.this, WorkingActivity.class);
        // This extra is true for every image that passes through here, whether it came from the
        // gallery or the camera.
        intent.putExtra("IsFromCamera", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        overridePendingTransition(0, 0);
        startActivity(intent);
        overridePendingTransition(0, 0);
        FenoFotoMainActivity.this.finish();
    }

    @Override
    public void onDestroy() {
        // release the billing processor
        if (bp != null) {
            bp.release();
        }
        super.onDestroy();
    }

}
