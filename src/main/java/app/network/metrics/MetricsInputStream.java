/*
 * Wraps an InputStream, forwarding each call to it while reporting progress to a v_2 metrics
 * object. Reads and skips keep a running byte total passed to metrics.p. The first end of stream,
 * or close, sets endTime once, passes it to metrics.o and calls metrics.g. Any IOException from
 * the wrapped stream passes a fresh clock.d() value to metrics.o, goes to MetricsUtil.logError and
 * is rethrown. The three long fields use -1 as their not-yet-set marker.
 */
package app.network.metrics;

import com.google.android.gms.internal.firebase_perf.i0_2;
import com.google.android.gms.internal.firebase_perf.v_2;

import java.io.IOException;
import java.io.InputStream;

public final class MetricsInputStream extends InputStream {
    private final i0_2 clock;
    private final InputStream stream;
    private final v_2 metrics;
    private long startTime;
    /**
     * endTime is set only once, at the first end of stream or at close, whichever comes first.
     */
    private long endTime = -1L;
    /**
     * -1 means no successful read yet; close skips reporting the count in that case.
     */
    private long bytesRead = -1L;

    public MetricsInputStream(InputStream inputStream, v_2 metrics, i0_2 clock) {
        this.clock = clock;
        this.stream = inputStream;
        this.metrics = metrics;
        // startTime starts from metrics.e(); reads replace it only when that value is -1.
        this.startTime = this.metrics.e();
    }

    public final int available()
            throws IOException {
        try {
            return this.stream.available();
        } catch (IOException e) {
            this.metrics.o(this.clock.d());
            MetricsUtil.logError(this.metrics);
            throw e;
        }
    }

    public final void close()
            throws IOException {
        // After the wrapped stream closes, this reports bytes read (if any), startTime (if set)
        // and endTime, then calls metrics.g; if closing throws, only the error path runs.
        long now = this.clock.d();
        if (this.endTime == -1L) {
            this.endTime = now;
        }
        try {
            this.stream.close();
            if (this.bytesRead != -1L) {
                this.metrics.p(this.bytesRead);
            }
            if (this.startTime != -1L) {
                this.metrics.n(this.startTime);
            }
            this.metrics.o(this.endTime);
            this.metrics.g();
            return;
        } catch (IOException e) {
            this.metrics.o(this.clock.d());
            MetricsUtil.logError(this.metrics);
            throw e;
        }
    }

    public final void mark(int readLimit) {
        this.stream.mark(readLimit);
    }

    public final boolean markSupported() {
        return this.stream.markSupported();
    }

    public final int read()
            throws IOException {
        try {
            int value = this.stream.read();
            long now = this.clock.d();
            if (this.startTime == -1L) {
                this.startTime = now;
            }
            // At the first end of stream, endTime is recorded and g is called once; later -1
            // results return without reporting again.
            if ((value == -1) && (this.endTime == -1L)) {
                this.endTime = now;
                this.metrics.o(now);
                this.metrics.g();
                return value;
            }
            if (value == -1) {
                return value;
            }
            // Math.max turns the -1 marker into 0 before counting, so the first byte gives a total
            // of 1.
            this.bytesRead = Math.max(this.bytesRead, 0L) + 1L;
            this.metrics.p(this.bytesRead);
            return value;
        } catch (IOException e) {
            this.metrics.o(this.clock.d());
            MetricsUtil.logError(this.metrics);
            throw e;
        }
    }

    public final int read(byte[] buffer)
            throws IOException {
        try {
            int count = this.stream.read(buffer);
            long now = this.clock.d();
            if (this.startTime == -1L) {
                this.startTime = now;
            }
            if ((count == -1) && (this.endTime == -1L)) {
                this.endTime = now;
                this.metrics.o(now);
                this.metrics.g();
                return count;
            }
            if (count == -1) {
                return count;
            }
            // Adds the number actually read; for example, a first read of 512 bytes followed by
            // one of 100 reports 512 and then 612.
            this.bytesRead = Math.max(this.bytesRead, 0L) + count;
            this.metrics.p(this.bytesRead);
            return count;
        } catch (IOException e) {
            this.metrics.o(this.clock.d());
            MetricsUtil.logError(this.metrics);
            throw e;
        }
    }

    public final int read(byte[] buffer, int offset, int length)
            throws IOException {
        try {
            int count = this.stream.read(buffer, offset, length);
            long now = this.clock.d();
            if (this.startTime == -1L) {
                this.startTime = now;
            }
            if ((count == -1) && (this.endTime == -1L)) {
                this.endTime = now;
                this.metrics.o(now);
                this.metrics.g();
                return count;
            }
            if (count == -1) {
                return count;
            }
            this.bytesRead = Math.max(this.bytesRead, 0L) + count;
            this.metrics.p(this.bytesRead);
            return count;
        } catch (IOException e) {
            this.metrics.o(this.clock.d());
            MetricsUtil.logError(this.metrics);
            throw e;
        }
    }

    public final void reset()
            throws IOException {
        try {
            this.stream.reset();
            return;
        } catch (IOException e) {
            this.metrics.o(this.clock.d());
            MetricsUtil.logError(this.metrics);
            throw e;
        }
    }

    public final long skip(long n)
            throws IOException {
        try {
            // Skipped bytes are added to bytesRead just like read bytes, but this path never calls
            // metrics.g.
            n = this.stream.skip(n);
            long now = this.clock.d();
            if (this.startTime == -1L) {
                this.startTime = now;
            }
            if ((n == -1L) && (this.endTime == -1L)) {
                this.endTime = now;
                this.metrics.o(now);
                return n;
            }
            this.bytesRead = Math.max(this.bytesRead, 0L) + n;
            this.metrics.p(this.bytesRead);
            return n;
        } catch (IOException e) {
            this.metrics.o(this.clock.d());
            MetricsUtil.logError(this.metrics);
            throw e;
        }
    }
}
