/*
 * Holds every analyzer setting as a nullable field that picocli fills from the command line and
 * Gson fills from or writes to JSON, plus static per-OS paths computed once at class load.
 * `normalize` must run before most other calls: it supplies defaults, turns marked paths into
 * absolute ones and trims string collections, walking the instance fields by reflection and acting
 * on their marker annotations. `getCommandLineForRunJavaCoreWithTempCfgFileCreation` then builds
 * the command for a separate core process. It also saves a stripped copy of this config to a
 * temporary JSON file that the child receives through `--cfg`, while the credentials go on the
 * command line instead. `configureLogger` and `configureTaintLogger` attach size-rolled Logback
 * file appenders under `debugLog` when a logging level other than OFF is set.
 */
package com.pelsatec;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.annotations.SerializedName;
import com.pelsatec.config.GlobalConfigService;
import com.pelsatec.config.JavaConfig;
import com.pelsatec.exception.PelsaTecInvalidJavaException;
import com.pelsatec.util.exclude.ExcludeResolver;
import com.pelsatec.util.path.PathResolver;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import picocli.CommandLine;

/**
 * Picocli takes option values after a space, lists options in declaration order and shows
 * defaults. Every instance field is boxed so that null means "not given", which lets `normalize`
 * tell an unset flag from an explicit false or 0.
 */
@CommandLine.Command(
        synopsisHeading = "%n",
        customSynopsis = "java -jar pvs-studio.jar [options]%n",
        optionListHeading = "Options:%n",
        separator = " ",
        sortOptions = false,
        footer = "*",
        showDefaultValues = true
)
public class AnalyzerConfig extends AbstractConfig implements JavaConfig {
    /**
     * Package with the analyzer core.
     */
    public static final String PVS_JAVA_ANALYZER_JAR_NAME = "pvs-studio.jar";
    /**
     * JSON file the name of which is fixed.
     */
    public static final String PVS_JAVA_GLOBAL_JSON_FILE_NAME_WITH_EXTENSION = "global.json";
    /**
     * PVS-Studio license file.
     */
    public static final String PVS_JAVA_LICENSE_FILE_WITH_EXTENSION = "PVS-Studio.lic";
    /**
     * PVS-Studio documentation folder path on unix.
     */
    public static final String PVS_STUDIO_DOCUMENTATION_PATH_ON_UNIX = "usr/share/docs/pvs-studio";
    /**
     * PVS-Studio-Java language name, used for the container directory name.
     */
    private static final String PVS_STUDIO_JAVA_FOLDER_NAME = "PVS-Studio-Java";
    /**
     * Name of the common PVS-Studio container directory.
     */
    public static final String PVS_STUDIO_FOLDER_NAME = "PVS-Studio";
    /**
     * On Windows, the license path is this settings file inside the common directory, rather than
     * a license file.
     */
    private static final String PVS_STUDIO_SETTINGS_XML_FILE_NAME_WITH_EXTENSION = "Settings.xml";
    /**
     * Base directory on every OS other than Windows; it is passed to `Utils.absolutePath` as
     * written.
     */
    private static final String USER_CONFIG_FOLDER_PATH_ON_LINUX_OR_MACOS = "~/.config";
    /**
     * The standard PVS-Studio-Java directory depending on the operating system.
     */
    public static String PVS_JAVA_STANDARD_DIRECTORY;
    /**
     * Common directory shared with other analyzer parts; on every OS the `PVS_LICENSE_FILE` path
     * is built inside it.
     */
    public static String PVS_STANDARD_DIRECTORY;
    /**
     * Directory named after the build version, inside the Java directory. It is not final because
     * `updateAnalyzerVersion` rewrites it together with `PVS_JAVA_ANALYZER_CORE_EXECUTABLE`.
     */
    public static String PVS_JAVA_ANALYZER_CORE_DIRECTORY;
    /**
     * The absolute path to the "pvs-studio.jar" package with the Java analyzer core.
     */
    public static String PVS_JAVA_ANALYZER_CORE_EXECUTABLE;
    /**
     * The absolute path to the global configuration file.
     */
    public static final String PVS_JAVA_GLOBAL_CONFIG_FILE_STANDARD_PATH;
    /**
     * License path in the common directory; `getExistLicenseFileStandardPath` checks this one
     * first.
     */
    public static String PVS_LICENSE_FILE;
    /**
     * Second license location, in the Java-specific directory; it is used only when
     * `PVS_LICENSE_FILE` does not exist.
     */
    public static final String PVS_JAVA_LICENSE_FILE;
    /**
     * Project settings folder. The starting dot will hide it on unix systems.
     */
    public static final String PVS_JAVA_PROJECT_SETTINGS_FOLDER = ".PVS-Studio";
    /**
     * Bare folder name, reused both for the relative logs path and as the `logs/` line in the
     * settings folder's `.gitignore`.
     */
    public static final String PVS_JAVA_LOGS_DIRECTORY_NAME = "logs";
    /**
     * The relative path to the logs.
     */
    public static final String PVS_JAVA_LOGS_DIRECTORY =
            PVS_JAVA_PROJECT_SETTINGS_FOLDER + "/" + PVS_JAVA_LOGS_DIRECTORY_NAME;
    /**
     * Default for `traceLogFileName` when `normalize` finds it null; `configureLogger` prefixes it
     * with a timestamp.
     */
    private static final String PVS_JAVA_LOG_FILENAME = "pvs.log";
    /**
     * Default for `traceSpoonLogFileName`, used the same way for the "spoon" logger's file.
     */
    private static final String PVS_JAVA_SPOON_LOG_FILENAME = "spoon.log";
    /**
     * Directory name for the Spoon models.
     */
    public static final String SPOON_MODEL_LOCATION_DIR_NAME = "models";
    /**
     * Relative to the project path; only its last segment, `SPOON_MODEL_LOCATION_DIR_NAME`, goes
     * into the generated `.gitignore`.
     */
    public static final String SPOON_MODEL_LOCATION =
            PVS_JAVA_PROJECT_SETTINGS_FOLDER + "/" + SPOON_MODEL_LOCATION_DIR_NAME;

    public static final String ANNOTATION_PROCESSOR_GENERATED_PATH = "generated-sources";

    /**
     * Temporary JSON written by `save` into the project settings folder and handed to the child
     * process after `--cfg`.
     */
    public static final String TEMP_ARGS_FOR_JAVA_CORE_FILE_NAME = "temp_cmd_args.json";

    /**
     * Default suppress file name, joined under the project settings folder when no `suppressBase`
     * is given.
     */
    public static final String PVS_JAVA_SUPPRESS_FILENAME = "suppress_base.json";
    /**
     * Service servers.
     */
    public static final String HTTP_SERVER_RELEASE = "https://files.pvs-studio.com/java";
    public static final String HTTP_SERVER_RELEASE_CORES = HTTP_SERVER_RELEASE + "/pelsatec-cores";

    public static final String HTTP_SERVER_BETA = HTTP_SERVER_RELEASE + "/beta";
    public static final String HTTP_SERVER_BETA_CORES = HTTP_SERVER_BETA + "/pelsatec-cores";
    /**
     * Version information of the PVS-Studio analyzers.
     */
    public static final String HTTP_GLOBAL_VERSION_PVS = "https://pvs-studio.com/version.xml";
    /**
     * Annotation to paths that must be normalized with {@link PathResolver}.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface NeedMakeAbsolutePath {}
    /**
     * Annotation for the field that is cleared before the configuration
     * is written to a json settings file.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ExcludeFromSerialization {}
    /**
     * Annotation for the field must having default value in the normalize method,
     * when the value is null.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface BooleanFlagDefaultValue {
        /**
         * `normalize` assigns this value to a null Boolean field that carries this annotation; a
         * null Boolean without it would stay null.
         */
        boolean value();
    }

    static {
        // Class initialization fails with an error for any primitive instance field, because
        // `normalize`, `copy` and the serialization pass all depend on null marking an unset
        // value.
        for (Field nonStaticField : getNonStaticFields(AnalyzerConfig.class)) {
            if (nonStaticField.getType().isPrimitive()) {
                throw new PelsaTecException("primitive types should not be used in AnalyzerConfig");
            }
        }

        // On Windows the base directory is APPDATA, or the working directory when that variable is
        // unset.
        if (SystemUtils.IS_OS_WINDOWS) {
            String appData = System.getenv("APPDATA");
            appData = appData != null ? appData : System.getProperty("user.dir");
            PVS_JAVA_STANDARD_DIRECTORY = Utils.absolutePath(
                appData, PVS_STUDIO_JAVA_FOLDER_NAME
            );

            PVS_STANDARD_DIRECTORY = Utils.absolutePath(
                appData, PVS_STUDIO_FOLDER_NAME
            );

            // On Windows the license lives in the common directory's settings XML; the other
            // branch uses a license file there instead.
            PVS_LICENSE_FILE = Utils.absolutePath(PVS_STANDARD_DIRECTORY, PVS_STUDIO_SETTINGS_XML_FILE_NAME_WITH_EXTENSION);
        } else {
            // Any OS other than Windows uses the user config folder as the base for both
            // directories.
            PVS_JAVA_STANDARD_DIRECTORY = Utils.absolutePath(
                USER_CONFIG_FOLDER_PATH_ON_LINUX_OR_MACOS,
                PVS_STUDIO_JAVA_FOLDER_NAME
            );

            PVS_STANDARD_DIRECTORY = Utils.absolutePath(
                USER_CONFIG_FOLDER_PATH_ON_LINUX_OR_MACOS,
                PVS_STUDIO_FOLDER_NAME
            );

            PVS_LICENSE_FILE = Utils.absolutePath(PVS_STANDARD_DIRECTORY, PVS_JAVA_LICENSE_FILE_WITH_EXTENSION);
        }

        // Core directory = Java directory + build version, so cores of different versions sit side
        // by side.
        PVS_JAVA_ANALYZER_CORE_DIRECTORY = Utils.absolutePath(PVS_JAVA_STANDARD_DIRECTORY,
                BuildInfo.VERSION);

        PVS_JAVA_ANALYZER_CORE_EXECUTABLE = Utils.absolutePath(PVS_JAVA_ANALYZER_CORE_DIRECTORY,
                AnalyzerConfig.PVS_JAVA_ANALYZER_JAR_NAME);

        // Same license file name, but in the Java-specific directory rather than the common one.
        PVS_JAVA_LICENSE_FILE = Utils.absolutePath(PVS_JAVA_STANDARD_DIRECTORY,
            PVS_JAVA_LICENSE_FILE_WITH_EXTENSION);

        // Global JSON in the Java-specific directory; `syncGlobalConfig` reads and writes it.
        PVS_JAVA_GLOBAL_CONFIG_FILE_STANDARD_PATH = Utils.absolutePath(PVS_JAVA_STANDARD_DIRECTORY,
            PVS_JAVA_GLOBAL_JSON_FILE_NAME_WITH_EXTENSION);
    }

    /**
     * Every non-empty entry is resolved to an absolute path by `normalize`; empty entries are
     * dropped.
     */
    @NeedMakeAbsolutePath
    @SerializedName("src")
    @CommandLine.Option(
            names = {"-s", "--src"},
            paramLabel = "DIR|FILE",
            arity = "1..*",
            description = "Set of .java files or directories for analysis."
    )
    @NotNull
    public Set<String> sources;

    @NeedMakeAbsolutePath
    @SerializedName("ext")
    @CommandLine.Option(
            names = {"-e", "--ext"},
            paramLabel = "DIR|FILE",
            arity = "1..*",
            description = "Set of classpath entries (.jar or .class files)."
    )
    @NotNull
    public Set<String> externals;

    /**
     * A single path; `normalize` resolves it only when it is non-null and non-empty.
     */
    @NeedMakeAbsolutePath
    @SerializedName("ext-file")
    @CommandLine.Option(
            names = {"--ext-file"},
            paramLabel = "FILE",
            description = "File with classpath entries."
    )
    @Nullable
    public String externalsFile;

    /**
     * When null, `normalize` uses `Utils.getRecommendedThreadsCount()`.
     */
    @SerializedName("threads")
    @CommandLine.Option(
            names = {"-j", "--threads"},
            paramLabel = "N",
            description = "Number of analysis threads."
    )
    @NotNull
    public Integer threadsNum;

    @NeedMakeAbsolutePath
    @SerializedName("output-file")
    @CommandLine.Option(
            names = {"-o", "--output-file"},
            paramLabel = "FILE",
            description = "Output file with analyzer report."
    )
    @Nullable
    public String outputFile;

    /**
     * Defaults to "json" in `normalize`.
     */
    @SerializedName("output-type")
    @CommandLine.Option(
            names = {"-O", "--output-type"},
            paramLabel = "TYPE",
            description = "Output format (text, log, json, xml, tasklist, html, fullhtml, errorfile)."
    )
    @NotNull
    public String outputType;

    @BooleanFlagDefaultValue(false)
    @SerializedName("securityRelatedIssues")
    @CommandLine.Option(
            names = {"--security-related-issues"},
            description = "Add a Security Related Issue label to the SAST field of a warning."
    )
    @NotNull
    public Boolean securityRelatedIssues;

    /**
     * Null becomes an empty set, which the reflective pass in `normalize` then replaces with a
     * newly collected set of resolved paths.
     */
    @NeedMakeAbsolutePath
    @SerializedName("annotation-file")
    @CommandLine.Option(
            names = {"-A", "--annotation-file"},
            paramLabel = "FILE",
            description = "Path to the user annotations file(s)"
    )
    @NotNull
    public Set<String> annotationFiles;

    @BooleanFlagDefaultValue(false)
    @SerializedName("incremental")
    @CommandLine.Option(
            names = {"-i", "--incremental"},
            description = "Analyze only changed files."
    )
    @NotNull
    public Boolean incremental;

    public static final String CFG_CMD_ARGUMENT_FULL_NAME = "--cfg";
    /**
     * Marked to be nulled in the saved copy, so the temporary JSON never holds a `--cfg` entry;
     * the child gets the path only from the command line.
     */
    @ExcludeFromSerialization
    @NeedMakeAbsolutePath
    @CommandLine.Option(
            names = {"-c", "--cfg"},
            paramLabel = "FILE",
            description = "Configuration file."
    )
    @Nullable
    public String configFile;

    /**
     * Nullable in its declaration, but `normalize` still sets it to false when it is missing.
     */
    @ExcludeFromSerialization
    @BooleanFlagDefaultValue(false)
    @CommandLine.Option(
            names = {"-h", "--help"},
            description = "Analyzer command line help."
    )
    @Nullable
    public Boolean helpRequired;

    @NeedMakeAbsolutePath
    @SerializedName("sourcetree-root")
    @CommandLine.Option(
            names = "--sourcetree-root",
            paramLabel = "PATH",
            description = "Replace absolute paths in report."
    )
    @Nullable
    public String sourceTreeRoot;

    /**
     * Like the other flags marked with a default, null becomes false in `normalize`.
     */
    @BooleanFlagDefaultValue(false)
    @SerializedName("force-rebuild")
    @CommandLine.Option(
            names = "--force-rebuild",
            description = "Force to perform full model rebuild."
    )
    @NotNull
    public Boolean forceRebuild;

    @BooleanFlagDefaultValue(false)
    @SerializedName("disable-cache")
    @CommandLine.Option(
            names = "--disable-cache",
            description = "Disable caching."
    )
    @NotNull
    public Boolean disableCache;

    /**
     * Entries are trimmed in `normalize`, not resolved; the saved copy rewrites each one through
     * `ExcludeResolver.getProjectRelativePath`.
     */
    @SerializedName("exclude")
    @CommandLine.Option(
            names = "--exclude",
            paramLabel = "DIR|FILE",
            arity = "1..*",
            description = "Exclude these files or directories from analysis."
    )
    @NotNull
    public List<String> exclude;

    /**
     * Trimmed by `normalize`, because it is a `Set<String>` without the absolute-path marker; it
     * is never resolved here.
     */
    @SerializedName("analyze-only")
    @CommandLine.Option(
            names = "--analyze-only",
            paramLabel = "DIR|FILE",
            arity = "1..*",
            description = "Run analysis only on these files or directories."
    )
    @NotNull
    public Set<String> analyzeOnly;

    /**
     * Unlike `analyzeOnly`, this is a file path, so it is resolved to an absolute path.
     */
    @NeedMakeAbsolutePath
    @SerializedName("analyze-only-list")
    @CommandLine.Option(
            names = "--analyze-only-list",
            paramLabel = "FILE",
            description = "Path to the text file containing a list of paths to files "+
                    "and/or directories for analysis (each entry must be on a separate line)"
    )
    @Nullable
    public String analyzeOnlyList;

    @BooleanFlagDefaultValue(false)
    @SerializedName("fail-on-warnings")
    @CommandLine.Option(
            names = "--fail-on-warnings",
            description = "Return 53 if report contains any warnings"
    )
    @NotNull
    public Boolean failOnWarnings;

    /**
     * Names the converter cannot match arrive as `UNKNOWN`. `normalize` drops them and falls back
     * to `GA` when nothing valid is left.
     */
    @SerializedName("analysis-mode")
    @CommandLine.Option(
            names = "--analysis-mode",
            paramLabel = "ga|owasp",
            converter = WarningGroupConverter.class,
            arity = "1..*",
            description = "Enabled warning groups."
    )
    @NotNull
    public Set<WarningGroup> analysisMode;

    /**
     * Trimmed in `normalize`, so " V6001 " and "V6001" collapse into one entry.
     */
    @SerializedName("disabled-warnings")
    @CommandLine.Option(
            names = "--disabled-warnings",
            paramLabel = "V6XXX",
            arity = "1..*",
            description = "Disable these warnings."
    )
    @NotNull
    public Set<String> disabledWarnings;

    @SerializedName("enabled-warnings")
    @CommandLine.Option(
            names = "--enabled-warnings",
            paramLabel = "V6XXX",
            arity = "1..*",
            description = "Enable only these warnings."
    )
    @NotNull
    public Set<String> enabledWarnings;

    @SerializedName("additional-warnings")
    @CommandLine.Option(
            names = "--additional-warnings",
            paramLabel = "V6XXX",
            arity = "1..*",
            description = "Unconditionally enable these warnings."
    )
    @NotNull
    public Set<String> additionalWarnings;

    /**
     * `normalize` makes this absolute against `projectPath` through `getSuppressBaseAbsolutePath`;
     * the saved copy strips the project prefix again.
     */
    @SerializedName("suppress-base")
    @CommandLine.Option(
            names = "--suppress-base",
            paramLabel = "FILE",
            description = "Path to a suppress file, containing suppressed analyzer messages, "
                    + "that will not be included in analyzer's report."
    )
    @NotNull
    public String suppressBase;

    /**
     * Defaults to 10 in `normalize`.
     */
    @SerializedName("timeout")
    @CommandLine.Option(
            names = "--timeout",
            paramLabel = "MINUTES",
            description = "Timeout for analyzing a single file."
    )
    @NotNull
    public Integer timeout;

    /**
     * Resolved to an absolute path when it is non-empty.
     */
    @NeedMakeAbsolutePath
    @SerializedName("license-path")
    @CommandLine.Option(
            names = "--license-path",
            paramLabel = "FILE",
            description = "Path to the license file."
    )
    @Nullable
    public String licensePath;

    public static final String CONVERT_TO_SUPPRESS_FILE_COMMAND_LINE_ARGUMENT_VALUE = "toSuppress";
    @SerializedName("convert")
    @CommandLine.Option(
            names = "--convert",
            paramLabel = "OP",
            description = "Report conversion (toFullhtml, " +
                CONVERT_TO_SUPPRESS_FILE_COMMAND_LINE_ARGUMENT_VALUE + ")"
    )
    @Nullable
    public String convert;

    @SerializedName("src-convert")
    @CommandLine.Option(
            names = "--src-convert",
            paramLabel = "FILE",
            description = "Report file (*.json) to convert"
    )
    @Nullable
    public String srcConvert;

    @SerializedName("dst-convert")
    @CommandLine.Option(
            names = "--dst-convert",
            paramLabel = "DIR|FILE",
            description = "Destination of the conversion result\n" +
                "(file(toSuppress) or dir(toFullhtml))"
    )
    @Nullable
    public String dstConvert;

    @BooleanFlagDefaultValue(false)
    @SerializedName("compatibility")
    @CommandLine.Option(
            names = "--compatibility",
            description = "Enable the V6078 diagnostic rule, that detects potential API compatibility issues between the chosen Java SE versions."
    )
    @NotNull
    public Boolean compatibility;

    /**
     * Left null when not given: neither the defaults nor the reflective pass touch Integer fields.
     */
    @SerializedName("source-java")
    @CommandLine.Option(
            names = "--source-java",
            paramLabel = "N",
            description = "Source Java SE version."
    )
    @Nullable
    public Integer sourceJava;

    @SerializedName("target-java")
    @CommandLine.Option(
            names = "--target-java",
            paramLabel = "N",
            description = "Target Java SE version."
    )
    @Nullable
    public Integer targetJava;

    @SerializedName("compliance-level")
    @CommandLine.Option(
            names = "--compliance-level",
            paramLabel = "N",
            description = "Compliance Level for project.",
            hidden = true
    )
    @Nullable
    public Integer complianceLevel;

    @SerializedName("exclude-packages")
    @CommandLine.Option(
            names = "--exclude-packages",
            paramLabel = "NAME",
            arity = "1..*",
            description = "Exclude packages from compatibility analysis."
    )
    @NotNull
    public Set<String> excludePackages;

    @BooleanFlagDefaultValue(false)
    @SerializedName("activate-license")
    @CommandLine.Option(
            names = "--activate-license",
            description = "License activation")
    @NotNull
    public Boolean activateLicense;

    /**
     * Paired with `serialNumber`: the setter writes both, and the getter prefers this one. It is
     * nulled in the saved copy and passed on the child's command line instead.
     */
    @SerializedName("license-key")
    @ExcludeFromSerialization
    @CommandLine.Option(
        names = "--license-key",
        paramLabel = "LICENSE_KEY",
        description = "License key."
    )
    @NotNull
    private String licenseKey;

    /**
     * Paired with `username`, which is fed by the separate hidden `--username` option. The getter
     * prefers this field, and the setter writes both.
     */
    @SerializedName("userName")
    @ExcludeFromSerialization
    @CommandLine.Option(
        names = "--user-name",
        paramLabel = "NAME",
        description = "Analyzer username associated with the license key."
    )
    @NotNull
    private String userName;

    /**
     * Hidden alias holder for the user name; it is read only when `userName` is null or empty.
     */
    @SerializedName("username")
    @ExcludeFromSerialization
    @CommandLine.Option(
        names = "--username",
        paramLabel = "NAME",
        description = "User name.",
        hidden = true
    )
    @NotNull
    private String username;

    /**
     * Hidden alias holder for the license key; `getLicenseKey` falls back to it when `licenseKey`
     * is empty.
     */
    @SerializedName("serial-number")
    @ExcludeFromSerialization
    @CommandLine.Option(
        names = "--serial-number",
        paramLabel = "NUMBER",
        description = "Serial number.",
        hidden = true
    )
    @NotNull
    private String serialNumber;

    /**
     * Despite its name this is a Boolean field, not a getter; it defaults to false.
     */
    @SerializedName("version")
    @CommandLine.Option(hidden = true, names = "--version", description = "Displays the full version of the Java core to the console.")
    @BooleanFlagDefaultValue(false)
    public Boolean getVersion;

    /**
     * Set to false by default; the option marks a process started with the add-opens JVM pair that
     * `getCommandLineForRunJavaCoreWithTempCfgFileCreation` manages.
     */
    @BooleanFlagDefaultValue(false)
    @SerializedName("is-java-core-subprocess-with-add-opens-for-native-libs-field-reflective-access")
    @CommandLine.Option(
        hidden = true,
        names = "--isJavaCoreSubprocessWithAddOpensForNativeLibsFieldReflectiveAccess",
        description = "Flag indicating that this is a process restart Java Analyzer core"
            + " with arguments: --add-opens java.base/jdk.internal.loader=ALL-UNNAMED"
    )
    @NotNull
    public Boolean isJavaCoreSubprocessWithAddOpensForNativeLibsFieldReflectiveAccess;

    @BooleanFlagDefaultValue(false)
    @SerializedName("write-to-stdout")
    @CommandLine.Option(
            hidden = true,
            names = {"-w", "--writeToStdout"},
            description = "If the flag is true, then outputs analyzer warnings " +
                    "in RawJson format to stdout of the analyzer's Java core process"
    )
    @NotNull
    public Boolean writeToStdout;

    @BooleanFlagDefaultValue(false)
    @SerializedName("verbose")
    @CommandLine.Option(
            hidden = true,
            names = {"-v", "--verbose"},
            description = "Verbose mode. Helpful for troubleshooting."
    )
    @NotNull
    public Boolean verbose;

    /**
     * Has no command-line option, so only JSON can set it; otherwise `normalize` makes it false.
     */
    @BooleanFlagDefaultValue(false)
    @SerializedName("useOfflineDocumentation")
    @NotNull
    public Boolean useOfflineDocumentation;

    /**
     * A directory, not a file. When logging is enabled and this is null or not under
     * `projectPath`, `normalize` replaces it with the project's logs directory.
     */
    @NeedMakeAbsolutePath
    @SerializedName("debug-log")
    @CommandLine.Option(
        hidden = true,
        names = "--debug-log",
        paramLabel = "FILE",
        description = "Debug logger output directory."
    )
    @Nullable
    public String debugLog;

    @SerializedName("skip-modules")
    @CommandLine.Option(
            hidden = true,
            names = "--skip-modules",
            paramLabel = "Name",
            arity = "1..*",
            description = "Modules that are skipped during model building and analysis."
    )
    @NotNull
    public Set<String> skipModules;

    @BooleanFlagDefaultValue(false)
    @SerializedName("include-generated")
    @CommandLine.Option(hidden = true, names = "--include-generated", description = "Do not skip generated sources.")
    @NotNull
    public Boolean includeGenerated;

    /**
     * The explicit `toString` keeps the text equal to the constant name, such as "MAVEN", even if
     * `toString` is later used for display.
     */
    public enum LaunchMode {
        CORE,
        GRADLE,
        MAVEN,
        IDEA,
        VSCODE,
        ;
        @Override public String toString() { return name(); }
    }

    /**
     * Values that don't match fall back to `CORE` in the converter; a missing value becomes `CORE`
     * in `normalize`.
     */
    @SerializedName("launch-mode")
    @CommandLine.Option(
            hidden = true,
            names = "--launch-mode",
            paramLabel = "CORE|GRADLE|MAVEN|IDEA|VSCODE",
            converter = LaunchModeConverter.class
    )
    @NotNull
    public LaunchMode launchMode;

    @BooleanFlagDefaultValue(false)
    @SerializedName("enable-all-warnings")
    @CommandLine.Option(hidden = true, names = "--enable-all-warnings")
    @NotNull
    public Boolean enableAllWarnings;

    @BooleanFlagDefaultValue(false)
    @SerializedName("benchmark")
    @CommandLine.Option(hidden = true, names = "--benchmark")
    @NotNull
    public Boolean benchmark;

    @NeedMakeAbsolutePath
    @SerializedName("benchmark-path")
    @CommandLine.Option(hidden = true, names = "--benchmark-path")
    @Nullable
    public String benchmarkPath;

    @NeedMakeAbsolutePath
    @SerializedName("merge-benchmark")
    @CommandLine.Option(hidden = true, names = "--merge-benchmark")
    @Nullable
    public String mergeBenchmarkPath;

    @SerializedName("java")
    @CommandLine.Option(hidden = false, names = "--java-path", description = "Specifies the path to the Java executable file that will be used to run the analyzer core. " +
            "You can configure this setting for the entire system in the 'global.json' file. " +
            "If 'java-path' is not used, PVS-Studio will attempt to use the path from the 'PATH' environment variable.")
    @Nullable
    public String javaPath;

    /**
     * A null or empty list becomes `["-Xss64m"]`. The launch method adds or removes the add-opens
     * pair here, so this list is changed in place.
     */
    @SerializedName("jvm-arguments")
    @CommandLine.Option(
            hidden = true,
            names = "--jvm-arguments",
            arity = "1..*",
            description = "Additional JVM flags " +
                    "with which the analyzer core will be launched. This argument is NOT USED " +
                    "when running pvs-studio.jar directly from the console.")
    @NotNull
    public List<String> jvmArguments;

    /**
     * A bare file name: `configureLogger` joins it under `debugLog` after a per-run timestamp
     * prefix.
     */
    @SerializedName("traceLogFileName")
    @CommandLine.Option(
        names = "--traceLogFileName",
        paramLabel = "FILE",
        description = "Only file name",
        hidden = true
    )
    @NotNull
    public String traceLogFileName;

    @SerializedName("traceSpoonLogFileName")
    @CommandLine.Option(
        names = "--traceSpoonLogFileName",
        paramLabel = "FILE",
        description = "Only file name",
        hidden = true
    )
    @NotNull
    public String traceSpoonLogFileName;

    public static final String CHECK_LICENSE_ARG_FULL_NAME = "--check-license";

    /**
     * `normalize` makes it non-null, which the launch method needs because it unboxes this value
     * to pick a debug port.
     */
    @BooleanFlagDefaultValue(false)
    @SerializedName("check-license")
    @CommandLine.Option(
        hidden = true,
        names = "--check-license"
    )
    @NotNull
    public Boolean checkLicense;

    @SerializedName("sonarqubedata")
    @CommandLine.Option(
        hidden = true,
        names = "--sonarqubedata",
        paramLabel = "FILE",
        description = "Output file for SonarQube (*.properties)"
    )
    @Nullable
    public String sonarQubeData;

    /**
     * Parsed with Logback `Level.toLevel` and a fallback of OFF, so null or unrecognized text
     * turns logging off. Default text is "OFF".
     */
    @SerializedName("logging")
    @CommandLine.Option(
        names = "--logging",
        paramLabel = "LEVEL",
        description = "Logging level. By default, OFF. The value must be one of: " +
                "OFF, ERROR, WARN, INFO, DEBUG, TRACE, ALL. " +
                "Log files are saved in the project subfolder [projectFolder]/.PVS-Studio/logs, " +
                "if any level other than OFF is passed."
    )
    @NotNull
    public String logging;

    /**
     * Defaults to the absolute form of "." and is the base for the suppress file, logs, settings
     * folder and temporary JSON.
     */
    @NeedMakeAbsolutePath
    @SerializedName("project")
    @CommandLine.Option(
        hidden = true,
        names = {"-p", "--project"},
        paramLabel = "DIR",
        description = "Project path. Incompatible with -s and -e."
    )
    @NotNull
    public String projectPath;

    /**
     * Defaults to "sources" in `normalize`.
     */
    @SerializedName("type")
    @CommandLine.Option(
        hidden = true,
        names = {"-t", "--type"},
        paramLabel = "TYPE",
        description = "Project type (sources, json)."
    )
    @NotNull
    public String projectType;

    /**
     * Has the default-value annotation and also an explicit false default in `normalize`.
     */
    @BooleanFlagDefaultValue(false)
    @SerializedName("disableDiag")
    @CommandLine.Option(
        hidden = true,
        names = "--disableDiag",
        description = "Skips sending diagnostics information before analysis."
    )
    public Boolean disableDiag;

    /**
     * Leaves every field null; `normalize` supplies the defaults afterwards.
     */
    public AnalyzerConfig() {
    }

    /**
     * Matches case-insensitively by upper-casing the input, so "ga" → `GA`; a name like "foo"
     * yields `UNKNOWN` instead of failing the parse.
     */
    private static final class WarningGroupConverter implements CommandLine.ITypeConverter<WarningGroup> {
        @Override
        public WarningGroup convert(String s) {
            try {
                return WarningGroup.valueOf(s.toUpperCase());
            } catch (IllegalArgumentException e) {
                return WarningGroup.UNKNOWN;
            }
        }
    }

    /**
     * Upper-cases before lookup, so "maven" → `MAVEN`; an unknown word such as "ant" quietly
     * becomes `CORE`.
     */
    private static final class LaunchModeConverter implements CommandLine.ITypeConverter<LaunchMode> {
        @Override
        public LaunchMode convert(String s) {
            try {
                return LaunchMode.valueOf(s.toUpperCase());
            } catch (IllegalArgumentException e) {
                return LaunchMode.CORE;
            }
        }
    }

    /**
     * Copy constructor.
     */
    private AnalyzerConfig(@NotNull AnalyzerConfig other) {
        // The reflective copy covers private fields too, so the credential pairs survive copying.
        fillNonStaticFieldsFrom(other);
    }

    @NotNull
    public AnalyzerConfig copy() {
        return new AnalyzerConfig(this);
    }

    /**
     * Each collection is rebuilt through its runtime class's `Collection` constructor, so the copy
     * can be edited without touching the source (a `HashSet` becomes a new `HashSet`). Elements
     * and all other values are shared by reference. A collection class without such a public
     * constructor fails the lookup, which is rethrown as `PelsaTecException`.
     */
    protected final void fillNonStaticFieldsFrom(@NotNull AnalyzerConfig other) {
        try {
            for (Field nonStaticField : getNonStaticFields(AnalyzerConfig.class)) {
                Object argsFieldValue = nonStaticField.get(other);
                if (argsFieldValue instanceof Collection) {
                    nonStaticField.set(
                        this,
                        argsFieldValue
                            .getClass()
                            .getConstructor(Collection.class)
                            .newInstance(argsFieldValue)
                    );
                } else {
                    nonStaticField.set(this, argsFieldValue);
                }
            }
        } catch (IllegalAccessException | NoSuchMethodException | InstantiationException | InvocationTargetException e) {
            throw new PelsaTecException("couldn't copy AnalyzerConfig", e);
        }
    }

    /**
     * Returns only fields declared directly on the given class. Inherited fields, for example
     * those of `AbstractConfig`, are never copied, normalized or stripped by the passes here.
     */
    public static Field[] getNonStaticFields(@NotNull Class<?> clazz) {
        return Arrays.stream(clazz.getDeclaredFields())
            .filter(f -> !Modifier.isStatic(f.getModifiers()))
            .toArray(Field[]::new);
    }

    @NotNull
    public static AnalyzerConfig blankConfig() {
        return new AnalyzerConfig();
    }

    /**
     * Returns `serialNumber` when `licenseKey` is null or empty. Before `normalize` both may be
     * null, so the result can be null despite the annotation.
     */
    @NotNull
    public String getLicenseKey() {
        if (StringUtils.isEmpty(licenseKey)) {
            return serialNumber;
        } else {
            return licenseKey;
        }
    }

    /**
     * Writes both holders so either getter path returns the same value.
     */
    public void setLicenseKey(@NotNull String value) {
        licenseKey = value;
        serialNumber = value;
    }

    /**
     * Same fallback rule as `getLicenseKey`: the hidden `username` is used only when `userName` is
     * null or empty.
     */
    @NotNull
    public String getUserName() {
        if (StringUtils.isEmpty(userName)) {
            return username;
        } else {
            return userName;
        }
    }

    public void setUserName(@NotNull String value) {
        userName = value;
        username = value;
    }

    /**
     * Rewrites shared static state seen by every instance; the license and global-config paths are
     * left as they were.
     */
    public static void updateAnalyzerVersion(String newVersion) {
        PVS_JAVA_ANALYZER_CORE_DIRECTORY = Utils.absolutePath(PVS_JAVA_STANDARD_DIRECTORY, newVersion);
        PVS_JAVA_ANALYZER_CORE_EXECUTABLE = Utils.absolutePath(PVS_JAVA_ANALYZER_CORE_DIRECTORY,
                AnalyzerConfig.PVS_JAVA_ANALYZER_JAR_NAME);
    }

    /**
     * The encoder and triggering policy are started before the appender, and the rolling policy
     * gets its parent before starting. With a 7MB limit and a window up to index 10, "…-pvs.log"
     * rolls to "…-pvs_1.log" … "…-pvs_10.log". Non-additivity keeps these events out of appenders
     * on ancestor loggers.
     */
    private void createRollingFileAppender(String loggerName, String logFile,
                                           String rollingAppenderName, Level level) {
        LoggerContext logCtx = (LoggerContext) LoggerFactory.getILoggerFactory();
        PatternLayoutEncoder logEncoder = new PatternLayoutEncoder();
        logEncoder.setContext(logCtx);
        logEncoder.setPattern("%d{yyyy-MM-dd HH:mm:ss} [%-5p] %c{1}:%L - %m%n");
        logEncoder.start();

        RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<>();
        fileAppender.setContext(logCtx);
        fileAppender.setName(rollingAppenderName);
        fileAppender.setEncoder(logEncoder);
        fileAppender.setFile(logFile);

        SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
        triggeringPolicy.setMaxFileSize(FileSize.valueOf("7MB"));
        triggeringPolicy.start();

        FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
        rollingPolicy.setContext(logCtx);
        rollingPolicy.setParent(fileAppender);
        rollingPolicy.setFileNamePattern(FilenameUtils.removeExtension(logFile) + "_%i.log");
        rollingPolicy.setMaxIndex(10);
        rollingPolicy.start();

        fileAppender.setRollingPolicy(rollingPolicy);
        fileAppender.setTriggeringPolicy(triggeringPolicy);

        fileAppender.start();

        Logger logger = logCtx.getLogger(loggerName);
        logger.setAdditive(false);
        logger.setLevel(level);
        logger.addAppender(fileAppender);
    }

    /**
     * Does nothing without `debugLog`. First it deletes files in that directory created more than
     * one week ago; files whose attributes cannot be read are kept, and failed deletes are
     * ignored. The second-resolution timestamp prefix gives each run its own pair of files.
     */
    public void configureLogger() {
        if (debugLog == null) return;

        File logDirectory = new File(debugLog);
        File[] logs = logDirectory.listFiles();
        if (logs != null) {
            Arrays.stream(logs).filter(file -> {
                try {
                    BasicFileAttributes fileAttributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                    Period maxAge = Period.ofWeeks(1);
                    Instant minCreationDate = Instant.now().minus(maxAge);
                    return fileAttributes.creationTime().toInstant().isBefore(minCreationDate);
                } catch (IOException ex) {
                    return false;
                }
            }).forEach(File::delete);
        }

        // The trailing dash in the pattern separates the timestamp from the configured file name.
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss-"));
        Level logLevel = getLoggingLevel();

        // Both appenders use the same level and the same timestamp, so the two files of one run
        // sort together.
        createRollingFileAppender("com.pelsatec",
                new File(debugLog, timestamp + traceLogFileName).getAbsolutePath(),
                "PVS_APPENDER", logLevel);

        createRollingFileAppender("spoon",
                new File(debugLog, timestamp + traceSpoonLogFileName).getAbsolutePath(),
                "SPOON_APPENDER", logLevel);
    }

    /**
     * Unlike `configureLogger`, this deletes no old files. Its file name "taint" has no extension,
     * so its rolled files become "…-taint_1.log" and so on.
     */
    public void configureTaintLogger() {
        if (debugLog == null) return;

        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss-"));
        // Same parsing as `getLoggingLevel`: unrecognized or null text gives OFF, and the appender
        // is still created.
        Level logLevel = Level.toLevel(logging, Level.OFF);

        createRollingFileAppender("com.pelsatec.dataflow.taint.utils.tracer",
                new File(debugLog, timestamp + "taint").getAbsolutePath(),
                "TAINT_APPENDER", logLevel);
    }

    /**
     * Checks the common-directory license first, then the Java-directory one, and returns null
     * when neither exists.
     */
    @Nullable
    public static String getExistLicenseFileStandardPath() {
        if (new File(PVS_LICENSE_FILE).exists()) {
            return PVS_LICENSE_FILE;
        }
        if (new File(PVS_JAVA_LICENSE_FILE).exists()) {
            return PVS_JAVA_LICENSE_FILE;
        }
        return null;
    }

    @NotNull
    public AnalyzerConfig normalizeAndReadLicenseFile() throws PelsaTecException, IOException,
            ParserConfigurationException, SAXException {
        // `normalize` runs first, so the license check below sees non-null strings that are
        // possibly empty.
        return normalize()
                .readLicenseFileIfUserNameAndLicenseKeyIsEmpty();
    }

    private Level getLoggingLevel() {
        return Level.toLevel(logging, Level.OFF);
    }

    public boolean loggingIsEnabled() {
        return getLoggingLevel() != Level.OFF;
    }

    @NotNull
    public static String getSuppressBaseAbsolutePath(@NotNull String projectAbsolutePath,
                                               @Nullable String suppressBasePath) {
        // An absolute path is returned as given; any other path, including a null one, is placed
        // under the project.
        if (suppressBasePath != null && new File(suppressBasePath).isAbsolute()) {
            return suppressBasePath;
        }

        String suppressBaseRelativePath;
        // Null falls back to the settings folder plus `suppress_base.json`, joined to the project
        // path; a relative "cfg/s.json" becomes projectPath + "/cfg/s.json".
        if (suppressBasePath == null) {
            suppressBaseRelativePath = new File(
                    PVS_JAVA_PROJECT_SETTINGS_FOLDER,
                    PVS_JAVA_SUPPRESS_FILENAME)
                    .getPath();
        } else {
            suppressBaseRelativePath = new File(suppressBasePath).getPath();
        }

        return new File(projectAbsolutePath, suppressBaseRelativePath).getPath();
    }

    @NotNull
    public AnalyzerConfig normalize() throws PelsaTecException {
        // The defaults come first because later steps read them: `suppressBase` needs
        // `projectPath`, and the `debugLog` check needs `logging`.
        if (threadsNum == null) {
            threadsNum = Utils.getRecommendedThreadsCount();
        }
        if (outputType == null) {
            outputType = "json";
        }
        if (projectPath == null) {
            projectPath = Utils.absolutePath(".");
        }
        if (projectType == null) {
            projectType = "sources";
        }
        // Runs before the reflective pass; `suppressBase` has no absolute-path marker, so this
        // call is the only place it gets the project prefix.
        suppressBase = getSuppressBaseAbsolutePath(projectPath, suppressBase);
        if (logging == null) {
            logging = "OFF";
        }
        // A plain string-prefix test against `projectPath`. With projectPath "/p" and debugLog
        // "/tmp/l", enabled logging moves it to "/p/" + the relative logs path; with logging OFF
        // it is kept as given.
        if (loggingIsEnabled() && (debugLog == null || !debugLog.startsWith(projectPath))) {
            debugLog = Utils.absolutePath(new File(projectPath, PVS_JAVA_LOGS_DIRECTORY)).getPath();
        }
        // A user list that is not empty is kept as is, without adding the stack-size flag.
        if (jvmArguments == null || jvmArguments.isEmpty()) {
            jvmArguments = new ArrayList<>();
            jvmArguments.add("-Xss64m");
        }
        if (analysisMode == null) {
            analysisMode = new HashSet<>();
        }
        // Drops the converter's `UNKNOWN`, so an input of only bad names ends as {`GA`}.
        analysisMode.remove(WarningGroup.UNKNOWN);
        if (analysisMode.isEmpty()) {
            analysisMode.add(WarningGroup.GA);
        }
        if (launchMode == null) {
            launchMode = LaunchMode.CORE;
        }
        if (timeout == null) {
            timeout = 10;
        }
        if (traceLogFileName == null) {
            traceLogFileName = PVS_JAVA_LOG_FILENAME;
        }
        if (traceSpoonLogFileName == null) {
            traceSpoonLogFileName = PVS_JAVA_SPOON_LOG_FILENAME;
        }
        // This placeholder does not last: the field is a marked `Set<String>`, so the loop below
        // replaces it with a newly collected set.
        if (annotationFiles == null) {
            annotationFiles = Collections.emptySet();
        }
        if (disableDiag == null) {
            disableDiag = false;
        }

        // Built after the defaults, so the resolver gets a config whose `projectPath` is already
        // set.
        PathResolver pathResolver = PathResolver.forConfig(this);
        for (Field nonStaticField : getNonStaticFields(AnalyzerConfig.class)) {
            try {
                Object argsField = nonStaticField.get(this);
                if (argsField != null) {
                    // Uses the declared type, not the runtime one, so only fields declared exactly
                    // as `String` or `Set<String>` get path resolution.
                    if (nonStaticField.isAnnotationPresent(NeedMakeAbsolutePath.class)) {
                        if (nonStaticField.getType() == String.class) {
                            String argsFieldValue = (String) argsField;
                            if (!argsFieldValue.isEmpty()) {
                                // Empty strings are skipped and stay empty rather than resolving
                                // to some directory.
                                nonStaticField.set(this, pathResolver.resolveAbsolutePath(argsFieldValue));
                            }
                        } else if (nonStaticField.getType() == Set.class &&
                                ((ParameterizedType) nonStaticField.getGenericType()).getActualTypeArguments()[0] == String.class) {
                            //noinspection unchecked
                            nonStaticField.set(this, ((Set<String>) argsField)
                                .stream()
                                .filter(e -> !e.isEmpty())
                                .map(pathResolver::resolveAbsolutePath)
                                .collect(Collectors.toSet()));
                        }
                    } else {
                        // Collections without the marker are only trimmed; collecting into a new
                        // set can merge entries, e.g. {"a", " a"} → {"a"}.
                        if (nonStaticField.getType() == Set.class &&
                                ((ParameterizedType) nonStaticField.getGenericType()).getActualTypeArguments()[0] == String.class) {
                            //noinspection unchecked
                            nonStaticField.set(this, ((Set<String>) argsField).stream().map(String::trim).collect(Collectors.toSet()));
                        } else {
                            // `List` order and duplicates are kept; only whitespace is trimmed.
                            if (nonStaticField.getType() == List.class &&
                                    ((ParameterizedType) nonStaticField.getGenericType()).getActualTypeArguments()[0] == String.class) {
                                //noinspection unchecked
                                nonStaticField.set(this, ((List<String>) argsField).stream().map(String::trim).collect(Collectors.toList()));
                            }
                        }
                    }
                } else {
                    // Null branch: flags with the default annotation get their value, and null
                    // `List`/`Set` fields get new empty mutable collections. Null
                    // `String`/`Integer` fields stay null.
                    if (nonStaticField.getType() == Boolean.class) {
                        BooleanFlagDefaultValue annotation = nonStaticField.getAnnotation(BooleanFlagDefaultValue.class);
                        if (annotation != null) {
                            nonStaticField.set(this, annotation.value());
                        }
                    } else {
                        if (nonStaticField.getType() == List.class) {
                            nonStaticField.set(this, new ArrayList<>());
                        } else {
                            if (nonStaticField.getType() == Set.class) {
                                nonStaticField.set(this, new HashSet<>());
                            }
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                throw new PelsaTecException("Invalid type", e);
            }
        }

        // After this both credential pairs are non-null, with "" meaning "not given".
        if (StringUtils.isEmpty(getUserName())) {
            setUserName("");
        }
        if (StringUtils.isEmpty(getLicenseKey())) {
            setLicenseKey("");
        }

        // Returns this so calls can be chained, as in `normalizeAndReadLicenseFile`.
        return this;
    }

    @NotNull
    private AnalyzerConfig readLicenseFileIfUserNameAndLicenseKeyIsEmpty() throws IOException,
            ParserConfigurationException, SAXException {
        // The license file is read only when both values are empty; supplying either one on the
        // command line skips the file entirely.
        if (StringUtils.isEmpty(getUserName()) && StringUtils.isEmpty(getLicenseKey())) {
            LicenseFileInfo licenseFileInfo = LicenseFileInfo.readFromStandardPath();
            setUserName(licenseFileInfo.getUserName());
            setLicenseKey(licenseFileInfo.getLicenseKey());
        }

        return this;
    }

    @NotNull
    public String getPathForTempArgsConfigJsonFile() {
        // Resolves to projectPath + settings folder + `temp_cmd_args.json`;
        // `createProjectDirectory`, called during saving, makes sure the folder exists.
        return Utils.joinPath(projectPath, PVS_JAVA_PROJECT_SETTINGS_FOLDER, TEMP_ARGS_FOR_JAVA_CORE_FILE_NAME);
    }

    public static final String ADD_OPENS_JDK_FLAG = "--add-opens";
    public static final String NEED_FOR_JAVA_CORE_ADD_OPENS_MODULE_JDK_FLAG_ARGUMENT = "java.base/jdk.internal.loader=ALL-UNNAMED";
    @NotNull
    public List<String> getCommandLineForRunJavaCoreWithTempCfgFileCreation() {
        // Side effects: this changes `jvmArguments` and `javaPath` on this instance, deletes and
        // rewrites the temporary JSON, and may create the settings folders.
        List<String> commandLineForStartJavaCore = new ArrayList<>();

        // Locates the add-opens value, not the flag; `lastIndexOf` finds the most recent copy when
        // there are several.
        int javaCoreAddOpensModuleCommandLastIndex =
                jvmArguments.lastIndexOf(NEED_FOR_JAVA_CORE_ADD_OPENS_MODULE_JDK_FLAG_ARGUMENT);
        if (JdkRuntimeUtils.isJavaVersionAtLeast(JavaVersion.JAVA_14)) {
            // On Java 14 or later, the flag/value pair is appended only when the value is missing,
            // so repeated calls do not duplicate it.
            if (javaCoreAddOpensModuleCommandLastIndex == -1) {
                jvmArguments.add(ADD_OPENS_JDK_FLAG);
                jvmArguments.add(NEED_FOR_JAVA_CORE_ADD_OPENS_MODULE_JDK_FLAG_ARGUMENT);
            }
        } else {
            int beforeJavaCoreAddOpensModuleCommandArgIndex = javaCoreAddOpensModuleCommandLastIndex - 1;
            // On older runtimes the pair is removed only if the flag sits directly before the
            // value. The higher index is removed first so the lower one stays valid: [-Xss64m,
            // --add-opens, value] → [-Xss64m].
            if (javaCoreAddOpensModuleCommandLastIndex >= 1 &&
                    jvmArguments.get(beforeJavaCoreAddOpensModuleCommandArgIndex).equals(
                            ADD_OPENS_JDK_FLAG)) {
                jvmArguments.remove(javaCoreAddOpensModuleCommandLastIndex);
                jvmArguments.remove(beforeJavaCoreAddOpensModuleCommandArgIndex);
            }
        }

        // A missing path becomes "java", which is then looked up on PATH when the process starts;
        // the choice is stored back into the field.
        javaPath = Optional.ofNullable(javaPath).orElse("java");
        if (!validateExecutablePath(javaPath)) {
            String message = String.format(
                "The specified java path is not an executable: '%s'. " +
                "%nEnsure the path is correct and that the user has the necessary permissions.",
                javaPath
            );
            throw new PelsaTecInvalidJavaException(message, javaPath);
        }
        commandLineForStartJavaCore.add(javaPath);
        // When the locator yields a relative path, it is resolved against the directory of the jar
        // holding this class. It is added as "-javaagent:<path>=ECJ" only if the file exists, and
        // it goes before the other JVM options and "-jar".
        LombokLocator.lombokRelativeToMainJarPath()
                .map(lombokRelative -> getJavaCoreExecutableJar().toPath().getParent().resolve(lombokRelative))
                .filter(Files::exists)
                .map(lombokPath -> "-javaagent:" + lombokPath + "=ECJ")
                .ifPresent(commandLineForStartJavaCore::add);
        commandLineForStartJavaCore.addAll(jvmArguments);
        // The child is debuggable only if this JVM itself was started with a JDWP agent argument.
        // It then suspends on port 5007 for license checks and 5006 otherwise; unboxing requires a
        // non-null `checkLicense`.
        boolean isDebug = ManagementFactory.getRuntimeMXBean().getInputArguments().toString().contains("jdwp");

        if (isDebug) {
            int port;
            if (checkLicense) {
                port = 5007;
            } else {
                port = 5006;
            }
            commandLineForStartJavaCore.add(String.format("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=*:%d", port));
        }

        // Everything after the jar path is passed to the core as program arguments.
        commandLineForStartJavaCore.add("-jar");
        commandLineForStartJavaCore.add(getJavaCoreExecutableJar().getAbsolutePath());

        commandLineForStartJavaCore.add(CFG_CMD_ARGUMENT_FULL_NAME);
        String pathForTempArgsConfigJsonFile = getPathForTempArgsConfigJsonFile();
        commandLineForStartJavaCore.add(pathForTempArgsConfigJsonFile);
        File tempArgsConfigJsonFile = new File(pathForTempArgsConfigJsonFile);
        // A leftover file from an earlier run is removed before `save` writes the current one; the
        // result of the delete is not checked.
        if (tempArgsConfigJsonFile.exists()) {
            tempArgsConfigJsonFile.delete();
        }
        // Each option and its value go in as one single list element, e.g. "--username " + name.
        // The credentials travel on the command line because the saved copy nulls them.
        commandLineForStartJavaCore.add("--username " + getUserName());
        commandLineForStartJavaCore.add("--license-key " + getLicenseKey());

        try {
            // `save` also syncs the global config, so launching can change the global JSON as
            // well.
            save(pathForTempArgsConfigJsonFile);
        } catch (JsonIOException | IOException e) {
            throw new PelsaTecException(
                    "An error was encountered while writing file: " +
                    pathForTempArgsConfigJsonFile, e);
        }

        return commandLineForStartJavaCore;
    }

    public void createProjectDirectory() {
        File dir = new File(projectPath, PVS_JAVA_PROJECT_SETTINGS_FOLDER);
        // `mkdir` is not recursive, so `projectPath` must already exist; the settings folder is
        // made before `logs` because `logs` lies inside it.
        if (!dir.exists() && !dir.mkdir()) {
            throw new PelsaTecException("couldn't create " + dir.getAbsolutePath());
        }
        File logs = new File(projectPath, PVS_JAVA_LOGS_DIRECTORY);
        if (!logs.exists() && !logs.mkdir()) {
            throw new PelsaTecException("couldn't create " + logs.getAbsolutePath());
        }
        String trailingSlashForIgnoreDirAndDirContentInGit = "/";
        File dotPelsaTecDirGitIgnoreFile = new File(Utils.joinPath(projectPath, PVS_JAVA_PROJECT_SETTINGS_FOLDER, ".gitignore"));
        // An existing `.gitignore` is never changed; a new one ignores the "logs/" and "models/"
        // folders and their contents.
        if (!dotPelsaTecDirGitIgnoreFile.exists()) {
            try (
                    BufferedWriter writer = new BufferedWriter(new FileWriter(dotPelsaTecDirGitIgnoreFile))
            ) {
                writer.write(PVS_JAVA_LOGS_DIRECTORY_NAME + trailingSlashForIgnoreDirAndDirContentInGit);
                writer.newLine();
                writer.write(SPOON_MODEL_LOCATION_DIR_NAME + trailingSlashForIgnoreDirAndDirContentInGit);
            } catch (IOException e) {
                throw new PelsaTecException("couldn't create " + dotPelsaTecDirGitIgnoreFile.getAbsolutePath(), e);
            }
        }

    }

    /**
     * Load changes from file and save file if there is updated data.
     */
    public void syncGlobalConfig() throws IOException {

        // The global file is written back only when `syncWithLocal` reports a change.
        GlobalConfigService globalConfigService = new GlobalConfigService(PVS_JAVA_GLOBAL_CONFIG_FILE_STANDARD_PATH);
        boolean isDirty = globalConfigService.syncWithLocal(this);
        if (isDirty) globalConfigService.save();
    }

    @NotNull
    public static AnalyzerConfig getPreparedConfigCopyForSaving(@NotNull AnalyzerConfig analyzerConfig)
            throws IOException, IllegalAccessException {
        // All the stripping below works on a copy; its collections are separate, so `replaceAll`
        // on `exclude` leaves the caller's list untouched.
        AnalyzerConfig outConfig = analyzerConfig.copy();

        // Makes sure the settings folder exists before the caller writes the temporary JSON into
        // it.
        outConfig.createProjectDirectory();

        ExcludeResolver excludeResolver = new ExcludeResolver(outConfig);

        // Needs a non-null `exclude`, which `normalize` guarantees.
        outConfig.exclude.replaceAll(excludeResolver::getProjectRelativePath);

        for (Field nonStaticField : getNonStaticFields(AnalyzerConfig.class)) {
            // Nulls each field marked for exclusion: `configFile`, `helpRequired` and the four
            // credential holders. Gson skips null fields by default, so these keys are left out of
            // the JSON.
            if (nonStaticField.get(outConfig) != null && nonStaticField.isAnnotationPresent(ExcludeFromSerialization.class)) {
                nonStaticField.set(outConfig, null);
            }
        }

        // Removes every occurrence of the normalized projectPath + "//" text, turning paths inside
        // the project into relative ones. Paths outside the project keep their full text.
        outConfig.suppressBase = Utils.normalizePath(outConfig.suppressBase)
                .replace(Utils.normalizePath(outConfig.projectPath + "//"), "");
        // Unlike `suppressBase`, `debugLog` may be null here when logging is off, hence the guard.
        if (outConfig.debugLog != null) {
            outConfig.debugLog = Utils.normalizePath(outConfig.debugLog).replace(Utils.normalizePath(outConfig.projectPath + "//"), "");
        }

        return outConfig;
    }

    public void save(@NotNull String absolutePath) throws PelsaTecException, JsonIOException, IOException {
        try {
            // The global config is synced before the copy is made and written.
            syncGlobalConfig();

            AnalyzerConfig preparedConfigCopyForSaving = getPreparedConfigCopyForSaving(this);
            write(absolutePath, preparedConfigCopyForSaving);
        } catch (IllegalAccessException e) {
            throw new PelsaTecException("Unable to save config: " + absolutePath, e);
        }
    }

    /**
     * Overwrites the target with pretty-printed JSON of the given object; it is normally called
     * with a copy prepared by `getPreparedConfigCopyForSaving`.
     */
    public static void write(@NotNull String absolutePath, @NotNull AnalyzerConfig preparedConfigCopyForSave)
            throws JsonIOException, IOException {
        try (FileWriter writer = new FileWriter(absolutePath)) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            gson.toJson(preparedConfigCopyForSave, writer);
        }
    }

    @NotNull
    public String projectFile(@NotNull String filename) {
        // Absolute path of a file inside the project settings folder.
        return Utils.absolutePath(projectPath, PVS_JAVA_PROJECT_SETTINGS_FOLDER, filename);
    }

    @NotNull
    public String logFile(@NotNull String filename) {
        // Absolute path of a file inside the project's logs directory.
        return Utils.absolutePath(projectPath, PVS_JAVA_LOGS_DIRECTORY, filename);
    }

    /**
     * Starts the program with no arguments and destroys the process at once. Any program that
     * starts counts as valid; an `IOException` at start, such as a missing file or no permission,
     * gives false.
     */
    public static boolean validateExecutablePath(@NotNull String path) {
        try {
            Runtime.getRuntime().exec(new String[]{path}).destroy();
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    @NotNull
    public static File getJavaCoreExecutableJar(@NotNull Class<?> clazz) throws PelsaTecException {
        try {
            // `URLDecoder` turns '+' into a space, so a literal '+' is escaped to "%2B" first.
            // "/opt/a+b/x.jar" then stays as written, while "%20" still decodes to a space.
            File javaCoreExecutableJar = new File(
                    URLDecoder.decode(
                            clazz.getProtectionDomain().getCodeSource().getLocation().getPath().replace("+", "%2B"), "UTF-8"));

            // A code-source location that does not exist on disk is reported as an error rather
            // than returned.
            if (!javaCoreExecutableJar.exists()) {
                throw new PelsaTecException(javaCoreExecutableJar.getAbsolutePath() + " doesn't exist");
            }
            return javaCoreExecutableJar;
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            throw new PelsaTecException("Error when calculating the path to the pvs-studio.jar file of the Java analyzer core",
                    unsupportedEncodingException);
        }
    }

    @NotNull
    protected File getJavaCoreExecutableJar() throws PelsaTecException {
        // Uses the runtime class, so a subclass loaded from another jar locates that jar instead.
        return getJavaCoreExecutableJar(getClass());
    }
}
