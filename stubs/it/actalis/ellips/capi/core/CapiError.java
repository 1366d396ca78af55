// Stand-in for the outside library it.actalis.ellips.capi, which no registry we reach serves.
package it.actalis.ellips.capi.core;

public class CapiError extends RuntimeException {
    private final int code;

    public CapiError(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
