/*
 * One trusted service: its certificate, service type, TSL status text, the time that status began,
 * earlier entries of the same service (newest first), and a valid-signature flag. All fields are
 * set only in the constructor and have getters only.
 */
package zalmeno.tsl;

import it.actalis.ellips.capi.core.Certificate;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A trusted service of the database with its TSL status; history is newest first.
 */
public class ServiceDbItem {
    private final Certificate cert;
    private final TSLServiceTypeIdentifiers serviceType;
    private final String serviceStatus;
    private final Date statusStartingTime;
    private final List<ServiceDbItem> history;
    private final boolean validSignature;

    public ServiceDbItem(Certificate cert, TSLServiceTypeIdentifiers serviceType, String serviceStatus,
                         Date statusStartingTime, List<ServiceDbItem> history, boolean validSignature) {
        this.cert = cert;
        this.serviceType = serviceType;
        this.serviceStatus = serviceStatus;
        this.statusStartingTime = statusStartingTime;
        // A null history becomes the immutable empty list, so getHistory never returns null; a
        // given list is stored as passed, not copied.
        this.history = history == null ? Collections.<ServiceDbItem>emptyList() : history;
        this.validSignature = validSignature;
    }

    public Certificate getCert() {
        return cert;
    }

    public TSLServiceTypeIdentifiers getServiceType() {
        return serviceType;
    }

    public String getServiceStatus() {
        return serviceStatus;
    }

    public Date getStatusStartingTime() {
        return statusStartingTime;
    }

    public List<ServiceDbItem> getHistory() {
        return history;
    }

    public boolean isValidSignature() {
        return validSignature;
    }
}
