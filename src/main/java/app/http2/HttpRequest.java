package app.http2;

import http.CachePolicy;
import http.ContentType;
import http.HttpClient;
import http.MultipartContent;
import http.RequestContent;
import http.RequestSpec;
import http.RequestUrl;
import http.ResponseData;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpRequest {
    /**
     * Shared by all requests; 10 s timeout, so every call honours the same limit.
     */
    private static final HttpClient httpClient = new HttpClient()
            .newBuilder()
            .timeout(10000L, TimeUnit.MILLISECONDS)
            .build();

    private final Map<String, String> queryParams;
    private final Map<String, String> formParams;
    private final HttpMethod method;
    private final String url;
    private MultipartContent.Builder multipartBuilder = null;

    public HttpRequest(HttpMethod method, String url, Map<String, String> queryParams) {
        this.method = method;
        this.url = url;
        this.queryParams = queryParams;
        this.formParams = new HashMap<>();
    }

    private RequestSpec buildRequest() {
        // Caching is disabled on every request.
        CachePolicy cachePolicy = new CachePolicy.Builder().noCache().build();
        RequestSpec.Builder requestBuilder = new RequestSpec.Builder().cachePolicy(cachePolicy);

        RequestUrl.Builder urlBuilder = RequestUrl.from(url).newBuilder();
        // queryParams must not be null; it is iterated on every build.
        for (Map.Entry<String, String> queryParam : this.queryParams.entrySet())
            urlBuilder = urlBuilder.addQueryParameter(queryParam.getKey(), queryParam.getValue());
        requestBuilder = requestBuilder.url(urlBuilder.build());

        // Each entry is sent as a request header, not as part of the body.
        for (Map.Entry<String, String> formParam : this.formParams.entrySet())
            requestBuilder = requestBuilder.header(formParam.getKey(), formParam.getValue());

        MultipartContent.Builder multipartBuilder = this.multipartBuilder;
        MultipartContent multipartBody;
        // With no multipart parts the request has no body.
        if (multipartBuilder == null)
            multipartBody = null;
        else
            multipartBody = multipartBuilder.build();

        // method.name() supplies the verb string, e.g. "POST".
        requestBuilder = requestBuilder.method(method.name(), multipartBody);
        return requestBuilder.build();
    }

    private MultipartContent.Builder getMultipartBuilder() {
        // Created lazily on the first multipart part, as a form-type body.
        if (multipartBuilder == null) {
            multipartBuilder = new MultipartContent.Builder()
                    .setType(MultipartContent.FORM);
        }
        return multipartBuilder;
    }

    public HttpResponse execute() throws IOException {
        RequestSpec request = buildRequest();
        // Blocks the calling thread; do not call on the main thread.
        ResponseData response = httpClient.newCall(request).execute();
        return HttpResponse.fromResponse(response);
    }

    public HttpRequest addFormParam(String name, String value) {
        this.formParams.put(name, value);
        return this;
    }

    public HttpRequest addFormParam(Map.Entry<String, String> formParam) {
        return this.addFormParam(formParam.getKey(), formParam.getValue());
    }

    public String getMethodName() {
        return method.name();
    }

    public HttpRequest addMultipartField(String key, String value) {
        multipartBuilder = getMultipartBuilder().addPart(key, value);
        return this;
    }

    /**
     * mediaType is parsed by ContentType; the file is only read when the request is sent.
     */
    public HttpRequest addMultipartFile(String key, String fileName, String mediaType, File file) {
        RequestContent fileBody = RequestContent
                .create(ContentType.parse(mediaType), file);
        multipartBuilder = getMultipartBuilder().addFilePart(key, fileName, fileBody);
        return this;
    }
}
