/*
 * Parses a Java specification version string into its feature number and compares versions by that
 * number alone, keeping the trimmed text for toString.
 */
package com.pelsatec;

import org.jetbrains.annotations.NotNull;

/**
 * Java specification version, such as "1.8", "11" or "27".
 */
public final class JavaVersion {
    public static final JavaVersion JAVA_11 = get("11");
    public static final JavaVersion JAVA_14 = get("14");
    public static final JavaVersion JAVA_25 = get("25");
    public static final JavaVersion JAVA_26 = get("26");

    @NotNull
    private final String name;
    private final int feature;

    private JavaVersion(@NotNull String name, int feature) {
        this.name = name;
        this.feature = feature;
    }

    @NotNull
    public static JavaVersion get(@NotNull String specificationVersion) {
        String version = specificationVersion.trim();
        // The old-style prefix is dropped, so "1.8" gives 8 while "11" stays 11.
        if (version.startsWith("1.")) {
            version = version.substring(2);
        }
        // Only the part before the first dot counts, so "17.0.2" gives feature 17.
        int dot = version.indexOf('.');
        try {
            return new JavaVersion(specificationVersion.trim(), Integer.parseInt(dot < 0 ? version : version.substring(0, dot)));
        } catch (NumberFormatException e) {
            // Non-numeric or empty input ends here, with the parse error kept as the cause.
            throw new PelsaTecException("Unknown Java version: " + specificationVersion, e);
        }
    }

    /**
     * Compares feature numbers only, so "1.8" and "8" count as equal.
     */
    public boolean atLeast(@NotNull JavaVersion required) {
        return feature >= required.feature;
    }

    public boolean atMost(@NotNull JavaVersion required) {
        return feature <= required.feature;
    }

    @Override
    public String toString() {
        return name;
    }
}
