/*
 * Snapshot of an OkHttp response holding its status code, headers and the full body read into a
 * string.
 */
package app.http2;

import okhttp3.Headers;
import okhttp3.Response;

import java.io.IOException;

public class HttpResponse {
    private int code;
    private String body;
    private Headers headers;

    HttpResponse(int code, String body, Headers headers) {
        this.code = code;
        this.body = body;
        this.headers = headers;
    }

    static HttpResponse fromResponse(Response response) throws IOException {
        // string() reads the whole body into memory and closes it, so each response can be
        // converted only once.
        String body = response.body() == null ? null : response.body().string();
        return new HttpResponse(response.code(), body, response.headers());
    }

    public String getBody() {
        return body;
    }

    public int getCode() {
        return code;
    }

    public String getHeader(String key) {
        // Header lookup is delegated to Headers.
        return headers.get(key);
    }
}
