package com.calvonor.igcdroid;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

/**
 * Edits the text stored under PrefKey. Owner, Title and PrefKey are set by the caller before the
 * dialog is shown; OK stores the text and refreshes the owner.
 */
public class NameDialog extends androidx.fragment.app.DialogFragment
    {
    FlightFragment Owner;
    String Title;
    String PrefKey;
    EditText Name;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
        {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Name = new EditText(getActivity());
        Name.setSingleLine(true);
        Name.setText(prefs.getString(PrefKey, ""));
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setView(Name)
                .setTitle(Title)
                .setPositiveButton(android.R.string.ok, (dialog, id) -> OnOK())
                .setNegativeButton(android.R.string.cancel, (dialog, id) -> {});
        return builder.create();
        }

    void OnOK()
        {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        edit.putString(PrefKey, Name.getText().toString());
        edit.apply();
        Owner.UpdateUI();
        }
    }
