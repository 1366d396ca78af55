package zalmeno.tsl;

import it.actalis.ellips.capi.core.Certificate;

/**
 * An item built from the certificate alone: no status, no start time, no history, no valid signature.
 */
public class X509ServiceDbItem extends ServiceDbItem {
    public X509ServiceDbItem(Certificate cert, TSLServiceTypeIdentifiers serviceType) {
        super(cert, serviceType, null, null, null, false);
    }
}
