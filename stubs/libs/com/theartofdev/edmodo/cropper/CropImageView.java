/*
 * Stand-in for the Android Image Cropper library (com.theartofdev.edmodo.cropper): the view that
 * shows the image being cropped, with the crop window drawn on it. Not draggable.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * Draws the image turned by the current rotation and fitted into the view, dims what lies outside
 * the crop window, and outlines the window (with thirds when the guidelines are on).
 */
public class CropImageView extends View {

    /** Whether the crop window shows the rule-of-thirds lines. */
    public enum Guidelines {
        OFF,
        ON
    }

    /** Longest side drawn; larger images are drawn from a scaled copy. */
    private static final int MAX_PREVIEW_SIDE = 2048;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix imageMatrix = new Matrix();

    private Bitmap bitmap;
    private Bitmap preview;
    private Rect cropRect;
    private int rotatedDegrees;
    private Guidelines guidelines = Guidelines.OFF;

    public CropImageView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        dimPaint.setColor(0x99000000);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * density);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setColor(0xAAFFFFFF);
        guidePaint.setStrokeWidth(density);
    }

    /**
     * Shows the image with the given crop window (in the image's pixels).
     */
    public void setImage(Bitmap bitmap, Rect cropRect) {
        this.bitmap = bitmap;
        this.cropRect = new Rect(cropRect);
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > MAX_PREVIEW_SIDE) {
            float scale = (float) MAX_PREVIEW_SIDE / side;
            preview = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        } else {
            preview = bitmap;
        }
        invalidate();
    }

    public void setRotatedDegrees(int degrees) {
        rotatedDegrees = degrees;
        invalidate();
    }

    public int getRotatedDegrees() {
        return rotatedDegrees;
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // image pixels -> view: turn about the origin, move back into positive space, fit, centre
        imageMatrix.reset();
        imageMatrix.postRotate(rotatedDegrees);
        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        imageMatrix.mapRect(bounds);
        imageMatrix.postTranslate(-bounds.left, -bounds.top);
        float scale = Math.min(getWidth() / bounds.width(), getHeight() / bounds.height());
        imageMatrix.postScale(scale, scale);
        imageMatrix.postTranslate((getWidth() - bounds.width() * scale) / 2f,
                (getHeight() - bounds.height() * scale) / 2f);

        Matrix drawMatrix = new Matrix(imageMatrix);
        drawMatrix.preScale((float) bitmap.getWidth() / preview.getWidth(),
                (float) bitmap.getHeight() / preview.getHeight());
        canvas.drawBitmap(preview, drawMatrix, bitmapPaint);

        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        imageMatrix.mapRect(image);
        RectF window = new RectF(cropRect);
        imageMatrix.mapRect(window);

        // dim the image outside the window
        canvas.drawRect(image.left, image.top, image.right, window.top, dimPaint);
        canvas.drawRect(image.left, window.bottom, image.right, image.bottom, dimPaint);
        canvas.drawRect(image.left, window.top, window.left, window.bottom, dimPaint);
        canvas.drawRect(window.right, window.top, image.right, window.bottom, dimPaint);

        canvas.drawRect(window, borderPaint);
        if (guidelines == Guidelines.ON) {
            float thirdW = window.width() / 3f;
            float thirdH = window.height() / 3f;
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(window.left + i * thirdW, window.top, window.left + i * thirdW, window.bottom, guidePaint);
                canvas.drawLine(window.left, window.top + i * thirdH, window.right, window.top + i * thirdH, guidePaint);
            }
        }
    }
}
