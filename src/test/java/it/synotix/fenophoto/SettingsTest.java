/*
 * Robolectric tests that the settings screens and PrefMan agree: values set on a screen come back
 * converted from PrefMan, the screen's defaults match PrefMan's own fallbacks, the working
 * settings screen holds one mode, and its button needs premium. open() builds an activity and
 * keeps its preference fragment in screen, which change() and the assertions read, so open() must
 * run first. pref is the PrefMan singleton, and the tests call init() again after changes to
 * reload its fields. load() wraps the preferences in a proxy to record which keys PrefMan reads.
 */
package it.synotix.fenophoto;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.preference.*;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import it.synotix.fenophoto.fenosetting.*;
import it.synotix.fenophoto.io.*;
import it.synotix.fenophoto.io.storage.Storage;
import it.synotix.fenophoto.standin.BillingStore;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private BillingStore store;
    private Application app;
    private final PrefMan pref = PrefMan.getInstance();
    private PreferenceFragmentCompat screen;

    @Before
    public void setUp() throws Exception {
        store = TestSupport.device(true);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void settingsScreenValuesReachPrefManConverted() {
        open(SettingsActivity.class);
        Object[] changes = {"hue_value", 200, "saturation_value", 150, "brightness_value", 300, "contrast_value", 80,
                "auto_level_value", 15, "remove_red_eyes_value", 7, "deblur_value", 29, "autolevel_type", "2",
                "hdrbr", "high", "sharpv", "medium", "reduce_high_light_type", "high", "hdr", false};
        for (int i = 0; i < changes.length; i += 2) {
            // Every key on the nature screen carries the "nature_" prefix.
            change("nature_" + changes[i], changes[i + 1]);
        }
        change("camera_auto_save", true);
        pref.init(app, PrefMan.MODE_NATURE);
        // Each expected value sits at the index of its getter: for example, hue 200 returns 20,
        // saturation 150 returns 1.5f, and reduce_high_light_type "high" returns 400.
        assertArrayEquals(new Object[]{20, 1.5f, 45, 0.8f, 1.5f, 0.8f, 2, 2, 3.0f, 2, 400, false, "High", true},
                new Object[]{pref.getHueValue(), pref.getSaturation(), pref.getBrightnessValue(), pref.getContrastValue(),
                        pref.getAutoLevelValue(), pref.getRemoveRedEyesValue(), pref.getDeblurValue(), pref.getAutoLevelType(),
                        pref.getHDRBR(), pref.getSharpV(), pref.gethighlightVal2(), pref.isHdr(),
                        screen.findPreference("nature_hdrbr").getSummary(), new CameraPref().IsCameraAutoSaveEnabled(app)});
        List<File> storages = Storage.getStorages(app);
        // The storage preference stores an index into Storage.getStorages as a string, and its
        // summary shows the chosen storage's path.
        change("storage_fenophoto_folder", String.valueOf(storages.size() - 1));
        assertEquals(storages.get(storages.size() - 1).getAbsolutePath(),
                screen.findPreference("storage_fenophoto_folder").getSummary());
    }

    /** Opening the screen stores its defaults: PrefMan's own; every key PrefMan reads is on it. */
    @Test
    public void screenHoldsEveryKeyWithPrefMansDefaults() throws Exception {
        pref.init(app, PrefMan.MODE_NATURE);
        assertTrue(pref.isReduceHighLight());
        Set<String> keys = new HashSet<>();
        List<List<Object>> unset = new ArrayList<>();
        for (int mode = 0; mode <= PrefMan.MODE_RED_EYES; mode++) {
            // With nothing stored, init falls back to PrefMan's own defaults, which are collected
            // here for each mode before the screen exists.
            unset.add(load(mode, keys));
        }
        open(SettingsActivity.class);
        for (int mode = 0; mode <= PrefMan.MODE_RED_EYES; mode++) {
            // Opening the screen writes its defaults, so comparing each mode's fields before and
            // after shows that those defaults equal PrefMan's.
            assertEquals("mode " + mode, unset.get(mode), load(mode, keys));
        }
        for (String key : keys) {
            // Every key PrefMan read in any mode must exist on the settings screen.
            assertNotNull(key, screen.findPreference(key));
        }
    }

    @Test
    public void workingSettingsShowOnlyTheCurrentMode() {
        // The stored mode decides which mode the working settings screen shows.
        new SessionMan(app).storeMode(PrefMan.MODE_DEBLUR);
        Activity a = open(WorkingSettingsActivity.class);
        assertNull(screen.findPreference("nature_hue_value"));
        assertEquals("Medium", screen.findPreference("deblur_sharpv").getSummary());
        change("deblur_deblur_value", 35);
        pref.init(app, PrefMan.MODE_DEBLUR);
        // The slider's 35 is read back as 3.
        assertEquals(3, pref.getDeblurValue());
        // The home button finishes the screen.
        assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
        assertTrue(a.isFinishing());
    }

    @Test
    public void workingSettingsButtonNeedsPremium() throws Exception {
        File dir = new File(new StorageMan().getMainFolderAbsPath());
        File original = TestSupport.jpeg(new File(dir, "tmp_image_original.jpg"));
        Files.copy(original.toPath(), new File(dir, "tmp_image_preview.png").toPath());
        SessionMan session = new SessionMan(app);
        session.storeOriginalImagePath(original.getAbsolutePath());
        // Crop sizes of 200 by 100 match the JPEG that TestSupport.jpeg writes.
        session.storeWCrop(200);
        session.storeHCrop(100);
        gate(Robolectric.setupActivity(WorkingActivity.class), R.id.workingSettingImageView, WorkingSettingsActivity.class);
    }

    /** Unpaid: the premium dialog; its premium button buys; paid: the screen opens. */
    private void gate(BaseBillingActivity a, int button, Class<?> target) throws Exception {
        // Drains the intents the setup started, so the null check below sees only the click.
        started(a);
        a.findViewById(button).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.msg_premium), dialog.getContentView().getText().toString());
        assertNull(started(a));
        TestSupport.idleUntil(() -> a.bp.isInitialized());
        // NEGATIVE is the buy action; the result after it plays the store's reply.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        shadowOf(a).callOnActivityResult(BillingStore.PURCHASE_FLOW_REQUEST_CODE, Activity.RESULT_OK, store.completePurchase());
        // Lets the purchase result finish on the main looper before the next click.
        shadowOf(Looper.getMainLooper()).idle();
        // Drops whatever the purchase flow started.
        started(a);
        a.findViewById(button).performClick();
        assertEquals(target.getName(), started(a).getComponent().getClassName());
    }

    /** The latest started activity; drops the rest. */
    private static Intent started(Activity a) {
        Intent latest = shadowOf(a).getNextStartedActivity();
        // The empty loop consumes every remaining intent.
        while (shadowOf(a).getNextStartedActivity() != null) {
        }
        return latest;
    }

    private Activity open(Class<? extends SettingsActivity> type) {
        SettingsActivity a = Robolectric.setupActivity(type);
        screen = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
        return a;
    }

    /** As a click does: the change listener, then the value. */
    private void change(String key, Object value) {
        Preference p = screen.findPreference(key);
        // The listener must accept the value, as it does before a click stores it;
        // callChangeListener itself stores nothing.
        assertTrue(p.callChangeListener(value));
        // The cast follows the type: int for sliders, boolean for switches and checkboxes, String
        // otherwise, so any other value type throws ClassCastException.
        if (p instanceof SeekBarPreference) {
            ((SeekBarPreference) p).setValue((Integer) value);
        } else if (p instanceof TwoStatePreference) {
            ((TwoStatePreference) p).setChecked((Boolean) value);
        } else {
            ((ListPreference) p).setValue((String) value);
        }
    }

    /** PrefMan's fields after init of mode; adds the keys it read. */
    private List<Object> load(int mode, Set<String> keys) throws Exception {
        pref.init(new ContextWrapper(app) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int m) {
                SharedPreferences p = super.getSharedPreferences(name, m);
                // A proxy over the real preferences records the first argument of every get call
                // as a key and then forwards the call unchanged.
                return (SharedPreferences) Proxy.newProxyInstance(getClassLoader(), new Class<?>[]{SharedPreferences.class},
                        (proxy, method, args) -> {
                            if (method.getName().startsWith("get")) {
                                keys.add((String) args[0]);
                            }
                            return method.invoke(p, args);
                        });
            }
        }, mode);
        List<Object> values = new ArrayList<>();
        // Only instance fields are collected; both lists compared come from the same class in one
        // run, so their order lines up.
        for (Field f : PrefMan.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                values.add(f.get(pref));
            }
        }
        return values;
    }
}
