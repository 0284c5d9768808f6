package it.synotix.fenophoto.fenosetting;

import it.synotix.fenophoto.io.SessionMan;

/**
 * Settings screen of the working screen: only the settings of the mode currently chosen.
 */
public class WorkingSettingsActivity extends SettingsActivity {

    @Override
    protected int getSettingsMode() {
        return new SessionMan(this).getMode();
    }
}
