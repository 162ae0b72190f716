/*
 * PelsaTecException subtype that adds no behaviour, marking failures as build related by type
 * alone.
 */
package com.pelsatec;

public class PelsaTecBuildException extends PelsaTecException {

    private static final long serialVersionUID = 1L;

    public PelsaTecBuildException(String message) {
        super(message);
    }

    public PelsaTecBuildException(String message, Throwable exception) {
        super(message, exception);
    }

}
