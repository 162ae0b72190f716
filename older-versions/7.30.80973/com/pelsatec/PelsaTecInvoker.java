/*
 * Runs the analyzer core as a child process. run writes the project model as JSON into the project
 * directory and starts the process from the config's command line, with stderr merged into stdout.
 * It passes each output line to the registered listener and maps the exit code to a return value
 * or an exception. The static helpers build an invoker and run it. checkLicenseFromPelsaTecJar
 * runs one in license-check mode and parses the collected output into a
 * CheckLicenseInfoFromSeparateProcess. mProcess and processIsEnded are volatile so another thread
 * can poll or cancel while run blocks.
 */
package com.pelsatec;

import com.google.gson.GsonBuilder;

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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PelsaTecInvoker {
    /**
     * Token written to the core process input to request cancellation.
     */
    public static final String CANCEL_UID = "63a517f9";

    private Consumer<String> mOutputListener = null;
    private volatile Process mProcess = null;
    private volatile boolean processIsEnded = false;

    private PelsaTecInvoker() {
    }

    /**
     * Evaluates as (process alive) OR (not ended). processIsEnded becomes true only when run
     * finishes, so a fresh invoker reports alive before run has even started.
     */
    public boolean processIsAlive() {
        final Process process = mProcess;
        return process != null && process.isAlive() || !this.processIsEnded;
    }

    /**
     * Writes the token and a newline to the child's standard input. Closing the writer also closes
     * that input stream. IOExceptions are ignored, and nothing happens when no process is running.
     */
    public void sendCancelToProcess() {
        final Process process = mProcess;
        if(process != null) {
            try(final BufferedWriter out = new BufferedWriter(new PrintWriter(process.getOutputStream()))) {
                out.write(PelsaTecInvoker.CANCEL_UID);
                out.newLine();
                out.flush();
            } catch (IOException ignored) {}
        }
    }

    /**
     * Replaces any earlier listener and returns this, so run can be chained.
     */
    public PelsaTecInvoker onOutput(@NotNull Consumer<String> listener) {
        mOutputListener = listener;
        return this;
    }

    public int run(@Nullable JsonProject project, @NotNull AnalyzerConfig config) {

        // The config is normalized and filled before jsonPath and the temporary args path are
        // derived, so both use the final project path.
        config.normalize();
        AnalyzerConfig.fillEmptySettingsInLocalAndGlobalConfig(config);
        config.createProjectDirectory();

        final String jsonPath = Utils.absolutePath(config.projectPath, JsonProject.FILENAME);
        int rc = -1;
        String pathForTempArgsConfigJsonFile = config.getPathForTempArgsConfigJsonFile();

        try {
            // This is a reference comparison, so only the shared JsonProject.EMPTY instance skips
            // writing the JSON file.
            if(project != JsonProject.EMPTY) {
                try (BufferedWriter writer =
                             new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(
                                     Paths.get(jsonPath)), StandardCharsets.UTF_8))) {
                    new GsonBuilder().setLenient().create().toJson(project, writer);
                } catch (IOException e) {
                    throw new PelsaTecException("Unable to save json project structure file", e);
                }
            }

            if ( config.launchMode != AnalyzerConfig.LaunchMode.CORE ) {
                config.projectType = "json";
            }

            mProcess = new ProcessBuilder(config.getCommandLineForRunJavaCoreWithTempCfgFileCreation())
                    .redirectErrorStream(true).start();

            // Output is drained to end of stream before waitFor, so the child cannot block on a
            // full pipe.
            readProcess();

            rc = mProcess.waitFor();

            // Clearing mProcess means the finally block destroys the process only when an
            // exception left it set.
            mProcess = null;
            this.processIsEnded = true;

            // Exit codes 0 and 50–52 return normally. 53 and 54 become PelsaTecException. Any
            // other code becomes PelsaTecCoreStartupException.
            switch (rc) {
                case 0:
                case 50:
                case 51:
                case 52:
                    break;
                case 53:
                    throw new PelsaTecException("Analyzer warnings are detected.");
                case 54:
                    throw new PelsaTecException("Enterprise License Restrictions.");
                default:
                    String message = String.format("Failed to run analyzer core (return code %d). Make sure the correct 64-bit Java 11 or higher executable is used, or specify it manually.", rc);
                    throw new PelsaTecCoreStartupException(message);
            }
        } catch(IOException e) {
            String message = String.format("Failed to run analyzer core. Make sure the correct 64-bit Java 11 or higher executable is used, or specify it manually. (%s)", e.getMessage());
            throw new PelsaTecCoreStartupException(message);
        } catch (InterruptedException e) {
            throw new PelsaTecException("Interrupted", e);
        } finally {
            // With verbose set, the JSON and temporary args files are kept. Otherwise each failed
            // delete is only printed.
            if(!config.verbose) {
                if(!new File(jsonPath).delete()) {
                    System.out.println("Failed to delete file: " + jsonPath);
                }
                if(!new File(pathForTempArgsConfigJsonFile).delete()) {
                    System.out.println("Failed to delete file: " + pathForTempArgsConfigJsonFile);
                }
            }
            if(mProcess != null) {
                try {
                    mProcess.destroy();
                    mProcess.waitFor();
                } catch(Exception ignored) {}
            }
            this.processIsEnded = true;
        }
        return rc;
    }

    public static PelsaTecInvoker runAnalyzerCoreProcess(@NotNull Consumer<String> onOutput) {
        return new PelsaTecInvoker().onOutput(onOutput);
    }

    public static int runAnalyzerCoreProcess(@NotNull Consumer<String> onOutput,
                                             @NotNull AnalyzerConfig config,
                                             @NotNull JsonProject jsonProject) {
        return new PelsaTecInvoker().onOutput(onOutput).run(jsonProject, config);
    }

    public static int runAnalyzerCoreProcessWithEmptyJsonProject(@NotNull AnalyzerConfig config) {
        return runAnalyzerCoreProcessWithEmptyJsonProject(l -> {}, config);
    }

    public static int runAnalyzerCoreProcessWithEmptyJsonProject(@NotNull Consumer<String> onOutput,
                                                                 @NotNull AnalyzerConfig config) {
        return runAnalyzerCoreProcess(onOutput).run(JsonProject.EMPTY, config);
    }

    /**
     * An immutable result of a license check run. EMPTY holds false flags, 0 days, empty strings
     * and exit code -1.
     */
    public static class CheckLicenseInfoFromSeparateProcess {
        public static final CheckLicenseInfoFromSeparateProcess EMPTY =
                new CheckLicenseInfoFromSeparateProcess(false, false, false,
                        0, "", "", new String[0], -1);

        public final boolean isTimedOut;
        public final boolean isEnterprise;
        public final long daysLeft;
        public final int exitCode;
        public final boolean valid;
        public final String status;
        @NotNull
        public final String[] processStdoutLines;
        public final String licenseType;

        /**
         * Scans lines from last to first and parses each one that starts with "{" and ends with
         * "}". Each success overwrites the previous one, so the earliest line that parses wins.
         * Parse errors are ignored. Without any parsed line, a default License supplies the
         * values.
         */
        public static CheckLicenseInfoFromSeparateProcess
        getCheckLicenseInfo(@NotNull StringBuilder processCheckLicenseStdout,
                            int processCheckLicenseExitCode) {
            License licenseResult = null;
            // Splitting on System.lineSeparator mirrors how checkLicenseFromPelsaTecJar appends
            // each line.
            String[] outputLines = processCheckLicenseStdout.toString().split(System.lineSeparator());
            if(outputLines.length != 0) {
                for (int i = outputLines.length - 1; i >= 0; --i) {
                    if (outputLines[i].startsWith("{") && outputLines[i].endsWith("}")) {
                        try {
                            licenseResult = new GsonBuilder().setLenient().create().fromJson(
                                    outputLines[i], License.class);
                        } catch (Throwable ignored) {}
                    }
                }
            }

            if(licenseResult == null)
                licenseResult = new License();
            return new CheckLicenseInfoFromSeparateProcess(licenseResult.isTimedOut(),
                    licenseResult.isEnterprise(), licenseResult.valid, licenseResult.getDaysLeft(),
                    licenseResult.status, licenseResult.type, outputLines, processCheckLicenseExitCode);
        }

        private CheckLicenseInfoFromSeparateProcess(boolean isTimedOut, boolean isEnterprise, boolean valid,
                                                    long daysLeft, @NotNull String status, @NotNull String licenseType,
                                                    @NotNull String[] processStdoutLines, int exitCode) {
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
    public static CheckLicenseInfoFromSeparateProcess
    checkLicenseFromPelsaTecJar(@NotNull AnalyzerConfig credentials) {
        // Works on a copy, so the caller's config is not changed. verbose keeps the temporary
        // files, and the core writes its trace to "subprocess.log".
        final AnalyzerConfig config = credentials.copy();
        config.verbose = true;
        config.checkLicense = true;
        config.traceLogFileName = "subprocess.log";

        StringBuilder output = new StringBuilder();
        final int exitCode = runAnalyzerCoreProcessWithEmptyJsonProject(
                l -> output.append(l).append(System.lineSeparator()), config);
        return CheckLicenseInfoFromSeparateProcess.getCheckLicenseInfo(output, exitCode);
    }

    /**
     * Matches progress lines such as "[ 42%] Analyzing": group 1 is "42" and group 2 is
     * "Analyzing".
     */
    public static final Pattern PROGRESS_PATTERN = Pattern.compile("\\[\\s*(\\d+)%]\\s* (.+)");

    /**
     * Reads until the child closes its output, using the platform default charset. The listener
     * runs on the thread that called run.
     */
    protected void readProcess() throws IOException {
        try(final BufferedReader in = new BufferedReader(new InputStreamReader(mProcess.getInputStream()))) {
            String line;
            while ( (line = in.readLine()) != null )
            {
                if(mOutputListener != null) mOutputListener.accept(line);
            }
        }
    }

    /**
     * A JVM flag and its argument that together open java.base's jdk.internal.loader package to
     * code in the unnamed module.
     */
    public static final String ADD_OPENS_JDK_FLAG = "--add-opens";
    public static final String NEED_FOR_JAVA_CORE_ADD_OPENS_MODULE_JDK_FLAG_ARGUMENT =
            "java.base/jdk.internal.loader=ALL-UNNAMED";
}
