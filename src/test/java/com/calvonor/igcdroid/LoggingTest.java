/*
 * Robolectric tests of flight recording: starting and stopping logging, fix filtering, takeoff and
 * landing, settings, the IGC file and its digests. Fixes come from Fly. It advances the shared
 * fields t, lat, lon, alt, h and bearing by one second per fix, and records in fixes the position
 * and rounded altitude each B line should carry. When p is set, Fly passes each fix straight to
 * GPSProcessor.Store with td. Otherwise the test must first start GPSService through Slide or
 * Deliver, and Fly feeds the location manager and runs the service's looper threads. Reset clears
 * static latest values before each test, and End destroys any service afterwards.
 */
package com.calvonor.igcdroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest
{
	IGCDroidApplication app;
	MyActivity a;
	GPSService svc;
	ShadowLocationManager lm;
	GPSProcessor p;
	TrackDetails td = new TrackDetails();
	/**
	 * The fix clock in epoch milliseconds; each fix adds 1000. t / 1000 % 86400 is the fix's
	 * second of the UTC day, which is the key used in fixes.
	 */
	long t = 1714737600000L;
	/**
	 * h is the altitude the file is expected to hold. Each fix moves it 30% of the way towards the
	 * GPS altitude, so it goes from 100 to 100.6 when alt is 102.
	 */
	double lat = 51.5, lon = -1.0, alt = 100, h = 100;
	/**
	 * When hPa is above zero, Deliver adds a pressure sensor and sends it this reading.
	 */
	float bearing, hPa;
	Map<Long, double[]> fixes = new HashMap<>();

	@Before
	public void Reset()
	{
		// Static latest values are cleared so one test's origin, track or stats do not show in the
		// next.
		GPSPosition._Origin = null;
		TrackDetails.Latest(null);
		FlightStats.Latest(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = (IGCDroidApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void End()
	{
		if (svc != null) svc.onDestroy();
		Idle();
	}

	static void Idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	void Prefs(String key, String value)
	{
		// Uses commit rather than apply, so the value is stored before the next line reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
	}

	/** Slides the header switch as the user does, then gives the service the intent the app sent. */
	void Slide(boolean on)
	{
		// The switch is checked while logging is off, as SettingsSteerLogging shows after
		// AutoSingle ends, so starting logging clears it.
		a.slideToUnLock.setChecked(!on);
		Deliver(on);
	}

	void Deliver(boolean on)
	{
		Intent i = shadowOf(app).getNextStartedService();
		// The default is the opposite of on, so an intent without the extra fails the check. A
		// stop goes to the running service with start id 2.
		assertEquals(on, i.getBooleanExtra("StartGPS", !on));
		if (!on) svc.onStartCommand(i, 0, 2);
		else
		{
			SensorManager sm = app.getSystemService(SensorManager.class);
			Sensor baro = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
			if (hPa > 0) shadowOf(sm).addSensor(baro);
			svc = Robolectric.buildService(GPSService.class, i).create().startCommand(0, 1).get();
			lm = shadowOf(app.getSystemService(LocationManager.class));
			// Waits up to 5 s of real time for the service to register a location listener and
			// post its foreground notification, so the barometer reading is not sent before the
			// service is running.
			for (long end = System.nanoTime() + 5_000_000_000L; (lm.getLocationUpdateListeners().isEmpty() || shadowOf(svc).getLastForegroundNotification() == null) && System.nanoTime() < end; ) Thread.yield();
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(baro, new float[] { hPa }).build());
		}
		Idle();
	}

	/** n fixes a second apart: climbing by climb m/s at mps along a bearing turning by turn deg/s. */
	void Fly(int n, double climb, float mps, float turn)
	{
		for (int k = 0; k < n; k++)
		{
			// Turning 20 deg/s at 30 m/s flies circles. 111320 m per degree of latitude converts
			// metres to degrees, and the longitude step is widened by 1 / cos(lat).
			bearing = (bearing + turn) % 360;
			lat += mps * Math.cos(Math.toRadians(bearing)) / 111320;
			lon += mps * Math.sin(Math.toRadians(bearing)) / 111320 / Math.cos(Math.toRadians(lat));
			alt += climb;
			h += 0.3 * (alt - h);
			Location l = L(t += 1000, 5);
			l.setSpeed(mps);
			l.setBearing(bearing);
			// Keyed by the second of the UTC day, which is the time a B line records and IGCLoader
			// reads back.
			fixes.put(t / 1000 % 86400, new double[] { lat, lon, Math.round(h) });
			if (p != null)
			{
				// On the direct path the fix skips the service's filtering and goes to the
				// processor together with td.
				p.Store(new GPSPosition(l, null, 0), td);
				continue;
			}
			lm.simulateLocation(l);
			// Each live GPSLooperThread looper is run, then main time moves on by a second so the
			// app's timed work keeps pace with the fixes.
			for (Looper g : ShadowLooper.getAllLoopers())
				if (g.getThread() instanceof GPSLooperThread && g.getThread().isAlive()) shadowOf(g).idle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	Location L(long time, float accuracy)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setTime(time);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(alt);
		l.setAccuracy(accuracy);
		return l;
	}

	String Header()
	{
		ListView list = a.findViewById(R.id.flight_list);
		// Child 0 of the flight list is the header row.
		return ((TextView) list.getChildAt(0).findViewById(R.id.flight_summary)).getText().toString();
	}

	List<String> Igc(String name) throws Exception
	{
		return Files.readAllLines(new File(Utils.FlightsDirectory(), name).toPath());
	}

	List<String> Lines(List<String> igc, char type)
	{
		List<String> r = new ArrayList<>();
		for (String s : igc) if (s.charAt(0) == type) r.add(s);
		return r;
	}

	/** Seconds of the day of each B line, read back by IGCLoader. */
	List<Integer> Times(String name)
	{
		PolyLine alts = new PolyLine(10);
		new IGCLoader().LoadIGCFile(new File(Utils.FlightsDirectory(), name), new Flight(), null, alts, null);
		List<Integer> r = new ArrayList<>();
		// Each point's x is the second of day of one B line.
		for (float[] pt : alts.m_Pts) r.add((int) pt[0]);
		return r;
	}

	/** The slide switch logs a flight: header, notification, IGC file read back, digests, history row, GPS stall flagged, switch off. */
	@Test
	public void LogsAFlight() throws Exception
	{
		a = StartApp.FirstStart();
		Slide(true);
		Notification n = shadowOf(svc).getLastForegroundNotification();
		// Right after start, the notification shows quality 1 with the orange icon. After twelve
		// standing fixes it shows quality 4 with the green icon.
		assertEquals(Format.ToQuality(1), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.ic_orange, n.getSmallIcon().getResId());
		Fly(12, 0, 0, 0);
		assertEquals("Waiting for Takeoff", Header());
		n = shadowOf(svc).getLastForegroundNotification();
		assertEquals(Format.ToQuality(4), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.ic_green, n.getSmallIcon().getResId());
		// Twenty fixes one second apart span 19 s; 30 m/s is the 108 kph shown.
		Fly(20, 2, 30, 20);
		assertEquals("19 secs,   " + Format.ToAltitude(Math.round(h)) + ", " + Format.ToSpeed(108), Header());
		// 400 s with no fix, so the flight ends up flagged GPSStopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(400));
		Fly(15, 0, 0, 0);
		assertEquals("Waiting for Takeoff", Header());
		String name = app._FlightHistory.get(0).Stats.IGCFileName;
		assertTrue(name, name.matches("\\d{4}-\\d\\d-\\d\\d-XLK-Joh-01\\.IGC"));
		List<String> igc = Igc(name);
		assertEquals("AXLKJoh", igc.get(0));
		assertTrue(igc.get(1).startsWith("HFDTE") && igc.contains("HFPLTPILOT:John Doe") && igc.contains("I00"));
		assertTrue(igc.contains("LPLT::CIR ") && igc.contains("LPLT::"));
		PolyLine alts = new PolyLine(10);
		PolylineOptions track = new PolylineOptions();
		new IGCLoader().LoadIGCFile(new File(Utils.FlightsDirectory(), name), new Flight(), track, alts, null);
		assertTrue(alts.m_Pts.size() > 15);
		for (int i = 0; i < alts.m_Pts.size(); i++)
		{
			double[] fix = fixes.get((long) alts.m_Pts.get(i)[0]);
			// Coordinates must match to a thousandth of a minute, the resolution of a B line.
			// Altitude must equal the rounded h exactly.
			assertEquals(fix[0], track.getPoints().get(i).latitude, 0.001 / 60);
			assertEquals(fix[1], track.getPoints().get(i).longitude, 0.001 / 60);
			assertEquals(fix[2], alts.m_Pts.get(i)[1], 0);
		}
		IGCProcessor digest = new IGCProcessor(null, false);
		digest.InitMD5();
		// Recomputes every digest over the characters of all non-G lines that IsMD5Char accepts,
		// feeding each character to each MD5 in turn.
		for (String s : igc)
			for (char c : s.toCharArray())
				if (s.charAt(0) != 'G' && IGCProcessor.IsMD5Char((byte) c))
					for (MD5 m : digest.md5) m.update((byte) c);
		List<String> g = new ArrayList<>();
		for (MD5 m : digest.md5)
		{
			m.Finalize();
			// Each 32-digit hex digest is split into two G lines of 16 digits. The file must end
			// with these eight lines, two per digest.
			g.add("G" + m.hexdigest().substring(0, 16));
			g.add("G" + m.hexdigest().substring(16));
		}
		assertEquals(g, igc.subList(igc.size() - 8, igc.size()));
		assertEquals(1, app._FlightHistory.size());
		ListView list = a.findViewById(R.id.flight_list);
		// History row 1 shows the stored summary; the stall sets GPSStopped and shows the alert
		// icon.
		assertEquals(Format.ToSummary(Utils.LoadFlightJson(name).Stats), ((TextView) list.getChildAt(1).findViewById(R.id.summary)).getText());
		assertTrue(Utils.LoadFlightJson(name).Stats.GPSStopped);
		assertEquals(android.view.View.VISIBLE, list.getChildAt(1).findViewById(R.id.alert_icon).getVisibility());
		Slide(false);
		assertTrue(shadowOf(svc).isStoppedBySelf());
		assertTrue(shadowOf(svc).isForegroundStopped());
		assertEquals("Logging is Off", Header());
	}

	static void Choose(PreferenceFragmentCompat f, String key, String value)
	{
		ListPreference lp = f.findPreference(key);
		// Clicking opens the choice dialog; the entry at the value's index is then clicked.
		lp.performClick();
		Idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		int i = lp.findIndexOfValue(value);
		d.getListView().performItemClick(d.getListView().getChildAt(i), i, i);
		Idle();
	}

	/** Settings chosen on the screen: 5 s B lines, one flight then off, metres and knots, no barometer. */
	@Test
	public void SettingsSteerLogging() throws Exception
	{
		a = StartApp.FirstStart();
		shadowOf(a).clickMenuItem(R.id.settings);
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		PreferenceFragmentCompat f = (PreferenceFragmentCompat) s.getSupportFragmentManager().findFragmentById(android.R.id.content);
		Choose(f, "prefTrackingInterval", "5s");
		Choose(f, "prefRecordStartStopMode", "AutoSingle");
		Choose(f, "prefAltitudeUnit", "M");
		Choose(f, "prefSpeedUnit", "KTS");
		f.findPreference("prefRecordBarometricPressure").performClick();
		s.finish();
		hPa = 1000;
		Slide(true);
		Fly(12, 0, 0, 0);
		Fly(20, 2, 30, 20);
		// Metres and knots: 30 m/s shows as 58 kts.
		assertEquals("19 secs,   " + Math.round(h) + " m, 58 kts", Header());
		Fly(15, 0, 0, 0);
		// AutoSingle turns logging off after one flight, which checks the switch again. The stop
		// intent the app sent is delivered next.
		assertEquals("Logging is Off", Header());
		assertTrue(a.slideToUnLock.isChecked());
		Deliver(false);
		assertTrue(shadowOf(svc).isStoppedBySelf());
		List<Integer> times = Times(app._FlightHistory.get(0).Stats.IGCFileName);
		assertTrue(times.size() > 4);
		for (int i = 1; i < times.size(); i++) assertEquals(5, times.get(i) - times.get(i - 1));
		// Columns 25 to 30 and 30 to 35 hold the pressure and GPS altitudes. With the barometric
		// setting toggled by the click above, the two are equal.
		for (String b : Lines(Igc(app._FlightHistory.get(0).Stats.IGCFileName), 'B')) assertEquals(b.substring(25, 30), b.substring(30, 35));
	}

	/** Manual mode records from the first (standing) fix until switched off; a barometer gives the pressure altitude. */
	@Test
	public void ManualRecordsFromFirstFix() throws Exception
	{
		Prefs("prefRecordStartStopMode", "Manual");
		a = StartApp.FirstStart();
		hPa = 1000;
		Slide(true);
		Fly(5, 0, 0, 0);
		// Manual mode records while standing: five fixes span 4 s, and the first B line is the
		// first of them.
		assertEquals("4 secs,   " + Format.ToAltitude(100) + ", " + Format.ToSpeed(0), Header());
		String name = app._FlightHistory.get(0).Stats.IGCFileName;
		assertEquals((int) (t / 1000 - 4) % 86400, (int) Times(name).get(0));
		assertTrue(Lines(Igc(name), 'G').isEmpty());
		// The pressure column differs from the GPS column (00100), so its value comes from the
		// barometer.
		assertEquals("A0010300100", Lines(Igc(name), 'B').get(0).substring(24));
		Slide(false);
		// Switching off closes the file with eight G lines, and its second B line is the last fix.
		assertEquals(8, Lines(Igc(name), 'G').size());
		assertEquals((int) (t / 1000) % 86400, (int) Times(name).get(1));
	}

	/** Fix quality: late fixes and low accuracy on the ground are dropped, low accuracy kept in flight. */
	@Test
	public void FixesGradedByAgeAndAccuracy()
	{
		// The thread is built on a service that was never started, only so FilterLocation can be
		// called.
		GPSLooperThread g = new GPSLooperThread(Robolectric.buildService(GPSService.class).get());
		// Each index gives a fix's time, accuracy and expected quality, and fixes 0, 2 and 5 are
		// kept. The 30 m fix is dropped on the ground but kept in flight. The late fixes at 6000
		// and 11000 ms are dropped, and the next one is quality 4 again.
		long[] time = { 1000, 2000, 3000, 6000, 11000, 12000 };
		float[] accuracy = { 5, 30, 30, 5, 5, 5 };
		int[] quality = { 4, 3, 3, 2, 1, 4 };
		for (int i = 0; i < time.length; i++)
		{
			td.InFlight = i > 1;
			Location l = g.FilterLocation(L(time[i], accuracy[i]), null, td);
			assertEquals(quality[i], td.Quality);
			assertEquals(i == 0 || i == 2 || i == 5, l != null);
		}
		Location l = L(13000, 5);
		l.removeAltitude();
		// A fix without altitude is dropped, with quality 3.
		assertNull(g.FilterLocation(l, null, td));
		assertEquals(3, td.Quality);
	}

	/** Takeoff at 20 kph, not while taxiing slower; landing after ten fixes within 2 m; the file runs from the takeoff fix to the
	 *  last fix in flight; a second flight gets file -02, and a GPS stall flags only the flight it hit. */
	@Test
	public void FlightStartsAt20KphAndEndsWhenStill() throws Exception
	{
		p = new GPSProcessor(app);
		p.Start();
		Fly(12, 0, 0, 0);
		assertTrue(td.Stationary);
		// 5.5 m/s is 19.8 kph, short of takeoff; 5.6 m/s is 20.16 kph and starts the flight.
		Fly(10, 0, 5.5f, 0);
		assertFalse(td.InFlight || td.Stationary);
		Fly(1, 0, 5.6f, 0);
		assertTrue(td.InFlight);
		// The second of day of the takeoff fix, expected as the file's first B line.
		int takeoff = (int) (t / 1000 % 86400);
		p._GPSStopped = true; // as GPSLooperThread.TickTock flags a stall
		Fly(15, 0, 3, 0);
		assertTrue(td.InFlight);
		// Reversing direction on each fix at 0.5 m/s keeps the glider within a metre. The ninth
		// such fix ends the flight, and last is the fix before it.
		Fly(8, 0, 0.5f, 180);
		assertTrue(td.InFlight);
		int last = (int) (t / 1000 % 86400);
		Fly(1, 0, 0.5f, 180);
		assertFalse(td.InFlight);
		// A second flight goes into a file ending -02, and it must not carry the first flight's
		// stall flag.
		Fly(30, 0, 30, 20);
		assertTrue(td.InFlight);
		Fly(20, 0, 0, 0);
		String[] files = Utils.FlightsDirectory().list((d, n) -> n.endsWith(".IGC"));
		java.util.Arrays.sort(files);
		assertEquals(2, files.length);
		assertTrue(files[1].endsWith("-02.IGC"));
		for (String f : files) assertEquals(8, Lines(Igc(f), 'G').size());
		List<Integer> times = Times(files[0]);
		assertEquals(takeoff, (int) times.get(0));
		assertEquals(last, (int) times.get(times.size() - 1));
		assertTrue(Utils.LoadFlightJson(files[0]).Stats.GPSStopped);
		assertFalse(Utils.LoadFlightJson(files[1]).Stats.GPSStopped);
	}

	/** Manual mode judges the flight as automatic mode does (turning, release, gain); a tow across 00:00 UTC stays positive. */
	@Test
	public void ManualFlightFindsTurnsAndReleaseAcrossMidnight() throws Exception
	{
		Prefs("prefRecordStartStopMode", "Manual");
		t = 1714780790000L; // 23:59:50 UTC
		p = new GPSProcessor(app);
		p.Start();
		Fly(12, 0, 0, 0);
		// A straight climb as a tow, then circling at 20 deg/s, with the fixes running past 00:00
		// UTC.
		Fly(20, 2, 30, 0);
		Fly(30, 2, 20, 20);
		FlightStats s = p._StatsProcessor.Stats;
		assertTrue(Igc(p._IGCProcessor.IGCFileName).contains("LPLT::CIR "));
		assertNotNull(s.Release);
		assertTrue(s.MaxGain > 0);
		// The tow time and height must both read as plain positive numbers after midnight.
		assertTrue(Format.TowSummary(s), Format.TowSummary(s).matches("\\d+ secs, \\d+ ft"));
		p.Stop();
	}

	/** Tracking interval: every fix at 1 s, one a minute at 1 m, a straight line every 19 fixes in automatic. */
	@Test
	public void IntervalThinsBLines() throws Exception
	{
		// p, t and the position carry over from one mode to the next; each pass starts a new
		// processor and file.
		for (String mode : new String[] { "1s", "1m", "Auto" })
		{
			Prefs("prefTrackingInterval", mode);
			p = new GPSProcessor(app);
			p.Start();
			Fly(12, 0, 0, 0);
			// 150 straight fixes at 30 m/s give 150 B lines at 1 s, 2 at 1 m, and 9 spaced 19
			// fixes apart in Auto.
			Fly(150, 0, 30, 0);
			String name = p._IGCProcessor.IGCFileName;
			p.Stop();
			List<Integer> times = Times(name);
			int gap = mode.equals("1s") ? 1 : mode.equals("1m") ? 60 : 19;
			// Gaps are checked only up to the second-last line; the last line is left out.
			for (int i = 2; i < times.size(); i++) assertEquals(gap, times.get(i - 1) - times.get(i - 2));
			assertEquals(mode.equals("1s") ? 150 : mode.equals("1m") ? 2 : 9, times.size());
		}
	}

	/** B line: south/west, negative pressure altitude, time of day, ENL column; IGCLoader reads it back. */
	@Test
	public void BLineFormat() throws Exception
	{
		p = new GPSProcessor(app);
		IGCProcessor igc = p._IGCProcessor;
		igc.CurrentAircraft.UseENL = true;
		igc.ActiveIGCFile = new File(Utils.FlightsDirectory(), "x.IGC");
		igc.InitMD5();
		igc.WriteIGCHeader();
		GPSPosition pos = new GPSPosition();
		pos.llh = new LLH();
		pos.llh._Lat = -33.5074; // 30.444 minutes, though the double's minutes are 30.443999...
		pos.llh._Long = -70.1278;
		pos.llh._Height = 5;
		pos._PressureAltitude = -12;
		// Day 5 plus 86399 s; only the time of day, 23:59:59, is written.
		pos._Time = 5 * 86400000L + 86399000L;
		pos._FRecordData = "";
		Locale.setDefault(new Locale("fa")); // Persian digits stay out of the file
		igc.WriteIGCPosition(pos);
		// Restored right after writing so later formatting is not affected.
		Locale.setDefault(Locale.US);
		List<String> l = Igc("x.IGC");
		assertTrue(l.contains("I013638ENL"));
		// 33.5074 S is 33 degrees 30.444 minutes and 70.1278 W is 70 degrees 7.668 minutes.
		// Pressure altitude -12 is written as -0012 and height as 00005.
		assertTrue(l.get(l.size() - 1), l.get(l.size() - 1).matches("B2359593330444S07007668WA-001200005\\d{3}"));
		PolyLine alts = new PolyLine(10);
		PolylineOptions track = new PolylineOptions();
		new IGCLoader().LoadIGCFile(igc.ActiveIGCFile, new Flight(), track, alts, null);
		assertEquals(-33.5074, track.getPoints().get(0).latitude, 1e-9);
		assertEquals(-70.1278, track.getPoints().get(0).longitude, 1e-9);
		assertEquals(-12, alts.m_Pts.get(0)[1], 0);
	}

	/** The digest class gives RFC 1321 MD5 across the padding boundaries. */
	@Test
	public void MD5MatchesRfc1321() throws Exception
	{
		// Lengths fall on both sides of the 56-byte padding limit and the 64-byte block, plus an
		// empty input and a long one.
		for (int n : new int[] { 0, 55, 56, 64, 119, 1000 })
		{
			StringBuilder s = new StringBuilder();
			// Printable ASCII from '!', repeating every 90 characters, so getBytes gives one byte
			// per character.
			for (int i = 0; i < n; i++) s.append((char) ('!' + i % 90));
			MD5 m = new MD5();
			m.update(s.toString());
			m.Finalize();
			byte[] jdk = MessageDigest.getInstance("MD5").digest(s.toString().getBytes());
			// %032x keeps leading zeros, so the JDK digest compares against the class's 32-digit
			// hex.
			assertEquals(String.format("%032x", new BigInteger(1, jdk)), m.hexdigest());
		}
	}
}
