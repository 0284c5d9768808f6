/*
 * Checks the two help screens that the home screen opens. setUp prepares the device and starts
 * home through HomeTest.startHome. The click helper taps a home button, asserts the class of the
 * next started activity and returns that intent. Each test then builds the target activity from
 * that intent with Robolectric and checks its content.
 */
package it.synotix.fenophoto;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tutorial and disclaimer screens opened from the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    private FenoFotoMainActivity home;

    @Before
    public void setUp() throws Exception {
        TestSupport.device(true);
        // Starting through startHome waits for billing to restore the purchase history, so the
        // home buttons are ready before any click.
        home = HomeTest.startHome().get();
    }

    private Intent click(int button, Class<?> expected) {
        home.findViewById(button).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void tutorialLoadsTheVersionedUrlAndUpArrowCloses() {
        Intent intent = click(R.id.tutorialImageView, TutorialActivity.class);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        WebView web = tutorial.findViewById(R.id.tutorialWebView);
        // The web view's last loaded URL must be the tutorial URL string with the fixed vers query
        // appended.
        assertEquals(tutorial.getString(R.string.url_tutorial) + "?vers=4.95", shadowOf(web).getLastLoadedUrl());
        Toolbar toolbar = tutorial.findViewById(R.id.toolbar);
        // The up arrow is reached as the toolbar's ImageButton child rather than by id. Clicking
        // it must finish the activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void disclaimerShowsItsText() {
        Intent intent = click(R.id.disclaimerImageView, DisclaimerActivity.class);
        DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class, intent).setup().get();
        TextView text = disclaimer.findViewById(R.id.disclaimerTextView);
        // isShown is true only when the view and all its parents are visible.
        assertTrue(text.isShown());
        assertEquals(disclaimer.getString(R.string.disclaimer_text), text.getText().toString());
    }
}
