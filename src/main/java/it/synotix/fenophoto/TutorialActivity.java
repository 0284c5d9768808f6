/*
 * Shows the online tutorial in a WebView under a toolbar whose up arrow finishes the activity.
 */
package it.synotix.fenophoto;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

/*

 activity to show the help tutorial

 */

public class TutorialActivity extends AppCompatActivity {

    WebView tutorialWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        String uri = getString(R.string.url_tutorial);

        // Appends a fixed query string to the URL from resources.
        uri = uri + "?vers=4.95";

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Safe to dereference because setSupportActionBar has just installed the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Tutorial");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            TutorialActivity.this.finish();
            }
        });

        tutorialWebView = findViewById(R.id.tutorialWebView);
        // JavaScript is enabled before loadUrl, so it is active for the tutorial page.
        tutorialWebView.getSettings().setJavaScriptEnabled(true);
        tutorialWebView.loadUrl(uri);
    }

}
