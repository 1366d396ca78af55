/*
 * Tests ChainEntry with one self-signed root wrapped in three entries that differ only in service
 * type. It checks which profiles admit each type, that a date past validity is refused, and that
 * only a byte-altered copy reports a corrupted signature.
 */
package zalmeno.tsl;

import static org.junit.jupiter.api.Assertions.*;
import static zalmeno.tsl.TestCerts.der;
import static zalmeno.validator.constants.ValidationProfile.ADVANCED_ELECTRONIC_SIGNATURE_PROFILE;
import static zalmeno.validator.constants.ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE;

import it.actalis.ellips.capi.core.Certificate;

import java.security.KeyPair;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class ChainEntryTest {
    @Test
    void admittedByProfileAndCorruptedSignature() throws Exception {
        KeyPair keys = TestCerts.keys();
        // The root names itself as issuer and is signed with its own key pair, so an entry with no
        // parent verifies it against itself.
        byte[] rootDer = der("root", keys, "root", keys, true, true, null);
        Certificate root = new Certificate(rootDer);
        Date now = new Date();

        ChainEntry caQc = new ChainEntry(List.of(new X509ServiceDbItem(root, TSLServiceTypeIdentifiers.CaQc)));
        ChainEntry caIssuer = new ChainEntry(List.of(new X509ServiceDbItem(root, TSLServiceTypeIdentifiers.CaIssuer)));
        ChainEntry signer = new ChainEntry(List.of(new X509ServiceDbItem(root, TSLServiceTypeIdentifiers.SignerCertificate)));
        assertTrue(caQc.isAdmittedByProfile(QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, now));
        // One millisecond past notAfter fails the date check before any service type is looked at.
        assertFalse(caQc.isAdmittedByProfile(QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, new Date(TestCerts.TO.getTime() + 1)));
        assertFalse(caIssuer.isAdmittedByProfile(QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, now));
        assertTrue(caIssuer.isAdmittedByProfile(ADVANCED_ELECTRONIC_SIGNATURE_PROFILE, now));
        assertFalse(signer.isAdmittedByProfile(ADVANCED_ELECTRONIC_SIGNATURE_PROFILE, now));

        assertFalse(caQc.isCorruptedSignature());
        Certificate altered = new Certificate(TestCerts.corrupted(rootDer));
        // Self-issued with no parent, so the copy with the altered signature byte is verified
        // against its own key and fails.
        assertTrue(new ChainEntry(List.of(new X509ServiceDbItem(altered, TSLServiceTypeIdentifiers.CaQc))).isCorruptedSignature());
    }
}
