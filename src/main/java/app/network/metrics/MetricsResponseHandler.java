/*
 * ResponseHandler wrapper that records a clock.d() value via metrics.o and the status code via
 * metrics.h. It also records the content length via metrics.p and the content type via metrics.j
 * when MetricsUtil finds them, then calls metrics.g. All of this runs before the delegate sees the
 * response, and the delegate's result or exception passes through unchanged.
 */
package app.network.metrics;

import com.google.android.gms.internal.firebase_perf.i0_2;
import com.google.android.gms.internal.firebase_perf.v_2;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

public final class MetricsResponseHandler<T> implements ResponseHandler<T> {
    private final ResponseHandler<? extends T> delegate;
    private final i0_2 clock;
    private final v_2 metrics;

    public MetricsResponseHandler(ResponseHandler<? extends T> responseHandler, i0_2 clock, v_2 metrics) {
        this.delegate = responseHandler;
        this.clock = clock;
        this.metrics = metrics;
    }

    public final T handleResponse(HttpResponse response)
            throws IOException {
        this.metrics.o(this.clock.d());
        this.metrics.h(response.getStatusLine().getStatusCode());
        Long contentLength = MetricsUtil.getContentLength(response);
        if (contentLength != null) {
            this.metrics.p(contentLength.longValue());
        }
        String contentType = MetricsUtil.getContentType(response);
        if (contentType != null) {
            this.metrics.j(contentType);
        }
        this.metrics.g();
        return this.delegate.handleResponse(response);
    }
}
