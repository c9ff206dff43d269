/*
 * Stand-in for the GMT one-shot library's OneShotException (a vendor binary that no registry
 * serves): unchecked, with the library's error number.
 */
package com.lanrivex.libs.oneshot.smart;

public class OneShotException extends RuntimeException {
    private final int errorID;

    public OneShotException(int errorID) {
        super("one-shot error " + errorID);
        this.errorID = errorID;
    }

    public int getErrorID() {
        return errorID;
    }
}
