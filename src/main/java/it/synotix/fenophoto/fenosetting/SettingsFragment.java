package it.synotix.fenophoto.fenosetting;

import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;

import java.io.File;
import java.util.List;

import it.synotix.fenophoto.R;
import it.synotix.fenophoto.TransMan;
import it.synotix.fenophoto.io.storage.Storage;

/**
 * The settings list shared by SettingsActivity and WorkingSettingsActivity: either the general
 * settings followed by every mode's settings, or one mode's settings only. Values go to the
 * default shared preferences, where PrefMan.init and WorkingActivity read them back.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    /** Mode argument asking for the general settings and every mode's settings. */
    public static final int ALL_MODES = -1;

    private static final String ARG_MODE = "mode";

    /** The settings of each mode; index = PrefMan.MODE_* = R.array.pickModeList index. */
    private static final int[] MODE_PREFERENCES = {
            R.xml.pref_mode_default,
            R.xml.pref_mode_nature,
            R.xml.pref_mode_denoise,
            R.xml.pref_mode_custom,
            R.xml.pref_mode_light,
            R.xml.pref_mode_person,
            R.xml.pref_mode_color,
            R.xml.pref_mode_change_color,
            R.xml.pref_mode_deblur,
            R.xml.pref_mode_high_deblur,
            R.xml.pref_mode_red_eyes
    };

    /** Key endings of the low/medium/high lists, whose summary is their label. */
    private static final String[] LEVEL_KEY_ENDINGS = {"_reduce_high_light_type", "_hdrbr", "_sharpv"};

    /**
     * A fragment showing the settings of one PrefMan.MODE_* mode, or with ALL_MODES (or a mode
     * outside the known ones) the general settings and every mode's settings.
     */
    public static SettingsFragment newInstance(int mode) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        int mode = getArguments() == null ? ALL_MODES : getArguments().getInt(ARG_MODE, ALL_MODES);
        if (mode >= 0 && mode < MODE_PREFERENCES.length) {
            addPreferencesFromResource(MODE_PREFERENCES[mode]);
        } else {
            addPreferencesFromResource(R.xml.pref_general);
            for (int preferences : MODE_PREFERENCES) {
                addPreferencesFromResource(preferences);
            }
            fillStorages();
        }
        bindLevelSummaries(getPreferenceScreen());
    }

    /**
     * The storage folder list offers the folders of Storage.getStorages; its value is the index
     * into that list, as WorkingActivity.saveImage reads it.
     */
    private void fillStorages() {
        ListPreference storagePreference = (ListPreference) findPreference(getString(R.string.pref_storage_fenophoto_folder_key));
        List<File> storages = Storage.getStorages(getActivity());
        String[] entries = new String[storages.size()];
        String[] values = new String[storages.size()];
        for (int i = 0; i < storages.size(); i++) {
            entries[i] = storages.get(i).getAbsolutePath();
            values[i] = String.valueOf(i);
        }
        storagePreference.setEntries(entries);
        storagePreference.setEntryValues(values);
    }

    /**
     * Gives every level list in the group its label as summary, now and on each change.
     */
    private void bindLevelSummaries(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                bindLevelSummaries((PreferenceGroup) preference);
            } else if (preference instanceof ListPreference && isLevelList(preference)) {
                ListPreference list = (ListPreference) preference;
                list.setOnPreferenceChangeListener(this);
                if (list.getValue() != null) {
                    list.setSummary(levelLabel(list.getValue()));
                }
            }
        }
    }

    private static boolean isLevelList(Preference preference) {
        for (String ending : LEVEL_KEY_ENDINGS) {
            if (preference.getKey().endsWith(ending)) {
                return true;
            }
        }
        return false;
    }

    private String levelLabel(String value) {
        return new TransMan().ValueToLabel(value, R.array.level_labels, getActivity());
    }

    /**
     * Only level lists listen: the new level's label becomes the summary, and the value is kept.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        preference.setSummary(levelLabel((String) newValue));
        return true;
    }
}
