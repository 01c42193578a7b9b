/*
 * Robolectric tests that drive the pilot screen, the glider details editor, the glider preference
 * screen and the status screen the way a user would: tapping list rows, typing into dialogs and
 * pressing OK, then checking row summaries, switches, the main title and stored preferences. Open
 * sets the shared fields main, fc and list, and the row and dialog helpers need it to run first.
 * Details parks the pilot screen in the background before building a glider screen, and Back tears
 * that screen down and resumes the pilot screen so its list reloads what was stored. The status
 * tests feed simulated fixes, satellites, a pressure sensor and an audio source, and StopStatus
 * releases them after each test.
 */
package com.calvonor.igcdroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PilotTest
{
	/**
	 * The main activity from the first start; its title, pilot name then current glider ID, is
	 * checked once the pilot screen has closed.
	 */
	MyActivity main;
	/**
	 * Controller of the pilot screen; Details, Back and the tests move it through pause, stop,
	 * restart and resume as navigation would.
	 */
	ActivityController<FlightActivity> fc;
	/**
	 * Row 1 is the name, 3 the e-mail, 4 the SkyLines key, 5 the OGN ID; gliders start at row 7
	 * and the last row is always the "Add_" slot.
	 */
	ListView list;

	/**
	 * Runs every task queued on the main looper, so dialog fragments are shown and list refreshes
	 * are done before anything is asserted.
	 */
	static void Idle() { shadowOf(Looper.getMainLooper()).idle(); }

	static SharedPreferences Prefs() { return PreferenceManager.getDefaultSharedPreferences(IGCDroidApplication.This); }

	void Open()
	{
		main = StartApp.FirstStart();
		shadowOf(main).clickMenuItem(R.id.flight);
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(FlightActivity.class.getName(), i.getComponent().getClassName());
		// setup takes the activity through create, start and resume.
		fc = Robolectric.buildActivity(FlightActivity.class, i).setup();
		Idle();
		list = fc.get().findViewById(R.id.list);
	}

	/**
	 * Builds a fresh view from the adapter with no view to recycle, so it reflects the adapter's
	 * current data; a view fetched earlier does not update.
	 */
	View Row(int pos) { return list.getAdapter().getView(pos, null, list); }

	String Summary(int pos) { return ((TextView) Row(pos).findViewById(R.id.summary)).getText().toString(); }

	Switch Switch(int pos) { return Row(pos).findViewById(R.id.on_off); }

	/**
	 * With a tag, returns the dialog of the DialogFragment shown under that tag; pass null when
	 * the tap starts an activity instead of opening a dialog.
	 */
	AlertDialog Tap(int pos, String tag)
	{
		list.performItemClick(Row(pos), pos, list.getAdapter().getItemId(pos));
		Idle();
		return tag == null ? null : (AlertDialog) ((DialogFragment) fc.get().getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	static void Ok(AlertDialog d)
	{
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Idle();
	}

	/**
	 * Types the text but does not confirm, so the caller chooses OK or cancel; the dialog is taken
	 * as the latest AlertDialog the shadow saw.
	 */
	static AlertDialog Edit(GliderDetailsActivity g, int row, String text)
	{
		g.findViewById(row).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((TextView) d.findViewById(R.id.edit)).setText(text);
		return d;
	}

	static String Text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	/**
	 * The Prefix extra names the preference slot being edited: "Add_" for a new glider, "Glider_N"
	 * for an existing one.
	 */
	ActivityController<GliderDetailsActivity> Details(int pos, String prefix)
	{
		Tap(pos, null);
		Intent i = shadowOf(fc.get()).getNextStartedActivity();
		assertEquals(prefix, i.getStringExtra("Prefix"));
		// Pauses and stops the pilot screen, as it would be while the details screen covers it.
		fc.pause().stop();
		return Robolectric.buildActivity(GliderDetailsActivity.class, i).setup();
	}

	/**
	 * Pressing Up, then destroying the child and resuming the pilot screen, makes the pilot list
	 * reload what the child stored; Idle lets that refresh run.
	 */
	void Back(ActivityController<? extends Activity> c)
	{
		shadowOf(c.get()).clickMenuItem(android.R.id.home);
		c.pause().stop().destroy();
		fc.restart().resume();
		Idle();
	}

	/** Main menu "flight": name, GlidePort account, SkyLines key, OGN ID with the hidden server field, Up back to the titled main screen. */
	@Test
	public void PilotScreen()
	{
		Open();
		AlertDialog d = Tap(1, "namedialog");
		((NameDialog) fc.get().getSupportFragmentManager().findFragmentByTag("namedialog")).Name.setText("Anna");
		Ok(d);
		assertEquals("Anna", Summary(1));

		// The e-mail switch stays hidden until an address is set, then shows switched on.
		assertEquals(View.INVISIBLE, Switch(3).getVisibility());
		d = Tap(3, "emaildialog");
		((TextView) d.findViewById(R.id.email)).setText("anna@mail.example");
		Ok(d);
		assertEquals("anna@mail.example", Summary(3));
		assertTrue(Switch(3).getVisibility() == View.VISIBLE && Switch(3).isChecked());

		d = Tap(4, "trackingid");
		((TextView) d.findViewById(R.id.trackingid)).setText("1a2b3c");
		Ok(d);
		// Lower-case input is shown upper case and stored as a long parsed from hex, here
		// 0x1A2B3C.
		assertEquals("1A2B3C", Summary(4));
		assertEquals(0x1A2B3CL, Prefs().getLong("prefSkyLinesTrackingKey", 0));

		d = Tap(5, "ognid");
		TextView id = d.findViewById(R.id.ognid);
		id.setText("3d12");
		// OK stays disabled for the four-digit "3d12" and is enabled for the six-digit "3d1234".
		assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		id.setText("3d1234");
		assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		View server = d.findViewById(R.id.ognserver);
		// Asserting before each click shows that the server field stays hidden for four taps on
		// the link and appears only after the fifth.
		for (int i = 0; i < 5; i++)
		{
			assertEquals(View.GONE, server.getVisibility());
			d.findViewById(R.id.ogn_ddb_link).performClick();
		}
		assertEquals(View.VISIBLE, server.getVisibility());
		((TextView) server).setText("localhost:14580");
		Ok(d);
		assertEquals("3D1234", Summary(5));
		assertEquals("localhost:14580", Prefs().getString("prefOGNServer", ""));
		assertTrue(Switch(5).isChecked());

		shadowOf(fc.get()).clickMenuItem(android.R.id.home);
		assertTrue(fc.get().isFinishing());
		fc.pause().stop().destroy();
		// No glider is current, so the title is the name followed by an empty glider ID.
		assertEquals("Anna, ", main.getTitle().toString());
	}

	/** Adds a glider through the details screen, edits it there and in the preference screen; ENL refused turns off. */
	@Test
	public void GliderEditors()
	{
		Open();
		// With no gliders the list has eight rows and row 7 is the add slot.
		assertEquals(8, list.getAdapter().getCount());
		ActivityController<GliderDetailsActivity> gc = Details(7, "Add_");
		GliderDetailsActivity g = gc.get();
		// The add slot offers no options menu, so there is no delete item; an existing glider gets
		// one with delete.
		assertFalse(g.onCreateOptionsMenu(new RoboMenu(g)));
		Ok(Edit(g, R.id.id, "D-1234"));
		AlertDialog d = Edit(g, R.id.type, "disc");
		ListAdapter types = ((AutoCompleteTextView) d.findViewById(R.id.edit)).getAdapter();
		// The type suggestions fill in asynchronously, so this idles for up to three seconds until
		// the three matches for "disc" are there.
		for (long end = System.currentTimeMillis() + 3000; types.getCount() != 3 && System.currentTimeMillis() < end; )
			Idle();
		assertEquals("Discus|Discus 2|Duo Discus", types.getItem(0) + "|" + types.getItem(1) + "|" + types.getItem(2));
		((TextView) d.findViewById(R.id.edit)).setText("Duo Discus");
		Ok(d);
		CheckBox enl = g.findViewById(R.id.enl_checkbox);
		enl.performClick();
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(g).getLastRequestedPermission().requestedPermissions[0]);
		g.onRequestPermissionsResult(42, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_DENIED });
		// A denied audio permission turns the ENL checkbox back off.
		assertFalse(enl.isChecked());
		g.findViewById(R.id.ognid).performClick();
		Idle();
		d = (AlertDialog) ((DialogFragment) g.getSupportFragmentManager().findFragmentByTag("ognid")).getDialog();
		((TextView) d.findViewById(R.id.ognid)).setText("dd4321");
		Ok(d);
		assertEquals("DD4321", Text(g, R.id.ognid_summary));
		Back(gc);
		// The new glider takes row 7 and the add slot moves down to row 8.
		assertEquals(9, list.getAdapter().getCount());
		assertEquals("D-1234", ((TextView) Row(7).findViewById(R.id.title)).getText().toString());
		assertEquals("Duo Discus", Summary(7));
		gc = Details(7, "Glider_0");
		assertEquals("D-1234 DD4321 false", Text(gc.get(), R.id.id_summary) + " " + Text(gc.get(), R.id.ognid_summary) + " " + ((CheckBox) gc.get().findViewById(R.id.enl_checkbox)).isChecked());
		RoboMenu menu = new RoboMenu(gc.get());
		assertTrue(gc.get().onCreateOptionsMenu(menu) && menu.findItem(R.id.delete) != null);
		Ok(Edit(gc.get(), R.id.contest_id, "XY"));
		Back(gc);
		// The glider row summary joins the type and the contest ID with "; ".
		assertEquals("Duo Discus; XY", Summary(7));

		fc.pause().stop();
		// Opens the preference screen for the same slot; its keys are the prefix plus "_" and the
		// field name, as in "Glider_0_OGNID".
		ActivityController<GliderActivity> pc = Robolectric.buildActivity(GliderActivity.class, new Intent(fc.get(), GliderActivity.class).putExtra("Prefix", "Glider_0")).setup();
		GliderPrefFragment f = pc.get().F;
		assertEquals("DD4321", f.findPreference("Glider_0_OGNID").getSummary());
		f.findPreference("Glider_0_Type").performClick();
		Idle();
		// The tag under which androidx preference fragments show their edit dialogs.
		androidx.appcompat.app.AlertDialog pd = (androidx.appcompat.app.AlertDialog) ((DialogFragment) f.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
		((TextView) pd.findViewById(android.R.id.edit)).setText("LS 4");
		pd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Idle();
		assertEquals("LS 4", f.findPreference("Glider_0_Type").getSummary());
		CheckBoxPreference enlPref = f.findPreference("Glider_0_UseENL");
		enlPref.performClick();
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(pc.get()).getLastRequestedPermission().requestedPermissions[0]);
		pc.get().onRequestPermissionsResult(42, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_DENIED });
		// The default true in getBoolean proves that the denial stored false rather than leaving
		// the key unset.
		assertFalse(enlPref.isChecked() || Prefs().getBoolean("Glider_0_UseENL", true));
		Back(pc);
		assertEquals("LS 4; XY", Summary(7));
	}

	/**
	 * Stores a glider set before Open: each glider's type is "T" plus its ID, and an empty ID is
	 * allowed so that dropping can be tested.
	 */
	static void Gliders(int current, String... ids)
	{
		GliderSet gs = new GliderSet(IGCDroidApplication.This);
		for (String id : ids)
		{
			GliderDefn g = new GliderDefn();
			g.ID = id;
			g.Type = "T" + id;
			gs.Data.add(g);
		}
		gs.CurrentGliderIndex = current;
		gs.PutPreferences(IGCDroidApplication.This);
	}

	/**
	 * Renders the glider rows, from row 7 up to but not including the add slot, as titles with "*"
	 * on the switched-on one, then the stored glider count; "A C* 2" means two gliders with C
	 * current.
	 */
	String Gliders()
	{
		StringBuilder s = new StringBuilder();
		for (int i = 7; i < list.getAdapter().getCount() - 1; i++)
			s.append(((TextView) Row(i).findViewById(R.id.title)).getText()).append(Switch(i).isChecked() ? "* " : " ");
		return s.append(Prefs().getInt("Glider_size", 0)).toString();
	}

	/** The "Add_" slot adds a glider only with an ID, once, after the others; a cancelled edit stores nothing. */
	@Test
	public void AddSlot()
	{
		Open();
		// Leaving the add slot without an ID adds nothing, so the count stays 0.
		Back(Details(7, "Add_"));
		assertEquals("0", Gliders());
		ActivityController<GliderDetailsActivity> gc = Details(7, "Add_");
		Ok(Edit(gc.get(), R.id.id, "A1"));
		// The cancelled contest ID is never stored.
		Edit(gc.get(), R.id.contest_id, "ZZ").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		gc.get().findViewById(R.id.ognid).performClick();
		Idle();
		gc.recreate(); // a rotation keeps the edit, and the OGN ID dialog
		Back(gc);
		fc.pause().resume();
		Idle();
		// The new glider becomes current, and the add slot's stored ID is cleared so the slot
		// starts empty next time.
		assertEquals("A1* 1", Gliders());
		assertEquals("", Summary(7));
		assertEquals("", Prefs().getString("Add__ID", "?"));
		// With one glider stored, the add slot is now row 8.
		gc = Details(8, "Add_");
		Ok(Edit(gc.get(), R.id.id, "B2"));
		Back(gc);
		assertEquals("A1* B2 2", Gliders());
	}

	/** Entries without an ID drop out and the rest close up, the current glider staying current; deleting from the menu drops the glider. */
	@Test
	public void DropGliders()
	{
		// Index 2 is "C"; the empty-ID entry at index 1 drops out on opening, C closes up to index
		// 1 and stays current.
		Gliders(2, "A", "", "C");
		Open();
		assertEquals("A C* 2", Gliders());
		assertEquals("C", Prefs().getString("Glider_1_ID", ""));
		ActivityController<GliderDetailsActivity> gc = Details(7, "Glider_0");
		// clickMenuItem returns true only if the activity handled the item.
		assertTrue(shadowOf(gc.get()).clickMenuItem(R.id.delete));
		assertTrue(gc.get().isFinishing());
		gc.pause().stop().destroy();
		fc.restart().resume();
		Idle();
		assertEquals("C* 1", Gliders());
		assertEquals("TC", Summary(7));
		fc.pause().stop();
		assertEquals("John Doe, C", main.getTitle().toString());
	}

	/** One switch on at a time, off leaves none current; the main title names the current glider. */
	@Test
	public void CurrentGliderSwitch()
	{
		Gliders(0, "A", "B");
		Open();
		assertEquals("A* B 2", Gliders());
		// Row 8 is glider B; switching it on switches A off.
		Switch(8).performClick();
		Idle();
		assertEquals("A B* 2", Gliders());
		fc.pause().stop();
		assertEquals("John Doe, B", main.getTitle().toString());
		assertEquals("TB", IGCDroidApplication.This.Current().Aircraft.GliderType);
		fc.restart().resume();
		Switch(8).performClick();
		Idle();
		assertEquals("A B 2", Gliders());
		// Switching off the current glider leaves none current, stored as index -1.
		assertEquals(-1, Prefs().getInt("Glider_CurrentIndex", 0));
		fc.pause().stop();
		assertEquals("John Doe, ", main.getTitle().toString());
	}

	/** A 64-bit key round-trips in hex, an empty key unsets it; OK only for empty or a 6-digit hex code, stored upper case. */
	@Test
	public void HexKeysAndICAOCodes()
	{
		// A six-digit hex code is trimmed and upper-cased; seven digits, a non-hex letter, an
		// inner space or empty input all give "".
		assertEquals("3D1234", Utils.ICAOHexCode(" 3d1234 "));
		for (String bad : new String[] { "3D12345", "G12345", "3D 123", "" })
			assertEquals(bad, "", Utils.ICAOHexCode(bad));
		// Text that is not hex parses as 0.
		assertEquals(0, Utils.FromHex("xyz"));
		// 0xFEDCBA9876543210 has its top bit set, so it is a negative long; the round trip checks
		// that the sign survives hex formatting and parsing.
		Prefs().edit().putLong("prefSkyLinesTrackingKey", 0xFEDCBA9876543210L).putBoolean("prefEnableSkyLines", true).commit();
		Open();
		assertEquals("FEDCBA9876543210", Summary(4));
		AlertDialog d = Tap(4, "trackingid");
		TextView key = d.findViewById(R.id.trackingid);
		assertEquals("FEDCBA9876543210", key.getText().toString());
		Ok(d);
		assertEquals(0xFEDCBA9876543210L, Prefs().getLong("prefSkyLinesTrackingKey", 0));
		d = Tap(4, "trackingid");
		((TextView) d.findViewById(R.id.trackingid)).setText("");
		Ok(d);
		// An empty key unsets it, hides the switch and turns SkyLines off.
		assertEquals("Tracking Key not set", Summary(4));
		assertFalse(Switch(4).getVisibility() == View.VISIBLE || Prefs().getBoolean("prefEnableSkyLines", true));

		d = Tap(5, "ognid");
		TextView id = d.findViewById(R.id.ognid);
		// Each string ends in a marker that is stripped before typing: "+" means OK must be
		// enabled, "-" disabled; "+" alone types empty text, and " ab12cd" is accepted despite its
		// leading space and stored trimmed as "AB12CD".
		for (String t : new String[] { "3D12345-", "ABCDEG-", "+", " ab12cd+" })
		{
			id.setText(t.substring(0, t.length() - 1));
			assertEquals(t, t.endsWith("+"), d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		}
		Ok(d);
		assertEquals("AB12CD", Summary(5));
		d = Tap(5, "ognid");
		assertEquals("AB12CD", ((TextView) d.findViewById(R.id.ognid)).getText().toString());
		((TextView) d.findViewById(R.id.ognid)).setText("");
		Ok(d);
		assertEquals("Glider ICAO hex code not set", Summary(5));
		assertFalse(Switch(5).getVisibility() == View.VISIBLE || Prefs().getBoolean("prefEnableOGN", true));
	}

	/**
	 * Set only by the status tests, so StopStatus can turn their listeners off; null otherwise.
	 */
	ActivityController<StatusActivity> sc;

	/**
	 * Runs after every test so that no listeners or fake audio source carry over into later tests.
	 */
	@After
	public void StopStatus()
	{
		if (sc != null)
			sc.get().ListenersOff();
		ShadowAudioRecord.clearSource();
	}

	/**
	 * Advances the looper 500 ms so the screen's refresh runs, then flattens the rows: a header
	 * row is its title alone, and a value row is "title=value", the value being the second child
	 * of the title's parent.
	 */
	String Status()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		ListView l = sc.get().findViewById(R.id.list);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
		{
			View row = l.getAdapter().getView(i, null, l);
			TextView v = row.findViewById(R.id.title);
			s.append(v.getText());
			if (v != row)
				s.append("=").append(((TextView) ((ViewGroup) v.getParent()).getChildAt(1)).getText());
			s.append("|");
		}
		return s.toString();
	}

	/**
	 * The same time feeds the wall clock and elapsed realtime (milliseconds times 1,000,000), so
	 * the gap between fixes is the same on both clocks.
	 */
	static Location Fix(long time, float accuracy)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(47.1);
		l.setLongitude(8.2);
		l.setTime(time);
		l.setElapsedRealtimeNanos(time * 1000000L);
		l.setAccuracy(accuracy);
		return l;
	}

	static ShadowLocationManager Gps() { return shadowOf((LocationManager) IGCDroidApplication.This.getSystemService(Context.LOCATION_SERVICE)); }

	/**
	 * A satellite counts as used in the fix only when used is true and its number is below 10;
	 * Sats(true, 5, 12, 7) marks 5 and 7 used, giving "Satellites in use=5,7".
	 */
	static GnssStatus Sats(boolean used, int... svids)
	{
		GnssStatus.Builder b = new GnssStatus.Builder();
		for (int sv : svids)
			b.addSatellite(GnssStatus.CONSTELLATION_GPS, sv, 30, 45, 90, true, true, used && sv < 10, false, 0, false, 0);
		return b.build();
	}

	/** Main menu "status": rows from the pilot, fixes, GNSS, barometer, ENL after the permission; five taps mail both logs. */
	@Test
	public void StatusScreen() throws Exception
	{
		StartApp.ClearFileProviderCache();
		main = StartApp.FirstStart();
		Prefs().edit().putString("prefPilotEmail", "anna@mail.example").commit();
		IGCDroidApplication.This.PreferencesToCurrent();
		shadowOf(main).clickMenuItem(R.id.status);
		Intent i = shadowOf(main).getNextStartedActivity();
		sc = Robolectric.buildActivity(StatusActivity.class, i).setup();
		StatusActivity a = sc.get();
		// The status shows the device ID masked: twelve "?" and then the characters from index 12
		// onward.
		String id = GlidePortThread.DevID("anna@mail.example").substring(12);
		assertEquals("Application|App version=1.86|GlidePort ID=gt:????????????" + id + "|GPS|Tracking status=No Position|Accuracy=?|Satellites in view=?|"
				+ "Sensors|Barometric correction=Not available|Engine noise level=click to start|", Status());
		Gps().simulateGnssStatus(Sats(true, 5, 12, 7));
		Gps().simulateLocation(Fix(100000, 30));
		Gps().simulateLocation(Fix(101000, 5));
		shadowOf((SensorManager) a.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
		// Accuracy 5 m is shown as 16 ft, since 5 / 0.3048 = 16.4.
		assertTrue(Status().contains("|Tracking status=High Accuracy|Accuracy=16 ft|Satellites in use=5,7|Sensors|Barometric correction=Available|"));
		// Five seconds with no new fix takes the status back to No Position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(Status().contains("status=No Position")); // fixes stopped coming

		// Feeds the audio reader a square wave alternating between +2505 and -2505, sleeping 2 ms
		// per read so the reading thread does not spin.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			public int readInShortArray(short[] b, int offset, int size, boolean blocking)
			{
				for (int k = 0; k < size; k++)
					b[offset + k] = (short) (k % 2 == 0 ? 2505 : -2505);
				SystemClock.sleep(2);
				return size;
			}
		});
		ListView l = a.findViewById(R.id.list);
		// Tapping the ENL row asks for the audio permission; granting it in the shadow and then
		// delivering the result lets the sensor start.
		l.performItemClick(null, a.ENLPosition, a.ENLPosition);
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(IGCDroidApplication.This).grantPermissions(Manifest.permission.RECORD_AUDIO);
		a.onRequestPermissionsResult(42, new String[] { Manifest.permission.RECORD_AUDIO }, new int[1]);
		String s = Status();
		// The noise level comes from a background reader, so this polls for up to five seconds.
		for (long end = System.currentTimeMillis() + 5000; !s.endsWith("=250|") && System.currentTimeMillis() < end; s = Status())
			Thread.sleep(20);
		assertTrue(s, s.endsWith("Engine noise level=250|"));

		while (shadowOf(a).getNextStartedActivity() != null) ;
		// A second, older log, so the mail must carry both files.
		File old = new File(Utils.StorageDirectory(), "Log.old.txt");
		Files.write(old.toPath(), "old log".getBytes());
		// Checking before each tap shows that the first four taps start nothing and only the fifth
		// starts the mail.
		for (int k = 0; k < 5; k++)
		{
			assertNull(shadowOf(a).getNextStartedActivity());
			l.performItemClick(null, a.AppVersionPosition, a.AppVersionPosition);
		}
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals("[content://com.calvonor.igcdroid.fileprovider/files/Log.txt, content://com.calvonor.igcdroid.fileprovider/files/Log.old.txt]", files.toString());
		for (int k = 0; k < 4; k++) // the count starts again: only every fifth tap mails
		{
			l.performItemClick(null, a.AppVersionPosition, a.AppVersionPosition);
			assertNull(shadowOf(a).getNextStartedActivity());
		}
		old.delete();
		sc.pause();
		// Pausing the status screen closes the ENL sensor.
		assertFalse(ENLSensor.IsOpen());
	}

	/** Tracking status from the gap between fixes, the accuracy, GNSS status and the GPS switch. */
	@Test
	public void StatusQuality()
	{
		shadowOf(IGCDroidApplication.This).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		sc = Robolectric.buildActivity(StatusActivity.class).setup();
		long t = 100000;
		Gps().simulateLocation(Fix(t, 8));
		// A single fix gives no gap to judge, so the status is still No Position while 8 m already
		// shows as 26 ft.
		assertTrue(Status().contains("=No Position|Accuracy=26 ft|"));
		Gps().simulateGnssStatus(Sats(false, 3, 4));
		// Each entry is "gap in ms, accuracy in m, expected status": with 1000 ms gaps, accuracy 8
		// and 20 are High and 21 or 0 are Low; gaps of 1999 stay High, 2000 to 4000 are Old
		// Position, 4001 is No Position, and the last entry shows recovery.
		String[] expect = { "1000 8 High Accuracy", "1000 20 High Accuracy", "1000 21 Low Accuracy", "1000 0 Low Accuracy",
				"1999 8 High Accuracy", "2000 8 Old Position", "4000 8 Old Position", "4001 8 No Position", "1000 8 High Accuracy" };
		for (String e : expect)
		{
			String[] p = e.split(" ", 3);
			Gps().simulateLocation(Fix(t += Long.parseLong(p[0]), Float.parseFloat(p[1])));
			assertTrue(e, Status().contains("|Tracking status=" + p[2] + "|"));
		}
		// The satellites were reported as not used, so they appear as in view only.
		assertTrue(Status().contains("|Satellites in view=3,4|"));
		Gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With the GPS provider off, the status says so and the accuracy and satellite rows go
		// back to "?".
		assertTrue(Status().contains("|Tracking status=Location (GPS) Off|Accuracy=?|Satellites in view=?|"));
	}
}
