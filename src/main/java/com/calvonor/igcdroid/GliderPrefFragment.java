/*
 * A preference-screen form of the glider editor. It inflates R.xml.glider, whose items have bare
 * keys such as "_ID", and renames each key with the "Prefix" argument so the preference framework
 * stores edits under this glider's keys. onCreatePreferences must push the application state into
 * preferences, load Glider, inflate, rename and only then call UpdateUI, which looks items up by
 * their prefixed keys. While the fragment is resumed, a change listener copies each changed key
 * into Glider and refreshes the summaries. Enabling ENL requests RECORD_AUDIO, and the host has to
 * forward the result to HandleOnRequestPermissionsResult.
 */
package com.calvonor.igcdroid;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

public class GliderPrefFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    GliderDefn Glider;
    /**
     * name prefix of this glider's preference keys
     */
    String  Prefix;

    GliderTypeList GliderTypesHelper;

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        Prefix = this.getArguments().getString("Prefix");

        // only an existing entry gets the delete option
        setHasOptionsMenu(!Prefix.contains("Add_"));
        LoadPreferences();

        Glider = new GliderDefn();
        Glider.FromPreferences(getActivity(),Prefix);

        // load the preferences up from file
        addPreferencesFromResource(R.xml.glider);


        // modify preferences based on account properties
        RenameAccountKeys();

        GliderTypesHelper = new GliderTypeList();

        // initiate display of summaries
        UpdateUI();

    }

    /**
     * Called only when setHasOptionsMenu was given true, which excludes "Add_" entries.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.delete, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // As in the details activity, only the stored ID is emptied and the hosting activity is
        // finished.
        if(item.getItemId() == R.id.delete)
        {
            // Just zap the ID
            Glider.ID = null;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor prefEdit = preferences.edit();
            prefEdit.putString(Prefix + "_ID", "");
            prefEdit.apply();
            getActivity().finish();
            return true;
        }
        return false;
    }

    /**
     * setKey makes each item persist under the prefixed key. setText and setChecked also store
     * Glider's value there, and the change listener is not registered until onResume, so these
     * writes do not come back through onSharedPreferenceChanged.
     */
    void RenameAccountKeys()
    {

        EditTextPreference idPref = (EditTextPreference) findPreference("_ID");
        idPref.setKey(Prefix + "_ID");
        idPref.setText(Glider.ID);
        EditTextPreference typePref = (EditTextPreference) findPreference("_Type");
        typePref.setKey(Prefix + "_Type");
        typePref.setText(Glider.Type);
        EditTextPreference contestIdPref = (EditTextPreference) findPreference("_ContestID");
        contestIdPref.setKey(Prefix + "_ContestID");
        contestIdPref.setText(Glider.ContestID);
        CheckBoxPreference useENLPref = (CheckBoxPreference) findPreference("_UseENL");
        useENLPref.setKey(Prefix + "_UseENL");
        useENLPref.setChecked(Glider.UseENL);
        EditTextPreference ognIdPref = (EditTextPreference) findPreference("_OGNID");
        ognIdPref.setKey(Prefix + "_OGNID");
        ognIdPref.setText(Glider.OGNID);

    }

    /**
     * Works only after RenameAccountKeys, because the lookups use prefixed keys.
     */
    void UpdateUI()
    {
        EditTextPreference pr = (EditTextPreference) findPreference(Prefix + "_ID");
        pr.setSummary(Glider.ID);
        pr = (EditTextPreference) findPreference(Prefix + "_Type");
        pr.setSummary(Glider.Type);
        pr = (EditTextPreference) findPreference(Prefix + "_ContestID");

        pr.setSummary(Glider.ContestID);
        CheckBoxPreference useENLPref = (CheckBoxPreference) findPreference(Prefix + "_UseENL");
        useENLPref.setChecked(Glider.UseENL);
        pr = (EditTextPreference) findPreference(Prefix + "_OGNID");
        pr.setSummary(Glider.OGNID);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Events that arrive while the fragment has no view are ignored.
        View view = getView();
        if(view != null && key.equals(Prefix + "_ContestID")) {
            Glider.ContestID = sharedPreferences.getString(key, "");
            UpdateUI();
        }
        if(view != null && key.equals(Prefix + "_Type")) {
            Glider.Type = sharedPreferences.getString(key, "");
            UpdateUI();
        }
        if(view != null && key.equals(Prefix + "_ID")) {
            Glider.ID = sharedPreferences.getString(key, "");
            UpdateUI();
        }
        if(view != null && key.equals(Prefix + "_OGNID")) {
            Glider.OGNID = sharedPreferences.getString(key, "");
            UpdateUI();
        }
        if (view != null && key.equals(Prefix + "_UseENL"))
        {
            // The permission is requested only when ENL is turned on and the microphone is not yet
            // granted. Turning it off never asks.
            Glider.UseENL = sharedPreferences.getBoolean(key, false);
            // handle change of ENL: if ENL activated then need to ensure Mic perms present
            if (Glider.UseENL && (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
                RequestPermissions();
            }
            UpdateUI();
        }
    }

    /**
     * HandleOnRequestPermissionsResult does not compare this code.
     */
    private static final int REQUEST_ENL = 42;

    private void RequestPermissions() {
        String[] perms = { Manifest.permission.RECORD_AUDIO };
        ActivityCompat.requestPermissions(getActivity(), perms, REQUEST_ENL);
    }

    /**
     * This is not an override, so it runs only if the host activity calls it. It checks the live
     * permission state, not grantResults. Setting UseENL to false leads UpdateUI to uncheck the
     * preference, which stores false, and the listener then sees false and does not ask again.
     */
    public void HandleOnRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // if the user did not grant mic recording (aka 'ENL') then disable it
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            {
                // user declined ENL permission, turn it off
                Glider.UseENL = false;
                UpdateUI();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceManager().getSharedPreferences().
                registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        // Unregister the listener whenever a key changes
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pushes the stored preferences back into the application's current state through
        // PreferencesToCurrent.
        SavePreferences();
    }


    /**
     * save any preference data in storage (encapsulated so that other places like activityResult
     * can also initiate a save)
     */
    void SavePreferences() {
        // initiate preferences to current values
        ((IGCDroidApplication) getActivity().getApplicationContext()).PreferencesToCurrent();

    }

    /**
     * initiate anything on this Activity, in this case the Preferences that drive the Options
     */
    void LoadPreferences() {
        ((IGCDroidApplication) getActivity().getApplicationContext()).CurrentToPreferences();

    }



}
