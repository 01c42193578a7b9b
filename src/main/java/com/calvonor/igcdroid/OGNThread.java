/*
 * Runs a background connection to an APRS server and forwards queued GPS positions to it as
 * position packets. Other threads hand in positions through AddPosition and stop the thread
 * through FileClosed. Both work on shared state under _Lock and notify it, which also ends any
 * Sleep in run early. Each pass of run reconnects when needed and moves the connection through
 * ConnectionState: connect, wait for the server's first line, send the login, then wait for its
 * verification. Positions are sent only in eWorking. A position whose send fails is kept in
 * pushbackRecord so it goes out before any newer one after reconnecting.
 */
package com.calvonor.igcdroid;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class OGNThread extends Thread
{
    /**
     * When true, each line read from and sent to the server is logged, and Sleep logs even when
     * given an empty reason.
     */
    private static final boolean LOG_TRANSMISSIONS = false;

    // Initialise to default values in case the parsing of the pilot fails.
    private static final int _DefaultServerPort = 14580;
    private static final String _DefaultServerURL = "aprs.glidernet.org";
    /**
     * These are static and every constructor call resets them, so the server settings of the most
     * recently built thread apply to all instances.
     */
    private static String _ServerURL = _DefaultServerURL;
    private static int _ServerPort = _DefaultServerPort;

    /**
     * Used both as the connect timeout and as the socket read timeout, in milliseconds.
     */
    private static final int timeoutSocket = 10000;
    // delay for a new attempt at connection with the APRS server
    private static final int RECONNECT_WAIT_DELAY_MS  = 5000;  // The amount of time to wait after a disconnect before retrying
    private static final int NO_MORE_DATA_SLEEP_TIME   = 5000;  // How long to snooze for if there are no pending GPS positions
    private static final int SEND_FAIL_REPEATEDLY_SLEEP_TIME = 60000; // If there are problems keep waiting for a minute
    /**
     * Longest time, in ms, that any state other than eWorking may last before the socket is reset.
     */
    private static final long MAX_CONNECTION_WAIT_DELAY_MS = 5000;
    /**
     * If no line has come from the server for longer than this, the connection is reset, whatever
     * the state.
     */
    private static final long MAX_KEEP_ALIVE_DELAY_MS = 60000;

    /**
     * Set whenever a line is read from the server and whenever the socket is reset, so the
     * keep-alive timeout starts again after each reconnect.
     */
    private long LastAliveMsgReceivedTime;

    /**
     * Set by FileClosed on another thread. run checks it at the top of each pass, then exits and
     * closes the socket.
     */
    private boolean _FileClosed = false;

    /**
     * Guards FlightPositions and _FileClosed. It is also the monitor Sleep waits on, so
     * AddPosition and FileClosed wake the worker early.
     */
    private final Object _Lock = new Object();

    // Last position sent to the spotting server
    private LLH LastPosition = null;

    private final PilotDetails _Pilot;
    private final AircraftDetails _Aircraft;
    private final Context context;
    /**
     * Also caches the resolved server address between connects. ResetSocket clears it, so the next
     * connect looks up the host name again.
     */
    private final OGNDataPacketHelper DataPacketHelper;   // encodes APRS data
    // connection to APRS server
    private Socket ds;
    private BufferedReader dIn;
    private PrintWriter dOut;

    /**
     * First in, first out: AddPosition appends and RemovePosition takes index 0.
     */
    private final List<GPSPosition> FlightPositions; // positions that need to be sent to OGN

    /**
     * Restamped only on a real state change, so setting the same state again does not extend its
     * timeout.
     */
    private long StateEnteredTime;
    /**
     * The transitions happen in PrepareSocket, CheckConnection, ReadReplyPackets and ResetSocket.
     */
    public enum ConnectionState {
        eUndefined,
        eStarting,
        eWaitingForFirstReply,
        eReadyToLogin,
        eWaitingForLoginAck,
        eWorking };

    private ConnectionState CurrentState = ConnectionState.eUndefined;
    /**
     * A position whose send failed. GetNextPosition returns it before anything in the queue, so
     * positions stay in order.
     */
    private GPSPosition pushbackRecord = null;

    OGNThread(Context c, PilotDetails p, AircraftDetails a)
    {
        _Pilot = p;
        _Aircraft = a;
        context = c;
        DataPacketHelper = new OGNDataPacketHelper();
        // The aircraft's OGN ID takes priority; the pilot's is used only when the aircraft's is
        // empty.
        DataPacketHelper.ICAOHexCode = a.OGNID.isEmpty() ? p.OGNID : a.OGNID;

        FlightPositions = new ArrayList<>();

        // OGNServer is "host" or "host:port". If it is empty or the port does not parse, both host
        // and port take the defaults.
        _ServerURL = _DefaultServerURL;
        _ServerPort = _DefaultServerPort;
        if (!p.OGNServer.isEmpty()) {
            String server = _DefaultServerURL;
            int port = _DefaultServerPort;
            try {
                // With "host:1234" this gives host "host" and port 1234. With no colon, the whole
                // string is the host and port keeps its default.
                int colonIndex = p.OGNServer.indexOf(':');
                if (colonIndex != -1) {
                    server = p.OGNServer.substring(0, colonIndex);
                    port = Integer.parseInt(p.OGNServer.substring(colonIndex + 1));
                } else {
                    server = p.OGNServer;
                }
            } catch (Exception ignored) {
                // parseInt threw before port was assigned, so port still holds its default here.
                server = _DefaultServerURL;
            }

            _ServerURL = server;
            _ServerPort = port;
        }
    }

    /**
     * Called from the producer thread. notify wakes the worker if it is sleeping, so the new
     * position is sent without waiting out the full sleep.
     */
    void AddPosition(GPSPosition position) {
        synchronized ( _Lock ) {
            FlightPositions.add( position );
            _Lock.notify();
        }
    }

    /**
     * Returns the oldest queued position, or null when the queue is empty.
     */
    GPSPosition RemovePosition() {
        synchronized ( _Lock ) {
            GPSPosition position = null;
            if (!FlightPositions.isEmpty()) {
                position = FlightPositions.remove(0);
            }
            _Lock.notify();

            return position;
        }
    }

    /**
     * Returns an empty string when OGN is off. Otherwise it returns a map link centred on the last
     * sent position, or the plain site when nothing has been sent yet.
     */
    String DirectLink() {
        if (!_Pilot.OGNEnabled()) {
            return "";
        }
        // Locale.US keeps a decimal point whatever the device locale; for example, latitude
        // 45.1234567 formats as "45.12346".
        return ( LastPosition != null )
                ? "https://glideandseek.com/?viewport=" +
                    String.format(Locale.US, "%.5f", LastPosition._Lat) + "," +
                    String.format(Locale.US, "%.5f", LastPosition._Long) + ",10"
                : "https://glideandseek.com";
    }

    private void SetCurrentState (ConnectionState s) {
        if (s != CurrentState) {
            LOG.i("OGN CurrentState : " + s.toString());
            CurrentState = s;
            StateEnteredTime = System.currentTimeMillis();
        }
    }

    /**
     * Asks run to stop. The notify ends any current Sleep, so the exit is not delayed by up to a
     * minute.
     */
    void FileClosed() {
        synchronized (_Lock) {
            _FileClosed = true;
            _Lock.notify();
        }
    }

    /**
     * pushbackRecord is touched only on the worker thread, in run and here, so it is read without
     * the lock.
     */
    private GPSPosition GetNextPosition() {
        GPSPosition rVal = null;
        if (pushbackRecord != null) {
            rVal = pushbackRecord;
            pushbackRecord = null;
        } else {
            rVal = RemovePosition();
        }
        return rVal;
    }

    /**
     * Raises a shared flag in IGCProcessor after each successful position send.
     */
    private void DataSent() {
        IGCProcessor.DataSentToOGN.set(true);
    }

    /**
     * Connects with a 10 s timeout and opens a line reader and writer, and on success moves to
     * eWaitingForFirstReply. On any failure it closes the socket, then waits up to 5 s (less if
     * notified) before run tries again.
     */
    private void PrepareSocket() {
        try {
            SetCurrentState(ConnectionState.eStarting);

            ds = new Socket();

            // Resolved once per connection cycle, because ResetSocket clears it on each failure.
            if (DataPacketHelper.serverAddress == null) {
                DataPacketHelper.serverAddress = InetAddress.getByName(_ServerURL);
            }

            InetSocketAddress s = new InetSocketAddress(DataPacketHelper.serverAddress, _ServerPort);
            ds.connect(s, timeoutSocket);
            ds.setSoTimeout(timeoutSocket);

            dOut = new PrintWriter(ds.getOutputStream(), true);

            dIn = new BufferedReader(new InputStreamReader(ds.getInputStream()));

            SetCurrentState(ConnectionState.eWaitingForFirstReply);
        } catch (Exception e) {
            LOG.e("OGN PrepareSocket failed :", e);
            ResetSocket();
            Sleep("Server connect failed", RECONNECT_WAIT_DELAY_MS);
        }
    }

    /**
     * Works with a null ds, because the exception from close is swallowed. Setting eStarting makes
     * the next CheckConnection reconnect, and the keep-alive clock restarts.
     */
    private void ResetSocket() {
        LOG.i("OGN ResetSocket");
        // release connection
        try {
            ds.close();
        } catch (Exception ignored) {
        }
        SetCurrentState(ConnectionState.eStarting);

        ds = null;
        DataPacketHelper.serverAddress = null;

        LastAliveMsgReceivedTime = System.currentTimeMillis();
    }

    private boolean SocketOK() {
        return ds != null && ds.isConnected() && !ds.isClosed();
    }

    @Override
    public void run() {
        // A pilot without OGN enabled, or without a usable OGN ID, ends the thread at once without
        // connecting.
        if (!_Pilot.OGNEnabled()) {
            LOG.i("Exiting OGN thread, nothing to do");
            return;
        }

        _FileClosed = false;
        boolean justDidWork;

        ds = null;
        LastAliveMsgReceivedTime = System.currentTimeMillis();
        SetCurrentState(ConnectionState.eStarting);

        while ( true ) {
            if ( _FileClosed )
                break;

            try {
                // When network problems are detected, the socket is dropped and the thread waits a
                // minute before the next pass.
                if ( Utils.IPIssuesDetected(context) ) {
                    ResetSocket();
                    Sleep("bad IP", SEND_FAIL_REPEATEDLY_SLEEP_TIME);
                    continue;
                }

                CheckConnection();

                // Besides reporting whether any line arrived, this moves the state to
                // eReadyToLogin or eWorking.
                justDidWork = ReadReplyPackets();

                if (justDidWork) {
                    // Every pass that received a line sends a comment line back, so the server
                    // sees traffic from this client.
                    SendPacket("# Yes, I'm alive");
                }

                // Drains the queue while logged in. A failed send resets the socket to eStarting,
                // which ends this loop.
                while (CurrentState == ConnectionState.eWorking) {
                    GPSPosition position = GetNextPosition();
                    if (position == null) {
                        break;
                    }

                    String conditioned = DataPacketHelper.PositionToPacket(position);
                    if (SendPacket(conditioned)) {
                        LastPosition = position.llh;
                        DataSent();
                    } else {
                        // Keeps the failed position so it is sent first after reconnecting, then
                        // waits a minute.
                        pushbackRecord = position;
                        Sleep("failed", SEND_FAIL_REPEATEDLY_SLEEP_TIME);
                    }
                }

                if (CurrentState == ConnectionState.eWorking) {
                    // Nothing is left to send, so it waits up to 5 s; AddPosition or FileClosed
                    // can wake it sooner.
                    Sleep("", NO_MORE_DATA_SLEEP_TIME);
                }

            } catch (Exception ex) {
                // Any unexpected exception is logged, and the loop carries on after a minute.
                LOG.stack("OGN", ex);
                Sleep("exception", SEND_FAIL_REPEATEDLY_SLEEP_TIME);
            }
        }

        ResetSocket();
        LOG.i("Exiting OGN thread, done.");
    }

    /**
     * With no usable socket, starts a connection. Otherwise the socket is reset if no line has
     * arrived for 60 s, or if a state other than eWorking has lasted over 5 s. For example,
     * entering eWaitingForLoginAck at t=0 with no verification line by t=5001 ms causes a reset.
     * In eReadyToLogin it sends the login, and moves on only if the write succeeded.
     */
    private void CheckConnection() {
        if (!SocketOK()) {
            PrepareSocket();
        } else {
            long now = System.currentTimeMillis();
            boolean goWrong = ((now - LastAliveMsgReceivedTime) > MAX_KEEP_ALIVE_DELAY_MS);
            switch ( CurrentState) {
                case eWorking:
                    break;
                case eReadyToLogin:
                default:
                    // Every state except eWorking also gets the 5 s limit per state.
                    goWrong = goWrong || (now - StateEnteredTime) > MAX_CONNECTION_WAIT_DELAY_MS;
                    break;
            }

            if (goWrong) {
                ResetSocket();
            } else if (CurrentState == ConnectionState.eReadyToLogin) {
                if (SendPacket(DataPacketHelper.LoginMsg())) {
                    SetCurrentState(ConnectionState.eWaitingForLoginAck);
                }
            }
        }
    }

    /**
     * Reads only characters that are already available, so it does not block on the read timeout.
     * It stops at '\n', which is not stored, or at end of stream, and keeps any '\r'. It returns
     * null when nothing was gathered, as with a bare newline. Read errors are swallowed, and
     * whatever was gathered is returned.
     */
    private String readLine() {
        final StringBuilder b = new StringBuilder();
        int c;
        try {
            while (dIn.ready()) {
                c = dIn.read();
                if ((c == -1) || (c == '\n'))
                    break;
                b.append((char) c);
            }
        } catch (Exception ignored) {
        }
        if (b.length() == 0) {
            return null;
        }
        return b.toString();
    }

    /**
     * Consumes every line currently available. A line containing the login verification text moves
     * to eWorking; any other line while in eWaitingForFirstReply moves to eReadyToLogin. Returns
     * true if at least one non-empty line was read. An exception resets the socket and returns
     * false.
     */
    private boolean ReadReplyPackets() {
        boolean packetRead = false;

        if (!SocketOK()) {
            return packetRead;
        }

        try {
            while (dIn.ready()) {
                String line = readLine();
                if (line == null) continue; // a lone line end
                if (LOG_TRANSMISSIONS) {
                    LOG.i("OGN reply:" + line);
                }
                if (line.contains("logresp IGCDroid verified")) {
                    LOG.i("OGN login verified");
                    SetCurrentState(ConnectionState.eWorking);
                } else if (CurrentState == ConnectionState.eWaitingForFirstReply) {
                    SetCurrentState(ConnectionState.eReadyToLogin);
                }
                LastAliveMsgReceivedTime = System.currentTimeMillis();
                packetRead = true;
            }
        } catch (Exception e) {
            LOG.i("OGN exception : " + e.getMessage());
            ResetSocket();
            return false;
        }
        return packetRead;
    }

    /**
     * Writes one line ending in CRLF. Returns false when there is no socket or the write fails; a
     * failed write also resets the socket.
     */
    private boolean SendPacket(String packet) {
        if (!SocketOK()) {
            return false;
        }

        boolean rVal = true;
        try {
            if (LOG_TRANSMISSIONS) {
                LOG.i("OGN SendPacket : " + packet);
            }
            dOut.print(packet + "\r\n");
            // A PrintWriter never throws: checkError() flushes and reports a failed write.
            if (dOut.checkError()) throw new java.io.IOException("write failed");
        } catch (Exception e) {
            LOG.i("OGN exception : " + e.getMessage());
            ResetSocket();
            rVal = false;
        }
        return rVal;
    }

    /**
     * Waits up to ms on _Lock. AddPosition, RemovePosition and FileClosed notify it, which ends
     * the wait early. An interruption is swallowed, and an empty reason suppresses the log line.
     */
    private void Sleep(String reason, int ms) {
        try {
            synchronized (_Lock) {
                if (!reason.isEmpty() || LOG_TRANSMISSIONS) {
                    LOG.i("OGN: " + reason + ", zzzzzzzzzzzz");
                }
                _Lock.wait(ms);
            }
        } catch (Exception ignored) {
        }
    }
}
