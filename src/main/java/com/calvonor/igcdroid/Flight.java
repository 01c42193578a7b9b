/*
 * Holds one flight's notes, pilot, aircraft and statistics, with loading and saving through the
 * default shared preferences. ToPreferences writes only the notes, while FromPreferences also has
 * Aircraft and Pilot load themselves; neither touches Stats.
 */
package com.calvonor.igcdroid;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

class Flight
{
    String FlightNotes = "";
    PilotDetails Pilot = new PilotDetails ();
    AircraftDetails Aircraft = new AircraftDetails ();
    FlightStats Stats = new FlightStats ();

    void ToPreferences (Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit ();

        editor.putString ("prefFlightNotes", FlightNotes);

        editor.apply ();
    }

    void FromPreferences (Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        FlightNotes = prefs.getString ("prefFlightNotes", "");
        Aircraft.FromPreferences (context);
        Pilot.FromPreferences (context);
    }
}
