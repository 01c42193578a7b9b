/*
 * Holds the pilot's name, email, tracking keys and per-service switches, filled from the default
 * shared preferences. Each service's Enabled method reports it as usable only when its switch is
 * on and its identifier is set. Every field except Name is transient, so Java serialization
 * carries only the name.
 */
package com.calvonor.igcdroid;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

class PilotDetails {
    String Name;
    transient String Email;
    transient long SLTrackingKey;
    transient String OGNID;
    transient String OGNServer;

    transient boolean SkyLinesEnabled;
    transient boolean GlidePortEnabled;
    transient boolean OGNEnabled;

    PilotDetails() {
        Name = "";
        Email = "";
        SLTrackingKey = 0;
        OGNID = "";
        OGNServer = "";
        SkyLinesEnabled = false;
        GlidePortEnabled = false;
        OGNEnabled = false;
    }

    /**
     * Copies field by field; the strings are shared references, since they are immutable.
     */
    PilotDetails( PilotDetails o ) {
        Name = o.Name;
        Email = o.Email;
        SLTrackingKey = o.SLTrackingKey;
        OGNID = o.OGNID;
        OGNServer = o.OGNServer;
        SkyLinesEnabled = o.SkyLinesEnabled;
        GlidePortEnabled = o.GlidePortEnabled;
        OGNEnabled = o.OGNEnabled;
    }

    boolean GlideportEnabled() {
        return !Email.isEmpty() && GlidePortEnabled;
    }

    boolean SkyLinesEnabled() {
        return SLTrackingKey != 0 && SkyLinesEnabled;
    }

    /**
     * Needs both the switch and an OGN ID for which Utils.ICAOHexCode gives a non-empty result.
     */
    boolean OGNEnabled() {
        return !Utils.ICAOHexCode(OGNID).isEmpty() && OGNEnabled;
    }

    /**
     * Saves the name, email, SkyLines key and OGN settings. The three enable flags are read in
     * FromPreferences but not written here.
     */
    void ToPreferences(Context context) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();

        e.putString("prefPilotName",Name);
        e.putString("prefPilotEmail",Email);
        e.putLong("prefSkyLinesTrackingKey",SLTrackingKey);
        e.putString("prefOGNID", OGNID);
        e.putString("prefOGNServer", OGNServer);

        e.apply();
    }

    void FromPreferences(Context context) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        Name = mPrefs.getString("prefPilotName","John Doe");

        Email = mPrefs.getString("prefPilotEmail", "");
        // When no plain address is saved, falls back to an email taken from a stored URI.
        if (Email.isEmpty()) {
            String uriStr = ( mPrefs.getString("prefPilotEmailUri", ""));
            if (!uriStr.isEmpty())
                Email = Format.ToEmail(context, Utils.ToUri(uriStr));
        }

        SLTrackingKey = mPrefs.getLong("prefSkyLinesTrackingKey",0);
        GlidePortEnabled = mPrefs.getBoolean("prefEnableGlideport", false);
        SkyLinesEnabled = mPrefs.getBoolean("prefEnableSkyLines", false);
        OGNEnabled = mPrefs.getBoolean("prefEnableOGN", false);

        OGNID = mPrefs.getString("prefOGNID","");
        OGNServer = mPrefs.getString("prefOGNServer","");
    }
}
