/*
 * Tests PathResolver, which turns paths into normalized absolute strings against a base chosen by
 * launch mode. It also tests ExcludeResolver, which makes paths project-relative and matches them
 * against exclude and analyzeOnly lists. The helper fixes the project path at /work/project, so
 * expected results are literal strings.
 */
package com.pelsatec.util.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelsatec.AnalyzerConfig;
import com.pelsatec.util.exclude.ExcludeResolver;

import java.nio.file.Paths;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class PathResolverTest {

    private static AnalyzerConfig config(AnalyzerConfig.LaunchMode launchMode) {
        AnalyzerConfig config = AnalyzerConfig.blankConfig();
        config.launchMode = launchMode;
        config.projectPath = "/work/project";
        return config;
    }

    @Test
    void relativePathsFollowTheLaunchMode() {
        String home = System.getProperty("user.home");
        String workingDirectory = Paths.get("").toAbsolutePath().toString();
        // For Maven and Gradle, relative paths resolve against projectPath and "." and ".."
        // segments collapse. A leading "~" becomes the user's home, and doubled or trailing
        // slashes are removed.
        for (AnalyzerConfig.LaunchMode plugin : new AnalyzerConfig.LaunchMode[] {AnalyzerConfig.LaunchMode.MAVEN, AnalyzerConfig.LaunchMode.GRADLE}) {
            PathResolver resolver = PathResolver.forConfig(config(plugin));
            assertEquals("/work/project/src/main", resolver.resolveAbsolutePath("src/./main"));
            assertEquals("/work/other", resolver.resolveAbsolutePath("../other"));
            assertEquals(home + "/file.lic", resolver.resolveAbsolutePath("~/file.lic"));
            assertEquals("/abs/path", resolver.resolveAbsolutePath("/abs//path/"));
        }
        // In CORE mode the base is the JVM working directory instead of projectPath.
        PathResolver core = PathResolver.forConfig(config(AnalyzerConfig.LaunchMode.CORE));
        assertEquals(workingDirectory + "/src", core.resolveAbsolutePath("src"));
    }

    @Test
    void excludeResolverWorksOnProjectRelativePaths() {
        AnalyzerConfig config = config(AnalyzerConfig.LaunchMode.MAVEN);
        config.exclude = Collections.singletonList("/work/project/src/gen");
        config.analyzeOnly = Collections.singleton("/work/project/src/main");
        ExcludeResolver resolver = new ExcludeResolver(config);

        // Surrounding double quotes are dropped and a path inside the project gets a "./" prefix.
        // A path outside comes back unchanged, and the project root itself becomes ".".
        assertEquals("./src/gen", resolver.getProjectRelativePath("\"src/gen\""));
        assertEquals("/elsewhere/src", resolver.getProjectRelativePath("/elsewhere/src"));
        assertEquals(".", resolver.getProjectRelativePath("/work/project"));
        // A relative path matches the absolute exclude entry. "src/generator" does not match
        // "src/gen", so matching is by whole segments, not by string prefix.
        assertTrue(resolver.isExcludedByExclude("src/gen/A.java", true));
        assertFalse(resolver.isExcludedByExclude("/work/project/src/generator/A.java", true));
        // analyzeOnly excludes what lies outside its entries, while a relative path inside
        // src/main is kept.
        assertTrue(resolver.isExcludedByAnalyzeOnly("/work/project/src/test/A.java"));
        assertFalse(resolver.isExcludedByAnalyzeOnly("src/main/A.java"));
    }
}
