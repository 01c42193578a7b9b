/*
 * Loads the glider types once from the bundled "gliderlist.csv" asset into a static list shared by
 * every instance. The header line is skipped, and each later line is split on commas into an
 * integer ID and a name. GliderIndex returns the ID of the first entry whose name matches exactly,
 * or -1.
 */
package com.calvonor.igcdroid;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class GliderTypeList {

    static public List<Glider> Gliders;

    public int GliderIndex(String GliderName) {
        for (Glider g : Gliders) {
            if (g.GliderName.equals(GliderName)) {
                return g.ID;
            }
        }
        return -1;
    }

    public GliderTypeList() {
        // Only the first construction reads the asset. After a failed load, Gliders stays non-null
        // with the rows read so far, and it is not read again.
        if (Gliders == null) {
            Gliders = new ArrayList<>();
            try {
                AssetManager assets = IGCDroidApplication.This.getAssets();
                InputStream is = assets.open("gliderlist.csv");
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                // the first line is a header and is skipped
                boolean first = true;
                while (reader.ready()) {
                    String line = reader.readLine();
                    if (first) {
                        first = false;
                        continue;
                    }
                    String[] tokens = line.split(",");
                    // Lines with fewer than two fields are skipped. A non-numeric ID throws, and
                    // loading stops at that line.
                    if (tokens.length >= 2) {
                        Gliders.add(new Glider(Integer.parseInt(tokens[0]), tokens[1]));
                    }
                }
                reader.close();
            } catch (Exception e) {
            }

        }
    }
}
