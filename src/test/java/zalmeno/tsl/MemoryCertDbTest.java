/*
 * Tests MemoryCertDb with certificates generated once per class: a root, intermediate and leaf
 * with key identifiers, and a root and leaf without them. Helpers build a fresh database from
 * service items, list a chain's certificates, and match a chain against a profile at a date. The
 * tests cover chain building by key identifier, by common name and by downloading an issuer from a
 * local HTTP server. They also cover profile matching with status history, import, query and
 * removal rules, the ATR lists, and the refusal of lookups after close.
 */
package zalmeno.tsl;

import static it.actalis.ellips.capi.tsl.TSLStatus.GRANTED;
import static it.actalis.ellips.capi.tsl.TSLStatus.WITHDRAWN;
import static org.junit.jupiter.api.Assertions.*;
import static zalmeno.tsl.TSLServiceTypeIdentifiers.CaIssuer;
import static zalmeno.tsl.TSLServiceTypeIdentifiers.CaQc;
import static zalmeno.tsl.TSLServiceTypeIdentifiers.Fea;
import static zalmeno.tsl.TestCerts.der;
import static zalmeno.validator.constants.ValidationProfile.ADVANCED_ELECTRONIC_SIGNATURE_PROFILE;
import static zalmeno.validator.constants.ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE;

import zalmeno.validator.ValidationDate;
import zalmeno.validator.constants.ValidationProfile;

import it.actalis.ellips.capi.core.CapiError;
import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.http.arubautils.NetworkConfig;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MemoryCertDbTest {
    /**
     * interKeys is kept so later tests can issue new leaves under inter, and the DER arrays so
     * they can be altered or served over HTTP.
     */
    static KeyPair interKeys;
    static byte[] rootDer, interDer;
    static Certificate root, inter, leaf, rootN, leafN;
    static final Date NOW = new Date();

    @BeforeAll
    static void certificates() throws Exception {
        KeyPair rootKeys = TestCerts.keys(), rootNKeys = TestCerts.keys();
        interKeys = TestCerts.keys();
        rootDer = der("root", rootKeys, "root", rootKeys, true, true, null);
        root = new Certificate(rootDer);
        // Signed with the root's keys and naming root as issuer, giving the links leaf to inter to
        // root.
        interDer = der("inter", interKeys, "root", rootKeys, true, true, null);
        inter = new Certificate(interDer);
        leaf = new Certificate(der("leaf", TestCerts.keys(), "inter", interKeys, false, true, null));
        // keyIds false: rootN and leafN carry neither SKI nor AKI.
        rootN = new Certificate(der("rootN", rootNKeys, "rootN", rootNKeys, true, false, null));
        leafN = new Certificate(der("leafN", TestCerts.keys(), "rootN", rootNKeys, false, false, null));
    }

    /**
     * Every service built here starts at TestCerts.FROM and has no history.
     */
    static ServiceDbItem service(Certificate crt, TSLServiceTypeIdentifiers type, String status, boolean signed) {
        return new ServiceDbItem(crt, type, status, TestCerts.FROM, null, signed);
    }

    static MemoryCertDb db(ServiceDbItem... items) throws CapiException {
        MemoryCertDb db = new MemoryCertDb(new NetworkConfig());
        for (ServiceDbItem item : items)
            db.importService(item);
        return db;
    }

    static List<Certificate> certs(CertChain chain) {
        List<Certificate> certs = new ArrayList<>();
        for (ChainEntry entry : chain)
            certs.add(entry.getCert());
        return certs;
    }

    static boolean matches(ValidationProfile profile, Date date, Certificate crt, ServiceDbItem... items) throws CapiException {
        return db(items).retrieveCertificateChain(crt).isMatchProfile(profile, new ValidationDate(date));
    }

    /**
     * January 1 at local midnight; GregorianCalendar counts months from 0 and uses the default
     * time zone.
     */
    static Date year(int year) {
        return new GregorianCalendar(year, 0, 1).getTime();
    }

    @Test
    void chainByKeyIdentifiersAndByCommonName() throws Exception {
        MemoryCertDb db = db(service(root, CaQc, GRANTED, true), service(inter, CaQc, GRANTED, true));
        // leaf itself is not imported, yet the test expects it first in the chain, with the root
        // last.
        assertEquals(List.of(leaf, inter, root), certs(db.retrieveCertificateChain(leaf)));
        assertEquals(List.of(leafN, rootN), certs(db(service(rootN, CaQc, GRANTED, true)).retrieveCertificateChain(leafN)));
    }

    @Test
    void issuerDownloadedFromCaIssuersUrl() throws Exception {
        // Port 0 lets the system choose a free port, read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/inter.cer", exchange -> {
            exchange.sendResponseHeaders(200, interDer.length);
            exchange.getResponseBody().write(interDer);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/inter.cer";
            Certificate leafAia = new Certificate(der("leaf", TestCerts.keys(), "inter", interKeys, false, true, url));
            // Only root is stored, so the three-entry chain can form only if inter is fetched from
            // the URL in the leaf's AIA extension.
            assertEquals(List.of(leafAia, inter, root), certs(db(service(root, CaQc, GRANTED, true)).retrieveCertificateChain(leafAia)));

            // A stored candidate that does not verify: no download, no issuer.
            KeyPair other = TestCerts.keys();
            Certificate wrongInter = new Certificate(der("inter", other, "inter", other, true, false, null));
            Certificate leafCn = new Certificate(der("leaf", TestCerts.keys(), "inter", interKeys, false, false, url));
            // wrongInter shares the issuer name but not the key, and leafCn has no key
            // identifiers; the test expects the chain to hold only the leaf.
            assertEquals(List.of(leafCn), certs(db(service(wrongInter, CaQc, GRANTED, true)).retrieveCertificateChain(leafCn)));
        } finally {
            // In finally so a failed assertion does not leave the server listening; 0 means no
            // wait for open exchanges.
            server.stop(0);
        }
    }

    @Test
    void qualifiedProfile() throws Exception {
        // The intermediate is not in the database, so the root decides.
        assertTrue(matches(QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, NOW, inter, service(root, CaQc, GRANTED, true)));
        assertFalse(matches(QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, NOW, inter, service(root, CaQc, WITHDRAWN, true)));
        // A granted CaIssuer item is not admitted by the qualified profile, which takes only CaQc.
        assertFalse(matches(QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, NOW, inter, service(root, CaIssuer, GRANTED, true)));
        // At 2017: withdrawn since 2015 under a status granted in 2020; granted since 2010 under one withdrawn in 2020.
        ServiceDbItem granted = new ServiceDbItem(root, CaQc, GRANTED, year(2010), null, true);
        ServiceDbItem withdrawn = new ServiceDbItem(root, CaQc, WITHDRAWN, year(2015), null, true);
        assertFalse(matches(QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, year(2017), inter,
                new ServiceDbItem(root, CaQc, GRANTED, year(2020), List.of(withdrawn, granted), true)));
        // The current status here is WITHDRAWN, yet the profile matches at 2017, so the status in
        // force at the date is expected to decide.
        assertTrue(matches(QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, year(2017), inter,
                new ServiceDbItem(root, CaQc, WITHDRAWN, year(2020), List.of(granted), true)));
    }

    @Test
    void overAllOkChecksEveryEntry() throws Exception {
        Certificate alteredRoot = new Certificate(TestCerts.corrupted(rootDer));
        // Flipping a signature byte leaves the root's public key intact, so inter still verifies
        // under it while the root's self-signature fails.
        assertFalse(db(service(alteredRoot, CaQc, GRANTED, true)).retrieveCertificateChain(inter).overAllOk());
    }

    @Test
    void advancedProfile() throws Exception {
        // Fea items with null status and a false signature flag still pass the advanced profile;
        // with only root stored in the next assertion, no match is expected.
        assertTrue(matches(ADVANCED_ELECTRONIC_SIGNATURE_PROFILE, NOW, leaf, service(inter, Fea, null, false), service(root, Fea, null, false)));
        assertFalse(matches(ADVANCED_ELECTRONIC_SIGNATURE_PROFILE, NOW, leaf, service(root, Fea, null, false)));
    }

    @Test
    void containsCertificate() throws Exception {
        MemoryCertDb db = db(service(root, CaQc, GRANTED, true), service(rootN, CaQc, GRANTED, true));
        assertTrue(db.containsCertificate(root));
        assertFalse(db.containsCertificate(inter));
        assertTrue(db.containsCertificate(rootN));
        KeyPair other = TestCerts.keys();
        // Self-issued with the same name as rootN but other keys, so it is expected to differ from
        // the stored rootN.
        assertFalse(db.containsCertificate(new Certificate(der("rootN", other, "rootN", other, true, false, null))));
    }

    @Test
    void importQueryAndRemoveServices() throws Exception {
        MemoryCertDb db = db(service(root, CaQc, GRANTED, true), service(root, Fea, GRANTED, true), service(inter, CaQc, GRANTED, true));
        // Same certificate and type as an imported item, differing only in status and flag, so the
        // import is refused and the count stays 3.
        assertThrows(CapiException.class, () -> db.importService(service(root, CaQc, WITHDRAWN, false)));
        assertEquals(3, db.getServiceCount());
        CertDbItemFilter filter = new CertDbItemFilter();
        filter.commonName = "root";
        // root was imported as CaQc and as Fea, so both the name query and the certificate query
        // find two items.
        assertEquals(2, db.queryServiceItems(filter).size());
        assertEquals(2, db.queryServiceItems(root).size());
        // Both of root's items go at once, leaving inter; a second removal finds nothing and
        // throws.
        db.removeServiceItem(root);
        assertEquals(1, db.getServiceCount());
        assertThrows(CapiException.class, () -> db.removeServiceItem(root));
    }

    @Test
    void atrWhiteAndBlackLists() throws Exception {
        MemoryCertDb db = db();
        db.addAtrToWhiteList("3B8F8001");
        // Lookups ignore case, so the lower-case form finds the entry and blocks re-adding it.
        assertTrue(db.isAtrInWhitelist("3b8f8001"));
        assertThrows(CapiException.class, () -> db.addAtrToWhiteList("3b8f8001"));
        db.removeAtrWhitelist("3b8f8001");
        assertThrows(CapiException.class, () -> db.removeAtrWhitelist("3B8F8001"));
        db.addAtrToBlackList("3BFF");
        assertEquals("3BFF", db.getBlackListAtrItem("3bff").getAtr());
        // Replacing clears the old entries, so 3BFF is gone and only the two new ones remain.
        db.replaceAtrBlacklist(List.of("3B00", "3B01"));
        assertNull(db.getBlackListAtrItem("3BFF"));
        assertEquals(2, db.getAtrBlackList().size());
    }

    @Test
    void closedDatabaseRefusesChainLookup() throws Exception {
        MemoryCertDb db = db();
        db.close();
        assertEquals(1003, assertThrows(CapiError.class, () -> db.retrieveCertificateChain(leaf)).getCode());
    }
}
