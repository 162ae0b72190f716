/*
 * Checks a user-supplied location of the Java launcher and returns a pair made of a success flag
 * and a message, which is empty on success. The input is first stripped of surrounding spaces and
 * quotes. It is then handled either as a bare launcher name, resolved through
 * JdkRuntimeUtils.expandJavaPath, or as an absolute path that must exist and look like a Java
 * launcher. tipByLaunchMode supplies the follow-up hint that tells the user where this setting
 * lives for each way the analyzer is started.
 */
package com.pelsatec.util.path;

import com.pelsatec.AnalyzerConfig;
import com.pelsatec.JdkRuntimeUtils;
import com.pelsatec.PvsOSUtils;
import com.pelsatec.exception.PelsaTecInvalidJavaException;
import com.pelsatec.util.compat.JreCompatibilityResolver;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Performs various checks on Java runtime executable path
 */
public class JrePathValidator {
    private JrePathValidator() {}

    public static final String ABSOLUTE_PATH_NOT_FOUND = "The specified path to \"java\" executable does not exist";
    public static final String NOT_FOUND_IN_PATH = "The specified executable is not found in the PATH environment variable";
    public static final String NOT_ABSOLUTE_PATH = "Specify either full path to \"java\" executable or a Java executable name available from the PATH environment variable";
    public static final String NOT_JAVA_EXECUTABLE = "PVS-Studio Java analyzer requires Java runtime executable";
    public static final String MALFORMED_PATH = "The specified path to \"java\" executable is malformed. ";

    public static Pair<Boolean, String> validate(String rawJrePathStr) {
        String jrePathStr = PathInputSanitizer.sanitize(rawJrePathStr);

        // The accepted launcher names. java.exe is added only on Windows, so elsewhere 'java.exe'
        // is handled as a path and fails the absolute-path check.
        ArrayList<String> basenameWhitelist = new ArrayList<>();
        basenameWhitelist.add("java");

        if (PvsOSUtils.isWindows()) {
            basenameWhitelist.add("java.exe");
        }

        Path jrePath;
        try {
            // A string the platform's path syntax rejects is reported as malformed before any name
            // check or lookup runs.
            jrePath = Paths.get(jrePathStr);
        } catch (InvalidPathException e) {
            return Pair.of(false, MALFORMED_PATH);
        }

        // The comparison is case-insensitive and covers the whole string, so 'JAVA' counts as a
        // bare name but './java' does not.
        boolean withoutPath = basenameWhitelist.stream().anyMatch(jrePathStr::equalsIgnoreCase);

        if (withoutPath) {
            // We're probably dealing with a Java executable in PATH

            try {
                // An empty expansion is reported as not found in PATH, and an invalid-Java
                // exception passes its own message through as the reason.
                if (JdkRuntimeUtils.expandJavaPath(jrePathStr).isEmpty()) {
                    return Pair.of(false, NOT_FOUND_IN_PATH);
                }
            } catch (PelsaTecInvalidJavaException e) {
                return Pair.of(false, e.getMessage());
            }
        } else {
            // A root such as '/' is absolute but has no parent, so it is rejected here. An empty
            // input, for example from null or a blank string, also ends here.
            if (!jrePath.isAbsolute() || jrePath.getParent() == null) {
                return Pair.of(false, NOT_ABSOLUTE_PATH);
            }

            if (!Files.exists(jrePath)) {
                return Pair.of(false, ABSOLUTE_PATH_NOT_FOUND);
            }

            // A path passes if its file name is an accepted launcher name, or if its parent
            // directory text contains lowercase 'java'. For example, '/opt/java/bin/launcher'
            // passes through the parent and '/usr/bin/java' passes through the name, while
            // '/usr/lib/jvm/bin/tool' fails.
            boolean implicitPathMatch = jrePath.getParent().toString().contains("java");
            boolean hasCorrectBasename = basenameWhitelist.stream().anyMatch(jrePath.getFileName().toString()::equalsIgnoreCase);
            if (!hasCorrectBasename && !implicitPathMatch) {
                return Pair.of(false, NOT_JAVA_EXECUTABLE);
            }
        }

        return Pair.of(true, "");
    }

    /**
     * Builds the hint naming where the launcher is configured for the given mode. Modes without a
     * case return the compatibility resolver's message instead of the prefixed sentence.
     */
    public static String tipByLaunchMode(AnalyzerConfig.LaunchMode mode) {
        StringBuilder builder = new StringBuilder();
        builder.append("Java executable used by the analyzer can be specified ");
        switch (mode) {
            case IDEA:
                builder.append("in 'Tools > PVS-Studio > Settings > Environment'");
                break;
            case MAVEN:
                builder.append("through the <javaPath> value in the pom.xml file");
                break;
            case GRADLE:
                builder.append("through the \"javaPath\" value in the Gradle Build File");
                break;
            case VSCODE:
                String javaCfg = "\"pelsaTec.javaProjectsAnalyzer.javaPath\"";
                builder.append("in 'File > Preferences > Settings > PVS-Studio: Java For Running Analyzer' or ")
                        .append("through the ").append(javaCfg).append(" value");
                break;
            default:
                return JreCompatibilityResolver.getMessage();
        }

        return builder.toString();
    }
}
