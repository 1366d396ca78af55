// Stand-in for the outside library it.actalis.ellips.capi, which no registry we reach serves.
package it.actalis.ellips.capi.tsl;

import java.util.Arrays;
import java.util.List;

/**
 * Groups of the ETSI trust service status URIs.
 */
public class TSLStatus {
    private static final String V1 = "http://uri.etsi.org/TrstSvc/Svcstatus/";
    private static final String V2 = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/";
    public static final String GRANTED = V2 + "granted";
    public static final String WITHDRAWN = V2 + "withdrawn";

    public enum StatusGroup {
        UNTRUSTED(WITHDRAWN, V2 + "deprecatedatnationallevel", V1 + "supervisionrevoked", V1 + "accreditationrevoked",
                V1 + "deprecatedbynationallaw"),
        REMOVED(V1 + "supervisionceased", V1 + "accreditationceased");

        private final List<String> uris;

        StatusGroup(String... uris) {
            this.uris = Arrays.asList(uris);
        }
    }

    public static boolean isStatusIn(StatusGroup group, String status) {
        return group.uris.contains(status);
    }
}
