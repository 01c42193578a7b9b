/*
 * Dialog fragment in which the user types a SkyLines tracking key in hex. The caller sets
 * StartupTrackingKey, Title and mOnResultListener before showing it. The text field starts with
 * the current key, and OK parses the text and passes the number to the listener, which must be
 * non-null by then. Cancel closes the dialog and reports nothing.
 */
package com.calvonor.igcdroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public class SkyLinesTrackingIDDialog extends androidx.fragment.app.DialogFragment
    {
    long StartupTrackingKey;

    Handler m_Handler = new Handler(Looper.getMainLooper());
    TextView TrackingID;
    View v;
    String Title;

    public interface OnResultListener
        {
        void trackingIDSelected(long trackingID);
        }

    OnResultListener mOnResultListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
        {
        Dialog dlg;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        v = inflater.inflate(R.layout.trackingid, null);
        builder.setView(v)
                .setPositiveButton(android.R.string.ok, (dialog, id) -> OnOK())
                .setNegativeButton(android.R.string.cancel, (dialog, id) -> {});
        TrackingID = (TextView) v.findViewById(R.id.trackingid);

        // A key of zero shows as an empty field instead of a hex value.
        TrackingID.setText((StartupTrackingKey == 0
                                ? ""
                                : Utils.ToHex(StartupTrackingKey)));
        builder.setTitle(Title);
        dlg = builder.create();

        // Bring up the keyboard.
        m_Handler.postDelayed(
                () -> {
                    // The keyboard is asked for 500 ms later, once the dialog is on screen. The
                    // null check skips it if the fragment has been detached by then.
                    final Activity _a = getActivity();
                    if (_a != null)
                        {
                        TrackingID.requestFocus();
                        ((InputMethodManager)_a.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(TrackingID, InputMethodManager.SHOW_IMPLICIT);
                        }
                }, 500);

        return dlg;
        }

    void OnOK()
        {
        String s = TrackingID.getText().toString();
        mOnResultListener.trackingIDSelected(Utils.FromHex(s));
        }
    }
