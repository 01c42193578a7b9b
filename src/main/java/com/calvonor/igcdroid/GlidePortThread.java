/*
 * Streams a growing IGC track file to the glideport server from a background thread. The
 * constructor opens the file and derives DeviceID and a random TrackID. run then loops: it pulls
 * whole records through GetData into _Cache, registers DeviceID once with postDevCommand, and
 * sends the cached text with postIGCData, which clears the cache through DataSent only on success.
 * Between passes the thread waits on _Lock for a delay chosen from the amount of data sent and the
 * retry count. The writer calls FileClosed when it is done, which cuts the wait short, and the
 * loop exits once GetData has nothing left.
 */
package com.calvonor.igcdroid;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONObject;

// Utility class to upload data to the glideport server

class GlidePortThread extends Thread
{
    private static final String _ServerURL = "http://glideport.aero";

    /**
     * Connect and read timeouts for both POST methods, in milliseconds.
     */
    private static final int timeoutConnection = 10000;
    private static final int timeoutSocket = 10000;

    private String ServerURL()
    {
        return _ServerURL;
    }

    private PilotDetails _Pilot;
    private AircraftDetails _Aircraft;
    private File _File;
    private InputStream _instream;
    /**
     * Set by FileClosed on the writer's thread under _Lock and read by run; run ends only when
     * this is true and no data remains.
     */
    private boolean _FileClosed = false;
    private boolean _DevIDRegistered = false;
    private String DeviceID = "";
    private String TrackID = "";
    private int retry = 0;
    private String PermanentTrackID = "";
    private Context context;

    /**
     * Source of the 15 random characters in each TrackID candidate.
     */
    private Random rand = new SecureRandom();

    /**
     * Complete records read from the file but not yet accepted by the server; only DataSent
     * empties it, so after a failed post the same text is sent again, possibly with more records
     * appended.
     */
    private String _Cache = "";
    /**
     * Monitor for the timed wait in run and the notify in FileClosed.
     */
    private final Object _Lock = new Object();

    /**
     * Holds the bytes read after the last line break, i.e. a partial record, at the start of the
     * array until the rest of it arrives.
     */
    private byte[] _Buffer = new byte[BUFFER_SIZE];
    private int _BufferNextFree = 0;
    /**
     * This is 100 bytes over READ_BLOCK_SIZE, so a full block can still be read while up to 100
     * bytes of a partial record are carried; a longer carry shrinks the next read.
     */
    private static final int BUFFER_SIZE = 8292;
    private static final int READ_BLOCK_SIZE = 8192;

    /**
     * Waits in run, in milliseconds: short after a large chunk was sent, long when little or
     * nothing was sent, short between failed sends and long after repeated failures.
     */
    private static final int MORE_DATA_SLEEP_TIME = 1 * 1000;
    private static final int NO_MORE_DATA_SLEEP_TIME = 60 * 1000;
    private static final int SEND_FAIL_RETRY_SLEEP_TIME = 2 * 1000;
    private static final int SEND_FAIL_REPEATEDLY_SLEEP_TIME = 60 * 1000;

    private static final int MAX_IGC_RECORD_SIZE = 100;

    // Constructor
    GlidePortThread(Context context, PilotDetails Pilot, AircraftDetails Aircraft, File file){
        _Pilot = Pilot;
        _File = file;
        _Aircraft = Aircraft;
        this.context = context;

        try {
            _instream = new FileInputStream(_File);
        } catch (Exception e) {
            // With a null stream GetData returns only what is already cached, so the thread idles
            // until FileClosed.
            _instream = null;
        }

        // DevID hashes the build properties, ANDROID_ID and the lowercased email, so DeviceID is
        // the same on each run for the same phone and pilot, while TrackID is new for each thread.
        DeviceID = DevID(_Pilot.Email);

        LOG.i("GlidePort DeviceID: " + DeviceID);

        // Calculate a random TrackID
        RandomizeTrackID();
    }

    String DirectLink()
    {
        // Until the server has answered a data post with an id, this returns a search by the
        // pilot's email; after that it returns a map link to that id.
        if (!_Pilot.GlideportEnabled() || (_File == null)) return "";

        if (PermanentTrackID.isEmpty()) {
            // The second argument keeps '@' unescaped in the query.
            return ServerURL() + "/search?q=email:" + Uri.encode(_Pilot.Email, "@");
        } else {
            return ServerURL() + "/map?p=Track:" + PermanentTrackID;
        }
    }

    // Client calls this when it finished with the file
    void FileClosed()
    {
        synchronized(_Lock) {
            _FileClosed = true;
            // Wakes run from its timed wait, so it notices the end of the file without sitting out
            // the rest of the sleep.
            _Lock.notify();
        }
    }

    // Get some data from the file
    // We search the returned string for the last newline so we only return whole IGC records
    // Should really handle IGC records larger than _Buffer, but who has records > 8K ...
    private String GetData()
    {
        // While we have data from the file
        if (_instream != null) {
            // Only read more while the cache holds less than half a block
            if (_Cache.length() < (READ_BLOCK_SIZE / 2)) {
                try {
                    // Appends after any carried partial record and reads at most one block per
                    // call.
                    int bytes = _instream.read(_Buffer, _BufferNextFree, Math.min(READ_BLOCK_SIZE, BUFFER_SIZE - _BufferNextFree));

                    // At end of file the leftover bytes, complete or not, go into the cache; later
                    // calls keep getting -1 and add nothing.
                    if (bytes == -1) {
                        _Cache += new String(_Buffer, 0, _BufferNextFree);
                        _BufferNextFree = 0;
                    } else {
                        _BufferNextFree += bytes;
                        // Scans back from the last byte for one below space, such as '\n' or '\r'.
                        // E.g. with the 9 bytes B123\r\nB45 the scan stops at index 5 and last_lf
                        // becomes 6, so B123\r\n goes to the cache and the 3 bytes B45 move to the
                        // front. With no such byte, last_lf ends at 0 and everything is kept.
                        int last_lf = _BufferNextFree - 1;
                        while (last_lf >= 0 && _Buffer[last_lf] >= ' ')
                            --last_lf;
                        ++last_lf;
                        _Cache += new String(_Buffer, 0, last_lf);
                        _BufferNextFree -= last_lf;
                        if (_BufferNextFree > 0)
                            System.arraycopy(_Buffer, last_lf, _Buffer, 0, _BufferNextFree);
                    }
                } catch (Exception e) {
                    // Drop the cached data
                    _Cache = "";
                    // The carried bytes in _Buffer survive; only the cached text is lost.
                    LOG.e("GlidePort", e);
                }
            }
        }

        // Returns the whole pending cache, not just what this call read.
        return _Cache;
    }

    private void DataSent()
    {
        // Raises the shared IGCProcessor flag and drops the text the server accepted; run calls
        // this only after postIGCData returns true.
        IGCProcessor.DataSentToGlidePort.set(true);
        _Cache = "";
    }

    // Entry point and main loop of the thread.
    @Override
    public void run()
    {
        // If upload is disabled or there is no file, the stream is closed and the thread ends
        // without contacting the server.
        if (!_Pilot.GlideportEnabled() || _File == null) {
            LOG.i("Exiting GlidePort thread, nothing to do");
            try { if (_instream != null) _instream.close(); } catch (Exception ignored) { }
            return;
        }

        _FileClosed = false;

        while (true) {
            try {
                String data = GetData();

                int sleep_time;

                if (!data.isEmpty()) {
                    // There's some data to send
                    if (!_DevIDRegistered) {
                        // The registration body carries the pilot's email as uname, and adds the
                        // competition, type and registration fields only when they are non-empty,
                        // each escaped by JSONObject.quote.
                        StringBuilder s = new StringBuilder();
                        s.append("{");
                        s.append("\"uname\":").append(JSONObject.quote(_Pilot.Email));
                        if (!_Aircraft.CompetitionID.isEmpty())
                            s.append(",\"cn\":").append(JSONObject.quote(_Aircraft.CompetitionID));
                        if (!_Aircraft.GliderType.isEmpty())
                            s.append(",\"glider\":").append(JSONObject.quote(_Aircraft.GliderType));
                        if (!_Aircraft.GliderID.isEmpty())
                            s.append(",\"tail\":").append(JSONObject.quote(_Aircraft.GliderID));
                        s.append("}");

                        String resp = postDevCommand(s.toString());

                        // Any non-empty reply to a 200 status counts as registered, and
                        // registration is not repeated for this thread afterwards.
                        _DevIDRegistered = !resp.isEmpty();

                        if (_DevIDRegistered)
                            retry = 0;
                        else
                            ++retry;
                    }


                    // Data is posted only after registration; a failed registration costs one
                    // retry and leaves the cache for the next pass.
                    if (_DevIDRegistered) {
                        if (postIGCData(data)) {
                            DataSent();
                            retry = 0;
                        }
                        else {
                            ++retry;
                        }
                    }

                    // E.g. after a successful send of 1500 chars the next pass follows in 1 s,
                    // since more data is likely waiting, while a 300-char send waits 60 s.
                    if (retry == 0) {
                        if (data.length() >= 1024)
                            sleep_time = MORE_DATA_SLEEP_TIME;
                        else
                            sleep_time = NO_MORE_DATA_SLEEP_TIME;
                    } else {
                        // Failures 1 to 3 in a row wait 2 s each; the 4th resets the count and
                        // waits 60 s before the cycle starts again.
                        if (retry > 3) {
                            retry = 0;
                            sleep_time = SEND_FAIL_REPEATEDLY_SLEEP_TIME;
                        } else {
                            sleep_time = SEND_FAIL_RETRY_SLEEP_TIME;
                        }
                    }
                } else {
                    // If the file has been closed *and* there is no more data then we are finished
                    if (_FileClosed) {
                        // Leaving here needs both FileClosed and an empty cache, so pending
                        // records are sent first.
                        LOG.i("Exiting GlidePort thread, done.");
                        if (_instream != null) _instream.close();
                        return;
                    }
                    sleep_time = NO_MORE_DATA_SLEEP_TIME;
                }

                synchronized (_Lock) {
                    LOG.i("GlidePort: zzzzzzzzzzzz");

                    // wait releases _Lock while sleeping, which lets FileClosed take the lock and
                    // notify.
                    _Lock.wait(sleep_time);

                    LOG.i("GlidePort: 000000000000");
                }
            } catch (Exception oe) {
                // Any exception, including an interrupted wait, is logged and the loop continues.
                LOG.stack("GlidePort", oe);
            }
        }
    }

    private void RandomizeTrackID()
    {
        char check = '0';

        // Draws 15 random base-64 characters until their check character is not '0' (value 0),
        // then appends it, giving a 16-character TrackID that never ends in '0'.
        while(check == '0') {
            TrackID = "";

            for (int i = 0; i < 15; ++i)
                TrackID += ToBase64(rand.nextInt(64));

            check = luhn_checksum(TrackID);
        }

        TrackID += check;
    }

    private String postDevCommand(String json_data) {

        String response = "";

        String url = ServerURL() + "/api/dev/" + DeviceID;

        LOG.i("POST:DeviceID register request, " + url + " Data:" + json_data);

        HttpURLConnection conn = null;

        try {
            URL connURL = new URL(url);

            conn = (HttpURLConnection) connURL.openConnection();

            // setDoOutput makes this a POST, and chunked mode sends the body without a
            // Content-Length.
            conn.setDoOutput(true);

            // Disable fixed content length
            conn.setChunkedStreamingMode(0);

            // Set Timeouts
            conn.setConnectTimeout(timeoutConnection);
            conn.setReadTimeout(timeoutSocket);

            conn.setRequestProperty("Content-Type", "application/json");

            if (!json_data.isEmpty()) {
                OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());

                out.write(json_data);
                out.flush();
                out.close();
            }

            // getResponseCode sends the request and waits for the status, bounded by the timeouts.
            int resp_code = conn.getResponseCode();

            // Only status 200 yields a reply; any other status or an exception returns the empty
            // string, which run treats as not registered.
            if (resp_code == HttpURLConnection.HTTP_OK) {
                InputStreamReader in = new InputStreamReader(conn.getInputStream());

                BufferedReader rdr = new BufferedReader(in);

                String reply = "";
                String s;
                while((s = rdr.readLine()) != null)
                    reply += s;

                rdr.close();

                response = reply;
            } else {

                LOG.i("POST response :" + resp_code);

                InputStreamReader in = new InputStreamReader(conn.getErrorStream());

                BufferedReader rdr = new BufferedReader(in);

                // The error body is only logged, the reply stays empty
                String error = "";
                String s;
                while((s = rdr.readLine()) != null)
                    error += s;

                rdr.close();

                LOG.i("POST error :" + error);
            }
        }
        catch(Exception e) {
            LOG.e("POST Exception", e);
        }
        finally {
            if (conn != null)
                conn.disconnect();
        }

        LOG.i("REPLY : " + response);

        return response;
    }

    private boolean postIGCData(String data) {

        // Each post goes to this thread's TrackID and DeviceID, so all chunks from one file land
        // on one track.
        String url = ServerURL() + "/api/gt/" + TrackID + "/" + DeviceID;

        LOG.i("POST:Data size=" + data.length() + ", " + url);

        HttpURLConnection conn = null;

        try {
            URL connURL = new URL(url);

            conn = (HttpURLConnection) connURL.openConnection();

            conn.setDoOutput(true);

            // Disable fixed content length
            conn.setChunkedStreamingMode(0);

            // Set Timeouts
            conn.setConnectTimeout(timeoutConnection);
            conn.setReadTimeout(timeoutSocket);

            conn.setRequestProperty("Content-Type", "raw");

            if (!data.isEmpty()) {
                OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());

                out.write(data);
                out.flush();
                out.close();
            }

            String response = "";

            int resp_code = conn.getResponseCode();

            if (resp_code == HttpURLConnection.HTTP_OK) {
                InputStreamReader in = new InputStreamReader(conn.getInputStream());

                BufferedReader rdr = new BufferedReader(in);

                String s;
                while((s = rdr.readLine()) != null)
                    response += s;

                rdr.close();

                // A 200 body that is not a JSON object throws here and goes to the catch, so the
                // call returns false.
                JSONObject job = new JSONObject(response);
                if (job.has("id")) {
                    // The id the server gives the track; DirectLink then points straight at it.
                    PermanentTrackID = job.getString("id");
                }

                LOG.i("POST: OK : " + response);

                return true;
            }
            else {

                LOG.i("POST response :" + resp_code);

                InputStreamReader in = new InputStreamReader(conn.getErrorStream());

                BufferedReader rdr = new BufferedReader(in);

                String s;
                while((s = rdr.readLine()) != null)
                    response += s;

                rdr.close();

                LOG.i("POST error :" + response);
            }
        }
        catch(Exception e) {
            LOG.e("POST Exception", e);
        }
        finally {
            if (conn != null)
                conn.disconnect();
        }

        LOG.i("Post: Failed");
        return false;
    }

    // return a base64 character for the value
    private static char ToBase64(int i)
    {
        // Maps 0-9 to '0'-'9', 10-35 to 'A'-'Z', 36-61 to 'a'-'z', 62 to '-' and 63 to '_'; e.g.
        // 37 gives 'b'. Values outside 0-63 give '0'.
        if (i < 10)
            return (char) ('0' + i);

        if (i < 36)
            return (char) ('A' + (i - 10));

        if (i < 62)
            return (char) ('a' + (i - 36));

        if (i == 62)
            return '-';

        if (i == 63)
            return '_';

        return '0';
    }

    // return a value from a base64 character
    private static int FromBase64(char c) {
        // Inverse of ToBase64; any other character counts as 0.
        if ((c >= '0') && (c <= '9'))
            return c - '0';
        else if ((c >= 'A') && (c <= 'Z'))
            return (c - 'A') + 10;
        else if ((c >= 'a') && (c <= 'z'))
            return (c - 'a') + 36;
        else if (c == '-')
            return 62;
        else if (c == '_')
            return 63;

        return 0;
    }

    /**
     * Luhn-style check over base-64 digits: odd positions are doubled, and a doubled value of 64
     * or more adds its two base-64 digits. E.g. for "1A" the sum is 1 + 10*2 = 21, and (64 - 21) %
     * 64 = 43 gives 'h'.
     */
    private static char luhn_checksum(String s)
    {
        int sum = 0;
        for(int i=0; i<s.length(); ++i) {
            int val = FromBase64(s.charAt(i));

            if ((i % 2) != 0) {
                val = val * 2;
            }

            // val is below 128, so val / 64 is 0 or 1 and is the high base-64 digit.
            sum += (val / 64) + (val % 64);
        }

        // calc checksum digit and convert to base64
        return ToBase64((64 - (sum % 64)) % 64);
    }

    /**
     * Computes a 16-character id from an MD5 hash of the build properties, the secure ANDROID_ID
     * and the lowercased user, and returns "Error" if MD5 is unavailable.
     */
    static String DevID(String user)
    {
        String key = "";
        String DeviceID = "";
        char c = '0';
        // When the check character is '0', the first character of the rejected id is added to key
        // and the hash is redone, so the result never ends in '0'.
        while (c == '0') {
            String TmpID = key +
                    Build.BOARD + Build.BRAND + Build.DEVICE +
                    Build.DISPLAY + Build.HOST + Build.ID +
                    Build.MANUFACTURER + Build.MODEL + Build.PRODUCT +
                    Build.TAGS + Build.TYPE + Build.USER;

            TmpID += Settings.Secure.getString(IGCDroidApplication.This.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

            TmpID += user.toLowerCase();

            try {
                MessageDigest m = MessageDigest.getInstance("MD5");

                m.update(TmpID.getBytes(), 0, TmpID.length());

                byte[] dig = m.digest();

                DeviceID = "";
                // Takes the low 6 bits of each of the first 15 digest bytes, one base-64 character
                // each; the mask also clears the sign of negative bytes.
                for (int i = 0; i < 15; ++i)
                    DeviceID += ToBase64(dig[i] & 0x3f);
            }
            catch (Exception md5_exception) {
                LOG.e("MD5", md5_exception);
                return "Error";
            }

            c = luhn_checksum(DeviceID);
            key += DeviceID.charAt(0);
        }

        return DeviceID + c;
    }
}
