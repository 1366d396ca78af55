// Stand-in for the outside library it.actalis.ellips.capi, which no registry we reach serves.
package it.actalis.ellips.capi.core;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class Util {
    public static byte[] getBytesFromInputStream(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException e) {}
    }
}
