/*
 * Holds one glider's settings and saves or loads them in the default SharedPreferences, under keys
 * built from a prefix the caller supplies, so several gliders can be stored side by side.
 */
package com.calvonor.igcdroid;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

class GliderDefn
{
    String ID = "";
    String Type = "";
    String ContestID = "";
    boolean UseENL = false;
    String OGNID = "";


    String Name()
    {
        return ID;
    }

    String Summary()
    {
        // Joins Type and ContestID with "; ", so "ASW 20" and "X1" give "ASW 20; X1"; either one
        // alone is returned as it is.
        String s = Type;

        if (!ContestID.isEmpty()) {
            if (!s.isEmpty()) s += "; ";
            s += ContestID;
        }

        return s;
    }

    void PutPreferences(Context context, String prefix)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(prefix + "_ID", ID);
        prefsEditor.putString(prefix + "_Type", Type);
        prefsEditor.putString(prefix + "_ContestID", ContestID);
        prefsEditor.putBoolean(prefix + "_UseENL", UseENL);
        prefsEditor.putString(prefix + "_OGNID", OGNID);
        // apply writes to disk in the background, but the new values are visible at once to
        // FromPreferences through the same SharedPreferences.
        prefsEditor.apply();
    }

    void FromPreferences(Context context, String prefix)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Keys that are absent read as empty strings and false.
        ID = prefs.getString(prefix + "_ID", "");
        Type = prefs.getString(prefix + "_Type", "");
        ContestID = prefs.getString(prefix + "_ContestID", "");
        UseENL = prefs.getBoolean(prefix + "_UseENL", false);
        OGNID = prefs.getString(prefix + "_OGNID", "");
    }
}
