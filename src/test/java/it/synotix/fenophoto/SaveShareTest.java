/*
 * Robolectric tests that press the working screen's save and share buttons and check what reaches
 * the save folder, toasts, dialogs and started intents. setUp resets the device and fixes the
 * processed and saveFolder paths. open() then puts a JPEG into ImageCreator, builds
 * WorkingActivity and blocks until the improved image exists, so every test calls it before any
 * helper that uses activity. dialog(), saved() and started() loop the main looper through
 * TestSupport.idleUntil, because their results appear only after the click has returned.
 * ShadowStorages lets the storage test add a second external files dir.
 */
package it.synotix.fenophoto;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.FacebookActivity;
import com.facebook.internal.FacebookInitProvider;

import it.synotix.fenophoto.io.ImageCreator;
import it.synotix.fenophoto.io.SessionMan;
import it.synotix.fenophoto.io.StorageMan;
import it.synotix.fenophoto.standin.BillingStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Save (premium) and share the improved photo from the working screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SaveShareTest.ShadowStorages.class)
public class SaveShareTest {

    /**
     * Prefix of the content URIs that share intents carry for the temp folder; tests append a file
     * name to it to get the expected URI.
     */
    private static final String PROVIDER_TMP = "content://it.synotix.fenophoto.provider/external_files/FenophotoTmp/";
    private BillingStore store;
    private WorkingActivity activity;
    /**
     * The improved image the app writes; open() waits for it, and saves are compared with it.
     */
    private File processed;
    /**
     * Save target; list() is null while the folder does not exist, which the tests use to prove
     * nothing was saved.
     */
    private File saveFolder;

    /**
     * A device whose removable storages are those ShadowEnvironment.addExternalDir adds.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ShadowStorages extends ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The context's own dirs stay first and the package dirs built by Environment follow,
            // so a storage added with addExternalDir gets a later index, which the preference
            // value "1" in the storage test relies on.
            return Stream.concat(Stream.of(super.getExternalFilesDirs(type)),
                    Stream.of(Environment.buildExternalStorageAppFilesDirs("it.synotix.fenophoto"))).toArray(File[]::new);
        }
    }

    @Before
    public void setUp() throws Exception {
        store = TestSupport.device(true);
        processed = new File(new StorageMan().getMainFolderAbsPath(), "tmp_image.jpg");
        saveFolder = new File(Environment.getExternalStorageDirectory(), "Fenophoto");
    }

    /**
     * Opens the working screen on a photo picked as the gallery path hands it over, and waits
     * until the improved image shows (and premium, when the store owns it, is restored).
     */
    private void open(boolean premium) throws Exception {
        if (premium) {
            // Owned before the activity is built, so the billing restore that open() waits for can
            // find it.
            store.markOwned(Constant.PRODUCT_ID);
        }
        // TestSupport.jpeg writes 200 by 100 pixels of rgb(120, 100, 80), the colour the slider
        // test starts from.
        File photo = TestSupport.jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg"));
        new File(new StorageMan().getMainFolderAbsPath()).mkdirs();
        ImageCreator.getInstance().setCreationCamera();
        ImageCreator.getInstance().setCameraFilePath(photo.getAbsolutePath());
        activity = Robolectric.buildActivity(WorkingActivity.class).setup().get();
        // The premium check keeps a late restore from flipping the premium state in the middle of
        // a test.
        TestSupport.idleUntil(() -> processed.exists() && !activity.showProcessed
                && new SessionMan(activity).getHavePremium() == premium);
    }

    /**
     * Touches the slider at a fraction of its width; returns the factor it now gives.
     */
    private float slide(int id, float fraction) {
        SeekBar bar = activity.findViewById(id);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // DOWN then UP at one x moves the thumb straight to that point of the bar.
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, bar.getWidth() * fraction, 1, 0));
        }
        // A progress of 600 gives a factor of 0.6.
        return bar.getProgress() / 1000f;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private MaterialDialog dialog(int content) throws Exception {
        // The text check makes sure the latest dialog is the one expected, not one left from an
        // earlier step.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(content), dialog.getContentView().getText().toString());
        return dialog;
    }

    private File saved() throws Exception {
        // Exactly one file plus a toast means both the copy and its report have finished.
        TestSupport.idleUntil(() -> saveFolder.list() != null && saveFolder.list().length == 1
                && ShadowToast.getTextOfLatestToast() != null);
        File file = saveFolder.listFiles()[0];
        assertEquals(activity.getString(R.string.save_successfull) + " " + file, ShadowToast.getTextOfLatestToast());
        // The saved path must reach the media scanner so that the gallery lists it.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
        return file;
    }

    private Intent started() throws Exception {
        // Peeking waits without consuming; the get then removes the intent, so the next call sees
        // the next one.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void saveIsPremiumThenCopiesTheImprovedPhotoIntoTheGallery() throws Exception {
        open(false);
        click(R.id.saveImageView);
        MaterialDialog premium = dialog(R.string.msg_premium_save);
        // A null list means that, unpaid, the save folder is not even created.
        assertNull(saveFolder.list());

        TestSupport.idleUntil(() -> activity.bp.isInitialized());
        // NEGATIVE is this dialog's buy action; the activity result then plays the store's reply
        // with completePurchase's data.
        premium.getActionButton(DialogAction.NEGATIVE).performClick();
        shadowOf(activity).callOnActivityResult(BillingStore.PURCHASE_FLOW_REQUEST_CODE, Activity.RESULT_OK,
                store.completePurchase());
        click(R.id.saveImageView);

        File file = saved();
        // 36 hex digits and dashes, the length of a UUID string.
        assertTrue(file.getName().matches("[0-9a-f-]{36}\\.jpg"));
        // With no slider moved, the save is a byte-for-byte copy of the improved image.
        assertArrayEquals(Files.readAllBytes(processed.toPath()), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void saveRendersTheSliderAdjustments() throws Exception {
        open(true);
        float contrast = slide(R.id.brightnessSeekBar, 0.6f);
        float sat = slide(R.id.saturationSeekBar, 0.25f);
        click(R.id.saveImageView);

        Bitmap before = BitmapFactory.decodeFile(processed.getAbsolutePath());
        int in = before.getPixel(before.getWidth() / 2, before.getHeight() / 2);
        float[] rgb = {Color.red(in) * contrast, Color.green(in) * contrast, Color.blue(in) * contrast};
        float lum = 0.213f * rgb[0] + 0.715f * rgb[1] + 0.072f * rgb[2];
        Bitmap after = BitmapFactory.decodeFile(saved().getAbsolutePath());
        int out = after.getPixel(after.getWidth() / 2, after.getHeight() / 2);
        int[] channels = {Color.red(out), Color.green(out), Color.blue(out)};
        for (int c = 0; c < 3; c++) {
            // Each channel is the first factor times the input, pulled toward luminance by the
            // saturation factor. Example: with factors 0.6 and 0.25 and a centre pixel of 120,
            // 100, 80, the scaled channels are 72, 60, 48 and lum is about 61.69. Red should then
            // be about 61.69 + 0.25 × 10.31 ≈ 64.27, and the delta of 3 absorbs JPEG rounding.
            assertEquals(lum + sat * (rgb[c] - lum), channels[c], 3);
        }
    }

    @Test
    public void saveReportsStoragesItCannotWrite() throws Exception {
        open(true);
        File storage = Environment.getExternalStorageDirectory();
        // A storage root that does not exist, so the save folder cannot be made there.
        ShadowEnvironment.setExternalStorageDirectory(new File(storage, "unmounted").toPath());
        click(R.id.saveImageView);
        dialog(R.string.error_can_not_create_folder_error);
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());

        ShadowEnvironment.addExternalDir("sdcard1");
        // Selects storage index 1, the card just added; commit writes synchronously, so the next
        // click sees it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_storage_fenophoto_folder_key), "1").commit();
        click(R.id.saveImageView);
        dialog(R.string.write_protected_message).getActionButton(DialogAction.POSITIVE).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(25, picker.requestCode);
        assertNull(saveFolder.list());
    }

    @Test
    public void shareToOtherAppsHandsTheProviderUriToAChooser() throws Exception {
        open(false);
        click(R.id.shareImageView);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse(PROVIDER_TMP + "tmp_image.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        slide(R.id.brightnessSeekBar, 0.6f);
        click(R.id.shareImageView);
        send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        // Once a slider has moved, the shared file is a separate PNG instead of the improved JPEG.
        assertEquals(Uri.parse(PROVIDER_TMP + "tmp_image_share_adjust.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareToSocialAppsTellsWhenMissingAndHandsOverWhenInstalled() throws Exception {
        // a device creates the manifest's providers at start, this one initialising the Facebook SDK
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        open(false);
        String[][] apps = {{"Facebook", "com.facebook.katana"}, {"Twitter", "com.twitter.android"},
                {"Instagram", "com.instagram.android"}};
        int[] buttons = {R.id.shareFBImageView, R.id.shareTwitterImageView, R.id.shareInstagramImageView};
        for (int i = 0; i < 3; i++) {
            // With no app installed, each button only shows a toast, and the app's name fills both
            // placeholders of app_not_installed. The package is installed after its own check, so
            // the later clicks find it and the missing-app pass starts nothing.
            click(buttons[i]);
            assertEquals(activity.getString(R.string.app_not_installed, apps[i][0], apps[i][0]),
                    ShadowToast.getTextOfLatestToast());
            PackageInfo info = new PackageInfo();
            info.packageName = apps[i][1];
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(R.id.shareTwitterImageView);
        Intent twitter = started();
        assertEquals(Intent.ACTION_SEND, twitter.getAction());
        assertEquals("com.twitter.android", twitter.getPackage());
        assertEquals(Uri.parse(PROVIDER_TMP + "tmp_image.jpg"), twitter.getParcelableExtra(Intent.EXTRA_STREAM));

        click(R.id.shareInstagramImageView);
        Intent instagram = started();
        assertEquals(Intent.ACTION_SEND, instagram.getAction());
        assertEquals("com.instagram.android", instagram.getPackage());
        Uri stream = instagram.getParcelableExtra(Intent.EXTRA_STREAM);
        // This app gets a MediaStore URI instead of the provider URI.
        assertEquals(MediaStore.AUTHORITY, stream.getAuthority());

        click(R.id.shareFBImageView);
        // This button goes through the Facebook SDK, which opens its FacebookActivity instead of a
        // SEND intent.
        assertEquals(FacebookActivity.class.getName(), started().getComponent().getClassName());
    }
}
