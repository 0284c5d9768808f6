/*
 * Exercises WorkingActivity end to end against the ProcessingServer from TestSupport, with a photo
 * picked on the home screen or shared from another app. The server serves the whole run, so tests
 * assert differences from the upload, process and retry counts read in setUp. Images are checked
 * pixel by pixel with near, and slider effects by drawing one pixel through the view's colour
 * filter. ShortReadTimeout caps OkHttp read timeouts, so a stalled process call times out within a
 * second and the retry path runs.
 */
package it.synotix.fenophoto;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import it.synotix.fenophoto.io.PrefMan;
import it.synotix.fenophoto.io.SessionMan;
import it.synotix.fenophoto.io.StorageMan;
import it.synotix.fenophoto.standin.ProcessingServer;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import pl.aprilapps.easyphotopicker.EasyImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The working screen's processing, original/improved toggle, sliders and reprocess, and the
 * error paths of the server round trip.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProcessTest {

    /**
     * Solid colour of every test photo; the improved and filtered colours asserted below are
     * derived from it.
     */
    private static final int ORIGINAL = Color.rgb(200, 60, 40);
    /** ORIGINAL after the default mode's adjustment: contrast 1.05, brightness +5, saturation 1.1. */
    private static final int IMPROVED = Color.rgb(219, 57, 34);

    private ProcessingServer server;
    /** The server's uploads, processes and retries before the test (it serves the whole run). */
    private int[] before;
    private ActivityController<WorkingActivity> controller;
    private WorkingActivity working;
    /**
     * Distinct percentage texts seen on the HUD, kept in first-seen order so a failed assertion
     * prints them as they came.
     */
    private final Set<String> hud = new LinkedHashSet<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.device(true);
        server = TestSupport.server();
        // Counters are read now and tests assert differences, since earlier tests already drove
        // the same server.
        before = new int[]{server.uploads(), server.processes(), server.retries()};
    }

    /** Stops the screen, as leaving it would: it leaves the app's one event bus. */
    @After
    public void tearDown() {
        // Stays null if a test fails before the working screen is built.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aPickedPhotoIsProcessedWithTheModesSettingsAndShown() throws Exception {
        pick();
        // Slid before processing ends, so the final assertion shows that displaying the result
        // resets the slider to 1000.
        slide(working.brightnessSeekBar, 1100);
        processed();
        // The mode's settings reach the server as string parameters.
        assertEquals("true", server.lastProcessParameters().get("adjustment"));
        assertEquals("1.1", server.lastProcessParameters().get("saturation"));
        assertEquals("5", server.lastProcessParameters().get("brightness"));
        assertEquals("1.05", server.lastProcessParameters().get("contrast"));
        // The crop covers the whole 200x100 photo from its origin.
        assertEquals("0 0 200 100", crop());
        Bitmap improved = BitmapFactory.decodeFile(working.processedImagePath);
        assertEquals(200, improved.getWidth());
        // Checks the centre pixel of the saved file before waiting for the view to show it.
        assertTrue(near(IMPROVED, improved.getPixel(100, 50)));
        TestSupport.idleUntil(() -> near(IMPROVED, shown()));
        // At least two distinct percentages must have shown, one of them 100%; the set is printed
        // on failure.
        assertTrue(hud.toString(), hud.size() >= 2
                && hud.contains(working.getString(R.string.progress_dialog) + " 100%"));
        assertEquals(1000, working.brightnessSeekBar.getProgress());
    }

    @Test
    public void undoTogglesTheOriginalWithoutSlidersAndTheImproved() throws Exception {
        pick();
        processed();
        slide(working.brightnessSeekBar, 1100);
        working.undoImageView.performClick();
        TestSupport.idleUntil(() -> near(ORIGINAL, shown()));
        assertEquals(working.getString(R.string.original), working.titleTextView.getText().toString());
        assertFalse(working.brightnessSeekBar.isEnabled() || working.saturationSeekBar.isEnabled()
                || working.resetBrightnessButton.isEnabled() || working.resetSaturationButton.isEnabled());
        // A grey pixel passing through unchanged means the view applies no tint while the original
        // is shown.
        assertTrue(near(Color.GRAY, filtered(Color.GRAY)));
        working.undoImageView.performClick();
        TestSupport.idleUntil(() -> near(IMPROVED, shown()));
        assertTrue(working.brightnessSeekBar.isEnabled() && working.saturationSeekBar.isEnabled()
                && working.resetBrightnessButton.isEnabled() && working.resetSaturationButton.isEnabled());
        // Color.GRAY is 136 per channel; 136 x 1.1 = 149.6, so 150 means the brightness 1.1 set
        // before undo is back with the improved image.
        assertTrue(near(Color.rgb(150, 150, 150), filtered(Color.GRAY)));
    }

    @Test
    public void slidersTintTheImageAndResetButtonsRestoreThem() throws Exception {
        pick();
        processed();
        slide(working.brightnessSeekBar, 1100);
        slide(working.saturationSeekBar, 900);
        // Progress 1100 reads as 1.1 and 900 as 0.9, so labels show progress over 1000.
        assertTrue(working.brightnessTextView.getText().toString().endsWith(" 1.1"));
        assertTrue(working.saturationTextView.getText().toString().endsWith(" 0.9"));
        // x1.1 gives (220, 66, 44), then saturation 0.9 around its luminance 97
        assertTrue(near(Color.rgb(208, 69, 49), filtered(ORIGINAL)));
        working.resetBrightnessButton.performClick();
        working.resetSaturationButton.performClick();
        assertTrue(working.brightnessTextView.getText().toString().endsWith(" 1.0"));
        assertTrue(working.saturationTextView.getText().toString().endsWith(" 1.0"));
        assertEquals(1000, working.brightnessSeekBar.getProgress());
        assertEquals(1000, working.saturationSeekBar.getProgress());
        // Both resets together give a neutral filter again.
        assertTrue(near(ORIGINAL, filtered(ORIGINAL)));
    }

    @Test
    public void processAndANewModeReprocessWithoutUploadingAndKeepTheSliders() throws Exception {
        pick();
        processed();
        slide(working.brightnessSeekBar, 1100);
        // The process icon sends a second process call for the same image.
        working.processImageView.performClick();
        reprocessed(2);
        new SessionMan(working).storeMode(PrefMan.MODE_COLOR); // as ModeSelectionActivity's select does
        working.modeImageView.performClick();
        ShadowActivity.IntentForResult modes = shadowOf(working).getNextStartedActivityForResult();
        assertEquals(ModeSelectionActivity.class.getName(), modes.intent.getComponent().getClassName());
        // Returning RESULT_OK with no data is enough to start a third process with the stored
        // mode.
        shadowOf(working).callOnActivityResult(modes.requestCode, Activity.RESULT_OK, null);
        reprocessed(3);
        // One upload across three processes: reprocessing reuses the uploaded image.
        assertEquals(1, server.uploads() - before[0]);
        assertEquals("1.4", server.lastProcessParameters().get("saturation"));
        assertEquals("0 0 200 100", crop());
        // the colour mode: contrast 1.05, saturation 1.4
        assertTrue(near(Color.rgb(246, 40, 11), BitmapFactory.decodeFile(working.processedImagePath).getPixel(100, 50)));
        // The slider keeps its 1100 through both reprocesses.
        assertEquals(1100, working.brightnessSeekBar.getProgress());
        assertTrue(working.brightnessTextView.getText().toString().endsWith(" 1.1"));
        // 128 x 1.1 = 140.8, so 141: the kept brightness still tints the new image.
        assertTrue(near(Color.rgb(141, 141, 141), filtered(Color.rgb(128, 128, 128))));
    }

    @Test
    public void withoutConnectionTheConnectionDialogShows() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network means the app sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        // a photo shared from another app, while the improved image of an earlier one is left
        File photo = TestSupport.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg"),
                200, 100, ORIGINAL);
        // Blue, so it can be told apart from the shared photo when toggled below.
        TestSupport.jpeg(new File(new StorageMan().getMainFolderAbsPath(), "tmp_image.jpg"), 200, 100, Color.BLUE);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo))).setup().get();
        // ShareActivity finishes after handing the photo on; the intent it started opens the
        // working screen.
        TestSupport.idleUntil(share::isFinishing);
        controller = Robolectric.buildActivity(WorkingActivity.class, shadowOf(share).getNextStartedActivity()).setup();
        working = controller.get();
        MaterialDialog error = errorDialog();
        assertEquals(working.getString(R.string.connection_not_available), error.getContentView().getText().toString());
        // The connection check stops the flow before any upload.
        assertEquals(0, server.uploads() - before[0]);
        // the improved image shown is the one left, and the original is the photo's own preview
        error.dismiss();
        // The first toggle lands on the blue leftover and the second on the shared photo's
        // ORIGINAL colour.
        working.undoImageView.performClick();
        TestSupport.idleUntil(() -> near(Color.BLUE, shown()));
        working.undoImageView.performClick();
        TestSupport.idleUntil(() -> near(ORIGINAL, shown()));
    }

    @Test
    public void aFailedUploadShowsTheErrorAndReturnsHome() throws Exception {
        // Only the next upload fails.
        server.failNextUploads(1);
        pick();
        // Confirming the error closes the HUD, starts home and finishes the working screen.
        errorDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(working.kpDialog.isShowing());
        assertEquals(FenoFotoMainActivity.class.getName(),
                shadowOf(working).getNextStartedActivity().getComponent().getClassName());
        assertTrue(working.isFinishing());
        // The failure came before any process call.
        assertEquals(0, server.processes() - before[1]);
    }

    @Test
    @Config(shadows = ShortReadTimeout.class)
    public void aProcessTimeoutIsRetried() throws Exception {
        // The next process call stalls 3 s, past the 1 s read cap, so it times out.
        server.stallNextProcesses(1, 3000);
        pick();
        processed();
        assertEquals(1, server.processes() - before[1]);
        // One process plus one retry, and the retried result still has the improved colour.
        assertEquals(1, server.retries() - before[2]);
        assertTrue(near(IMPROVED, BitmapFactory.decodeFile(working.processedImagePath).getPixel(100, 50)));
    }

    @Test
    @Config(shadows = ShortReadTimeout.class)
    public void whenTheRetriesFailTooTheErrorShowsWithoutTheProgress() throws Exception {
        server.stallNextProcesses(1, 3000);
        // All three retries fail as well.
        server.failNextRetries(3);
        pick();
        assertEquals(working.getString(R.string.connection_not_available),
                errorDialog().getContentView().getText().toString());
        // Three retries are tried before the error shows, and the HUD is closed behind it.
        assertEquals(3, server.retries() - before[2]);
        assertFalse(working.kpDialog.isShowing());
    }

    /**
     * A slow server: reads time out after at most 1 s (FileTarget's process calls wait 120 s).
     */
    @Implements(value = OkHttpClient.Builder.class, isInAndroidSdk = false)
    public static class ShortReadTimeout {
        @RealObject
        private OkHttpClient.Builder real;

        @Implementation
        protected OkHttpClient.Builder readTimeout(long timeout, TimeUnit unit) {
            // @Direct calls the real builder method, not this shadow again. min caps the value:
            // 120 s becomes 120000 ms, then 1000 ms, while 500 ms stays 500.
            return reflector(BuilderReflector.class, real).readTimeout(Math.min(unit.toMillis(timeout), 1000),
                    TimeUnit.MILLISECONDS);
        }

        @ForType(OkHttpClient.Builder.class)
        interface BuilderReflector {
            @Direct
            OkHttpClient.Builder readTimeout(long timeout, TimeUnit unit);
        }
    }

    /**
     * The user picks a 200x100 photo from the gallery on the home screen; the working screen opens.
     */
    private void pick() throws Exception {
        // A 200x100 photo in ORIGINAL, which the crop and pixel checks assume.
        File photo = TestSupport.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg"),
                200, 100, ORIGINAL);
        FenoFotoMainActivity home = Robolectric.buildActivity(FenoFotoMainActivity.class).setup().get();
        // Waits until home has its permissions, or the pick would only show the enable dialog.
        TestSupport.idleUntil(() -> !home.requiredPermission);
        home.findViewById(R.id.pickImageLinearLayout).performClick();
        ShadowActivity shadow = shadowOf(home);
        // The pick must use EasyImage's gallery request code, which is then answered with the
        // photo's file URI.
        assertEquals(EasyImage.REQ_PICK_PICTURE_FROM_GALLERY, shadow.getNextStartedActivityForResult().requestCode);
        shadow.callOnActivityResult(EasyImage.REQ_PICK_PICTURE_FROM_GALLERY, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        // Built from the intent home started after the pick, so it receives the picked image; each
        // call replaces controller and working, so tearDown stops only the last screen.
        controller = Robolectric.buildActivity(WorkingActivity.class, shadow.getNextStartedActivity()).setup();
        working = controller.get();
    }

    /** Runs until the improved image is on screen, noting the percentages the HUD showed. */
    private void processed() throws Exception {
        TestSupport.idleUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The HUD may not have opened yet on early idles.
            if (dialog != null) {
                percentages(dialog.getWindow().getDecorView(), hud);
            }
            // The wait ends once the working screen clears showProcessed.
            return !working.showProcessed;
        });
    }

    private void reprocessed(int processes) throws Exception {
        // The count is a total since setUp, so 2 means the first process plus one reprocess; the
        // wait also needs the HUD closed.
        TestSupport.idleUntil(() -> server.processes() - before[1] == processes && !working.kpDialog.isShowing());
    }

    private MaterialDialog errorDialog() throws Exception {
        // Waits until the latest dialog is a MaterialDialog, skipping any other kind shown before
        // it.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private String crop() {
        // The four crop parameters joined by spaces as "x y w h"; a missing one prints as null.
        return server.lastProcessParameters().get("xCrop") + " " + server.lastProcessParameters().get("yCrop") + " "
                + server.lastProcessParameters().get("wCrop") + " " + server.lastProcessParameters().get("hCrop");
    }

    /** The user drags the bar to progress. */
    private static void slide(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // Calls the listener directly with fromUser true, as a drag would report, so the activity
        // reacts as it does to a user.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    private static void percentages(View view, Set<String> percentages) {
        // Only visible texts ending in % are taken, so hidden labels and other text in the dialog
        // are skipped.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().toString().endsWith("%")) {
            percentages.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            percentages(((ViewGroup) view).getChildAt(i), percentages);
        }
    }

    /** The centre pixel of the image shown (0 while none). */
    private int shown() {
        BitmapDrawable drawable = (BitmapDrawable) working.workingImageView.getDrawable();
        Bitmap b = drawable == null ? null : drawable.getBitmap();
        // A missing drawable or bitmap, or a recycled bitmap, gives 0, which none of the colours
        // waited for is near, so idleUntil keeps waiting while images swap.
        return b == null || b.isRecycled() ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** A pixel of the given colour as the image view's colour filter shows it. */
    private int filtered(int color) {
        // A 1x1 bitmap keeps the draw to one pixel; with no filter on the view the colour comes
        // back as drawn.
        Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setColorFilter(working.workingImageView.getColorFilter());
        new Canvas(pixel).drawRect(0, 0, 1, 1, paint);
        return pixel.getPixel(0, 0);
    }

    private static boolean near(int expected, int actual) {
        // Shifts 0, 8 and 16 compare blue, green and red, ignoring alpha. Example:
        // near(rgb(219,57,34), rgb(215,60,40)) has differences 6, 3 and 4, all within 10, so it
        // returns true.
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) > 10) {
                return false;
            }
        }
        return true;
    }
}
