/*
 * Inflates R.layout.activity_disclaimer as the whole screen and adds no behaviour beyond that.
 */
package it.synotix.fenophoto;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/*

 activity to show the disclaimer

 */

public class DisclaimerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set only after the base class onCreate has run.
        setContentView(R.layout.activity_disclaimer);
    }
}
