/*
 * Launches the analyzer core as a separate Java process and relays its output. A run normalizes
 * the config and reads the license file, checks the Java executable and its version, syncs the
 * global config file, and writes the project structure as JSON. It then starts the process from
 * the config's command line, streams every output line to the listener through readProcess, and
 * turns the exit code into an exception or a return value. The volatile process and processIsEnded
 * fields let another thread poll processIsAlive or send a cancel line while run blocks, and
 * license checks reuse the same path with a copied config, parsing JSON lines from the captured
 * output.
 */
package com.pelsatec;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.pelsatec.config.GlobalConfigService;
import com.pelsatec.util.compat.JreCompatibilityResolver;
import com.pelsatec.util.compat.JreCompatibilityResolverImpl;
import com.pelsatec.util.compat.JreCompatibilityResult;
import com.pelsatec.util.path.JrePathValidator;
import com.pelsatec.util.path.PathInputSanitizer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

/**
 * Caller to run analyzer core.
 */
public class PelsaTecInvoker {
  /**
   * Written as a single line to the child's standard input by sendCancelToProcess.
   */
  public static final String CANCEL_UID = "63a517f9";

  private Consumer<String> outputListener = null;
  /**
   * Shared with other threads: process holds the running child and is cleared after waitFor
   * returns normally, while processIsEnded turns true once run has finished or refused to start.
   */
  private volatile Process process = null;
  private volatile boolean processIsEnded = false;
  /**
   * Set by readProcess when the output mentions UnsupportedClassVersionError, and read only when
   * the exit code matches none of the known codes.
   */
  private boolean unsupportedClassVersion = false;

  /**
   * Instances come only from the static runAnalyzerCoreProcess factories.
   */
  private PelsaTecInvoker() {}

  public boolean processIsAlive() {
    // The volatile field is read once, so a concurrent reset to null between the null check and
    // isAlive cannot throw.
    final Process process = this.process;
    // Also true whenever processIsEnded is still false, so a fresh invoker counts as alive until
    // run has ended.
    return ((process != null) && process.isAlive()) || !processIsEnded;
  }

  /**
   * Sends the cancel message to the running analyzer process.
   */
  public void sendCancelToProcess() {
    final Process process = this.process;
    if (process != null) {
      // Closing the writer also closes the child's standard input, so after the first cancel a
      // later write fails and its IOException is ignored.
      try (BufferedWriter out = new BufferedWriter(new PrintWriter(process.getOutputStream()))) {
        out.write(CANCEL_UID);
        out.newLine();
        out.flush();
      } catch (IOException ignore) { }
    }
  }

  /**
   * Returns this so the listener can be set in a chain before run.
   */
  public PelsaTecInvoker onOutput(@NotNull Consumer<String> listener) {
    outputListener = listener;
    return this;
  }

  /**
   * Executes analyzer process directly in the current thread.
   * The current thread waits for the child process to terminate.
   * The current thread will be blocked until the process is complete.
   *
   * @param project project information
   * @param config launch config
   * @return 0 in case of successful launch
   */
  public int run(@Nullable JsonProject project, @NotNull AnalyzerConfig config) {
    final AnalyzerConfig normalizedConfig;
    try {
      normalizedConfig = config.normalizeAndReadLicenseFile();
    } catch (IOException | ParserConfigurationException | SAXException e) {
      throw new PelsaTecException("An error occurred while reading the license file.", e);
    }

    // Получение пути к java
    String javaPath = PathInputSanitizer.sanitize(normalizedConfig.javaPath);
    // An empty result falls back to the bare command java, which is looked up on the system PATH
    // when the process starts.
    if (javaPath.isEmpty())
      javaPath = "java";
    normalizedConfig.javaPath = javaPath;
    Pair<Boolean, String> jrePathValidationResult = JrePathValidator.validate(javaPath);
    StringBuilder builder = new StringBuilder();
    // Only a valid path gets a version check; an invalid one adds its validation message instead.
    // Either failure sets processIsEnded and ends in a PelsaTecCoreStartupException with a
    // launch-mode tip appended.
    if (jrePathValidationResult.getLeft() == Boolean.TRUE) {
      JreCompatibilityResolver resolver = new JreCompatibilityResolverImpl(JdkRuntimeUtils.getJavaVersionForJavaPath(javaPath));
      JreCompatibilityResult jreState = resolver.resolveCompatibility();
      if (jreState != JreCompatibilityResult.COMPATIBLE) {
        // Two wordings separate a JRE older than supported from any other incompatible result.
        builder.append((jreState == JreCompatibilityResult.LOWER_THAN_SUPPORTED)
          ? "PVS-Studio Java is not compatible with JRE version"
          : "PVS-Studio Java is currently incompatible with JRE version");
        builder.append(String.format(" %s.", resolver.getVersion()));
        builder.append(" ").append(JreCompatibilityResolver.getMessage()).append(".");
        processIsEnded = true;
      }
    } else {
      builder.append(" ").append(jrePathValidationResult.getRight()).append(".");
      processIsEnded = true;
    }

    if (processIsEnded) {
      builder.append(" ").append(JrePathValidator.tipByLaunchMode(normalizedConfig.launchMode));
      throw new PelsaTecCoreStartupException(builder.toString());
    }

    try {
      // Local settings are merged into the global config file, which is rewritten only when the
      // merge reports a change.
      GlobalConfigService globalConfigService = new GlobalConfigService(AnalyzerConfig.PVS_JAVA_GLOBAL_CONFIG_FILE_STANDARD_PATH);
      boolean isDirty = globalConfigService.syncWithLocal(normalizedConfig);
      if (isDirty) {
        globalConfigService.save();
      }
    } catch (IOException | JsonParseException e) {
      throw new PelsaTecException("An error occurred while saving or loading file: " + AnalyzerConfig.PVS_JAVA_GLOBAL_CONFIG_FILE_STANDARD_PATH, e);
    }

    // create directory for analyses report
    normalizedConfig.createProjectDirectory();

    // Both temporary files are deleted in the finally block unless verbose is set.
    String jsonPath = Utils.absolutePath(normalizedConfig.projectPath, JsonProject.FILENAME);
    String pathForTempArgsConfigJsonFile = normalizedConfig.getPathForTempArgsConfigJsonFile();

    // Starts as COMMON_ERROR, so a failure before waitFor leaves that value.
    int rc = ReturnCodes.COMMON_ERROR;
    try {
      // create project structure json file
      if (project != JsonProject.EMPTY) {
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(Paths.get(jsonPath)), StandardCharsets.UTF_8))) {
          new GsonBuilder().setLenient().create().toJson(project, writer);
        } catch (IOException e) {
          throw new PelsaTecException("Unable to save json project structure file", e);
        }
      }

      // outside core launch mode the project is passed to the core as a json file
      if (normalizedConfig.launchMode != AnalyzerConfig.LaunchMode.CORE)
        normalizedConfig.projectType = "json";

      // Standard error is merged into standard output, so readProcess sees all messages in one
      // stream and the child cannot block on an unread error pipe.
      process = new ProcessBuilder(normalizedConfig.getCommandLineForRunJavaCoreWithTempCfgFileCreation())
              .redirectErrorStream(true)
              .start();
      // readProcess blocks until the child closes its output, so waitFor runs only after all lines
      // were delivered.
      readProcess();
      try {
        rc = process.waitFor();
        // Cleared only on a normal exit; after an interrupt the finally block still sees the
        // process and destroys it.
        process = null;
      } catch (InterruptedException e) {
        rc = ReturnCodes.COMMON_ERROR;
        // Restores the interrupt flag so callers further up can still see it.
        Thread.currentThread().interrupt();
      }
      processIsEnded = true;
      // OK, COMMON_ERROR, INVALID_LICENSE and INVALID_CONFIG return their code to the caller;
      // ALL_FILES_EXCLUDED, ENTERPRISE_RESTRICTIONS and FAIL_ON_WARNINGS throw with a fixed
      // message; any other value throws a startup exception.
      switch (rc) {
        case ReturnCodes.OK:
          break;
        case ReturnCodes.COMMON_ERROR:
          break;
        case ReturnCodes.ALL_FILES_EXCLUDED:
          throw new PelsaTecException("All source files were excluded from the analysis.");
        case ReturnCodes.ENTERPRISE_RESTRICTIONS:
          throw new PelsaTecException("Enterprise License Restrictions.");
        case ReturnCodes.INVALID_LICENSE:
          break;
        case ReturnCodes.INVALID_CONFIG:
          break;
        case ReturnCodes.FAIL_ON_WARNINGS:
          throw new PelsaTecException("Analyzer warnings are detected.");
        default:
          // An UnsupportedClassVersionError line in the output means the message names the minimum
          // Java version instead of the raw return code.
          if (unsupportedClassVersion) {
            throw new PelsaTecCoreStartupException(
              String.format("Failed to run PVS-Studio Java analyzer core." +
                " Make sure the correct 64-bit Java %d or higher executable is used, or specify it manually.", JdkRuntimeUtils.JAVA_CORE_MINIMUM_SUPPORTED_VERSION));
          } else {
            throw new PelsaTecCoreStartupException(
              String.format("Failed to run PVS-Studio Java analyzer core (return code %d)." +
                " Please contact us at 'https://support.example/contact/'", rc));
          }
      }
    }
    catch (IOException e) {
      throw new PelsaTecException("Unexpected error.", e);
    }
    finally {
      // With verbose the project JSON and the temporary argument file are kept; otherwise each is
      // deleted and a failed delete is only printed, which can happen for the JSON file when
      // JsonProject.EMPTY meant it was not written.
      if (!normalizedConfig.verbose) {
        if (!(new File(jsonPath).delete()))
          System.out.println("Failed to delete file: " + jsonPath);

        if (!(new File(pathForTempArgsConfigJsonFile).delete()))
          System.out.println("Failed to delete file: " + pathForTempArgsConfigJsonFile);
      }
      // Non-null here only when waitFor did not complete normally, for example after an exception
      // from readProcess or an interrupt, so the child is killed and waited for before leaving.
      if (process != null) {
        try {
          process.destroy();
          process.waitFor();
        } catch (Exception ignore) {
        }
      }
      // Set on every exit path, including exceptions, so processIsAlive can turn false.
      processIsEnded = true;
    }
    return rc;
  }

  /**
   * Creates an invoker with the given output listener.
   *
   * @param onOutput is called for each line of the process output.
   */
  public static PelsaTecInvoker runAnalyzerCoreProcess(@NotNull Consumer<String> onOutput) {
    // Only builds the invoker; the caller still has to call run.
    return new PelsaTecInvoker().onOutput(onOutput);
  }

  /**
   * Executes analyzer process directly in the current thread.
   * The current thread waits for the child process to terminate.
   * The current thread will be blocked until the process is complete.
   *
   * @param onOutput is called for each line of the process output.
   * @param config launch config
   * @param jsonProject project information
   * @return 0 in case of successful launch
   */
  public static int runAnalyzerCoreProcess(@NotNull Consumer<String> onOutput, @NotNull AnalyzerConfig config, @NotNull JsonProject jsonProject) {
    return new PelsaTecInvoker().onOutput(onOutput).run(jsonProject, config);
  }

  public static int runAnalyzerCoreProcessWithEmptyJsonProject(@NotNull AnalyzerConfig config) {
    // Discards all output lines.
    return runAnalyzerCoreProcessWithEmptyJsonProject(l -> {}, config);
  }

  public static int runAnalyzerCoreProcessWithEmptyJsonProject(@NotNull Consumer<String> onOutput, @NotNull AnalyzerConfig config) {
    // Passes JsonProject.EMPTY, so no project JSON file is written for this run.
    return runAnalyzerCoreProcess(onOutput).run(JsonProject.EMPTY, config);
  }

  /**
   * The JVM flag and its value that open the java.base package jdk.internal.loader to code in the
   * unnamed module.
   */
  public final static String ADD_OPENS_JDK_FLAG = "--add-opens";
  public final static String NEED_FOR_JAVA_CORE_ADD_OPENS_MODULE_JDK_FLAG_ARGUMENT = "java.base/jdk.internal.loader=ALL-UNNAMED";

  /**
   * Immutable result of a license check run through the core process: parsed license fields
   * together with the raw output lines and the exit code.
   */
  public static class CheckLicenseInfoFromSeparateProcess {
    /**
     * Placeholder result with every flag false, zero days left, empty strings, no output lines and
     * exit code -1.
     */
    public static final CheckLicenseInfoFromSeparateProcess EMPTY = new CheckLicenseInfoFromSeparateProcess(false, false, false, 0, "", "", new String[]{}, -1);
    public final boolean isTimedOut;
    public final boolean isEnterprise;
    public final boolean valid;
    public final long daysLeft;
    public final String status;
    public final String licenseType;
    @NotNull
    public final String[] processStdoutLines;
    public final int exitCode;

    /**
     * Output is split on the platform line separator and scanned from last to first, parsing every
     * line that starts with { and ends with } as a License. The loop never stops early, so the
     * lowest-index line that parses wins: for lines a, {x}, b, {y} it parses {y}, then {x}, and
     * keeps {x}. Lines that fail to parse are skipped without notice.
     */
    public static CheckLicenseInfoFromSeparateProcess getCheckLicenseInfo(@NotNull StringBuilder processCheckLicenseStdout, int processCheckLicenseExitCode) {
      License licenseResult = null;
      String[] outputLines = processCheckLicenseStdout
        .toString()
        .split(System.lineSeparator());
      if (outputLines.length != 0) {
        for (int i = outputLines.length - 1; i >= 0; i--) {
          final String logLine = outputLines[i];
          if (logLine.startsWith("{") && logLine.endsWith("}")) {
            try {
              licenseResult = new GsonBuilder()
                .setLenient()
                .create()
                .fromJson(logLine, License.class);
            } catch (Exception ignored) {}
          }
        }
      }
      // With no parseable JSON line, a default License supplies every field.
      if (licenseResult == null) {
        licenseResult = new License();
      }
      return new CheckLicenseInfoFromSeparateProcess(
        licenseResult.isTimedOut(),
        licenseResult.isEnterprise(),
        licenseResult.valid,
        licenseResult.getDaysLeft(),
        licenseResult.status,
        licenseResult.type,
        outputLines,
        processCheckLicenseExitCode);
    }

    private CheckLicenseInfoFromSeparateProcess(boolean isTimedOut, boolean isEnterprise, boolean valid, long daysLeft, @NotNull String status, @NotNull String licenseType, @NotNull String[] processStdoutLines, int exitCode) {
      this.isTimedOut = isTimedOut;
      this.isEnterprise = isEnterprise;
      this.valid = valid;
      this.daysLeft = daysLeft;
      this.status = status;
      this.licenseType = licenseType;
      this.processStdoutLines = processStdoutLines;
      this.exitCode = exitCode;
    }
  }

  @NotNull
  public static CheckLicenseInfoFromSeparateProcess checkLicenseFromPelsaTecJar(@NotNull AnalyzerConfig credentials) {
    // Works on a copy so the caller's config stays unchanged; verbose keeps the temporary files,
    // and the license check uses its own trace log names.
    AnalyzerConfig configForCheckLicense = credentials.copy();
    configForCheckLicense.verbose = true;
    configForCheckLicense.checkLicense = true;
    configForCheckLicense.traceLogFileName = "pvs-license.log";
    configForCheckLicense.traceSpoonLogFileName = "spoon-license.log";
    StringBuilder output = new StringBuilder();
    // Every line is stored with a line separator so getCheckLicenseInfo can split the text back
    // into the same lines.
    int exitCode = PelsaTecInvoker.runAnalyzerCoreProcessWithEmptyJsonProject(l -> output.append(l).append(System.lineSeparator()), configForCheckLicense);
    return CheckLicenseInfoFromSeparateProcess.getCheckLicenseInfo(output, exitCode);
  }

  /**
   * Reads the process output line by line and passes each line to the output listener.
   */
  protected void readProcess() throws IOException {
    // Uses the platform default charset and reads until the child closes its output, so this
    // blocks for the whole run.
    try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
      String line;
      while ((line = in.readLine()) != null) {
        // The java launcher prints this text when a jar has no Main-Class entry; reading stops at
        // once, and run's finally block then destroys the process.
        if (line.contains("no main manifest attribute, in")) {
          throw new PelsaTecCoreStartupException("Failed to run PVS-Studio Java analyzer core."
                  + " Assembly is incomplete.");
        }

        if (line.contains("UnsupportedClassVersionError")) {
          unsupportedClassVersion = true;
        }

        // Lines reach the listener only after both checks, so the line that triggers the startup
        // exception is never passed on.
        if (outputListener != null)
          outputListener.accept(line);
      }
    }
  }

  /**
   * Matches lines such as "[ 42%] Analyzing": group 1 is the percentage digits 42 and group 2 the
   * text after the space that must follow the closing bracket.
   */
  public static final Pattern PROGRESS_PATTERN = Pattern.compile(
          "\\[\\s*(\\d+)%]\\s* (.+)");
}
