/*
 * Exception carrying a message plus the Java path involved, which callers can read back through
 * getJavaPath.
 */
package com.pelsatec.exception;

import com.pelsatec.PelsaTecException;

public class PelsaTecInvalidJavaException extends PelsaTecException {

    private final String javaPath;

    public PelsaTecInvalidJavaException(String message, String javaPath) {
        super(message);
        this.javaPath = javaPath;
    }

    /**
     * @return java path which caused the error
     */
    public String getJavaPath() {
        return javaPath;
    }
}
