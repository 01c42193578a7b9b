package com.calvonor.igcdroid;

import java.util.Calendar;

/**
 * Builds FlightStats for one flight at a time. A fresh FlightStats starts each time positions
 * switch from not-in-flight to in-flight.
 */
class StatsProcessor
    {
    FlightStats Stats = new FlightStats();
    /**
     * ResetStats does not clear this. TagRelease sets it to the release height.
     */
    int MinHeight = 0;
    boolean InFlight;
    GPSProcessor processor;

    StatsProcessor(GPSProcessor processor)
        {
        this.processor = processor;
        }

    void Stop()
        {
        ResetStats();
        }

    void Start()
        {
        InFlight = false;
        ResetStats();
        }

    void ResetStats()
        {
        Stats = new FlightStats();
        }

    void Process(GPSPosition pos)
        {
        // Positions without llh are ignored and do not change InFlight.
        if (pos.llh == null)
            {
            return; // Empty record.
            }

        if (!pos._InFlight)
            {
            // Clearing this makes the next in-flight position start a new stats session.
            InFlight = false;
            return;
            }

        if (!InFlight)
            {
            // ************************************************************************
            // Just transitioned to an In Flight state. This means that a new stats
            // session is starting.
            // ************************************************************************
            ResetStats();

            InFlight = true;
            processor._GPSStopped = false; // a stall before this flight does not flag it
            Stats.Launch = pos.llh;
            Stats.StartTime = Calendar.getInstance().getTime();
            // GPS times are in ms and stored here in seconds.
            Stats.StartGPSTime = pos._Time / 1000;
            }

        // ******************************************************************************************************************
        // Update the direct links into the web viewers as they can change during the flight.
        // ******************************************************************************************************************
        if (processor._GPThread != null) Stats.GlidePortDirectLink = processor._GPThread.DirectLink();
        if (processor._SLThread != null) Stats.SkyLinesDirectLink = processor._SLThread.DirectLink();
        if (processor._OGNThread != null) Stats.OGNDirectLink = processor._OGNThread.DirectLink();

        if (processor._GPSStopped)
            Stats.GPSStopped = true;

        Stats.LastPosition = pos;

        // ******************************************************************************************************************
        // Update speed related settings
        // ******************************************************************************************************************
        Stats.Duration = pos._Time / 1000 - Stats.StartGPSTime;

        if (Stats.Duration < 0)
            { // If we launch just before midnight and land after it then we will end up with a negative interval here.
            // Example: a start of 86000 s and a current 400 s give -85600, plus 86400 = 800 s.
            Stats.Duration = Stats.Duration + 24 * 60 * 60;
            }

        Stats.CurrentSpeed = pos._kph;
        if (Stats.CurrentSpeed > Stats.MaxSpeed)
            {
            Stats.MaxSpeed = Stats.CurrentSpeed;
            }

        // ******************************************************************************************************************
        // Update altitude related stats
        // ******************************************************************************************************************
        Stats.CurrentAltitude = (int) pos.llh._Height;

        if (Stats.CurrentAltitude > Stats.MaxAltitude)
            {
            Stats.MaxAltitude = Stats.CurrentAltitude;
            }

        if (pos._InFlight)
            {
            if (Stats.Release != null)
                { // Only update max gain if we actually have a release altitude set.
                // MinHeight is the lowest point since release, and MaxGain is the biggest climb
                // above it. Example: release at 800 m, drop to 500, climb to 1400 gives a gain of
                // 900.
                if (Stats.CurrentAltitude < MinHeight)
                    {
                    MinHeight = Stats.CurrentAltitude;
                    }
                if (Stats.MaxGain < Stats.CurrentAltitude - MinHeight)
                    {
                    Stats.MaxGain = Stats.CurrentAltitude - MinHeight;
                    }
                }
            }
        }

    void TagFileName(String fname)
        {
        Stats.IGCFileName = fname;
        }

    void TagRelease(GPSPosition pos, String comment)
        {
        // ******************************************************************************************************************
        // Don't allow override of a release altitude - first one wins. Also ignore the initial markers if not InFlight.
        // ******************************************************************************************************************
        if (pos._InFlight && Stats.Release == null && pos.llh != null)
            {
            MinHeight = (int) pos.llh._Height; // Default min height to release height.
            Stats.Release = pos.llh;
            // Seconds into the day. Example: 90000000 ms gives 90000 s, which mod 86400 is 3600.
            Stats.ReleaseTime = (pos._Time / 1000) % (24 * 60 * 60);

            LOG.i(String.format("Release Alt set : %8.1f, %s", Stats.Release._Height, comment));
            }
        }
    }
