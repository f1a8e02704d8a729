package co.garlador.garlador;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The SDK's HTTP client: OkHttp with the SDK's DNS and response handling, adding the default
 * headers to every request.
 */
final class HttpClient {
    private final OkHttpClient client;
    private final Headers headers;
    /** The warm-up URL ApiClient builds (device id and media types); no request is made to it. */
    private final String baseUrl;

    private HttpClient(Builder builder) {
        client = new OkHttpClient.Builder()
                .dns(builder.dns)
                .addNetworkInterceptor(builder.interceptor)
                .build();
        headers = builder.headers;
        baseUrl = builder.baseUrl;
    }

    /**
     * Sends the default headers first, then those of the request.
     */
    Call newCall(Request request) {
        Headers merged = headers.newBuilder().addAll(request.headers()).build();
        return client.newCall(request.newBuilder().headers(merged).build());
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
