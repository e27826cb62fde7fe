/*
 * Creates a new HttpRequest from a method, URL and query-parameter map.
 */
package app.http2;

import java.util.Map;

public class HttpRequestFactory {
    public HttpRequest newRequest(HttpMethod method, String url, Map<String, String> queryParams) {
        return new HttpRequest(method, url, queryParams);
    }
}
