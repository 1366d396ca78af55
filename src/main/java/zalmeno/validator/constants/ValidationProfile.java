/*
 * The two profiles a certificate chain can be matched against.
 */
package zalmeno.validator.constants;

public enum ValidationProfile {
    QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, ADVANCED_ELECTRONIC_SIGNATURE_PROFILE
}
