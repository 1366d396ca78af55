/*
 * Decides whether a certificate chain meets a validation profile at a given date. The chain is a
 * linked list of ChainEntry objects that runs from the start entry up through each parent link.
 * The iterator follows those links, and every check here walks the chain through it.
 * isMatchProfile first rejects a chain in which any entry has a corrupted signature, then picks
 * the qualified or the non-qualified walk. Both walks classify each entry by the service types,
 * signature flags and status history of its ServiceDbItem list, using the private predicates
 * below.
 */
package zalmeno.tsl;

import zalmeno.validator.ValidationDate;
import zalmeno.validator.constants.ValidationProfile;

import it.actalis.ellips.capi.tsl.TSLStatus;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CertChain implements  Iterable<ChainEntry>{
    /**
     * May be null, in which case the iterator yields no entries.
     */
    private ChainEntry startEntry = null;

    public CertChain(ChainEntry startEntry){
        this.startEntry = startEntry;
    }

    /**
     * Controlla lo stato di entità di certificazione e delle loro firme.
     */
    public boolean overAllOk () {
        // A chain with a null start entry has nothing to reject, so it counts as ok.
        for (ChainEntry chainEntry : this) {
            if (chainEntry.isCorruptedSignature())
                return false;
        }
        return true;
    }

    /**
     * Controlla se la catena di certificati corrisponde ad un certo profilo di validazione.
     * Controlla la validità e l'aderenza.
     */
    public  boolean isMatchProfile(ValidationProfile profile, ValidationDate validationDate ) {
        if (!overAllOk())
            return false;

        // equals is called on the constant, so a null profile takes the non-qualified path.
        if (ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE.equals(profile)){
            return isMatchQualified(validationDate.getDate());
        }else
            return isMatchNotQualified(profile, validationDate.getDate());
    }

    private boolean isMatchNotQualified(ValidationProfile profile, Date validationDate){
        // Entries carrying a SignerCertificate item are skipped. Every other entry must be in the
        // database and admitted by the profile, and the walk succeeds only when it reaches a
        // certificate whose issuer DN equals its subject DN.
        for (ChainEntry chainEntry : this) {
            List<ServiceDbItem> serviceItems = chainEntry.getCertDbItem();
            if (!isSignerCertificate(serviceItems)) {
                if (isEntryInCdb(serviceItems)) {
                    if (!chainEntry.isAdmittedByProfile(profile, validationDate)){
                        return false;}
                    if (chainEntry.getCert().getIssuerDN().equals(chainEntry.getCert().getSubjectDN()))
                        return true;
                } else {
                    // An entry missing from the database fails the chain at once, just as running
                    // off the end without a self-issued entry does.
                    return false;
                }
            }
        }
        return false;
    }



    /*
       Le entità non presenti nel database vengono saltate;
       dopo la prima entità firmata le restanti non vengono processate.
     */
    private boolean isMatchQualified(Date validationDate){
        for (ChainEntry chainEntry : this) {

            List<ServiceDbItem> serviceItems = chainEntry.getCertDbItem();
                if (isEntryInCdb(serviceItems)) {
                    // A pre-TSL entry stops the walk, and control falls through to the final
                    // return false.
                    if (isEntryPreTsl(serviceItems)){
                        break;
                    }
                    if (!chainEntry.isAdmittedByProfile(ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, validationDate))
                        return false;
                    if (!isEntryTrusted(serviceItems, validationDate))
                        return false;

                    // Success needs all three checks above to pass on this same entry. An entry
                    // that passes them but has no validly signed item lets the walk go on to its
                    // parent.
                    if (isEntrySigned(serviceItems)) {
                        return true;
                    }

                } else {
                    continue;
                }
        }
        return false;
    }

    /**
     * True as soon as any item carries a valid signature.
     */
    private boolean isEntrySigned(List<ServiceDbItem> serviceItems){
        if (serviceItems.isEmpty())
            return false;
        for (ServiceDbItem item : serviceItems) {
            if (item.isValidSignature())
                return true;
        }
        return false;
    }

    /**
     * True when any item has the SignerCertificate service type.
     */
    private boolean isSignerCertificate(List<ServiceDbItem> serviceItems){
        if (serviceItems.isEmpty())
            return false;
        for (ServiceDbItem item : serviceItems) {
            if (TSLServiceTypeIdentifiers.SignerCertificate.equals(item.getServiceType()))
                return true;
        }
        return false;
    }

    /**
     * An entry counts as present when at least one item is neither a SignerCertificate nor a
     * CaIssuer without a valid signature. For example, [SignerCertificate, unsigned CaIssuer]
     * gives false, while adding a signed CaIssuer, or an item of any other type, gives true.
     */
    private boolean isEntryInCdb(List<ServiceDbItem> serviceItems){
        if (serviceItems.isEmpty())
            return false;
        for (ServiceDbItem item : serviceItems) {
            TSLServiceTypeIdentifiers serviceType = item.getServiceType();
                if(!serviceType.equals(TSLServiceTypeIdentifiers.SignerCertificate) &&
                        !(serviceType.equals(TSLServiceTypeIdentifiers.CaIssuer) && !item.isValidSignature()))
                    return true;
            }
        return false;
    }

    /**
     * Fea, User, Graphometric and NotarGraphometric items are ignored, and any CaIssuer item sets
     * the result. A validly signed item of any other type returns false at once. So [CaIssuer,
     * Fea] gives true, [Fea] alone gives false, and [CaIssuer, signed other type] gives false in
     * either order.
     */
    private boolean isEntryPreTsl(List<ServiceDbItem> serviceItems){
        if (serviceItems.isEmpty())
            return false;
        boolean res = false;
        for (ServiceDbItem item : serviceItems) {
            TSLServiceTypeIdentifiers serviceType = item.getServiceType();

                if (serviceType.equals(TSLServiceTypeIdentifiers.Fea)  ||
                        serviceType.equals(TSLServiceTypeIdentifiers.User) ||
                        serviceType.equals(TSLServiceTypeIdentifiers.Graphometric) ||
                        serviceType.equals(TSLServiceTypeIdentifiers.NotarGraphometric)){
                        continue;
                }
                else if (serviceType.equals(TSLServiceTypeIdentifiers.CaIssuer)) {
                    res = true;
                }
                else{
                    if(item.isValidSignature()){
                        return false;
                    }
                }

        }
        return res;
    }

    /*
     Passato almeno un controllo isEntryInCdb al di sopra
     */
    private boolean isEntryTrusted(List<ServiceDbItem> serviceItems, Date validationDate){
        if (serviceItems.isEmpty())
            return false;

        // X509ServiceDbItem items, which CertDb builds from the bare certificate when the database
        // has no record, never decide trust.
        for (ServiceDbItem item : serviceItems) {
            if (item instanceof X509ServiceDbItem) continue;

            // When the item's current status starts after the validation date, its history is
            // searched instead. Records that also start later are skipped, and the first remaining
            // one trusts the item unless it is untrusted or removed. A null start time counts as
            // already in effect. For example, with validation date D, history [record starting
            // after D, untrusted record starting before D] skips the first record and breaks on
            // the second.
            if ((item.getStatusStartingTime() != null) && item.getStatusStartingTime().after(validationDate)) {
                for (ServiceDbItem historyInfo : item.getHistory()) {
                    if ((historyInfo.getStatusStartingTime() != null)
                            && historyInfo.getStatusStartingTime().after(validationDate))
                        continue;

                    // The newest record already in effect decides: untrusted or removed ends the
                    // history of this item.
                    if (TSLStatus.isStatusIn(TSLStatus.StatusGroup.UNTRUSTED, historyInfo.getServiceStatus()) ||
                            TSLStatus.isStatusIn(TSLStatus.StatusGroup.REMOVED, historyInfo.getServiceStatus()))
                        break;
                    return true;
                }
                // An item with no trusting record in effect is passed over, and the next item is
                // tried.
                continue;
            }

            // The current status is in effect at the validation date, so it alone decides for this
            // item.
            if(TSLStatus.isStatusIn(TSLStatus.StatusGroup.UNTRUSTED, item.getServiceStatus()) ||
                    TSLStatus.isStatusIn(TSLStatus.StatusGroup.REMOVED, item.getServiceStatus()))
                continue;

            return true;
        }
        // No item established trust, including when every item is an X509ServiceDbItem.
        return false;
    }

    public ChainEntry getStartEntry(){
        return startEntry;
    }

    @Override
    public Iterator<ChainEntry> iterator() {
        // A null cursor means the walk has not started. The first next() returns startEntry, each
        // later call moves to the parent, and hasNext turns false once the current entry has no
        // parent.
        return new Iterator<ChainEntry>() {
            ChainEntry current = null;

            @Override
            public boolean hasNext() {
                if (this.current != null) {
                    if (this.current.parent != null) {
                        return true;
                    }
                    else {
                        return false;
                    }
                }else {
                    if (CertChain.this.startEntry != null)
                        return true;
                }

                return false;
            }

            @Override
            public ChainEntry next() {
                if (this.current != null) {
                    this.current = this.current.parent;
                    return this.current;
                }else {
                    if (CertChain.this.startEntry != null)
                        this.current = CertChain.this.startEntry;
                }
                return this.current;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Remove from CertChain is forbidden");
            }
        };
    }
}
