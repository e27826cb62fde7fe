/*
 * Starts a loopback HttpServer on a free port whose /upload handler records the method, raw query,
 * two headers and the body, then replies 201 with a small body and an X-Reply header. A POST is
 * built through HttpRequestFactory with a query map, a custom header, a multipart field and a file
 * part, and both sides of the exchange are checked.
 */
package app.http2;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/** A request built through the factory reaches a loopback server, and its reply is read. */
public class HttpRequestTest {

    @Test
    public void multipartPostIsSentAndItsResponseRead() throws Exception {
        // The handler fills this on the server's thread before it sends the reply, so every slot
        // is set once execute returns.
        String[] seen = new String[4];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/upload", exchange -> {
            seen[0] = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery();
            seen[1] = exchange.getRequestHeaders().getFirst("X-Token");
            seen[2] = exchange.getRequestHeaders().getFirst("Cache-Control");
            seen[3] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = "<ok/>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Reply", "yes");
            exchange.sendResponseHeaders(201, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            File log = File.createTempFile("play", ".log");
            log.deleteOnExit();
            Files.write(log.toPath(), "line 1".getBytes(StandardCharsets.UTF_8));
            Map<String, String> query = Collections.singletonMap("user", "kim lee");
            HttpResponse response = new HttpRequestFactory()
                    .newRequest(HttpMethod.POST, "http://127.0.0.1:" + server.getAddress().getPort() + "/upload", query)
                    .addHeader("X-Token", "t1")
                    .addMultipartField("lecture", "42")
                    .addMultipartFile("log", "play.log", "text/plain", log)
                    .execute();

            assertEquals(201, response.getCode());
            assertEquals("<ok/>", response.getBody());
            // The header was sent as X-Reply, so getHeader matches names without regard to case.
            assertEquals("yes", response.getHeader("x-reply"));
            // The space in the query value is sent as %20, not as a plus sign.
            assertEquals("POST user=kim%20lee", seen[0]);
            assertEquals("t1", seen[1]);
            // The test never sets Cache-Control, so the no-cache value is added by the request
            // itself.
            assertEquals("no-cache", seen[2]);
            // The field part carries its own Content-Length: 2, for the two bytes of "42".
            assertTrue(seen[3], seen[3].contains("name=\"lecture\"\r\nContent-Length: 2\r\n\r\n42"));
            assertTrue(seen[3], seen[3].contains("filename=\"play.log\"") && seen[3].contains("line 1"));
        } finally {
            // The server is stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
