package zalmeno.tsl;

/**
 * Filter of the database items.
 */
public class CertDbItemFilter {
    public String commonName;
}
