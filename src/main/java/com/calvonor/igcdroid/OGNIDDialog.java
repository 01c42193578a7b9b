package com.calvonor.igcdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * StartupOGNID, StartupOGNServer and Title must be set before showing. StartupOGNServer must be
 * non-null. They are kept in the saved state for a recreated fragment.
 */
public class OGNIDDialog extends DialogFragment {

    View contentView;
    Dialog AlertDlg;
    TextView OGNID;
    TextView OGNServer;

    String StartupOGNID;
    String StartupOGNServer;
    String Title;
    int ClickCounter = 0;

    Handler m_Handler = new Handler(Looper.getMainLooper());

    final static String OGNIDDialog_requestKey = "OGNIDDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fragment the system recreates gets its start values back from onSaveInstanceState.
        if (savedInstanceState != null) {
            String[] start = savedInstanceState.getStringArray("start");
            StartupOGNID = start[0];
            StartupOGNServer = start[1];
            Title = start[2];
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater

        LayoutInflater inflater = getActivity().getLayoutInflater();
            // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        contentView = inflater.inflate(R.layout.ognid, null);
        builder.setView(contentView)
               .setPositiveButton(
                       android.R.string.ok,
                       (dialogInterface, i) -> OnOK()
               )
               .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {}
               );
        TextView ddblink = (TextView) contentView.findViewById(R.id.ogn_ddb_link);
        ddblink.setMovementMethod(LinkMovementMethod.getInstance());
        // five clicks on the link reveal the server field
        ddblink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickCounter++;
                // Only the fifth click reveals the field. Later clicks do nothing, and it is never
                // hidden again.
                if (ClickCounter == 5) {
                    OGNServer.setVisibility(View.VISIBLE);
                }
            }
        });
        OGNServer = contentView.findViewById(R.id.ognserver);
        OGNServer.setText(StartupOGNServer);
        // The server field starts hidden unless a server is already stored.
        OGNServer.setVisibility(StartupOGNServer.isEmpty() ? View.GONE : View.VISIBLE);

        OGNID = contentView.findViewById(R.id.ognid);
        // The text is set before the watcher is added. A watcher callback here would run before
        // AlertDlg exists.
        OGNID.setText(StartupOGNID);
        OGNID.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            // OK is allowed for an empty ID, which clears it, or for a valid ICAO hex code. The
            // initial text is not checked.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((AlertDialog)AlertDlg).getButton(AlertDialog.BUTTON_POSITIVE)
                        .setEnabled(s.length() == 0 || !Utils.ICAOHexCode(s.toString()).isEmpty());
                        }
            });

        builder.setTitle(Title);
        AlertDlg = builder.create();
        // Focus and the keyboard are requested after 500 ms, once the dialog is on screen. The
        // null check skips this if the fragment has left its activity meanwhile.
        m_Handler.postDelayed(
                () -> {
                    Activity activity = getActivity();
                    if (activity != null) {
                        OGNID.requestFocus();
                        InputMethodManager imm = (InputMethodManager)
                                    activity.
                                            getSystemService(Context.INPUT_METHOD_SERVICE);

                        imm.showSoftInput(OGNID, InputMethodManager.SHOW_IMPLICIT);
                    }
                },
                500L);
        return AlertDlg;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray("start", new String[] { StartupOGNID, StartupOGNServer, Title });
    }

    /**
     * The ID is normalised by Utils.ICAOHexCode. The server text is returned even when its field
     * is hidden.
     */
    void OnOK() {
        String ogn = Utils.ICAOHexCode(OGNID.getText().toString());
        String server = OGNServer.getText().toString();
        Bundle result = new Bundle();
        result.putString("ognid", ogn);
        result.putString("ognserver", server);
        getParentFragmentManager().setFragmentResult(OGNIDDialog_requestKey, result);
    }
}
