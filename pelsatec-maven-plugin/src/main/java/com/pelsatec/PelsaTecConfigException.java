/*
 * Unchecked PelsaTecException subtype for configuration errors, carrying only a message.
 */
package com.pelsatec;

public class PelsaTecConfigException extends PelsaTecException {

    private static final long serialVersionUID = 1L;

    public PelsaTecConfigException(String message) {
        super(message);
    }

}
