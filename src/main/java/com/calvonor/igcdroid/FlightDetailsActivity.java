/*
 * Shows one flight from the application's flight history, picked by the "Flight" intent extra, as
 * an altitude graph followed by labelled value rows. The list adapter's constructor does all the
 * loading: it resolves the flight, rebuilds the altitude polyline from the flight's IGC file,
 * builds the rows and fills them. Each row's value TextView has its view ID replaced by one of the
 * row constants, which is how SetData and the click handler find it. The options menu emails the
 * IGC file, opens the external flight links or the map, or deletes the flight. It can also log in
 * to WeGlide and then upload on a background thread, whose callback stores the returned flight ID.
 */
package com.calvonor.igcdroid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists details of a selected flight
 */
public class FlightDetailsActivity extends AppCompatActivity
{
    IGCDroidApplication App = null;

    /**
     * Row constants double as view IDs for each row's value TextView, so each must be unique among
     * the row views.
     */
    static final int WARNING = 40;
    static final int FLIGHT_NOTES = 41;
    static final int START_TIME = 42;
    static final int AIRCRAFT = 43;
    static final int FLIGHT_TIME = 44;
    static final int MAX_ALTITUDE = 45;
    static final int RELEASE_ALTITUDE = 46;
    static final int FILE = 47;
    static final int MAX_SPEED = 48;
    static final int PILOT = 50;
    static final int TOW = 51;
    static final int MAX_GAIN = 52;
    static final int GLIDEPORT_LINK = 53;
    static final int LAST_POSITION = 54;
    static final int SKYLINES_LINK = 55;
    static final int OGN_LINK = 56;
    static final int WEGLIDE_LINK = 57;

    /**
     * Request code checked by onActivityResult; it shares the value 42 with START_TIME, but
     * request codes and view IDs are separate spaces.
     */
    static final int RESULT_WeGlideLoginForUpload = 42;

    ListView List = null;
    MyListAdapter adapter = null;

    /**
     * Both are set by the adapter constructor from the intent extra and the application's flight
     * history.
     */
    Flight _Flight;
    int _FlightID;

    /**
     * Altitude samples rebuilt from the IGC file for the graph row.
     */
    PolyLine _AltPolyline = null;

    /**
     * Upload thread of the latest WeGlide upload; its FlightID is read when the callback runs.
     */
    UploadIGCFileThread Worker;


    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_flight_details);

        getSupportActionBar ().setDisplayHomeAsUpEnabled(true);

        List = (ListView) findViewById (R.id.list);
        adapter = new MyListAdapter (this);
        List.setAdapter (adapter);

        List.setOnItemClickListener (new AdapterView.OnItemClickListener ()
        {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id)
            {
                // Position 1 is the notes row, because the graph row is always added first and the
                // notes row second.
                if (position == 1)      // flight notes
                {
                    OnEditNotes ();
                }
                else
                { // if it's the link then jump to there
                    // Only a link row contains a view with that link's ID, so these lookups find
                    // the link value of the clicked row, if it has one.
                    TextView valueView = (TextView) view.findViewById (OGN_LINK);
                    if (valueView == null)
                        valueView = (TextView) view.findViewById (GLIDEPORT_LINK);
                    if (valueView == null)
                        valueView = (TextView) view.findViewById (SKYLINES_LINK);
                    if (valueView == null)
                        valueView = (TextView) view.findViewById (WEGLIDE_LINK);
                    if (valueView != null)
                    {
                        String text = valueView.getText ().toString ();
                        // The text is opened only when it looks like a web address, so a link row
                        // without one does nothing.
                        if (text.contains ("http"))
                        {
                            Intent gliderport = new Intent (Intent.ACTION_VIEW);
                            gliderport.setData (Uri.parse (text));
                            startActivity (gliderport);
                        }
                    }
                }
            }
        });
    }


    void OnEditNotes ()
    {
        // show a dialog for editing the flight notes field
        FlightNotesDialog notes = new FlightNotesDialog ();
        // The dialog receives the flight ID and this activity so it can update the flight and call
        // KickUI.
        notes.m_FlightID = _FlightID;
        notes.m_Owner = this;
        notes.show (getSupportFragmentManager(), "flightnotes");
    }

    /**
     * Refreshes the notes row after the notes dialog edits _Flight.
     */
    void KickUI ()
    {
        // SetData searches the rows for the notes value view by its FLIGHT_NOTES ID.
        adapter.SetData (FLIGHT_NOTES, _Flight.FlightNotes);
    }

    @Override
    public void onResume ()
    {
        super.onResume ();

    }

    @Override
    public void onPause ()
    {
        super.onPause ();
    }

    @Override
    public void onBackPressed ()
    {
        super.onBackPressed ();
        // Applies the slide animation to the closing transition started by the back press.
        overridePendingTransition (R.anim.slide_from_left, R.anim.slide_to_left);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater ().inflate (R.menu.flight_details, menu);

        // remove glideport.aero menu item if no glideport.aero link
        if (_Flight.Stats.GlidePortDirectLink.isEmpty())
        {
            // A link item is hidden when its link string is empty, matching the link rows the
            // adapter leaves out.
            MenuItem item = menu.findItem(R.id.glideport);
            item.setVisible(false);
        }

        // remove SkyLines menu item if no SkyLines link
        if (_Flight.Stats.SkyLinesDirectLink.isEmpty())
        {
            MenuItem item = menu.findItem(R.id.skylines);
            item.setVisible(false);
        }

        // remove OGN menu item if no OGN link
        if (_Flight.Stats.OGNDirectLink.isEmpty())
        {
            MenuItem item = menu.findItem(R.id.ogn);
            item.setVisible(false);
        }

        return (true);
    }

    /******************************************************************************************************************
     * Callback for when an option item is clicked
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        if (item.getItemId () == R.id.email_igc)
        {
            EmailIGC ();
            return (true);
        }

        if (item.getItemId () == R.id.weglide_upload)
        {
            WeGlideLoginForUpload ();
            return (true);
        }

        if (item.getItemId () == R.id.glideport)
        {
            String gpsLinkString = _Flight.Stats.GlidePortDirectLink;
            Intent gliderport = new Intent(Intent.ACTION_VIEW);
            gliderport.setData(Uri.parse(gpsLinkString));
            startActivity(gliderport);
            return (true);
        }

        if (item.getItemId () == R.id.skylines)
        {
            String skyLinesLinkString = _Flight.Stats.SkyLinesDirectLink;
            Intent skyLines = new Intent(Intent.ACTION_VIEW);
            skyLines.setData(Uri.parse(skyLinesLinkString));
            startActivity(skyLines);
            return (true);
        }

        if (item.getItemId () == R.id.ogn)
        {
            String ognLinkString = _Flight.Stats.OGNDirectLink;
            Intent ognLink = new Intent(Intent.ACTION_VIEW);
            ognLink.setData(Uri.parse(ognLinkString));
            startActivity(ognLink);
            return (true);
        }

        if (item.getItemId () == R.id.google_map)
        {
            // The map activity gets the IGC file path plus the statistics copied into the intent
            // extras.
            File IGCFile = new File (Utils.FlightsDirectory(), _Flight.Stats.IGCFileName);
            Intent intent = new Intent (FlightDetailsActivity.this, FlightMap.class);
            intent.putExtra ("IGCFile", IGCFile.toString ());
            _Flight.Stats.ToIntent (intent);            // add stats to intent

            startActivity (intent);

            return (true);
        }

        if (item.getItemId () == R.id.delete)
        {
            // The flight is deleted through the application, and the screen closes at once rather
            // than keep showing the removed flight.
            App.DeleteFlight (_FlightID);
            Toast.makeText (this, "Deleting flight...", Toast.LENGTH_LONG).show();
            finish ();
            return (true);
        }

        if (item.getItemId () == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected (item);
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult (requestCode, resultCode, data);

        if (requestCode == RESULT_WeGlideLoginForUpload)
        {
            // An upload starts only when the login returned RESULT_OK.
            if (resultCode == RESULT_OK)
            {
                WeGlideUpload ();
            }
        }
    }

    void WeGlideUploadFinished ()
    {
        // A FlightID of -1 means no WeGlide flight ID came back, so nothing is stored.
        int ID = Worker.FlightID;
        if (ID != -1)
        {
            // Stores the ID on the history entry and saves its JSON, then updates _Flight so this
            // screen holds the same ID.
            IGCDroidApplication.This._FlightHistory.get (_FlightID).Stats.WeGlideFlightID = ID;
            Utils.SaveFlightJson (IGCDroidApplication.This, IGCDroidApplication.This._FlightHistory.get (_FlightID));
            _Flight.Stats.WeGlideFlightID = ID;
        }
    }

    void WeGlideUpload ()
    {
        Toast.makeText (this, "Uploading flight...", Toast.LENGTH_LONG).show ();

        // A fresh thread is made for each upload, and its fields are set before start so the
        // thread sees them.
        Worker = new UploadIGCFileThread ();
        Worker.FlightToUpload = _Flight;
        Worker.Caller = this;
        Worker.Callback = new Runnable ()
        {
            @Override
            public void run ()
            {
                WeGlideUploadFinished ();
            }
        };
        Worker.start ();
    }

    /**
     * Registered as a field initialiser because AndroidX requires result launchers to be
     * registered before the activity is started; a RESULT_OK from the login starts the upload.
     */
    ActivityResultLauncher<Intent> WeGlideOAuthActivityResultLauncher = registerForActivityResult (
            new ActivityResultContracts.StartActivityForResult (),
            new ActivityResultCallback<ActivityResult> ()
            {
                @Override
                public void onActivityResult (ActivityResult result)
                {
                    if (result.getResultCode () == RESULT_OK)
                        WeGlideUpload ();
                }
            });

    void WeGlideLoginForUpload ()
    {
        Intent openStartingPoint = new Intent (this, WeGlideOAuthLoginActivity.class);
        WeGlideOAuthActivityResultLauncher.launch (openStartingPoint);
    }

    void EmailIGC ()
    {
        // create a list of attachment files
        ArrayList<File> attach = new ArrayList<File> ();
        // The single attachment is the flight's IGC file from the flights directory, and the body
        // appends the flight as text from EmailHelper.AsEmailText after the fixed message.
        attach.add (new File (Utils.FlightsDirectory(), _Flight.Stats.IGCFileName));

        // send the email
        Utils.SendEmail (this, null, "IGCDroid data file", "My flight IGC file is attached.\n\n" + EmailHelper.AsEmailText (_Flight), attach);
    }

    public static class MyListAdapter extends BaseAdapter
    {
        private final FlightDetailsActivity context;
        ArrayList<View> Views = new ArrayList<View> ();

        public MyListAdapter (FlightDetailsActivity context)
        {
            this.context = context;
            // The constructor also sets the activity's App, _FlightID and _Flight, so the adapter
            // must be created before anything reads them.
            context.App = (IGCDroidApplication) context.getApplicationContext ();

            // find the flight details
            context._FlightID = context.getIntent ().getIntExtra ("Flight", 0);
            // A missing "Flight" extra falls back to ID 0; if looking up the ID throws, the
            // activity finishes and the adapter returns with no rows.
            try
            {
                context._Flight = context.App._FlightHistory.get (context._FlightID);
            }
            catch (Exception x)
            {
                // can't open the flight
                context.finish ();
                return;
            }

            // re-create the data polylines from the IGC file
            IGCLoader loader = new IGCLoader ();
            // The loader fills only the altitude polyline, sized in advance from the file's
            // estimated sample count; the Flight it also receives is not used afterwards.
            Flight flight = new Flight ();
            File IGCFile = new File (Utils.FlightsDirectory(), context._Flight.Stats.IGCFileName);
            context._AltPolyline = new PolyLine (IGCLoader.EstimateSampleCount (IGCFile));
            loader.LoadIGCFile (IGCFile, flight, null, context._AltPolyline, null);

            // set up each row
            {
                // Row order matters: the graph at 0 and the notes at 1 are what the click handler
                // expects.
                add_GraphView ();
                View view = add_DataView (FLIGHT_NOTES, "Flight notes");
                view.findViewById (R.id.pencil).setVisibility (View.VISIBLE);
                // The warning row is added only when GPS stopped; otherwise SetData for WARNING
                // finds no view and does nothing.
                if (context._Flight.Stats.GPSStopped)
                {
                    view = add_DataView (WARNING, "GPS stopped during flight");
                    view.setBackgroundResource (R.drawable.background_warning);
                }
                add_DataView (START_TIME, "Start time");
                add_DataView (FLIGHT_TIME, "Duration");
                add_DataView (PILOT, "Pilot");
                add_DataView (AIRCRAFT, "Aircraft");
                add_DataView (RELEASE_ALTITUDE, "Release altitude");
                add_DataView (TOW, "Tow");
                add_DataView (MAX_SPEED, "Max ground speed");
                add_DataView (MAX_ALTITUDE, "Max altitude");
                add_DataView (MAX_GAIN, "Altitude gain");
                // Link rows appear only for non-empty links, and the WeGlide row only when an ID
                // other than -1 is stored; SetData on an absent row changes nothing.
                if (!context._Flight.Stats.GlidePortDirectLink.isEmpty())
                    add_DataView (GLIDEPORT_LINK, "GlidePort.aero flight");
                if (!context._Flight.Stats.SkyLinesDirectLink.isEmpty())
                    add_DataView (SKYLINES_LINK, "SkyLines flight");
                if (!context._Flight.Stats.OGNDirectLink.isEmpty())
                    add_DataView (OGN_LINK, "OGN Glidernet.org flight");
                if (context._Flight.Stats.WeGlideFlightID != -1)
                    add_DataView (WEGLIDE_LINK, "WeGlide flight");
                add_DataView (LAST_POSITION, "Last GPS position");
                add_DataView (FILE, "File");

                SetData (WARNING, "Android stopped GPS to save battery power.  Please use external power.");
                SetData (FLIGHT_NOTES, context._Flight.FlightNotes);
                SetData (START_TIME, Format.ToDate (context._Flight.Stats.StartTime, false));
                SetData (PILOT, context._Flight.Pilot.Name);
                SetData (AIRCRAFT, Format.AircraftSummary(context._Flight.Aircraft));
                SetData (FLIGHT_TIME, Format.ToDuration (context._Flight.Stats.Duration));
                SetData (MAX_SPEED, Format.ToSpeed (context._Flight.Stats.MaxSpeed));
                SetData (MAX_ALTITUDE, Format.ToAltitude (context._Flight.Stats.MaxAltitude));
                SetData (MAX_GAIN, Format.ToAltitude (context._Flight.Stats.MaxGain));
                // Without a release the value is empty; otherwise the height is truncated to a
                // whole number before formatting.
                SetData (RELEASE_ALTITUDE, context._Flight.Stats.Release == null ? "" : Format.ToAltitude ((int) context._Flight.Stats.Release._Height));
                SetData (TOW, Format.TowSummary (context._Flight.Stats));
                SetData (FILE, context._Flight.Stats.IGCFileName);
                SetData (GLIDEPORT_LINK, context._Flight.Stats.GlidePortDirectLink);
                SetData (SKYLINES_LINK, context._Flight.Stats.SkyLinesDirectLink);
                SetData (OGN_LINK, context._Flight.Stats.OGNDirectLink);
                SetData (WEGLIDE_LINK, WeGlideConstants.DirectFlightLink (context._Flight.Stats.WeGlideFlightID));


                // last position
                if (context._Flight.Stats.LastPosition != null && context._Flight.Stats.LastPosition.llh != null)
                {
                    // The last-position row is always present but is filled only when a position
                    // with coordinates was recorded.
                    Date lastDate = new Date (context._Flight.Stats.LastPosition._Time);
                    // Shows the coordinates followed by the fix time in brackets.
                    String lastPos = Format.ToPosition (context._Flight.Stats.LastPosition.llh) + " (" + Format.ToTime (lastDate) + ")";
                    SetData (LAST_POSITION, lastPos);
                }

            }
        }

        /******************************************************************************************************************
         * sets the text of the value view with the given id
         */
        void SetData (int tag, String Data)
        {
            // Scans the rows in order and stops at the first one holding a view with this ID; if
            // none has it, nothing changes.
            TextView text = null;
            for (View view : Views)
            {
                text = (TextView) view.findViewById (tag);
                if (text != null)
                    break;
            }
            if (text != null)
                text.setText (Data);
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent)
        {
            // Rows are prebuilt, so convertView is ignored.
            return Views.get (position);
        }

        View add_DataView (int Valuetag, String Label)
        {
            View view = context.getLayoutInflater ().inflate (R.layout.status_list_data, null);

            ((TextView) view.findViewById (R.id.title)).setText (Label);
            // Giving the value view the row constant as its ID is what lets SetData and the click
            // handler find it later.
            view.findViewById (R.id.value).setId (Valuetag);

            Views.add (view);
            return view;
        }

        void add_GraphView ()
        {
            View view = context.getLayoutInflater ().inflate (R.layout.list_alt_graph, null);
            AltGraphPanel panel = (AltGraphPanel) view.findViewById (R.id.alt_graph_panel);

            // Prepare uses the polyline loaded in the constructor, so the graph row must be added
            // after loading.
            panel.Prepare (context._AltPolyline);
            if (context._Flight.Stats.Release != null)
            {
                // The release marker is given as a time and height pair.
                float[] release = {context._Flight.Stats.ReleaseTime, (float) context._Flight.Stats.Release._Height};
                panel.A.SetReleaseMarker (release);
            }


            Views.add (view);
        }

        @Override
        public int getCount ()
        {
            return Views.size ();
        }

        @Override
        public Object getItem (int position)
        {
            return null;
        }

        @Override
        public long getItemId (int position)
        {
            // The list position serves as the item ID.
            return position;
        }

        @Override
        public int getViewTypeCount ()
        {
            return (1);
        }

        @Override
        public int getItemViewType (int position)
        {
            return (0);
        }
    }
}
