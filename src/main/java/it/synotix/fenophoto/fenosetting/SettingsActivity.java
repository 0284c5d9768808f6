package it.synotix.fenophoto.fenosetting;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import it.synotix.fenophoto.R;

/**
 * Settings screen of the home screen: the general settings (storage folder, camera auto-save)
 * and every mode's settings. The up arrow closes it.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.settingsToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.settings_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settingsContainer, SettingsFragment.newInstance(getSettingsMode()))
                    .commit();
        }
    }

    /**
     * The PrefMan.MODE_* whose settings are shown, or SettingsFragment.ALL_MODES for the general
     * settings and every mode.
     */
    protected int getSettingsMode() {
        return SettingsFragment.ALL_MODES;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
