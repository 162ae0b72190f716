/*
 * Integration tests that run real Gradle builds of the Gradle example through HostRun and check
 * the plugin's console output and the files it writes. Each test gets its own temporary folder,
 * which holds the copied project and a separate user home with the core jar installed.
 */
package com.pelsatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GradleTasksIT {

    @TempDir
    Path temp;

    @Test
    void pvsAnalyzeSendsEveryProjectAndMergedSettingsToTheCore() throws Exception {
        HostRun gradle = new HostRun("gradle", temp);
        Path project = gradle.project;
        // Adds a lib subproject and a source folder under the build folder to the copied scripts,
        // so both must appear in project.json.
        Files.writeString(project.resolve("settings.gradle"), "include 'lib'\n", StandardOpenOption.APPEND);
        Files.writeString(project.resolve("build.gradle"), "sourceSets.main.java.srcDir \"$buildDir/generated/sources\"\n", StandardOpenOption.APPEND);
        Files.createDirectories(project.resolve("build/generated/sources"));
        Files.writeString(project.resolve("build/generated/sources/Generated.java"), "class Generated {}\n");
        Files.createDirectories(project.resolve("lib/src/main/java"));
        Files.writeString(project.resolve("lib/build.gradle"), "apply plugin: 'java'\n");
        Files.writeString(project.resolve("lib/src/main/java/Lib.java"), "class Lib {}\n");
        // The global file sets threads 9 and timeout 7, and the command line sets threadsNum to 3,
        // so the merged settings must have 3 threads and take timeout 7 from this file.
        Files.writeString(gradle.home.resolve(".config/PVS-Studio-Java/global.json"), "{\"threads\": 9, \"timeout\": 7}");

        gradle.run("gradle", "--no-daemon", "pvsAnalyze", "-PpelsaTec.threadsNum=3");

        // The run must end in failure with core return code 52, yet the settings and project files
        // must already have been written.
        assertNotEquals(0, gradle.exitCode, gradle.output);
        assertTrue(gradle.output.contains("Running the Java analyzer failed."), gradle.output);
        assertTrue(gradle.output.contains("Java analyzer return code: 52"), gradle.output);

        JsonObject cfg = gradle.json(project.resolve(".PVS-Studio/temp_cmd_args.json"));
        assertEquals(3, cfg.get("threads").getAsInt());
        assertEquals(7, cfg.get("timeout").getAsInt());
        assertEquals("V6001", cfg.getAsJsonArray("disabled-warnings").get(0).getAsString());
        assertEquals("GRADLE", cfg.get("launch-mode").getAsString());

        // Modules are keyed by name because their order in the array is not asserted.
        Map<String, JsonObject> modules = new HashMap<>();
        for (JsonElement module : gradle.json(project.resolve(".PVS-Studio/project.json")).getAsJsonArray("modules")) {
            modules.put(module.getAsJsonObject().get("name").getAsString(), module.getAsJsonObject());
        }
        // The expected paths are built with "/", so these exact-string asserts assume a
        // forward-slash separator.
        assertEquals("[\"" + project + "/build/generated/sources/Generated.java\"]",
                modules.get("example-gradle.main").getAsJsonArray("generatedSources").toString());
        assertTrue(modules.get("example-gradle.main").getAsJsonArray("sources").toString().contains("Greeter.java"));
        assertTrue(modules.get("example-gradle.test").getAsJsonArray("testSources").toString().contains("GreeterTest.java"));
        assertTrue(modules.get("example-gradle.test").getAsJsonArray("classpath").toString().contains("junit-4.13.2.jar"));
        // The root project forms a module of its own, whose only source folder must be extra.
        assertEquals("[\"" + project + "/extra\"]", modules.get("example-gradle").getAsJsonArray("sources").toString());
        assertTrue(modules.get("lib.main").getAsJsonArray("sources").toString().contains("Lib.java"));
    }

    @Test
    void pvsCredentialsRefusesAnInvalidLicenseAndMissingValues() throws Exception {
        HostRun gradle = new HostRun("gradle", temp);

        // U and K are not valid registration info, so the task must fail and write no license file
        // into the separate home.
        gradle.run("gradle", "--no-daemon", "pvsCredentials", "-PpelsaTec.userName=U", "-PpelsaTec.licenseKey=K");

        assertNotEquals(0, gradle.exitCode);
        assertTrue(gradle.output.contains("Incorrect registration info."), gradle.output);
        assertFalse(Files.exists(gradle.home.resolve(".config/PVS-Studio/PVS-Studio.lic")));

        // With no parameters the task must report empty values and print its usage in -P syntax.
        gradle.run("gradle", "--no-daemon", "pvsCredentials");

        assertNotEquals(0, gradle.exitCode);
        assertTrue(gradle.output.contains("Either username or serial number is empty"), gradle.output);
        assertTrue(gradle.output.contains("Usage: pvsCredentials \"-PpelsaTec.userName=USERNAME\" \"-PpelsaTec.licenseKey=KEY\""), gradle.output);
    }

    @Test
    void pvsSuppressWritesTheSuppressFileFromTheReport() throws Exception {
        HostRun gradle = new HostRun("gradle", temp);

        // report.json must exist in the copied example, and the suppress file is read back from
        // the project folder.
        gradle.run("gradle", "--no-daemon", "pvsSuppress", "-PpelsaTec.report=report.json", "-PpelsaTec.output=suppress.json");

        assertEquals(0, gradle.exitCode, gradle.output);
        JsonObject warning = gradle.json(gradle.project.resolve("suppress.json")).getAsJsonArray("suppressed").get(0).getAsJsonObject();
        assertEquals("V6001", warning.get("code").getAsString());

        // Without a report parameter the task must fail and print its usage.
        gradle.run("gradle", "--no-daemon", "pvsSuppress");

        assertNotEquals(0, gradle.exitCode);
        assertTrue(gradle.output.contains("Usage: pvsSuppress \"-PpelsaTec.report=/path/to/report.json\""), gradle.output);
    }
}
