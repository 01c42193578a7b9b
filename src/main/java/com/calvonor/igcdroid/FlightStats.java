/*
 * Carries one flight's figures (speeds, altitudes, gain, launch and release points, times, upload
 * links, last GPS position) between components by writing them into Intent extras with ToIntent
 * and rebuilding them with the Intent constructor. The two methods must use the same keys, and the
 * optional parts are only written when present. A process-wide snapshot is also kept under a lock:
 * Latest(FlightStats) stores a copy made by the copy constructor, and Latest() hands back that
 * stored instance.
 */
package com.calvonor.igcdroid;

import android.content.Intent;

import java.util.Date;

class FlightStats
{
    //--------------------------------------------------------------------------
    private static final Object  Latest_Lock               = new Object();
    /**
     * Latest() returns this instance itself, not a copy, so every caller shares it until the next
     * Latest(FlightStats) call replaces it.
     */
    private static FlightStats m_Latest                        = null;
    //--------------------------------------------------------------------------
    String      IGCFileName                         = null;
    /**
     * Speeds are in kph and altitudes in metres, because Format.ToSpeed and Format.ToAltitude
     * convert from those units.
     */
    int         MaxSpeed                            = 0;
    int         MaxAltitude                         = 0;
    int         MaxGain                             = 0;
    int         CurrentSpeed                        = 0;
    int         CurrentAltitude                     = 0;
    LLH         Release                             = null;
    LLH         Launch                              = null;
    /**
     * Format.TowSummary compares this value directly with StartGPSTime % 86400, so it holds
     * seconds into the UTC day. It is sent and read only together with Release.
     */
    long        ReleaseTime                         = 0;
    long        StartGPSTime                        = 0;
    /**
     * Seconds, as passed to Format.ToDuration.
     */
    long        Duration                            = 0;
    Date        StartTime                           = null;
    /**
     * These are empty by default, but the Intent constructor sets them to null when their key is
     * missing, because getStringExtra returns null in that case.
     */
    String      GlidePortDirectLink                 = "";
    String      SkyLinesDirectLink                  = "";
    String      OGNDirectLink                       = "";
    GPSPosition LastPosition                        = null;
    boolean     GPSStopped                          = false;
    /**
     * -1 is used both here and as the Intent fallback, so an absent ID reads the same either way.
     */
    int         WeGlideFlightID                     = -1;
    //--------------------------------------------------------------------------
    FlightStats(FlightStats other) {
        IGCFileName             = other.IGCFileName;
        MaxSpeed                = other.MaxSpeed;
        MaxAltitude             = other.MaxAltitude;
        MaxGain                 = other.MaxGain;
        CurrentSpeed            = other.CurrentSpeed;
        CurrentAltitude         = other.CurrentAltitude;
        // Only Launch and Release go through LLH.Clone. StartTime and LastPosition are assigned by
        // reference, so the copy and its source share those objects.
        Launch                  = LLH.Clone(other.Launch);
        Release                 = LLH.Clone(other.Release);
        ReleaseTime             = other.ReleaseTime;
        StartGPSTime            = other.StartGPSTime;
        Duration                = other.Duration;
        StartTime               = other.StartTime;
        GlidePortDirectLink     = other.GlidePortDirectLink;
        SkyLinesDirectLink      = other.SkyLinesDirectLink;
        OGNDirectLink           = other.OGNDirectLink;
        LastPosition            = other.LastPosition;
        GPSStopped              = other.GPSStopped;
        WeGlideFlightID         = other.WeGlideFlightID;
    }
    //--------------------------------------------------------------------------
    static void Latest(FlightStats flightStats) {
        synchronized (Latest_Lock) {
            // Null clears the snapshot. Any other value is copied first, so later edits to the
            // caller's object do not change m_Latest, apart from the shared StartTime and
            // LastPosition.
            if(flightStats == null)
            {
                m_Latest = null;
            }
            else
            {
                m_Latest = new FlightStats(flightStats);
            }
        }
    }
    //--------------------------------------------------------------------------
    static FlightStats Latest() {
        synchronized (Latest_Lock) {
            return m_Latest;
        }
    }
    //--------------------------------------------------------------------------
    FlightStats(){
    }
    //--------------------------------------------------------------------------
    FlightStats(Intent parcel) {
        // The presence of the height key decides whether the point exists, because ToIntent writes
        // all four Release keys or none. Without this test, a missing point would come back as an
        // LLH at 0,0,0.
        if(parcel.hasExtra("ReleaseHeight"))
        {
            Release = new LLH();
            Release._Height = parcel.getDoubleExtra("ReleaseHeight",0);
            Release._Lat    = parcel.getDoubleExtra("ReleaseLat",   0);
            Release._Long   = parcel.getDoubleExtra("ReleaseLong",  0);
            ReleaseTime     = parcel.getLongExtra(  "ReleaseTime",  0);
        }
        if(parcel.hasExtra("LaunchHeight"))
        {
            Launch = new LLH();
            Launch._Height  = parcel.getDoubleExtra("LaunchHeight", 0);
            Launch._Lat     = parcel.getDoubleExtra("LaunchLat",    0);
            Launch._Long    = parcel.getDoubleExtra("LaunchLong",   0);
        }
        // Missing numeric keys fall back to the same defaults as the field initialisers. For
        // example, a missing WeGlideFlightID gives -1 and a missing MaxGain gives 0.
        IGCFileName                 = parcel.getStringExtra("IGCFileName");
        MaxSpeed                    = parcel.getIntExtra(   "MaxSpeed",             0 );
        MaxAltitude                 = parcel.getIntExtra(   "MaxAltitude",          0 );
        MaxGain                     = parcel.getIntExtra(   "MaxGain",              0 );
        CurrentSpeed                = parcel.getIntExtra(   "CurrentSpeed",         0 );
        CurrentAltitude             = parcel.getIntExtra(   "CurrentAltitude",      0 );
        // The key is "GPSStartTime", not the field name. "StartTime" is the separate key for the
        // Date.
        StartGPSTime                = parcel.getLongExtra(  "GPSStartTime",         0 );
        Duration                    = parcel.getLongExtra(  "Duration",             0 );
        GlidePortDirectLink         = parcel.getStringExtra("GlidePortDirectLink"     );
        SkyLinesDirectLink          = parcel.getStringExtra("SkyLinesDirectLink"      );
        OGNDirectLink               = parcel.getStringExtra("OGNDirectLink"           );
        GPSStopped                  = parcel.getBooleanExtra("GPSStopped", false      );
        WeGlideFlightID             = parcel.getIntExtra(   "WeGlideFlightID",     -1 );
        // StartTime is set to a Date only when the key exists. A sender with a null StartTime
        // therefore round-trips to null rather than to a Date at epoch 0.
        StartTime = null;
        if(parcel.hasExtra("StartTime"))
        {
            StartTime = new Date(parcel.getLongExtra("StartTime", 0));
        }
        // The "LastPos_" prefix must match the one used in ToIntent so that the position's keys do
        // not clash with the ones above.
        LastPosition = GPSPosition.FromIntent(parcel, "LastPos_");
    }
    //--------------------------------------------------------------------------
    void ToIntent(Intent message)
    {
        // Release and Launch are skipped when null, and the Intent constructor detects them by
        // testing for the Height key.
        if(Release != null)
        {
            message.putExtra("ReleaseHeight",   Release._Height);
            message.putExtra("ReleaseLat",      Release._Lat);
            message.putExtra("ReleaseLong",     Release._Long);
            message.putExtra("ReleaseTime",     ReleaseTime);
        }
        if(Launch != null)
        {
            message.putExtra("LaunchHeight",    Launch._Height);
            message.putExtra("LaunchLat",       Launch._Lat);
            message.putExtra("LaunchLong",      Launch._Long);
        }
        message.putExtra("IGCFileName",             IGCFileName);
        message.putExtra("MaxSpeed",                MaxSpeed);
        message.putExtra("MaxAltitude",             MaxAltitude);
        message.putExtra("MaxGain",                 MaxGain);
        message.putExtra("CurrentSpeed",            CurrentSpeed);
        message.putExtra("CurrentAltitude",         CurrentAltitude);
        message.putExtra("Duration",                Duration);
        message.putExtra("GPSStartTime",            StartGPSTime);
        message.putExtra("GlidePortDirectLink",     GlidePortDirectLink);
        message.putExtra("SkyLinesDirectLink",      SkyLinesDirectLink);
        message.putExtra("OGNDirectLink",           OGNDirectLink);
        message.putExtra("GPSStopped",              GPSStopped);
        message.putExtra("WeGlideFlightID",         WeGlideFlightID);
        // StartTime is omitted when null, so the receiver leaves it null.
        if(StartTime != null)
        {
            // Serialize the date to a long
            message.putExtra("StartTime", StartTime.getTime());
        }
        // The position's keys are written with the same "LastPos_" prefix that the Intent
        // constructor reads.
        if(LastPosition != null)
        {
            LastPosition.ToIntent(message, "LastPos_");
        }
    }
}
