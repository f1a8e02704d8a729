package co.garlador.garlador;

import android.net.Uri;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okio.Buffer;

/**
 * The SDK's HTTP client: OkHttp with the SDK's DNS and response handling, adding the default
 * headers and a Hawk Authorization header to every request.
 */
final class HttpClient {
    private final OkHttpClient client;
    private final Headers headers;
    private final HawkAuthenticator authenticator;
    /** The base URL's path without its leading slash: the device id, then the media types. */
    private final String ext;

    private HttpClient(Builder builder) {
        client = new OkHttpClient.Builder()
                .dns(builder.dns)
                .addNetworkInterceptor(builder.interceptor)
                .build();
        headers = builder.headers;
        // The base URL is <app id>://<app secret>/<device id>/<media types>.
        Uri uri = Uri.parse(builder.baseUrl);
        // The app id and secret, taken from the base URL's scheme and host, are passed as the Hawk
        // credentials.
        authenticator = new HawkAuthenticator(uri.getScheme(), uri.getHost(),
                HawkAuthenticator.HawkAlgorithm.HMAC_SHA256);
        // substring(1) drops the leading slash, so "/x/y" gives "x/y". A base URL with an empty
        // path makes this throw.
        ext = uri.getEncodedPath().substring(1);
    }

    /**
     * Sends the default headers first, then those of the request, then the Authorization header.
     */
    Call newCall(Request request) throws IOException {
        // addAll does not replace headers, so a name present in both sets is sent twice.
        Headers merged = headers.newBuilder().addAll(request.headers()).build();
        String contentType = null;
        Buffer body = null;
        if (request.body() != null) {
            MediaType mediaType = request.body().contentType();
            contentType = mediaType == null ? null : mediaType.toString();
            // The body is written into a buffer so its bytes can be signed. The request still
            // sends its own body.
            body = new Buffer();
            request.body().writeTo(body);
        }
        String authorization = authenticator.createAuthorizationHeader(request.url().uri(),
                request.method(), contentType, ext, body);
        // header() replaces any Authorization the defaults or the request carried.
        return client.newCall(request.newBuilder().headers(merged)
                .header("Authorization", authorization).build());
    }

    static final class Builder {
        private Dns dns;
        private String baseUrl;
        private Headers headers;
        private Interceptor interceptor;

        Builder dns(Dns dns) {
            this.dns = dns;
            return this;
        }

        Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        Builder headers(Headers headers) {
            this.headers = headers;
            return this;
        }

        Builder interceptor(Interceptor interceptor) {
            this.interceptor = interceptor;
            return this;
        }

        HttpClient build() {
            return new HttpClient(this);
        }
    }
}
