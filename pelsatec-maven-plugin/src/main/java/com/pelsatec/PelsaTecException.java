/*
 * Unchecked base exception of the plugin; catching it also catches the config, core startup and
 * license subtypes.
 */
package com.pelsatec;

public class PelsaTecException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PelsaTecException(String message) {
        super(message);
    }

    public PelsaTecException(String message, Throwable exception) {
        super(message, exception);
    }

}
