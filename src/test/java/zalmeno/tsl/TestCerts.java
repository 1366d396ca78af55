/*
 * Creates 256-bit EC key pairs and SHA256withECDSA certificates that all share one validity
 * window. Each can carry CA basic constraints, key identifier extensions and an Authority
 * Information Access URL. corrupted flips one bit of an encoding, giving a certificate that still
 * parses but fails its signature check.
 */
package zalmeno.tsl;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes EC test certificates, valid from 2000 to 2040.
 */
class TestCerts {
    /**
     * The tests step one millisecond past TO to fall outside validity.
     */
    static final Date FROM = new Date(946684800000L);
    static final Date TO = new Date(2208988800000L);

    static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    /**
     * The DER of CN=subject issued by CN=issuer; keyIds adds SKI and AKI, aia a CA Issuers URL.
     */
    static byte[] der(String subject, KeyPair key, String issuer, KeyPair issuerKey, boolean ca, boolean keyIds,
                      String aia) throws Exception {
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        // Serials come from System.nanoTime, which changes between calls; subject and issuer are
        // single-CN names.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer),
                BigInteger.valueOf(System.nanoTime()), FROM, TO, new X500Name("CN=" + subject), key.getPublic());
        if (ca)
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        if (keyIds) {
            builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key.getPublic()));
            // The AKI is computed from the issuer's public key, so it equals the issuer's SKI
            // whenever both were made here with keyIds.
            builder.addExtension(Extension.authorityKeyIdentifier, false,
                    utils.createAuthorityKeyIdentifier(issuerKey.getPublic()));
        }
        if (aia != null)
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, aia)));
        // Signed with the issuer's private key; for a self-signed certificate pass the same key
        // pair as key and issuerKey.
        return builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey.getPrivate())).getEncoded();
    }

    /**
     * The same certificate with the last byte of its signature altered.
     */
    static byte[] corrupted(byte[] der) {
        byte[] copy = der.clone();
        // DER ends with the signature BIT STRING, so XOR 1 changes only the lowest bit of the last
        // signature byte and no length, keeping the encoding parseable.
        copy[copy.length - 1] ^= 1;
        return copy;
    }
}
