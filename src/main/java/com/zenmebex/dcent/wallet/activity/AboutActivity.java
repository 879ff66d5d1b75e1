/*
 * Shows the about screen with an up arrow in the toolbar and fills the version field from the
 * intent, so whoever starts it must put the version text under the VERSION key.
 */
package com.zenmebex.dcent.wallet.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.zenmebex.dcent.wallet.R;

/**
 * The about page: the app's name, the version the caller passes in the "version" extra and a
 * short text.
 */
public class AboutActivity extends AppCompatActivity {
    public static final String VERSION = "version";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            toolbar.setDisplayHomeAsUpEnabled(true);
            toolbar.setElevation(0);
            toolbar.setTitle(R.string.title_about);
        }
        // The version comes only from the intent extra. When the caller leaves it out, the field
        // shows an empty string rather than the word "null".
        String version = getIntent().getStringExtra(VERSION);
        ((TextView) findViewById(R.id.tv_version)).setText(version == null ? "" : version);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just finishes this screen, returning to whatever started it
        // instead of navigating to a declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
