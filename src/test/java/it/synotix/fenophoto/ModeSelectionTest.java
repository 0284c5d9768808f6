/*
 * Drives ModeSelectionActivity under Robolectric and checks its eleven folding cells, their titles
 * and samples, and what each select button stores through SessionMan. The mode a cell stores
 * equals its position among the cells and in the pickModeList names. Cells 8 and 9 are premium:
 * they open a purchase dialog until a purchase from the BillingStore that TestSupport returns is
 * completed. The last test goes through the home screen's mode icon and checks the label home
 * shows when it resumes.
 */
package it.synotix.fenophoto;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ramotion.foldingcell.FoldingCell;

import it.synotix.fenophoto.io.SessionMan;
import it.synotix.fenophoto.standin.BillingStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Choosing a mode in ModeSelectionActivity, with deblur and high deblur for premium users.
 */
@RunWith(RobolectricTestRunner.class)
public class ModeSelectionTest {

    /**
     * The store TestSupport.device sets up; the purchase test takes a completed purchase from it
     * to feed back as the billing result.
     */
    private BillingStore store;
    /**
     * Reads the mode the activity stored, so assertions see what a later screen would read.
     */
    private SessionMan session;
    private String[] names;

    @Before
    public void setUp() throws Exception {
        store = TestSupport.device(true);
        session = new SessionMan(RuntimeEnvironment.getApplication());
        // Mode titles, indexed like the cells and like the stored mode numbers.
        names = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.pickModeList);
    }

    /** The views of the given type under view, in layout order. */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        // Depth-first, parent before children, so index i of a returned cell list is the i-th cell
        // down the scroll view.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        // A view that is not a group fails the instanceof test at once and adds no children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    private static List<FoldingCell> cells(Activity a) {
        return find(a.findViewById(R.id.scroll_view), FoldingCell.class, new ArrayList<>());
    }

    @Test
    public void elevenTitledCellsAndADescriptionUnfoldsItsCellWithSamples() throws Exception {
        ModeSelectionActivity a = Robolectric.setupActivity(ModeSelectionActivity.class);
        List<FoldingCell> cells = cells(a);
        assertEquals(11, cells.size());
        for (int i = 0; i < 11; i++) {
            // Only TextViews without a click listener are taken as titles; the description view,
            // which unfolds the cell on click, is skipped.
            for (TextView title : find(cells.get(i), TextView.class, new ArrayList<>())) {
                if (!title.hasOnClickListeners()) {
                    assertEquals(names[i], title.getText().toString());
                }
            }
        }
        a.findViewById(R.id.natureDescTextView).performClick();
        assertTrue(((FoldingCell) a.findViewById(R.id.nature_folding_cell)).isUnfolded());
        ImageView before = a.findViewById(R.id.natureBeforeImageView), after = a.findViewById(R.id.natureAfterImageView);
        // The before and after samples load asynchronously, so the test idles until both drawables
        // are set.
        TestSupport.idleUntil(() -> before.getDrawable() != null && after.getDrawable() != null);
        assertEquals(300, after.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void everySelectButtonStoresItsCellsModeUnlessPremiumIsMissing() {
        ModeSelectionActivity a = Robolectric.setupActivity(ModeSelectionActivity.class);
        List<FoldingCell> cells = cells(a);
        // b picks the first or second Button of each cell, so both select buttons of every cell
        // are tried.
        for (int b = 0; b < 2; b++) {
            // Counting down stores mode 10 first, so when cells 9 and 8 are refused the stored
            // mode is still the 10 the premium branch expects.
            for (int i = 10; i >= 0; i--) {
                find(cells.get(i), Button.class, new ArrayList<>()).get(b).performClick();
                if (i == 8 || i == 9) {
                    MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
                    assertTrue(dialog.isShowing());
                    assertEquals(a.getString(R.string.msg_premium), dialog.getContentView().getText().toString());
                    dialog.getActionButton(DialogAction.POSITIVE).performClick();
                    assertFalse(dialog.isShowing());
                    // Dismissing the premium dialog with its positive button leaves the earlier
                    // mode untouched.
                    assertEquals(10, session.getMode());
                } else {
                    assertEquals(i, session.getMode());
                    assertEquals(names[i] + " mode selected", ShadowToast.getTextOfLatestToast());
                }
            }
        }
        // The 18 free selections (nine cells, two buttons each) leave RESULT_OK set and the
        // activity finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void premiumModesSelectAfterAPurchaseFromTheirDialog() throws Exception {
        ModeSelectionActivity a = Robolectric.setupActivity(ModeSelectionActivity.class);
        // The test waits for bp to initialize before clicking, so the billing processor is ready
        // when the premium dialog's purchase button is used.
        TestSupport.idleUntil(() -> a.bp.isInitialized());
        a.findViewById(R.id.foldedSelectDeblurButton).performClick();
        // Without a purchase the click stores no mode and does not finish.
        assertFalse(session.existMode() || a.isFinishing());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(BillingStore.PURCHASE_FLOW_REQUEST_CODE, shadowOf(a).getLastIntentSenderRequest().requestCode);
        // Hands the activity the store's completed purchase as the flow's result, as the billing
        // screen would return it.
        shadowOf(a).callOnActivityResult(BillingStore.PURCHASE_FLOW_REQUEST_CODE, Activity.RESULT_OK, store.completePurchase());
        a.findViewById(R.id.foldedSelectDeblurButton).performClick();
        assertEquals(8, session.getMode());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        // A fresh activity selects high deblur at once, so the one purchase also unlocks mode 9
        // and outlives the activity that made it.
        Robolectric.setupActivity(ModeSelectionActivity.class).findViewById(R.id.unfoldedSelectHighDeblurButton).performClick();
        assertEquals(9, session.getMode());
    }

    @Test
    public void homeShowsTheModeChosenFromItsModeIconOnResume() throws Exception {
        ActivityController<FenoFotoMainActivity> home = HomeTest.startHome();
        home.get().findViewById(R.id.pickModeImageView).performClick();
        Intent pick = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(ModeSelectionActivity.class.getName(), pick.getComponent().getClassName());
        // Home is stopped as it would be under the mode screen, so the restart and resume below
        // replay its return to the foreground.
        home.pause().stop();
        Robolectric.buildActivity(ModeSelectionActivity.class, pick).setup().get()
                .findViewById(R.id.foldedSelectPersonButton).performClick();
        home.restart().resume();
        // The person button stores mode 5, and the resumed home shows that mode's name.
        assertEquals(names[5], ((TextView) home.get().findViewById(R.id.pickModeTextView)).getText().toString());
    }
}
