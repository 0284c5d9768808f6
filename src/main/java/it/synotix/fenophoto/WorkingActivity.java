/*
 * Runs the photo editing screen. It shows the processed image, lets the user flip between it and
 * the original, tunes contrast and saturation with two sliders through color-matrix filters, and
 * saves or shares the result. onCreate starts processing through a ConnectionCheckAsyncTask.
 * Progress and completion then arrive as event-bus events, which are received between onResume and
 * onStop, and the end event switches the view to the improved image. The contrast and sat fields
 * hold the slider values for the on-screen filter, the share buttons and saveImage; when either is
 * not 1, an AdjustPhotoCall writes an adjusted copy instead of using processedImagePath as is.
 */
package it.synotix.fenophoto;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.pgssoft.gimbus.Subscribe;
import com.robertsimoes.shareable.Shareable;

import es.dmoral.toasty.Toasty;

import it.synotix.fenophoto.fenosetting.WorkingSettingsActivity;
import it.synotix.fenophoto.img.AdjustPhotoCall;
import it.synotix.fenophoto.io.AppMan;
import it.synotix.fenophoto.io.CameraPref;
import it.synotix.fenophoto.io.ExtDev;
import it.synotix.fenophoto.io.FileMan;
import it.synotix.fenophoto.io.IconMan;
import it.synotix.fenophoto.io.PrefMan;
import it.synotix.fenophoto.io.SaveFileAsynkTask;
import it.synotix.fenophoto.io.SessionMan;
import it.synotix.fenophoto.io.StorageMan;
import it.synotix.fenophoto.io.storage.Storage;
import it.synotix.fenophoto.io.storage.StoreImageThread;
import it.synotix.fenophoto.net.ConnectionCheckAsyncTask;

import java.io.File;
import java.util.UUID;

public class WorkingActivity extends BaseBillingActivity {

    /**
     * Request code for ModeSelectionActivity; onActivityResult matches it to trigger reprocessing
     * when that screen returns RESULT_OK.
     */
    private static final int MODESELECTION_ACTIVITY_REQUEST = 3001;
    /**
     * The central preview. Its color filter is rebuilt from contrast, brightness and sat whenever
     * a slider or reset changes them.
     */
    public ImageView workingImageView;
    public ImageView undoImageView;
    public TextView undoTextView;
    IconMan iconMan;
    SessionMan sessionMan;
    StorageMan storageMan;
    /**
     * Toggle for the undo button: true means the next tap shows the improved image, false means it
     * shows the original.
     */
    public boolean showProcessed;
    /**
     * Fixed temporary path of the processed image under the app's main folder; save and share read
     * it.
     */
    public String processedImagePath;
    public String originalImagePath;
    /**
     * Preview image shown first and used as the source of the original view in showOriginal.
     */
    public String previewImagePath;
    public SaveFileAsynkTask saveFileAsynkTask;
    public KProgressHUD kpDialog;
    public MaterialDialog dialog;
    boolean isFromCamera;
    /**
     * Cached, size-limited copy of the original. onCreate deletes it so a copy from an earlier
     * session is never reused.
     */
    String resizedFilePath;
    /**
     * Slider position that maps to a factor of 1.0, since the listeners divide progress by this
     * value; for example, progress 1500 gives 1.5.
     */
    private final int DEFAULT_BRIGHTNESS_PROGRESS = 1000;
    private final int DEFAULT_SATURATION_PROGRESS = 1000;
    ImageView workingSettingImageView;
    ImageView homeImageView;
    TextView homeTextView;

    ImageView processImageView;
    TextView processTextView;

    TextView settingsTextView;
    TextView titleTextView;

    Button resetBrightnessButton;
    Button resetSaturationButton;

    TextView modeTextView;
    ImageView modeImageView;

    TextView saturationTextView;
    TextView brightnessTextView;

    ImageView saveImageView;
    ImageView shareImageView;
    ImageView shareFBImageView;
    ImageView shareTwitterImageView;
    ImageView shareInstagramImageView;

    SeekBar brightnessSeekBar;
    SeekBar saturationSeekBar;

    /**
     * Identity values of the filter: multiplier 1, offset 0 and saturation 1 leave every pixel
     * unchanged.
     */
    private final float defaultSat = 1.0f;
    private final float defaultContrast = 1.0f;
    private final float defaultBrightness = 0f;

    /**
     * Current filter state, read by the listeners, the reset methods, the share buttons and
     * saveImage.
     */
    float sat = defaultSat;
    float contrast = defaultContrast;
    float brightness = defaultBrightness;

    /**
     * Blocks or restores all touch input to the window through FLAG_NOT_TOUCHABLE. Used around
     * setup and after processing ends so taps cannot reach half-ready views.
     */
    public void enable(boolean b) {
        if (b) {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_working);
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // The flag is read only when present, so it stays false when this screen is opened
            // without it; it later decides whether a finished process auto-saves.
            if (extras.containsKey("IsFromCamera")) {
                isFromCamera = extras.getBoolean("IsFromCamera");
            }
        }
        // Billing is set up before any view is wired, because the save and settings buttons may
        // call bp.purchase.
        initBilling();

        // Touch is off during the whole setup and is turned back on just before startProcess.
        enable(false);
        resizedFilePath = new StorageMan().getMainFolderAbsPath() + "/tmp_image_resized.png";
        FileMan fileMan = new FileMan();
        // Removing the stale resized copy forces showOriginal to rebuild it from the current
        // preview.
        fileMan.IfExistsDelete(resizedFilePath);
        Resources res = getResources();
        String[] pickMode = res.getStringArray(R.array.pickModeList);
        sessionMan = new SessionMan(WorkingActivity.this);
        storageMan = new StorageMan();
        // IconMan is a singleton that needs a context before getInstance returns a usable object,
        // so init must come first.
        IconMan.init(this);
        iconMan = IconMan.getInstance();

        showProcessed = true;
        processedImagePath = new StorageMan().getMainFolderAbsPath() + "/tmp_image.jpg";
        originalImagePath = sessionMan.getOriginalImagePath();
        previewImagePath = storageMan.getMainFolderAbsPath() + "/tmp_image_preview.png";
        workingImageView = findViewById(R.id.workingImageView);

        homeImageView = findViewById(R.id.homeImageView);

        workingSettingImageView = findViewById(R.id.workingSettingImageView);
        processImageView = findViewById(R.id.processImageView);
        saveImageView = findViewById(R.id.saveImageView);
        modeImageView = findViewById(R.id.modeImageView);
        shareImageView = findViewById(R.id.shareImageView);
        shareFBImageView = findViewById(R.id.shareFBImageView);
        shareTwitterImageView = findViewById(R.id.shareTwitterImageView);
        shareInstagramImageView = findViewById(R.id.shareInstagramImageView);


        homeTextView = findViewById(R.id.homeTextView);
        modeTextView = findViewById(R.id.modeTextView);
        processTextView = findViewById(R.id.processTextView);
        undoTextView = findViewById(R.id.undoTextView);
        undoTextView.setText(R.string.original);
        settingsTextView = findViewById(R.id.settingsTextView);
        titleTextView = findViewById(R.id.titleTextView);
        brightnessTextView = findViewById(R.id.brightnessTextView);
        // Both labels start from the default factors (1.0), matching the sliders placed at
        // DEFAULT_*_PROGRESS below.
        brightnessTextView.setText(getString(R.string.brightness) + ": " + String.valueOf(contrast));
        saturationTextView = findViewById(R.id.saturationTextView);
        saturationTextView.setText(getString(R.string.color) + ": " + String.valueOf(sat));
        brightnessSeekBar = findViewById(R.id.brightnessSeekBar);
        // Placing the slider before attaching its listener means this setProgress fires no
        // listener call; the listener would ignore it anyway, since it is not from the user.
        brightnessSeekBar.setProgress(DEFAULT_BRIGHTNESS_PROGRESS);
        brightnessSeekBar.setOnSeekBarChangeListener(seekBarBrightChangeListener);
        saturationSeekBar = findViewById(R.id.saturationSeekBar);
        saturationSeekBar.setProgress(DEFAULT_SATURATION_PROGRESS);
        saturationSeekBar.setOnSeekBarChangeListener(seekBarSatChangeListener);

        resetBrightnessButton = findViewById(R.id.resetBrightnessButton);
        resetSaturationButton = findViewById(R.id.resetSaturationButton);

        resetBrightnessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetBrightness();
            }
        });
        resetSaturationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSaturation();
            }
        });

        shareImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exact float comparison works because progress 1000 divided by 1000 gives exactly
                // 1.0f, so untouched or reset sliders share the processed file directly.
                if (contrast == 1 && sat == 1) {
                    shareOther(processedImagePath);
                } else {
                    // Otherwise an adjusted copy is written to a fixed share path, with a tag
                    // naming the target ("other", "fb", "tw" or "ins").
                    String savePath = storageMan.getMainFolderAbsPath() + "/tmp_image_share_adjust.png";
                    File toSaveFile = new File(savePath);
                    new AdjustPhotoCall(WorkingActivity.this, WorkingActivity.this, contrast, sat, toSaveFile, "other").Call();
                }
            }
        });
        shareFBImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contrast == 1 && sat == 1) {
                    shareFB(processedImagePath);
                } else {
                    String savePath = storageMan.getMainFolderAbsPath() + "/tmp_image_share_adjust.png";
                    File toSaveFile = new File(savePath);
                    new AdjustPhotoCall(WorkingActivity.this, WorkingActivity.this, contrast, sat, toSaveFile, "fb").Call();
                }
            }
        });
        shareTwitterImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contrast == 1 && sat == 1) {
                    shareTW(processedImagePath);
                } else {
                    String savePath = storageMan.getMainFolderAbsPath() + "/tmp_image_share_adjust.png";
                    File toSaveFile = new File(savePath);
                    new AdjustPhotoCall(WorkingActivity.this, WorkingActivity.this, contrast, sat, toSaveFile, "tw").Call();
                }
            }
        });
        shareInstagramImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contrast == 1 && sat == 1) {
                    shareIns(processedImagePath);
                } else {
                    String savePath = storageMan.getMainFolderAbsPath() + "/tmp_image_share_adjust.png";
                    File toSaveFile = new File(savePath);
                    new AdjustPhotoCall(WorkingActivity.this, WorkingActivity.this, contrast, sat, toSaveFile, "ins").Call();
                }
            }
        });
        // show the selected mode
        modeImageView.setImageDrawable(iconMan.getForWorking(sessionMan.getMode()));
        // The mode index from SessionMan indexes the pickModeList string array, so it must stay
        // within that array's bounds.
        String modeSelect = pickMode[sessionMan.getMode()];
        modeTextView.setText(modeSelect);
        modeImageView.invalidate();
        modeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WorkingActivity.this, ModeSelectionActivity.class);
                startActivityForResult(intent, MODESELECTION_ACTIVITY_REQUEST);
            }
        });
        saveImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving is premium only. Non-premium users get a dialog whose negative button
                // starts the purchase.
                if (sessionMan.getHavePremium()) {
                    WorkingActivity.this.saveImage();
                } else {
                    new MaterialDialog.Builder(WorkingActivity.this)
                            .title(R.string.attention_title)
                            .content(R.string.msg_premium_save)
                            .positiveText(R.string.agree)
                            .negativeText(R.string.premium)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                            // Premium state is checked again at click time, since a purchase may
                            // have finished while the dialog was open.
                            if (!sessionMan.getHavePremium())
                                bp.purchase(WorkingActivity.this, Constant.PRODUCT_ID);
                        }
                    }).show();
                }

            }
        });

        homeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity finishes before the main screen starts, so going home does not
                // leave this screen on the back stack.
                finish();
                Intent intent = new Intent(WorkingActivity.this, FenoFotoMainActivity.class);
                startActivity(intent);
            }
        });
        processImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Manual reprocessing uses the same task as startProcess, but with both boolean
                // arguments false.
                new ConnectionCheckAsyncTask(WorkingActivity.this, false, false).execute();
            }
        });
        // The preview is shown right away, so there is something on screen while processing runs.
        setWorkingImage(previewImagePath);


        undoImageView = findViewById(R.id.undoImageView);
        undoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap swaps views and flips the flag. For example, after processing ends the
                // flag is false, so the first tap shows the original and sets it true.
                if (showProcessed) {
                    showImproved(false);
                    showProcessed = false;
                } else {
                    showOriginal(false);
                    showProcessed = true;
                }
            }
        });
        workingSettingImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sessionMan.getHavePremium()) {
                    Intent intent = new Intent(getApplicationContext(), WorkingSettingsActivity.class);
                    // Request code 1002 has no branch in onActivityResult, so returning from
                    // settings has no effect beyond the billing and super handling.
                    startActivityForResult(intent, 1002);
                } else {
                    new MaterialDialog.Builder(WorkingActivity.this)
                            .title(R.string.attention_title)
                            .content(R.string.msg_premium)
                            .positiveText(R.string.agree)
                            .negativeText(R.string.premium)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                            if (!sessionMan.getHavePremium())
                                bp.purchase(WorkingActivity.this, Constant.PRODUCT_ID);
                        }
                    }).show();
                }

            }
        });
        enable(true);
        // Processing starts only after every view and listener exists, because the completion
        // event touches the sliders, buttons and image view.
        startProcess();
    }

    /**
     * Shares through the Facebook SDK ShareDialog. The file is decoded into a Bitmap in memory
     * rather than passed by URI, and the method stops with a toast when the app package is
     * missing.
     */
    public void shareFB(String path) {
        AppMan appMan = new AppMan();
        boolean FB = appMan.isPackageInstalled(this, "com.facebook.katana");
        if (!FB) {
            Toasty.info(this, String.format(getString(R.string.app_not_installed), "Facebook", "Facebook"), Toast.LENGTH_SHORT, true).show();
            return;
        }
        Bitmap image = BitmapFactory.decodeFile(path);
        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(image)
                .setCaption(getString(R.string.share_fenophoto_subtitle))
                .build();

        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        new ShareDialog(this).show(content, ShareDialog.Mode.AUTOMATIC);
    }

    public void shareTW(String path) {
        AppMan appMan = new AppMan();
        boolean TW = appMan.isPackageInstalled(this, "com.twitter.android");
        if (!TW) {
            Toasty.info(this, String.format(getString(R.string.app_not_installed), "Twitter", "Twitter"), Toast.LENGTH_SHORT, true).show();
            return;
        }
        File photoFile = new File(path);
        // The FileProvider authority is the package name plus ".provider", and it has to match the
        // provider declared for the app for getUriForFile to succeed.
        Uri imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photoFile);

        Shareable shareable = new Shareable.Builder(this)
                .message(getString(R.string.share_fenophoto_subtitle))
                .image(imageUri)
                .url("https://www.imageshare.example")
                .socialChannel(2)
                .build();
        shareable.share();
    }

    /**
     * Sends an ACTION_SEND intent bound to the Instagram package. The image first goes through the
     * system media store, and the returned content URI string is what the intent carries.
     */
    public void shareIns(String path) {
        AppMan appMan = new AppMan();
        boolean INS = appMan.isPackageInstalled(this, "com.instagram.android");
        if (!INS) {
            Toasty.info(this, String.format(getString(R.string.app_not_installed), "Instagram", "Instagram"), Toast.LENGTH_SHORT, true).show();
            return;
        }
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setPackage("com.instagram.android");
        try {
            // Any exception during the insert or parse is logged, and the intent still goes out,
            // just without EXTRA_STREAM.
            String insertInGallery = MediaStore.Images.Media.insertImage(this.getContentResolver(), path,
                    getString(R.string.share_fenophoto_title), getString(R.string.share_fenophoto_subtitle));
            Uri uri = Uri.parse(insertInGallery);
            share.putExtra(Intent.EXTRA_STREAM, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        share.setType("image/jpeg");
        // Even with the package installed, no activity may take the intent; that case shows the
        // same not-installed toast.
        try {
            startActivity(share);
        } catch (ActivityNotFoundException ex) {
            Toasty.info(this, String.format(getString(R.string.app_not_installed), "Instagram", "Instagram"), Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Offers the image to any app through a chooser, using a content URI from the same
     * FileProvider authority as shareTW.
     */
    public void shareOther(String path) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_fenophoto_title));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_fenophoto_subtitle));
        File photoFile = new File(path);
        Uri imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photoFile);

        shareIntent.setDataAndType(imageUri, "image/png");
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        // setType clears the data URI set just before it, so the receiver gets the image through
        // EXTRA_STREAM.
        shareIntent.setType("image/png");
        // Lets the chosen app read the content URI, which it could not open otherwise.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
    }

    /**
     * Puts the contrast multiplier back to 1, reapplies the filter with the current saturation,
     * and moves the slider to its neutral position so slider and value agree.
     */
    private void resetBrightness() {
        contrast = defaultContrast;
        brightnessTextView.setText(getString(R.string.brightness) + " " + String.valueOf(contrast));
        workingImageView.setColorFilter(adjustColor(contrast, brightness, sat));
        brightnessSeekBar.setProgress(DEFAULT_BRIGHTNESS_PROGRESS);
    }

    /**
     * Same as resetBrightness for saturation. Contrast is kept, so resetting one slider never
     * undoes the other.
     */
    private void resetSaturation() {
        sat = defaultSat;
        saturationTextView.setText(getString(R.string.color) + ": " + String.valueOf(sat));
        workingImageView.setColorFilter(adjustColor(contrast, brightness, sat));
        saturationSeekBar.setProgress(DEFAULT_SATURATION_PROGRESS);
    }

    /**
     * contrast is the per-channel multiplier and brightness the additive offset. Identity is
     * (1, 0, 1), which showOriginal uses.
     */
    public ColorMatrixColorFilter adjustColor(float contrast, float brightness, float sat) {
        // Contrast and brightness are applied first and saturation after it, because postConcat
        // applies each new matrix after the ones already in cm.
        ColorMatrix cm = new ColorMatrix();
        setContrastBrightnessFilter(cm, contrast, brightness);
        setSaturationFilter(cm, sat);
        return new ColorMatrixColorFilter(cm);
    }

    /**
     * Each color row is c times its channel plus the offset, and alpha passes through. For
     * example, with c = 1.5 and offset 0, a channel of 100 becomes 150 and 200 becomes 300, which
     * the color filter clamps to 255.
     */
    void setContrastBrightnessFilter(ColorMatrix cm, float contrast, float brightness) {
        cm.postConcat(new ColorMatrix(new float[]{
                contrast, 0, 0, 0, brightness,
                0, contrast, 0, 0, brightness,
                0, 0, contrast, 0, brightness,
                0, 0, 0, 1, 0
        }));
    }

    /**
     * setSaturation(0) gives grayscale and 1 leaves colors unchanged; values above 1 boost color.
     * For example, slider progress 0 maps to sat 0, a gray image.
     */
    void setSaturationFilter(ColorMatrix cm, float saturation) {
        ColorMatrix saturationMatrix = new ColorMatrix();
        saturationMatrix.setSaturation(saturation);
        cm.postConcat(saturationMatrix);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        WorkingActivity.this.finish();
    }

    /**
     * Loads a file into the preview with Glide's disk and memory caches off. The same temporary
     * paths are rewritten between runs, so a cached bitmap could show an older image.
     */
    public void setWorkingImage(String path) {
        Glide
                .with(this)
                .load(path)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // The previous bitmap is recycled before the new one is set, which frees
                        // its pixel memory right away.
                        if (workingImageView.getDrawable() != null) {
                            ((BitmapDrawable) workingImageView.getDrawable()).getBitmap().recycle();
                        }
                        workingImageView.setImageBitmap(resource);
                    }
                });
    }

    /**
     * Shows the unadjusted original and switches the controls to comparison mode. The image comes
     * from the cached resized copy if one exists; otherwise the preview is either shown directly
     * or, when saving with a size limit, scaled and written as that copy.
     */
    public void showOriginal(final boolean isSave) {
        // The limit applies unless the preference asks for original resolution.
        final boolean isLimitOriginalSize = !PrefMan.getInstance().isOriginalResolution();
        File resizedFile = new File(resizedFilePath);
        if (resizedFile.exists()) {
            setWorkingImage(resizedFilePath);
        } else {
            if (isLimitOriginalSize) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Reads only the image dimensions, without decoding pixels, to work out the scaled
                // size.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(previewImagePath, options);

                int photoW = options.outWidth;
                int photoH = options.outHeight;
                // The longer side is capped at 2400 and the other side scaled by the same ratio.
                // For example, 4000×3000 becomes 2400×1800, 3000×4000 becomes 1800×2400, and
                // 2000×1500 stays unchanged.
                if (options.outWidth >= options.outHeight && options.outWidth > 2400) {
                    photoH = Math.round((2400.0f / options.outWidth) * options.outHeight);
                    photoW = 2400;
                } else if (options.outHeight >= options.outWidth && options.outHeight > 2400) {
                    photoW = Math.round((2400.0f / options.outHeight) * options.outWidth);
                    photoH = 2400;
                }
                if (isSave) {
                    // Final copies are needed because the Glide callback below reads them.
                    final int photoWTmp = photoW;
                    final int photoHtmp = photoH;

                    Glide
                            .with(this)
                            .load(previewImagePath)
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    Bitmap resized = Bitmap.createScaledBitmap(resource, photoWTmp, photoHtmp, true);
                                    workingImageView.setImageBitmap(resized);
                                    // The resized bitmap is written off the UI thread; once the
                                    // file exists, later calls take the first branch and reuse it.
                                    StoreImageThread storeImageThread = new StoreImageThread(resizedFilePath, resized);
                                    storeImageThread.start();
                                }
                            });
                } else {
                    // No resized copy has been written yet, so the preview itself is shown.
                    setWorkingImage(previewImagePath);
                }
            } else {
                setWorkingImage(previewImagePath);
            }
        }
        if (isSave) {
            workingImageView.invalidate();
        }

        // The redo icon and the "improved" label show what the next tap of the undo button will
        // bring back.
        IconicsDrawable redoIcon = new IconicsDrawable(WorkingActivity.this)
                .icon(GoogleMaterial.Icon.gmd_redo)
                .color(Color.WHITE)
                .sizeDp(50);
        undoTextView.setText(R.string.improved);
        titleTextView.setText(R.string.original);

        undoTextView.invalidate();
        undoImageView.setImageDrawable(redoIcon);
        // The sliders and resets are turned off while the original is shown, since the identity
        // filter below ignores their values.
        brightnessSeekBar.setEnabled(false);
        saturationSeekBar.setEnabled(false);
        resetBrightnessButton.setEnabled(false);
        resetSaturationButton.setEnabled(false);

        workingImageView.setColorFilter(adjustColor(1, 0, 1));
    }

    /**
     * Shows the processed image with the current filter and turns the adjustment controls back on.
     * It mirrors showOriginal, so the undo toggle can switch between the two.
     */
    public void showImproved(boolean isSave) {
        setWorkingImage(processedImagePath);
        if (isSave) {
            workingImageView.invalidate();
        }

        IconicsDrawable undoIcon = new IconicsDrawable(WorkingActivity.this)
                .icon(GoogleMaterial.Icon.gmd_undo)
                .color(Color.WHITE)
                .sizeDp(50);
        undoTextView.setText(R.string.original);
        titleTextView.setText(R.string.improved);
        undoTextView.invalidate();
        undoImageView.setImageDrawable(undoIcon);
        brightnessSeekBar.setEnabled(true);
        saturationSeekBar.setEnabled(true);
        resetBrightnessButton.setEnabled(true);
        resetSaturationButton.setEnabled(true);
        // The current slider values are reapplied, so adjustments made before switching to the
        // original are not lost.
        workingImageView.setColorFilter(adjustColor(contrast, brightness, sat));
    }

    private void startProcess() {
        // Starts the first processing run with both boolean arguments true; the event-bus handlers
        // below pick up its progress and completion.
        new ConnectionCheckAsyncTask(this, true, true).execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Pass on the activity result to the helper for handling
        if (!bp.handleActivityResult(requestCode, resultCode, intent)) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
        if (requestCode == MODESELECTION_ACTIVITY_REQUEST && resultCode == RESULT_OK) { // reprocess
            // A confirmed new mode reprocesses the image with the same task the process button
            // uses.
            new ConnectionCheckAsyncTask(this, false, false).execute();
        } else if (requestCode == 25 && resultCode == RESULT_OK) {
            // Persist access permissions.
            getContentResolver().takePersistableUriPermission(intent.getData(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            DocumentFile.fromTreeUri(this, intent.getData());
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Saves the processed image under a random UUID name in a Fenophoto folder on the storage
     * chosen in preferences. Index 0 is written through a local file task; any later index goes
     * through ExtDev, after checking for write permission.
     */
    public void saveImage() {
        String uuid = UUID.randomUUID().toString();
        File fromFile = new File(processedImagePath);
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference holds the storage index as a string, defaulting to "0", and it indexes
        // the list from Storage.getStorages.
        int storageFolder = Integer.parseInt(SP.getString(getString(R.string.pref_storage_fenophoto_folder_key), "0"));
        String extension = "";
        // The extension is taken from the processed path, so with tmp_image.jpg the saved name is
        // "<uuid>.jpg"; without a dot it stays empty.
        int i = processedImagePath.lastIndexOf('.');
        if (i != -1) {
            extension = processedImagePath.substring(i);
        }
        ExtDev extDev = new ExtDev();
        String targetPathSD = Storage.getStorages(this).get(storageFolder).getAbsolutePath() + "/Fenophoto/";
        String targetFileName = uuid + extension;
        String targetPath = targetPathSD + targetFileName;
        File toSaveFile = new File(targetPath);
        Uri uri = Uri.fromFile(Storage.getStorages(WorkingActivity.this).get(storageFolder).getAbsoluteFile());

        if (storageFolder > 0) {
            // Without a permitted root, the dialog starts a folder-tree picker (request 25) and
            // the save stops; the user has to save again after granting access.
            if (!extDev.getPermissibleRoot(uri, WorkingActivity.this)) {
                new MaterialDialog.Builder(this)
                        .title(R.string.write_protected_title)
                        .content(R.string.write_protected_message)
                        .positiveText(R.string.ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                startActivityForResult(intent, 25);
                            }
                        }).show();
                return;
            }
            // This branch copies fromFile through ExtDev and reports success right away, without
            // the AdjustPhotoCall path used for the first storage.
            ExtDev.copy(targetFileName, fromFile, targetPathSD, this);
            Toasty.success(this, getString(R.string.save_successfull) + " " + toSaveFile.getAbsolutePath(), Toast.LENGTH_LONG, true).show();
            return;
        }

        boolean success = true;
        File folder = new File(targetPathSD);
        if (!folder.exists()) {
            // mkdir creates only the last folder, so the storage root has to exist already.
            success = folder.mkdir();
        }
        if (success) {
            // With neutral sliders the processed file is copied by a background task; otherwise
            // AdjustPhotoCall writes an adjusted version, with an empty tag, straight to the
            // target.
            if (contrast == 1 && sat == 1) {
                saveFileAsynkTask = new SaveFileAsynkTask(WorkingActivity.this, WorkingActivity.this, fromFile, toSaveFile);
                saveFileAsynkTask.execute();
            } else {
                new AdjustPhotoCall(WorkingActivity.this, WorkingActivity.this, contrast, sat, toSaveFile, "").Call();
            }
        } else {
            new MaterialDialog.Builder(WorkingActivity.this)
                    .title(R.string.save_unsuccessfull)
                    .content(R.string.error_can_not_create_folder_error)
                    .positiveText(R.string.ok)
                    .show();
        }
    }

    /**
     * Maps the brightness slider to the contrast multiplier, progress divided by 1000; only user
     * drags count, so the programmatic setProgress in resetBrightness does not redo this work.
     */
    SeekBar.OnSeekBarChangeListener seekBarBrightChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                contrast = (float) progress / DEFAULT_BRIGHTNESS_PROGRESS;
                String str = getString(R.string.brightness) + " " + String.valueOf(contrast);
                brightnessTextView.setText(str);
                workingImageView.setColorFilter(adjustColor(contrast, brightness, sat));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    /**
     * Maps the color slider to the saturation factor in the same way. For example, progress 500
     * gives sat 0.5, a half-desaturated preview.
     */
    SeekBar.OnSeekBarChangeListener seekBarSatChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                sat = (float) progress / DEFAULT_SATURATION_PROGRESS;
                String str = getString(R.string.color) + ": " + String.valueOf(sat);
                saturationTextView.setText(str);
                workingImageView.setColorFilter(adjustColor(contrast, brightness, sat));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    public void addImageGallery(File file) {
        // The media store refuses a given _data path from this target SDK; its scanner registers the file.
        MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here lets progress and end events reach this activity while it is in the
        // foreground; onStop undoes it.
        EventBusSingleton.getInstance().register(this);

        // refresh the mode icon
        IconMan iconMan = IconMan.getInstance();
        int mode = sessionMan.getMode();
        modeImageView.setImageDrawable(iconMan.getForWorking(mode));
        modeImageView.invalidate();
    }

    @Override
    protected void onStop() {
        EventBusSingleton.getInstance().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void receiveEvent(EventRefreshProgress event) {
        // The progress value is rounded for display. For example, prog 42.6 shows as the label
        // followed by "43%". kpDialog must have been assigned before progress events arrive.
        String dp = getString(R.string.progress_dialog) + " " + Math.round(event.prog);
        kpDialog.setDetailsLabel(dp + "%");
    }

    @Subscribe
    public void receiveEvent(EventEndProgress event) {
        // Touch is blocked while the view swaps to the improved image and state flips, so the next
        // undo tap shows the original.
        enable(false);
        showImproved(true);
        showProcessed = false;
        // Touches stay blocked for 500 ms without holding up the UI thread.
        workingImageView.postDelayed(new Runnable() {
            public void run() {
                enable(true);
            }
        }, 500);
        // Auto-save runs only for photos that came from the camera, and only when the camera
        // preference enables it.
        if (new CameraPref().IsCameraAutoSaveEnabled(this) && isFromCamera)
            saveImage();
        // The event decides whether both sliders go back to neutral after a run.
        if (event.resetSlider) {
            resetSaturation();
            resetBrightness();
        }
    }

    @Override
    public void onDestroy() {
        // The billing processor exists only if initBilling set it up, so it is released only when
        // it is not null.
        if (bp != null) {
            bp.release();
        }
        super.onDestroy();
    }
}
