/*
 * Holds one GPS fix converted for flight logging: latitude, longitude, a smoothed height, speed in
 * km/h, bearing, accuracy, time, a pressure altitude and the IDs of the satellites used in the
 * fix. The constructor fills these from a platform Location, and the first fix it builds becomes a
 * shared static origin whose filters smooth every later height. SetXYZ then places each fix in
 * flat metres east, north and up from that origin. FromIntent and ToIntent pass a subset of the
 * fields through Intent extras under a key prefix the caller chooses.
 */
package com.calvonor.igcdroid;

import android.content.Intent;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;

import java.util.Locale;

class GPSPosition {
    LLH llh = null;     // can be null for bad locations
    XYZ _XYZ = null;    // null if llh is null
    float _Accuracy;
    double _PressureAltitude;
    double _Bearing;
    boolean _IsStationary;
    boolean _IsSinking;
    boolean _InFlight;
    boolean _IsTurning;
    long _Time;
    int _kph;
    String _FRecordData;

    static GPSPosition _Origin; // ref position for X,Y calculations
    static Utils.LowPassFilter _PressureAltitudeFilter; // Filter for barometric height
    static Utils.LowPassFilter _HeightFilter; // Filter for gps height

    GPSPosition() {
        _PressureAltitude = 0;
    }

    GPSPosition(Location location, GnssStatus status, float pressure) {
        _IsStationary = true;
        _IsSinking = false;
        _InFlight = false;
        _IsTurning = false;
        _PressureAltitude = 0;
        SetFRecordData(status);
        if (location != null) {
            // _Origin and both filters are static and shared, so every later position reuses this
            // first fix and these filter states; the first fix itself gets X and Y of 0.
            if (_Origin == null) {
                // The first position becomes the origin and seeds the height filters
                _HeightFilter = new Utils.LowPassFilter(location.getAltitude(), 0.3);
                _PressureAltitudeFilter = new Utils.LowPassFilter(location.getAltitude(), 0.3);
                _Origin = this;
            }

            llh = new LLH();
            llh._Lat = location.getLatitude();
            llh._Long = location.getLongitude();
            llh._Height = Math.round(_HeightFilter.NewReading(location.getAltitude()));
            // Speed in m/s times 3.6, and the cast truncates: 7.9 m/s gives 28.44, stored as 28.
            _kph = (int) (location.getSpeed() * 60.0 * 60.0 / 1000.0);
            _Accuracy = location.getAccuracy();
            _Time = location.getTime();
            _Bearing = location.getBearing();

            // A pressure of 0 means no barometer reading, so the filtered GPS height is used;
            // otherwise the altitude comes from the pressure measured against the 1013.25 hPa
            // standard and is smoothed by its own filter.
            if (pressure == 0)
                _PressureAltitude = llh._Height;
            else {
                double bpalt = SensorManager.getAltitude(1013.25f, pressure);
                _PressureAltitude = _PressureAltitudeFilter.NewReading(bpalt); // Filter with a low pass filter
            }

            SetXYZ();
        }
    }

    /**
     * Returns null when there is no lat extra, and builds XYZ only if an x extra exists; other
     * missing extras become NaN, or 0 for time, and bearing, speed and flags keep their defaults.
     */
    static GPSPosition FromIntent(Intent src, String prefix) {
        String latKey = prefix + "lat";
        if (!src.hasExtra(latKey)) return null;
        GPSPosition position = new GPSPosition();
        if (src.hasExtra(prefix + "x")) {
            position._XYZ = new XYZ();
            position._XYZ._X = src.getDoubleExtra(prefix + "x", Double.NaN);
            position._XYZ._Y = src.getDoubleExtra(prefix + "y", Double.NaN);
            position._XYZ._Z = src.getDoubleExtra(prefix + "z", Double.NaN);
        }
        position.llh = new LLH();
        position.llh._Lat = src.getDoubleExtra(prefix + "lat", Double.NaN);
        position.llh._Long = src.getDoubleExtra(prefix + "long", Double.NaN);
        position.llh._Height = src.getDoubleExtra(prefix + "height", Double.NaN);
        position._Accuracy = src.getFloatExtra(prefix + "accuracy", Float.NaN);
        position._PressureAltitude = src.getDoubleExtra(prefix + "pressure_alt", Double.NaN);
        position._Time = src.getLongExtra(prefix + "time", 0);
        return position;
    }

    /**
     * Needs both _XYZ and llh to be set, so a position built without a location can't be written.
     */
    void ToIntent(Intent dest, String prefix) {
        dest.putExtra(prefix + "x", _XYZ._X);
        dest.putExtra(prefix + "y", _XYZ._Y);
        dest.putExtra(prefix + "z", _XYZ._Z);
        dest.putExtra(prefix + "lat", llh._Lat);
        dest.putExtra(prefix + "long", llh._Long);
        dest.putExtra(prefix + "height", llh._Height);
        dest.putExtra(prefix + "accuracy", _Accuracy);
        dest.putExtra(prefix + "pressure_alt", _PressureAltitude);
        dest.putExtra(prefix + "time", _Time);
    }

    /**
     * Joins the zero-padded ID of each satellite used in the fix: IDs 5 and 23 give "0523". A null
     * status leaves an empty string.
     */
    void SetFRecordData(GnssStatus status) {
        _FRecordData = "";
        if (status!=null) {
            for (int i = 0; i < status.getSatelliteCount(); i++)
                if (status.usedInFix(i))
                    _FRecordData += String.format(Locale.US, "%02d", status.getSvid(i));
        }
    }

    /**
     * Metres per degree of latitude, from a cosine series at the given latitude in degrees; at the
     * equator 111132.954 − 559.822 + 1.175 gives 110574.307 m.
     */
    double lat_to_m(double delta_lat, double lat) {
        lat = (lat * Math.PI) / 180.0;
        return delta_lat * (111132.954 - 559.822 * Math.cos(2 * lat) + 1.175 * Math.cos(4 * lat));
    }

    /**
     * Metres per degree of longitude, shrinking with cos(lat): at the equator 111415.13 − 94.550
     * gives 111320.58 m.
     */
    double lon_to_m(double delta_long, double lat) {
        lat = (lat * Math.PI) / 180.0;
        return delta_long * (111415.13 * Math.cos(lat) - 94.550 * Math.cos(3 * lat));
    }

    /**
     * Uses the mean latitude of both points and needs llh and _Origin.llh set; Z is the filtered
     * GPS height, not the pressure altitude.
     */
    void SetXYZ() {
        double delta_lat = llh._Lat - _Origin.llh._Lat;
        double delta_long = llh._Long - _Origin.llh._Long;
        double avg_lat = (llh._Lat + _Origin.llh._Lat) / 2.0;

        _XYZ = new XYZ();
        _XYZ._X = lon_to_m(delta_long, avg_lat);
        _XYZ._Y = lat_to_m(delta_lat, avg_lat);
        _XYZ._Z = llh._Height;
    }
}
