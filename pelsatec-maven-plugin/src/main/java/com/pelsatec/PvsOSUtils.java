/*
 * Reports the host operating system through Apache Commons Lang flags; the class cannot be
 * instantiated.
 */
package com.pelsatec;

import org.apache.commons.lang3.SystemUtils;

public final class PvsOSUtils {

    private PvsOSUtils() {
    }

    public static boolean isWindows() {
        return SystemUtils.IS_OS_WINDOWS;
    }

    public static boolean isUnix() {
        return SystemUtils.IS_OS_UNIX;
    }

}
