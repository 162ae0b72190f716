/*
 * Three outcomes of a Java compatibility check, each carrying an int code of -1, 0 or 1.
 */
package com.pelsatec.util.compat;

public enum JreCompatibilityResult {

    LOWER_THAN_SUPPORTED(-1),

    COMPATIBLE(0),

    HIGHER_THAN_SUPPORTED(1);

    private final int value;

    JreCompatibilityResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
