package it.synotix.fenophoto;

import android.os.Looper;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A user who denied the permissions: every picker on the home screen only asks to enable them.
 */
@RunWith(RobolectricTestRunner.class)
public class PickersWithoutPermissionTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.device(false);
    }

    @Test
    public void everyPickerAsksToEnablePermissions() {
        FenoFotoMainActivity home = Robolectric.buildActivity(FenoFotoMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[]{R.id.mainLogoImageView, R.id.pickImageLinearLayout,
                R.id.cropRotateLinearLayout, R.id.cameraImageLinearLayout}) {
            home.findViewById(id).performClick();
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(home.getString(R.string.please_enable_permission), dialog.getContentView().getText().toString());
            dialog.dismiss();
        }
        // only Dexter's own request screen was started, no picker
        assertEquals("com.karumi.dexter.DexterActivity", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
