/*
 * Unchecked PelsaTecException subtype carrying only a message, for license errors.
 */
package com.pelsatec;

public class PelsaTecLicenseException extends PelsaTecException {

    private static final long serialVersionUID = 1L;

    public PelsaTecLicenseException(String message) {
        super(message);
    }

}
