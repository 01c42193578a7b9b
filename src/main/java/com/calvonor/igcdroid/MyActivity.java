/*
 * Main screen that lists the flight history newest first under a live status header, and lets the
 * user turn logging on and off with a slide switch. The nested adapter maps list positions to
 * indexes in the application's flight history, groups flights by day counter and draws the header
 * from the current track's quality. The activity shares the application object with the adapter.
 * The adapter writes the header's switch into the activity's slideToUnLock field, and the
 * activity's UpdateUI then uses it to refresh the list and keep the switch in line with the
 * running service. Toggling the switch runs onCheckedChanged, which checks the location provider
 * and the audio permission before calling StartGPS.
 */
package com.calvonor.igcdroid;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MyActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener
{
	static final int THANKS_DISPLAY_TIME_MS = 10000;
	static final int SHOW_WELCOME_ID = 1003;
	/**
	 * Stays null until the adapter first inflates the header; UpdateUI and the switch checks test
	 * for that.
	 */
	ListView List = null;
	MyListAdapter adapter = null;
	IGCDroidApplication _App = null;
	MySwitch slideToUnLock = null;
	/**
	 * When not empty, this text is shown in the notification panel in place of every computed
	 * status message.
	 */
	String m_NotificationMsg = "";
	/**
	 * Position 0 is always the header; position p from 1 to size maps to history index size - p,
	 * so with 5 flights position 1 shows index 4 and position 5 shows index 0.
	 */
	public static class MyListAdapter extends BaseAdapter
	{	
	    IGCDroidApplication App = null;
	    private final MyActivity context;
	    
	    public MyListAdapter(MyActivity context)
	    {
	        this.context = context;
	        this.App = (IGCDroidApplication) context.getApplicationContext();
	    }
	    
	    @Override 
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	        // Position 0 needs the header layout, which a row view can never reuse, so it is
	        // routed separately.
	        if (position == 0)
	        {
	            return getHeaderView(convertView);
	        }
	        else
	        {
	            return getRowView(position, convertView);
	        }
	    }
	    
	    static public class HeadViewHolder
	    {
	        TextView FlightSummary;
	        ImageView TrafficLight;
	        MySwitch slideToUnLock;
	        EditText Notes;
	    }
	    static public class RowViewHolder
	    {
	        public TextView mDate;
	        public TextView mAircraftTextView;
	        public TextView mSummary;
	        public TextView mTotal;
	        public View mInfoFrame;
	        public View mAlertIcon;
	    }
	    
	    public View getRowView(int position, View convertView)
	    {
	    	// ListView reuses views by the type from getItemViewType, but the tag is checked as
	    	// well: a recycled row must have a total field exactly when this position needs one,
	    	// or it is dropped and a fresh row is inflated.
	    	if (convertView != null)
	    	{
	    		RowViewHolder vh = (RowViewHolder) convertView.getTag();
	    		// check to see if the row is appropriate for the position (does it have the HasTotal)
	    		if (HasTotal(position) == (vh.mTotal == null))
	    		{
	    			convertView = null;
	    		}
	    	}
	    	
	    	RowViewHolder viewHolder;
	        if (convertView == null)
	        {
	            viewHolder = new RowViewHolder() ;
	            
	            LayoutInflater inflater = context.getLayoutInflater();
	            if (HasTotal(position))
	            {
	            	convertView = inflater.inflate(R.layout.list_row_with_totals, null);
	            }
	            else
	            {
	            	convertView = inflater.inflate(R.layout.list_row, null);
	            }
	            viewHolder.mDate = (TextView) convertView.findViewById(R.id.date);
	            viewHolder.mAircraftTextView = (TextView) convertView.findViewById(R.id.aircraft);
	            viewHolder.mSummary = (TextView) convertView.findViewById(R.id.summary);
	            viewHolder.mTotal = (TextView) convertView.findViewById(R.id.total);
	            viewHolder.mInfoFrame = convertView.findViewById(R.id.info_frame);
	            viewHolder.mAlertIcon = convertView.findViewById(R.id.alert_icon);
	            
	            convertView.setTag(viewHolder);
	        }
	        else
	        {
	            viewHolder = (RowViewHolder) convertView.getTag();
	        }

			// Rows shade by the parity of the day counter, so even days are transparent and odd
			// days get a faint grey, which makes neighbouring days stand apart.
			int flightID = (int) getItemId(position);
			if (App.m_DayCounter.get(flightID) % 2 == 0)
			{
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			else
			{
				convertView.setBackgroundColor(Color.argb(15, 0, 0, 0));
			}
	        
	        Flight flight = (Flight) getItem(position);
	        viewHolder.mDate.setText(Format.ToDate(flight.Stats.StartTime, false));
	        viewHolder.mAircraftTextView.setText(flight.Aircraft.GliderID);
	        viewHolder.mSummary.setText(Format.ToSummary(flight.Stats));
	    	// mTotal is only non-null for the list_row_with_totals layout, since findViewById
	    	// finds no total view in the plain row.
	    	if (viewHolder.mTotal != null)
	    	{
	    		viewHolder.mTotal.setText(GetTotal(position));
	    	}
	        
	    	// A flight whose stats mark the GPS as stopped gets the warning background and a
	    	// visible alert icon; otherwise both are reset, because a recycled row may still carry
	    	// them.
	    	if (flight.Stats.GPSStopped)
	    	{
	    		viewHolder.mInfoFrame.setBackgroundResource(R.drawable.background_warning);
		    	viewHolder.mAlertIcon.setVisibility(View.VISIBLE);
	    	}
	    	else
	    	{
	    		viewHolder.mInfoFrame.setBackgroundColor(Color.TRANSPARENT);
		    	viewHolder.mAlertIcon.setVisibility(View.GONE);
	    	}
	        return convertView;
	    }
	    
		public View getHeaderView(View convertView)
	    {
	    	HeadViewHolder vh;
	        // The header's one-time setup runs only when there is no view to reuse; UpdateUI below
	        // refreshes it on every call.
	        if (convertView == null)
	        {
	            vh = new HeadViewHolder();
	            // The auto-start flag is cleared before StartGPS, so logging starts automatically
	            // only on the first header inflation.
	            if (App._AutoStart)
	            {
		            App._AutoStart = false;
		            App.StartGPS(true);
	            }
	            LayoutInflater inflater = context.getLayoutInflater();
	            convertView = inflater.inflate(R.layout.list_header, null);
	            
	            vh.FlightSummary = (TextView) convertView.findViewById(R.id.flight_summary);
	            vh.TrafficLight = (ImageView) convertView.findViewById(R.id.status_light);
	            vh.slideToUnLock = (MySwitch) convertView.findViewById(R.id.switch3);
	            // Hands the switch to the activity so its UpdateUI can check the slide state and
	            // the logging state.
	            context.slideToUnLock = vh.slideToUnLock;
	            vh.Notes = (EditText) convertView.findViewById(R.id.flight_notes);
	            
	            vh.slideToUnLock.toggle();
	        	// Checked means unlocked, or logging off, so the switch is checked exactly when
	        	// the service is not running.
	        	vh.slideToUnLock.setChecked(!App._ServiceRunning);
	        	
	            // The listener is attached only after the initial state is set, so the setup does
	            // not reach onCheckedChanged and restart or stop GPS.
	            vh.slideToUnLock.setOnCheckedChangeListener(context);
	            
	            vh.Notes.setOnFocusChangeListener(new View.OnFocusChangeListener() 
	            {
					@Override
					public void onFocusChange(View v, boolean hasFocus)
					{
						if (hasFocus)
						{
							// Focus moves to the list before the dialog opens, so the notes field
							// loses focus and a later tap fires this listener again.
							context.List.requestFocus();
							FlightNotesDialog dlgHandler = new FlightNotesDialog();
							// The dialog gets flight id -1, the same id getItemId gives the header
							// row.
							dlgHandler.m_FlightID = -1;
							dlgHandler.show(context.getSupportFragmentManager(), "flightnotes");
						}
					} 
	            });
	            convertView.setTag(vh);
	        }
	        UpdateUI(convertView); 
	        return convertView;
	    }
	    
	    void UpdateUI(View convertView)
	    {
	    	HeadViewHolder vh = (HeadViewHolder) convertView.getTag();
	    	// Checks run from worst to best: service off and location unavailable show red, no
	    	// position or low accuracy show orange, and only high accuracy shows green.
	    	if (!App._ServiceRunning)
			{
				vh.FlightSummary.setText("Logging is Off");
	            vh.TrafficLight.setImageResource(R.drawable.red);
			}
	    	else if (App.CurrentTrack().Quality == Constants.eNotAvailable)
			{
				vh.FlightSummary.setText("Location (GPS) Off");
	            vh.TrafficLight.setImageResource(R.drawable.red);
			}
			else if (App.CurrentTrack().Quality == Constants.eNoPosition)
			{
	            vh.TrafficLight.setImageResource(R.drawable.orange);
				vh.FlightSummary.setText("No Position");
			}
	    	else if (App.CurrentTrack().Quality == Constants.eHighAccuracy)
	        {
	            vh.TrafficLight.setImageResource(R.drawable.green);
	            if (App.CurrentTrack().InFlight)
	            {
					vh.FlightSummary.setText(Format.ToInFlightSummary(App.Current().Stats));
	            }
	            else
	            {
					vh.FlightSummary.setText("Waiting for Takeoff");
	            }
	        }
	        else
	        {
	            vh.TrafficLight.setImageResource(R.drawable.orange);
				vh.FlightSummary.setText("Low Accuracy (Wait)");
	        }
	    	String notes = App.Current().FlightNotes;
	    	// The notes text is set only when it differs, so a refresh does not rewrite a field
	    	// that already shows the stored notes.
	    	if (!vh.Notes.getText().toString().equals(notes))
			{
	    		vh.Notes.setText(notes);
			}
	    }
	    
		/**
		 * Sums the flights of one day by walking down from this history index while the day
		 * counter stays the same. With day counters [0,1,1,1] and index 3, the loop adds indexes
		 * 3, 2 and 1 and stops at index 0, giving 3 flights.
		 */
		String GetTotal(int position)
		{
			int flight = (int) getItemId(position);
			int day = App.m_DayCounter.get(flight);
			long totalDuration = 0;
			int numFlights = 0;
			do
			{
				numFlights ++;
				Flight pastFlight = App._FlightHistory.get(flight);
				totalDuration += pastFlight.Stats.Duration;
				flight --;
			}
			while ((flight >= 0) && (day == App.m_DayCounter.get(flight)));
			return String.format("Day's total: %d flights, %s", numFlights, Format.ToDuration(totalDuration));
		}
	    
	    /**
	     * A total is shown only on the last flight of a day that has two or more flights. With day
	     * counters [0,1,1,1], index 3 returns true, index 2 returns false because index 3 shares
	     * its day, and index 0 returns false as the only flight of its day.
	     */
	    boolean HasTotal(int position)
	    {
	    	int flight = (int) getItemId(position);
	        // Checking the later flight first matters: any flight that has a later flight on the
	        // same day must not carry the total, even when it also has an earlier one.
	        if ((flight < App._FlightHistory.size() - 1) 
	        && (App.m_DayCounter.get(flight).intValue() == App.m_DayCounter.get(flight + 1).intValue()))
	        {
	        	return false;
	        }
	        if ((flight > 0) 
		    	&& (App.m_DayCounter.get(flight).intValue() == App.m_DayCounter.get(flight - 1).intValue()))
	        {
	        	return true;
	        }
	        return false;
	    }
	    
	    @Override
	    public int getItemViewType(int position)
	    {
	        // Type 0 is the header, 1 a row with the day total and 2 a plain row; these three
	        // match getViewTypeCount.
	        if (position == 0)
	        {
	        	return 0;
	        }
	        else
	        {
	        	return HasTotal(position) ? 1 : 2;
	        }
	    }
	
	    @Override
	    public int getViewTypeCount()
	    {
	        return 3;
	    }
	    
	    @Override 
	    public Object getItem(int position)
	    {
	    	// The header has id -1 and no Flight, so callers must handle a null item for position
	    	// 0.
	    	long itemId = getItemId(position);
	        if (itemId == -1)
	        {
	        	return null;
	        }
	        return App._FlightHistory.get((int) itemId);
	    }
	
	    @Override 
	    public long getItemId(int position)
	    { 
	    	if (position == 0)
	        {
	    		return -1;
	        }
	    	return App._FlightHistory.size() - position;
	    }
	    
	    @Override
	    public int getCount()
	    {
	        // One extra entry for the header, so an empty history still shows the status header.
	        return App._FlightHistory.size() + 1;
	    }
	}
	
	/**
	 * Registered as a field initializer, since AndroidX requires result launchers to be registered
	 * before the activity is started. When About returns, however it was closed, the critical
	 * permission check runs.
	 */
	ActivityResultLauncher<Intent> AboutActivityResultLauncher  = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), 
			new ActivityResultCallback<ActivityResult>() 
	{
		@Override
		public void onActivityResult(ActivityResult result) 
		{
			CheckCriticalPermissions();
		}
	});
	
    @Override 
    protected void onCreate(Bundle savedInstanceState) 
    { 
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_my);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.action_bar_icon);
        
        _App = (IGCDroidApplication) getApplicationContext(); 
        // Registers this activity with the application; onDestroy clears the reference.
        _App._MainActivity = this;

        List = (ListView) findViewById(R.id.flight_list);
        adapter = new MyListAdapter(this);
        List.setAdapter(adapter);
        
        List.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
        	@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long id) 
	        {
	        	int flightID = (int) adapter.getItemId(i);
	            // Tapping the header gives id -1 and opens nothing; any other row passes its
	            // history index as the "Flight" extra.
	            if (flightID != -1)
	            {
	            	Intent intent = new Intent(a.getContext(), FlightDetailsActivity.class);
	            	intent.putExtra("Flight", flightID);
	            	MyActivity.this.startActivity(intent);
	           		MyActivity.this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_right);
	            }
	        }
		});
        
        UpdateUI(false);
    }
    
    /**
     * Dimming keeps the screen on at brightness 0. Undimming releases keep-on and returns
     * brightness control to the system with BRIGHTNESS_OVERRIDE_NONE.
     */
    public void DimScreen(boolean dim)
    {
        if (dim)
        {
            List.setKeepScreenOn(true);
            screenBrightness(0);
        }
        else
        {
            List.setKeepScreenOn(false);
            screenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        }
    }
    
    @Override 
    public void onDestroy() 
    { 
        super.onDestroy(); 
    	// Cleared only if the application still points at this instance, so a newer activity that
    	// has already registered itself is not unset.
    	if (_App._MainActivity == this)
    	{
	        _App._MainActivity = null; 
    	}
    }
    
    private void screenBrightness(float value)
    {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = value;
        getWindow().setAttributes(params);
    }
    
    /**
     * Returns false when the setting cannot be read, because every exception is swallowed.
     */
    private boolean BrightnessUsingAutoMode()
    {
        boolean automatic = false;

        try
        {
            automatic = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        }
        catch (Exception ignored)
        {
        }
        return automatic;
    }

    @Override 
    protected void onResume() 
    { 
        super.onResume();
        UpdateUI(false);
        // Runs on every resume: it shows About while the welcome has not been shown, otherwise it
        // checks the critical permissions directly.
        MaybeOpenAbout();
    } 

    private void CheckCriticalPermissions()
	{
		PermissionGateActivity.CheckCriticalPermissions(this);
	}
   
    @Override 
    public void onPause() 
    { 
        super.onPause();
        // Calls CurrentToPreferences on every pause of this screen.
        _App.CurrentToPreferences(); 
    }
    
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) 
    { 
        getMenuInflater().inflate(R.menu.my, menu);
        return true; 
    }
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) 
    { 
        // Each menu item starts its own screen or action and reports the event as handled; unknown
        // ids fall through to the superclass.
        if (item.getItemId() == R.id.action_settings) 
        {
	        startActivity(new Intent(this, EmailSettingsActivity.class));
	        return true; 
        }
        else if (item.getItemId() == R.id.flight)
        {
        	startActivity(new Intent(this, FlightActivity.class));
	        return true; 
        }
        else if (item.getItemId() == R.id.guide)
        {
        	startActivity(new Intent(this, QuickStartActivity.class));
	        return true; 
        }
        else if (item.getItemId() == R.id.status)
        {
        	startActivity(new Intent(this, StatusActivity.class));
	        return true; 
        }
        else if (item.getItemId() == R.id.settings)
        {
        	startActivity(new Intent(this, SettingsActivity.class));
	        return true; 
        }
        else if (item.getItemId() == R.id.email_me)
        {
            EmailFeedback();
	        return true; 
        }
        else if (item.getItemId() == R.id.google_feedback)
        {
            // Opens the app's store page through a generic view intent.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.calvonor.igcdroid"));
            startActivity(intent);
	        return true; 
        }
        else
        {
            return super.onOptionsItemSelected(item); 
        }
    }
    
    public void MaybeOpenAbout()
    {
        if (!AboutActivity.ShownWelcome(this))
        {
			Intent intent = new Intent(this, AboutActivity.class);
			this.AboutActivityResultLauncher.launch(intent);
        }
		else
		{
			CheckCriticalPermissions();
		}
    }
    
    void EmailFeedback()
    {
    	Utils.SendEmail(this, new String[]{"feedback@flightlogger.example"}, "Feedback about IGCDroid", "Hi Chris,\nI would like to share some feedback with you.\n", null);
	}
    
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean unlockedState) 
	{
		LOG.i("Logging state Toggles");
		// The argument is the unlocked state, so logging is enabled when the switch ends up
		// unchecked.
		boolean enableLogging = !unlockedState;
		if (enableLogging)
		{
			try
			{
				LocationManager service = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
		        
		    	// A disabled GPS provider only opens the location settings screen; the method
		    	// still goes on to the audio check and StartGPS.
		    	if (!enabled) 
		    	{
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);     
		    		startActivity(intent);    
		    	}
				AircraftDetails aircraft = new AircraftDetails();
				aircraft.FromPreferences(this);
				// When the aircraft settings enable ENL and audio recording is not granted, the
				// permission is requested and the method returns without calling StartGPS.
				if (aircraft.UseENL)
				{
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
					{
						RequestPermissions();
						return;
					}
				}
			}
			catch (Exception ex)
			{
				// A failure while checking is only logged, and the method falls through to
				// StartGPS with logging enabled.
				LOG.e("Failed to open location settings", ex);
			}
		}

		// Disabling skips every check above and goes straight to StartGPS(false).
		_App.StartGPS(enableLogging);
	}

	private void RequestPermissions() {
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 42);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
		{
		}
	}

	private void TestEmail()
    {
    	Email email = new Email();
    	email.ToEmails = new String[]{"tester@flightlogger.example"};
    	email.Subject = "IGCDroid Test";
    	email.Body = "Hello,\nYour IGC file is attached";
    	EmailHelper.PostEmail(this, email);
	}
    
    /**
     * TitleOnly skips the title and switch sync; the list refresh and the notification line run
     * either way.
     */
    public void UpdateUI(boolean TitleOnly)
    {
    	// The list is not refreshed while the user is dragging the switch, or before the header
    	// exists.
    	if ((slideToUnLock != null) && !slideToUnLock.Sliding())
    	{
	        adapter.notifyDataSetChanged();
    	}
        if (!TitleOnly)
        {
            setTitle();
            // this is another safety to hedge against corruption of state
        	if (slideToUnLock != null && slideToUnLock.isChecked() == _App._ServiceRunning)
        	{
        		slideToUnLock.setChecked(!_App._ServiceRunning);
        	}
        }
        SetNotificationMsg();
    } 
    
	/**
	 * The first non-empty message wins: the explicit m_NotificationMsg, then a connection problem
	 * with or without queued mail, then a queued-mail count, then the background logging notice.
	 * The panel is hidden when none applies.
	 */
	private void SetNotificationMsg()
	{
		String Message = m_NotificationMsg;
		if (Message.isEmpty())
		{
			boolean ProblemsFound = Utils.IPIssuesDetected(this);
			int numMails = EmailSender.MailQueueSize();
			if (ProblemsFound)
			{
				if (numMails > 0)
				{
					Message = getString(R.string.no_internet_connection_mail_queued);
				}
				else
				{
					Message = getString(R.string.no_internet_connection);
				}
			}
			else
			{
				if (numMails > 0)
				{
					String base = getString(R.string.mail_queued);
					// The queued count replaces the "%1%" token in the string resource, so with 2
					// mails queued, "%1%" becomes "2".
					Message = base.replace("%1%", "" + numMails);
				}
			}
		}
		if (Message.isEmpty())
		{
			if (_App._ServiceRunning)
			{
				Message = "Background GPS logging active";
			}
		}
		View notificationLine = findViewById(R.id.notification_panel);
		notificationLine.setVisibility(Message.isEmpty() ? View.GONE : View.VISIBLE);
		TextView ntvNotification = (TextView) notificationLine.findViewById(R.id.notification_text);
		ntvNotification.setText(Message);
	}

	public void setTitle()
	{
		// The default title appears only when both name and glider id are empty; with an empty
		// name and glider "G1", the title is ", G1".
		String title = ((_App.Current().Pilot.Name.isEmpty() && _App.Current().Aircraft.GliderID.isEmpty()) 
				? "IGCDroid" 
				: _App.Current().Pilot.Name + ", " + _App.Current().Aircraft.GliderID);
		setTitle(title);
	}
}
