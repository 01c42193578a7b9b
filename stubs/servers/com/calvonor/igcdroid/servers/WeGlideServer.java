/*
 * Stand-in for the WeGlide API server (https://api.weglide.org, port 443), used because tests may
 * not reach the real service and its sign-in needs a real pilot account. JDK only
 * (com.sun.net.httpserver over TLS with the self-signed key "weglide" of stubs/tls.p12), loopback only.
 * GET /v1/oauth/authorize stands for the sign-in page: for the registered client and redirect URI
 * it signs in its one pilot and redirects there with a new one-time code (RFC 6749 4.1.2).
 * POST /v1/oauth/token (multipart/form-data, as the app sends it) answers the authorization_code and
 * refresh_token grants with new tokens on one line, the refresh token rotated, and refuses bad
 * requests with 400/401 and an RFC 6749 5.2 error.
 * POST /v1/igcfile with "Authorization: Bearer <access token>" and a multipart part "file" holding
 * an IGC file (A record first, HFDTE date) keeps it as a new flight and answers 201 [{"id":<id>}].
 */
package com.calvonor.igcdroid.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Routes every /v1/ request by method and path, and links its three routes through shared sets: a
 * code put in Codes by the authorize redirect is removed when traded at the token route, which
 * adds fresh access and refresh tokens, and an upload is only stored under the next flight number
 * when its bearer token is in AccessTokens.
 */
public class WeGlideServer {
    public static final String KEY_STORE = "stubs/tls.p12", ALIAS = "weglide";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern BOUNDARY = Pattern.compile("^multipart/form-data;.*boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** One part of a multipart body. */
    public static class Part {
        public final String Name, FileName;
        public final byte[] Data;

        Part(String name, String fileName, byte[] data) {
            Name = name;
            FileName = fileName;
            Data = data;
        }
    }

    public final String ClientId, ClientSecret, RedirectUri;
    /** Codes given out and not yet traded. */
    public final Set<String> Codes = ConcurrentHashMap.newKeySet();
    public final Set<String> AccessTokens = ConcurrentHashMap.newKeySet();
    public final Set<String> RefreshTokens = ConcurrentHashMap.newKeySet();
    /** Flight id to the uploaded file part. */
    public final Map<Integer, Part> Flights = new ConcurrentHashMap<>();
    private final AtomicInteger nextFlightId = new AtomicInteger(1001);
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;

    public WeGlideServer(String clientId, String clientSecret, String redirectUri) {
        ClientId = clientId;
        ClientSecret = clientSecret;
        RedirectUri = redirectUri;
    }

    public WeGlideServer Start() throws Exception { return Start(443); }

    public WeGlideServer Start(int port) throws Exception {
        KeyStore all = KeyStore.getInstance("PKCS12"), mine = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            all.load(in, PASSWORD);
        }
        mine.load(null, null);
        mine.setKeyEntry(ALIAS, all.getKey(ALIAS, PASSWORD), PASSWORD, all.getCertificateChain(ALIAS));
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(mine, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v1/", this::Handle);
        server.start();
        return this;
    }

    public void Stop() { server.stop(0); }

    private void Handle(HttpExchange x) throws IOException {
        String route = x.getRequestMethod() + " " + x.getRequestURI().getPath();
        if (route.equals("GET /v1/oauth/authorize"))
            Authorize(x);
        else if (route.equals("POST /v1/oauth/token"))
            Token(x);
        else if (route.equals("POST /v1/igcfile"))
            Upload(x);
        else
            Reply(x, 404, "{\"detail\":\"Not Found\"}");
    }

    private void Authorize(HttpExchange x) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = x.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        // An unknown client or redirect URI gets an error page, never a redirect.
        if (!ClientId.equals(q.get("client_id")) || !RedirectUri.equals(q.get("redirect_uri"))) {
            Reply(x, 400, Error("invalid_request", "unknown client or redirect_uri"));
            return;
        }
        String to = RedirectUri + "?error=unsupported_response_type";
        if ("code".equals(q.get("response_type"))) {
            String code = NewToken();
            Codes.add(code);
            to = RedirectUri + "?code=" + code;
        }
        if (q.containsKey("state"))
            to += "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Location", to);
        x.sendResponseHeaders(302, -1);
        x.close();
    }

    private void Token(HttpExchange x) throws IOException {
        List<Part> parts = Multipart(x);
        Map<String, String> f = new HashMap<>();
        for (Part p : parts == null ? List.<Part>of() : parts)
            f.put(p.Name, new String(p.Data, StandardCharsets.UTF_8));
        String grant = f.get("grant_type");

        if (grant == null)
            Reply(x, 400, Error("invalid_request", "grant_type missing"));
        else if (!ClientId.equals(f.get("client_id")) || !ClientSecret.equals(f.get("client_secret")))
            Reply(x, 401, Error("invalid_client", "client authentication failed"));
        else if (grant.equals("authorization_code")) {
            // A code is good for one try, and only with the redirect URI it was given for.
            boolean known = f.get("code") != null && Codes.remove(f.get("code"));
            if (known && RedirectUri.equals(f.get("redirect_uri")))
                Issue(x);
            else
                Reply(x, 400, Error("invalid_grant", "bad code or redirect_uri"));
        } else if (grant.equals("refresh_token")) {
            if (f.get("refresh_token") != null && RefreshTokens.remove(f.get("refresh_token")))
                Issue(x);
            else
                Reply(x, 400, Error("invalid_grant", "bad refresh_token"));
        } else
            Reply(x, 400, Error("unsupported_grant_type", "grant_type not supported"));
    }

    private void Issue(HttpExchange x) throws IOException {
        String access = NewToken(), refresh = NewToken();
        AccessTokens.add(access);
        RefreshTokens.add(refresh);
        x.getResponseHeaders().set("Cache-Control", "no-store");
        Reply(x, 200, "{\"access_token\":\"" + access + "\",\"token_type\":\"bearer\",\"expires_in\":3600,"
                + "\"refresh_token\":\"" + refresh + "\"}");
    }

    private void Upload(HttpExchange x) throws IOException {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !AccessTokens.contains(auth.substring(7))) {
            x.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            Reply(x, 401, "{\"detail\":\"Could not validate credentials\"}");
            return;
        }
        Part file = null;
        List<Part> parts = Multipart(x);
        for (Part p : parts == null ? List.<Part>of() : parts)
            if (p.Name.equals("file") && p.FileName != null)
                file = p;
        String igc = file == null ? "" : new String(file.Data, StandardCharsets.ISO_8859_1);
        if (file == null)
            Reply(x, 422, "{\"detail\":\"field required: file\"}");
        else if (!igc.startsWith("A") || !igc.contains("\nHFDTE"))
            Reply(x, 400, "{\"detail\":\"No valid IGC file: no A record or no date recorded in H File\"}");
        else {
            int id = nextFlightId.getAndIncrement();
            Flights.put(id, file);
            Reply(x, 201, "[{\"id\":" + id + "}]");
        }
    }

    /** The parts of a multipart/form-data body, or null when it is not one. */
    private static List<Part> Multipart(HttpExchange x) throws IOException {
        String type = x.getRequestHeaders().getFirst("Content-Type");
        Matcher b = BOUNDARY.matcher(type == null ? "" : type);
        byte[] body = x.getRequestBody().readAllBytes();
        if (!b.find())
            return null;
        byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter may open the body, without the line break before it.
        int at = IndexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        if (at != 0)
            at = IndexOf(body, delimiter, 0);
        else
            at = -2;
        List<Part> parts = new ArrayList<>();
        while (at != -1) {
            int start = at + delimiter.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-')
                return parts;
            start += 2;
            int next = IndexOf(body, delimiter, start);
            int headEnd = IndexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next)
                return null;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(head), file = FILENAME.matcher(head);
            if (!name.find())
                return null;
            parts.add(new Part(name.group(1), file.find() ? file.group(1) : null,
                    Arrays.copyOfRange(body, headEnd + 4, next)));
            at = next;
        }
        return null;
    }

    private static int IndexOf(byte[] data, byte[] what, int from) {
        for (int i = Math.max(from, 0); i + what.length <= data.length; i++) {
            int j = 0;
            while (j < what.length && data[i + j] == what[j])
                j++;
            if (j == what.length)
                return i;
        }
        return -1;
    }

    private String NewToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String Error(String error, String description) {
        return "{\"error\":\"" + error + "\",\"error_description\":\"" + description + "\"}";
    }

    private static void Reply(HttpExchange x, int code, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, out.length);
        x.getResponseBody().write(out);
        x.close();
    }
}
