/*
 * Loads, saves and queries the list of notification recipients. The constructor reads
 * Notify_MasterSend and Notify_size, then one NotifyRule per index with prefix Notify_0, Notify_1
 * and so on; PutPreferences writes the same keys back. Each EmailTo method picks the addresses of
 * the rules enabled for one event. DoUpgrade moves stored contact URIs into plain address and name
 * keys.
 */
package com.calvonor.igcdroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;

class NotifyRuleSet {
    boolean MasterSend;
    ArrayList<NotifyRule> Data;

    NotifyRuleSet(Context context) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        MasterSend = prefs.getBoolean("Notify_MasterSend", true);

        // With no stored size the list is empty, so every EmailTo method returns null.
        int N = prefs.getInt("Notify_size", 0);
        Data = new ArrayList<NotifyRule>();
        for (int i=0; i<N; i++) {
            NotifyRule r = new NotifyRule();
            r.FromPreferences(context, "Notify_" + i);
            Data.add(r);
        }
    }

    /**
     * For each index with an old _eMailAddressURI key, looks up the address and display name
     * through the URI, saves them and removes the old key, so a second run finds nothing to do.
     */
    static void DoUpgrade(Context context) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        int N = prefs.getInt("Notify_size", 0);
        String URIString;
        for (int i=0; i<N; i++) {
            URIString = prefs.getString("Notify_"+i+"_eMailAddressURI", "");
            if (!URIString.isEmpty()) {
                LOG.i("Upgrade Notify_"+i+"_eMailAddressURI");
                Uri uri = Utils.ToUri(URIString);
                String email = Format.ToEmail(context, uri);
                String name = Format.ToDisplayName(context, uri);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("Notify_"+i+"_eMailAddress", email);
                editor.putString("Notify_"+i+"_eMailName", name);
                editor.remove("Notify_"+i+"_eMailAddressURI");
                editor.apply();
            }
        }
    }

    void PutPreferences(Context context) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("Notify_MasterSend", MasterSend);
        // Rules with indexes at or above the new size keep their keys, but the constructor reads
        // only up to Notify_size, so they are not loaded.
        editor.putInt("Notify_size", Data.size());
        editor.apply();

        for (int i=0; i<Data.size(); i++) {
            Data.get(i).PutPreferences(context, "Notify_" + i);
        }
    }

    /**
     * Counts the matching rules first to size the array, then fills it in list order. Returns
     * null, never an empty array, when MasterSend is off or nothing matches. With three rules,
     * where one is off, one has no address and the third is enabled for takeoff, the result holds
     * one address. Repeated addresses are kept.
     */
    String[] EmailTo_Takeoff() {
        if (!MasterSend) return null;

        String To[];

        int N = 0;
        for (NotifyRule e : Data) {
            if (e.MasterOnOff && e.Takeoff && !e.eMailAddress.isEmpty()) N++;
        }

        if (N == 0) return null;

        To = new String[N];
        int i = 0;
        for (NotifyRule e : Data) {
            if (e.MasterOnOff && e.Takeoff && !e.eMailAddress.isEmpty()) {
                To[i] = e.eMailAddress;
                i++;
            }
        }

        return To;
    }

    /**
     * Uses the same selection as EmailTo_Takeoff, keyed on each rule's Landing flag.
     */
    String[] EmailTo_Landing() {
        if (!MasterSend) return null;
        String To[];

        int N = 0;
        for (NotifyRule e : Data) {
            if (e.MasterOnOff && e.Landing && !e.eMailAddress.isEmpty()) N++;
        }

        if (N == 0) return null;

        To = new String[N];
        int i = 0;
        for (NotifyRule e : Data) {
            if (e.MasterOnOff && e.Landing && !e.eMailAddress.isEmpty()) {
                To[i] = e.eMailAddress;
                i++;
            }
        }

        return To;
    }

    /**
     * Uses the same selection as EmailTo_Takeoff, keyed on each rule's Progress flag.
     */
    String[] EmailTo_Progress() {
        if (!MasterSend) return null;
        String To[];

        int N = 0;
        for (NotifyRule e : Data) {
            if (e.MasterOnOff && e.Progress && !e.eMailAddress.isEmpty()) N++;
        }

        if (N == 0) return null;

        To = new String[N];
        int i = 0;
        for (NotifyRule e : Data) {
            if (e.MasterOnOff && e.Progress && !e.eMailAddress.isEmpty()) {
                To[i] = e.eMailAddress;
                i++;
            }
        }

        return To;
    }

    /**
     * Uses the same selection as EmailTo_Takeoff, keyed on each rule's IGCFile flag.
     */
    String[] EmailTo_IGCFile() {
        if (!MasterSend) return null;
        String To[];

        int N = 0;
        for (NotifyRule e : Data) {
            if (e.MasterOnOff && e.IGCFile && !e.eMailAddress.isEmpty()) N++;
        }

        if (N == 0) return null;

        To = new String[N];
        int i = 0;
        for (NotifyRule e : Data) {
            if (e.MasterOnOff && e.IGCFile && !e.eMailAddress.isEmpty()) {
                To[i] = e.eMailAddress;
                i++;
            }
        }

        return To;
    }
}
