/*
 * Sends one multipart/form-data POST over HttpURLConnection and collects the reply. The calls must
 * come in this order: constructor, any addHeaderField, BeginForm (which opens the request body),
 * any mix of addFormField and addFilePart, then finish. finish writes the closing boundary, puts
 * the HTTP status in Status, returns the reply as lines and disconnects. Text goes through the
 * PrintWriter in the given charset, while file bytes are written straight to the underlying
 * stream.
 */
package com.calvonor.igcdroid;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An HTTP POST with a multipart/form-data body. Header fields go first, then BeginForm opens the
 * body for form fields and files; finish ends it, sets Status and returns the reply's lines.
 */
class MultipartUtility
{
    private static final String LINE_FEED = "\r\n";
    /**
     * Both values are in milliseconds: a 10 s connect timeout and a 30 s read timeout.
     */
    private static final int timeoutConnection = 10000;
    private static final int timeoutSocket = 30000;

    private final String boundary;
    private final String charset;
    private final HttpURLConnection httpConn;
    private OutputStream outputStream;
    private PrintWriter writer;

    /** HTTP status of the reply, set by finish. */
    int Status = 0;

    MultipartUtility (String requestURL, String charset) throws IOException
    {
        this.charset = charset;
        // The boundary must not appear inside any part, and the nanoTime suffix gives each request
        // its own.
        boundary = "----FormBoundary" + Long.toHexString (System.nanoTime ());

        httpConn = (HttpURLConnection) new URL (requestURL).openConnection ();
        httpConn.setConnectTimeout (timeoutConnection);
        httpConn.setReadTimeout (timeoutSocket);
        httpConn.setUseCaches (false);
        httpConn.setDoOutput (true);
        httpConn.setDoInput (true);
        httpConn.setRequestMethod ("POST");
        httpConn.setRequestProperty ("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    /** Only before BeginForm. */
    void addHeaderField (String name, String value)
    {
        // Request properties can no longer be set once the connection is open, and BeginForm's
        // getOutputStream opens it.
        httpConn.setRequestProperty (name, value);
    }

    void BeginForm () throws IOException
    {
        outputStream = httpConn.getOutputStream ();
        // Autoflush only fires on println, printf and format, never on append, so every part
        // flushes explicitly.
        writer = new PrintWriter (new OutputStreamWriter (outputStream, charset), true);
    }

    void addFormField (String name, String value)
    {
        // A field named "a" with value "1" becomes "--" plus the boundary, the Content-Disposition
        // line, the Content-Type line, an empty line and then "1". Every line ends in CRLF.
        writer.append ("--").append (boundary).append (LINE_FEED);
        writer.append ("Content-Disposition: form-data; name=\"").append (name).append ("\"").append (LINE_FEED);
        writer.append ("Content-Type: text/plain; charset=").append (charset).append (LINE_FEED);
        writer.append (LINE_FEED);
        writer.append (value).append (LINE_FEED);
        writer.flush ();
    }

    void addFilePart (String fieldName, File uploadFile) throws IOException
    {
        writer.append ("--").append (boundary).append (LINE_FEED);
        writer.append ("Content-Disposition: form-data; name=\"").append (fieldName)
                .append ("\"; filename=\"").append (uploadFile.getName ()).append ("\"").append (LINE_FEED);
        writer.append ("Content-Type: application/octet-stream").append (LINE_FEED);
        writer.append (LINE_FEED);
        // The part headers must reach the stream before the raw file bytes, which do not pass
        // through the writer.
        writer.flush ();

        try (FileInputStream inputStream = new FileInputStream (uploadFile))
        {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read (buffer)) != -1)
                outputStream.write (buffer, 0, bytesRead);
        }
        outputStream.flush ();

        // This CRLF ends the file content so the next boundary, or the closing one, starts on a
        // line of its own.
        writer.append (LINE_FEED);
        writer.flush ();
    }

    /**
     * Ends the body and reads the reply: the error body's lines when the status is 400 or more.
     */
    List<String> finish () throws IOException
    {
        writer.append ("--").append (boundary).append ("--").append (LINE_FEED);
        // Closing the writer also closes the request stream, which completes the body before the
        // status is read.
        writer.close ();

        Status = httpConn.getResponseCode ();
        // For a status of 400 or more the body comes from the error stream. That stream may be
        // null, and then the list comes back empty.
        InputStream in = Status < HttpURLConnection.HTTP_BAD_REQUEST ? httpConn.getInputStream () : httpConn.getErrorStream ();

        List<String> response = new ArrayList<String> ();
        if (in != null)
        {
            try (BufferedReader reader = new BufferedReader (new InputStreamReader (in, charset)))
            {
                String line;
                while ((line = reader.readLine ()) != null)
                    response.add (line);
            }
        }
        httpConn.disconnect ();
        return response;
    }
}
