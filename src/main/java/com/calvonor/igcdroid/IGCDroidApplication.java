/*
 * Keeps the app-wide state: the current flight settings, the latest track point, and the flight
 * history sorted by take-off time with a matching per-flight day number. onCreate migrates old
 * preferences, then loads settings and a device ID, then starts a once-a-second tick on the main
 * looper. Each tick and each history change goes through KickUI, which pulls the latest track and
 * stats, folds an in-progress flight into the history and refreshes the main activity. The first
 * refresh with an activity attached moves old files and starts IGCLoaderThread, whose batches come
 * back to AddFlights through the main handler.
 */
package com.calvonor.igcdroid;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class IGCDroidApplication extends Application
{
	/**
	 * Set in onCreate so other classes can reach the application instance statically.
	 */
	static IGCDroidApplication This;
	private Thread.UncaughtExceptionHandler defaultHandler;
	public String _DeviceID;
	public boolean _AutoStart = false;
	public boolean _ServiceRunning = false;
	private Flight _Current = new Flight();	// current or latest settings or flight
	private TrackDetails _CurrentTrack = new TrackDetails(); // current auto recorded track position
	MyActivity _MainActivity = null;
	private boolean _BackgroundLoadStarted = false;

	/**
	 * Main-looper handler: the ticker and the background loader both post here, so history changes
	 * and UI updates run on the main thread.
	 */
	Handler mHandler = new Handler (Looper.getMainLooper());

	ArrayList<Flight> _FlightHistory = new ArrayList<>();	// Flight directory

	/**
	 * Entry i holds the day number of _FlightHistory entry i; it is rebuilt by UpdateDayCounter
	 * whenever the history changes.
	 */
	ArrayList<Integer> m_DayCounter = new ArrayList<>();

	public Flight Current ()
	{
		return _Current;
	}
	public TrackDetails CurrentTrack ()
	{
		return _CurrentTrack;
	}

	final Runnable Ticker = this::TickTock;

	/**
	 * Refreshes the time display, then reschedules itself, so once started in onCreate it runs
	 * every 1000 ms for the life of the process.
	 */
	public void TickTock()
	{
		KickUI (true);
		mHandler.postDelayed (Ticker, 1000L);
	}

	/**
	 * A stop request is always sent to the service. A start is sent only when the critical
	 * permissions are held; otherwise _ServiceRunning is left unchanged and only the UI is
	 * refreshed.
	 */
	public void StartGPS (boolean start)
	{
		if (PermissionGateActivity.HasCriticalPermissions(this) || !start)
		{
			_ServiceRunning = start;
			Intent SI = new Intent(this, GPSService.class);
			SI.putExtra("StartGPS", start);
			startService(SI);
		}
		KickUI (false);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		This = this;

		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Chains to the previously installed handler, so the normal crash handling still runs
		// after the stack trace is logged.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
           @Override
            public void uncaughtException (Thread thread, Throwable e)
			{
                // log the stack trace, then hand on to the default handler
                final StringWriter result = new StringWriter();
                final PrintWriter printWriter = new PrintWriter(result);
                e.printStackTrace(printWriter);
                LOG.e("uncaughtException : " + result.toString());
                defaultHandler.uncaughtException(thread, e);
            }
        });

		DoAutoUpgrade();

		// The app directory is prepared before the log is flushed, since the flush creates the log
		// file.
		Utils.PrepareIGCDroidDir (getApplicationContext() );
		LOG.StartMemoryLogger(600000);
		LOG.Flush();	// create the log file early

		DoAutoUpgrade();

		// pilot, aircraft details etc.
		_Current.Aircraft = new AircraftDetails();
		_Current.Pilot = new PilotDetails();
		// Loads settings into the new pilot and aircraft objects, then writes them straight back
		// so the stored preferences match what was loaded.
		PreferencesToCurrent();
		CurrentToPreferences();

		GetDeviceID();

		Utils.InitGeoidModel();

		TickTock();
	}

	/**
	 * Pulls the latest track point and stats; while in flight the flight is shown in the history
	 * before it is written there at flight end.
	 */
	void GetLatest ()
	{
		TrackDetails TD = TrackDetails.Latest();
		if (TD != null)
		{
			_CurrentTrack = TD;
			_Current.Stats = FlightStats.Latest();

			if (TD.InFlight && _Current.Stats.StartTime != null)
			{
				int i = _FlightHistory.size()-1;
				// flight recording is running, is the flight already recorded in the flight history ?
				// flight is only written to History at flight end, but we need to continuously update display in flight.
				if (_FlightHistory.size() == 0 || _FlightHistory.get(i).Stats.StartTime.getTime() != _Current.Stats.StartTime.getTime())
				{
					// Add a new Flight only if one doesn't already exist
					Flight F = new Flight();
					F.FromPreferences(this);
					F.Stats = _Current.Stats;	// transfer (latest) stats to flight
					AddFlight (F);
				}
				else
				{
					// update stats of existing in-flight Flight
					_FlightHistory.get(i).Stats = _Current.Stats;
				}
			}
		}
	}

	/**
	 * TimeOnly is passed on to the activity: the ticker uses true, while history and settings
	 * changes use false. Exceptions from the UI update are logged and swallowed, so the ticker
	 * keeps rescheduling.
	 */
	void KickUI (boolean TimeOnly)
	{
		GetLatest();
		Format.ReloadUnits(getApplicationContext());

		// update UI if visible
		try
		{
			if (_MainActivity != null)
			{
				_MainActivity.UpdateUI(TimeOnly);
				MaybeBackgroundLoadFiles(_MainActivity);
			}
		}
		catch (Exception ex)
		{
			LOG.stack("KickUI ", ex);
		}
	}

	/**
	 * Runs at most once per process, on the first KickUI that has an activity attached; old files
	 * are moved before the loader thread lists the flights directory.
	 */
	void MaybeBackgroundLoadFiles(Activity A)
	{
		if (_BackgroundLoadStarted) {
			return;
		}
		_BackgroundLoadStarted = true;
		CopyFilesToNewStoragedir(A);
		LOG.i ( "Start Background loader thread");
		IGCLoaderThread LT = new IGCLoaderThread(this);
		LT.start();

	}

	/**
	 * The history entry is removed first. The .igc file and its .json companion are then deleted
	 * by the stored file name, and the day counters are rebuilt because indices after
	 * selectedPosition have shifted.
	 */
	public void DeleteFlight (int selectedPosition)
	{
		Flight DeleteThis = _FlightHistory.get(selectedPosition);
		_FlightHistory.remove(selectedPosition);

		File path = Utils.FlightsDirectory();
		File file = new File(path, DeleteThis.Stats.IGCFileName );
		File json= new File(path, DeleteThis.Stats.IGCFileName+".json" );

		boolean deleted = file.delete();
		deleted = deleted && json.delete();

		if (deleted)
		{
			LOG.i ( "Deleted " + DeleteThis.Stats.IGCFileName);
		}
		UpdateDayCounter();
		KickUI(false);
	}

	/**
	 * Merges a batch while keeping ascending start-time order, skipping flights with no start time
	 * or an exact start-time match. Example: for history [10:00, 12:00] and a new 11:00, i=1 fails
	 * 11>12 and i=0 passes 11>10, so the flight goes in at index 1. If i ends at -1, the flight is
	 * earlier than all others or the list was empty, and it goes to index 0. Counters and UI
	 * refresh only if something was added.
	 */
	public void AddFlights (ArrayList<Flight> NewFlights)
	{
		int OldSize = _FlightHistory.size();

		for (Flight F : NewFlights)
		{
			int i = 0;
			Date D = F.Stats.StartTime;
			if (D == null) continue;
			// Add flight in take-off time order
			// search backwards from end as it is more likely we are adding a more recent flight
			for (i = _FlightHistory.size()-1; i >= 0; i--)
			{
				Date T = _FlightHistory.get(i).Stats.StartTime;
				if (T.getTime() == D.getTime())
				{
					// already exists, don't add twice
					break;
				}
				if (D.getTime() > T.getTime())
				{
					// insert
					_FlightHistory.add( i+1, F);
					break;
				}
			}
			if (i == -1)
				_FlightHistory.add(0, F );
		}
		if (OldSize != _FlightHistory.size())
		{
			LOG.i( "Flights added : " + (_FlightHistory.size() - OldSize) );
			UpdateDayCounter();
			KickUI(false);
		}
	}

	/**
	 * Single-flight form of AddFlights with the same ordering, but the start time must be set, and
	 * a duplicate returns without refreshing counters or UI.
	 */
	public void AddFlight (Flight NewFlight)
	{
		Date D = NewFlight.Stats.StartTime;

		int i = 0;

		// Add flight in take-off time order
		// search backwards from end as it is more likely we are adding a more recent flight
		for (i = _FlightHistory.size()-1; i >= 0; i--)
		{
			Date T = _FlightHistory.get(i).Stats.StartTime;
			if (T.getTime() == D.getTime()) {
				// already exists
				return;
			}
			if (D.getTime() > T.getTime()) {
				LOG.i ("Single flight added");
				_FlightHistory.add( i+1, NewFlight);
				break;
			}
		}
		if (i == -1) {
			LOG.i ("Single flight added");
			_FlightHistory.add(0, NewFlight);
		}
		UpdateDayCounter();
		KickUI(false);
	}


	void CurrentToPreferences ()
	{
		Current().ToPreferences(this);
	}

	void PreferencesToCurrent ()
	{
		Current().FromPreferences(this);
		KickUI(false);
	}

	/**
	 * Compares the date (day, month and year) in local time.
	 */
	boolean SameDay (Date A, Date B)
	{
		// Formatting to a day-month-year string in the default time zone compares calendar days in
		// local time; Locale.US keeps month names independent of the device language.
		SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.US);
		dateFormat.setTimeZone(TimeZone.getDefault());
		String a = dateFormat.format(A);
		String b = dateFormat.format(B);
		return a.equals(b);
	}

	/**
	 * Resizes m_DayCounter to the history length, trimming from the front or padding with zeros.
	 * It then walks the sorted history and increments the counter each time a flight's local day
	 * differs from the previous flight's, so flights on the same day share a number.
	 */
	void UpdateDayCounter()
	{
		int n = _FlightHistory.size();
		int DayCounter = 1;
		while (m_DayCounter.size() > n)
		{
			m_DayCounter.remove(0);
		}
		while (m_DayCounter.size() < n)
		{
			m_DayCounter.add(0);
		}
		Date DPrevious = new Date(0);
		for (int i = 0; i < n; i++)
		{
			Date D = _FlightHistory.get(i).Stats.StartTime;
			if (SameDay (D, DPrevious) == false)
			{
				DayCounter ++;
			}
			m_DayCounter.set(i, DayCounter);
			DPrevious = D;
		}
	}

	/**
	 * A random UUID is generated and persisted on first run, so the ID stays the same across
	 * launches. Only its last 12 characters, the final group of the UUID string, are kept in
	 * memory.
	 */
	void GetDeviceID ()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		_DeviceID = prefs.getString("prefDeviceID", "");

		if (_DeviceID.isEmpty() )
		{
			_DeviceID = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("prefDeviceID", _DeviceID);
			editor.apply();
		}
		_DeviceID = _DeviceID.substring( _DeviceID.length() -12);
	}

	/**
	 * One-time preference migrations. Each step is guarded by the presence or absence of its old
	 * key, so a repeat run changes nothing once a step has migrated.
	 */
	void DoAutoUpgrade()
	{
		Context C = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(C);
		{
			String PilotEmail, PilotEmailUri;
			PilotEmailUri = prefs.getString("prefPilotEmailUri","");
			if (PilotEmailUri.isEmpty() == false)
			{
				LOG.i ( "Upgrade prefPilotEmailUri");
				PilotEmail = Format.ToEmail(C, Utils.ToUri(PilotEmailUri));
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("prefPilotEmail", PilotEmail);
				editor.remove("prefPilotEmailUri");
				editor.apply();
			}
		}

		// When this key has never been set, the feature defaults to on only if a pilot email is
		// stored.
		if (prefs.contains("prefEnableGlideport") == false)
		{
			String PilotEmail = prefs.getString("prefPilotEmail","");
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("prefEnableGlideport", !PilotEmail.isEmpty());
			editor.remove("prefPilotEmailUri");
			editor.apply();
		}

		{
			String gmailaccount = prefs.getString("prefNotify_SMTPEmailAccount", "");
			if (gmailaccount.isEmpty() == false)
			{
				LOG.i ("Upgrade prefNotify_SMTPEmailAccount");
				gmailaccount = Format.ToEmail(C, Utils.ToUri(gmailaccount));
				SharedPreferences.Editor editor = prefs.edit();
				LOG.i ("editor.putString('prefNotifySMTPgmailAccount'" + gmailaccount);
				editor.putString("prefNotifySMTPgmailAccount", gmailaccount);
				editor.remove("prefNotify_SMTPEmailAccount");
				editor.apply();
			}
		}
		NotifyRuleSet.DoUpgrade(C);
		{
			// move single glider preferences to GliderSet
			String gliderID;
			// Moves a single stored glider into a GliderSet as its only, selected entry, then
			// removes the old keys.
			gliderID = prefs.getString ("prefGliderID", "");
			if (gliderID.isEmpty() == false)
			{
				GliderDefn Glider = new GliderDefn();
				Glider.ID = gliderID;
				Glider.Type = prefs.getString("prefGliderType", "");
				Glider.ContestID = prefs.getString("prefGliderContestID", "");
				GliderSet GS = new GliderSet(C);
				GS.Data.add(Glider);
				GS.CurrentGliderIndex = 0;
				GS.PutPreferences(C);

				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("prefGliderID");
				editor.remove("prefGliderType");
				editor.remove("prefGliderContestID");
				editor.apply();
			}
		}
		// Removes the SMTP account and password whenever an account is stored, including one
		// written by the migration above.
		if (prefs.getString("prefNotifySMTPgmailAccount", "").isEmpty() == false)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("prefNotifySMTPgmailAccount");
			editor.remove("prefNotifySMTPEmailPassword");
			editor.apply();
		}
		// The old boolean maps to a record mode string: true becomes AutoSingle and false becomes
		// AutoMultiple.
		if (prefs.contains("prefRecordOneFlight"))
		{
			SharedPreferences.Editor editor = prefs.edit();
			boolean recordOneFlight = prefs.getBoolean("prefRecordOneFlight", false);
			editor.remove("prefRecordOneFlight");
			editor.putString("prefRecordStartStopMode", recordOneFlight ? "AutoSingle" : "AutoMultiple");
			editor.apply();
		}

	}
	/**
	 * Moves .igc and .json files, with the extension matched case-insensitively, from the IGCDroid
	 * folder on external storage into the flights directory by rename. Nothing happens without an
	 * activity or without both storage permissions, and other files stay where they are.
	 */
	public void CopyFilesToNewStoragedir(Activity activity)
	{
		// copy any files from old to new storage dir
		LOG.i ( "Copy Files to new storage dir");
		if (activity == null) return;

		if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
			(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
			}

			File srcDirectory = new File(Environment.getExternalStorageDirectory(), "IGCDroid");
			File dstDirectory = Utils.FlightsDirectory();
			File[] files = srcDirectory.listFiles();
			if (files != null) {
				for (File file : files) {
					LOG.i("Move : " + file.getName());
					String fileName = file.getName().toLowerCase();
					if (fileName.endsWith(".igc") || fileName.endsWith(".json")) {
						File f = new File(dstDirectory, file.getName());
						file.renameTo(f);
					}
				}
			}
		}
	}
}
