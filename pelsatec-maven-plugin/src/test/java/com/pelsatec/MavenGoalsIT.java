/*
 * Integration tests that run real Maven goals of the plugin on the Maven example through HostRun.
 * They check the console output, the written settings and project files, and the message shown
 * when the core has to be downloaded. Each test starts from a fresh copy of the project and a
 * separate user home with the core jar installed.
 */
package com.pelsatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MavenGoalsIT {

    @TempDir
    Path temp;

    @Test
    void pvsAnalyzeSendsModulesAndMergedSettingsToTheCore() throws Exception {
        HostRun maven = new HostRun("maven", temp);
        // An empty folder below target/generated-sources; the module must then list
        // target/generated-sources itself as its generated source folder.
        Files.createDirectories(maven.project.resolve("target/generated-sources/annotations"));
        // The global file sets threads 9 and timeout 7, and -D sets threadsNum to 3, so the core
        // must get threads 3 and timeout 7.
        Files.writeString(maven.home.resolve(".config/PVS-Studio-Java/global.json"), "{\"threads\": 9, \"timeout\": 7}");

        maven.run("mvn", "-B", "pelsatec:pvsAnalyze", "-DpelsaTec.threadsNum=3");

        assertNotEquals(0, maven.exitCode, maven.output);
        assertTrue(maven.output.contains("Running the Java analyzer failed."), maven.output);
        assertTrue(maven.output.contains("Java analyzer return code: 52"), maven.output);

        JsonObject cfg = maven.json(maven.project.resolve(".PVS-Studio/temp_cmd_args.json"));
        assertEquals(3, cfg.get("threads").getAsInt());
        assertEquals(7, cfg.get("timeout").getAsInt());
        assertEquals("V6001", cfg.getAsJsonArray("disabled-warnings").get(0).getAsString());
        assertEquals("MAVEN", cfg.get("launch-mode").getAsString());
        assertEquals("json", cfg.get("type").getAsString());
        // The credentials must not reach the arguments file written for the core.
        assertFalse(cfg.has("userName"));

        String project = maven.project.toString();
        JsonObject module = maven.json(maven.project.resolve(".PVS-Studio/project.json")).getAsJsonArray("modules").get(0).getAsJsonObject();
        JsonArray sources = module.getAsJsonArray("sources");
        // The order of the sources is not asserted; src/main/java and extra must both be present.
        assertTrue(sources.contains(new JsonPrimitive(project + "/src/main/java")), sources.toString());
        assertTrue(sources.contains(new JsonPrimitive(project + "/extra")), sources.toString());
        assertEquals("[\"" + project + "/src/test/java\"]", module.getAsJsonArray("testSources").toString());
        assertEquals("[\"" + project + "/target/generated-sources\"]", module.getAsJsonArray("generatedSources").toString());
        assertTrue(module.getAsJsonArray("classpath").toString().contains("junit-4.13.2.jar"));
        // The classpath must hold dependency jars such as the JUnit jar, but not the module's own
        // target/classes output.
        assertFalse(module.getAsJsonArray("classpath").toString().contains("target/classes"));

        // After the run, the global settings file must hold "java" under the key java.
        assertEquals("java", maven.json(maven.home.resolve(".config/PVS-Studio-Java/global.json")).get("java").getAsString());
    }

    @Test
    void pvsAnalyzeWithoutCoreExplainsHowToInstallIt() throws Exception {
        HostRun maven = new HostRun("maven", temp);
        // With the installed core jar and its folder removed, the goal must try to download the
        // core, print advice on installing it separately, and fail.
        Files.delete(maven.home.resolve(".config/PVS-Studio-Java/8.01.111307/pvs-studio.jar"));
        Files.delete(maven.home.resolve(".config/PVS-Studio-Java/8.01.111307"));

        maven.run("mvn", "-B", "pelsatec:pvsAnalyze");

        assertNotEquals(0, maven.exitCode);
        assertTrue(maven.output.contains("Downloading PVS-Studio Core v8.01.111307"), maven.output);
        assertTrue(maven.output.contains("You can download and install the Java Core separately"), maven.output);
    }

    @Test
    void pvsCredentialsRefusesAnInvalidLicenseAndMissingValues() throws Exception {
        HostRun maven = new HostRun("maven", temp);

        // U and K are not valid registration info, so the goal must fail and write no license file
        // into the separate home.
        maven.run("mvn", "-B", "pelsatec:pvsCredentials", "-DpelsaTec.userName=U", "-DpelsaTec.licenseKey=K");

        assertNotEquals(0, maven.exitCode);
        assertTrue(maven.output.contains("Incorrect registration info."), maven.output);
        assertFalse(Files.exists(maven.home.resolve(".config/PVS-Studio/PVS-Studio.lic")));

        // With no parameters the goal must report empty values and show its usage in -D syntax.
        maven.run("mvn", "-B", "pelsatec:pvsCredentials");

        assertNotEquals(0, maven.exitCode);
        assertTrue(maven.output.contains("Either username or serial number is empty"), maven.output);
        assertTrue(maven.output.contains("Usage: pvsCredentials \"-DpelsaTec.userName=USERNAME\" \"-DpelsaTec.licenseKey=KEY\""), maven.output);
    }

    @Test
    void pvsSuppressWritesTheSuppressFileFromTheReport() throws Exception {
        HostRun maven = new HostRun("maven", temp);

        // Both paths are given relative to the project, and the suppress file is read back from
        // the project folder.
        maven.run("mvn", "-B", "pelsatec:pvsSuppress", "-DpelsaTec.report=report.json", "-DpelsaTec.output=suppress.json");

        assertEquals(0, maven.exitCode, maven.output);
        JsonObject warning = maven.json(maven.project.resolve("suppress.json")).getAsJsonArray("suppressed").get(0).getAsJsonObject();
        assertEquals("V6001", warning.get("code").getAsString());

        // Without a report parameter the goal must fail and print its usage.
        maven.run("mvn", "-B", "pelsatec:pvsSuppress");

        assertNotEquals(0, maven.exitCode);
        assertTrue(maven.output.contains("Usage: pvsSuppress \"-DpelsaTec.report=/path/to/report.json\""), maven.output);
    }
}
