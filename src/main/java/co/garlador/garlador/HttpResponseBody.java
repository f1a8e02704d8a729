package co.garlador.garlador;

/**
 * Response body backed by a source, with type and length taken from the response headers.
 */
public final class HttpResponseBody extends ResponseBody {
    private final ResponseHeaders headers;
    private final BodySource body;

    public HttpResponseBody(ResponseHeaders headers, BodySource body) {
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
        return ContentLengths.fromHeaders(headers);
    }

    @Override
    public BodySource source() {
        return body;
    }
}
