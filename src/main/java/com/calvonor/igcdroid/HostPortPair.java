package com.calvonor.igcdroid;

/**
 * simple object to encapsulate a hostname/port pair.
 */
class HostPortPair {
    /**
     * Stores the values as given, with no check of the host or the port range.
     */
    HostPortPair(String hostname, int port)
    {
        _host = hostname;
        _port = port;
    }
    /** hostname */
    String          _host;
    /** port number */
    int             _port;
}
