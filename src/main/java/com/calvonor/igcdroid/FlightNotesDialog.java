/*
 * Lets the user edit the notes of a flight in a dialog. m_FlightID selects the flight: -1 means
 * the application's current flight, and any other value is an index into its flight history. The
 * caller must set it before showing the dialog, because the field otherwise stays 0. OK writes the
 * text back, saves a history flight to JSON, and asks the owner activity and the application to
 * refresh.
 */
package com.calvonor.igcdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class FlightNotesDialog extends DialogFragment {
    FlightDetailsActivity m_Owner = null;
    int m_FlightID;
    IGCDroidApplication m_App;
    Handler m_Handler = new Handler(Looper.getMainLooper());
    /**
     * Kept so that OnOK can find the notes field again after the dialog is built.
     */
    View view;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        m_App = (IGCDroidApplication)getActivity().getApplicationContext();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        view = inflater.inflate(R.layout.flight_notes, null);
        final EditText EV = (EditText)view.findViewById(R.id.notes);
        if (this.m_FlightID == -1)
            EV.setText(m_App.Current().FlightNotes);
        else
            EV.setText(m_App._FlightHistory.get(this.m_FlightID).FlightNotes);
        builder.setView(view);

        // Add action buttons
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                OnOK();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) { }
        });

        builder.setTitle("Flight notes");

        final Dialog dialog = builder.create();

        // Show keyboard after a short delay
        m_Handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if(activity != null)
                {
                    EV.requestFocus();
                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(EV, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 500);

        return dialog;
    }

    void OnOK()
    {
        EditText EV = (EditText)view.findViewById(R.id.notes);
        String notes = EV.getText().toString();
        if (m_FlightID == -1) {
            // The current flight is changed in memory only, while a history flight is also written
            // to its JSON file at once.
            m_App.Current().FlightNotes = notes;
        }
        else
        {
            m_App._FlightHistory.get(this.m_FlightID).FlightNotes = notes;
            Utils.SaveFlightJson(m_App, m_App._FlightHistory.get(this.m_FlightID));
        }
        // m_Owner may be null; the application refresh below runs either way.
        if (m_Owner != null)
            m_Owner.KickUI();
        m_App.KickUI(false);
    }
}
