/*
 * Tests the email notifications end to end under Robolectric, with GreenMail on localhost acting
 * as the mail server, and also tests the screens that edit email rules. Setup puts the shared
 * state back to a known start: the send queue is emptied and EmailHelper's current server is set.
 * Helpers build rule sets from short specs, make GPS fixes along a line due north, wait for the
 * background sender, and read subjects and MIME parts back from the messages received. Each test
 * moves the shadow clock and the fix times separately, because delays and intervals are checked
 * against different clocks.
 */
package com.calvonor.igcdroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/** Email notifications and the email rules screen, with GreenMail as the SMTP server. */
@ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's SMTPS socket sets cipher suites Conscrypt refuses
@RunWith(RobolectricTestRunner.class)
public class EmailTest
{
	/**
	 * The exact subjects expected for the takeoff, progress and landing mails.
	 */
	static final String UP = "IGCDroid flight: John Doe has taken off", FLYING = "IGCDroid flight: John Doe still flying",
			DOWN = "IGCDroid flight: John Doe has Landed";
	GreenMail mail;
	IGCDroidApplication app;

	@Before
	public void Setup()
	{
		// The application instance the test runner created. It is the context for rules,
		// preferences and the GPS processor.
		app = IGCDroidApplication.This;
		// Mail left queued by an earlier test would otherwise be sent or counted here. The loop
		// that follows steps EmailHelper through its server list until the current one is port 587
		// on a host ending in ".nz", so every test starts from the same server.
		EmailSender.ClearQueue();
		while (EmailHelper.port() != 587 || !EmailHelper.host().endsWith(".nz")) EmailHelper.NextConnectionToTry();
	}

	@After
	public void TearDown()
	{
		// mail stays null in tests that never call Serve.
		if (mail != null) mail.stop();
		EmailSender.ClearQueue();
		System.clearProperty("greenmail.tls.keystore.file");
	}

	void Serve(int... ports)
	{
		System.setProperty("greenmail.tls.keystore.file", "stubs/tls.p12");
		System.setProperty("greenmail.tls.keystore.password", "changeit");
		ServerSetup[] s = new ServerSetup[ports.length];
		// One GreenMail listener is created per port: 465 gets SMTPS, which is TLS from connect,
		// and any other port gets plain SMTP.
		for (int i = 0; i < ports.length; i++) s[i] = new ServerSetup(ports[i], "127.0.0.1", ports[i] == 465 ? "smtps" : "smtp");
		// With authentication disabled, whatever login the app sends is not checked.
		mail = new GreenMail(s).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mail.start();
	}

	void Rules(String... spec)
	{
		NotifyRuleSet rs = new NotifyRuleSet(app);
		rs.Data.clear();
		for (String s : spec)
		{
			NotifyRule r = new NotifyRule();
			String[] p = (s + " ").split(":");
			r.eMailAddress = p[0];
			r.MasterOnOff = !p[1].contains("-");
			r.Takeoff = p[1].contains("T");
			r.Progress = p[1].contains("P");
			r.Landing = p[1].contains("L");
			r.IGCFile = p[1].contains("I");
			rs.Data.add(r);
		}
		// The rules are written to the preferences, where later NotifyRuleSet instances and the
		// app read them.
		rs.PutPreferences(app);
	}

	static GPSPosition Pos(double km, long sec, boolean flying)
	{
		Location l = new Location("gps");
		// One degree of latitude is taken as 111.2 km, so Pos(1, ...) lies at -43.5 + 1/111.2 ≈
		// -43.4910, the value the takeoff mail is checked for.
		l.setLatitude(-43.5 + km / 111.2);
		l.setLongitude(172);
		l.setAltitude(500);
		l.setSpeed(flying ? 25 : 0);
		l.setTime(1700000000000L + sec * 1000);
		GPSPosition p = new GPSPosition(l, null, 0);
		// The flight state is forced directly, so each test decides which fixes count as airborne.
		p._InFlight = flying;
		return p;
	}

	static void Wait(java.util.function.BooleanSupplier done) throws InterruptedException
	{
		// Polls every 20 ms and fails after 500 checks, about ten seconds.
		for (int i = 0; !done.getAsBoolean(); i++, Thread.sleep(20))
			assertTrue("timed out", i < 500);
	}

	List<String> Sent() throws Exception
	{
		// Returns once the queue is empty, then lists the subjects in the order GreenMail received
		// them.
		Wait(() -> EmailSender.MailQueueSize() == 0);
		List<String> r = new ArrayList<>();
		for (MimeMessage m : mail.getReceivedMessages()) r.add(m.getSubject());
		return r;
	}

	static void AwaitRetry() throws InterruptedException
	{
		// Waits until some EmailSender thread is in a timed wait, which these tests read as the
		// pause before a retry after a failed send.
		Wait(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof EmailSender && t.getState() == Thread.State.TIMED_WAITING));
	}

	static String Line(MyActivity main)
	{
		// Running a second of main looper tasks lets the screen's periodic status update post its
		// text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		String s = StartApp.Screen(main);
		// The text after the 14-character label "Notification: " is the status line.
		return s.substring(s.indexOf("Notification: ") + 14);
	}

	/**
	 * A fake contacts provider. Any query that is not for emails returns one contact with id 7. An
	 * email query returns one address only when its selection starts with contact_id and its first
	 * argument is "7", and an empty cursor otherwise.
	 */
	public static class Contacts extends ContentProvider
	{
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] proj, String sel, String[] args, String order)
		{
			if (u.getPath().contains("emails"))
			{
				MatrixCursor c = new MatrixCursor(new String[] { "data1" });
				if (sel.startsWith("contact_id") && args[0].equals("7")) c.addRow(new Object[] { "ann@glide.example" });
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name" });
			c.addRow(new Object[] { 7L, "Ann Pilot" });
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	static ActivityController<EmailRuleActivity> Open(ActivityController<EmailSettingsActivity> sc, int row)
	{
		// The list's rows must be bound before a view can be taken from the adapter.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = sc.get().findViewById(R.id.list);
		View v = list.getAdapter().getView(row, null, list);
		// A row whose view tag is negative is opened by an item click on the list, and any other
		// row by clicking its view. Either way EmailRuleActivity must be started.
		if ((Integer) v.getTag() < 0) list.performItemClick(v, row, row);
		else v.performClick();
		// The settings activity is paused and stopped as if the user had left it, and the started
		// intent becomes a new controller.
		sc.pause().stop();
		return Robolectric.buildActivity(EmailRuleActivity.class, shadowOf(sc.get()).getNextStartedActivity()).setup();
	}

	static EmailDialog Dialog(ActivityController<EmailRuleActivity> rc)
	{
		EmailRulePrefFragment f = (EmailRulePrefFragment) rc.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
		f.findPreference("contact").performClick();
		// Idling lets the dialog fragment's transaction commit, so the fragment can then be found
		// by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		return (EmailDialog) f.getParentFragmentManager().findFragmentByTag("emaildialog");
	}

	static String Rows(ActivityController<EmailSettingsActivity> sc)
	{
		// Restarting and resuming reloads the list as it would be on return from a rule screen.
		sc.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = sc.get().findViewById(R.id.list);
		StringBuilder s = new StringBuilder();
		// The first and last adapter rows are left out. Each remaining row adds "title: summary;".
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++)
		{
			View v = list.getAdapter().getView(i, null, list);
			s.append(((TextView) v.findViewById(R.id.title)).getText()).append(": ").append(((TextView) v.findViewById(R.id.summary)).getText()).append(";");
		}
		return s.toString();
	}

	/** A typed rule and a contact's rule added, listed, switched off and on, one deleted. */
	@Test
	public void RulesScreen()
	{
		MyActivity main = StartApp.FirstStart();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		ActivityController<EmailSettingsActivity> sc = Robolectric.buildActivity(EmailSettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();

		// With no rules stored, opening row 1 leads to a new rule. The typed address is confirmed
		// with OK, and the row shows that the new rule ticks takeoff and landing.
		ActivityController<EmailRuleActivity> rc = Open(sc, 1);
		EmailDialog d = Dialog(rc);
		d.Email.setText("bob@club.example");
		((AlertDialog) d.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		rc.pause().stop().destroy();
		assertEquals("bob@club.example: Takeoff, Landing;", Rows(sc));

		// Registers the fake provider, grants read access and gives ACTION_PICK on contacts a
		// resolving activity, so the add-contact button can start a pick.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		ResolveInfo picker = new ResolveInfo();
		picker.activityInfo = new ActivityInfo();
		picker.activityInfo.packageName = "com.android.contacts";
		picker.activityInfo.name = "Picker";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), picker);
		rc = Open(sc, 2);
		d = Dialog(rc);
		d.dialogView.findViewById(R.id.add_contact).performClick();
		Intent pick = shadowOf(rc.get()).getNextStartedActivityForResult().intent;
		// The picker result points at contact 7, and the fragment shows the contact's name from
		// the fake provider.
		shadowOf(rc.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		shadowOf(Looper.getMainLooper()).idle();
		EmailRulePrefFragment f = (EmailRulePrefFragment) rc.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertEquals("Ann Pilot", f.findPreference("contact").getSummary());
		((CheckBoxPreference) f.findPreference("Add__Progress")).performClick();
		// Up both finishes the rule screen and stores the ticked progress option, as the next row
		// text and the progress recipient list show.
		shadowOf(rc.get()).clickMenuItem(android.R.id.home);
		assertTrue(rc.get().isFinishing());
		rc.pause().stop().destroy();
		assertEquals("bob@club.example: Takeoff, Landing;Ann Pilot: Takeoff, Progress, Landing;", Rows(sc));
		assertArrayEquals(new String[] { "ann@glide.example" }, new NotifyRuleSet(app).EmailTo_Progress());

		ListView list = sc.get().findViewById(R.id.list);
		// Switching the first row off leaves only the contact's address among the takeoff
		// recipients. Switching it on again restores its summary.
		Switch onOff = list.getAdapter().getView(1, null, list).findViewById(R.id.on_off);
		onOff.performClick();
		assertEquals("bob@club.example: Off;Ann Pilot: Takeoff, Progress, Landing;", Rows(sc));
		assertArrayEquals(new String[] { "ann@glide.example" }, new NotifyRuleSet(app).EmailTo_Takeoff());
		onOff.performClick();
		assertEquals("bob@club.example: Takeoff, Landing;Ann Pilot: Takeoff, Progress, Landing;", Rows(sc));

		rc = Open(sc, 1);
		// The delete menu item removes the rule and closes its screen, leaving one stored rule.
		shadowOf(rc.get()).clickMenuItem(R.id.delete);
		assertTrue(rc.get().isFinishing());
		rc.pause().stop().destroy();
		assertEquals("Ann Pilot: Takeoff, Progress, Landing;", Rows(sc));
		assertEquals(1, new NotifyRuleSet(app).Data.size());
	}

	/** A logged flight mails takeoff, progress, landing and the IGC file to the rule's address. */
	@Test
	public void Sending() throws Exception
	{
		// Reports external storage as mounted, which is where the flight's IGC file is kept.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Rules("kim@club.example:TPLI");
		Serve(587, 465);
		GPSProcessor gp = new GPSProcessor(app);
		gp.Start();
		TrackDetails td = new TrackDetails();
		int s = 0;
		// Twelve ground fixes one second apart come first.
		for (; s < 12; s++) gp.Store(Pos(0, s, false), td);
		// 36 airborne fixes follow, 1.5 km and 60 s of fix time apart, with the clock moved 60 s
		// each time. The flight ends 54 km north, and the 35 minutes of fix time give one progress
		// mail.
		for (int i = 1; i <= 36; i++, s += 60)
		{
			gp.Store(Pos(i * 1.5, s, true), td);
			ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
		}
		for (int i = 0; i < 12; i++, s++) gp.Store(Pos(54, s, false), td);
		List<String> sent = Sent();
		MimeMessage[] m = mail.getReceivedMessages();
		// The fourth message carries the IGC file as its first part, and that file's name goes
		// into the expected subject.
		Part file = Parts(m[3]).getBodyPart(0);
		assertEquals(Arrays.asList(UP, FLYING, DOWN, "IGCDroid IGC: " + file.getFileName()), sent);
		for (MimeMessage x : m) assertEquals("kim@club.example", x.getAllRecipients()[0].toString());
		assertTrue(Text(m[0], 0).startsWith("Hello,\nThis email was automatically sent by the IGCDroid application to notify you that John Doe has taken off."));
		assertTrue(Text(m[2], 0).contains("(S)he is 35 miles from home."));
		String igc = Text(file);
		// The attachment must match the file stored in the flights folder byte for byte, and hold
		// A, B and G records.
		assertEquals(new String(Files.readAllBytes(new File(Utils.FlightsDirectory(), file.getFileName()).toPath())), igc);
		assertTrue(igc.startsWith("A") && igc.contains("\nB") && igc.contains("\nG"));
		assertTrue(Text(m[3], 1).startsWith("Hello,\nYour IGC file is attached"));
	}

	/** Each event goes to the switched-on rules with an address that tick it, in list order; none gives null. */
	@Test
	public void RulesPickRecipients()
	{
		// The rule marked "-" is off and the rule with an empty address is skipped. So takeoff
		// goes to a and d, progress to a, landing to b and d, and the IGC file to b.
		Rules("a@x.example:TP", "b@x.example:LI", "c@x.example:-TPLI", ":TPLI", "d@x.example:TL");
		NotifyRuleSet rs = new NotifyRuleSet(app);
		assertArrayEquals(new String[] { "a@x.example", "d@x.example" }, rs.EmailTo_Takeoff());
		assertArrayEquals(new String[] { "a@x.example" }, rs.EmailTo_Progress());
		assertArrayEquals(new String[] { "b@x.example", "d@x.example" }, rs.EmailTo_Landing());
		assertArrayEquals(new String[] { "b@x.example" }, rs.EmailTo_IGCFile());
		// With the master switch off, every list is null. A rule that ticks nothing also gives
		// null.
		rs.MasterSend = false;
		assertNull(rs.EmailTo_Takeoff());
		Rules("e@x.example:");
		assertNull(new NotifyRuleSet(app).EmailTo_Landing());
	}

	/** Takeoff mails a minute of clock after takeoff, from the start point; progress after more than 30 min of fix time. */
	@Test
	public void TakeoffDelayAndProgress() throws Exception
	{
		Rules("kim@club.example:TP");
		Serve(587);
		GPSProcessor gp = new GPSProcessor(app);
		gp.Start();
		gp.UnfilteredProcess(Pos(0, 0, false));
		gp.UnfilteredProcess(Pos(1, 1, true));
		// Fix time is already 1800 s, but only 59 s of clock have passed, so no takeoff mail is
		// sent yet.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
		gp.UnfilteredProcess(Pos(2, 1800, true));
		assertEquals(Arrays.asList(), Sent());
		// One more second makes the minute. The takeoff mail carries the position of the first
		// airborne fix, -43.4910 at km 1.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		gp.UnfilteredProcess(Pos(3, 1801, true));
		assertEquals(Arrays.asList(UP), Sent());
		assertTrue(Text(mail.getReceivedMessages()[0], 0).contains("loc:-43.4910+172.0000"));
		// Progress needs more than 1800 s of fix time: 1802 − 1 = 1801 sends one, 3602 − 1802 =
		// 1800 does not, and 3603 − 1802 = 1801 sends the second.
		gp.UnfilteredProcess(Pos(4, 1802, true));
		gp.UnfilteredProcess(Pos(5, 3602, true));
		gp.UnfilteredProcess(Pos(6, 3603, true));
		assertEquals(Arrays.asList(UP, FLYING, FLYING), Sent());
	}

	/** No landing mail without a takeoff mail; distance from home, "at home" under 500 m. */
	@Test
	public void LandingAfterTakeoffMail() throws Exception
	{
		Rules("kim@club.example:TL");
		Serve(587);
		GPSProcessor gp = new GPSProcessor(app);
		gp.Start();
		gp.UnfilteredProcess(Pos(0, 0, true));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
		// This landing comes only 30 s of clock after takeoff, so no takeoff mail has gone and
		// none is sent for landing either.
		gp.UnfilteredProcess(Pos(0, 30, false));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
		gp.UnfilteredProcess(Pos(0, 90, false));
		assertEquals(Arrays.asList(), Sent());
		gp.UnfilteredProcess(Pos(0, 100, true));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
		// After a full minute of clock the flight counts. The landing 0.49 km (490 m) from the
		// start falls under 500 m and is reported as at home.
		gp.UnfilteredProcess(Pos(0.49, 160, false));
		gp.UnfilteredProcess(Pos(0, 200, true));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
		gp.UnfilteredProcess(Pos(20, 260, true));
		// Stopping the processor while airborne 20 km north still gives a landing mail. 20 km is
		// about 12.4 miles, and the mail says 12.
		gp.Stop();
		assertEquals(Arrays.asList(UP, DOWN, UP, DOWN), Sent());
		MimeMessage[] m = mail.getReceivedMessages();
		assertTrue(Text(m[1], 0).contains("(S)he is at home."));
		assertTrue(Text(m[3], 0).contains("(S)he is 12 miles from home."));
	}

	/** With nothing on port 587 the mail goes out through the next server, SMTPS on 465, which stays current. */
	@Test
	public void ServerFallback() throws Exception
	{
		Email e = new Email();
		e.ToEmails = new String[] { "kim@club.example", "lee@club.example" };
		e.Subject = "Fallback";
		e.Body = "Body text";
		EmailHelper.PostEmail(app, e);
		// With no server listening, the send fails and the sender waits. Clearing the queue must
		// leave that same thread as the only sender.
		AwaitRetry(); // no server: the sender waits, and a cleared queue keeps it as the one sender
		EmailHelper.ClearQueue();
		Serve(465);
		EmailHelper.PostEmail(app, e);
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof EmailSender).count());
		// The mail has two recipients and two messages are received.
		assertEquals(Arrays.asList("Fallback", "Fallback"), Sent());
		assertEquals("notifier@mailer.example", mail.getReceivedMessages()[0].getFrom()[0].toString());
		assertEquals("Body text", Text(mail.getReceivedMessages()[1], 0));
		assertEquals(1, Parts(mail.getReceivedMessages()[1]).getCount()); // the body once
		// The SMTPS server on 465 that delivered the mail stays EmailHelper's current server for
		// later sends.
		assertEquals("mail.1stdomains.co.nz:465", EmailHelper.host() + ":" + EmailHelper.port());
	}

	/** A mail no server takes stays queued (main screen says so) and goes out first once one answers. */
	@Test
	public void QueueKeepsMailUntilSent() throws Exception
	{
		MyActivity main = StartApp.FirstStart();
		Rules("kim@club.example:T");
		GPSProcessor gp = new GPSProcessor(app);
		gp.Start();
		gp.UnfilteredProcess(Pos(0, 0, true));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
		gp.UnfilteredProcess(Pos(1, 60, true));
		AwaitRetry();
		// The takeoff mail has failed and is waiting, and the status line counts it.
		assertEquals("1 mail(s) waiting to be sent", Line(main));
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// A null active network makes Utils.IPIssuesDetected true, and the status line reports
		// that.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("No internet connection, mail waiting to be sent", Line(main));
		Serve(587);
		Email e = new Email();
		e.ToEmails = new String[] { "kim@club.example" };
		e.Subject = "Second";
		e.Body = "Body";
		EmailHelper.PostEmail(app, e);
		// The queued takeoff mail goes out ahead of the new one. Only the status line checks the
		// network, so sending still works.
		assertEquals(Arrays.asList(UP, "Second"), Sent());
		assertEquals("No internet connection", Line(main));
		shadowOf(cm).setActiveNetworkInfo(net);
		assertEquals("(none)", Line(main));
	}

	static MimeMultipart Parts(MimeMessage m) throws Exception
	{
		// The message's content is rebuilt as a multipart so its body parts can be read by index.
		return new MimeMultipart(m.getDataHandler().getDataSource());
	}

	static String Text(MimeMessage m, int part) throws Exception
	{
		return Text(Parts(m).getBodyPart(part));
	}

	static String Text(Part p) throws Exception
	{
		// CRLF line ends become LF, so the expected texts can be written with "\n".
		return new String(p.getInputStream().readAllBytes()).replace("\r\n", "\n");
	}
}
