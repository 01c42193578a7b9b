/*
 * Plain stand-in for the Google Maps SDK (which needs Google Play services): a marker image, either
 * a drawable resource of the app or a plain round pin of a hue.
 */
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public final class BitmapDescriptor {
    private final int resourceId;
    private final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** The image to draw: the resource, or a 24 px round pin filled with the hue. */
    public Drawable toDrawable(Resources res) {
        if (resourceId != 0)
            return res.getDrawable(resourceId, null);
        ShapeDrawable pin = new ShapeDrawable(new OvalShape());
        pin.getPaint().setColor(Color.HSVToColor(new float[] {hue, 1, 1}));
        pin.setIntrinsicWidth(24);
        pin.setIntrinsicHeight(24);
        return pin;
    }
}
