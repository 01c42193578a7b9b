package com.calvonor.igcdroid;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.TypedValue;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Storage folders, the flight .json files, the geoid model and small helpers shared by the app.
 */
class Utils
{
	private static File m_StorageDir = null;	// Log.txt, Log.old.txt
	private static File m_FlightsDir = null;	// IGC files and their .json
	private static File m_ProgramDataDir = null;	// EGM96 grid copy
	private static EGM96 m_Geoid = null;
	private static final Pattern ICAO = Pattern.compile("^\\s*([0-9A-Fa-f]{6})\\s*$");
	// Dates keep their milliseconds, as flights are matched on StartTime.getTime()
	private static final Gson m_Gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

	/**
	 * Running average: each reading moves the value by factor of the difference. m_SampleCount
	 * counts the readings taken, not the starting value.
	 */
	static class LowPassFilter
	{
		double m_Value;
		double m_Factor;
		int m_SampleCount = 0;

		LowPassFilter (double first, double factor)
		{
			m_Value = first;
			m_Factor = factor;
		}

		double NewReading (double reading)
		{
			m_SampleCount++;
			m_Value += m_Factor * (reading - m_Value);
			return m_Value;
		}
	}

	static File StorageDirectory ()
	{
		return m_StorageDir;
	}

	static File FlightsDirectory ()
	{
		return m_FlightsDir;
	}

	static File ProgramDataDirectory ()
	{
		return m_ProgramDataDir;
	}

	static void PrepareIGCDroidDir (Context context)
	{
		m_StorageDir = context.getExternalFilesDir(null);
		m_FlightsDir = new File(m_StorageDir, "Flights");
		m_ProgramDataDir = new File(m_StorageDir, "ProgramData");
		m_FlightsDir.mkdirs();
		m_ProgramDataDir.mkdirs();
	}

	static void ScanFile (Context context, File file)
	{
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
	}

	static Uri ToUri (String uri)
	{
		return Uri.parse(uri);
	}

	static boolean IPIssuesDetected (Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info == null || !info.isConnected();
	}

	static float Pixels (Context context, float dp)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	static int getScreenWidth ()
	{
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	static int getScreenHeight ()
	{
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	static void CopyResourceFile (Context context, File dest, int resId) throws java.io.IOException
	{
		try (InputStream in = context.getResources().openRawResource(resId); OutputStream out = new FileOutputStream(dest))
		{
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
			{
				out.write(buf, 0, n);
			}
		}
	}

	/**
	 * The 6 hex digit ICAO code the text holds, in upper case, or "" when it holds none.
	 */
	static String ICAOHexCode (String text)
	{
		Matcher m = ICAO.matcher(text);
		return m.matches() ? m.group(1).toUpperCase(Locale.US) : "";
	}

	static String ToHex (long value)
	{
		return Long.toHexString(value).toUpperCase(Locale.US);
	}

	/**
	 * Text that is not hex gives 0, which callers read as "unset".
	 */
	static long FromHex (String text)
	{
		try
		{
			return Long.parseUnsignedLong(text.trim(), 16);
		}
		catch (NumberFormatException x)
		{
			return 0;
		}
	}

	static void InitGeoidModel ()
	{
		m_Geoid = new EGM96();
	}

	static double GeoidalSeparation (LLH llh)
	{
		return m_Geoid.getOffset(llh._Lat, llh._Long);
	}

	static void LogGeoidalSeparation (LLH llh)
	{
		LOG.i("Geoidal separation at " + llh._Lat + ", " + llh._Long + " : " + GeoidalSeparation(llh));
	}

	static void SaveFlightJson (Context context, Flight flight)
	{
		File file = new File(FlightsDirectory(), flight.Stats.IGCFileName + ".json");
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))
		{
			m_Gson.toJson(flight, w);
		}
		catch (Exception x)
		{
			LOG.e("SaveFlightJson", x);
			return;
		}
		ScanFile(context, file);
	}

	/**
	 * Gives null for a name that is not an IGC file, or when its .json can't be read.
	 */
	static Flight LoadFlightJson (String fileName)
	{
		if (!fileName.toLowerCase(Locale.US).endsWith(".igc"))
		{
			return null;
		}
		try (Reader r = new InputStreamReader(new FileInputStream(new File(FlightsDirectory(), fileName + ".json")), StandardCharsets.UTF_8))
		{
			return m_Gson.fromJson(r, Flight.class);
		}
		catch (Exception x)
		{
			LOG.e("LoadFlightJson " + fileName, x);
			return null;
		}
	}

	/**
	 * Hands the message to the user's mail app. Attachments go out as content: URIs of the app's
	 * FileProvider with read permission granted.
	 */
	static void SendEmail (Activity activity, String[] to, String subject, String body, ArrayList<File> attachments)
	{
		Intent intent = new Intent(attachments == null ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
		intent.setType("message/rfc822");
		if (to != null)
		{
			intent.putExtra(Intent.EXTRA_EMAIL, to);
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (attachments != null)
		{
			ArrayList<Uri> uris = new ArrayList<>();
			for (File f : attachments)
			{
				if (f.exists())
				{
					uris.add(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", f));
				}
			}
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		try
		{
			activity.startActivity(intent);
		}
		catch (ActivityNotFoundException x)
		{
			LOG.e("SendEmail", x);
		}
	}
}
