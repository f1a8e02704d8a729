/*
 * Acts as OkHttp's DNS: it resolves through the system, then moves the address the response
 * interceptor last recorded to the front of the list.
 */
package co.garlador.garlador;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;

/**
 * Resolves hosts through the system, trying first the address that answered last.
 */
class ConnectionSelector implements Dns {
    private final ResponseInterceptor responseInterceptor;

    ConnectionSelector(ResponseInterceptor responseInterceptor) {
        this.responseInterceptor = responseInterceptor;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        List<InetAddress> addresses = new ArrayList<>(Dns.SYSTEM.lookup(hostname));
        InetAddress lastAddress = responseInterceptor.getLastAddress();
        // remove returns false when the last address is null or not among the results, and then
        // the system order stays. Example: with [A, B, C] and last B, the result is [B, A, C].
        if (addresses.remove(lastAddress)) {
            addresses.add(0, lastAddress);
        }
        return addresses;
    }
}
