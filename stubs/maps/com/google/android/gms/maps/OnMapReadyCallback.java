/*
 * Plain stand-in for the Google Maps SDK (which needs Google Play services): the callback that
 * SupportMapFragment.getMapAsync hands the map to.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
