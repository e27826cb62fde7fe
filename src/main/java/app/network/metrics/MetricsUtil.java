package app.network.metrics;

import android.util.Log;

import com.google.android.gms.internal.firebase_perf.v_2;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Shared steps of the metrics wrappers: closing a failed request's metric and reading the
 * response headers they record.
 */
final class MetricsUtil {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private MetricsUtil() {
    }

    /**
     * Builds the metric of a request that failed with an IOException, so the failure is still
     * reported with the times and counts gathered so far.
     */
    static void logError(v_2 metrics) {
        Log.w("MetricsUtil", "network request failed");
        metrics.g();
    }

    /**
     * The Content-Length header as a number, or null when it is missing or not a number.
     */
    static Long getContentLength(HttpResponse response) {
        // Only the first header counts when a response repeats Content-Length.
        Header header = response.getFirstHeader("content-length");
        if (header == null) {
            return null;
        }
        try {
            // A value such as "12a" or one beyond Long.MAX_VALUE gives null rather than a partial
            // number; a negative value such as "-1" is returned as it is.
            return Long.parseLong(header.getValue());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The value as sent, parameters such as charset included, or null when the header is missing.
     */
    static String getContentType(HttpResponse response) {
        Header header = response.getFirstHeader("content-type");
        return header == null ? null : header.getValue();
    }
}
