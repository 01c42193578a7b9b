package com.calvonor.igcdroid;

// How often do we send GPS positions to the spotting servers.
enum PosFilterType {
    /**
     * The fixed choices run from the shortest interval to the longest.
     */
    eAutomatic,
    e1Second,
    e5Second,
    e1Minute,
    e5Minute
}
