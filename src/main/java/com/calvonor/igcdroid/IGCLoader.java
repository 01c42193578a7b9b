/*
 * Parses IGC flight logs line by line into a Flight. H records set the date and the pilot and
 * aircraft names. B records fill the start time, duration, maximum altitude and release point, and
 * can append to a map polyline and a time-altitude polyline. L records with the LPLT:: prefix arm
 * release detection or mark send points. Year, Month, Day, LastHour and DayWrapDetected carry over
 * between lines, so the HFDTE header must come before the first B record for the start date to be
 * right.
 */
package com.calvonor.igcdroid;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

class IGCLoader
{
	static final String LPLT = "LPLT::";
	static final String CIR = "CIR";
	static final String SND = "SND";
	boolean _Release;
	int Year;
	int Month;
	int Day;
	int LastHour;
	boolean DayWrapDetected;

	public static boolean IsIGCFile (File F)
	{
		String file = F.getName().toLowerCase();
		String ext = file.substring (file.length()-4);
		return ext.equals(".igc");
	}

	/**
	 * Integer division at about 37 bytes per record: a 37000-byte file gives 1000.
	 */
	public static int EstimateSampleCount (File F)
	{
		// total flight record is about 37 bytes per sample
		return (int)(F.length() / 37);
	}

	PolylineOptions _polyline;
	PolyLine _AltPolyline;
	List<LatLng> _SendMarkers;

	IGCLoader ()
	{
		_Release = false;
		Year = 0;
		Month = 0;
		Day = 0;
		_polyline = null;
		_AltPolyline = null;
		_SendMarkers = null;
		LastHour = 0;
		DayWrapDetected = false;
	}

	////////////////////////////////////////////////////////////////////////////
	// Simple IGC Parser, tracklog only
	private int GetInt (String S, int Start, int End)
	{
		int Ret = 0;
		int Multiplier = 1;		// in case of '+' or '-' sign
		for (int i = Start; i < End; i++)
		{
			char Ch = S.charAt(i);
			if (Ch == '-')
			{
				// process sign
				Multiplier = -1;
			}
			else if (Ch == '+')
			{
				// process sign
				Multiplier = 1;
			}
			else if (Ch >= '0' && Ch <= '9')
			{
				Ret *= 10;
				Ret += (Ch - '0');
			}
		}
		return Ret * Multiplier;
	}

	/**
	 * Reads the fixed IGC B record layout: time at 1-7, latitude degrees, minutes and thousandths
	 * of a minute at 7-14 with N/S at 14, longitude at 15-23 with E/W at 23, and pressure altitude
	 * at 25-30. Shorter lines are ignored.
	 */
	private void ParseBRecord (Flight F, String Line)
	{
		if (Line.length() < 35) return;

		int Alt = GetInt (Line, 25, 30);
		int Hour = GetInt (Line, 1,3);
		int Min = GetInt (Line, 3,5);
		int Sec = GetInt (Line, 5,7);
		// Seconds since midnight: 10:15:30 gives 36930.
		int Time = (Hour * 60 * 60) + (Min * 60) + Sec;

		// Once the hour goes backwards, as from 23 to 00, every later fix in the file gets 86400 s
		// added, so times keep increasing past midnight.
		if (DayWrapDetected == false && Hour < LastHour) DayWrapDetected = true;
		LastHour = Hour;
		if (DayWrapDetected) Time += 60 * 60 * 24;

		// if we haven't got a start time then add it
		if (F.Stats.StartGPSTime == 0)
		{
			F.Stats.StartGPSTime = Time;
			Calendar C = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			C.set(Year, Month-1, Day, Hour, Min, Sec);
			F.Stats.StartTime = C.getTime();
		}
		if (Alt > F.Stats.MaxAltitude) F.Stats.MaxAltitude = Alt;
		F.Stats.Duration = Time - F.Stats.StartGPSTime;
		if (F.Stats.Duration < 0) F.Stats.Duration += (24*60*60);	// was wrap at midnight

		// Lat
		double Lat = GetInt (Line, 7,9) + GetInt(Line, 9,11)/60.0 +
				GetInt(Line, 11,14)/1000.0/60.0;
		if (Line.charAt(14) == 'S') Lat = -Lat;
		// Long
		double Long = GetInt (Line, 15,18) + GetInt (Line, 18,20)/60.0 +
				GetInt(Line, 20,23)/1000.0/60.0;
		if (Line.charAt(23) == 'W') Long = -Long;

		// The first fix after an LPLT:: comment containing CIR becomes the release point, once per
		// flight.
		if (F.Stats.Release == null && _Release)
		{
			F.Stats.Release = new LLH();
			F.Stats.Release._Lat = Lat;
			F.Stats.Release._Long = Long;
			F.Stats.Release._Height = Alt;
			F.Stats.ReleaseTime = Time;
		}
		if (_polyline != null)
			_polyline.add( new LatLng(Lat, Long) );

		if (_AltPolyline != null)
		{
			float[] Pt = new float[2];
			Pt[0] = Time;
			Pt[1] = Alt;
			_AltPolyline.m_Pts.add(Pt);
		}
	}

	private String HeadTail (String Line, String Head)
	{
		if (Line.indexOf(Head) == 0)
		{
			return Line.substring(Head.length());
		}
		return null;
	}

	static final String HFDTE = "HFDTE";
	static final String HFPLTPILOT = "HFPLTPILOT:";
	static final String HFGIDGLIDERID = "HFGIDGLIDERID:";
	static final String HFGTYGLIDERTYPE = "HFGTYGLIDERTYPE:";
	static final String HFCIDCOMPETITIONID = "HFCIDCOMPETITIONID:";

	private void ParseHRecord (Flight F, String Line)
	{
		// Any H line disarms release detection.
		_Release = false;	// record release from this launch
		String S;
		S = HeadTail (Line, HFDTE);
		// HFDTE must be followed by exactly DDMMYY, and the two-digit year is read as 20YY.
		if (S != null && S.length() == 6)
		{
			Day = GetInt(S, 0,2);
			Month = GetInt(S, 2,4);
			Year = GetInt(S, 4,6) + 2000;
		}
		S = HeadTail (Line, HFPLTPILOT);
		if (S != null)
		{
			F.Pilot.Name = S;
		}
		S = HeadTail (Line, HFGTYGLIDERTYPE);
		if (S != null)
		{
			F.Aircraft.GliderType = S;
		}
		S = HeadTail (Line, HFGIDGLIDERID);
		if (S != null)
		{
			F.Aircraft.GliderID = S;
		}
		S = HeadTail (Line, HFCIDCOMPETITIONID);
		if (S != null)
		{
			F.Aircraft.CompetitionID = S;
		}
	}

	private void ParseLRecord (Flight F, String Line)
	{
		// Is this a release or send marker
		String Comment = HeadTail (Line, LPLT);
		if (Comment != null)
		{
			// LPLT::SND
			if (F.Stats.Release == null && Comment.contains(CIR))
			{
				_Release = true;
			}
			if (Comment.contains(SND) )
			{
				// Data sent: mark the last track point
				if ( _polyline != null && _polyline.getPoints().size() > 0 && _SendMarkers != null )
				{
					int LastIndex = _polyline.getPoints().size() - 1;
					LatLng LastPoint = _polyline.getPoints().get(LastIndex);
					_SendMarkers.add(LastPoint);
				}
			}
		}
	}

	private void ParseIGCLine (Flight F, String Line)
	{
		if (Line.charAt(0) == 'B')
		{
			ParseBRecord (F, Line);
		}
		else if (Line.charAt(0) == 'H')
		{
			ParseHRecord (F, Line);
		}
		else if (Line.charAt(0) == 'L')
		{
			ParseLRecord(F, Line);
		}
	}

	/**
	 * Returns false for a non-.igc name or any read error, and true otherwise. The file name is
	 * stored before parsing, and null output arguments are left unfilled.
	 */
	boolean LoadIGCFile (File F, Flight NewFlight, PolylineOptions PO, PolyLine AltPoly, List<LatLng> SendMarkers)
	{
		_polyline = PO;
		_AltPolyline = AltPoly;
		_SendMarkers = SendMarkers;

		if (IsIGCFile(F) == false) return false;
		NewFlight.Stats.IGCFileName = F.getName();
		InputStream inputStream = null;
		try
		{
			inputStream = new FileInputStream(F);
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String receiveString = bufferedReader.readLine();
			while (receiveString != null)
			{
				ParseIGCLine(NewFlight, receiveString);
				receiveString = bufferedReader.readLine();
			}
			inputStream.close();
		}
		catch (Exception e)
		{
			LOG.e("LoadIGCFile ", e);
			try { if (inputStream != null) inputStream.close(); } catch (Exception ignored) { }
			return false;
		}
		return true;
	}
}
