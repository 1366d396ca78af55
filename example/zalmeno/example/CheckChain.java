/*
 * Command-line chain check: each file after the first is read as a CA certificate and imported
 * into an in-memory database as a granted, validly signed CaQc service whose status starts at the
 * certificate's notBefore. The database is then asked for the chain of the first file's
 * certificate. Each chain entry is printed with its subject DN and the service types of its
 * database items. Then come the chain's overall result and its match against each validation
 * profile at the current time. Try-with-resources closes the database whether printing ends
 * normally or a step throws.
 */
package zalmeno.example;

import zalmeno.tsl.CertChain;
import zalmeno.tsl.ChainEntry;
import zalmeno.tsl.MemoryCertDb;
import zalmeno.tsl.ServiceDbItem;
import zalmeno.tsl.TSLServiceTypeIdentifiers;
import zalmeno.validator.ValidationDate;
import zalmeno.validator.constants.ValidationProfile;

import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.actalis.ellips.capi.tsl.TSLStatus;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Builds and checks the chain of a certificate: CheckChain certificate [ca-certificate ...].
 * Each CA is imported as a signed, granted CaQc service.
 */
public class CheckChain {
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("Usage: CheckChain certificate [ca-certificate ...]");
            return;
        }
        // Only a missing file is caught below; an unreadable certificate or two CA files with the
        // same certificate (refused by importService) leave main with an exception.
        try (MemoryCertDb db = new MemoryCertDb(new NetworkConfig())) {
            for (int i = 1; i < args.length; i++) {
                Certificate ca = new Certificate(Files.readAllBytes(Paths.get(args[i])));
                db.importService(new ServiceDbItem(ca, TSLServiceTypeIdentifiers.CaQc, TSLStatus.GRANTED,
                        ca.getNotBefore(), null, true));
            }
            CertChain chain = db.retrieveCertificateChain(new Certificate(Files.readAllBytes(Paths.get(args[0]))));
            for (ChainEntry entry : chain) {
                List<TSLServiceTypeIdentifiers> types = new ArrayList<>();
                for (ServiceDbItem item : entry.getCertDbItem())
                    types.add(item.getServiceType());
                System.out.println(entry.getCert().getSubjectDN() + " " + types);
            }
            System.out.println("overAllOk: " + chain.overAllOk());
            for (ValidationProfile profile : ValidationProfile.values())
                System.out.println(profile + ": " + chain.isMatchProfile(profile, new ValidationDate(new Date())));
        } catch (NoSuchFileException e) {
            System.out.println("File not found: " + e.getFile());
        }
    }
}
