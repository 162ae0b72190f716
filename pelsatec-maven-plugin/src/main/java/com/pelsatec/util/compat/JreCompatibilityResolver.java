package com.pelsatec.util.compat;

import com.pelsatec.JavaVersion;

/**
 * Interface to resolve java compatibility
 */
public interface JreCompatibilityResolver {

    /**
     * Minimum java required to run pvs
     */
    JavaVersion JAVA_MINIMUM_VERSION = JavaVersion.JAVA_11;

    /**
     * Maximum LTS java version, shown in the compatibility message
     */
    JavaVersion JAVA_MAXIMUM_LTS_VERSION = JavaVersion.JAVA_25;

    /**
     * Maximum java version considered compatible
     */
    JavaVersion JAVA_MAXIMUM_TESTED_VERSION = JavaVersion.JAVA_26;

    /**
     * @return java version that will be used to resolve compatibility
     */
    JavaVersion getVersion();

    /**
     * The message shows the LTS maximum, not the tested maximum. So JAVA_26 counts as compatible
     * though the message stops at JAVA_25.
     */
    static String getMessage(){
        return String.format(
                "Please use x64 or aarch64 JRE versions %s through %s",
                JreCompatibilityResolver.JAVA_MINIMUM_VERSION,
                JreCompatibilityResolver.JAVA_MAXIMUM_LTS_VERSION
        );
    }

    /**
     * @return compatibility result of version
     */
    JreCompatibilityResult resolveCompatibility();

}
