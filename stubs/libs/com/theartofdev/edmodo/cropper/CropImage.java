/*
 * Stand-in for the Android Image Cropper library (com.theartofdev.edmodo.cropper): only what the
 * app calls. CropImage.activity() starts CropImageActivity and getActivityResult reads its answer.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

/**
 * Entry point of the cropper: a builder that starts the crop activity, and the reader of its
 * result.
 */
public final class CropImage {

    /** Request code the crop activity is started with. */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    /** Result code of the crop activity when decoding or writing the image failed. */
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    // options handed to CropImageActivity
    static final String EXTRA_FORMAT = "com.theartofdev.edmodo.cropper.FORMAT";
    static final String EXTRA_QUALITY = "com.theartofdev.edmodo.cropper.QUALITY";
    static final String EXTRA_GUIDELINES = "com.theartofdev.edmodo.cropper.GUIDELINES";
    static final String EXTRA_PADDING_RATIO = "com.theartofdev.edmodo.cropper.PADDING_RATIO";
    static final String EXTRA_ALLOW_FLIPPING = "com.theartofdev.edmodo.cropper.ALLOW_FLIPPING";
    static final String EXTRA_CROP_TITLE = "com.theartofdev.edmodo.cropper.CROP_TITLE";

    // result extras
    static final String EXTRA_RESULT_URI = "com.theartofdev.edmodo.cropper.RESULT_URI";
    static final String EXTRA_RESULT_ORIGINAL_URI = "com.theartofdev.edmodo.cropper.RESULT_ORIGINAL_URI";
    static final String EXTRA_RESULT_CROP_RECT = "com.theartofdev.edmodo.cropper.RESULT_CROP_RECT";
    static final String EXTRA_RESULT_ROTATION = "com.theartofdev.edmodo.cropper.RESULT_ROTATION";
    static final String EXTRA_RESULT_ERROR = "com.theartofdev.edmodo.cropper.RESULT_ERROR";

    private CropImage() {
    }

    /**
     * Starts building the crop activity request; the user picks the image inside it.
     */
    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /**
     * Reads the crop activity's answer, or null when there is no data (a cancelled crop).
     */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        Exception error = null;
        if (data.hasExtra(EXTRA_RESULT_ERROR)) {
            error = (Exception) data.getSerializableExtra(EXTRA_RESULT_ERROR);
        }
        return new ActivityResult(
                (Uri) data.getParcelableExtra(EXTRA_RESULT_URI),
                (Uri) data.getParcelableExtra(EXTRA_RESULT_ORIGINAL_URI),
                (Rect) data.getParcelableExtra(EXTRA_RESULT_CROP_RECT),
                data.getIntExtra(EXTRA_RESULT_ROTATION, 0),
                error);
    }

    /**
     * Collects the crop options into the intent of CropImageActivity.
     */
    public static final class ActivityBuilder {

        private final Intent options = new Intent();

        ActivityBuilder() {
        }

        public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
            options.putExtra(EXTRA_FORMAT, format.name());
            return this;
        }

        public ActivityBuilder setOutputCompressQuality(int quality) {
            options.putExtra(EXTRA_QUALITY, quality);
            return this;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            options.putExtra(EXTRA_GUIDELINES, guidelines.name());
            return this;
        }

        /**
         * Ratio of the image's width (and height) left between each image edge and the initial
         * crop window.
         */
        public ActivityBuilder setInitialCropWindowPaddingRatio(float ratio) {
            options.putExtra(EXTRA_PADDING_RATIO, ratio);
            return this;
        }

        /**
         * Kept for the callers; the stand-in activity offers no flipping either way.
         */
        public ActivityBuilder setAllowFlipping(boolean allowFlipping) {
            options.putExtra(EXTRA_ALLOW_FLIPPING, allowFlipping);
            return this;
        }

        public ActivityBuilder setCropMenuCropButtonTitle(CharSequence title) {
            options.putExtra(EXTRA_CROP_TITLE, title);
            return this;
        }

        /**
         * Starts CropImageActivity for result with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
         */
        public void start(Activity activity) {
            Intent intent = new Intent(options);
            intent.setClass(activity, CropImageActivity.class);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * The crop activity's answer: the written crop, the picked image, the crop window in the
     * picked image's pixels, the rotation in degrees, or the error.
     */
    public static final class ActivityResult {

        private final Uri uri;
        private final Uri originalUri;
        private final Rect cropRect;
        private final int rotation;
        private final Exception error;

        ActivityResult(Uri uri, Uri originalUri, Rect cropRect, int rotation, Exception error) {
            this.uri = uri;
            this.originalUri = originalUri;
            this.cropRect = cropRect;
            this.rotation = rotation;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Uri getOriginalUri() {
            return originalUri;
        }

        public Rect getCropRect() {
            return cropRect;
        }

        public int getRotation() {
            return rotation;
        }

        public Exception getError() {
            return error;
        }
    }
}
