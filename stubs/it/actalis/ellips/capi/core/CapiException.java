// Stand-in for the outside library it.actalis.ellips.capi, which no registry we reach serves.
package it.actalis.ellips.capi.core;

public class CapiException extends Exception {
    public CapiException(String message) {
        super(message);
    }

    public CapiException(String message, Throwable cause) {
        super(message, cause);
    }
}
