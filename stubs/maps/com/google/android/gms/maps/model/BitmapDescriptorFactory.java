/*
 * Plain stand-in for the Google Maps SDK (which needs Google Play services): makes marker images.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, 0);
    }

    /** A default pin of the hue, in degrees on the colour wheel (0 red). */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(0, hue);
    }
}
