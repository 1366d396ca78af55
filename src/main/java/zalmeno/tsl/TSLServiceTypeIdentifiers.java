package zalmeno.tsl;

/**
 * Service types of the database items; CaQc is a qualified CA listed in a signed TSL.
 */
public enum TSLServiceTypeIdentifiers {
    SignerCertificate, CaIssuer, CaQc, Fea, User, Graphometric, NotarGraphometric
}
