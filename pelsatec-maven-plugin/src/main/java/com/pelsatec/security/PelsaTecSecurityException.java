package com.pelsatec.security;

/**
 * Custom exception that is thrown when a potential unwanted static initializer code execution is detected.
 */
@Deprecated
public class PelsaTecSecurityException extends SecurityException {
    /**
     * Constructs a SecurityException with the specified detail message.  A detail message is a String that describes this
     * particular exception.
     *
     * @param s the detail message
     */
    public PelsaTecSecurityException(final String s) {
        // Only the message is passed on and no cause is kept, so any context must go into the
        // text.
        super(s);
    }
}
