/*
 * Builds a CertChain for a certificate by recursive lookup in an abstract store of trust service
 * records. Each certificate is matched to stored items by the hex of its subject key identifier
 * or, lacking one, by its subject common name. Its issuer is found by authority key identifier or
 * issuer common name and becomes the entry's parent. When the store has no issuer candidates, the
 * certificate's CA issuer URL is downloaded with the configured network settings. Any issuer is
 * kept only if the child certificate verifies against it. Storage, queries and the ATR lists are
 * left to subclasses, and the protected close flag makes chain retrieval fail once set.
 */
package zalmeno.tsl;

import it.actalis.ellips.capi.core.CapiError;
import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.core.CertificateType;
import it.actalis.ellips.capi.core.Util;
import it.actalis.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;
import it.actalis.ellips.capi.http.arubautils.NetworkConfig;

import java.io.Closeable;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;

/**
 * Definisce l'interfaccia dell'interrogatore del certificato.
 */
public abstract class CertDb implements Closeable {
    /**
     * Read by throwExceptionIfClosed; nothing in this class sets it.
     */
    protected boolean close = false;
    /**
     * Used only by downloadCert to fetch certificates from CA issuer URLs.
     */
    private final NetworkConfig networkConfig;

    public CertDb(NetworkConfig networkConfig){
        this.networkConfig = networkConfig;
    }

    /**
     * Recupera la catena dei certificati per un certificato.
     */
    public CertChain retrieveCertificateChain(Certificate crt){
        // The start entry holds crt itself, and its parents follow the verified issuers that were
        // found.
        return new CertChain(retrieveEntry(crt));
    }

    /**
     * Ottiene la catena con un certo certificato.
     * La funzione richiama la ricorsione
     */
    private ChainEntry retrieveEntry(Certificate crt)  {
        // Checked at every level, since retrieveIssuer calls back into this method for each issuer
        // it accepts.
        throwExceptionIfClosed();
        TSLServiceTypeIdentifiers serviceTypeId = retrieveServiceTypeIdentifier(crt);

        ChainEntry entry = retrieveChainEntry(crt, serviceTypeId);
        // Root, self-signed and unknown certificates end the recursion and keep a null parent.
        if (isFinalEntity(crt))
            return entry;

        // May be null when no verified issuer is found, which leaves this entry as the top of the
        // chain.
        ChainEntry issuerChainEntry = retrieveIssuer(crt);
        entry.setParent(issuerChainEntry);
        return entry;
    }

    /**
     * Controlla se il certificato non ha più un emittente, cioè se è radice, autofirmato o di tipo sconosciuto.
     * Se non ha emittente, avrà come genitore null.
     */
    private boolean isFinalEntity(Certificate crt){
        if (crt.getCertificateType() == CertificateType.UNKNOWN ||
                crt.getCertificateType() == CertificateType.ROOT_CA ||
                crt.getCertificateType() == CertificateType.SELFSIGNED)
            return true;
         else
            return false;
    }

    /**
     * The type is used only for the fallback X509ServiceDbItem built when the store has no
     * matching record.
     */
    private TSLServiceTypeIdentifiers retrieveServiceTypeIdentifier(Certificate crt){
        if (crt.getCertificateType() == CertificateType.INTERMEDIATE_CA ||
                crt.getCertificateType() == CertificateType.ROOT_CA)
            return TSLServiceTypeIdentifiers.CaIssuer;
        else
            return TSLServiceTypeIdentifiers.SignerCertificate;
    }

    /**
     * Crea una entità dal database interno o dal certificato.
     */
    private ChainEntry retrieveChainEntry(Certificate crt, TSLServiceTypeIdentifiers serviceTypeId) {
        List<ServiceDbItem> items ;

        // A missing subject key identifier switches to a common-name query. If the name is null or
        // cannot be read, the certificate is wrapped on its own.
        String id = calculateServiceIdFromSubject(crt, null);
        if (null != id)
            items = getServiceItems(id);
        else {
            CertDbItemFilter f = new CertDbItemFilter();
            try {
                f.commonName = crt.getSubjectCommonName();
                if (f.commonName == null) {
                    X509ServiceDbItem item = new X509ServiceDbItem(crt, serviceTypeId);
                    return new ChainEntry(Collections.singletonList(item));
                }
            } catch (CapiException e) {
                X509ServiceDbItem item = new X509ServiceDbItem(crt, serviceTypeId);
                return new ChainEntry(Collections.singletonList(item));
            }

            items = queryServiceItems(f);
        }
        // A null or empty result also falls back to a single wrapped item, so every returned entry
        // holds at least one item.
        if (items == null || items.isEmpty()){
            X509ServiceDbItem item = new X509ServiceDbItem(crt, serviceTypeId);
            return new ChainEntry(Collections.singletonList(item));
        }
        return new ChainEntry(items);
    }

    /**
     * Recupera l'emittente dell'entità se presente.
     */
    private ChainEntry retrieveIssuer(Certificate crt) {
        List<ServiceDbItem> items;

        // Looked up through the same getServiceItems as subject identifiers, since in X.509 a
        // certificate's authority key identifier matches its issuer's subject key identifier.
        String aki = calculateServiceIdFromAuthority(crt, null);

        if (null != aki)
            items = getServiceItems(aki);
        else {
            CertDbItemFilter f = new CertDbItemFilter();
            try {
                f.commonName = crt.getIssuerCommonName();
            } catch (CapiException e) {
                return null;
            }

            items = queryServiceItems(f);

        }

        // The first candidate whose certificate verifies crt becomes the parent, and its own chain
        // is built recursively. Candidates that fail verification are skipped silently.
        if (items != null)
            for(ServiceDbItem serviceItem : items) {
                try {
                    crt.verify(serviceItem.getCert());
                    return retrieveEntry(serviceItem.getCert());
                } catch (CapiException exc) {}
        }

        Certificate certificate = null;

        // Download happens only when the store returned no candidates. If candidates existed but
        // none verified, no issuer is returned.
        if ((items == null || items.isEmpty()) && crt.getCaIssuer() != null) {
            certificate = downloadCert(crt.getCaIssuer());
        }

        if (certificate == null)
            return null;

        // A downloaded certificate is used only if crt verifies against it.
        try {
            crt.verify(certificate);
        } catch (CapiException exc) {
            return null;
        }

        return retrieveEntry(certificate);
    }

    /**
     * Any failure, such as a malformed URL, a network error or an unparsable certificate, yields
     * null, and the handler is closed in the finally block.
     */
    private Certificate downloadCert(String caIssuerUrl){
        InputHandler handler = null;

        try {
            handler = DataHandlerBuilder.get().setUrl(new URL(caIssuerUrl)).setUrlNetConf(networkConfig).buildInput();
            return new  Certificate(Util.getBytesFromInputStream(handler.getInputAsNewStream()));

        }catch (Exception e){
            return null;
        }finally {
            Util.closeQuietly(handler);
        }

    }

    /**
     * Calcola l'identificativo dell'entità dall'autorità.
     */
    protected String calculateServiceIdFromAuthority(Certificate crt, String defaultAKI) {
        // Returns the default when the identifier is absent or zero-length, otherwise its
        // lowercase hex; for example, bytes 0x0A 0xFF give "0aff".
        if ((crt.getAuthorityKeyIdentifier() == null) || (crt.getAuthorityKeyIdentifier().length <= 0)) {
            return defaultAKI;
        } else {
            return Hex.toHexString(crt.getAuthorityKeyIdentifier());
        }
    }

    /**
     * Calcola l'identificativo dell'entità dal soggetto.
     */
    protected String calculateServiceIdFromSubject(Certificate crt, String defaultSKI) {
        // Applies the same rule to the subject key identifier. Callers here pass null as the
        // default, so a missing identifier sends them to the common-name lookup.
        if ((crt.getSubjectKeyIdentifier()== null) || (crt.getSubjectKeyIdentifier().length <= 0)) {
            return defaultSKI;
        } else {
            return Hex.toHexString(crt.getSubjectKeyIdentifier());
        }
    }

    /**
     * Keyed by the hex identifiers computed by the two methods above.
     */
    protected abstract List<ServiceDbItem> getServiceItems(String serviceDigitalIdentityDigests);

    public abstract void importService(ServiceDbItem serviceItem) throws CapiException;

    public abstract int getServiceCount();

    public abstract List<ServiceDbItem> queryServiceItems(CertDbItemFilter filter);
    public abstract List<ServiceDbItem> queryServiceItems(Certificate crt);

    /**
     * The ATR white and black lists stand apart from the service records and play no part in chain
     * retrieval.
     */
    public abstract List<AtrDbItem> getAtrWhiteList();

    public abstract void removeServiceItem(Certificate crt) throws CapiException;

    public abstract boolean isAtrInWhitelist(String atr);

    public abstract void replaceAtrWhitelist(List<String> atrs) throws CapiException;

    public abstract List<AtrDbItem> getAtrBlackList();

    public abstract void removeAtrWhitelist(String atr) throws CapiException;

    public abstract boolean isAtrInBlacklist(String atr);

    public abstract AtrDbItem getWhiteListAtrItem(String atr);

    public abstract AtrDbItem getBlackListAtrItem(String atr);

    public abstract void replaceAtrBlacklist(List<String> atrs) throws CapiException;

    public abstract void removeAtrBlacklist(String atr) throws CapiException;

    public abstract void addAtrToBlackList(String atr) throws CapiException;

    public abstract void addAtrToWhiteList(String atr) throws CapiException;

    /**
     * With a subject key identifier, any stored item counts as a match without a signature check.
     * Without one, a common-name match counts only if crt verifies against the item's certificate.
     * This method does not check the close flag.
     */
    public boolean containsCertificate(Certificate crt){
        List<ServiceDbItem> items;

        String id = calculateServiceIdFromSubject(crt, null);
        if (null != id) {
            items = getServiceItems(id);
            return (items != null) && (!items.isEmpty());
        } else {
            CertDbItemFilter f = new CertDbItemFilter();
            try {
                f.commonName = crt.getSubjectCommonName();
            } catch (CapiException e) {
                return false;
            }
            items = queryServiceItems(f);

            if (items == null)
                return false;
            else {
                for (ServiceDbItem item : items) {
                    try {
                        crt.verify(item.getCert());
                        return true;
                    } catch (CapiException exc) {}
                }
            }
        }
        return false;
    }

    /**
     * Within this class only retrieveEntry calls it, and the error carries code 1003.
     */
    protected void throwExceptionIfClosed() {
        if (this.close)
            throw new CapiError("CertDb is closed", 1003);
    }
}
