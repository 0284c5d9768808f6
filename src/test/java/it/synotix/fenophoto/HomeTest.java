/*
 * Tests the home screen's start-up, buying premium, and the premium gate in front of settings.
 * setUp keeps the billing store returned by TestSupport.device, so a test can mark a product owned
 * or complete a purchase. startHome launches the app's launcher activity and idles until billing
 * has recorded the restored history. Premium state is read both from the label of the get-premium
 * view and from SessionMan.getHavePremium.
 */
package it.synotix.fenophoto;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import it.synotix.fenophoto.fenosetting.SettingsActivity;
import it.synotix.fenophoto.io.SessionMan;
import it.synotix.fenophoto.io.StorageMan;
import it.synotix.fenophoto.standin.BillingStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen's start, buying premium and the premium gate of settings.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private BillingStore store;

    @Before
    public void setUp() throws Exception {
        store = TestSupport.device(true);
    }

    /**
     * Starts the launcher activity and runs it until billing has restored the purchase history.
     */
    static ActivityController<FenoFotoMainActivity> startHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Using the package's launch intent also checks that FenoFotoMainActivity is the launcher
        // entry.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<FenoFotoMainActivity> home = Robolectric.buildActivity(FenoFotoMainActivity.class, launcher).setup();
        SharedPreferences billing = PreferenceManager.getDefaultSharedPreferences(app);
        // Runs pending work until the restored flag in the default shared preferences is true. Any
        // assertion made before that point could still see the state from before billing finished.
        TestSupport.idleUntil(() -> billing.getBoolean(app.getPackageName() + "_preferences.products.restored.v2_6", false));
        return home;
    }

    private static String premiumLabel(Activity home) {
        return ((TextView) home.findViewById(R.id.getPremiumImageView)).getText().toString();
    }

    @Test
    public void startClearsTempMakesFoldersShowsStoredModeAndGrantsNothingUnpaid() throws Exception {
        // A leftover file in the temp folder that the home start must remove.
        File stale = TestSupport.jpeg(new File(new StorageMan().getMainFolderAbsPath(), "tmp_image_original.jpg"));
        // Choosing red eyes on the mode screen stores the mode that home must then display as "Red
        // eyes".
        Robolectric.setupActivity(ModeSelectionActivity.class).findViewById(R.id.foldedSelectRedEyesButton).performClick();
        FenoFotoMainActivity home = startHome().get();
        assertFalse(stale.exists());
        File root = Environment.getExternalStorageDirectory();
        // The start must create the temp folder and both picture folders under the external
        // storage root.
        for (String folder : new String[]{new StorageMan().getMainFolder(), "DCIM/Camera", "Pictures"}) {
            assertTrue(folder, new File(root, folder).isDirectory());
        }
        assertEquals("Red eyes", ((TextView) home.findViewById(R.id.pickModeTextView)).getText().toString());
        assertEquals(home.getString(R.string.label_get_premium), premiumLabel(home));
        assertFalse(new SessionMan(home).getHavePremium());
    }

    @Test
    public void restoredHistoryWithTheProductShowsPremium() throws Exception {
        // The product is owned before start, so the restored history on its own must turn premium
        // on.
        store.markOwned(Constant.PRODUCT_ID);
        FenoFotoMainActivity home = startHome().get();
        assertEquals("Premium", premiumLabel(home));
        assertTrue(new SessionMan(home).getHavePremium());
    }

    @Test
    public void getPremiumBuysThroughTheStoreAndOpensSettings() throws Exception {
        FenoFotoMainActivity home = startHome().get();
        home.findViewById(R.id.getPremiumImageView).performClick();
        // The purchase goes out as an IntentSender request, and the label must stay unchanged
        // until its result arrives.
        assertEquals(BillingStore.PURCHASE_FLOW_REQUEST_CODE, shadowOf(home).getLastIntentSenderRequest().requestCode);
        assertEquals(home.getString(R.string.label_get_premium), premiumLabel(home));
        // Feeding the store's completed purchase back as the activity result is what switches the
        // label to Premium.
        shadowOf(home).callOnActivityResult(BillingStore.PURCHASE_FLOW_REQUEST_CODE, Activity.RESULT_OK, store.completePurchase());
        assertEquals("Premium", premiumLabel(home));
        home.findViewById(R.id.settingImageView).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // With premium, settings opens directly and no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void settingsUnpaidShowPremiumDialogWhosePremiumButtonBuys() throws Exception {
        FenoFotoMainActivity home = startHome().get();
        home.findViewById(R.id.settingImageView).performClick();
        // Without premium, settings does not start and the premium dialog appears instead.
        assertNull(shadowOf(home).getNextStartedActivity());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.msg_premium), dialog.getContentView().getText().toString());
        // The negative action is the dialog's premium button. Clicking it must close the dialog
        // and start the same purchase flow as the get-premium view.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(BillingStore.PURCHASE_FLOW_REQUEST_CODE, shadowOf(home).getLastIntentSenderRequest().requestCode);
    }
}
