/*
 * Wraps byte streams in MetricsInputStream and MetricsOutputStream and an HTTP response in
 * MetricsResponseHandler, then reads the counters and header values written to the v_2 object each
 * one is given.
 */
package app.network.metrics;

import static org.junit.Assert.*;

import com.google.android.gms.internal.firebase_perf.i0_2;
import com.google.android.gms.internal.firebase_perf.v_2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The wrapped streams and response handler report what went through them. */
@RunWith(RobolectricTestRunner.class)
public class MetricsTest {

    @Test
    public void streamsCountTheBytesReadAndWritten() throws IOException {
        v_2 metrics = new v_2();
        MetricsInputStream in = new MetricsInputStream(new ByteArrayInputStream("abcde".getBytes()), metrics, new i0_2());
        assertEquals('a', in.read());
        byte[] buffer = new byte[8];
        // "abcde" holds five bytes: one came from read(), and the other four fill this call.
        assertEquals(4, in.read(buffer));
        // builds stays at 0 until a read returns -1, then becomes 1.
        assertEquals(0, metrics.builds);
        assertEquals(-1, in.read(buffer));
        assertEquals(1, metrics.builds);
        in.close();
        // The payload counts both reads: 1 + 4 = 5 bytes.
        assertEquals(5L, metrics.responsePayloadBytes);
        assertTrue(metrics.timeToResponseCompleted >= metrics.timeToResponseInitiated);

        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        MetricsOutputStream out = new MetricsOutputStream(sink, metrics, new i0_2());
        out.write('x');
        out.write(buffer, 0, 3);
        out.close();
        // One single-byte write plus three bytes from the buffer gives 4, and the sink received
        // the same 4.
        assertEquals(4L, metrics.requestPayloadBytes);
        assertEquals(4, sink.size());
        assertTrue(metrics.timeToRequestCompleted >= 0);
    }

    @Test
    public void failedReadIsRethrownAndStillReported() {
        v_2 metrics = new v_2();
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("reset by peer");
            }
        };
        try {
            new MetricsInputStream(broken, metrics, new i0_2()).read();
            // fail() runs only if the read does not throw.
            fail();
        } catch (IOException e) {
            assertEquals("reset by peer", e.getMessage());
        }
        // The failed read still raises builds to 1 and sets a completion time before the
        // IOException is rethrown.
        assertEquals(1, metrics.builds);
        assertTrue(metrics.timeToResponseCompleted >= 0);
    }

    @Test
    public void responseHandlerRecordsTheHeadersThenDelegates() throws IOException {
        v_2 metrics = new v_2();
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 206, "Partial");
        response.addHeader("Content-Length", "1024");
        response.addHeader("Content-Type", "video/mp4");
        String result = new MetricsResponseHandler<String>(r -> "handled", new i0_2(), metrics).handleResponse(response);

        // The delegate's return value is passed through unchanged.
        assertEquals("handled", result);
        assertEquals(206, metrics.httpResponseCode);
        // The status, the Content-Length parsed to a long, and the Content-Type are copied from
        // the response.
        assertEquals(1024L, metrics.responsePayloadBytes);
        assertEquals("video/mp4", metrics.responseContentType);
        assertEquals(1, metrics.builds);

        v_2 bare = new v_2();
        BasicHttpResponse noHeaders = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        noHeaders.addHeader("Content-Length", "unknown");
        new MetricsResponseHandler<String>(r -> "handled", new i0_2(), bare).handleResponse(noHeaders);
        // A Content-Length that is not a number gives -1, and a missing Content-Type leaves the
        // field null.
        assertEquals(-1L, bare.responsePayloadBytes);
        assertNull(bare.responseContentType);
    }
}
