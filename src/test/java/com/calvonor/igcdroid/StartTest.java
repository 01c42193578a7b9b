/*
 * Robolectric tests of what a user meets at start: the main screen's title, flight rows and
 * notification line, the header notes dialog, the welcome page, the permission gate, the menu's
 * intents, the log file, the geoid height and the upgrade of old preferences. SetUp takes the
 * application and its default preferences anew before each test. SaveFlight puts flights on disk
 * the way the app stores them. OpenMain marks the welcome page as seen and grants every permission
 * in StartApp.GRANTED, so setup() stops on the main screen instead of the welcome page and the
 * permission gate.
 */
package com.calvonor.igcdroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	IGCDroidApplication app;
	SharedPreferences prefs;

	@Before
	public void SetUp()
	{
		app = IGCDroidApplication.This;
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The flag is static and outlives a test, so it is reset here; otherwise a gate left
		// mid-check by one test would carry into the next.
		PermissionGateActivity.CurrentlyCheckingPermissions = false;
	}

	/**
	 * Writes an empty IGC file and a JSON record that names it. The start is in epoch
	 * milliseconds. The duration is in whatever unit Format.ToDuration takes, because the day's
	 * total check adds two durations and formats the sum.
	 */
	static void SaveFlight(String name, long start, long duration) throws Exception
	{
		Files.write(new File(Utils.FlightsDirectory(), name).toPath(), new byte[0]);
		Flight f = new Flight();
		f.Stats.IGCFileName = name;
		f.Stats.StartTime = new Date(start);
		f.Stats.Duration = duration;
		Utils.SaveFlightJson(IGCDroidApplication.This, f);
	}

	MyActivity OpenMain()
	{
		prefs.edit().putBoolean("ShownWelcome", true).apply();
		shadowOf(app).grantPermissions(StartApp.GRANTED);
		return Robolectric.buildActivity(MyActivity.class).setup().get();
	}

	@Test
	public void StartShowsPilotGliderFlightsAndNotificationLine() throws Exception
	{
		prefs.edit().putString("prefPilotName", "Jane").putInt("Glider_size", 1).putString("Glider_0_ID", "ZK-GAB").apply();
		// Ten hours (36000000 ms) before a fixed instant. Flights a and b fall two hours apart on
		// the same day and total 3600 + 1800 = 5400. Flight c lies three days earlier, alone on
		// its own day.
		long day = 1700000000000L - 36000000;
		SaveFlight("a.igc", day, 3600);
		SaveFlight("b.igc", day + 7200000, 1800);
		SaveFlight("c.igc", day - 3 * 86400000L, 600);
		// A file that is not a flight, in the same folder; the three-row count on 168 shows it is
		// not listed.
		Files.write(new File(Utils.FlightsDirectory(), "notes.txt").toPath(), new byte[] { 1 });
		app.PreferencesToCurrent();
		MyActivity a = OpenMain();
		// Flights load off the main thread, so the loop idles the looper until all three appear or
		// five real seconds pass; a timeout itself is not a failure, but the asserts that follow
		// would fail.
		for (long end = System.currentTimeMillis() + 5000; app._FlightHistory.size() < 3 && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		String screen = StartApp.Screen(a);
		assertTrue(screen, screen.startsWith("Title: Jane, ZK-GAB\nHeader: Logging is Off\n"));
		// Splitting on the row prefix gives one more piece than the number of rows.
		assertEquals(3, screen.split("Flight: ").length - 1);
		assertTrue(screen, screen.contains("Day's total: 2 flights, " + Format.ToDuration(5400)));
		assertTrue(screen, screen.endsWith("Notification: (none)"));
		ListView list = a.findViewById(R.id.flight_list);
		ImageView light = list.getAdapter().getView(0, null, list).findViewById(R.id.status_light);
		// The header's status light is the red drawable while logging is off.
		assertEquals(R.drawable.red, shadowOf(light.getDrawable()).getCreatedFromResId());

		// Clearing the active network and redrawing makes the notification line report no
		// internet.
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		a.UpdateUI(false);
		assertTrue(StartApp.Screen(a).endsWith("Notification: " + app.getString(R.string.no_internet_connection)));
	}

	@Test
	public void HeaderNotesGoToTheCurrentFlight()
	{
		OpenMain();
		// A second main screen, kept through its controller so that it can be paused on 195.
		org.robolectric.android.controller.ActivityController<MyActivity> c = Robolectric.buildActivity(MyActivity.class).setup();
		MyActivity a = c.get();
		ListView list = a.findViewById(R.id.flight_list);
		android.view.View header = list.getAdapter().getView(0, null, list);
		// Focusing the notes field opens the notes dialog, found by its tag once the looper has
		// run.
		header.findViewById(R.id.flight_notes).requestFocus();
		shadowOf(Looper.getMainLooper()).idle();
		FlightNotesDialog d = (FlightNotesDialog) a.getSupportFragmentManager().findFragmentByTag("flightnotes");
		((android.widget.EditText) d.getDialog().findViewById(R.id.notes)).setText("Ridge run");
		((android.app.AlertDialog) d.getDialog()).getButton(-1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Ridge run", app.Current().FlightNotes);
		// The notes are expected in prefFlightNotes only after the screen is paused.
		c.pause();
		assertEquals("Ridge run", prefs.getString("prefFlightNotes", ""));
	}

	@Test
	public void FirstRunShowsWelcomeThenGateUntilLocationGranted()
	{
		MyActivity a = StartApp.FirstStart();
		assertTrue(AboutActivity.ShownWelcome(app));
		assertTrue(PermissionGateActivity.HasCriticalPermissions(app));
		assertFalse(PermissionGateActivity.CurrentlyCheckingPermissions);
		// With no pilot name or glider set, the title shows the default name and an empty glider
		// part, and no flight rows appear.
		assertEquals("Title: John Doe, \nHeader: Logging is Off\nNotification: (none)", StartApp.Screen(a));
	}

	@Test
	public void GateStaysWithAskAgainWhenLocationRefused()
	{
		PermissionGateActivity gate = Robolectric.buildActivity(PermissionGateActivity.class).setup().get();
		// Phase 1 gets five grants (0 means granted), and phase 2 a refusal (-1). The background
		// location gate is still started.
		gate.onRequestPermissionsResult(42, PermissionGateActivity.CriticalPermissionsPhase1, new int[5]);
		gate.onRequestPermissionsResult(43, PermissionGateActivity.CriticalPermissionsPhase2, new int[] { -1 });
		Intent bg = shadowOf(gate).getNextStartedActivityForResult().intent;
		assertEquals(BackgroundLocationGateActivity.class.getName(), bg.getComponent().getClassName());
		// An empty result keeps the gate open and shows the recheck button (visibility 0,
		// VISIBLE).
		gate.onRequestPermissionsResult(44, new String[0], new int[0]);
		assertFalse(gate.isFinishing());
		assertEquals(0, gate.findViewById(R.id.fab_recheck).getVisibility());
	}

	@Test
	public void WelcomeLinkOpensQuickStartGuideFromAssets() throws Exception
	{
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		WebView web = about.findViewById(R.id.webview);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Android.showQuickStartGuide()"));
		((AboutActivity.WebAppInterface) shadowOf(web).getJavascriptInterface("Android")).showQuickStartGuide();
		Intent guide = shadowOf(about).getNextStartedActivity();
		QuickStartActivity q = Robolectric.buildActivity(QuickStartActivity.class, guide).setup().get();
		assertEquals("file:///android_asset/quick_start_guide.html", shadowOf((WebView) q.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals(app.getString(R.string.quick_start_guide), q.getTitle());
		assertTrue(new String(app.getAssets().open("quick_start_guide.html").readAllBytes()).contains("<html"));
	}

	@Test
	public void MenuSendsFeedbackMailAndOpensStorePage()
	{
		MyActivity a = OpenMain();
		shadowOf(a).clickMenuItem(R.id.email_me);
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@flightlogger.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Feedback about IGCDroid", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		shadowOf(a).clickMenuItem(R.id.google_feedback);
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().endsWith("id=com.calvonor.igcdroid"));
	}

	@Test
	public void LogWritesEntriesAndRotatesPastOneMiB() throws Exception
	{
		File log = new File(Utils.StorageDirectory(), "Log.txt"), old = new File(Utils.StorageDirectory(), "Log.old.txt");
		LOG.i("first entry");
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("[Info ]:first entry\r\n"));
		Files.write(old.toPath(), "previous rotation".getBytes());
		// Grows the log to one byte past 1 MiB, so the next write rotates it: the old file is
		// replaced by the big log, and the current log is left below the limit or absent.
		try (RandomAccessFile f = new RandomAccessFile(log, "rw")) { f.setLength(1024 * 1024 + 1); }
		LOG.e("past the limit");
		assertTrue(old.length() > 1024 * 1024);
		assertFalse(log.exists() && log.length() > 1024 * 1024);
		// The first write after rotation recreates the current log.
		LOG.i("after rotation");
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("after rotation"));
	}

	@Test
	public void GeoidGivesSeaLevelElevationAtCheckPoint()
	{
		LLH p = new LLH();
		p._Lat = 38.6281550;
		// 269.779155 - 360 = -90.220845. The expected value is height minus the geoid height N:
		// 1000 - (-31.628) = 1031.628. The second point is 1000 - (-2.969) = 1002.969, with its
		// longitude given as above 180°.
		p._Long = 269.7791550 - 360;
		p._Height = 1000;
		assertEquals(1031.628, p.SeaLevelElevation(), 0.06);
		p._Lat = -14.6212170;
		p._Long = 305.0211140;
		assertEquals(1002.969, p.SeaLevelElevation(), 0.06);
	}

	@Test
	public void UpgradeMovesOldGliderKeysAndRecordOneFlight()
	{
		prefs.edit().putString("prefGliderID", "ZK-GOLD").putString("prefGliderType", "LS 4").putString("prefGliderContestID", "GD")
				.putBoolean("prefRecordOneFlight", true).apply();
		// Moves the single-glider keys into the glider set and turns prefRecordOneFlight true into
		// AutoSingle.
		app.DoAutoUpgrade();
		GliderSet gs = new GliderSet(app);
		assertEquals("ZK-GOLD", gs.CurrentGlider().ID);
		assertEquals("LS 4", gs.CurrentGlider().Type);
		assertEquals("GD", gs.CurrentGlider().ContestID);
		assertFalse(prefs.contains("prefGliderID") || prefs.contains("prefRecordOneFlight"));
		assertEquals("AutoSingle", prefs.getString("prefRecordStartStopMode", ""));
		// A second run with the flag false gives AutoMultiple. The glider set keeps one entry
		// because the first run removed prefGliderID.
		prefs.edit().putBoolean("prefRecordOneFlight", false).apply();
		app.DoAutoUpgrade();
		assertEquals("AutoMultiple", prefs.getString("prefRecordStartStopMode", ""));
		assertEquals(1, new GliderSet(app).Data.size());
	}
}
