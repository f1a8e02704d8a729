/*
 * An OkHttp interceptor that lets each call proceed and then reads two things from the result: the
 * response's Date header, passed to HawkAuthenticator as the server time, and the remote IP of the
 * connection used, kept for getLastAddress.
 */
package co.garlador.garlador;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;

import okhttp3.Connection;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Takes the server time from each response's Date header and remembers which address answered.
 */
class ResponseInterceptor implements Interceptor {
    /**
     * Volatile, so a read on another thread sees the latest address written by a call.
     */
    private volatile InetAddress lastAddress;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        Date serverDate = response.headers().getDate("Date");
        if (serverDate != null) {
            HawkAuthenticator.setServerTimeMillis(serverDate.getTime());
        }
        Connection connection = chain.connection();
        // OkHttp gives no connection to an application-level interceptor, so the last address is
        // then left as it was.
        if (connection != null) {
            lastAddress = connection.route().socketAddress().getAddress();
        }
        return response;
    }

    InetAddress getLastAddress() {
        return lastAddress;
    }
}
