/*
 * Classifies a JRE version string against the interface's minimum and maximum tested versions.
 */
package com.pelsatec.util.compat;

import com.pelsatec.JavaVersion;

public class JreCompatibilityResolverImpl implements JreCompatibilityResolver {

    private final JavaVersion jreVersion;

    public JreCompatibilityResolverImpl(String jreVersion) {
        this.jreVersion = JavaVersion.get(jreVersion);
    }

    @Override
    public JreCompatibilityResult resolveCompatibility() {
        // The minimum is checked first. Anything from it up to the maximum tested version,
        // inclusive, is compatible, and the LTS bound plays no part here.
        if (!jreVersion.atLeast(JAVA_MINIMUM_VERSION)) {
            return JreCompatibilityResult.LOWER_THAN_SUPPORTED;
        }

        if (jreVersion.atMost(JAVA_MAXIMUM_TESTED_VERSION)) {
            return JreCompatibilityResult.COMPATIBLE;
        } else {
            return JreCompatibilityResult.HIGHER_THAN_SUPPORTED;
        }
    }

    @Override
    public JavaVersion getVersion() {
        return jreVersion;
    }
}
