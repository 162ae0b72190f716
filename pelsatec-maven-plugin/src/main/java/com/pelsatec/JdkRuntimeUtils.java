/*
 * Finds Java versions for the running JVM and for an external java executable, resolves an
 * executable name to a file path, and derives a source compliance level. The running version is
 * read once in a static initializer, so if java.specification.version cannot be read the whole
 * class fails to load. getJavaVersionForJavaPath sanitizes its input, resolves relative names
 * through expandJavaPath, then launches the executable and parses the properties it prints.
 * getNewComplianceLevel caps the running version at SPOON_MAXIMUM_COMPLIANCE_LEVEL.
 */
package com.pelsatec;

import com.pelsatec.exception.PelsaTecInvalidJavaException;
import com.pelsatec.util.path.JrePathValidator;
import com.pelsatec.util.path.PathInputSanitizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class JdkRuntimeUtils {
    public static final int JAVA_CORE_MINIMUM_SUPPORTED_VERSION = 11;
    public static final int SPOON_MAXIMUM_COMPLIANCE_LEVEL = 25;

    private static final JavaVersion JAVA_SPECIFICATION_VERSION;

    static {
        final String javaSpecificationVersion = getJavaSpecificationVersion();

        if (javaSpecificationVersion == null) {
            throw new RuntimeException("Couldn't get the current Java Runtime version");
        }

        JAVA_SPECIFICATION_VERSION = JavaVersion.get(javaSpecificationVersion);
    }

    /**
     * A security manager may deny reading the property, and null then signals that failure to the
     * static initializer.
     */
    private static String getJavaSpecificationVersion() {
        try {
            return System.getProperty("java.specification.version");
        } catch (SecurityException ignore) {
            return null;
        }
    }

    public static boolean isJavaVersionAtLeast(final JavaVersion required) {
        return JAVA_SPECIFICATION_VERSION.atLeast(required);
    }

    public static boolean isJavaVersionAtMost(final JavaVersion required) {
        return JAVA_SPECIFICATION_VERSION.atMost(required);
    }

    public static String getJavaVersionForJavaPath(final String rawJavaPath) {
        final String javaPath = PathInputSanitizer.sanitize(rawJavaPath);

        final boolean isAbsolute;
        try {
            isAbsolute = Paths.get(javaPath).isAbsolute();
        } catch (InvalidPathException e) {
            // A string the platform cannot parse as a path at all is reported with the
            // NOT_ABSOLUTE_PATH reason.
            throw new PelsaTecInvalidJavaException(
                    JrePathValidator.NOT_ABSOLUTE_PATH,
                    javaPath
            );
        }

        final String resolvedJavaPath;
        if (isAbsolute) {
            resolvedJavaPath = javaPath;
        } else {
            resolvedJavaPath = expandJavaPath(javaPath);
        }

        try {
            // Example of expected output:
            // Property settings:
            //    java.specification.version = 11
            final Process getJavaVersionProcess = new ProcessBuilder(resolvedJavaPath, "-XshowSettings:properties", "-version")
                    .redirectErrorStream(true)
                    .start();

            try (final BufferedReader in = new BufferedReader(new InputStreamReader(getJavaVersionProcess.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.contains("java.specification.version")) {
                        // Takes the text after the first '=' and trims it, so '
                        // java.specification.version = 17' yields '17'; the rest of the output is
                        // not read once this returns.
                        return line.substring(line.indexOf("=") + 1).trim();
                    }
                }
            }

            getJavaVersionProcess.waitFor();
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }

        // When no line mentions the property, the running JVM's version is reported instead of
        // failing.
        return JAVA_SPECIFICATION_VERSION.toString();
    }

    public static String expandJavaPath(final String rawJavaExecutable) {
        final String javaExecutable = PathInputSanitizer.sanitize(rawJavaExecutable);

        final Path javaExecutablePath;
        try {
            javaExecutablePath = Paths.get(javaExecutable);
        } catch (InvalidPathException e) {
            throw new PelsaTecInvalidJavaException(
                    JrePathValidator.NOT_ABSOLUTE_PATH,
                    javaExecutable
            );

        }

        // An absolute path is accepted only if it exists and is never searched for in PATH.
        if (javaExecutablePath.isAbsolute()) {
            if (Files.exists(javaExecutablePath)) {
                return javaExecutable;
            }

            throw new PelsaTecInvalidJavaException(JrePathValidator.ABSOLUTE_PATH_NOT_FOUND, javaExecutable);
        }

        final String pathEnv = System.getenv("PATH");
        if (pathEnv == null || pathEnv.isEmpty()) {
            throw new PelsaTecInvalidJavaException(JrePathValidator.NOT_FOUND_IN_PATH, javaExecutable);
        }

        // Entries are tried in PATH order and the first existing file wins.
        final String[] paths = pathEnv.split(File.pathSeparator);
        for (final String path : paths) {
            Path testedPath = null;
            try {
                // On Windows '.exe' is appended unless already present, so 'java' is looked up as
                // 'java.exe'; entries that form invalid paths are skipped.
                testedPath = Paths.get(path, PvsOSUtils.isWindows() && !javaExecutable.endsWith(".exe") ? javaExecutable + ".exe" : javaExecutable);
            } catch (InvalidPathException e) {
                continue;
            }
            if (Files.exists(testedPath)) {
                return testedPath.toString();
            }
        }

        throw new PelsaTecInvalidJavaException(JrePathValidator.NOT_FOUND_IN_PATH, javaExecutable);
    }

    public static int getNewComplianceLevel() {
        // A runtime that is not at most version 25 gets the cap of 25 instead of its own number.
        if (!isJavaVersionAtMost(JavaVersion.get(String.valueOf(SPOON_MAXIMUM_COMPLIANCE_LEVEL)))) {
            return SPOON_MAXIMUM_COMPLIANCE_LEVEL;
        }
        try {
            // Single-number versions such as '17' parse directly; an old-style value such as '1.8'
            // throws NumberFormatException and is reported as unsupported.
            return Integer.parseInt(JAVA_SPECIFICATION_VERSION.toString());
        } catch (NumberFormatException e) {
            throw new PelsaTecException("Only Java version " + JAVA_CORE_MINIMUM_SUPPORTED_VERSION + " or higher is supported", e);
        }
    }
}
