/*
 * Plain stand-in for the Google Maps SDK (which needs Google Play services): keeps the camera,
 * polylines and markers it is given and draws them plainly (Web Mercator around the camera target,
 * no tiles) on the view SupportMapFragment shows.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    final View view;
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);

    GoogleMap(Context context) {
        view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawMap(canvas, getWidth(), getHeight());
            }
        };
        view.setBackgroundColor(0xFFEDEAE2);
    }

    /** The stand-in has no location source, so it draws no my-location layer. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        view.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        view.invalidate();
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        view.invalidate();
    }

    /** Stand-in only: the polylines added, in order. */
    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    /** Stand-in only: the markers added, in order. */
    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    private void drawMap(Canvas canvas, int width, int height) {
        double scale = 256 * Math.pow(2, camera.zoom);
        double[] centre = project(camera.target, scale);
        double dx = width / 2.0 - centre[0], dy = height / 2.0 - centre[1];

        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setStyle(Paint.Style.STROKE);
        line.setColor(Color.BLACK);
        for (PolylineOptions po : polylines) {
            Path path = new Path();
            for (LatLng p : po.getPoints()) {
                double[] xy = project(p, scale);
                if (path.isEmpty())
                    path.moveTo((float) (xy[0] + dx), (float) (xy[1] + dy));
                else
                    path.lineTo((float) (xy[0] + dx), (float) (xy[1] + dy));
            }
            line.setStrokeWidth(po.getWidth());
            canvas.drawPath(path, line);
        }

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTextSize(28);
        for (MarkerOptions m : markers) {
            double[] xy = project(m.getPosition(), scale);
            Drawable icon = m.getIcon().toDrawable(view.getResources());
            int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 24;
            int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 24;
            int left = (int) Math.round(xy[0] + dx - m.getAnchorU() * w);
            int top = (int) Math.round(xy[1] + dy - m.getAnchorV() * h);
            icon.setBounds(left, top, left + w, top + h);
            icon.draw(canvas);
            if (m.getTitle() != null)
                canvas.drawText(m.getTitle(), left + w, top, text);
        }
    }

    /** Web Mercator pixel position of p on a world scale pixels wide. */
    private static double[] project(LatLng p, double scale) {
        double s = Math.sin(Math.toRadians(p.latitude));
        return new double[] {(p.longitude + 180) / 360 * scale,
                (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * scale};
    }
}
