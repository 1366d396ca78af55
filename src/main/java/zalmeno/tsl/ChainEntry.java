package zalmeno.tsl;

import zalmeno.validator.constants.ValidationProfile;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;

import java.util.Date;
import java.util.List;

/**
 * One certificate of a chain with its database items, linked to its issuer's entry.
 */
public class ChainEntry {
    private final List<ServiceDbItem> certDbItem;
    ChainEntry parent = null;

    public ChainEntry(List<ServiceDbItem> certDbItem) {
        this.certDbItem = certDbItem;
    }

    public void setParent(ChainEntry parent) {
        this.parent = parent;
    }

    public List<ServiceDbItem> getCertDbItem() {
        return certDbItem;
    }

    public Certificate getCert() {
        return certDbItem.get(0).getCert();
    }

    /**
     * True when the certificate does not verify against its parent's, or, with no parent and
     * self-issued, against its own.
     */
    public boolean isCorruptedSignature() {
        Certificate issuer = getCert();
        if (parent != null)
            issuer = parent.getCert();
        else if (!getCert().getIssuerDN().equals(getCert().getSubjectDN()))
            return false;
        try {
            getCert().verify(issuer);
            return false;
        } catch (CapiException e) {
            return true;
        }
    }

    /**
     * The certificate is valid at the date and some item's type is admitted: the qualified profile
     * admits CaQc, every other profile any type but SignerCertificate.
     */
    public boolean isAdmittedByProfile(ValidationProfile profile, Date validationDate) {
        if (validationDate.before(getCert().getNotBefore()) || validationDate.after(getCert().getNotAfter()))
            return false;
        for (ServiceDbItem item : certDbItem) {
            if (ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE.equals(profile)) {
                if (TSLServiceTypeIdentifiers.CaQc.equals(item.getServiceType()))
                    return true;
            } else if (!TSLServiceTypeIdentifiers.SignerCertificate.equals(item.getServiceType()))
                return true;
        }
        return false;
    }
}
