/*
 * Stand-in for an OGN APRS-IS server (aprs.glidernet.org:14580), used because tests may not reach
 * the real network. JDK only, loopback only, any free port (the app takes it from prefOGNServer).
 * Like APRS-IS it greets each client with a "#" comment line, answers the login line
 * "user CALL pass CODE vers ..." with "# logresp CALL verified|unverified, server ..." (the pass
 * code is the APRS-IS hash of the call sign), sends a "#" keep-alive after 20 s of silence, and
 * keeps the position lines of verified clients, decoded. Client "#" lines are comments: ignored.
 */
package com.calvonor.igcdroid.servers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OGNServer {
    /** An APRS position report with time, course/speed, altitude and the !Wxy! extra precision. */
    public static class Position {
        public String Call, Raw;
        public int Seconds, Course, SpeedKnots, AltFeet;
        public double Lat, Lon;
    }

    private static final Pattern POS = Pattern.compile(
            "([^>]+)>[^:]*:/(\\d\\d)(\\d\\d)(\\d\\d)h(\\d\\d)(\\d\\d\\.\\d\\d)([NS]).(\\d{3})(\\d\\d\\.\\d\\d)([EW]).(\\d{3})/(\\d{3})/A=(-?\\d+)(?: !W(\\d)(\\d)!)?.*");

    public final List<String> Logins = new CopyOnWriteArrayList<>();
    public final List<Position> Positions = new CopyOnWriteArrayList<>();
    /** Non-comment lines that were not kept: sent before a verified login, or not a position. */
    public final List<String> Rejected = new CopyOnWriteArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    public OGNServer Start() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    clients.add(s);
                    Thread c = new Thread(() -> Serve(s), "OGNServer client");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException ignored) {
                }
            }
        }, "OGNServer");
        t.setDaemon(true);
        t.start();
        return this;
    }

    /** "127.0.0.1:port", the form of prefOGNServer. */
    public String Address() { return "127.0.0.1:" + server.getLocalPort(); }

    /** Closes every client connection, as a server restart would. */
    public void DropClients() {
        for (Socket s : clients) {
            try { s.close(); } catch (IOException ignored) { }
        }
        clients.clear();
    }

    public void Stop() throws IOException {
        server.close();
        DropClients();
    }

    private void Serve(Socket s) {
        try (s) {
            s.setSoTimeout(20000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            out.print("# aprsc stub\r\n");
            out.flush();
            String call = null;
            while (true) {
                String line;
                try {
                    line = in.readLine();
                } catch (SocketTimeoutException e) {
                    out.print("# keepalive\r\n");
                    out.flush();
                    continue;
                }
                if (line == null)
                    return;
                if (line.startsWith("#"))
                    continue;
                String[] w = line.trim().split("\\s+");
                if (w.length >= 4 && w[0].equals("user") && w[2].equals("pass")) {
                    Logins.add(line);
                    boolean ok = w[3].equals(Integer.toString(PassCode(w[1])));
                    call = ok ? w[1] : null;
                    out.print("# logresp " + w[1] + (ok ? " verified" : " unverified") + ", server STUB\r\n");
                    out.flush();
                    continue;
                }
                Matcher m = POS.matcher(line);
                if (call == null || !m.matches()) {
                    Rejected.add(line);
                    continue;
                }
                Position p = new Position();
                p.Raw = line;
                p.Call = m.group(1);
                p.Seconds = Integer.parseInt(m.group(2)) * 3600 + Integer.parseInt(m.group(3)) * 60 + Integer.parseInt(m.group(4));
                String dLat = m.group(14) == null ? "" : m.group(14), dLon = m.group(15) == null ? "" : m.group(15);
                p.Lat = Integer.parseInt(m.group(5)) + Double.parseDouble(m.group(6) + dLat) / 60;
                if (m.group(7).equals("S")) p.Lat = -p.Lat;
                p.Lon = Integer.parseInt(m.group(8)) + Double.parseDouble(m.group(9) + dLon) / 60;
                if (m.group(10).equals("W")) p.Lon = -p.Lon;
                p.Course = Integer.parseInt(m.group(11));
                p.SpeedKnots = Integer.parseInt(m.group(12));
                p.AltFeet = Integer.parseInt(m.group(13));
                Positions.add(p);
            }
        } catch (IOException ignored) {
        }
    }

    /** APRS-IS pass code: 0x73e2 XOR the upper-cased call sign (up to '-') taken as 16-bit pairs. */
    static int PassCode(String call) {
        String c = call.toUpperCase().split("-")[0];
        int hash = 0x73e2;
        for (int i = 0; i < c.length(); i++)
            hash ^= i % 2 == 0 ? c.charAt(i) << 8 : c.charAt(i);
        return hash & 0x7fff;
    }
}
