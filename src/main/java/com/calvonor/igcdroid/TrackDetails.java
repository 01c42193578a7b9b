/*
 * Snapshot of tracking state (in flight, motion, satellite count, quality, accuracy) with a static
 * latest slot guarded by a lock. Storing copies the object given, so later changes to it don't
 * reach the slot, and null clears the slot. The getter returns the stored instance itself, shared
 * by every caller.
 */
package com.calvonor.igcdroid;

class TrackDetails
    {
    private static final Object Latest_Lock = new Object();
    private static TrackDetails m_Latest;

    boolean InFlight = false;
    boolean Sinking;
    boolean Stationary = true;
    boolean Turning = false;
    int SVCount = 0;
    int Quality = Constants.eNoPosition;
    int Accuracy = 0;

    TrackDetails() { }

    TrackDetails(TrackDetails Details)
        {
        InFlight = Details.InFlight;
        Stationary = Details.Stationary;
        Turning = Details.Turning;
        Sinking = Details.Sinking;
        SVCount = Details.SVCount;
        Quality = Details.Quality;
        Accuracy = Details.Accuracy;
        }

    static void Latest(TrackDetails d)
        {
        synchronized (Latest_Lock)
            {
            if (d == null)
                m_Latest = null;
            else
                m_Latest = new TrackDetails(d);
            }
        }

    static TrackDetails Latest()
        {
        synchronized (Latest_Lock)
            {
            return m_Latest;
            }
        }
    }
