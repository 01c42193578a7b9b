/*
 * Shows a status list with the app version, the GlidePort id, GPS tracking status, accuracy,
 * satellites, barometer availability and engine noise level. The activity registers a GPS location
 * listener, a GNSS status callback and the ENL sensor, each only when its permission is granted,
 * and records the last fix, the gap between fixes and when the last one arrived. A runnable on the
 * main looper calls the adapter's UpdateUI every 500 ms to turn these into text. The adapter
 * inflates its rows once and tags each value TextView with a row constant as its view id, which
 * SetData later searches for. Listeners and the refresh loop start in onResume and stop in
 * onPause.
 */
package com.calvonor.igcdroid;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

public class StatusActivity extends AppCompatActivity implements LocationListener
    {
    /**
     * Main-looper handler shared by the refresh runnable and the GNSS status callback, so both run
     * on the UI thread.
     */
    private Handler handler = null;
    ListView List = null;
    MyListAdapter adapter = null;
    Location mLastLocation = null;
    GnssStatus _Status;
    int m_ClickCount = 0;
    /**
     * Milliseconds between the fix times of the last two locations.
     */
    long mElapsedTime = 0;
    long mLastLocationTime = 0;
    /**
     * SystemClock.elapsedRealtime when the last fix arrived, so Quality can tell how old it is
     * even if no new fix comes.
     */
    long mLastFixArrival = 0;
    LocationManager lm = null;
    GnssStatus.Callback mGnssStatusCallback;
    boolean ENLSensorStarted = false;
    /**
     * Both positions are overwritten by the adapter's constructor with the real row indices: 1 for
     * the version row and 9 for the ENL row.
     */
    int AppVersionPosition = 1;
    int ENLPosition = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_settings);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        List = findViewById(R.id.list);
        adapter = new MyListAdapter(this);
        List.setAdapter(adapter);
        handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);

        ListenersOn();

        final StatusActivity C = this;

        List.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
            public void onItemClick(AdapterView<?> a, View v, int position, long id)
                {
                // Taps on the version row are counted, and on the fifth the counter resets, so
                // taps 10, 15 and so on trigger the dump and email again.
                if (position == AppVersionPosition)
                    {
                    // Every fifth tap dumps and emails the log.
                    m_ClickCount++;

                    if (m_ClickCount >= 5)
                        {
                        m_ClickCount = 0;
                        LOG.DumpLog();
                        EmailLog();
                        }
                    }
                else if (position == ENLPosition)
                    {
                    // Without audio permission, the ENL row asks for it. With it, the row restarts
                    // the listeners, and Off must come first because ListenersOn returns early
                    // while lm is set.
                    if (ContextCompat.checkSelfPermission(C, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                        {
                        RequestPermissions();
                        }
                    else
                        {
                        ListenersOff();
                        ListenersOn();
                        }
                    }
                }
            });
        }

    @Override
    public void onResume()
        {
        super.onResume();

        // Restarts what onPause stopped. ListenersOn does nothing when already on, so the call
        // made in onCreate is not repeated.
        ListenersOn();
        handler.post(runnable);
        }

    @Override
    public void onPause()
        {
        // Removing the callbacks stops the 500 ms refresh loop while the screen is hidden.
        handler.removeCallbacks(runnable);
        ListenersOff();
        super.onPause();
        }

    void ListenersOff()
        {
        // lm doubles as the on/off flag; null means the listeners are already off. The ENL sensor
        // is stopped only if this activity started it.
        if (lm == null) return;
        lm.removeUpdates(this);
        lm.unregisterGnssStatusCallback(mGnssStatusCallback);
        lm = null;

        if (ENLSensorStarted)
            {
            ENLSensor.Stop();
            ENLSensorStarted = false;
            }
        }

    void ListenersOn()
        {
        // lm is set even when location permission is missing, so a later ListenersOff still resets
        // the state.
        if (lm != null) return;
        lm = (LocationManager) StatusActivity.this.getSystemService(Context.LOCATION_SERVICE);

        mGnssStatusCallback = new GnssStatus.Callback()
            {
            public void onSatelliteStatusChanged(GnssStatus status)
                {
                _Status = status;
                }
            };
        if (ContextCompat.checkSelfPermission(StatusActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
            lm.registerGnssStatusCallback(mGnssStatusCallback, handler);

            // Asks for GPS fixes every 1000 ms with no minimum distance.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
            }

        if (ContextCompat.checkSelfPermission(StatusActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            {
            ENLSensorStarted = true;
            ENLSensor.Start();
            }
        }
    // ================================================================================================
    // Location Listener Callbacks
    // ================================================================================================
    public void onLocationChanged(Location location)
        {
        mLastLocation = location;
        // On the first fix, mLastLocationTime takes the fix's own time, so mElapsedTime starts at
        // 0. Fixes at 5000 and 6000 ms then give 1000.
        if (mLastLocationTime == 0)
            mLastLocationTime = location.getTime();

        mElapsedTime = location.getTime() - mLastLocationTime;
        mLastLocationTime = location.getTime();
        mLastFixArrival = SystemClock.elapsedRealtime();
        }

    public void onProviderEnabled(String provider) { }
    public void onProviderDisabled(String provider) { }

    // ================================================================================================
    // Permissions
    // ================================================================================================
    private static final int RECORD_AUDIO = 42;

    private void RequestPermissions()
        {
        final String[] perms = {Manifest.permission.RECORD_AUDIO};
        ActivityCompat.requestPermissions(this, perms, RECORD_AUDIO);
        }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Whatever was granted or refused, the listeners are restarted so that any newly granted
        // permission takes effect.
        ListenersOff();
        ListenersOn();
        }

    private final Runnable runnable = new Runnable()
        {
        public void run()
            {
            adapter.UpdateUI();
            // Reschedules itself, so the list refreshes every 500 ms until onPause removes it.
            handler.postDelayed(this, 500);
            }
        };

    void EmailLog()
        {
        ArrayList<File> Files = new ArrayList<>();
        // Attaches the current log and the previous one from the app's storage directory.
        Files.add(new File(Utils.StorageDirectory(), "Log.txt"));
        Files.add(new File(Utils.StorageDirectory(), "Log.old.txt"));
        Utils.SendEmail(this, new String[]{"developer@mail.example"}, "IGCDroid Log file", "I have attached the log files.", Files);
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        switch (item.getItemId())
            {
            case android.R.id.home:
                // The action bar's up arrow behaves like back.
                this.onBackPressed();
                return true;
            }

        return super.onOptionsItemSelected(item);
        }

    /**
     * Keeps one fixed list of inflated rows. getView ignores convertView and returns the stored
     * row, which is why there is only one view type and getItem returns null.
     */
    public static class MyListAdapter extends BaseAdapter
        {
        /**
         * Used as view ids of the value TextViews, so they must differ from any other id inside
         * the row layouts that SetData searches.
         */
        final static int APP_VERSION = 42;
        final static int GLIDEPORT_ID = 43;
        final static int GPS_QUALITY = 44;
        final static int GPS_ACCURACY = 45;
        final static int GPS_SV_IN_USE = 46;
        final static int GPS_BAROMETER = 47;
        final static int ENL = 48;

        ArrayList<View> Views = new ArrayList<>();

        private final StatusActivity context;
        IGCDroidApplication App;

        public MyListAdapter(StatusActivity c)
            {
            context = c;

            App = (IGCDroidApplication) context.getApplicationContext();

            add_HeaderView("Application");
            context.AppVersionPosition = add_DataView(APP_VERSION, "App version");
            add_DataView(GLIDEPORT_ID, "GlidePort ID");

            add_HeaderView("GPS");
            add_DataView(GPS_QUALITY, "Tracking status");
            add_DataView(GPS_ACCURACY, "Accuracy");
            add_DataView(GPS_SV_IN_USE, "Satellites in use");

            add_HeaderView("Sensors");
            add_DataView(GPS_BAROMETER, "Barometric correction");
            context.ENLPosition = add_DataView(ENL, "Engine noise level");

            UpdateUI();
            }

        /**
         * Searches every row with findViewById; the first match wins, and an unknown id changes
         * nothing.
         */
        void SetData(int id, String v)
            {
            TextView txt = null;
            for (View ll : Views)
                {
                txt = ll.findViewById(id);
                if (txt != null) break;
                }
            if (txt != null)
                txt.setText(v);
            }

        /**
         * Also renames the title of the matching row, which GPSData uses to switch between
         * satellites in view and satellites in use.
         */
        void SetData(int id, String key, String v)
            {
            TextView txt = null;
            TextView k = null;
            for (View ll : Views)
                {
                txt = ll.findViewById(id);
                if (txt != null)
                    {
                    k = ll.findViewById(R.id.title);
                    break;
                    }
                }
            if (txt != null)
                txt.setText(v);
            if (k != null)
                k.setText(key);
            }

        void UpdateUI()
            {
            SetData(APP_VERSION, BuildConfig.VERSION_NAME);
            // Shows only characters 12 to 15 of DevID, which must be at least 16 characters long
            // or substring throws.
            SetData(GLIDEPORT_ID, "gt:????????????" + GlidePortThread.DevID(App.Current().Pilot.Email).substring(12, 16));

            // While the sensor is closed, the row invites a tap, and the tap starts it through the
            // click listener.
            if (ENLSensor.IsOpen())
                SetData(ENL, "" + ENLSensor.ENL());
            else
                SetData(ENL, "click to start");

            GPSData();
            }

        /**
         * Constants' GPS status codes, formatted by Format.ToQuality. Example: fixes 3 s apart give
         * eOldPosition, and 1 s apart with 8 m accuracy give eHighAccuracy.
         */
        int Quality()
            {
            final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                {
                // A status is needed as well as a fix, so a fix without any GNSS status still
                // counts as no position.
                if (context.mLastLocation == null || context._Status == null)
                    {
                    return Constants.eNoPosition; // No current fix.
                    }
                // Only report good/excellent if the interval between the last two
                // location updates is short enough.
                // A fix that stops coming counts by the time since it arrived.
                double updaterate = Math.max(context.mElapsedTime, SystemClock.elapsedRealtime() - context.mLastFixArrival) / 1000.0; // In seconds.
                // The larger of the fix gap and the fix's age is used. Example: fixes 1 s apart
                // whose last one arrived 5 s ago give 5 > 4, so no position. Values from 2 up to 4
                // s mean an old position.
                if (updaterate >= 2.0)
                    {
                    if (updaterate > 4)
                        {
                        return Constants.eNoPosition; // No current lock.
                        }
                    else
                        {
                        return Constants.eOldPosition; // Poor lock.
                        }
                    }
                // Exactly 20 m still counts as high accuracy, while 0 means the accuracy is not
                // set.
                if (context.mLastLocation.getAccuracy() == 0 || context.mLastLocation.getAccuracy() > 20)
                    {
                    return Constants.eLowAccuracy; // If accuracy is not set then assume good, but not excellent state.
                    }
                return Constants.eHighAccuracy; // Excellent.
                }
            return Constants.eNotAvailable; // disabled
            }

        void GPSData()
            {
            // Each value stays "?" while the GPS provider is disabled or has no data yet.
            String qlty = "?";
            String acc = "?";
            String sv = "?";
            String title = "Satellites in view";

            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                {
                if (context.mLastLocation != null)
                    acc = Format.ToAccuracy(context.mLastLocation.getAccuracy());

                if (context._Status != null)
                    {
                    StringBuilder sb = new StringBuilder();
                    StringBuilder sb2 = new StringBuilder();

                    // Builds two comma lists of satellite ids. Example: 5, 12 and 20 in view with
                    // 12 and 20 used gives "12,20" under the in-use title. With none used, all ids
                    // in view are shown under "Satellites in view".
                    for (int t = 0; t < context._Status.getSatelliteCount(); t++)
                        {
                        if (context._Status.usedInFix(t))
                            {
                            if (sb2.length() != 0) sb2.append(",");
                            sb2.append(context._Status.getSvid(t));
                            }
                        if (sb.length() != 0) sb.append(",");
                        sb.append(context._Status.getSvid(t));
                        }
                    if (sb2.length() != 0)
                        {
                        sv = sb2.toString();
                        title = "Satellites in use";
                        }
                    else
                        {
                        sv = sb.toString();
                        }
                    }
                }

            SetData(GPS_SV_IN_USE, title, sv);

            SetData(GPS_ACCURACY, acc);

            qlty = Format.ToQuality(Quality());

            SetData(GPS_QUALITY, qlty);

            // The barometer counts as available when the device has a default pressure sensor.
            SetData(GPS_BAROMETER, ((SensorManager) context.getSystemService(SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_PRESSURE) == null ? "Not available" : "Available");
            }

        @Override
        public int getCount()
            {
            return Views.size();
            }

        @Override
        public Object getItem(int i)
            {
            return null;
            }

        @Override
        public long getItemId(int position)
            {
            return position;
            }

        @Override
        public int getItemViewType(int position)
            {
            return 0;
            }

        public View getView(int position, View convertView, ViewGroup parent)
            {
            return Views.get(position);
            }

        @Override
        public int getViewTypeCount()
            {
            return 1;
            }

        public void add_HeaderView(String title)
            {
            LayoutInflater inflater = context.getLayoutInflater();
            View ll = inflater.inflate(R.layout.status_list_header, null);
            TextView k = ll.findViewById(R.id.title);
            k.setText(title);
            // Hides the divider of the row just above, so no line appears right before a header.
            if (Views.size() > 0)
                {
                View divider = Views.get(Views.size() - 1).findViewById(R.id.divider);
                if (divider != null)
                    divider.setVisibility(View.INVISIBLE);
                }
            Views.add(ll);
            }

        int add_DataView(int viewid, String title)
            {
            LayoutInflater inflater = context.getLayoutInflater();
            View ll = inflater.inflate(R.layout.status_list_data, null);
            TextView k = ll.findViewById(R.id.title);
            k.setText(title);
            View v = ll.findViewById(R.id.value);
            // The row's value view takes the caller's id, so SetData can find it. The returned
            // index is the row's list position, which the click listener compares.
            v.setId(viewid);
            Views.add(ll);
            return Views.size() - 1; // Return key of just added field.
            }
        }
    }
