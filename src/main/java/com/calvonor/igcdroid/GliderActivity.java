/*
 * Hosts a GliderPrefFragment as the whole screen and hands it the Prefix string from the launching
 * intent. It also forwards permission results to that fragment and handles the up button.
 */
package com.calvonor.igcdroid;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

public class GliderActivity extends AppCompatActivity
{
    /**
     * Kept so that permission results reach the same fragment instance that was added.
     */
    GliderPrefFragment F;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Display the fragment as the main content.

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle b = new Bundle();
        // The fragment gets the Prefix through its arguments; a missing extra is passed on as
        // null.
        b.putString("Prefix", getIntent().getStringExtra("Prefix"));

        F = new GliderPrefFragment();
        F.setArguments(b);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, F)
                .commit();
    }

    @Override
    // Receive result of permission request from user.
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passes every result on unchanged, after the base class has seen it.
        F.HandleOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The action bar's up arrow behaves like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
