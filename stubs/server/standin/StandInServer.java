package standin;

import app.crypto.DrmChecker;
import app.event.StringCipher;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the outside servers the player talks to (test scope: for the start command and
 * tests, never in the app). One HTTP server on a free loopback port; start() points the JVM proxy
 * setting (http.proxyHost/http.proxyPort) at it, so the fixed hosts in the code reach it, and it
 * answers by Host header and path:
 * <ul>
 * <li>license.example/spauth.php: the licence server. It ALWAYS refuses, with a well-formed reply.</li>
 * <li>events.example/event ({@link #EVENT_URL}): the app-event server ({@link EventServer}).</li>
 * <li>session.example/session ({@link #SESSION_URL}): the session server ({@link SessionServer}).</li>
 * <li>blist.example/player_ent/blist_native.html: the file blist.json of the folder, encrypted the
 * way MediaGuardManager decrypts it.</li>
 * <li>any other host: the content provider. /contents-info/NAME?license=CODE gives the file NAME
 * of the folder encrypted with StringCipher under CODE; any other path serves the file at that
 * path in the folder, with Range and Content-Range. An X-Streaming-Checksum header must be the
 * checksum of the Range header the request sends.</li>
 * </ul>
 * Encodings are the project's own (StringCipher, DrmChecker.checksum). Every request is kept and
 * can be read with requests() and events().
 */
public class StandInServer {
    public static final String EVENT_URL = "http://events.example/event";
    public static final String SESSION_URL = "http://session.example/session";
    public static final String CONTENT_URL = "http://contents.example/";

    // the key MediaGuardManager decrypts the blacklist with
    private static final String BLIST_KEY = "<BLIST_DECRYPTION_KEY>";
    private static final String LICENCE_REFUSAL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<response><error>1</error><message>licence refused</message>"
            + "<service_name>stand-in</service_name><service_domain>localhost</service_domain>"
            + "<enable>n</enable></response>";

    /** One request as the server received it; params are the query and form fields together. */
    public static class Request {
        public final String method, host, path;
        public final Map<String, String> headers, params;

        Request(String method, String host, String path, Map<String, String> headers, Map<String, String> params) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.headers = headers;
            this.params = params;
        }
    }

    private static StandInServer running = null;

    private final File folder;
    private final EventServer eventServer;
    private final SessionServer sessionServer = new SessionServer();
    private final List<Request> received = new ArrayList<Request>();
    private final NanoHTTPD http = new NanoHTTPD("127.0.0.1", 0) {
        @Override
        public Response serve(IHTTPSession session) {
            return StandInServer.this.serve(session);
        }
    };

    private StandInServer(File folder) {
        this.folder = folder;
        this.eventServer = new EventServer(folder);
    }

    /** Starts the server on a free loopback port serving the given folder, and sets the proxy setting. */
    public static synchronized int start(File folder) throws IOException {
        stop();
        running = new StandInServer(folder);
        running.http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        int port = running.http.getListeningPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        return port;
    }

    /** Stops the server and clears the proxy setting. */
    public static synchronized void stop() {
        if (running != null) {
            running.http.stop();
            running = null;
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /** Every request received since start(), oldest first. */
    public static synchronized List<Request> requests() {
        if (running == null) {
            return new ArrayList<Request>();
        }
        synchronized (running.received) {
            return new ArrayList<Request>(running.received);
        }
    }

    /** The form fields of every app-event request received since start(), oldest first. */
    public static List<Map<String, String>> events() {
        List<Map<String, String>> events = new ArrayList<Map<String, String>>();
        for (Request request : requests()) {
            if (EVENT_URL.equals("http://" + request.host + request.path)) {
                events.add(request.params);
            }
        }
        return events;
    }

    private Response serve(IHTTPSession session) {
        Map<String, String> files = new HashMap<String, String>();
        try {
            session.parseBody(files);
        } catch (Exception e) {
            return text(Response.Status.BAD_REQUEST, "unreadable body");
        }
        // Through a proxy the request line holds the whole URL; the Host header names the host.
        String path = session.getUri().replaceFirst("^http://[^/]*", "");
        String host = session.getHeaders().get("host");
        host = host == null ? "" : host.replaceFirst(":.*$", "");
        Map<String, String> params = new HashMap<String, String>(session.getParms());
        // NanoHTTPD reuses its header map for the next request on a kept-alive connection.
        Request request = new Request(session.getMethod().name(), host, path, new HashMap<String, String>(session.getHeaders()), params);
        synchronized (received) {
            received.add(request);
        }
        try {
            return answer(request);
        } catch (IOException e) {
            return text(Response.Status.INTERNAL_ERROR, e.toString());
        }
    }

    private Response answer(Request request) throws IOException {
        switch (request.host) {
        case "license.example":
            return request.path.equals("/spauth.php") ? xml(LICENCE_REFUSAL) : notFound();
        case "events.example":
            return request.path.equals("/event") ? xml(eventServer.answer(request.params)) : notFound();
        case "session.example":
            return request.path.equals("/session") ? xml(sessionServer.answer(request.params)) : notFound();
        case "blist.example":
            return request.path.equals("/player_ent/blist_native.html") ? sealed("blist.json", BLIST_KEY) : notFound();
        default:
            if (request.path.startsWith("/contents-info/")) {
                String license = request.params.get("license");
                if (license == null) {
                    return text(Response.Status.BAD_REQUEST, "no license");
                }
                return sealed(request.path.substring("/contents-info/".length()), license);
            }
            return serveFile(new File(folder, request.path), request.headers);
        }
    }

    /** The named file of the folder, encrypted with StringCipher under the key. */
    private Response sealed(String name, String key) throws IOException {
        File file = new File(folder, name);
        if (!file.isFile()) {
            return notFound();
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return text(Response.Status.OK, StringCipher.encrypt(text, key));
    }

    private Response serveFile(File file, Map<String, String> headers) throws IOException {
        if (!file.isFile()) {
            return notFound();
        }
        String range = headers.get("range");
        String checksum = headers.get("x-streaming-checksum");
        if (checksum != null && (range == null || !checksum.equals(DrmChecker.checksum(range)))) {
            return text(Response.Status.FORBIDDEN, "checksum does not match the range");
        }
        String mime = NanoHTTPD.getMimeTypeForFile(file.getName());
        long total = file.length();
        if (range == null || !range.matches("bytes=\\d+-\\d*")) {
            Response response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(file), total);
            response.addHeader("Accept-Ranges", "bytes");
            return response;
        }
        String[] bounds = range.substring("bytes=".length()).split("-", -1);
        long start = Long.parseLong(bounds[0]);
        long end = bounds[1].isEmpty() ? total - 1 : Math.min(Long.parseLong(bounds[1]), total - 1);
        if (start >= total || start > end) {
            Response response = text(Response.Status.RANGE_NOT_SATISFIABLE, "");
            response.addHeader("Content-Range", "bytes */" + total);
            return response;
        }
        InputStream in = new FileInputStream(file);
        in.skip(start);
        Response response = NanoHTTPD.newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, in, end - start + 1);
        response.addHeader("Accept-Ranges", "bytes");
        response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + total);
        return response;
    }

    private static Response xml(String body) {
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/xml; charset=UTF-8", body);
    }

    private static Response text(Response.Status status, String body) {
        return NanoHTTPD.newFixedLengthResponse(status, NanoHTTPD.MIME_PLAINTEXT, body);
    }

    private static Response notFound() {
        return text(Response.Status.NOT_FOUND, "not found");
    }
}
