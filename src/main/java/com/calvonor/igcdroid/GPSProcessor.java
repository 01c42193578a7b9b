package com.calvonor.igcdroid;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * Store() takes every position. Flight status, stats and notification see each one, while the IGC
 * writer is thinned by the tracking interval.
 */
class GPSProcessor {
    Context context;
    StatsProcessor _StatsProcessor;
    NotificationProcessor _NotifyProcessor;
    OGNThread _OGNThread;
    GlidePortThread _GPThread;
    SkyLinesThread _SLThread;
    IGCProcessor _IGCProcessor;

    ArrayList<GPSPosition> _FSBuffer = new ArrayList<>();
    // Buffer to determine flight-status (in-flight, on-ground, turning).
    // Last few positions only.

    PosFilterType _PosFilterType;
    ArrayList<GPSPosition> _PositionBuffer = new ArrayList<GPSPosition>(); // Buffer for filtering only
    static final boolean DEBUG = false; // log verbosely?
    static final int MAXBUFFER = 20; // Look over a buffer for deviation from the line
    static final int MAXFSBUFFER = 10;
    /**
     * Compared squared, so 2.0 m becomes 4.0.
     */
    static final double OFFLINE_ERROR = 2.0;  // 2 metre intrusion triggers

    static int MIN_SINK_ALTITUDE = 5;                   // minimum fall in metres over the buffer to count as sinking
    static int MIN_SPEED = 20; // 20 kph
    Utils.LowPassFilter _TurnRateLPF = null; // Low Pass Filter for Turning

    boolean _RecordBarometricPressure = true;  // Should we record the barometric pressure?
    boolean _AutoFlightStartStop = true;       // Automatically start / stop a flight based on criteria?
    boolean _RecordOneFlight = false;          // Should we stop recording once flight-end is detected?

    boolean _LastIsStationary = true;
    boolean _LastIsSinking = false;
    boolean _LastInFlight = false;
    boolean _LastIsTurning = false;

    boolean _GPSStopped = false;

    long _LastPositionTime = 0;

    GPSProcessor(Context oContext) {
        this.context = oContext;
        _StatsProcessor = new StatsProcessor(this);
        _IGCProcessor = new IGCProcessor(this, false);
        _NotifyProcessor = new NotificationProcessor(this);

        UpdateParameters(oContext);
    }

    String AsEmailText(GPSPosition Current) {
        Flight flight = new Flight();
        flight.Aircraft = _IGCProcessor.CurrentAircraft;
        flight.Pilot = _IGCProcessor.CurrentPilot;
        flight.Stats = _StatsProcessor.Stats;

        return EmailHelper.AsEmailText(flight);
    }

    long Duration() {
        if (!_StatsProcessor.InFlight) return 0;
        return _StatsProcessor.Stats.Duration;
    }

    /**
     * True if any interior point lies farther than deviation from the segment joining the first
     * and last points. Squares avoid a sqrt. At least 3 points are needed.
     */
    boolean BigDeviation(double deviation) {
        int size = _PositionBuffer.size();
        if (size <= 2) return false;

        double sqr_deviation = deviation * deviation;

        for (int i = 1; i < size - 1; i++) {
            // Filter with an embedded line-segment simplification.
            // 'Filter' is interpreted as: compress the buffer until the perpendicular
            // distances within the buffer are at most as big as 'deviation'
            final double max_dist = XYZ.dist_sqr_Point_to_Segment(_PositionBuffer.get(i)._XYZ, _PositionBuffer.get(0)._XYZ, _PositionBuffer.get(size - 1)._XYZ);
            if (max_dist > sqr_deviation) {
                return true;
            }
        }
        return false;
    }

    void UnfilteredProcess(GPSPosition gp) {
        _StatsProcessor.Process(gp);
        _NotifyProcessor.Process(gp);
    }

    void FilteredProcess(GPSPosition gp, boolean write_position) {
        _IGCProcessor.Process(gp, write_position);
    }

    // Turning is judged from the filtered rate of change of bearing.
    TFM IsTurning() {
        // Waits for a full buffer so turn decisions have history.
        if (_FSBuffer.size() < MAXFSBUFFER) return TFM.eMaybe; // gently get underway
        // Compares the newest position with the nearest earlier one that has a fix.
        int bearing1_pos = _FSBuffer.size() - 2;
        int bearing2_pos = _FSBuffer.size() - 1;
        if (_FSBuffer.get(bearing2_pos).llh == null) return TFM.eMaybe;

        // there can be a few position gaps, probe back over recent history to find
        // an earlier valid position to help assess the bearing.
        while (bearing1_pos > 0 && _FSBuffer.get(bearing1_pos).llh == null)
            bearing1_pos--;

        if (_FSBuffer.get(bearing1_pos).llh == null)
            return TFM.eMaybe;

        double bearing_change = _FSBuffer.get(bearing2_pos)._Bearing - _FSBuffer.get(bearing1_pos)._Bearing;
        // Wraps into -180..180. For example, 350 to 10 gives -340, which becomes +20.
        if (bearing_change > 180.0) bearing_change = bearing_change - 360.0;
        if (bearing_change < -180.0) bearing_change = 360.0 + bearing_change;

        // _Time is in milliseconds. A zero or negative gap, such as duplicate timestamps, gives
        // eMaybe instead of a division by zero.
        double delta_t = (_FSBuffer.get(bearing2_pos)._Time - _FSBuffer.get(bearing1_pos)._Time) / 1000.0;
        if (delta_t <= 0.0) {
            return TFM.eMaybe;
        }
        double ROT = bearing_change / delta_t;

        // turn rate will be noisy, lets have a peek at the wider picture using a low pass filter
        if (_TurnRateLPF == null)
            _TurnRateLPF = new Utils.LowPassFilter(ROT, 0.3);

        ROT = _TurnRateLPF.NewReading(ROT);

        // The filter's first 4 samples give no verdict.
        if (_TurnRateLPF.m_SampleCount < 5)
            return TFM.eMaybe; // Lets get a bit of an idea what the turn-rate is
        if (Math.abs(ROT) < 15.0) {
            // rates below 15 degrees / second are not treated as a turn
            return TFM.eFalse; // not turning.
        }
        _StatsProcessor.TagRelease(_FSBuffer.get(bearing2_pos), "Turning");
        return TFM.eTrue; // turning
    }

    // Stationary if all positions in the FSbuffer stay close to the first valid one.
    TFM IsStationary() {
        if (_FSBuffer.size() < MAXFSBUFFER) return TFM.eMaybe;
        // Both ends of the buffer must have a fix.
        LLH FirstLLH = _FSBuffer.get(0).llh;
        LLH LastLLH = _FSBuffer.get(MAXFSBUFFER - 1).llh;

        if (FirstLLH == null) return TFM.eMaybe;
        if (LastLLH == null) return TFM.eMaybe;

        int base = -1;
        int vote_count = 0;
        // The first entry with a fix is the base. Every later entry with a fix must lie within 2 m
        // of it in 3D, height included.
        for (int i = 0; i < _FSBuffer.size(); i++) {
            if (_FSBuffer.get(i).llh == null)
                continue;
            if (base == -1) {
                base = i;
                continue;
            }
            double dist_sqr =
                    (_FSBuffer.get(i)._XYZ._X - _FSBuffer.get(base)._XYZ._X) * (_FSBuffer.get(i)._XYZ._X - _FSBuffer.get(base)._XYZ._X) +
                            (_FSBuffer.get(i)._XYZ._Y - _FSBuffer.get(base)._XYZ._Y) * (_FSBuffer.get(i)._XYZ._Y - _FSBuffer.get(base)._XYZ._Y) +
                            (_FSBuffer.get(i)._XYZ._Z - _FSBuffer.get(base)._XYZ._Z) * (_FSBuffer.get(i)._XYZ._Z - _FSBuffer.get(base)._XYZ._Z);

            if (dist_sqr > 4.0) { // must be within 2 metres of the base point
                return TFM.eFalse;
            }
            vote_count++;
        }
        // Needs at least 6 valid points besides the base, so gaps can leave it at eMaybe.
        return vote_count > 5 ? TFM.eTrue : TFM.eMaybe;
    }

    // Sinking if the height never rises over the buffer and falls by at least MIN_SINK_ALTITUDE.
    TFM IsSinking() {
        if (_FSBuffer.size() < MAXFSBUFFER) return TFM.eMaybe; // gently gaining altitude
        if (_FSBuffer.get(0).llh == null) return TFM.eMaybe;
        double dHeight = _FSBuffer.get(0).llh._Height;
        double dLastHeight = dHeight;
        // Entries without a fix are skipped. Any rise means not sinking.
        for (int i = 1; i < _FSBuffer.size(); i++) {
            if (_FSBuffer.get(i).llh == null) continue;
            double dNextHeight = _FSBuffer.get(i).llh._Height;
            if (dNextHeight > dLastHeight) return TFM.eFalse; // Climbing - not sinking
            dLastHeight = dNextHeight;
        }

        // Compares the first and last valid heights. For example, 100 down to 95 is a 5 m drop,
        // which meets MIN_SINK_ALTITUDE and counts as sinking.
        if (dHeight - dLastHeight < MIN_SINK_ALTITUDE) return TFM.eFalse;
        _StatsProcessor.TagRelease(_FSBuffer.get(0), "Sinking");
        return TFM.eTrue;
    }

    // Mark the position as in flight and restart the flight-status buffer from it.
    void PrepFlight(GPSPosition oCurrent) {
        oCurrent._InFlight = true;
        _LastIsTurning = false;
        oCurrent._IsTurning = false;
        _LastIsSinking = false;
        oCurrent._IsSinking = false;
        // After clearing, the checks return eMaybe until MAXFSBUFFER positions arrive, so the
        // _Last* values carry the state.
        _FSBuffer.clear();
        _FSBuffer.add(oCurrent);
    }

    // Update the InFlight status of the current reading.
    void UpdateFlightStatus(GPSPosition oCurrent, TrackDetails oTrackDetails) {
        // The newest entry is added before evaluation. Dropping the oldest keeps at most
        // MAXFSBUFFER entries.
        _FSBuffer.add(oCurrent);
        if (_FSBuffer.size() > MAXFSBUFFER) _FSBuffer.remove(0);

        TFM stationary_state = IsStationary();
        // On eMaybe the previous verdicts carry over.
        oCurrent._IsStationary = _LastIsStationary; // default
        oCurrent._InFlight = _LastInFlight;
        if (!_AutoFlightStartStop && !oCurrent._InFlight) { // force 'in-flight' if automatic start/stop of log is disabled
            PrepFlight(oCurrent);
            _LastInFlight = true;
        }

        if (stationary_state != TFM.eMaybe) {
            oCurrent._IsStationary = (stationary_state == TFM.eTrue);
            // start a flight when moving fast enough, end it when stationary
            if (_AutoFlightStartStop) {
                if (!oCurrent._InFlight
                        && !oCurrent._IsStationary
                        && oCurrent._kph >= MIN_SPEED) {
                    PrepFlight(oCurrent);
                } else if (oCurrent._InFlight && oCurrent._IsStationary) {
                    LOG.i("Flight ended due to stationary");
                    oCurrent._InFlight = false;
                }
            }

            if (oCurrent._InFlight && !_LastInFlight) {
                // Preferences are re-read on every ground-to-flight change.
                UpdateParameters(context);
            }

            _LastInFlight = oCurrent._InFlight;
            _LastIsStationary = oCurrent._IsStationary;
        }

        // If stationary, disregard turning or sink state.
        if (oCurrent._IsStationary) {
            oCurrent._IsSinking = false;
            oCurrent._IsTurning = false;
            // Turn-rate filtering restarts from scratch after a stationary spell.
            _TurnRateLPF = null;
        } else {
            TFM turning_state = IsTurning();
            if (turning_state == TFM.eMaybe) {
                oCurrent._IsTurning = _LastIsTurning;
            } else {
                _LastIsTurning = (turning_state == TFM.eTrue);
                oCurrent._IsTurning = _LastIsTurning;
            }
            _LastIsTurning = oCurrent._IsTurning;

            TFM sinking_state = IsSinking();
            if (sinking_state == TFM.eMaybe) {
                oCurrent._IsSinking = _LastIsSinking;
            } else {
                _LastIsSinking = (sinking_state == TFM.eTrue);
                oCurrent._IsSinking = _LastIsSinking;
            }
            _LastIsSinking = oCurrent._IsSinking;
        }

        oTrackDetails.Turning = oCurrent._IsTurning;
        oTrackDetails.Stationary = oCurrent._IsStationary;
        oTrackDetails.InFlight = oCurrent._InFlight;
        oTrackDetails.Sinking = oCurrent._IsSinking;
    }

    /**
     * Unknown mode values fall back to AutoMultiple. The interval default "F" matches no case, so
     * it gives eAutomatic.
     */
    void UpdateParameters(Context oContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(oContext);

        _RecordBarometricPressure = prefs.getBoolean("prefRecordBarometricPressure", true);

        switch (prefs.getString("prefRecordStartStopMode", "AutoMultiple")) {
            case "AutoSingle":
                _RecordOneFlight = true;
                _AutoFlightStartStop = true;
                break;
            case "Manual":
                _RecordOneFlight = false;
                _AutoFlightStartStop = false;
                break;
            case "AutoMultiple":
            default:
                _RecordOneFlight = false;
                _AutoFlightStartStop = true;
                break;
        }
        LOG.i("_RecordBarometricPressure : " + (_RecordBarometricPressure ? "True" : "False"));
        LOG.i("_RecordOneFlight : " + (_RecordOneFlight ? "True" : "False"));
        LOG.i("_AutoFlightStartStop : " + (_AutoFlightStartStop ? "True" : "False"));

        switch (prefs.getString("prefTrackingInterval", "F")) {
            case "1s":
                _PosFilterType = PosFilterType.e1Second;
                break;
            case "5s":
                _PosFilterType = PosFilterType.e5Second;
                break;
            case "1m":
                _PosFilterType = PosFilterType.e1Minute;
                break;
            case "5m":
                _PosFilterType = PosFilterType.e5Minute;
                break;
            default:
                _PosFilterType = PosFilterType.eAutomatic;
                break;
        }

        _IGCProcessor.UpdateParameters(oContext);
        _NotifyProcessor.UpdateParameters(oContext);
    }

    /**
     * With _LastPositionTime at 0, the first fixed-interval position is always posted, since epoch
     * times exceed any interval.
     */
    void Start() {
        _LastIsStationary = true;
        _LastInFlight = false;
        _LastIsTurning = false;
        _LastIsSinking = false;
        _LastPositionTime = 0;

        _StatsProcessor.Start( );
        _IGCProcessor.Start( );
        _NotifyProcessor.Start();

        _FSBuffer.clear();
        _PositionBuffer.clear();
        _TurnRateLPF = null;
    }

    void Stop() {
        // Automatic mode holds points back, so the last buffered one is written before the IGC
        // processor stops.
        if (_PositionBuffer.size() > 0)
            FilteredProcess(_PositionBuffer.get(_PositionBuffer.size() - 1), true);

        _IGCProcessor.Stop();
        _NotifyProcessor.Stop();
        _StatsProcessor.Stop();

        _FSBuffer.clear();
        _PositionBuffer.clear();
    }

    void Latest() {
        FlightStats.Latest(_StatsProcessor.Stats);
    }

    void StopUI() {
        LOG.i("Stopping UI");
        IGCDroidApplication app = ((IGCDroidApplication) context.getApplicationContext());
        // StartGPS(false) runs on the application's handler, not the caller's thread.
        app.mHandler.post(new Runnable() {
            @Override
            public void run() {
                app.StartGPS(false);
            }
        });
    }

    void Store(GPSPosition gp, TrackDetails td) {
        UpdateFlightStatus(gp, td);

        UnfilteredProcess(gp);

        // Positions without a fix never enter _PositionBuffer.
        if (gp.llh == null) {
            // Positions without a fix are always passed on
            FilteredProcess(gp, true);
            return;
        }

        boolean do_post = true; // every position is written for e1Second

        if (_PosFilterType == PosFilterType.e5Second
                || _PosFilterType == PosFilterType.e1Minute
                || _PosFilterType == PosFilterType.e5Minute) {

            // Thresholds sit 500 ms short of the interval. With 1 s fixes, 5000 - 0 > 4500 posts
            // every fifth fix; a 5000 threshold would wait until 6000.
            int nDuration = 4500;    // 4.5 seconds;
            if (_PosFilterType == PosFilterType.e1Minute)
                nDuration = 59500;    // 59.5 seconds;
            if (_PosFilterType == PosFilterType.e5Minute)
                nDuration = 299500;    // 299.5 seconds;
            if ((gp._Time - _LastPositionTime) > (long) nDuration) {
                _LastPositionTime = gp._Time;
            } else {
                do_post = false;
            }
        } else if (_PosFilterType == PosFilterType.eAutomatic && !gp._InFlight) {
            // Ground fixes are not buffered: the flight's last buffered point is written before
            // this fix ends the file, and the takeoff fix then finds the buffer empty.
            if (_PositionBuffer.size() > 1)
                FilteredProcess(_PositionBuffer.get(_PositionBuffer.size() - 1), true);
            _PositionBuffer.clear();
        } else if (_PosFilterType == PosFilterType.eAutomatic) {

            int compress_to = -1;

            // Automatic mode: a point is written only when the line from the buffer start can no
            // longer absorb the newest point.
            _PositionBuffer.add(gp);

            // Size 1 only happens on an empty buffer, such as after Start().
            if (_PositionBuffer.size() != 1) {  // Only the first point is written directly
                if (_PositionBuffer.size() == MAXBUFFER) compress_to = MAXBUFFER - 1;
                // Keeps the last two points: the previous point, which is written, ends the
                // segment and starts the next one. A full buffer keeps only the newest.
                if (BigDeviation(OFFLINE_ERROR)) compress_to = _PositionBuffer.size() - 2;

                if (compress_to != -1) {
                    _PositionBuffer.subList(0, compress_to).clear(); // Scroll buffer
                    FilteredProcess(_PositionBuffer.get(0), true);
                }
                do_post = false;
            }
        } else if (_PosFilterType != PosFilterType.e1Second) {
            do_post = false;
        }

        // Every fixed position reaches the IGC processor, with do_post as its write flag.
        FilteredProcess(gp, do_post);
    }

}
