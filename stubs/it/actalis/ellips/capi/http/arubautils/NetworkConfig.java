// Stand-in for the outside library it.actalis.ellips.capi, which no registry we reach serves.
package it.actalis.ellips.capi.http.arubautils;

public class NetworkConfig {
    private final int connectTimeout = 10000;
    private final int readTimeout = 10000;

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }
}
