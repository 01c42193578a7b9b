/*
 * Robolectric tests of the flight history list on the main screen and of the details screen opened
 * from it. A test either writes flights to storage the way the logger does (Save writes an IGC
 * file and its .json) and lets StartApp.FirstStart load them, or hands Flight objects straight to
 * the application. Rows are then read back through the list's adapter. Flights sit at positions 1
 * to n, so the count is n + 1. Reset runs before each test: it clears the StartApp file provider
 * cache and fetches the application that Save and the add calls use.
 */
package com.calvonor.igcdroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest
{
	IGCDroidApplication app;
	MyActivity a;

	@Before
	public void Reset() throws Exception
	{
		StartApp.ClearFileProviderCache();
		app = (IGCDroidApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Gives local time daysAgo days before now, at hour:00:00.000; for example, Day(3, 10) is
	 * three days back at exactly 10:00. Zeroing the smaller fields means two flights built with
	 * the same daysAgo and hour start on the same millisecond, which the duplicate checks rely on.
	 */
	static Calendar Day(int daysAgo, int hour)
	{
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, -daysAgo);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/**
	 * Duration is in seconds, as the day totals show: 1800 plus 3600 reads as 1:30 hrs.
	 * MaxAltitude is fixed at 1000 for every flight made here.
	 */
	static Flight F(String name, int daysAgo, int hour, long duration)
	{
		Flight f = new Flight();
		f.Stats.IGCFileName = name;
		f.Stats.StartTime = Day(daysAgo, hour).getTime();
		f.Stats.Duration = duration;
		f.Stats.MaxAltitude = 1000;
		return f;
	}

	/** A flight as the logger leaves it: its IGC file (10 minutes up to 1000 m and down) and its .json. */
	Flight Save(Flight f) throws Exception
	{
		int start = f.Stats.StartTime.getHours() * 3600;
		StringBuilder igc = new StringBuilder("AXLKAnn\nHFDTE010524\nI00\n");
		for (int s = 0; s <= 600; s += 10)
		{
			// Altitude climbs 3 m a second up to the midpoint and comes back down. At s 0 it is
			// 100 m, at s 300 it is 1000 m and at s 600 it is 100 m again, over 61 fixes 10 s
			// apart.
			int alt = 100 + 3 * Math.min(s, 600 - s);
			// The time fields come from start + s; hour 10 with s 70 gives 100110. s % 60 gives
			// the right seconds because start is a whole number of hours. Both altitude columns
			// get the same value.
			igc.append(String.format("B%02d%02d%02d5130000N00100000WA%05d%05d\n", (start + s) / 3600, (start + s) / 60 % 60, s % 60, alt, alt));
		}
		Files.write(new File(Utils.FlightsDirectory(), f.Stats.IGCFileName).toPath(), igc.toString().getBytes());
		Utils.SaveFlightJson(app, f);
		return f;
	}

	ListView List()
	{
		return a.findViewById(R.id.flight_list);
	}

	/** Opens the main screen and waits for the history loader to bring n flights. */
	void Open(int n)
	{
		a = StartApp.FirstStart();
		// The list fills asynchronously, so the main looper is advanced 100 ms at a time until n +
		// 1 entries appear or 5 s of real time pass. The assert after the loop then fails on too
		// few entries or too many.
		for (long end = System.nanoTime() + 5_000_000_000L; List().getAdapter().getCount() < n + 1 && System.nanoTime() < end; )
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(n + 1, List().getAdapter().getCount());
	}

	View Row(int i)
	{
		// Builds a fresh view with no recycled convertView, so it shows the adapter's current data
		// even for rows the list has not laid out.
		return List().getAdapter().getView(i, null, List());
	}

	String Text(View v, int id)
	{
		TextView t = v.findViewById(id);
		return t == null ? null : t.getText().toString();
	}

	/** At start the flights come back from their .json files: newest first, one per start time, day shading, total, warning. */
	@Test
	public void HistoryComesBackFromStorage() throws Exception
	{
		// a and b are today, c is three days back and d five days back. dup.IGC starts on b's
		// exact millisecond and nojson.IGC has no .json, so neither is listed: the 4 flights plus
		// the 21 old ones make the 25 that Open waits for.
		Flight today11 = Save(F("a.IGC", 0, 11, 1800));
		Flight today9 = Save(F("b.IGC", 0, 9, 3600));
		Flight earlier = Save(F("c.IGC", 3, 10, 600));
		Flight stopped = F("d.IGC", 5, 12, 900);
		stopped.Stats.GPSStopped = true;
		Save(stopped);
		Save(F("dup.IGC", 0, 9, 3600));
		for (int i = 0; i < 21; i++) Save(F("old" + i + ".IGC", 30 + i, 12, 60));
		Files.write(new File(Utils.FlightsDirectory(), "nojson.IGC").toPath(), new byte[0]);
		Open(25);
		Flight[] order = { today11, today9, earlier, stopped };
		int[] shade = new int[4];
		for (int i = 0; i < 4; i++)
		{
			View row = Row(i + 1);
			assertEquals(Format.ToDate(order[i].Stats.StartTime, false), Text(row, R.id.date));
			assertEquals(Format.ToSummary(order[i].Stats), Text(row, R.id.summary));
			shade[i] = ((ColorDrawable) row.getBackground()).getColor();
			// Only the GPSStopped flight shows the alert icon. The day total appears only on
			// today's newest row: 1800 s + 3600 s = 1:30 hrs over a and b, with the duplicate not
			// counted.
			assertEquals(i == 3 ? View.VISIBLE : View.GONE, row.findViewById(R.id.alert_icon).getVisibility());
			assertEquals(i == 0 ? "Day's total: 2 flights, 1:30 hrs" : null, Text(row, R.id.total));
		}
		// Rows from the same day share a shade, and the shade changes with each new day. The two
		// alternating colours add up to argb(15, 0, 0, 0).
		assertTrue(shade[0] == shade[1] && shade[1] != shade[2] && shade[2] != shade[3] && shade[1] + shade[2] == Color.argb(15, 0, 0, 0));
	}

	/** Flights added in batches and singly keep take-off order, drop same-ms duplicates, total the day (same year too) on its newest. */
	@Test
	public void HistoryOrderDuplicatesAndDayTotals()
	{
		a = StartApp.FirstStart();
		Flight noDate = F("n.IGC", 0, 1, 1);
		noDate.Stats.StartTime = null;
		Flight lastYear = F("ly.IGC", 1, 22, 300);
		// Yesterday at 22:00, one year earlier. It has the same day of year as y.IGC but a
		// different year, so it must not join y's day total or sort above it.
		Calendar c = Day(1, 22);
		c.add(Calendar.YEAR, -1);
		lastYear.Stats.StartTime = c.getTime();
		app.AddFlights(new ArrayList<>(Arrays.asList(F("8.IGC", 0, 8, 1200), F("y.IGC", 1, 23, 600), noDate, lastYear)));
		// 8b.IGC repeats 8.IGC's start to the millisecond in a later batch and is dropped; 12b.IGC
		// below does the same as a single add. noDate is left out as well, so 5 of the 8 flights
		// remain.
		app.AddFlights(new ArrayList<>(Arrays.asList(F("12.IGC", 0, 12, 1800), F("8b.IGC", 0, 8, 5))));
		app.AddFlight(F("10.IGC", 0, 10, 60));
		app.AddFlight(F("12b.IGC", 0, 12, 7));
		assertEquals(6, List().getAdapter().getCount());
		String[] names = { "12.IGC", "10.IGC", "8.IGC", "y.IGC", "ly.IGC" };
		for (int i = 0; i < 5; i++)
		{
			assertEquals(names[i], ((Flight) List().getAdapter().getItem(i + 1)).Stats.IGCFileName);
			// Only 12.IGC, today's newest, carries the total: 1800 + 60 + 1200 s = 3060 s = 51
			// mins over 3 flights. y.IGC is alone on its day and has none.
			assertEquals(i == 0 ? "Day's total: 3 flights, 51 mins" : null, Text(Row(i + 1), R.id.total));
		}
	}

	String Value(FlightDetailsActivity d, int id)
	{
		// Builds every row of the details list and returns the text of the first one that holds
		// the id, or null when none does.
		ListAdapter ad = d.List.getAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			if (ad.getView(i, null, d.List).findViewById(id) != null) return Text(ad.getView(i, null, d.List), id);
		return null;
	}

	/** A touch on the details list at graph point(s) given in the graph's own pixels. */
	void Touch(FlightDetailsActivity d, AltGraphPanel g, int action, float... xy)
	{
		// Graph pixels become list coordinates by adding the panel's window offset and subtracting
		// the list's. The event goes to the list, so it reaches the graph through the list's own
		// touch dispatch.
		int[] l = new int[2], p = new int[2];
		d.List.getLocationInWindow(l);
		g.getLocationInWindow(p);
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i] + p[0] - l[0];
			pc[i].y = xy[2 * i + 1] + p[1] - l[1];
		}
		long now = SystemClock.uptimeMillis();
		d.List.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	float[] Screen(Artist A, float[] pt)
	{
		float[] s = new float[2];
		// Maps a graph point (seconds of day, metres) through the artist's matrix to panel pixels.
		A.M.mapPoints(s, pt);
		return s;
	}

	/** Details of a tapped row: values, graph (fit, release, tap, pan, long press, zoom), notes into the .json, email, delete. */
	@Test
	public void FlightDetails() throws Exception
	{
		Flight f = F("a.IGC", 0, 10, 3600);
		f.Pilot.Name = "Ann Pilot";
		f.Aircraft.GliderID = "G-ABCD";
		f.Aircraft.GliderType = "ASK 21";
		f.Stats.GPSStopped = true;
		// The stats are chosen so each shown value can be worked out. 1000 m is 3281 ft and a
		// release at 400 m is 1312 ft. 100 s from StartGPSTime to ReleaseTime with 300 m above
		// launch reads 1:40 mins, 984 ft. The last fix, ten minutes after the 10:00 start, reads
		// 10:10 AM.
		f.Stats.Launch = new LLH();
		f.Stats.Launch._Lat = 51.5;
		f.Stats.Launch._Long = -1.25;
		f.Stats.Launch._Height = 100;
		f.Stats.Release = new LLH();
		f.Stats.Release._Height = 400;
		f.Stats.StartGPSTime = 36000;
		f.Stats.ReleaseTime = 36100;
		f.Stats.MaxSpeed = 95;
		f.Stats.MaxGain = 250;
		f.Stats.LastPosition = new GPSPosition();
		f.Stats.LastPosition.llh = f.Stats.Launch;
		f.Stats.LastPosition._Time = f.Stats.StartTime.getTime() + 600000;
		Save(f);
		Save(F("b.IGC", 1, 10, 60));
		Open(2);
		List().performItemClick(Row(1), 1, 1);
		Intent i = shadowOf(a).getNextStartedActivity();
		// The started intent is only recorded, so the details activity is built from it by hand;
		// row 1 was a.IGC, the newer flight.
		FlightDetailsActivity d = Robolectric.buildActivity(FlightDetailsActivity.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(Value(d, FlightDetailsActivity.WARNING));
		// Each id is paired with the text at the same index in values.
		int[] ids = { 41, 42, 43, 44, 45, 46, 47, 48, 50, 51, 52, 54 };
		String[] values = { "", Format.ToDate(f.Stats.StartTime, false), "G-ABCD, ASK 21", "1:00 hrs", "3281 ft", "1312 ft", "a.IGC", "95 kph", "Ann Pilot",
				"1:40 mins, 984 ft", "820 ft", "N51\u00b030.0000'; W01\u00b015.0000'; 328 ft (10:10 AM)" };
		for (int k = 0; k < ids.length; k++) assertEquals(values[k], Value(d, ids[k]));
		AltGraphPanel g = d.findViewById(R.id.alt_graph_panel);
		Artist A = g.A;
		// The surface callbacks are fired by hand on the shadow's fake holder so the graph sets up
		// its trace and matrix.
		for (SurfaceHolder.Callback cb : shadowOf(g).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(g.getHolder());
		RectF frame = new RectF(A.ClipRect);
		frame.inset(-0.5f, -0.5f);
		// The 122 floats are the 61 fixes Save wrote, as x, y pairs. Each must lie inside the clip
		// rectangle, widened by half a pixel to allow for rounding.
		assertEquals(122, A.Trace.m_FloatMax);
		for (int k = 0; k < A.Trace.m_FloatMax; k += 2) assertTrue(frame.contains(A.Trace.m_Floats[k], A.Trace.m_Floats[k + 1]));
		assertArrayEquals(new float[] { 36100, 400 }, A.m_ReleaseMarker, 0);
		assertEquals("1312 ft", A.m_ReleaseMarkerText);
		g.draw(new Canvas(Bitmap.createBitmap(g.getWidth(), g.getHeight(), Bitmap.Config.ARGB_8888)));
		// 36300 s and 1000 m is the peak of Save's track, 300 s after 10:00. A tap and release on
		// its screen point puts the altitude marker exactly there.
		float[] top = { 36300, 1000 }, s0 = Screen(A, top);
		Touch(d, g, MotionEvent.ACTION_DOWN, s0[0], s0[1]);
		Touch(d, g, MotionEvent.ACTION_UP, s0[0], s0[1]);
		assertArrayEquals(top, A.m_AltMarker, 0);
		assertEquals("3281 ft", A.m_AltMarkerText);
		Touch(d, g, MotionEvent.ACTION_DOWN, 150, 2); // near the panel's top edge
		Touch(d, g, MotionEvent.ACTION_MOVE, 120, 2);
		Touch(d, g, MotionEvent.ACTION_MOVE, 50, 2);
		// A 100 px drag to the left near the top edge pans the graph: the peak moves 100 px left
		// and stays at the same height.
		Touch(d, g, MotionEvent.ACTION_UP, 50, 2);
		assertArrayEquals(new float[] { s0[0] - 100, s0[1] }, Screen(A, top), 0.01f);
		Touch(d, g, MotionEvent.ACTION_DOWN, 150, 100);
		// Holding for a second makes a long press, which brings back the fitted view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Touch(d, g, MotionEvent.ACTION_UP, 150, 100);
		assertArrayEquals(s0, Screen(A, top), 0.01f);
		Touch(d, g, MotionEvent.ACTION_DOWN, 60, 100);
		Touch(d, g, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 100, 260, 100);
		Touch(d, g, MotionEvent.ACTION_MOVE, 10, 100, 310, 100);
		// The second finger went down 200 px to the right of the first, and the fingers' midpoint
		// stays at (160, 100). The expected result is a zoom of 2 in both axes about that point.
		Touch(d, g, MotionEvent.ACTION_MOVE, -140, 100, 460, 100);
		assertArrayEquals(new float[] { 160 + 2 * (s0[0] - 160), 100 + 2 * (s0[1] - 100) }, Screen(A, top), 0.01f);
		// Tapping details row 1 opens the notes dialog under the tag flightnotes; saving it
		// updates both the shown row and a.IGC's .json.
		d.List.performItemClick(d.List.getAdapter().getView(1, null, d.List), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		android.app.AlertDialog notes = (android.app.AlertDialog) ((FlightNotesDialog) d.getSupportFragmentManager().findFragmentByTag("flightnotes")).getDialog();
		((EditText) notes.findViewById(R.id.notes)).setText("Thermal at the quarry");
		notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Thermal at the quarry", Value(d, FlightDetailsActivity.FLIGHT_NOTES));
		assertEquals("Thermal at the quarry", Utils.LoadFlightJson("a.IGC").FlightNotes);
		shadowOf(d).clickMenuItem(R.id.email_igc);
		Intent mail = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		// The first attached stream is queried through the content resolver: column 0 is the file
		// name and column 1 is its size in bytes.
		Uri u = mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		File igc = new File(Utils.FlightsDirectory(), "a.IGC");
		try (Cursor c = app.getContentResolver().query(u, null, null, null, null))
		{
			assertTrue(c.moveToFirst());
			assertEquals("a.IGC", c.getString(0));
			assertEquals(igc.length(), c.getLong(1));
		}
		// Delete closes the details screen, removes both files and leaves only b.IGC in the
		// history.
		shadowOf(d).clickMenuItem(R.id.delete);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(d.isFinishing());
		assertFalse(igc.exists() || new File(igc + ".json").exists());
		assertEquals(2, List().getAdapter().getCount());
		assertEquals("b.IGC", ((Flight) List().getAdapter().getItem(1)).Stats.IGCFileName);
	}
}
