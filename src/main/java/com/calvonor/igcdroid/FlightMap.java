/*
 * Displays one stored flight on a Google map. onCreate loads the IGC file named by the "IGCFile"
 * intent extra into a polyline and a list of marker points, attaches flight statistics read from
 * the same intent, and only then asks for the map. onMapReady draws from those fields, so they
 * must all be set before getMapAsync is called. The map shows the route, a centred pin at each
 * collected point, and a red marker at the release point when one is known.
 */
package com.calvonor.igcdroid;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FlightMap extends AppCompatActivity implements OnMapReadyCallback {

    private PolylineOptions PO = null;
    public File IGCFileName;
    private List<LatLng> SentMarkers = null;

    private Flight F = null;
    private LatLng CameraAt = null;

    @Override
    public void onMapReady(GoogleMap map) {
        // Enable my-location only if permission is granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // From Android 6.0 the location permission is granted at run time, so my-location is
            // turned on only if it is already held; earlier versions grant it at install.
            int hasPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if (hasPermission == PackageManager.PERMISSION_GRANTED ) {
                map.setMyLocationEnabled(true);
            }
        }
        else
        {
            map.setMyLocationEnabled(true);
        }

        // Move the camera and zoom in to show the flight route
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(CameraAt, 9));

        // Draw the flight route
        map.addPolyline(PO);

        // Add markers along the route
        {
            BitmapDescriptor pin = BitmapDescriptorFactory.fromResource(R.drawable.map_marker);
            for (LatLng latlon : SentMarkers) {
                MarkerOptions marker = new MarkerOptions();
                marker.position(latlon);
                marker.icon(pin);
                // Centres the pin image on its point instead of hanging it from the bottom edge.
                marker.anchor(0.5f, 0.5f);
                map.addMarker(marker);
            }
        }

        // Add marker at the release point
        if (F.Stats.Release != null)
        {
            String title = "Release (" + Format.ToAltitude((int)F.Stats.Release._Height) + ")";
            MarkerOptions marker = new MarkerOptions();
            marker.title(title);
            marker.position(new LatLng(F.Stats.Release._Lat, F.Stats.Release._Long));
            // Hue 0 gives the red default marker.
            float hue = 0.0f;
            marker.icon(BitmapDescriptorFactory.defaultMarker(hue));
            map.addMarker(marker);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flight_map);

        // Build the PolylineOptions to show the flight line
        this.PO = new PolylineOptions().geodesic(true).width(5);

        this.SentMarkers = new ArrayList<LatLng>();

        IGCLoader loader = new IGCLoader();
        F = new Flight();
        this.IGCFileName = new File(this.getIntent().getStringExtra("IGCFile"));

        FlightStats stats = new FlightStats(this.getIntent());

        loader.LoadIGCFile(this.IGCFileName, F, PO, null, SentMarkers);

        F.Stats = stats;

        // Needs at least one point from the loader; the first fix becomes the camera centre at
        // zoom 9.
        this.CameraAt = PO.getPoints().get(0);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Called last, so the map callback finds the route, markers and camera target already
        // built.
        mapFragment.getMapAsync(this);
    }
}
