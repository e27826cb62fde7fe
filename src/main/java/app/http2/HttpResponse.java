package app.http2;

import http.HeaderSet;
import http.ResponseData;

import java.io.IOException;

public class HttpResponse {
    private int code;
    private String body;
    private HeaderSet headers;

    HttpResponse(int code, String body, HeaderSet headers) {
        this.code = code;
        this.body = body;
        this.headers = headers;
    }

    static HttpResponse fromResponse(ResponseData response) throws IOException {
        // The body is read once here into a string; a null body stays null.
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
        // Header lookup is delegated to HeaderSet.
        return headers.get(key);
    }
}
