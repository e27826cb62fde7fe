// Stand-in for Firebase Performance's network metric builder as app.network.metrics sees it
// (com.google.android.gms.internal.firebase_perf.v_2, not served by Maven Central): it records the
// values it is given; -1 means not set.
package com.google.android.gms.internal.firebase_perf;

public class v_2 {
    public long timeToResponseInitiated = -1L;
    public long timeToResponseCompleted = -1L;
    public long timeToRequestCompleted = -1L;
    public long requestPayloadBytes = -1L;
    public long responsePayloadBytes = -1L;
    public int httpResponseCode = -1;
    public String responseContentType;
    public int builds;

    public long e() {
        return timeToResponseInitiated;
    }

    public void n(long micros) {
        timeToResponseInitiated = micros;
    }

    public void o(long micros) {
        timeToResponseCompleted = micros;
    }

    public void m(long micros) {
        timeToRequestCompleted = micros;
    }

    public void k(long bytes) {
        requestPayloadBytes = bytes;
    }

    public void p(long bytes) {
        responsePayloadBytes = bytes;
    }

    public void h(int code) {
        httpResponseCode = code;
    }

    public void j(String contentType) {
        responseContentType = contentType;
    }

    /** Builds the metric: here it only counts the builds. */
    public void g() {
        builds++;
    }
}
