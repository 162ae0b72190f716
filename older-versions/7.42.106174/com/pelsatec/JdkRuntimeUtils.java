/*
 * Reads the running JVM's specification version once at class load and answers version checks
 * against it. It also locates a java executable, asks that executable for its own specification
 * version, and picks a compliance level capped at an upper limit. Class loading fails with a
 * RuntimeException if the system property cannot be read.
 */
package com.pelsatec;

import com.pelsatec.exception.PelsaTecInvalidJavaException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JdkRuntimeUtils {
  public static final int JAVA_CORE_MINIMUM_SUPPORTED_VERSION = 11;
  public static final int SPOON_MAXIMUM_COMPLIANCE_LEVEL = 21;
  /**
   * Set once in the static initializer; every check below compares against it.
   */
  private static final JavaVersion JAVA_SPECIFICATION_VERSION;

  static {
    String javaSpecificationVersion = getJavaSpecificationVersion();
    if (javaSpecificationVersion == null) {
      throw new RuntimeException("Couldn't get the current Java Runtime version");
    }
    JAVA_SPECIFICATION_VERSION = JavaVersion.get(javaSpecificationVersion);
  }

  @Nullable
  private static String getJavaSpecificationVersion() {
    try {
      return System.getProperty("java.specification.version");
    } catch (SecurityException ignore) {
      return null;
    }
  }

  public static boolean isJavaVersionAtLeast(JavaVersion required) {
    return JAVA_SPECIFICATION_VERSION.atLeast(required);
  }

  public static boolean isJavaVersionAtMost(JavaVersion required) {
    return JAVA_SPECIFICATION_VERSION.atMost(required);
  }

  @NotNull
  public static String getJavaVersionForJavaPath(@NotNull String javaPath) {
    if (!Paths.get(javaPath).isAbsolute()) {
      javaPath = expandJavaPath(javaPath);
    }
    try {
      Process getJavaVersionProcess = new ProcessBuilder(javaPath,
              "-XshowSettings:properties", "-version")
              .redirectErrorStream(true)
              .start();
      try (BufferedReader in = new BufferedReader(
              new InputStreamReader(getJavaVersionProcess.getInputStream()))) {
        String line;
        while ((line = in.readLine()) != null) {
          if (line.contains("java.specification.version")) {
            return line.substring(line.indexOf("=") + 1).trim();
          }
        }
      }
      getJavaVersionProcess.waitFor();
    } catch (IOException | InterruptedException e) {
      throw new RuntimeException(e);
    }
    return JAVA_SPECIFICATION_VERSION.toString();
  }

  /**
   * An absolute path must exist. Otherwise each PATH entry is tried in order and the first
   * existing candidate wins; on Windows ".exe" is appended unless already present, so "java" is
   * looked up as "java.exe".
   */
  public static String expandJavaPath(@NotNull String javaExecutable) {
    if (Paths.get(javaExecutable).isAbsolute()) {
      if (Files.exists(Paths.get(javaExecutable))) {
        return javaExecutable;
      } else {
        throw new PelsaTecInvalidJavaException(
            "The specified path to \"java\" executable does not exist",
            javaExecutable);
      }
    }
    String pathEnv = System.getenv("PATH");
    if (pathEnv == null || pathEnv.isEmpty()) {
      throw new PelsaTecInvalidJavaException(
          "The specified executable is not found in the PATH environment variable",
          javaExecutable);
    }
    for (String path : pathEnv.split(File.pathSeparator)) {
      Path testedPath = null;
      try {
        testedPath = Paths.get(path, PvsOSUtils.isWindows() && !javaExecutable.endsWith(".exe") ? javaExecutable + ".exe" : javaExecutable);
      } catch (InvalidPathException ignored) {
        continue;
      }
      if (Files.exists(testedPath)) {
        return testedPath.toString();
      }
    }
    throw new PelsaTecInvalidJavaException(
          "The specified executable is not found in the PATH environment variable",
          javaExecutable);
  }

  /**
   * If the running JVM is newer than the maximum level, e.g. 23 against a limit of 21, the limit
   * is returned. Otherwise the JVM's own version string is parsed as an int, and a string that is
   * not a plain integer raises the "Java 11 or higher" error.
   */
  public static int getNewComplianceLevel() {
    if (!JdkRuntimeUtils.isJavaVersionAtMost(JavaVersion.get(String.valueOf(
            SPOON_MAXIMUM_COMPLIANCE_LEVEL
    )))) {
      return SPOON_MAXIMUM_COMPLIANCE_LEVEL;
    }
    try {
      return Integer.parseInt(JAVA_SPECIFICATION_VERSION.toString());
    } catch (NumberFormatException e) {
      throw new PelsaTecException("Only Java version 11 or higher is supported", e);
    }
  }
}
