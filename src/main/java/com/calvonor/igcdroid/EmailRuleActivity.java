/*
 * Shows the settings screen for a single email notification rule. The rule's key arrives as the
 * "Prefix" intent extra and is passed on unchanged as the fragment's argument, and the action
 * bar's Up arrow behaves like Back.
 */
package com.calvonor.igcdroid;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts EmailRulePrefFragment for the rule stored under the intent's "Prefix".
 */
public class EmailRuleActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // If the intent carries no "Prefix" extra, getStringExtra gives null and the fragment
        // receives a null argument.
        Bundle b = new Bundle();
        b.putString("Prefix", getIntent().getStringExtra("Prefix"));

        EmailRulePrefFragment F = new EmailRulePrefFragment();
        F.setArguments(b);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, F)
                .commit();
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
