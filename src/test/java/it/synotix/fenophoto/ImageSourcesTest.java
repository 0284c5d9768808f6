/*
 * Drives each way an image enters the app, using Robolectric with native graphics so real JPEG and
 * PNG files are decoded and written. Each test starts an activity, answers the intents it starts
 * through deliver, then checks the WorkingActivity intent, the files in StorageMan's temp folder,
 * and the crop and rotation stored by SessionMan. The camera, crop and share paths call
 * ImageCreator.exec directly, as the working screen's first run would. Input files live in a JUnit
 * temporary folder, and helpers build a rotated JPEG and GIFs with a chosen number of frames.
 */
package it.synotix.fenophoto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import it.synotix.fenophoto.io.ImageCreator;
import it.synotix.fenophoto.io.SessionMan;
import it.synotix.fenophoto.io.StorageMan;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ways a photo comes in: gallery, camera, crop and rotate, a share from another app, and the
 * older crop screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSourcesTest {

    /**
     * Gives each test its own input files and deletes them after the test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private String tmp;

    @Before
    public void setUp() throws Exception {
        TestSupport.device(true);
        // Temp folder path where the original and preview files are expected.
        tmp = new StorageMan().getMainFolderAbsPath();
    }

    @Test
    public void galleryPickOpensWorkingScreen() throws Exception {
        FenoFotoMainActivity home = home();
        pick(home, TestSupport.jpeg(dir.newFile("a.jpg")));
        // A gallery pick is sent on with IsFromCamera true and the camera creation type, just like
        // a camera photo.
        assertTrue(working(home).getBooleanExtra("IsFromCamera", false));
        assertEquals(ImageCreator.CREATION_CAMERA_TYPE, ImageCreator.getInstance().getCreationType());
        // Home finishes itself once the working screen has been started.
        assertTrue(home.isFinishing());
    }

    @Test
    public void galleryRefusesBigAnimatedAndUnreadableFiles() throws Exception {
        FenoFotoMainActivity home = home();
        File big = dir.newFile("big.jpg");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // Only the length matters here: one byte over 20 MiB, which the size check alone must
            // refuse.
            file.setLength(20L * 1024 * 1024 + 1);
        }
        // An oversized file, a two-frame GIF and a file that does not exist. messages matches this
        // array by index.
        File[] refused = {big, gif("anim.gif", 2), new File(dir.getRoot(), "gone.jpg")};
        int[] messages = {R.string.exceededMaximumSize, R.string.animatedGifNotSupported, R.string.fileCorrupted};
        for (int i = 0; i < refused.length; i++) {
            pick(home, refused[i]);
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(home.getString(messages[i]), dialog.getContentView().getText().toString());
            dialog.dismiss();
            // No working screen may start after a refused file.
            assertNull(shadowOf(home).getNextStartedActivity());
        }
        // A one-frame GIF is accepted, so only animation is refused and not the GIF format itself.
        pick(home, gif("still.gif", 1));
        working(home);
    }

    @Test
    public void cameraPhotoOpensWorkingScreenWithUprightPreview() throws Exception {
        FenoFotoMainActivity home = home();
        Intent capture = clickFor(home, R.id.cameraImageLinearLayout);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File photo = rotatedJpeg();
        // The app chose this output URI; the test writes the photo there, as a camera app would.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = home.getContentResolver().openOutputStream(output)) {
            Files.copy(photo.toPath(), out);
        }
        deliver(home, capture, Activity.RESULT_OK, null);
        assertTrue(working(home).getBooleanExtra("IsFromCamera", false));

        // what ConnectionCheckAsyncTask does on the working screen's first run
        ImageCreator.getInstance().exec(home);
        assertEquals("", ImageCreator.getInstance().getErrorMessage());
        // The original is copied byte for byte, EXIF included.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(tmp, "tmp_image_original.jpg").toPath()));
        // The preview is turned upright: the stored 200x100 pixels with a 90 degree tag become
        // 100x200.
        assertSize(100, 200, tmp + "/tmp_image_preview.png");
        // Rotation is 0 because the preview is already upright. The crop covers the stored 200x100
        // pixels starting at 0,0.
        assertSession(0, 200, 100);
    }

    @Test
    public void cropAndRotateStoresSessionAndOpensWorkingScreen() throws Exception {
        FenoFotoMainActivity home = home();
        File picture = TestSupport.jpeg(dir.newFile("c.jpg"));
        // On this screen the crop button's text is the process string.
        Intent result = crop(home, clickFor(home, R.id.cropRotateLinearLayout), picture, home.getString(R.string.process));
        working(home);
        // A single Rotate tap is stored as 90 degrees, with a crop 200 wide and 100 high.
        assertSession(90, 200, 100);
        ImageCreator creator = ImageCreator.getInstance();
        assertEquals(ImageCreator.CREATION_CROP_TYPE, creator.getCreationType());
        creator.exec(home);
        assertEquals("", creator.getErrorMessage());
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(new File(tmp, "tmp_image_original.jpg").toPath()));
        // The preview is the crop screen's output file, byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(CropImage.getActivityResult(result).getUri().getPath()).toPath()),
                Files.readAllBytes(new File(tmp, "tmp_image_preview.png").toPath()));
        assertSize(100, 200, tmp + "/tmp_image_preview.png");
    }

    @Test
    public void sharedImageIsImportedAndOpened() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(rotatedJpeg()));
        // The manifest must route an image ACTION_SEND to ShareActivity.
        assertEquals(ShareActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0).activityInfo.name);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        // ShareActivity finishes once its import is done; idleUntil runs work until then.
        TestSupport.idleUntil(share::isFinishing);
        working(share);
        // Unlike the camera path, the share path stores the original already upright at 100x200.
        // The session therefore has rotation 0 and a 100x200 crop.
        assertSize(100, 200, tmp + "/tmp_image_original.jpg");
        assertSize(100, 200, tmp + "/tmp_image_preview.png");
        assertSession(0, 100, 200);
    }

    @Test
    public void sharesThatCantBeReadOrAreRefusedKeepTheSessionsImage() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(dir.getRoot(), "gone.jpg")));
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        TestSupport.idleUntil(share::isFinishing);
        // An unreadable share starts no working screen and is reported only with a toast.
        assertNull(shadowOf(share).getNextStartedActivity());
        assertEquals(share.getString(R.string.fileCorrupted), ShadowToast.getTextOfLatestToast());

        File original = TestSupport.jpeg(new File(tmp, "tmp_image_original.jpg"));
        byte[] kept = Files.readAllBytes(original.toPath());
        ImageCreator creator = ImageCreator.getInstance();
        // Setting the share type and stream directly runs ImageCreator without ShareActivity. This
        // checks that a refused input leaves the existing original untouched.
        creator.setCreationShare();
        creator.setShareInputStream(new FileInputStream(gif("anim.gif", 2)));
        creator.exec(share);
        assertEquals(share.getString(R.string.animatedGifNotSupported), creator.getErrorMessage());
        assertArrayEquals(kept, Files.readAllBytes(original.toPath()));
    }

    @Test
    public void olderCropScreenCopiesCropEnablesImproveAndCleansUp() throws Exception {
        // Built through a controller so the test can later pause, stop and destroy it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Button improve = main.findViewById(R.id.improveButton);
        assertFalse(improve.isEnabled());
        Intent result = crop(main, clickFor(main, R.id.pickButton), TestSupport.jpeg(dir.newFile("m.jpg")), "Crop");
        byte[] copy = Files.readAllBytes(new File(tmp, "tmp_image_original.jpg").toPath());
        assertArrayEquals(Files.readAllBytes(new File(CropImage.getActivityResult(result).getUri().getPath()).toPath()), copy);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the copy is stored as a JPEG.
        assertEquals((byte) 0xFF, copy[0]);
        assertEquals((byte) 0xD8, copy[1]);
        assertNotNull(((ImageView) main.findViewById(R.id.selectionImageView)).getDrawable());
        assertTrue(improve.isEnabled());

        // Improve shows the please-wait dialog and disables its own button while the dialog is
        // showing.
        improve.performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.please_wait), dialog.getContentView().getText().toString());
        assertFalse(improve.isEnabled());
        controller.pause().stop().destroy();
        // Destroying the activity must delete the temp folder itself, not only its files.
        assertFalse(new File(tmp).exists());
    }

    private FenoFotoMainActivity home() {
        FenoFotoMainActivity home = Robolectric.buildActivity(FenoFotoMainActivity.class).setup().get();
        // Runs work posted during setup before the test starts clicking.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * Returns the intent of the next started activity, or null if the click started nothing.
     */
    private static Intent clickFor(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void deliver(Activity activity, Intent request, int resultCode, Intent data) {
        // Routes the result to the activity's onActivityResult for that request; idling then runs
        // whatever it posted.
        shadowOf(activity).receiveResult(request, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the logo and answers the gallery with the file's uri. */
    private static void pick(Activity home, File file) {
        Intent gallery = clickFor(home, R.id.mainLogoImageView);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        deliver(home, gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Runs the requested crop screen on the picture, turns it once, crops and answers the caller. */
    private static Intent crop(Activity caller, Intent request, File picture, String cropTitle) {
        // The crop activity first starts its own image picker, and answering that with the picture
        // loads it.
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, request).setup().get();
        deliver(crop, shadowOf(crop).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // Buttons are found by their visible text. One Rotate tap turns the image by 90 degrees.
        assertTrue(click(crop.getWindow().getDecorView(), "Rotate"));
        assertTrue(click(crop.getWindow().getDecorView(), cropTitle));
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Intent result = shadowOf(crop).getResultIntent();
        // The crop screen's own result intent is passed back to the caller as its answer.
        deliver(caller, request, Activity.RESULT_OK, result);
        return result;
    }

    /**
     * Depth-first search that clicks the first TextView whose text equals the given string,
     * returning performClick's result. contentEquals compares a styled CharSequence by its
     * characters.
     */
    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static Intent working(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkingActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A 200x100 JPEG whose EXIF says to turn it by 90 degrees. */
    private File rotatedJpeg() throws IOException {
        // A 200x100 red JPEG.
        File file = TestSupport.jpeg(new File(dir.getRoot(), "r.jpg"), 200, 100, Color.RED);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        // Rewrites the file so it carries the new orientation tag.
        exif.saveAttributes();
        return file;
    }

    /** A 1x1 GIF with the given number of frames. */
    private File gif(String name, int frames) throws IOException {
        File file = dir.newFile(name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, -1, -1, -1});
            // Appends the same block once per frame, so frames sets how many frames the file has.
            for (int i = 0; i < frames; i++) {
                out.write(new byte[]{0x21, (byte) 0xF9, 4, 0, 10, 0, 0, 0,
                        0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0});
            }
            out.write(0x3B);
        }
        return file;
    }

    private static void assertSize(int width, int height, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the bounds, so a missing or undecodable file gives no real size and the size
        // assertion fails.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        assertArrayEquals(new int[]{width, height}, new int[]{options.outWidth, options.outHeight});
    }

    private void assertSession(int rotation, int width, int height) {
        SessionMan session = new SessionMan(RuntimeEnvironment.getApplication());
        assertEquals(tmp + "/tmp_image_original.jpg", session.getOriginalImagePath());
        // The crop is checked as x 0, y 0 with the given width and height, alongside the rotation,
        // and the original must be the temp folder's JPEG.
        assertArrayEquals(new int[]{rotation, 0, 0, width, height}, new int[]{session.getRotation(),
                session.getXCrop(), session.getYCrop(), session.getWCrop(), session.getHCrop()});
    }
}
