/*
 * Edits one glider's ID, type, contest ID, OGN ID and ENL flag, held in a GliderDefn that is
 * loaded from the preference keys named by the "Prefix" intent extra. Tapping a row opens an edit
 * dialog, or for the OGN ID a dialog fragment, and the chosen value ends up in both the summary
 * view and Glider. UpdateUI copies Glider into the views and UpdateGlider copies the views back,
 * so a new field needs a line in both. Glider is written back under the prefix only from
 * onBackPressed, which the Up button also reaches. Ticking ENL asks for RECORD_AUDIO and clears
 * the flag again if it is not granted.
 */
package com.calvonor.igcdroid;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentResultListener;
import androidx.preference.PreferenceManager;

public class GliderDetailsActivity extends AppCompatActivity implements View.OnClickListener {
    GliderDefn Glider;
    /**
     * name prefix of this glider's preference keys
     */
    String Prefix;

    GliderTypeList GliderTypesHelper;

    Handler m_Handler = new Handler(Looper.getMainLooper());

    /**
     * Builds the type autocomplete list from the static GliderTypeList.Gliders, which the
     * GliderTypeList constructed in onCreate has already filled. If the asset could not be read
     * the list is empty, and DoEdit then attaches no adapter.
     */
    String[] SuggestionList() {
        String[] Result = new String[GliderTypeList.Gliders.size()];
        for(int i = 0;i < GliderTypeList.Gliders.size();i++){
            Result[i] = GliderTypeList.Gliders.get(i).GliderName;
        }
        return Result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.glider_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent i = getIntent();
        // Prefix picks which stored glider this screen reads and writes. A value containing "Add_"
        // marks a new entry, and onCreateOptionsMenu hides the delete item for it.
        Prefix = i.getStringExtra("Prefix");

        View Vid;
        Vid = findViewById(R.id.id);
        Vid.setOnClickListener(this);
        Vid = findViewById(R.id.type);
        Vid.setOnClickListener(this);
        Vid = findViewById(R.id.contest_id);
        Vid.setOnClickListener(this);
        Vid = findViewById(R.id.enl_checkbox);
        Vid.setOnClickListener(this);
        Vid = findViewById(R.id.ognid);
        Vid.setOnClickListener(this);

        // Glider must be loaded before UpdateUI, which copies every field of it into the views.
        Glider = new GliderDefn();
        Glider.FromPreferences(this,Prefix);

        // Constructing the helper fills the shared type list on first use, which SuggestionList
        // needs before the type dialog opens.
        GliderTypesHelper = new GliderTypeList();

        UpdateUI();
    }
    /**
     * preference: default OGN Glider.net server name
     *
     * @return name of OGN server
     */
    private String prefOGNServer() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getString("prefOGNServer", "");
    }

    /**
     * Opens a dialog prefilled with the view's current text. OK copies the edited text into that
     * view and then UpdateGlider pulls all views into Glider, so Glider stays in step with what is
     * shown. Cancel changes neither.
     */
    void DoEdit(final TextView view,
                String title,
                String[] auto_completions)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.value_edit, null);
        dialog.setView(layout);
        dialog.setTitle(title);

        final AutoCompleteTextView edittext = layout.findViewById(R.id.edit);

        edittext.setText(view.getText());
        if(auto_completions.length > 0) {
            edittext.setAdapter(new ArrayAdapter<String>(
                    this,
                    android.R.layout.simple_dropdown_item_1line,
                    auto_completions
            ));
        }
        dialog.setPositiveButton(android.R.string.ok, (dialog1, which) -> {
            view.setText(edittext.getText());
            UpdateGlider();
        });
        dialog.setNegativeButton(android.R.string.cancel, (dialog12, which) -> {
            return;
        });
        dialog.show();
        // Focus and the soft keyboard are requested 500 ms after show() through the main-looper
        // handler, so the dialog's window is up before the keyboard is asked for.
        m_Handler.postDelayed(() -> {
            edittext.requestFocus();
            InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            mgr.showSoftInput(edittext,InputMethodManager.SHOW_IMPLICIT);
        }, 500);
    }

    /**
     * Routes each tapped row to its editor. ID and contest ID get no suggestions, and the type row
     * gets the glider type names.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.id)
        {
            TextView IdTextView = ((TextView)this.findViewById(R.id.id_summary));
            DoEdit(IdTextView,"ID",new String[0]);
        }
        else if(v.getId() == R.id.type)
        {
            TextView TypeTextView = ((TextView)this.findViewById(R.id.type_summary));
            DoEdit(TypeTextView,"Type",SuggestionList());
        }
        else if(v.getId() == R.id.contest_id)
        {
            TextView ContestIdTextView = ((TextView)this.findViewById(R.id.contest_id_summary));
            DoEdit(ContestIdTextView,"Contest ID",new String[0]);
        }
        else if(v.getId() == R.id.enl_checkbox)
        {
            // UpdateGlider runs first so the new checked state reaches Glider.UseENL. The
            // permission request that follows may turn it off again in onRequestPermissionsResult.
            UpdateGlider();
            RequestPermissions();
        }
        else if(v.getId() == R.id.ognid)
        {
            // initialize by showing user dialog
            OGNIDDialog dlgOGNID = new OGNIDDialog();
            dlgOGNID.Title = "OGN Glidernet.org ID";
            TextView value = this.findViewById(R.id.ognid_summary);
            dlgOGNID.StartupOGNID = value.getText().toString();
            dlgOGNID.StartupOGNServer = prefOGNServer();
            dlgOGNID.show(getSupportFragmentManager(),"ognid");
            // The listener is tied to this activity's lifecycle and is set up on each tap. On a
            // result it puts the bundle's "ognid" straight into Glider and refreshes the views,
            // without going through UpdateGlider.
            getSupportFragmentManager().setFragmentResultListener(
                    OGNIDDialog.OGNIDDialog_requestKey,
                    this,
                    new FragmentResultListener()
                    {
                        @Override
                        public void onFragmentResult(String s, Bundle bundle) {
                            if(s.equals(OGNIDDialog.OGNIDDialog_requestKey))
                            {
                                Glider.OGNID = bundle.getString("ognid");
                                UpdateUI();
                            }
                            }
                        }

            );
        }
    }

    /**
     * Copies Glider into the views, including the ENL checkbox state.
     */
    void UpdateUI()
    {
        TextView IdTextView = ((TextView)this.findViewById(R.id.id_summary));
        IdTextView.setText(Glider.ID);
        TextView TypeTextView = ((TextView)this.findViewById(R.id.type_summary));
        TypeTextView.setText(Glider.Type);
        TextView ContestIdTextView = ((TextView)this.findViewById(R.id.contest_id_summary));
        ContestIdTextView.setText(Glider.ContestID);
        TextView OGNIDTextView = ((TextView)this.findViewById(R.id.ognid_summary));
        OGNIDTextView.setText(Glider.OGNID);
        CheckBox ENLCB = ((CheckBox)this.findViewById(R.id.enl_checkbox));
        ENLCB.setChecked(Glider.UseENL);
    }

    /**
     * Reads every view back into Glider. The OGN ID is read from its summary view as well, so a
     * value shown by UpdateUI survives a later edit of another field.
     */
    void UpdateGlider()
    {
        TextView IdTextView = ((TextView)this.findViewById(R.id.id_summary));
        Glider.ID = IdTextView.getText().toString();
        TextView TypeTextView = ((TextView)this.findViewById(R.id.type_summary));
        Glider.Type = TypeTextView.getText().toString();
        TextView ContestIdTextView = ((TextView)this.findViewById(R.id.contest_id_summary));
        Glider.ContestID = ContestIdTextView.getText().toString();
        TextView OGNIDTextView = ((TextView)this.findViewById(R.id.ognid_summary));
        Glider.OGNID = OGNIDTextView.getText().toString();
        CheckBox ENLCB = ((CheckBox)this.findViewById(R.id.enl_checkbox));
        Glider.UseENL = ENLCB.isChecked();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no menu, so a new "Add_" entry has no delete item.
        if (Prefix.contains("Add_"))
            return false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.delete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Up is routed through onBackPressed so that edits are saved the same way as with the back
        // key.
        if(id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Delete only empties the stored "_ID" key and leaves the other keys as they are. finish()
        // is called directly instead of onBackPressed, so Glider.PutPreferences does not run and
        // cannot write the ID back.
        if (id == R.id.delete) {
            // Just zap the ID
            Glider.ID = null;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor prefEdit = preferences.edit();
            prefEdit.putString(Prefix + "_ID", "");
            prefEdit.apply();
            finish();
            return true;
        }
        return false;
    }

    /**
     * save preferences (whenever we leave the main settings activity)
     */
    @Override
    public void onStop() {
        // onStop runs after onBackPressed has returned, so the PutPreferences write is already in
        // the preferences when the application's PreferencesToCurrent reads them.
        super.onStop();
        SavePreferences();
    }

    /**
     * save any preference data in storage (encapsulated so that other places like activityResult
     * can also initiate a save)
     */
    private void SavePreferences() {
        // initiate preferences to current values
        IGCDroidApplication.This.PreferencesToCurrent();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The views come back with the unsaved edits, which Glider takes over again.
        super.onRestoreInstanceState(savedInstanceState);
        UpdateGlider();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Glider is stored only here, so leaving by any path other than back or Up keeps the edits
        // in memory only.
        Glider.PutPreferences(this,Prefix);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The result handler below does not check this code. It looks only at the current permission
     * state.
     */
    private static final int REQUEST_ENL = 42;

    private void RequestPermissions() {
        String[] perms = { Manifest.permission.RECORD_AUDIO };
        ActivityCompat.requestPermissions(this, perms, REQUEST_ENL);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Decides from checkSelfPermission rather than grantResults. If the microphone is not
        // granted, UseENL is cleared and the checkbox is unticked, and this reaches storage on the
        // next back press.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // if the user did not grant mic recording (aka 'ENL') then disable it
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            {
                // user declined ENL permission, turn it off
                Glider.UseENL = false;
                UpdateUI();
            }
        }
    }
}
