/*
 * Robolectric tests that log a flight through GPSProcessor while local GlidePort, SkyLines and OGN
 * servers record what reaches them; the same B lines are then checked against each service's own
 * format. Prefs writes the pilot's settings and starts the processor, which must happen before Log
 * feeds it fixes. Await polls in real time until the sender threads have done their work. End
 * stops the processor, joins the GlidePort, SkyLines and OGN threads, and checks that GlidePort
 * received the whole IGC file. The remaining tests cover the packet and ID builders alone, and the
 * retry of GlidePort and OGN after failures.
 */
package com.calvonor.igcdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.calvonor.igcdroid.servers.GlidePortServer;
import com.calvonor.igcdroid.servers.OGNServer;
import com.calvonor.igcdroid.servers.SkyLinesServer;

import java.io.File;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Live tracking (GlidePort, SkyLines, OGN) while a flight is logged through GPSProcessor. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest
{
	/**
	 * KEY is the SkyLines tracking key that each fix must carry. T0 is the time of fix 0.
	 */
	static final long KEY = 0x1234ABCDL, T0 = 1714564800000L; // 2024-05-01 12:00:00 UTC
	static final String EMAIL = "Pilot@Example.com";
	GlidePortServer gp;
	SkyLinesServer sl;
	OGNServer ogn;
	GPSProcessor proc;

	@Before
	public void Reset()
	{
		// The origin is static, so it is cleared to keep one test's position from carrying into
		// the next.
		GPSPosition._Origin = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage
	}

	@After
	public void StopAll() throws Exception
	{
		// Each of these is null when the test did not start it.
		if (proc != null) proc.Stop();
		if (gp != null) gp.Stop();
		if (sl != null) sl.Stop();
		if (ogn != null) ogn.Stop();
	}

	/** The pilot's services and a current glider as the pilot screen stores them; manual start, every fix logged. */
	void Prefs(boolean glideport, boolean skylines, boolean ogn)
	{
		// prefOGNServer points at the test OGN server only when that server was started before
		// Prefs is called, as Fly does.
		PreferenceManager.getDefaultSharedPreferences(IGCDroidApplication.This).edit().putString("prefPilotEmail", EMAIL)
				.putBoolean("prefEnableGlideport", glideport).putLong("prefSkyLinesTrackingKey", KEY).putBoolean("prefEnableSkyLines", skylines)
				.putString("prefOGNID", "DD1234").putBoolean("prefEnableOGN", ogn).putString("prefOGNServer", this.ogn == null ? "" : this.ogn.Address())
				.putInt("Glider_size", 1).putString("Glider_0_Type", "ASK 21").putString("Glider_0_OGNID", "3E5A1B")
				.putString("prefRecordStartStopMode", "Manual").putString("prefTrackingInterval", "1s").commit();
		proc = new GPSProcessor(IGCDroidApplication.This);
		proc.Start();
	}

	/** Fix i as the GPS gives it, climbing north-east by the EGM96 check point 38.628155, -90.220845 (N = -31.628 m). */
	void Log(int i)
	{
		Location l = new Location("gps");
		// Each fix moves 4e-4° north and 3e-4° east, rises 9 m and comes one second later. For
		// example, fix 2 is at 38.62895, -90.22025, 618 m, time T0 + 2000 ms.
		l.setLatitude(38.62815 + i * 4e-4);
		l.setLongitude(-90.22085 + i * 3e-4);
		l.setAltitude(600 + 9 * i);
		l.setTime(T0 + 1000L * i);
		l.setSpeed(25);
		l.setBearing(20 + i);
		l.setAccuracy(4);
		proc.Store(new GPSPosition(l, null, 0), new TrackDetails());
	}

	static void Await(BooleanSupplier done) throws InterruptedException
	{
		// Eight real seconds at most, with a failed assertion saying "timed out".
		long end = System.currentTimeMillis() + 8000;
		while (!done.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static boolean Waiting(Thread t)
	{
		// A sender thread sleeping with a timeout counts as idle between sends. A null thread
		// means its service is off.
		return t == null || t.getState() == Thread.State.TIMED_WAITING;
	}

	String Track()
	{
		// Each test uploads one flight, so only the first track is read.
		return gp.Tracks.isEmpty() ? "" : gp.Tracks.values().iterator().next().toString();
	}

	/** Switches logging off as GPSLooperThread does; the threads send the rest (GlidePort: 1 KB or more, to stop in 1 s) and end. */
	String End() throws Exception
	{
		// Waits until the GlidePort and SkyLines threads are idle, so whatever they have been
		// given has gone out before logging stops.
		Await(() -> Waiting(proc._GPThread) && Waiting(proc._SLThread));
		// The file is taken before Stop.
		File igc = proc._IGCProcessor.ActiveIGCFile;
		proc.Stop();
		for (Thread t : new Thread[] { proc._GPThread, proc._SLThread, proc._OGNThread })
			if (t != null)
			{
				// Each sender must finish within five seconds of Stop.
				t.join(5000);
				assertFalse(t.isAlive());
			}
		String text = new String(Files.readAllBytes(igc.toPath()));
		if (proc._GPThread != null) assertEquals(text, Track());
		return text;
	}

	/** A flight of n fixes with all three services on. */
	String Fly(int n) throws Exception
	{
		gp = new GlidePortServer().Start();
		sl = new SkyLinesServer(KEY).Start();
		ogn = new OGNServer().Start();
		Prefs(true, true, true);
		for (int i = 0; i < n; i++)
		{
			Log(i);
			if (i == 2) // the first fixes queue while OGN logs in; the later ones carry what was sent
				Await(() -> !gp.PermanentIds.isEmpty() && Waiting(proc._GPThread) && ogn.Positions.size() == 3);
		}
		Await(() -> ogn.Positions.size() == n);
		return End();
	}

	/** {seconds of day, lat, lon, GNSS altitude} of each B line. */
	static List<double[]> BLines(String igc)
	{
		List<double[]> fixes = new ArrayList<>();
		for (String b : igc.split("\n"))
			if (b.startsWith("B"))
				fixes.add(new double[] { Integer.parseInt(b.substring(1, 3)) * 3600 + Integer.parseInt(b.substring(3, 5)) * 60 + Integer.parseInt(b.substring(5, 7)),
						(b.charAt(14) == 'S' ? -1 : 1) * (Integer.parseInt(b.substring(7, 9)) + Integer.parseInt(b.substring(9, 14)) / 60000.0),
						(b.charAt(23) == 'W' ? -1 : 1) * (Integer.parseInt(b.substring(15, 18)) + Integer.parseInt(b.substring(18, 23)) / 60000.0),
						Integer.parseInt(b.substring(30, 35)) });
		return fixes;
	}

	/** Opens the flight's details from the stored flights (as at the next start); checks the link row and its menu item. */
	static String Link(int row, int item)
	{
		// Runs the loader on the test thread, then idles the looper so that its results reach the
		// flight list.
		new IGCLoaderThread(IGCDroidApplication.This).run();
		shadowOf(Looper.getMainLooper()).idle();
		FlightDetailsActivity a = Robolectric.buildActivity(FlightDetailsActivity.class,
				new Intent(IGCDroidApplication.This, FlightDetailsActivity.class).putExtra("Flight", 0)).setup().get();
		String shown = null;
		for (int i = 0; i < a.adapter.getCount(); i++)
		{
			TextView t = a.adapter.getView(i, null, a.List).findViewById(row);
			// Rows without this view are skipped, and the last row that has it wins.
			if (t != null) shown = t.getText().toString();
		}
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(item).isVisible());
		assertTrue(shadowOf(a).clickMenuItem(item));
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The menu item must open the same link the row shows.
		assertEquals(shown, view.getDataString());
		return shown;
	}

	static boolean Luhn64(String id)
	{
		// A Luhn check in base 64 over a 16-character ID. Values at odd positions below 15 are
		// doubled, and each is summed as v/64 + v%64, so a 40 doubled to 80 adds 1 + 16 = 17. The
		// total must be a multiple of 64.
		String b64 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_";
		int sum = 0;
		for (int i = 0; i < id.length(); i++)
		{
			int v = b64.indexOf(id.charAt(i)) * (i % 2 == 1 && i < 15 ? 2 : 1);
			sum += v / 64 + v % 64;
		}
		return id.matches("[0-9A-Za-z_-]{16}") && sum % 64 == 0;
	}

	@Test
	public void GlidePortGetsTheIGCFileAndTheFlightLinksItsTrack() throws Exception
	{
		// GlidePort is reached over plain HTTP, so the app must allow cleartext traffic.
		assertTrue((IGCDroidApplication.This.getApplicationInfo().flags & ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0); // plain HTTP
		String igc = Fly(32);
		String track = gp.Tracks.keySet().iterator().next(), dev = gp.TrackDevice.get(track);
		assertEquals(igc, Track());
		assertEquals(GlidePortThread.DevID(EMAIL), dev);
		assertEquals(EMAIL, gp.Devices.get(dev).get("uname"));
		assertTrue(Luhn64(track));
		assertTrue(igc.contains("\nLPLT::SND\n"));
		assertEquals("http://glideport.aero/map?p=Track:" + gp.PermanentIds.get(track), Link(FlightDetailsActivity.GLIDEPORT_LINK, R.id.glideport));
	}

	@Test
	public void SkyLinesGetsEachBLineAsAFix() throws Exception
	{
		List<double[]> b = BLines(Fly(32));
		assertEquals(32, b.size());
		assertEquals(b.size(), sl.Fixes.size());
		assertTrue(sl.Rejected.isEmpty());
		for (int i = 0; i < b.size(); i++)
		{
			SkyLinesServer.Fix f = sl.Fixes.get(i);
			assertEquals(KEY, f.Key);
			assertEquals(b.get(i)[0] * 1000, f.TimeMs, 0);
			assertEquals(b.get(i)[1], f.Lat, 1e-6);
			assertEquals(b.get(i)[2], f.Lon, 1e-6);
			// SkyLines altitude is GNSS height plus 31.628 m. The 0.7 m slack covers the whole
			// metres of the IGC line and the small change in geoid height along the path.
			assertEquals(b.get(i)[3] + 31.628, f.Altitude, 0.7); // above sea level (geoid N = -31.628 m)
		}
		assertEquals("https://www.skylines.aero/tracking", Link(FlightDetailsActivity.SKYLINES_LINK, R.id.skylines));
	}

	@Test
	public void OGNGetsTheLoginAndAPositionPerFixAtSeaLevelAltitude() throws Exception
	{
		List<double[]> b = BLines(Fly(32));
		assertEquals(List.of("user IGCDroid pass 25322 vers IGCDroid 1.86"), ogn.Logins);
		assertEquals(b.size(), ogn.Positions.size());
		for (int i = 0; i < b.size(); i++)
		{
			OGNServer.Position p = ogn.Positions.get(i);
			assertEquals("ICA3E5A1B", p.Call);
			assertEquals(b.get(i)[0], p.Seconds, 0);
			assertEquals(b.get(i)[1], p.Lat, 2e-5);
			assertEquals(b.get(i)[2], p.Lon, 2e-5);
			// 3.2808399 feet per metre.
			assertEquals((b.get(i)[3] + 31.628) * 3.2808399, p.AltFeet, 1.2);
		}
		assertTrue(Link(FlightDetailsActivity.OGN_LINK, R.id.ogn).startsWith("https://glideandseek.com/?viewport=38.6"));
	}

	@Test
	public void BLineBecomesASkyLinesFixPacket()
	{
		// "123456789" is the usual CRC check input, and 0x31C3 is its CRC-16/XMODEM check value.
		assertEquals(0x31C3, SkyLineDataPacketHelper.CRC16("123456789".getBytes()));
		SkyLineDataPacketHelper h = new SkyLineDataPacketHelper();
		h.SLTrackingKey = KEY;
		h.serverAddress = new InetSocketAddress(InetAddress.getLoopbackAddress(), 5597);
		DatagramPacket p = h.BRecordToPacket("B0102032337047S13352483EA0010000552"); // EGM96 check point, N = 15.871 m
		ByteBuffer b = ByteBuffer.wrap(p.getData());
		assertEquals(48, p.getLength());
		assertEquals(h.serverAddress, p.getSocketAddress());
		assertEquals(0x5df4b67b, b.getInt(0));
		assertEquals(3, b.getShort(6));
		assertEquals(KEY, b.getLong(8));
		assertEquals(0x11, b.getInt(16));
		// 01:02:03 = 3723000 ms. The next lines hold latitude -23.61745 and longitude 133.874717
		// in millionths of a degree, then altitude 552 - 15.871 ≈ 536 m.
		assertEquals(3723000, b.getInt(20));
		assertEquals(-23617450, b.getInt(24));
		assertEquals(133874717, b.getInt(28));
		assertEquals(536, b.getShort(42));
		// The CRC is computed with its own field (bytes 4–5) set to zero.
		byte[] zeroed = p.getData().clone();
		zeroed[4] = zeroed[5] = 0;
		assertEquals(SkyLineDataPacketHelper.CRC16(zeroed), b.getShort(4) & 0xffff);
	}

	@Test
	public void FixBecomesAnAPRSPositionLine()
	{
		GPSPosition p = new GPSPosition();
		p.llh = new LLH();
		p.llh._Lat = -14.621217; // EGM96 check point, N = -2.969 m
		p.llh._Long = -54.978886;
		p.llh._Height = 1000;
		p._Time = T0 + 3723000;
		p._kph = 100;
		OGNDataPacketHelper h = new OGNDataPacketHelper();
		h.ICAOHexCode = "3E5A1B";
		// T0 + 1 h 02 m 03 s gives 130203h. Latitude 0.621217° = 37.273' prints as 37.27, with the
		// third decimal in !W33!, as does longitude 58.733'. 100 km/h ≈ 54.0 kn prints as 053.
		// 1002.969 m ≈ 3290.6 ft prints as 003290.
		assertEquals("ICA3E5A1B>APRS,qAS,IGCDroid:/130203h1437.27S/05458.73W'360/053/A=003290 !W33! id053E5A1B +000fpm +0.0rot 0.0dB 0e +0.0kHz gps2x3",
				h.PositionToPacket(p));
	}

	@Test
	public void APRSPassCodeHashesTheCallSign()
	{
		assertEquals(13023, OGNDataPacketHelper.APRS_CallPass("N0CALL"));
		// The passcode ignores letter case and the "-7" suffix.
		assertEquals(13023, OGNDataPacketHelper.APRS_CallPass("n0call-7"));
		assertEquals("user IGCDroid pass 25322 vers IGCDroid 1.86", new OGNDataPacketHelper().LoginMsg());
	}

	@Test
	public void GlidePortDeviceIdCarriesItsCheckCharacterAndFollowsTheEmail()
	{
		String id = GlidePortThread.DevID(EMAIL);
		assertTrue(id, Luhn64(id));
		assertTrue(Luhn64(GlidePortThread.DevID("other@example.org")));
		// The device ID ignores the case of the email.
		assertEquals(id, GlidePortThread.DevID(EMAIL.toLowerCase()));
		assertNotEquals(id, GlidePortThread.DevID("other@example.org"));
	}

	@Test
	public void GlidePortKeepsWhatItCouldNotSendForTheNextTry() throws Exception
	{
		Prefs(true, false, false);
		Log(0);
		// No GlidePort server is running yet, so the first send fails and the thread goes back to
		// waiting.
		Await(() -> Waiting(proc._GPThread)); // the server is down: the first try failed
		gp = new GlidePortServer().Start();
		Await(() -> !gp.Tracks.isEmpty());
		// Once the server is up, everything kept from the failed try arrives as the whole file so
		// far.
		assertEquals(new String(Files.readAllBytes(proc._IGCProcessor.ActiveIGCFile.toPath())), Track());
		for (int i = 1; i < 32; i++)
			Log(i);
		End();
	}

	@Test
	public void OGNLogsInAgainWhenTheNetworkReturnsAndSendsTheFixesThatWaited() throws Exception
	{
		ogn = new OGNServer().Start();
		Prefs(false, false, true);
		Log(0);
		Await(() -> ogn.Positions.size() == 1 && Waiting(proc._OGNThread));
		ShadowConnectivityManager cm = shadowOf(IGCDroidApplication.This.getSystemService(ConnectivityManager.class));
		NetworkInfo net = IGCDroidApplication.This.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		// With no active network, OGN logs "bad IP". Fixes 2 and 3 wait until the network is
		// restored, and then all five go out after a second login.
		cm.setActiveNetworkInfo(null);
		Log(1);
		Await(() -> ShadowLog.getLogsForTag("IGCDroid").stream().anyMatch(l -> l.msg.startsWith("OGN: bad IP")));
		Log(2);
		Log(3);
		cm.setActiveNetworkInfo(net);
		Log(4);
		Await(() -> ogn.Positions.size() == 5);
		assertEquals(2, ogn.Logins.size());
		assertTrue(ogn.Rejected.isEmpty());
		for (int i = 0; i < 5; i++)
			assertEquals(43200 + i, ogn.Positions.get(i).Seconds);
		// a dead link: the write after the peer's reset fails, and that fix goes out after a new login
		ogn.DropClients();
		int n = 5;
		// One fix every 300 ms, up to fix 29, until a third login shows that the broken link was
		// noticed.
		while (ogn.Logins.size() < 3)
		{
			assertTrue(n < 30);
			Log(n++);
			Thread.sleep(300);
		}
		int last = 43200 + n - 1;
		Await(() -> ogn.Positions.get(ogn.Positions.size() - 1).Seconds == last);
		assertTrue(ogn.Positions.size() >= n - 1); // at most the fix written before the reset is lost
		End();
	}
}
