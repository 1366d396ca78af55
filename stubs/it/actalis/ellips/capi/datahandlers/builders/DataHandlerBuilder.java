// Stand-in for the outside library it.actalis.ellips.capi, which no registry we reach serves.
package it.actalis.ellips.capi.datahandlers.builders;

import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;
import it.actalis.ellips.capi.http.arubautils.NetworkConfig;

import java.net.URL;

public class DataHandlerBuilder {
    private URL url;
    private NetworkConfig networkConfig;

    public static DataHandlerBuilder get() {
        return new DataHandlerBuilder();
    }

    public DataHandlerBuilder setUrl(URL url) {
        this.url = url;
        return this;
    }

    public DataHandlerBuilder setUrlNetConf(NetworkConfig networkConfig) {
        this.networkConfig = networkConfig;
        return this;
    }

    public InputHandler buildInput() {
        return new InputHandler(url, networkConfig);
    }
}
