/*
 * Holds one recipient's notification choices and stores them in the default shared preferences
 * under keys built from a prefix, such as Notify_0_Takeoff. NotifyRuleSet owns a list of these and
 * gives each rule its own index prefix.
 */
package com.calvonor.igcdroid;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

class NotifyRule {
    boolean MasterOnOff = true;

    boolean Takeoff = true;
    boolean Landing = true;
    boolean Progress = false;
    boolean IGCFile = false;

    String eMailAddress = "";
    String eMailName = "";

    NotifyRule() {}

    /**
     * Returns the display name when set, else the address; both are empty for a new rule.
     */
    String Name() {
        if (!eMailName.isEmpty()) return eMailName;
        return eMailAddress;
    }

    /**
     * Lists enabled events in a fixed order, so a rule with Takeoff and Landing on gives "Takeoff,
     * Landing"; master off, or no event on, gives "Off".
     */
    String Summary() {
        if (!MasterOnOff) return "Off";
        StringBuilder sb = new StringBuilder();

        if (Takeoff) {
            if (sb.length() > 0) sb.append(", ");
            sb.append("Takeoff");
        }
        if (Progress) {
            if (sb.length() > 0) sb.append(", ");
            sb.append("Progress");
        }
        if (Landing) {
            if (sb.length() > 0) sb.append(", ");
            sb.append("Landing");
        }
        if (IGCFile) {
            if (sb.length() > 0) sb.append(", ");
            sb.append("IGC File");
        }
        if (sb.length() == 0) sb.append("Off");
        return sb.toString();
    }

    void PutPreferences(Context c, String Name) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(Name + "_MasterOnOff", MasterOnOff);

        editor.putString(Name + "_eMailAddress", eMailAddress);
        editor.putString(Name + "_eMailName", eMailName);

        editor.putBoolean(Name + "_Takeoff", Takeoff);
        editor.putBoolean(Name + "_Landing", Landing);
        editor.putBoolean(Name + "_Progress", Progress);
        editor.putBoolean(Name + "_IGCFile", IGCFile);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * The defaults match the field initializers, so a missing key gives the same rule as a new
     * one.
     */
    void FromPreferences(Context c, String Name) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(c);
        MasterOnOff = prefs.getBoolean(Name+"_MasterOnOff", true);
        eMailAddress = prefs.getString(Name+"_eMailAddress", "");
        eMailName = prefs.getString(Name+"_eMailName", "");
        Takeoff = prefs.getBoolean(Name+"_Takeoff", true);
        Landing = prefs.getBoolean(Name+"_Landing", true);
        Progress = prefs.getBoolean(Name+"_Progress", false);
        IGCFile = prefs.getBoolean(Name+"_IGCFile", false);
    }
}
