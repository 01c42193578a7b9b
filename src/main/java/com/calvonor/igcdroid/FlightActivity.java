/*
 * Shows FlightFragment full screen, with the action bar's Up arrow behaving like Back.
 */
package com.calvonor.igcdroid;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows FlightFragment: the pilot's name, tracking accounts and gliders.
 */
public class FlightActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // When the activity is recreated, the fragment manager restores the fragment itself, so
        // adding one here would stack a second copy over it.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, new FlightFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handling Up here closes this screen the way Back does, instead of passing it to the
        // default handler.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
