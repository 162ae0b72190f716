/*
 * Tests how a Maven or Gradle task builds its plugin configuration from three AnalyzerConfig
 * sources: explicit parameters, the build script and the global config. The first test checks
 * precedence field by field, and checks that the launch mode follows the requested plugin while
 * IDEA is refused. The second checks that a license path given together with a user name is
 * refused unless activateLicense is set. Once accepted, the path is resolved against the project
 * directory.
 */
package com.pelsatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MavenGradlePluginTaskTest {

    /**
     * JUnit injects a fresh temporary directory for each test, and its string form serves as the
     * project path.
     */
    @TempDir
    Path project;

    /**
     * A PvsAnalyzeMojo acts as the concrete task, and only MavenGradlePluginTask methods are
     * called on it.
     */
    private final MavenGradlePluginTask task = new PvsAnalyzeMojo();

    @Test
    void parametersWinOverTheScriptWhichWinsOverTheGlobalConfig() throws Exception {
        AnalyzerConfig parameters = AnalyzerConfig.blankConfig();
        parameters.threadsNum = 2;
        AnalyzerConfig script = AnalyzerConfig.blankConfig();
        script.threadsNum = 3;
        script.timeout = 7;
        AnalyzerConfig global = AnalyzerConfig.blankConfig();
        global.threadsNum = 4;
        global.timeout = 9;
        global.javaPath = "/opt/java/bin/java";

        // threadsNum is set in all three sources (2, 3, 4), and the parameters' 2 wins. timeout is
        // unset in the parameters, so the script's 7 beats the global 9. javaPath exists only in
        // the global config, so it passes through.
        PvsJavaPluginConfig maven = task.pvsJavaPluginConfig(project.toString(), PvsJavaPluginConfig.Plugin.MAVEN, parameters, script, global);
        PvsJavaPluginConfig gradle = task.pvsJavaPluginConfig(project.toString(), PvsJavaPluginConfig.Plugin.GRADLE, parameters, script, global);

        assertEquals(2, maven.threadsNum);
        assertEquals(7, maven.timeout);
        assertEquals("/opt/java/bin/java", maven.javaPath);
        assertEquals(project.toString(), maven.projectPath);
        assertEquals(AnalyzerConfig.LaunchMode.MAVEN, maven.launchMode);
        assertEquals(AnalyzerConfig.LaunchMode.GRADLE, gradle.launchMode);
        // IDEA is neither Maven nor Gradle, so building a config for it throws PelsaTecException.
        assertThrows(PelsaTecException.class, () -> task.pvsJavaPluginConfig(project.toString(), PvsJavaPluginConfig.Plugin.IDEA, parameters, script, global));
    }

    @Test
    void licensePathWithCredentialsIsOnlyAllowedWhenActivatingTheLicense() throws Exception {
        AnalyzerConfig parameters = AnalyzerConfig.blankConfig();
        parameters.setUserName("U");
        AnalyzerConfig script = AnalyzerConfig.blankConfig();
        script.licensePath = "license.lic";

        // A user name from the parameters plus a license path from the script, without
        // activateLicense, is refused. The message names the credentials task in single quotes.
        PelsaTecException refused = assertThrows(PelsaTecException.class, () -> task.pvsJavaPluginConfig(
                project.toString(), PvsJavaPluginConfig.Plugin.MAVEN, parameters, script, AnalyzerConfig.blankConfig()));
        assertTrue(refused.getMessage().contains("'" + PvsCredentialsMojo.TASK_NAME + "'"));

        // With activation requested the same inputs pass: the returned config has activateLicense
        // false, and the relative "license.lic" is resolved against the project directory.
        script.activateLicense = true;
        PvsJavaPluginConfig config = task.pvsJavaPluginConfig(
                project.toString(), PvsJavaPluginConfig.Plugin.MAVEN, parameters, script, AnalyzerConfig.blankConfig());
        assertFalse(config.activateLicense);
        assertEquals(project.resolve("license.lic").toString(), config.licensePath);
    }
}
