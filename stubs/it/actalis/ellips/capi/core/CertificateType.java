// Stand-in for the outside library it.actalis.ellips.capi, which no registry we reach serves.
package it.actalis.ellips.capi.core;

public enum CertificateType {
    UNKNOWN, ROOT_CA, INTERMEDIATE_CA, END_ENTITY, SELFSIGNED
}
