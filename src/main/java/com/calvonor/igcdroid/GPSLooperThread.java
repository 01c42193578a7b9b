/*
 * Runs a looper thread that registers GPS location, GNSS status and, when enabled, barometer
 * listeners, and feeds each fix to a GPSProcessor. A fix goes through RunLoop: CheckProvider, then
 * FilterLocation grades it into _Track and may drop it, then a GPSPosition is built with the
 * latest status and pressure and passed to Store, and PublishStatus pushes the result out. A 2 s
 * ticker calls RunLoop(null) so that status keeps flowing without fixes, and checks counters for a
 * stalled GPS. start() runs DoRun, and Quit posts QUIT_MSG so that DoQuit tears everything down
 * and ends the looper.
 */
package com.calvonor.igcdroid;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.content.ContextCompat;

class GPSLooperThread extends Thread {
    //--------------------------------------------------------------------------
    private final int QUIT_MSG              = 42;
    //--------------------------------------------------------------------------
    GPSService     _Service                 = null;
    GPSProcessor  _Processor               = null;
    //--------------------------------------------------------------------------
    Location        mLastLocation           = null;
    /**
     * Latest satellite status, replaced by each GNSS callback and read by FilterLocation and
     * GPSPosition.
     */
    GnssStatus      _Status                 = null;
    /**
     * Holds the quality, satellite count and accuracy that FilterLocation writes and PublishStatus
     * publishes.
     */
    TrackDetails    _Track                  = new TrackDetails();
    //--------------------------------------------------------------------------
    LocationManager      lm                     = null;
    SensorManager        mSensorManager         = null;
    LocationListener     _LocationListener      = null;
    GnssStatus.Callback  _StatusListener        = null;
    /**
     * Time in ms of the previous fix seen by FilterLocation, or 0 before the first one.
     */
    long                 mLastLocationTime      = 0;
    Sensor               PressureSensor         = null;
    /**
     * Last pressure reading. It stays 0 when there is no sensor or recording is off, and every
     * GPSPosition carries it.
     */
    float                _Pressure              = 0;
    SensorEventListener  _PressureListener      = null;
    //--------------------------------------------------------------------------
    int TickTockCounter                         = 0;
    int OnLocationCounter                       = 0;
    int OnStatusCounter                         = 0;
    /**
     * Starting at -1 means the first check at tick 100 can never match a counter that is 0 or
     * more, so it never flags a stop.
     */
    int LastTickTockCounter                     = -1;
    int LastOnLocationCounter                   = -1;
    int LastOnStatusCounter                     = -1;
    //--------------------------------------------------------------------------
    private Looper looper;
    //--------------------------------------------------------------------------
    void CheckProvider()
    {
        if(lm != null)
        {
            // A disabled provider forces eNotAvailable. Re-enabling lowers only that state to
            // eNoPosition, and every other grade is left for FilterLocation.
            if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                _Track.Quality = Constants.eNotAvailable;
            }
            else if(_Track.Quality == Constants.eNotAvailable)
            {
                _Track.Quality = Constants.eNoPosition;
            }
        }
    }
    //--------------------------------------------------------------------------
    void StopListeners()
    {
        if(_PressureListener != null)
        {
            // The pressure listener is removed only if it was registered. The location manager
            // lines below rely on StartListeners having set lm.
            mSensorManager.unregisterListener(_PressureListener, PressureSensor);
            _PressureListener = null;
        }
        lm.removeUpdates(_LocationListener);
        _LocationListener = null;
        lm.unregisterGnssStatusCallback(_StatusListener);
        _StatusListener = null;
    }
    //--------------------------------------------------------------------------
    GPSLooperThread(GPSService service) {
        _Service    = service;
        _Processor  = new GPSProcessor(_Service);
    }
    //--------------------------------------------------------------------------
    int LastLoggedQuality = -1;
    //--------------------------------------------------------------------------
    void StartListeners()
    {
        lm = (LocationManager) _Service.getSystemService(Context.LOCATION_SERVICE);
        _LocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                OnLocationCounter++;
                // Every fix goes through the synchronized RunLoop.
                RunLoop(location);
            }
            @Override
            public void onProviderEnabled(String provider) {
                // Provider changes run RunLoop(null) so that CheckProvider updates the quality
                // without waiting for the next tick.
                RunLoop(null);
            }
            @Override
            public void onProviderDisabled(String provider) {
                RunLoop(null);
            }
        };
        _StatusListener = new GnssStatus.Callback() {
            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                OnStatusCounter++;
                _Status = status;
            }
        };
        // Without fine-location permission nothing is registered, and quality then depends only on
        // CheckProvider and ticks.
        if(ContextCompat.checkSelfPermission(_Service,Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            lm.registerGnssStatusCallback(_StatusListener, mHandler);

            mSensorManager = (SensorManager) _Service.getSystemService(Context.SENSOR_SERVICE);
            PressureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if(PressureSensor != null)
            {
                // This flag is read once here, so the barometer listener is registered or skipped
                // for the whole run.
                if(_Processor._RecordBarometricPressure) {
                    _PressureListener = new SensorEventListener() {
                        @Override
                        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
                        }

                        @Override
                        public final void onSensorChanged(SensorEvent event) {
                            // The pressure sensor returns a single value.
                            _Pressure = event.values[0];
                        }
                    };
                    mSensorManager.registerListener(_PressureListener, PressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
            // With minimum time and distance both 0, every fix is delivered. Because no looper is
            // passed, callbacks arrive on the looper of the calling thread, which is this thread
            // once DoRun has called Looper.prepare.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, _LocationListener);
        }
    }
    //--------------------------------------------------------------------------
    Location FilterLocation(Location mLastLocation, GnssStatus Status, TrackDetails Track)
    {
        // Counts only the satellites used in the fix, taken from the most recent status.
        Track.SVCount = 0;
        if(Status != null) {
            for (int SV = 0; SV < Status.getSatelliteCount(); SV++) {
                if (Status.usedInFix(SV)) Track.SVCount++;
            }
        }
        // The quality is reset for every fix, so each exit path below leaves the grade for that
        // fix.
        Track.Quality = Constants.eNoPosition;
        if(mLastLocation == null)
        {
            // No location available from GPS
            return null;
        }
        long mCurrentTime = 0;
        // On the first fix the previous time is set to the fix's own time, which gives a gap of 0.
        if(mLastLocationTime == 0){
            mLastLocationTime = mLastLocation.getTime();
        }
        mCurrentTime = mLastLocation.getTime();
        long ElapsedTime = mCurrentTime - mLastLocationTime;
        // The stored time advances before any rejection, so the next gap is measured from this fix
        // even if it is dropped.
        mLastLocationTime = mCurrentTime;

        if(!mLastLocation.hasAccuracy() || !mLastLocation.hasAltitude()) {
            Track.Quality = Constants.eLowAccuracy;
            return null;
        }
        // Reject fixes that arrive too long after the previous one
        double ElapsedSeconds = (double)ElapsedTime / 1000.0;
        // Example: fixes 2500 ms apart give eOldPosition and are rejected. A 5000 ms gap gives
        // eNoPosition.
        if(ElapsedSeconds >= 2.0) {
            if(ElapsedSeconds > 4.0)
            {
                // More than 4sec since last fix
                Track.Quality = Constants.eNoPosition;
            }
            else
            {
                // Between 2sec and 4sec since last fix
                Track.Quality = Constants.eOldPosition;
            }
            return null;
        }

        // The cast truncates, so 7.9 m is stored as 7.
        Track.Accuracy = (int)mLastLocation.getAccuracy();
        // Accuracy of 0 or more than 20 m is low. For example, 15 m gives eHighAccuracy and 25 m
        // gives eLowAccuracy.
        if(mLastLocation.getAccuracy() == 0 || mLastLocation.getAccuracy() > 20)
        {
            Track.Quality = Constants.eLowAccuracy;
            // Low accuracy fixes are only kept while in flight
            if(!Track.InFlight) {
                return null;
            }
        }
        else
        {
            Track.Quality = Constants.eHighAccuracy;
        }
        return  mLastLocation;
    }
    //--------------------------------------------------------------------------
    public synchronized void RunLoop(Location location)
    {
        try {
            // A null location comes from a tick or a provider change. In that case the previous
            // grade in _Track is kept, and Store receives a position built from null.
            if (location != null) {
                mLastLocation = location;
            }
            CheckProvider();
            // While the provider is off, nothing is stored, but the status is still published.
            if (_Track.Quality != Constants.eNotAvailable) {
                if (location != null) {
                    location = FilterLocation(mLastLocation, _Status, _Track);
                }
                GPSPosition Recent = new GPSPosition(location, _Status, _Pressure);
                _Processor.Store(Recent, _Track);
            }
            if(LastLoggedQuality != _Track.Quality)
            {
                LOG.i("GPS Quality : " + Format.ToQuality(_Track.Quality));
                LastLoggedQuality = _Track.Quality;
            }
            PublishStatus();
        }
        catch(Exception e)
        {
            LOG.e("RunLoop", e);
        }
    }
    //--------------------------------------------------------------------------
    void PublishStatus()
    {
        // Sequence: notification, then the shared TrackDetails snapshot, then the processor's own
        // snapshot.
        _Service.showNotification(_Track.Quality);
        TrackDetails.Latest(_Track);
        _Processor.Latest();
    }
    //--------------------------------------------------------------------------
    @Override
    public void run() {
        try{
            DoRun();
        }
        catch(Exception e)
        {
            // Any failure in DoRun ends the thread after it is logged.
            LOG.stack("GPSLooper ", e);
        }
    }
    //--------------------------------------------------------------------------
    void TickTock()
    {
        // Every 100 ticks, about 200 s: if neither the location nor the status counters moved
        // since the last check, the processor is flagged as GPS stopped. The stats clear the flag
        // when the next flight starts.
        if((++TickTockCounter % 100) == 0) {
            if (mLastLocation != null) {
                LLH readings = new LLH();
                readings._Lat = mLastLocation.getLatitude();
                readings._Long = mLastLocation.getLongitude();
                readings._Height = mLastLocation.getAltitude();
                // Every 100th tick also logs geoidal separation for the last raw fix, whether or
                // not that fix passed the filter.
                Utils.LogGeoidalSeparation(readings);
            }
            LOG.i("GPS thread counters : " + TickTockCounter + ", " + OnLocationCounter + ", " + OnStatusCounter);
            if ((TickTockCounter != LastTickTockCounter) &&
                (LastOnLocationCounter == OnLocationCounter) &&
                (LastOnStatusCounter   == OnStatusCounter)) {
                _Processor._GPSStopped = true;
            }
            LastTickTockCounter   = TickTockCounter;
            LastOnLocationCounter = OnLocationCounter;
            LastOnStatusCounter   = OnStatusCounter;
        }
        RunLoop(null);

        // Schedule next call
        if(Ticker != null) {
            mHandler.postDelayed(Ticker, 2000);
        }
    }
    //--------------------------------------------------------------------------
    Runnable Ticker = new Runnable() {
        @Override
        public void run() {
            TickTock();
        }
    };
    //--------------------------------------------------------------------------
    public void DoRun() {
        // The looper must exist before StartListeners, because requestLocationUpdates binds its
        // callbacks to the calling thread's looper.
        Looper.prepare();
        looper   = Looper.myLooper();
        // Bound to the main looper, so ticks, QUIT_MSG and GNSS status callbacks run on the main
        // thread. This thread's looper only carries location updates, so RunLoop and DoQuit are
        // synchronized.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == QUIT_MSG){
                    DoQuit();
                }
            }
        };
        // The processor starts before listeners can deliver fixes. eNoPosition is set before the
        // first tick, which runs inline and then reschedules itself.
        _Processor.Start();
        StartListeners();
        _Track.Quality = Constants.eNoPosition;
        TickTock();
        // Blocks here dispatching location callbacks until DoQuit calls looper.quit().
        Looper.loop();
        LOG.i("Exited Looper");
    }
    //--------------------------------------------------------------------------
    public void Quit()
    {
        // Relies on DoRun having created mHandler. The message is handled on the main looper, not
        // on this thread.
        Message msg = Message.obtain(mHandler, QUIT_MSG);
        msg.sendToTarget();
    }
    //--------------------------------------------------------------------------
    private synchronized void DoQuit() {
        LOG.i("GPSLooperThread DoQuit()");
        // The ticker is removed and set to null first, so a tick that is already running cannot
        // repost itself.
        mHandler.removeCallbacks(Ticker);
        Ticker = null;
        // The processor is stopped before the listeners are removed. The final status is
        // published, and then the notification is overridden with eNotAvailable.
        _Processor.Stop();
        StopListeners();
        PublishStatus();
        _Service.showNotification(Constants.eNotAvailable);
        // Quitting the looper lets Looper.loop return in DoRun, which ends the thread.
        looper.quit();
    }
    //--------------------------------------------------------------------------
    private Handler         mHandler            = null;
    //--------------------------------------------------------------------------
}
