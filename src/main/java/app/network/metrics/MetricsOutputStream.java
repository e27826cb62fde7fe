/*
 * Wraps an OutputStream, forwarding every call and reporting a running total of bytes written
 * through metrics.k. close reports that total (when anything was written) and a clock.d() value
 * via metrics.m before closing the wrapped stream, so both are recorded even if that close fails.
 * Any IOException from the wrapped stream passes a fresh clock.d() value to metrics.o, goes to
 * MetricsUtil.logError and is rethrown.
 */
package app.network.metrics;

import com.google.android.gms.internal.firebase_perf.i0_2;
import com.google.android.gms.internal.firebase_perf.v_2;

import java.io.IOException;
import java.io.OutputStream;

public final class MetricsOutputStream extends OutputStream {
    private OutputStream stream;
    private v_2 metrics;
    private final i0_2 clock;
    /**
     * -1 means nothing written yet; the Math.max calls below treat it as 0, so the first one-byte
     * write gives a total of 1.
     */
    private long bytesWritten = -1L;

    public MetricsOutputStream(OutputStream outputStream, v_2 metrics, i0_2 clock) {
        this.stream = outputStream;
        this.metrics = metrics;
        this.clock = clock;
    }

    public final void close()
            throws IOException {
        if (this.bytesWritten != -1L) {
            this.metrics.k(this.bytesWritten);
        }
        this.metrics.m(this.clock.d());
        try {
            this.stream.close();
            return;
        } catch (IOException e) {
            this.metrics.o(this.clock.d());
            MetricsUtil.logError(this.metrics);
            throw e;
        }
    }

    public final void flush()
            throws IOException {
        try {
            this.stream.flush();
            return;
        } catch (IOException e) {
            this.metrics.o(this.clock.d());
            MetricsUtil.logError(this.metrics);
            throw e;
        }
    }

    public final void write(int value)
            throws IOException {
        try {
            this.stream.write(value);
            // The count grows only after the wrapped write returns, so a write that throws is not
            // counted.
            this.bytesWritten = Math.max(this.bytesWritten, 0L) + 1L;
            this.metrics.k(this.bytesWritten);
            return;
        } catch (IOException e) {
            this.metrics.o(this.clock.d());
            MetricsUtil.logError(this.metrics);
            throw e;
        }
    }

    public final void write(byte[] buffer)
            throws IOException {
        try {
            this.stream.write(buffer);
            this.bytesWritten = Math.max(this.bytesWritten, 0L) + buffer.length;
            this.metrics.k(this.bytesWritten);
            return;
        } catch (IOException e) {
            this.metrics.o(this.clock.d());
            MetricsUtil.logError(this.metrics);
            throw e;
        }
    }

    public final void write(byte[] buffer, int offset, int length)
            throws IOException {
        try {
            this.stream.write(buffer, offset, length);
            // Counts length, not the buffer size; for example, writing 10 bytes from offset 4 of a
            // 64-byte buffer adds 10.
            this.bytesWritten = Math.max(this.bytesWritten, 0L) + length;
            this.metrics.k(this.bytesWritten);
            return;
        } catch (IOException e) {
            this.metrics.o(this.clock.d());
            MetricsUtil.logError(this.metrics);
            throw e;
        }
    }
}
