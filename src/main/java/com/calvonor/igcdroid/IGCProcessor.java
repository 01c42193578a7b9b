/*
 * Records a flight as an IGC file and keeps its security digests. Process is fed each GPS fix. The
 * first logged in-flight fix creates the file, resets state, seeds the four digests, writes the
 * header and starts any enabled upload threads. Each logged fix then appends L and B records and
 * saves the flight JSON. The first fix not in flight calls Stop, which writes the G records,
 * emails and finalizes the file and releases the threads, while WriteLine is the one path to disk
 * and feeds each non-G line into the digests, so InitMD5 must run before the first write.
 */
package com.calvonor.igcdroid;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

class IGCProcessor
{	
	boolean COMPACT_IGC_DATA = true;

	/**
	 * Upload threads for the current file, created and started in Process, then told FileClosed
	 * and dropped by Stop.
	 */
	GlidePortThread _GlidePortThread;
	SkyLinesThread _SkyLinesThread;
	OGNThread _OGNThread;
	
	/**
	 * Static flags shared across threads; WriteIGCPosition clears them and writes an "LPLT::SND"
	 * record, and Process clears them when a new file starts.
	 */
	static AtomicBoolean	DataSentToGlidePort = new AtomicBoolean( false );
	
	static AtomicBoolean	DataSentToSkyLines = new AtomicBoolean( false );
	
	static AtomicBoolean	DataSentToOGN = new AtomicBoolean( false );
	
	/**
	 * Non-null only while a flight file is open; CreateIGCFile refuses to make a second one and
	 * Stop acts only when it is set.
	 */
	File					ActiveIGCFile = null;
	
	/**
	 * Last F record payload and last status record written, so each is written again only when it
	 * changes; both are cleared when a file is created or Start runs.
	 */
	String					LastFRecordData = "";
	
	String					LastSegmentInfo = "";
		
	PilotDetails 			CurrentPilot = null;
	
	AircraftDetails 		CurrentAircraft = null;
	
	String					IGCFileName = "";
	
	/**
	 * Four digests fed the same characters, each seeded with its own values by InitMD5; each later
	 * yields two G records.
	 */
	MD5 					md5[] = null;
	
	GPSProcessor			processor;
	
	boolean		DEBUG;
	
	IGCProcessor(
			GPSProcessor processor,
			boolean debug )
	{
		this.processor = processor;
		DEBUG = debug;
	}
	
	/**
	 * Only the MEDIA_MOUNTED state counts as writable; a read-only mount reports a different state
	 * and gives false.
	 */
	public 
	boolean isExternalStorageWritable() 
	{
	    String state = Environment.getExternalStorageState();
	    if( Environment.MEDIA_MOUNTED.equals( state ) ) 
	    {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Must run before the header is written, since every non-G line written afterwards is added to
	 * the digests; calling it again discards the running digests.
	 */
	void InitMD5()
	{
		md5 = new MD5[4];
		md5[ 0 ] = new MD5();
		md5[ 1 ] = new MD5();
		md5[ 2 ] = new MD5();
		md5[ 3 ] = new MD5();

		md5[ 0 ].init( 1675971585, 632138633, 1153101054, 1626494070 );
		md5[ 1 ].init( 1105349891, 599321578, 1246493854, 1678694554 );
		md5[ 2 ].init( 1642417665, 583904137, 1219628286, 1645368438 );
		md5[ 3 ].init( -1041739800, 567394954, 1133386258, 1814366958 );
	}

	/**
	 * Called on every logged in-flight fix, so it returns false once a file is active and true
	 * only on the call that creates one. It also gives false when storage isn't mounted, the
	 * directory can't be made, or createNewFile finds the name already taken.
	 */
	boolean CreateIGCFile()
	{
        if( ActiveIGCFile != null )
        {
            return false;
        }
		
		if( isExternalStorageWritable() )
		{
			IGCFileName = IGCFileName();
			// Tags the stats with the new name before the file exists; FinalizeIGCFile later tags
			// them with an empty name.
			processor._StatsProcessor.TagFileName( IGCFileName );
			
	        File FlightsDir = Utils.FlightsDirectory();

	        String filepath = FlightsDir + "/" + IGCFileName;

	        FlightsDir.mkdirs();

	        if( FlightsDir.isDirectory() )
	        {
				File f = new File( filepath );
				
				try
				{
					// Only do something if the file did not already exist
					// Otherwise we're in trouble already
					//
					if( f.createNewFile() )
					{
						if( f.isFile() )
						{
							ActiveIGCFile = f;
							LastFRecordData = "";
							LastSegmentInfo = "";
							return true;
						}
					}
				}
				catch( Exception e )
				{
					LOG.e( "CreateIGCFile", e );
					ActiveIGCFile = null;
				}
	        }
		}
		return false;
	}

	/**
	 * Opens in append mode so each write lands at the end; the caller must close the stream, and
	 * null means no active file or a failed open.
	 */
	FileOutputStream OpenIGCFile()
	{
		if( ActiveIGCFile == null )
		{
			return null;
		}
		
		try
		{
		    return new FileOutputStream( ActiveIGCFile, true );
		}
		catch( Exception e )
		{
			LOG.e( "OpenIGCFile", e );
			return null;
		}
	}

	void CloseIGCFile( FileOutputStream out )
	{
		try
		{
			if( out != null )
			{
				out.close();
			}
		}
		catch( Exception e )
		{
			LOG.e( "CloseIGCFile", e );
		}
	}	

	/**
	 * Built from preferences plus the current stats; called after every logged fix and once more
	 * when the file is finalized.
	 */
	void SaveFlightJson()
	{
		Flight flight = new Flight();

		flight.FromPreferences( processor.context );

		flight.Stats = processor._StatsProcessor.Stats;
		
		Utils.SaveFlightJson( processor.context, flight );
	}

	/**
	 * Returns without sending when no file is open or no recipient is configured; Stop calls it
	 * after the footer so the attachment carries the G records.
	 */
	void EmailIGC()
	{
		if( ActiveIGCFile == null )
		{
			return;
		}
				
		NotifyRuleSet emails = new NotifyRuleSet( processor.context );

		Email email = new Email();
		
		email.ToEmails = emails.EmailTo_IGCFile();

		if( email.ToEmails == null || email.ToEmails.length == 0 )
		{
			return;
		}

		email.Subject = "IGCDroid IGC: " + ActiveIGCFile.getName();
		
		email.Body = "Hello,\nYour IGC file is attached\n\n" + processor.AsEmailText( null );
		
		email.Attachment = ActiveIGCFile;
		
		EmailHelper.PostEmail( processor.context, email );
	}

	/**
	 * After this ActiveIGCFile and IGCFileName are cleared, so the next logged in-flight fix makes
	 * a new file.
	 */
	void FinalizeIGCFile()
	{
		if( ActiveIGCFile != null )
		{
			Utils.ScanFile( processor.context, ActiveIGCFile );
		}		

		SaveFlightJson();		

		ActiveIGCFile = null;
		IGCFileName = "";
		
		processor._StatsProcessor.TagFileName( IGCFileName );
	}
	
	/**
	 * Opens, appends the line plus a newline, and closes the file on every call, so nothing stays
	 * buffered between fixes. Lines not starting with 'G' are hashed char by char, skipping what
	 * IsMD5Char rejects; the newline is never hashed. Hashing still runs when the file could not
	 * be opened, but a write exception skips it. The line must not be empty, since charAt(0) is
	 * read.
	 */
	void WriteLine( String line )
	{
		FileOutputStream out = null;
		try
		{
			out = OpenIGCFile();
			if( out != null )
			{
				out.write( line.getBytes() );
				out.write( "\n".getBytes() );
			}
			CloseIGCFile( out );

			if( line.charAt( 0 ) != 'G' )
			{
				for( int i = 0; i < line.length(); i++ )
				{
					byte c = (byte) line.charAt( i );
					
					if( IsMD5Char( c ) )
					{
						md5[ 0 ].update( c );
						md5[ 1 ].update( c );
						md5[ 2 ].update( c );
						md5[ 3 ].update( c );
					}
				}
			}
		}
		catch( Exception e )
		{
			LOG.e( "IGCFileWrite", e );
			CloseIGCFile( out );
		}

	}
	
	/**
	 * Accepts printable ASCII from space to '}' except $ * , ! \ and ^; control characters, CR,
	 * LF, '~' and above are rejected. For example "a,b" contributes only "ab".
	 */
	static 
	boolean IsMD5Char( byte c )
	{
		if( c < ' ' || c > '~' )
		{
			return false;
		}
		
		if( c == '\r' || c == '\n' || c == '$' || c == '*' || c == ',' || c == '!' || c == '\\' || c == '^' || c == '~' )
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Writes one fix's records in fixed order: SND marker if an upload flag was set, F record if
	 * allowed and changed, status record if changed, debug XYZ line, then the B record. A fix
	 * without llh writes at most the SND marker.
	 */
	void WriteIGCPosition( GPSPosition pos )
	{
		// The || short-circuits, so one call clears at most one flag; another flag still set
		// produces another SND line on the next call.
		if( DataSentToGlidePort.compareAndSet( true, false ) ||
			DataSentToSkyLines.compareAndSet( true, false  ) ||
			DataSentToOGN.compareAndSet( true, false  ) )
		{
			WriteLine( "LPLT::" + "SND" );
		}

		if( pos.llh == null )
		{
			return;
		}
		
        // Seconds are taken modulo a day: 45296000 ms gives 45296 s, 754 min and 12 h, formatted
        // "123456".
        long seconds = pos._Time/1000;
        long secondsthisday = seconds % 86400L;
        long minutesthisday = secondsthisday/60;
        long hoursthisday = minutesthisday/60;
        String time = String.format( Locale.US, "%02d%02d%02d", hoursthisday, minutesthisday%60, secondsthisday%60 );

        int Accuracy = (int)pos._Accuracy;
        
        int ENL = ENLSensor.ENL();
        
        if( COMPACT_IGC_DATA == false && pos._FRecordData.isEmpty() == false )
        {
            if( LastFRecordData.equals( pos._FRecordData ) == false )
            {
            	WriteLine( "F" + time + pos._FRecordData );
            	LastFRecordData = pos._FRecordData;
            }        	
        }
        
        // The tags depend only on the three flags, so a fix with none gives plain "LPLT::", still
        // written whenever it differs from the last status.
        String statusrecord = "LPLT::";
        
        if( pos._IsStationary )
        {
        	statusrecord += "STA ";
        }
        
        if( pos._IsSinking )
        {
        	statusrecord += "SIN ";
        }
        
        if( pos._IsTurning )
        {
        	statusrecord += "CIR ";
        }
        
        if( statusrecord.equals( LastSegmentInfo ) == false )
        {
            LOG.i( statusrecord );

        	WriteLine( statusrecord );
        	LastSegmentInfo = statusrecord;
        }
        
        if( DEBUG )
        {
        	WriteLine( String.format( Locale.US, "LPLT,%8.1f,%8.1f,%8.1f",
        			pos._XYZ._X,
        			pos._XYZ._Y,
        			pos._XYZ._Z ) );
        }
        
			// Position is written as degrees plus minutes to three decimals, truncated rather than
			// rounded. For example, 51.5074 gives 51 degrees and 30.444 minutes, written
			// "5130444N". The thousandths of a minute are counted whole, and 1e-6 of one takes up
			// the binary error of the degrees (30.443999... minutes for 51.5074).
			String S = "B" + time;
			
			boolean NS = pos.llh._Lat < 0.0;
			
			double lat = NS ? -pos.llh._Lat : pos.llh._Lat;
			
			int degrees = (int) lat;
			
			long thousandths = (long) ( ( lat - degrees ) * 60000.0 + 1e-6 );
			
			S += String.format( Locale.US, "%02d%02d%03d", degrees, thousandths / 1000, thousandths % 1000 );
			
			S += (NS ? 'S' : 'N' );
			
			boolean EW = pos.llh._Long < 0.0;
			
			double lng = EW ? -pos.llh._Long : pos.llh._Long;
			
			degrees = (int) lng;
			
			thousandths = (long) ( ( lng - degrees ) * 60000.0 + 1e-6 );
			
			// Longitude degrees take three digits: 0.5 gives 0 degrees and 30000 thousandths,
			// written "00030000E".
			S += String.format( Locale.US, "%03d%02d%03d", degrees, thousandths / 1000, thousandths % 1000 );
			
			S += (EW ? 'W' : 'E' );
			
			S += 'A';
			
			// Altitudes are truncated to whole units and zero-padded to five digits, filling bytes
			// 26-35 of the record.
			S += String.format( Locale.US, "%05d", (int) ( pos._PressureAltitude ) );
			
			S += String.format( Locale.US, "%05d", (int) ( pos.llh._Height ) );

			if( !COMPACT_IGC_DATA )
			{			
				S += String.format( Locale.US, "%03d", Accuracy );
				S += String.format( Locale.US, "%02d", pos._FRecordData.length() / 2 );
				S += String.format( Locale.US, "%03d", pos._kph );
			}

			// ENL comes last, at bytes 36-38 in compact mode or 44-46 otherwise, matching the
			// header.
			if( CurrentAircraft.UseENL )
			{
				S += String.format( Locale.US, "%03d", ENL );
			}
			
			WriteLine( S );
	}
	
	/**
	 * Needs UpdateParameters to have set CurrentPilot and CurrentAircraft, and InitMD5 to have
	 * run, since these lines are hashed. The date is today's in UTC.
	 */
	void WriteIGCHeader()
	{
		Calendar 			cal = Calendar.getInstance();

        SimpleDateFormat 	sdf_date = new SimpleDateFormat( "ddMMyy" , Locale.US );

        sdf_date.setTimeZone( TimeZone.getTimeZone( "UTC" ) );

        String day = sdf_date.format( cal.getTime() );

        // A record: the fixed three-letter code followed by the three-character ID from
        // ApplyMacros.
        WriteLine( ApplyMacros( "A%COMPANY_TLA%%ID%" ) );

        WriteLine( "HFDTE" + day );
        WriteLine( "HFFXA015" );
		WriteLine( "HFPLTPILOT:" + CurrentPilot.Name );
		WriteLine( "HFGTYGLIDERTYPE:" + CurrentAircraft.GliderType );
		WriteLine( "HFGIDGLIDERID:" + CurrentAircraft.GliderID );
		WriteLine( "HFGPS: Generic" );
		WriteLine( "HFDTM100GPSDATUM:WGS - 1984" );
		WriteLine( "HFRFWFIRMWAREVERSION:0.00" );
		WriteLine( "HFFTYFRTYPE:" + ApplyMacros( "%COMPANY_TLA%, IGCDroid" ) );
		WriteLine( "HFCIDCOMPETITIONID:" + CurrentAircraft.CompetitionID );

		if( COMPACT_IGC_DATA )
		{
			if( CurrentAircraft.UseENL )
			{
				WriteLine( "I013638ENL" );
			}
			else
			{
				WriteLine( "I00" );				
			}
		}
		else
		{
			if( CurrentAircraft.UseENL )
			{
				WriteLine( "I043638FXA3940SIU4143GSP4446ENL" );
			}
			else
			{
				WriteLine( "I033638FXA3940SIU4143GSP" );				
			}
		}
	}
	
	/**
	 * Must run once, after the last B record and before FinalizeIGCFile. Each digest's hex string
	 * is split after 16 characters into two G lines, eight in all; WriteLine does not hash G
	 * lines.
	 */
	void WriteIGCFooter()
	{
		// G record checksums
		// 
		md5[ 0 ].Finalize();
		md5[ 1 ].Finalize();
		md5[ 2 ].Finalize();
		md5[ 3 ].Finalize();
		
		String S = md5[ 0 ].hexdigest();

		WriteLine( "G" + S.substring( 0, 16 ) );
		WriteLine( "G" + S.substring( 16 ) );
		
		S = md5[ 1 ].hexdigest();
		
		WriteLine( "G" + S.substring( 0, 16 ) );
		WriteLine( "G" + S.substring( 16 ) );

		S = md5[ 2 ].hexdigest();
		
		WriteLine( "G" + S.substring( 0, 16 ) );
		WriteLine( "G" + S.substring( 16 ) );
		
		S = md5[ 3 ].hexdigest();
		
		WriteLine( "G" + S.substring( 0, 16 ) );
		WriteLine( "G" + S.substring( 16 ) );
	}

	/**
	 * Keeps only ASCII letters and digits: "ab-c 1!" gives "abc1".
	 */
	String KeepAlphaNumerics( String in )
	{
		String out = "";
		
		for( int i = 0; i < in.length(); i++ )
		{
			char c = in.charAt( i );

			if( (c >= '0' && c <= '9') 
			    || ( c >= 'a' && c <= 'z' ) 
			    || ( c >= 'A' && c <= 'Z' ) )
			{
				out += c;
			}
		}

		return out;
	}
			
	/**
	 * Substitutes in order: date parts from the current UTC time, the fixed company code, a
	 * three-character ID, then %##% as the lowest counter from 01 whose resulting name does not
	 * yet exist in the flights directory.
	 */
	String ApplyMacros( String in )
	{
        Calendar cal = Calendar.getInstance();
		
	    SimpleDateFormat sdf = new SimpleDateFormat( "y MM dd HH-mm" , Locale.US );
	
	    sdf.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
	
	    // Pattern fields are space-separated, so the split yields year, month, day and "HH-mm".
	    String[] YMDHM = sdf.format( cal.getTime() ).split( " " );
	
		in = in.replace( "%YEAR%", YMDHM[ 0 ] );
		in = in.replace( "%MONTH%", YMDHM[ 1 ] );
		in = in.replace( "%DAY%", YMDHM[ 2 ] );
		in = in.replace( "%TIME%", YMDHM[ 3 ] );
		in = in.replace( "%COMPANY_TLA%", "XLK" );		
		 
		// The ID is the first three alphanumerics of the pilot name, else of the competition ID,
		// else "AAA"; a pilot "Al" with ID "X12Z" gives "X12".
		if( in.contains( "%ID%" ) )
		{
			String s = KeepAlphaNumerics( CurrentPilot.Name );
			if( s.length() < 3 )
			{
				s = KeepAlphaNumerics( CurrentAircraft.CompetitionID );
			}
			
			if( s.length() < 3 )
			{
				s = "AAA";
			}
			
			in = in.replace( "%ID%", s.substring( 0, 3 ) );
		}
		
		// The whole substituted string is tested as a file name: if "...-01.IGC" and "...-02.IGC"
		// exist, "...-03.IGC" is returned. Past 99 the counter grows to three digits.
		if( in.contains( "%##%" ) )
		{
			int i = 0;
			String S;
			
			while( true )
			{
				S = in.replace( "%##%", String.format( Locale.US, "%02d", ++i ) );

				File f = new File( Utils.FlightsDirectory(), S );

				if( !f.exists() )
				{
					break;
				}
			}
			
			in = S; 
		}
				
		return in;
	}
	
	String IGCFileName()
	{
		return ApplyMacros( "%YEAR%-%MONTH%-%DAY%-%COMPANY_TLA%-%ID%-%##%.IGC" );
	}
	
	/**
	 * Called for every fix not in flight, so most calls find no file and only stop ENL and release
	 * threads. Footer, email and finalize run in that order because finalize clears ActiveIGCFile;
	 * WasRecording is captured first for the same reason.
	 */
	void Stop()
	{
		boolean WasRecording = ActiveIGCFile != null;

		if( ActiveIGCFile != null )
		{
	        LOG.i( "Flight ended" );

			WriteIGCFooter();

			EmailIGC();

			FinalizeIGCFile();
		}
		
		ENLSensor.Stop();

		if( WasRecording && processor._RecordOneFlight )
		{		
			LOG.i( "Stopping UI : Single flight mode" );

			processor.StopUI();
		}

		if( _GlidePortThread != null )
		{			
			_GlidePortThread.FileClosed();
			_GlidePortThread = null;
		}
		
		if( _SkyLinesThread != null )
		{			
			_SkyLinesThread.FileClosed();
			_SkyLinesThread = null;
		}
		
		if( _OGNThread != null )
		{			
			_OGNThread.FileClosed();
			_OGNThread = null;				
		}
	}
	
	/**
	 * Must run before Start, Process or the header, which all read CurrentAircraft and
	 * CurrentPilot.
	 */
	void UpdateParameters( Context context )
	{
		CurrentAircraft = new AircraftDetails();
		CurrentAircraft.FromPreferences( context );
		
		CurrentPilot = new PilotDetails();
		CurrentPilot.FromPreferences( context );
	}
	
	/**
	 * Clears the dedupe state so the first fix of a file writes its status record, and runs ENL
	 * only when the aircraft uses it.
	 */
	void Start()
	{
		LastFRecordData = "";
		LastSegmentInfo = "";
		
		if( CurrentAircraft.UseENL )
		{
			ENLSensor.Start();
		}
		else
		{
			ENLSensor.Stop();			
		}		
	}
	
	/**
	 * Fixes without llh are dropped entirely, so such a fix neither logs nor ends the flight. In
	 * flight with LogPosition false, nothing happens.
	 */
	void Process( GPSPosition pos, boolean LogPosition )
	{
		if( pos.llh == null )
		{
			return;
		}

		if( pos._InFlight )
		{
			if( LogPosition )
			{
				if( CreateIGCFile() )
				{               
					LOG.i( "Create IGCFile " + ActiveIGCFile.toString() );

					// ENL was stopped by the ground fixes before takeoff.
					Start();

					DataSentToGlidePort.set( false );
					DataSentToSkyLines.set( false );
					DataSentToOGN.set( false );

					// Seeded after Start and before the header so every header line enters the
					// digests.
					InitMD5();
					
					WriteIGCHeader();

					// Each upload thread is recreated per file and published to the GPSProcessor,
					// which gets null when that service is disabled.
					_GlidePortThread = null;
					if( CurrentPilot.GlideportEnabled() )
					{
						_GlidePortThread = new GlidePortThread( processor.context, CurrentPilot, CurrentAircraft, ActiveIGCFile );
						_GlidePortThread.start();
					}

					processor._GPThread = _GlidePortThread;
					
					_SkyLinesThread = null;
					if( CurrentPilot.SkyLinesEnabled() )
					{
						_SkyLinesThread = new SkyLinesThread( processor.context, CurrentPilot, CurrentAircraft, ActiveIGCFile );
						_SkyLinesThread.start();
					}					
					
					processor._SLThread = _SkyLinesThread;
										
					_OGNThread = null;
					if( CurrentPilot.OGNEnabled() )
					{
						_OGNThread = new OGNThread( processor.context, CurrentPilot, CurrentAircraft );
						_OGNThread.start();
					}					
					
					processor._OGNThread = _OGNThread;
				}

				// Runs for every logged in-flight fix, including the one that created the file.
				WriteIGCPosition( pos );
				
				if( _OGNThread != null )
				{
					_OGNThread.AddPosition( pos );
				}
				
				SaveFlightJson();
			}
		}
		else
		{
			Stop();
		}
	}
}
