/*
 * Checks, with permissions denied on the TestSupport device, that the home screen's four pickers
 * each show the please-enable dialog instead of starting a picker. Dexter's request screen then
 * shows the same reason before asking again. After the shadow grants what Dexter requested and the
 * grant is delivered to it, the gallery picker starts an ACTION_GET_CONTENT intent.
 */
package it.synotix.fenophoto;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A user who denied the permissions: every picker on the home screen only asks to enable them,
 * until they are granted when asked again.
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
        // Idling the main looper lets the launch-time permission check finish before any click.
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[]{R.id.mainLogoImageView, R.id.pickImageLinearLayout,
                R.id.cropRotateLinearLayout, R.id.cameraImageLinearLayout}) {
            home.findViewById(id).performClick();
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(home.getString(R.string.please_enable_permission), dialog.getContentView().getText().toString());
            // Dismissing each dialog makes the next click's dialog the latest one ShadowDialog
            // returns.
            dialog.dismiss();
        }
        // only Dexter's own request screen was started, no picker
        Intent request = shadowOf(home).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), request.getComponent().getClassName());
        // Four clicks were made, yet Dexter's screen is the only activity started.
        assertNull(shadowOf(home).getNextStartedActivity());

        // they were denied once before: the reason is shown first, then they are asked for again
        Application app = RuntimeEnvironment.getApplication();
        // With the rationale flag set for CAMERA, Dexter treats the permission as denied before,
        // so the app's reason dialog appears before the request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // The captured request intent rebuilds Dexter's activity so its flow runs here.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, request).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog reason = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.please_enable_permission), reason.getContentView().getText().toString());
        // Confirming the reason lets Dexter go on to the system request, which the shadow records.
        reason.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(dexter).getLastRequestedPermission();
        assertNotNull(asked);
        // Both steps are needed: the shadow grant makes later permission checks pass, and the
        // result callback tells Dexter.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Every requested permission is reported as granted, in the order Dexter asked for them.
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.pickImageLinearLayout).performClick();
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(home).getNextStartedActivity().getAction());
    }
}
