/*
 * Tails an IGC file while it is still being written and sends each B record to the SkyLines
 * tracking server as one UDP datagram. GetNextRecord reads the file in blocks into a byte buffer,
 * moves complete lines into a string cache, and keeps any unfinished line for the next read. run
 * loops over those records, sends B records with retries, and sleeps on _Lock whenever there is
 * nothing to do. FileClosed sets a flag under the same lock and wakes the thread, which then exits
 * once an empty record comes back. A record that fails to send is held in pushbackRecord and is
 * returned first on the next pass.
 */
package com.calvonor.igcdroid;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

class SkyLinesThread extends Thread
    {
    private static final String _ServerURL = "skylines.aero";

    private static final int READ_BLOCK_SIZE = 8192;
    private static final int MAX_IGC_RECORD_SIZE = 100;
    /**
     * The buffer holds one read block plus the unfinished tail of the previous block, which is
     * moved to the front and sits before the next read at offset _BufferNextFree.
     */
    private static final int BUFFER_SIZE = READ_BLOCK_SIZE + MAX_IGC_RECORD_SIZE;

    private static final int SEND_FAIL_RETRY_SLEEP_TIME = 2000; // 2 seconds
    private static final int SEND_FAIL_REPEATEDLY_SLEEP_TIME = 1 * 60 * 1000; // 1 minute

    private static final int NO_MORE_DATA_SLEEP_TIME = 1 * 60 * 1000; // 1 minutes

    private InputStream _instream;

    private File _File;
    private Context context;
    private boolean _FileClosed = false;
    /**
     * Complete lines not yet returned, still separated by their control characters.
     */
    private String _Cache = "";
    private final Object _Lock = new Object();
    private byte[] _Buffer = new byte[BUFFER_SIZE];
    /**
     * Bytes 0 to _BufferNextFree-1 are the start of a line whose terminator has not been read yet.
     */
    private int _BufferNextFree = 0;
    private SkyLineDataPacketHelper DataPacketHelper;
    private AircraftDetails _Aircraft;
    private PilotDetails _Pilot;
    private String pushbackRecord = "";

    /**
     * If the file can't be opened, _instream stays null, GetNextRecord then yields only empty
     * records, and run just sleeps until FileClosed.
     */
    SkyLinesThread(Context c, PilotDetails pilot, AircraftDetails aircraft, File file)
        {
        _Pilot = pilot;
        _File = file;
        _Aircraft = aircraft;
        context = c;
        DataPacketHelper = new SkyLineDataPacketHelper();
        DataPacketHelper.SLTrackingKey = _Pilot.SLTrackingKey;
        try
            {
            _instream = new FileInputStream(_File);
            }
        catch (Exception ignored)
            {
            _instream = null;
            }
        }

    String DirectLink()
        {
        // StatsProcessor copies this into its stats on every position, so an empty string means no
        // tracking link.
        return (_Pilot.SkyLinesEnabled() && _File != null
               ? "https://www.skylines.aero/tracking"
               : "");
        }

    void FileClosed()
        {
        synchronized (_Lock)
            {
            _FileClosed = true;
            // notify cuts short a wait in Sleep, so the thread sees the closure without waiting
            // out the full minute.
            _Lock.notify();
            }
        }

    private String GetNextRecord()
        {
        // A record that failed to send comes back before anything newer, so fixes go out in file
        // order.
        if (!pushbackRecord.isEmpty())
            {
            String s = pushbackRecord;
            pushbackRecord = "";
            return s;
            }

        // Reads only while the cache is under 4096 chars, which bounds its growth. available()
        // keeps the read from blocking on a growing file.
        if (_instream != null && _Cache.length() < 4096)
            {
            try
                {
                int readsize = -1;
                if (_instream.available() > 0)
                    readsize = _instream.read(_Buffer, _BufferNextFree, READ_BLOCK_SIZE);
                // readsize also stays -1 when no bytes are available yet, so the held partial line
                // is moved to the cache in that case too.
                if (readsize == -1) // It's EOF or there's no more data to read, so consume  the rest of the buffer and be done.
                    {
                    _Cache += new String(_Buffer, 0, _BufferNextFree);
                    _BufferNextFree = 0;
                    }
                else
                    {
                    _BufferNextFree = _BufferNextFree + readsize;
                    int endPos = _BufferNextFree - 1;
                    // Scans back to the last control character. Example: "B123\r\nB45" gives
                    // endPos 6, the cache gets "B123\r\n" and "B45" (3 bytes) moves to the front.
                    // With no control character, endPos ends at 0 and the whole buffer is kept.
                    while (endPos >= 0 && _Buffer[endPos] >= 32)
                        endPos--; // Char at endPos will be consumed as we're adding 1 below.
                    endPos++;
                    _Cache += new String(_Buffer, 0, endPos);
                    int tocopy = _BufferNextFree - endPos;
                    _BufferNextFree = tocopy;
                    if (tocopy > 0)
                        {
                        System.arraycopy(_Buffer, endPos, _Buffer, 0, tocopy);
                        }
                    }
                }
            catch (Exception ex)
                {
                _Cache = ""; // Something strange happened, so bin what we retrieved and restart just in case.
                LOG.e("SkyLines", ex);
                }
            }
        // Splits off the first line and then skips every following control character, so blank
        // lines are dropped; an empty cache yields "".
        int pos = 0; // Remove any trailing CRLF and chop it off.
        while (pos < _Cache.length() && _Cache.charAt(pos) >= 32)
            pos++;
        String s = _Cache.substring(0, pos);
        while (pos < _Cache.length() && _Cache.charAt(pos) < 32)
            pos++;
        _Cache = _Cache.substring(pos);
        return s;
        }

    /**
     * Sets the flag shared with IGCProcessor to show that at least one fix reached SkyLines.
     */
    private void DataSent()  { IGCProcessor.DataSentToSkyLines.set(true); }

    @Override
    public void run()
        {
        // When tracking is off or there is no file, the thread logs and ends at once.
        if (_Pilot.SkyLinesEnabled() && _File != null)
            {
            _FileClosed = false;
            DatagramSocket sock = null;
            while (true)
                {
                try
                    {
                    if (Utils.IPIssuesDetected(context))
                        {
                        Sleep("bad IP", NO_MORE_DATA_SLEEP_TIME);
                        continue;
                        }
                    // The address is resolved and the socket is made on the first pass. If
                    // resolving throws, serverAddress stays null, so the next pass tries again
                    // after the catch's sleep.
                    if (DataPacketHelper.serverAddress == null)
                        {
                        InetAddress address = InetAddress.getByName(_ServerURL);
                        DataPacketHelper.serverAddress = new InetSocketAddress(address, 5597);
                        sock = new DatagramSocket();
                        }

                    // Records that are neither B nor empty are skipped without being sent.
                    String record = GetNextRecord();
                    if (record.startsWith("B"))
                        {
                        DatagramPacket p = DataPacketHelper.BRecordToPacket(record);
                        if (SendPacketWithRetry(sock, p))
                            DataSent();
                        else
                            {
                            pushbackRecord = record;
                            Sleep("failed", SEND_FAIL_REPEATEDLY_SLEEP_TIME);
                            }
                        }
                    else
                        {
                        if (record.isEmpty())
                            {
                            // Exit needs both an empty record and a closed file, so lines already
                            // written are sent before the thread stops.
                            if (_FileClosed)
                                {
                                LOG.i("Exiting SkyLines thread, done.");
                                if (_instream != null) _instream.close();
                                sock.close();
                                return; // That's the end of it.
                                }
                            Sleep("no more", NO_MORE_DATA_SLEEP_TIME);
                            }
                        }
                    }
                catch (Exception ex)
                    {
                    // Any failure is logged and followed by a one-minute pause, and the loop goes
                    // on.
                    LOG.stack("SkyLines", ex);
                    Sleep("exception", NO_MORE_DATA_SLEEP_TIME);
                    }
                }
            }
        LOG.i("Exiting SkyLines thread, nothing to do");
        }


    /**
     * Up to three attempts with a 2 s sleep after each failure, the last one included, so a packet
     * can fail for about 6 s before false is returned.
     */
    private boolean SendPacketWithRetry(DatagramSocket s, DatagramPacket p)
        {
        for (int i = 0; i < 3; i++)
            {
            try
                {
                s.send(p);
                return true;
                }
            catch (Exception ex)
                {
                LOG.i("SkyLines exception : " + ex.getMessage());
                }
            Sleep("retry", SEND_FAIL_RETRY_SLEEP_TIME);
            }
        return false; // No success in transmitting packet.
        }

    /**
     * wait releases _Lock while sleeping, so FileClosed can take the lock and notify; an interrupt
     * just ends the sleep early.
     */
    private void Sleep(String m, int time)
        {
        try
            {
            synchronized (_Lock)
                {
                LOG.i("SkyLines: " + m + ", zzzzzzzzzzzz");
                _Lock.wait(time);
                LOG.i("SkyLines: 000000000000");
                }

            }
        catch (Exception ignored) {}
        }
    }
