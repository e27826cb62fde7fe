/*
 * Builds and synchronously sends an HTTP request through one shared OkHttp client. Callers
 * construct it with a method, URL and query parameters, chain addHeader and multipart calls, then
 * call execute. execute assembles the URL with its query parameters, applies headers, attaches a
 * form-data body only if a field or file was added, and wraps the reply in HttpResponse. Headers
 * live in a map, so adding the same name twice keeps only the last value.
 */
package app.http2;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpRequest {
    /**
     * Shared by every instance, so its connection pool and 10-second call timeout apply to all
     * requests; the call timeout spans the whole call, not just connecting.
     */
    private static final OkHttpClient httpClient = new OkHttpClient()
            .newBuilder()
            .callTimeout(10000L, TimeUnit.MILLISECONDS)
            .build();

    private final Map<String, String> queryParams;
    private final Map<String, String> headers;
    private final HttpMethod method;
    private final String url;
    private MultipartBody.Builder multipartBuilder = null;

    public HttpRequest(HttpMethod method, String url, Map<String, String> queryParams) {
        this.method = method;
        this.url = url;
        this.queryParams = queryParams;
        this.headers = new HashMap<>();
    }

    private Request buildRequest() {
        // noCache makes the request go to the server for validation instead of being answered from
        // a cached copy.
        CacheControl cachePolicy = new CacheControl.Builder().noCache().build();
        Request.Builder requestBuilder = new Request.Builder().cacheControl(cachePolicy);

        // HttpUrl.get throws IllegalArgumentException when url is not a valid http or https URL.
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> queryParam : this.queryParams.entrySet())
            urlBuilder = urlBuilder.addQueryParameter(queryParam.getKey(), queryParam.getValue());
        requestBuilder = requestBuilder.url(urlBuilder.build());

        for (Map.Entry<String, String> header : this.headers.entrySet())
            requestBuilder = requestBuilder.header(header.getKey(), header.getValue());

        MultipartBody.Builder multipartBuilder = this.multipartBuilder;
        MultipartBody multipartBody;
        // Without multipart parts the body is null; OkHttp rejects a null body for POST and PUT
        // and a non-null body for GET.
        if (multipartBuilder == null)
            multipartBody = null;
        else
            multipartBody = multipartBuilder.build();

        requestBuilder = requestBuilder.method(method.name(), multipartBody);
        return requestBuilder.build();
    }

    private MultipartBody.Builder getMultipartBuilder() {
        // Created lazily so the body stays null until the first field or file is added.
        if (multipartBuilder == null) {
            multipartBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
        }
        return multipartBuilder;
    }

    public HttpResponse execute() throws IOException {
        Request request = buildRequest();
        Response response = httpClient.newCall(request).execute();
        return HttpResponse.fromResponse(response);
    }

    public HttpRequest addHeader(String name, String value) {
        this.headers.put(name, value);
        return this;
    }

    public HttpRequest addHeader(Map.Entry<String, String> header) {
        return this.addHeader(header.getKey(), header.getValue());
    }

    public String getMethodName() {
        return method.name();
    }

    public HttpRequest addMultipartField(String key, String value) {
        multipartBuilder = getMultipartBuilder().addFormDataPart(key, value);
        return this;
    }

    /**
     * mediaType is parsed by MediaType; the file is only read when the request is sent.
     */
    public HttpRequest addMultipartFile(String key, String fileName, String mediaType, File file) {
        RequestBody fileBody = RequestBody
                .create(MediaType.parse(mediaType), file);
        multipartBuilder = getMultipartBuilder().addFormDataPart(key, fileName, fileBody);
        return this;
    }
}
