/*
 * Stand-in for the KProgressHUD library (com.kaopiz.kprogresshud): only what the app calls. A
 * dialog with a spinner (or a custom view), a label and a details label on a dark rounded
 * background, all built in code.
 */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Progress HUD: configure with the setters (before or after show), then show() and dismiss().
 * Setters must run on the UI thread.
 */
public class KProgressHUD {

    /** What the HUD shows above its labels. */
    public enum Style {
        /**
         * Only the spinning style exists in this stub; the library's Style also offers determinate
         * pie, annular and bar styles.
         */
        SPIN_INDETERMINATE
    }

    private final Dialog dialog;
    private final FrameLayout indicatorHolder;
    private final ProgressBar spinner;
    private final SpinnerDrawable spinnerDrawable;
    private final TextView labelText;
    private final TextView detailsText;

    private KProgressHUD(Context context) {
        float density = context.getResources().getDisplayMetrics().density;

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = Math.round(20 * density);
        box.setPadding(padding, padding, padding, padding);
        box.setMinimumWidth(Math.round(100 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(10 * density);
        box.setBackgroundDrawable(background);

        indicatorHolder = new FrameLayout(context);
        box.addView(indicatorHolder, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        spinnerDrawable = new SpinnerDrawable(density);
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setIndeterminateDrawable(spinnerDrawable);
        indicatorHolder.addView(spinner);

        labelText = newText(context, 16, Color.WHITE, density);
        box.addView(labelText);
        detailsText = newText(context, 13, 0xFFDDDDDD, density);
        box.addView(detailsText);

        dialog.setContentView(box);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }

    private static TextView newText(Context context, int sp, int color, float density) {
        TextView text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        text.setTextColor(color);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, Math.round(8 * density), 0, 0);
        text.setVisibility(View.GONE);
        return text;
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    /**
     * Shows the spinner (replacing a custom view).
     */
    public KProgressHUD setStyle(Style style) {
        // The style argument is ignored here, since its one constant always means the spinner.
        showIndicator(spinner);
        return this;
    }

    public KProgressHUD setLabel(String label) {
        setText(labelText, label);
        return this;
    }

    /**
     * Second, smaller line under the label; hidden while empty. Can be changed while showing.
     */
    public KProgressHUD setDetailsLabel(String details) {
        setText(detailsText, details);
        return this;
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Whether the back key cancels (dismisses) the HUD; off by default.
     */
    public KProgressHUD setCancellable(boolean cancellable) {
        dialog.setCancelable(cancellable);
        return this;
    }

    /**
     * Slows the spinner down: one turn takes scale seconds (1 by default).
     */
    public KProgressHUD setAnimationSpeed(int scale) {
        spinnerDrawable.setPeriod(1000L * Math.max(1, scale));
        return this;
    }

    /**
     * How much the screen behind the HUD is darkened, 0 (not at all) to 1 (black).
     */
    public KProgressHUD setDimAmount(float dimAmount) {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.dimAmount = dimAmount;
        window.setAttributes(attributes);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        return this;
    }

    /**
     * Shows the view instead of the spinner.
     */
    public KProgressHUD setCustomView(View view) {
        showIndicator(view);
        return this;
    }

    private void showIndicator(View view) {
        if (view.getParent() == indicatorHolder) {
            return;
        }
        indicatorHolder.removeAllViews();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        indicatorHolder.addView(view);
    }

    public KProgressHUD show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return this;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * A three-quarter white ring that turns once per period while the progress bar runs it.
     */
    private static class SpinnerDrawable extends Drawable implements Animatable, Runnable {

        private static final long FRAME_MS = 16;

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int size;
        private long period = 1000;
        private long startTime;
        private boolean running;

        SpinnerDrawable(float density) {
            size = Math.round(40 * density);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4 * density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(Color.WHITE);
        }

        void setPeriod(long period) {
            this.period = period;
        }

        @Override
        public void draw(Canvas canvas) {
            float inset = paint.getStrokeWidth();
            RectF oval = new RectF(getBounds());
            oval.inset(inset, inset);
            float angle = running ? (SystemClock.uptimeMillis() - startTime) % period * 360f / period : 0f;
            canvas.drawArc(oval, angle, 270f, false, paint);
        }

        @Override
        public void start() {
            if (!running) {
                running = true;
                startTime = SystemClock.uptimeMillis();
                scheduleSelf(this, startTime + FRAME_MS);
            }
        }

        @Override
        public void stop() {
            running = false;
            unscheduleSelf(this);
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public void run() {
            if (running) {
                invalidateSelf();
                scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
            }
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
