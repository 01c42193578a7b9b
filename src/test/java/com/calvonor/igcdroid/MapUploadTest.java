package com.calvonor.igcdroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvonor.igcdroid.servers.WeGlideServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The flight map and the WeGlide upload, from the flight details menu. */
@RunWith(RobolectricTestRunner.class)
public class MapUploadTest
{
	// a flight as IGCProcessor writes it: SND after the 2nd and 4th fix, release at the fix after CIR (200 m)
	static final String IGC = "AXLKTES\nHFDTEDD0624\nHFPLTPILOT:Test Pilot\nI00\nLPLT::STA \nB1200005130000N00010000WA0010000100\n"
			+ "LPLT::\nB1201005130600N00010600WA0015000150\nLPLT::SND\nLPLT::CIR \nB1202005131200N00011200WA0020000200\n"
			+ "B1203005131800N00011800WA0025000250\nLPLT::SND\nB1204005132400N00012400WA0018000180\n";
	static final String OLD = "2024-06-15-XLK-TES-01.IGC", NEW = "2024-06-16-XLK-TES-01.IGC";
	WeGlideServer server;
	Intent login;

	@Before
	public void SetUp() throws Exception
	{
		WeGlideConstants.AccessToken = WeGlideConstants.RefreshToken = "";
		for (String name : new String[] { OLD, NEW })
		{
			File igc = new File(Utils.FlightsDirectory(), name);
			Files.write(igc.toPath(), IGC.replace("DD", name.substring(8, 10)).getBytes(StandardCharsets.US_ASCII));
			Flight f = new Flight();
			new IGCLoader().LoadIGCFile(igc, f, null, null, null);
			Utils.SaveFlightJson(IGCDroidApplication.This, f);
		}
		server = new WeGlideServer(WeGlideConstants.ClientID(), WeGlideConstants.ClientSecret(), WeGlideConstants.redirectURL()).Start();
	}

	@After
	public void TearDown()
	{
		server.Stop();
		WeGlideConstants.AccessToken = WeGlideConstants.RefreshToken = "";
	}

	static void Until(BooleanSupplier done) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20))
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Starts the app with the two stored flights and taps a flight row (1 newest) as the user does. */
	static FlightDetailsActivity Open(int row) throws InterruptedException
	{
		MyActivity main = StartApp.FirstStart();
		Until(() -> IGCDroidApplication.This._FlightHistory.size() == 2);
		ListView list = main.findViewById(R.id.flight_list);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
		Intent tap = shadowOf(main).getNextStartedActivity();
		assertEquals(FlightDetailsActivity.class.getName(), tap.getComponent().getClassName());
		FlightDetailsActivity d = Robolectric.buildActivity(FlightDetailsActivity.class, tap).setup().get();
		assertEquals(row == 1 ? NEW : OLD, d._Flight.Stats.IGCFileName);
		return d;
	}

	static String Row(FlightDetailsActivity d, int id)
	{
		for (View v : d.adapter.Views)
			if (v.findViewById(id) != null)
				return ((TextView) v.findViewById(id)).getText().toString();
		return null;
	}

	WeGlideOAuthLoginActivity Login(FlightDetailsActivity d)
	{
		shadowOf(d).clickMenuItem(R.id.weglide_upload);
		login = shadowOf(d).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(WeGlideOAuthLoginActivity.class, login).setup().get();
	}

	static WebView Web(Activity a)
	{
		return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** What the WebView does when a page sends it to url: asks its client first. */
	static void Redirect(Activity a, String url)
	{
		WebView web = Web(a);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest()
		{
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return true; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Map.of(); }
		}));
	}

	/** Waits for the sign-in to end, hands its result back to the details and lets the upload run. */
	int Finish(FlightDetailsActivity d, Activity a) throws InterruptedException
	{
		Until(a::isFinishing);
		int result = shadowOf(a).getResultCode();
		shadowOf(d).receiveResult(login, result, null);
		if (d.Worker != null)
			d.Worker.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	@Test
	public void MapShowsTrackSentMarkersAndRelease() throws Exception
	{
		FlightDetailsActivity d = Open(1);
		shadowOf(d).clickMenuItem(R.id.google_map);
		FlightMap m = Robolectric.buildActivity(FlightMap.class, shadowOf(d).getNextStartedActivity()).setup().get();
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) m.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> map[0] = g);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, map[0].getPolylines().size());
		List<LatLng> track = map[0].getPolylines().get(0).getPoints();
		assertEquals(5, track.size());
		assertEquals(51.5, track.get(0).latitude, 1e-9);
		assertEquals(-1 / 6.0, track.get(0).longitude, 1e-9);
		assertEquals(51 + 32.4 / 60, track.get(4).latitude, 1e-9);
		assertSame(track.get(0), map[0].getCameraPosition().target);
		List<MarkerOptions> marks = map[0].getMarkers();
		assertEquals(3, marks.size());
		assertSame(track.get(1), marks.get(0).getPosition());
		assertSame(track.get(3), marks.get(1).getPosition());
		assertEquals("Release (656 ft)", marks.get(2).getTitle());
		assertEquals(track.get(2).latitude, marks.get(2).getPosition().latitude, 1e-9);
		assertEquals(track.get(2).longitude, marks.get(2).getPosition().longitude, 1e-9);
	}

	@Test
	public void UploadSignsInStoresIdAndShowsLink() throws Exception
	{
		FlightDetailsActivity d = Open(2);
		assertNull(Row(d, FlightDetailsActivity.WEGLIDE_LINK));
		WeGlideOAuthLoginActivity a = Login(d);
		// the sign-in page, as the WebView would load it, signs the pilot in and redirects
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(Web(a)).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		Redirect(a, page.getHeaderField("Location"));
		assertEquals(Activity.RESULT_OK, Finish(d, a));
		int id = Utils.LoadFlightJson(OLD).Stats.WeGlideFlightID;
		assertEquals(Set.of(id), server.Flights.keySet());
		assertArrayEquals(Files.readAllBytes(new File(Utils.FlightsDirectory(), OLD).toPath()), server.Flights.get(id).Data);
		assertEquals(OLD, server.Flights.get(id).FileName);
		assertEquals(-1, Utils.LoadFlightJson(NEW).Stats.WeGlideFlightID);
		assertEquals(200, (int) Utils.LoadFlightJson(OLD).Stats.Release._Height);
		FlightDetailsActivity again = Robolectric.buildActivity(FlightDetailsActivity.class, d.getIntent()).setup().get();
		assertEquals("https://www.weglide.org/flight/" + id, Row(again, FlightDetailsActivity.WEGLIDE_LINK));
	}

	@Test
	public void HeldRefreshTokenRenewsWithoutSignInPage() throws Exception
	{
		server.RefreshTokens.add("held");
		WeGlideConstants.RefreshToken = "held";
		WeGlideOAuthLoginActivity a = Robolectric.buildActivity(WeGlideOAuthLoginActivity.class).setup().get();
		Until(a::isFinishing);
		assertNull(Web(a));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(server.AccessTokens.contains(WeGlideConstants.AccessToken));
		assertTrue(server.RefreshTokens.contains(WeGlideConstants.RefreshToken));
		assertFalse(server.RefreshTokens.contains("held"));
	}

	@Test
	public void RefusedCodeCancelsSignInAndUpload() throws Exception
	{
		FlightDetailsActivity d = Open(2);
		WeGlideOAuthLoginActivity a = Login(d);
		Redirect(a, WeGlideConstants.redirectURL() + "?code=forged");
		assertEquals(Activity.RESULT_CANCELED, Finish(d, a));
		assertEquals("", WeGlideConstants.AccessToken);
		assertEquals("", WeGlideConstants.RefreshToken);
		assertNull(d.Worker);
	}

	@Test
	public void RefusedRefreshAndUploadStoreNoId() throws Exception
	{
		WeGlideConstants.RefreshToken = "revoked";
		WeGlideConstants.AccessToken = "expired";
		FlightDetailsActivity d = Open(2);
		Finish(d, Login(d));
		assertEquals("revoked", WeGlideConstants.RefreshToken);
		assertEquals("expired", WeGlideConstants.AccessToken);
		assertNotNull(d.Worker);
		assertEquals(-1, d.Worker.FlightID);
		assertTrue(server.Flights.isEmpty());
		assertEquals(-1, d._Flight.Stats.WeGlideFlightID);
		assertEquals(-1, Utils.LoadFlightJson(OLD).Stats.WeGlideFlightID);
	}

	@Test
	public void MultipartBodyFieldsFileAndBoundary() throws Exception
	{
		String[] got = new String[3];
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.createContext("/", x -> {
			got[0] = x.getRequestHeaders().getFirst("Content-Type");
			got[1] = x.getRequestHeaders().getFirst("Authorization");
			got[2] = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			byte[] r = "{\"a\":1}\n[2]".getBytes();
			x.sendResponseHeaders(got[1] == null ? 401 : 201, r.length);
			x.getResponseBody().write(r);
			x.close();
		});
		s.start();
		try
		{
			File f = new File(Utils.FlightsDirectory(), "body.IGC");
			Files.write(f.toPath(), new byte[] { 'A', (byte) 0xB0, '\r', '\n', 0 });
			String url = "http://127.0.0.1:" + s.getAddress().getPort() + "/up";
			MultipartUtility m = new MultipartUtility(url, "UTF-8");
			m.addHeaderField("Authorization", "Bearer t");
			m.BeginForm();
			m.addFormField("grant_type", "caf\u00e9");
			m.addFilePart("file", f);
			assertEquals(List.of("{\"a\":1}", "[2]"), m.finish());
			assertEquals(201, m.Status);
			assertTrue(got[0].startsWith("multipart/form-data; boundary="));
			String b = "--" + got[0].substring(30);
			assertEquals(b + "\r\nContent-Disposition: form-data; name=\"grant_type\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\ncaf\u00c3\u00a9\r\n"
					+ b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"body.IGC\"\r\nContent-Type: application/octet-stream\r\n\r\n"
					+ "A\u00b0\r\n\u0000\r\n" + b + "--\r\n", got[2]);
			// a refused request: the status and the error body's lines, no exception
			m = new MultipartUtility(url, "UTF-8");
			m.BeginForm();
			assertEquals(List.of("{\"a\":1}", "[2]"), m.finish());
			assertEquals(401, m.Status);
		}
		finally
		{
			s.stop(0);
		}
	}
}
