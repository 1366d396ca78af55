// Stand-in for the outside library it.actalis.ellips.capi, which no registry we reach serves.
package it.actalis.ellips.capi.datahandlers.inputs;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class InputHandler implements Closeable {
    private final URL url;
    private final NetworkConfig networkConfig;
    private final List<InputStream> opened = new ArrayList<>();

    public InputHandler(URL url, NetworkConfig networkConfig) {
        this.url = url;
        this.networkConfig = networkConfig;
    }

    public InputStream getInputAsNewStream() throws IOException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(networkConfig.getConnectTimeout());
        connection.setReadTimeout(networkConfig.getReadTimeout());
        InputStream in = connection.getInputStream();
        opened.add(in);
        return in;
    }

    @Override
    public void close() throws IOException {
        for (InputStream in : opened)
            in.close();
        opened.clear();
    }
}
