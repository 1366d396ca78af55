// Stand-in for the outside library it.actalis.ellips.capi, which no registry we reach serves:
// an X.509 certificate read by the JDK, its extensions read with bcprov's ASN.1 classes.
package it.actalis.ellips.capi.core;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;

public class Certificate {
    private final X509Certificate x509;

    /**
     * Reads a DER or PEM encoded certificate.
     */
    public Certificate(byte[] data) throws CapiException {
        try {
            x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
        } catch (Exception e) {
            throw new CapiException("Invalid certificate", e);
        }
    }

    public CertificateType getCertificateType() {
        boolean ca = x509.getBasicConstraints() >= 0;
        if (getIssuerDN().equals(getSubjectDN()))
            return ca ? CertificateType.ROOT_CA : CertificateType.SELFSIGNED;
        if (ca)
            return CertificateType.INTERMEDIATE_CA;
        return x509.getVersion() == 3 ? CertificateType.END_ENTITY : CertificateType.UNKNOWN;
    }

    public String getSubjectCommonName() throws CapiException {
        return commonName(getSubjectDN());
    }

    public String getIssuerCommonName() throws CapiException {
        return commonName(getIssuerDN());
    }

    private static String commonName(X500Principal dn) throws CapiException {
        try {
            RDN[] rdns = X500Name.getInstance(dn.getEncoded()).getRDNs(BCStyle.CN);
            return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
        } catch (RuntimeException e) {
            throw new CapiException("Invalid name", e);
        }
    }

    /**
     * Throws when this certificate's signature does not check with the issuer's public key.
     */
    public void verify(Certificate issuer) throws CapiException {
        try {
            x509.verify(issuer.x509.getPublicKey());
        } catch (GeneralSecurityException e) {
            throw new CapiException("Signature not verified", e);
        }
    }

    /**
     * The first caIssuers URI of the Authority Information Access extension, or null.
     */
    public String getCaIssuer() {
        byte[] value = extension(Extension.authorityInfoAccess);
        if (value == null)
            return null;
        for (AccessDescription ad : AuthorityInformationAccess.getInstance(value).getAccessDescriptions()) {
            GeneralName location = ad.getAccessLocation();
            if (ad.getAccessMethod().equals(AccessDescription.id_ad_caIssuers)
                    && location.getTagNo() == GeneralName.uniformResourceIdentifier)
                return DERIA5String.getInstance(location.getName()).getString();
        }
        return null;
    }

    public byte[] getAuthorityKeyIdentifier() {
        byte[] value = extension(Extension.authorityKeyIdentifier);
        return value == null ? null : AuthorityKeyIdentifier.getInstance(value).getKeyIdentifier();
    }

    public byte[] getSubjectKeyIdentifier() {
        byte[] value = extension(Extension.subjectKeyIdentifier);
        return value == null ? null : SubjectKeyIdentifier.getInstance(value).getKeyIdentifier();
    }

    private byte[] extension(ASN1ObjectIdentifier oid) {
        byte[] value = x509.getExtensionValue(oid.getId());
        return value == null ? null : ASN1OctetString.getInstance(value).getOctets();
    }

    public X500Principal getIssuerDN() {
        return x509.getIssuerX500Principal();
    }

    public X500Principal getSubjectDN() {
        return x509.getSubjectX500Principal();
    }

    public Date getNotBefore() {
        return x509.getNotBefore();
    }

    public Date getNotAfter() {
        return x509.getNotAfter();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Certificate && x509.equals(((Certificate) o).x509);
    }

    @Override
    public int hashCode() {
        return x509.hashCode();
    }
}
