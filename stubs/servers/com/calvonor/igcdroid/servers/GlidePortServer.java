/*
 * Stand-in for the GlidePort live tracking web server (http://glideport.aero, port 80), used
 * because tests may not reach the real service. JDK only (com.sun.net.httpserver), loopback only.
 * POST /api/dev/<device id> registers the device from its JSON ("uname" needed) and answers it back;
 * POST /api/gt/<track id>/<device id> appends the raw IGC text to the track and answers
 * {"id":"<permanent id>"}. Ids are 16 base64url characters whose last one is the Luhn (mod 64)
 * check character of the first 15; anything else gets 400, an unregistered device 404.
 */
package com.calvonor.igcdroid.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GlidePortServer {
    private static final String B64 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_";
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    /** Device id to its registration fields (uname, cn, glider, tail). */
    public final Map<String, Map<String, String>> Devices = new ConcurrentHashMap<>();
    /** Track id to the IGC text received for it, in arrival order. */
    public final Map<String, StringBuilder> Tracks = new ConcurrentHashMap<>();
    /** Track id to the device that sent it. */
    public final Map<String, String> TrackDevice = new ConcurrentHashMap<>();
    /** Track id to the permanent id given out for it. */
    public final Map<String, String> PermanentIds = new ConcurrentHashMap<>();
    private HttpServer server;

    public GlidePortServer Start() throws IOException { return Start(80); }

    public GlidePortServer Start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::Handle);
        server.start();
        return this;
    }

    public void Stop() { server.stop(0); }

    private void Handle(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] p = x.getRequestURI().getPath().split("/"); // "", "api", "dev"|"gt", ids...
        int code = 400;
        String reply = "bad request";
        if (!x.getRequestMethod().equals("POST")) {
            code = 405;
        } else if (p.length == 4 && p[2].equals("dev") && ValidId(p[3])) {
            Map<String, String> fields = new ConcurrentHashMap<>();
            Matcher m = FIELD.matcher(body);
            while (m.find())
                fields.put(m.group(1), Unescape(m.group(2)));
            if (fields.containsKey("uname")) {
                Devices.put(p[3], fields);
                code = 200;
                reply = "{\"dev\":\"" + p[3] + "\"}";
            }
        } else if (p.length == 5 && p[2].equals("gt") && ValidId(p[3]) && ValidId(p[4])) {
            if (!Devices.containsKey(p[4])) {
                code = 404;
                reply = "unknown device";
            } else {
                Tracks.computeIfAbsent(p[3], k -> new StringBuilder()).append(body);
                TrackDevice.put(p[3], p[4]);
                String id = PermanentIds.computeIfAbsent(p[3], k -> Integer.toString(100000 + PermanentIds.size()));
                code = 200;
                reply = "{\"id\":\"" + id + "\",\"bytes\":" + body.length() + "}";
            }
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    /** 16 base64url characters; odd positions count double (digit sum base 64); total is 0 mod 64. */
    static boolean ValidId(String id) {
        if (id.length() != 16)
            return false;
        int sum = 0;
        for (int i = 0; i < 16; i++) {
            int v = B64.indexOf(id.charAt(i));
            if (v < 0)
                return false;
            if (i % 2 != 0 && i < 15)
                v *= 2;
            sum += v / 64 + v % 64;
        }
        return sum % 64 == 0;
    }

    private static String Unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') { b.append(c); continue; }
            c = s.charAt(++i);
            switch (c) {
                case 'u': b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
