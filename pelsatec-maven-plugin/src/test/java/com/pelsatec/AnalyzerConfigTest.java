/*
 * Unit tests of AnalyzerConfig covering normalize filling in defaults, the copy prepared for
 * saving, and executable path checks, each in a fresh temporary project folder.
 */
package com.pelsatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnalyzerConfigTest {

    @TempDir
    Path project;

    @Test
    void normalizeFillsDefaults() {
        AnalyzerConfig config = AnalyzerConfig.blankConfig();
        config.projectPath = project.toString();
        // Starts with UNKNOWN alone; the asserts below expect normalize to replace it with GA.
        config.analysisMode = new HashSet<>(Collections.singleton(WarningGroup.UNKNOWN));

        config.normalize();

        // The expected defaults are one thread per available processor, json output, a single
        // -Xss64m JVM option, CORE launch mode, no failing on warnings, and a suppress file in the
        // project's settings folder.
        assertEquals(Runtime.getRuntime().availableProcessors(), config.threadsNum);
        assertEquals("json", config.outputType);
        assertEquals(Collections.singleton(WarningGroup.GA), config.analysisMode);
        assertEquals(Collections.singletonList("-Xss64m"), config.jvmArguments);
        assertEquals(AnalyzerConfig.LaunchMode.CORE, config.launchMode);
        assertEquals(project.resolve(".PVS-Studio/suppress_base.json").toString(), config.suppressBase);
        assertFalse(config.failOnWarnings);
        assertTrue(config.excludePackages.isEmpty());
        assertEquals("", config.getUserName());
    }

    @Test
    void theSavedCopyHasNoCredentialsAndProjectRelativePaths() throws Exception {
        AnalyzerConfig config = AnalyzerConfig.blankConfig();
        config.projectPath = project.toString();
        config.launchMode = AnalyzerConfig.LaunchMode.MAVEN;
        // One relative path and one absolute path under the project; both must come out of the
        // saved copy as "./"-prefixed project-relative paths.
        config.exclude = new ArrayList<>(Arrays.asList("src/gen", project.resolve("build").toString()));
        config.logging = "INFO";
        config.setUserName("U");
        config.setLicenseKey("K");
        config.normalize();

        // The copy must drop the credentials while the original keeps them, and preparing it must
        // create a .gitignore in the settings folder.
        AnalyzerConfig saved = AnalyzerConfig.getPreparedConfigCopyForSaving(config);

        assertNull(saved.getUserName());
        assertNull(saved.getLicenseKey());
        assertEquals("K", config.getLicenseKey());
        assertEquals(Arrays.asList("./src/gen", "./build"), saved.exclude);
        assertEquals(".PVS-Studio/suppress_base.json", saved.suppressBase);
        assertEquals(".PVS-Studio/logs", saved.debugLog);
        assertTrue(project.resolve(".PVS-Studio/.gitignore").toFile().exists());
    }

    @Test
    void aJavaExecutableUnderAFolderWithASpaceIsValid() throws Exception {
        Path java = Files.createDirectories(project.resolve("my java")).resolve("java");
        // Links the running JVM's java binary from inside a folder whose name contains a space.
        Files.createSymbolicLink(java, Paths.get(System.getProperty("java.home"), "bin", "java"));

        assertTrue(AnalyzerConfig.validateExecutablePath(java.toString()));
        // A path to nothing must be rejected even though its folder exists.
        assertFalse(AnalyzerConfig.validateExecutablePath(project.resolve("my java/missing").toString()));
    }
}
