/*
 * Unchecked PelsaTecException subtype carrying only a message, for core startup failures.
 */
package com.pelsatec;

public class PelsaTecCoreStartupException extends PelsaTecException {

    private static final long serialVersionUID = 1L;

    public PelsaTecCoreStartupException(String message) {
        super(message);
    }

}
