package co.garlador.garlador;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;
import okio.BufferedSource;

/**
 * Response body backed by a source, with type and length taken from the response headers.
 */
public final class HttpResponseBody extends ResponseBody {
    private final Headers headers;
    private final BufferedSource body;

    public HttpResponseBody(Headers headers, BufferedSource body) {
        this.headers = headers;
        this.body = body;
    }

    @Override
    public MediaType contentType() {
        String contentType = headers.get("Content-Type");
        // Null when the header is absent.
        return contentType != null ? MediaType.parse(contentType) : null;
    }

    @Override
    public long contentLength() {
        return HttpHeaders.contentLength(headers);
    }

    @Override
    public BufferedSource source() {
        return body;
    }
}
