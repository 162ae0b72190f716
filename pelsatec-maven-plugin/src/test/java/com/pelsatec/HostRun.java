/*
 * Runs a Maven or Gradle process on an example project for the integration tests. The constructor
 * copies the example into temp/project and puts a core jar into temp/home. Each run starts a
 * command in the project with that home and a shared local Maven repository. It records the merged
 * output and the exit code, which hold only the latest run.
 */
package com.pelsatec;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Runs a goal or task in its real host, Maven or Gradle, on a copy of an example project,
 * with the user's home apart and the stand-in core installed there.
 */
final class HostRun {
    final Path project;
    final Path home;
    String output;
    int exitCode;

    HostRun(String example, Path temp) throws IOException {
        project = temp.resolve("project");
        home = temp.resolve("home");
        Path source = Paths.get(System.getProperty("examples.dir"), example);
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk lists a folder before its contents and starts with the source itself, so
            // each folder is created before its files are copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, project.resolve(source.relativize(file).toString()));
            }
        }
        Path core = home.resolve(".config/PVS-Studio-Java/8.01.111307/pvs-studio.jar");
        Files.createDirectories(core.getParent());
        Files.copy(Paths.get(System.getProperty("core.jar")), core, StandardCopyOption.REPLACE_EXISTING);
    }

    HostRun run(String... command) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(command).directory(project.toFile()).redirectErrorStream(true);
        // Maven and Gradle both read JVM options from these variables, so one string points either
        // tool at the separate home.
        String options = "-Duser.home=" + home + " -Dmaven.repo.local=" + System.getProperty("local.repository");
        builder.environment().put("MAVEN_OPTS", options);
        builder.environment().put("GRADLE_OPTS", options);
        Process process = builder.start();
        // The output is read to the end before waitFor, so a full pipe buffer cannot block the
        // process.
        try (InputStream in = process.getInputStream()) {
            output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        exitCode = process.waitFor();
        return this;
    }

    JsonObject json(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }
}
