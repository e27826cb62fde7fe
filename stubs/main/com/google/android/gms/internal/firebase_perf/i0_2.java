// Stand-in for Firebase Performance's timer as app.network.metrics sees it
// (com.google.android.gms.internal.firebase_perf.i0_2, not served by Maven Central).
package com.google.android.gms.internal.firebase_perf;

public class i0_2 {
    private final long startNanos = System.nanoTime();

    /** Microseconds since this timer was made. */
    public long d() {
        return (System.nanoTime() - startNanos) / 1000L;
    }
}
