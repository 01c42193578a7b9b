package com.calvonor.igcdroid;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * Implements a set of GliderDefns, with an index to the 'current' active
 * one.
 */
class GliderSet {

    int CurrentGliderIndex;
    ArrayList<GliderDefn> Data;

    /**
     * Loads Glider_size gliders from the prefixes Glider_0 up to Glider_(size-1). With no stored
     * size the set is empty. The stored index is not checked here; CurrentGlider guards it.
     */
    GliderSet(Context context) {
        CurrentGliderIndex = 0;
        Data = null;
        SharedPreferences prefsPrivate = PreferenceManager.getDefaultSharedPreferences(context);
        CurrentGliderIndex = prefsPrivate.getInt("Glider_CurrentIndex", 0);
        int TotalGliders = prefsPrivate.getInt("Glider_size", 0);
        Data = new ArrayList<GliderDefn>();
        for (int i = 0; i < TotalGliders; i++) {
            GliderDefn glider = new GliderDefn();
            glider.FromPreferences(context, "Glider_" + i);
            Data.add(glider);

        }
    }

    /**
     * Entries past the new size stay in storage but are ignored, because Glider_size bounds
     * loading.
     */
    void PutPreferences(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEdit = pref.edit();
        prefEdit.putInt("Glider_CurrentIndex", CurrentGliderIndex);
        prefEdit.putInt("Glider_size",Data.size());
        prefEdit.apply();

        for(int i = 0; i < Data.size(); i++)
        {
            Data.get(i).PutPreferences(context,"Glider_" + i);
        }
    }
    /**
     *
     * @return reference to current glider, or null if none current
     */
    GliderDefn CurrentGlider()
    {
        // An index of -1 (none current) or out of range yields null.
        if(CurrentGliderIndex >= 0 && CurrentGliderIndex < Data.size())
	        return Data.get(CurrentGliderIndex);
        return null;
    }

}
