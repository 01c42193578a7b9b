/*
 * Shows the preference screen defined in R.xml.settings inside a plain activity, with the action
 * bar's Up arrow behaving like Back.
 */
package com.calvonor.igcdroid;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Units, tracking interval, start/stop mode and barometric pressure, stored under the keys that
 * Format.ReloadUnits and GPSProcessor.UpdateParameters read.
 */
public class SettingsActivity extends AppCompatActivity
{
    /**
     * The class is public and static so the fragment manager can rebuild it through its
     * no-argument constructor when the activity is recreated.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat
    {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings, rootKey);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only on first creation: after recreation the saved fragment comes back by itself, and
        // adding another would cover it.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
