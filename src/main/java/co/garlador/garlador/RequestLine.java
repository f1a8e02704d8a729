/*
 * Formats an HTTP/1.1 request line such as "GET /shares?ids=a HTTP/1.1". The absolute URL replaces
 * the path only for a plain-HTTP request going through an HTTP proxy.
 */
package co.garlador.garlador;

import java.net.Proxy;

import okhttp3.HttpUrl;
import okhttp3.Request;

public final class RequestLine {

    static String buildRequestLine(Request request, Proxy.Type proxyType) {
        StringBuilder result = new StringBuilder();
        result.append(request.method());
        result.append(' ');

        if (shouldUseAbsoluteForm(request, proxyType)) {
            result.append(request.url());
        } else {
            result.append(pathWithQuery(request.url()));
        }

        result.append(" HTTP/1.1");
        return result.toString();
    }

    private static boolean shouldUseAbsoluteForm(Request request, Proxy.Type proxyType) {
        return !request.isHttps() && proxyType == Proxy.Type.HTTP;
    }

    /**
     * Keeps the encoded forms and adds "?" only when a query exists, so "/a" stays "/a" and "/a"
     * with query "b=1" becomes "/a?b=1".
     */
    public static String pathWithQuery(HttpUrl url) {
        String path = url.encodedPath();
        String query = url.encodedQuery();
        return query != null ? (path + "?" + query) : path;
    }
}
