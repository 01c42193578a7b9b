/*
 * Writes log messages to logcat and to a size-capped Log.txt in the storage directory, with
 * helpers to capture the logcat buffer and to log memory, battery and power state on a timer.
 * Every file entry goes through the synchronized logToFile, which appends a timestamped CRLF line
 * and rotates the file to Log.old.txt past 1 MiB. Error entries also trigger Flush. Failures while
 * logging are swallowed so callers never see them.
 */
package com.calvonor.igcdroid;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LOG 
{
    /**
     * Created lazily by the first writer, in the default locale, and used under the class lock.
     */
    private static SimpleDateFormat sdf;
    private static final int MAX_LOG_SIZE = 1024 * 1024;
    
    /**
     * Passes Log.txt to Utils.ScanFile; called after every error entry.
     */
    static void Flush()
    {
        File fLog = new File( Utils.StorageDirectory(), "Log.txt"  );
        Utils.ScanFile( IGCDroidApplication.This.getApplicationContext(), fLog );
    }
    
    /**
     * File first, then logcat; an exception from either is swallowed, and if the file write
     * throws, the logcat line is skipped.
     */
    static void i( String log )
    {
		try 
		{
            logToFile( "Info ", log );
            Log.i( "IGCDroid", log );
		} 
		catch( Exception x )
		{
			//--- log is screwed
		}
    }
    
    /**
     * Same as i at error level, then Flush runs even when logging failed.
     */
    static void e( String log )
	{
		try 
		{
            logToFile( "Error", log );
            Log.e( "IGCDroid", log );
		} 
		catch( Exception x )
		{
			//--- log is screwed
		}
		
        Flush();
	}
	
    /**
     * Message and exception text are joined with no separator, e.g. "OpenIGCFile" directly
     * followed by the exception's toString().
     */
    static void e( String log, Exception x )
    {
    	e( log + x.toString() );
    }
    
    static void stack( String message, Exception x )
	{
    	e( message + x.toString() + Log.getStackTraceString( x ) );
	}
    
	/**
	 * Opens, appends and closes the file per entry. The format widths are minimums, so each line
	 * reads "timestamp [Error]:message" with no padding.
	 */
	private static synchronized void logToFile( String level, String message )
	{
		if( sdf == null )
		{
			sdf = new SimpleDateFormat( "dd/MM/yy HH:mm:ss" );
		}
		
	    try
	    {
	        Calendar cal = Calendar.getInstance();
	        Date now = cal.getTime();

	        File root = Utils.StorageDirectory();

	        root.mkdirs();
	        
	        File logFile = new File( root + "/Log.txt"  );

	        if( !logFile.exists() )
	        {
	            logFile.createNewFile();
	        }

	        //BufferedWriter for performance, true to set append to file flag
	        try( BufferedWriter buf = new BufferedWriter( new FileWriter( logFile, true) ) )
	        {
	        	buf.write( String.format( "%1s [%2s]:%3s\r\n", sdf.format( now ), level, message ) );
	        }
        
	        // Past the limit Log.txt replaces any earlier Log.old.txt.
	        if( logFile.length() > MAX_LOG_SIZE )
	        {
	        	File fOld = new File( Utils.StorageDirectory(), "Log.old.txt"  );
	        	
	        	// When an old file exists but cannot be deleted, no rotation happens and Log.txt
	        	// keeps growing.
	        	if( fOld.exists() == false || fOld.delete() )
	        	{
		        	logFile.renameTo( fOld );
		        	Utils.ScanFile( IGCDroidApplication.This.getApplicationContext(), fOld );
	        	}
	        }
	    }
	    catch( IOException e )
	    {
	    }
	}

	/**
	 * Appends one raw character with no timestamp or line end, sharing the lock with logToFile so
	 * it never lands inside an entry.
	 */
	static 
	synchronized void ch( char c ) 
	{		
		if( sdf == null )
		{
			sdf = new SimpleDateFormat( "dd/MM/yy HH:mm:ss" );
		}
		
	    try 
	    {	        
	        File root = Utils.StorageDirectory();

	        root.mkdirs();
	        
	        File logFile = new File( root + "/Log.txt"  );
	        if( !logFile.exists() ) 
	        {
	            logFile.createNewFile();
	        }
	        
	        //BufferedWriter for performance, true to set append to file flag
	        try( BufferedWriter buf = new BufferedWriter( new FileWriter( logFile, true ) ) )
	        {
	        	buf.write( c );
	        }
	    } 
	    catch( IOException e )
	    {
	    	Log.e( "IGCDroid", "Unable to log exception to file." );
	    }
	}
	
	/**
	 * Reads the logcat buffer once, since "logcat -d" returns instead of following, and stores it
	 * between banner lines as one info entry, which i also sends back to logcat.
	 */
	static void DumpLog()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append( "***************************\n" );
		sb.append( "***************************\n" );

		try
		{
			java.lang.Process process = Runtime.getRuntime().exec( "logcat -d" );

			BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( process.getInputStream() ) );

			String line;
			while( (line = bufferedReader.readLine()) != null )
			{
				sb.append( line ).append( "\n" );
			}
			bufferedReader.close();
			process.waitFor();
		}
		catch( Exception x )
		{
	    	e( "DumpLog", x );
		}

		sb.append( "---------------------------\n" );
		sb.append( "---------------------------\n" );
		
		i( sb.toString() );
	}
	
	private static
	Timer mTimer;
	
	/**
	 * Replaces any earlier timer, then runs the task at a fixed rate from time zero.
	 */
	static void StartMemoryLogger( int milliseconds )
	{
		i( "StartMemoryLogger" );
		
		if( mTimer != null )
		{
			mTimer.cancel();
		}
		
		// Throttles apart from the timer period: frequent stats at most every 10 s, device details
		// at most every 30 min (1,800,000 ms). Both last-times start at 0, so the first run logs
		// both; a period under 10 s just skips ticks.
		class LogMemoryUsage extends TimerTask 
		{
			private long m_LastTime = 0;
			private long m_LastInfrequentTime = 0;
			
			public void run()
			{							
				long now = System.currentTimeMillis();
				
				if( now - m_LastTime < 10000 )
				{
					return;
				}

				m_LastTime = now;
				LogFrequentStats();
				
				if( now - m_LastInfrequentTime < (1000 * 60 * 30) )
				{
					return;
				}

				m_LastInfrequentTime = now;
				LogInfrequentStats();
			}
			
			private void LogInfrequentStats()
			{
				StringBuilder sb = new StringBuilder();
				
				sb.append( "Version : " );
				sb.append( BuildConfig.VERSION_NAME );
				
				sb.append( "\nOS Version : " );
				sb.append( Build.VERSION.SDK_INT );
				
				sb.append( "\nModel : " );
				sb.append( Build.MODEL );

				sb.append( "\nManufacturer : " );
				sb.append( Build.MANUFACTURER );
				sb.append( "\n" );
				
				LOG.i( sb.toString() );				
			}
			
			private void LogFrequentStats()
			{				
				StringBuilder sb = new StringBuilder();
				
				final double megs = 1024.0 * 1024.0;	
	            
	            double RamUsed = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / megs;

	            PowerManager powerManager = (PowerManager) IGCDroidApplication.This.getSystemService( Context.POWER_SERVICE );
	            
	            sb.append( String.format( "Memory : %.1fMB\n", RamUsed ) );

	            IntentFilter ifilter = new IntentFilter( Intent.ACTION_BATTERY_CHANGED );
	            // registerReceiver with a null receiver returns the current sticky battery intent
	            // without registering anything.
	            Intent batteryStatus = IGCDroidApplication.This.registerReceiver( null, ifilter );

	            int level = batteryStatus.getIntExtra( BatteryManager.EXTRA_LEVEL, -1 );
	            int scale = batteryStatus.getIntExtra( BatteryManager.EXTRA_SCALE, -1 );

	            // Percent from level and scale, e.g. 45 of 50 gives 90.
	            float batteryPct = (float)( level * 100 ) / (float)scale;
	            sb.append( "Battery : " );
	            sb.append( (int)batteryPct );
	            sb.append( "\n" );
	            
	            int status = batteryStatus.getIntExtra( BatteryManager.EXTRA_STATUS, -1 );
	            // Full counts as charging; the plug type is appended only while charging.
	            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
	                                 || status == BatteryManager.BATTERY_STATUS_FULL;

	            /* How are we charging? */
	            int chargePlug = batteryStatus.getIntExtra( BatteryManager.EXTRA_PLUGGED, -1 );
	            boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
	            boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

	            sb.append( "Charging : ");
	            sb.append( isCharging ? "Yes" : "No" );
	            
	            if( isCharging && usbCharge ) sb.append( " <USB>" );
	            if( isCharging && acCharge ) sb.append( " <AC>" );
	            
	            sb.append( "\n" );
	            
	            // Each power query is gated on the API level that introduced it.
	            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
	            {            
	            	sb.append( "thermal status : " );
	            	sb.append( powerManager.getCurrentThermalStatus() );
	            	sb.append( "\n" );
	            }

	            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH )
	            {
	            	sb.append( "is interactive : " );
	            	sb.append( powerManager.isInteractive() );
	            	sb.append( "\n" );
	            }

	            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
	            {
	            	sb.append( "is power save mode : " );
	            	sb.append( powerManager.isPowerSaveMode() );
	            	sb.append( "\n" );
	            }
	            
	            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
	            {
	            	sb.append( "is Ignore Bat Opt : " );
	            	sb.append( powerManager.isIgnoringBatteryOptimizations( BuildConfig.APPLICATION_ID ) );
	            	sb.append( "\n" );
	            }

	            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
	            {
	            	sb.append( "Location power save mode : " );
	            	sb.append( powerManager.getLocationPowerSaveMode() );
	            	sb.append( "\n" );
	            }
	            
	            LOG.i( sb.toString() );
			}
		};
		
		// Timer runs the task on its own background thread, so these stats are logged off the
		// caller's thread.
		mTimer = new Timer();
		mTimer.scheduleAtFixedRate( new LogMemoryUsage(), 0, milliseconds );
	}
}
