/*
 * Holds every analyzer setting, filled from picocli command-line options, from a project JSON file
 * read by Gson and from a global config on a standard per-OS path that the static initializer
 * resolves at class load. mergeAndNormalizeAfterMerge takes each field from the first non-null
 * source: arguments, then JSON, then global. normalize then fills defaults, makes annotated paths
 * absolute, trims string collections and reads credentials from a license file. save syncs empty
 * settings with the global config and writes a pretty-printed copy with excluded fields dropped
 * and project paths made relative; load reads it back and normalizes. A null field means "unset"
 * everywhere, so every non-static field must be a reference type.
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

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.JavaVersion;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import picocli.CommandLine;

/**
 * Help output keeps options in declaration order because sortOptions is false, prints default
 * values, and uses a space between an option and its value.
 */
@picocli.CommandLine.Command(
        synopsisHeading = "%n",
        customSynopsis = "java -jar pvs-studio.jar [options]%n",
        optionListHeading = "Options:%n",
        separator = " ", sortOptions = false, footer = "*", showDefaultValues = true)
public class AnalyzerConfig extends AbstractConfig {
    static {
        // Запрещаем запуск, если внутри AnalyzerConfig присутствуют примитивные типы.
        // Примитивные типы нельзя использовать, так как их значение по умолчанию не совпадает c `null`, а
        // сложная логика в мерже глобального и локального конфига на это не расчитана.
        for (Field nonStaticField : getNonStaticFields(AnalyzerConfig.class)) {
            // The loop reads fields declared only in this class. A primitive would start as 0 or
            // false instead of null, and the merge and normalize logic could not tell it from an
            // explicit value. The exception fails class initialization, so any later use of the
            // class also fails.
            if (nonStaticField.getType().isPrimitive()) {
                throw new PelsaTecException("primitive types should not be used in AnalyzerConfig");
            }
        }
    }

    public static final String PVS_JAVA_ANALYZER_JAR_NAME = "pvs-studio.jar";
    public static final String PVS_JAVA_GLOBAL_JSON_FILE_NAME_WITH_EXTENSION = "global.json";

    public static final String PVS_JAVA_LICENSE_FILE_WITH_EXTENSION = "PVS-Studio.lic";
    public static final String PVS_STUDIO_FOLDER_NAME = "PVS-Studio";

    private static final String PVS_STUDIO_JAVA_FOLDER_NAME = "PVS-Studio-Java";
    private static final String PVS_STUDIO_SETTINGS_XML_FILE_NAME_WITH_EXTENSION = "Settings.xml";

    private static final String USER_CONFIG_FOLDER_PATH_ON_LINUX_OR_MACOS = "~/.config";

    /**
     * These four are mutable: the static block sets them once, and updateAnalyzerVersion may later
     * reassign the core directory and executable.
     */
    public static String PVS_JAVA_STANDARD_DIRECTORY;
    public static String PVS_STANDARD_DIRECTORY;
    public static String PVS_JAVA_ANALYZER_CORE_DIRECTORY;
    public static String PVS_JAVA_ANALYZER_CORE_EXECUTABLE;
    /**
     * Final, so the static block below must assign it exactly once on every branch.
     */
    public static final String PVS_JAVA_GLOBAL_CONFIG_FILE_STANDARD_PATH;
    public static String PVS_LICENSE_FILE;
    public static final String PVS_JAVA_LICENSE_FILE;

    public static final String PVS_JAVA_PROJECT_SETTINGS_FOLDER = ".PVS-Studio";
    public static final String PVS_JAVA_LOGS_DIRECTORY =  PVS_JAVA_PROJECT_SETTINGS_FOLDER + "/logs";
    private static final String PVS_JAVA_LOG_FILENAME = "pvs.log";
    private static final String PVS_JAVA_SPOON_LOG_FILENAME = "spoon.log";

    public static final String SPOON_MODEL_LOCATION = PVS_JAVA_PROJECT_SETTINGS_FOLDER + "/models";
    public static final String CONFIG_FILENAME = "settings.json";
    public static final String TEMP_ARGS_FOR_JAVA_CORE_FILE_NAME = "temp_cmd_args.json";

    public static final String PVS_JAVA_SUPPRESS_FILENAME = "suppress_base.json";

    public static final String HTTP_SERVER_RELEASE = "http://files.vendor.example/java";
    public static final String HTTP_SERVER_RELEASE_CORES = HTTP_SERVER_RELEASE + "/pelsatec-cores";
    public static final String HTTP_SERVER_BETA = HTTP_SERVER_RELEASE + "/beta";
    public static final String HTTP_SERVER_BETA_CORES = HTTP_SERVER_BETA + "/pelsatec-cores";

    public static final String HTTP_GLOBAL_VERSION_PVS = "https://vendor.example/version.xml";

    /**
     * Checks the shared license path before the Java-specific one and returns null when neither
     * file exists. On Windows the shared path is a Settings.xml file, elsewhere a .lic file, which
     * is why readLicenseFile dispatches on the extension.
     */
    @Nullable
    public static String getExistLicenseFileStandardPath() {
        if (new File(PVS_LICENSE_FILE).exists()) {
            return PVS_LICENSE_FILE;
        } else if (new File(PVS_JAVA_LICENSE_FILE).exists()) {
            return PVS_JAVA_LICENSE_FILE;
        }

        return null;
    }

    static {
        // Uses APPDATA when it is set and falls back to the working directory, so the standard
        // folders still resolve to absolute paths when the variable is missing.
        if (SystemUtils.IS_OS_WINDOWS) {
            String appData = System.getenv("APPDATA");
            appData = appData != null ? appData : System.getProperty("user.dir");

            PVS_JAVA_STANDARD_DIRECTORY = Utils.absolutePath(appData, PVS_STUDIO_JAVA_FOLDER_NAME);
            PVS_STANDARD_DIRECTORY = Utils.absolutePath(appData, PVS_STUDIO_FOLDER_NAME);
            PVS_LICENSE_FILE = Utils.absolutePath(PVS_STANDARD_DIRECTORY, PVS_STUDIO_SETTINGS_XML_FILE_NAME_WITH_EXTENSION);
        } else {
            // Для тех платформ где не используется переменная окружения APPDATA.
            PVS_JAVA_STANDARD_DIRECTORY = Utils.absolutePath(USER_CONFIG_FOLDER_PATH_ON_LINUX_OR_MACOS, PVS_STUDIO_JAVA_FOLDER_NAME);
            // The "~" prefix goes to Utils.absolutePath unchanged; whether it is expanded depends
            // on that helper.
            PVS_STANDARD_DIRECTORY = Utils.absolutePath(USER_CONFIG_FOLDER_PATH_ON_LINUX_OR_MACOS, PVS_STUDIO_FOLDER_NAME);
            PVS_LICENSE_FILE = Utils.absolutePath(PVS_STANDARD_DIRECTORY, PVS_JAVA_LICENSE_FILE_WITH_EXTENSION);
        }

        // The core directory is a version-named folder under the Java standard directory, and the
        // executable jar path is derived from it, so the two must change together.
        PVS_JAVA_ANALYZER_CORE_DIRECTORY = Utils.absolutePath(PVS_JAVA_STANDARD_DIRECTORY, "7.30.80973");
        PVS_JAVA_ANALYZER_CORE_EXECUTABLE = Utils.absolutePath(PVS_JAVA_ANALYZER_CORE_DIRECTORY, PVS_JAVA_ANALYZER_JAR_NAME);
        // The Java license file is always a .lic file, whatever the OS, unlike the shared license
        // file chosen above.
        PVS_JAVA_LICENSE_FILE = Utils.absolutePath(PVS_JAVA_STANDARD_DIRECTORY, PVS_JAVA_LICENSE_FILE_WITH_EXTENSION);
        PVS_JAVA_GLOBAL_CONFIG_FILE_STANDARD_PATH = Utils.absolutePath(PVS_JAVA_STANDARD_DIRECTORY, PVS_JAVA_GLOBAL_JSON_FILE_NAME_WITH_EXTENSION);
    }

    /**
     * Recomputes only the core directory and its jar path for another version folder. The license
     * and global config paths stay as the static block set them.
     */
    public static void updateAnalyzerVersion(String newVersion) {
        PVS_JAVA_ANALYZER_CORE_DIRECTORY = Utils.absolutePath(PVS_JAVA_STANDARD_DIRECTORY, newVersion);
        PVS_JAVA_ANALYZER_CORE_EXECUTABLE = Utils.absolutePath(PVS_JAVA_ANALYZER_CORE_DIRECTORY, PVS_JAVA_ANALYZER_JAR_NAME);
    }

    /**
     * Аннотация для boolean-флагов, у которых есть дефолтное значение.
     * Если значение поля не задано, normalize() устанавливает дефолтное.
     *
     * !!! Данную аннотацию нельзя применять для флаговых полей, для которых { @code null } --- тоже валидное значение !!!
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface BooleanFlagDefaultValue {
        /**
         * normalize assigns this value only when the annotated Boolean field is still null.
         */
        boolean value();
    }

    /**
     * Аннотация, поле с которой будет сконвертировано из относительного в абсолютный путь.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface NeedMakeAbsolutePath {
    }

    /**
     * Аннотация, позволяющая исключить поле из записи в файл настроек
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ExcludeFromSerialization {
    }

    /**
     * normalize maps each element to an absolute path and collects into a new set, so two relative
     * entries that resolve to the same path collapse into one.
     */
    @picocli.CommandLine.Option(
            names = {"-s", "--src"},
            paramLabel = "DIR|FILE",
            arity = "1..*",
            description = "Set of .java files or directories for analysis.")
    @SerializedName("src")
    @NeedMakeAbsolutePath
    @NotNull
    public Set<String> sources;

    @picocli.CommandLine.Option(
            names = {"-e", "--ext"},
            paramLabel = "DIR|FILE",
            arity = "1..*",
            description = "Set of classpath entries (.jar or .class files).")
    @SerializedName("ext")
    @NeedMakeAbsolutePath
    @NotNull
    public Set<String> externals;

    @picocli.CommandLine.Option(
            names = "--ext-file",
            paramLabel = "FILE",
            description = "File with classpath entries.")
    @SerializedName("ext-file")
    @NeedMakeAbsolutePath
    @Nullable
    public String externalsFile;

    /**
     * When still null after merging, normalize fills this with Utils.getRecommendedThreadsCount().
     */
    @picocli.CommandLine.Option(
            names = {"-j", "--threads"},
            paramLabel = "N",
            description = "Number of analysis threads.")
    @SerializedName("threads")
    @NotNull
    public Integer threadsNum;

    @picocli.CommandLine.Option(
            names = {"-o", "--output-file"},
            paramLabel = "FILE",
            description = "Output file with analyzer report.")
    @SerializedName("output-file")
    @NeedMakeAbsolutePath
    @Nullable
    public String outputFile;

    /**
     * normalize uses "json" when no source provided a value.
     */
    @picocli.CommandLine.Option(
            names = {"-O", "--output-type"},
            paramLabel = "TYPE",
            description = "Output format (text, log, json, xml, tasklist, html, fullhtml, errorfile).")
    @SerializedName("output-type")
    @NotNull
    public String outputType;

    @BooleanFlagDefaultValue(false)
    @picocli.CommandLine.Option(
            names = {"-i", "--incremental"},
            description = "Analyze only changed files.")
    @SerializedName("incremental")
    @NotNull
    public Boolean incremental;

    /**
     * Shared with the command line built for the core subprocess, which passes the temporary
     * settings file through this option.
     */
    public static final String CFG_CMD_ARGUMENT_FULL_NAME = "--cfg";

    /**
     * ExcludeFromSerialization makes save null this field in the written copy, so a saved settings
     * file never carries a --cfg path of its own.
     */
    @picocli.CommandLine.Option(
            names = {"-c", "--cfg"},
            paramLabel = "FILE",
            description = "Configuration file.")
    @ExcludeFromSerialization
    @NeedMakeAbsolutePath
    @Nullable
    public String configFile;

    /**
     * Marked Nullable, yet normalize still replaces null with the annotated default false.
     */
    @BooleanFlagDefaultValue(false)
    @picocli.CommandLine.Option(
            names = {"-h", "--help"},
            description = "Analyzer command line help.")
    @SerializedName("help")
    @ExcludeFromSerialization
    @Nullable
    public Boolean helpRequired;

    @picocli.CommandLine.Option(
            names = "--sourcetree-root",
            paramLabel = "PATH",
            description = "Replace absolute paths in report.")
    @SerializedName("sourcetree-root")
    @NeedMakeAbsolutePath
    @Nullable
    public String sourceTreeRoot;

    @BooleanFlagDefaultValue(false)
    @picocli.CommandLine.Option(
            names = "--force-rebuild",
            description = "Force to perform full model rebuild.")
    @SerializedName("force-rebuild")
    @NotNull
    public Boolean forceRebuild;

    @BooleanFlagDefaultValue(false)
    @picocli.CommandLine.Option(
            names = "--disable-cache",
            description = "Disable caching.")
    @SerializedName("disable-cache")
    @NotNull
    public Boolean disableCache;

    /**
     * Not annotated for absolute conversion, so normalize only trims entries. load resolves them
     * against projectPath, and save rewrites them relative to the project only while the file is
     * being written.
     */
    @picocli.CommandLine.Option(
            names = "--exclude",
            paramLabel = "DIR|FILE",
            arity = "1..*",
            description = "Exclude these files or directories from analysis.")
    @SerializedName("exclude")
    @NotNull
    public List<String> exclude;

    /**
     * Entries are trimmed by normalize but not made absolute, because the field has no
     * NeedMakeAbsolutePath annotation.
     */
    @picocli.CommandLine.Option(
            names = "--analyze-only",
            paramLabel = "DIR|FILE",
            arity = "1..*",
            description = "Run analysis only on these files or directories.")
    @SerializedName("analyze-only")
    @NotNull
    public Set<String> analyzeOnly;

    @picocli.CommandLine.Option(
            names = "--analyze-only-list",
            paramLabel = "FILE",
            description = "Path to the text file containing a list of paths to files and/or directories for analysis " +
                    "(each entry must be on a separate line)")
    @SerializedName("analyze-only-list")
    @NeedMakeAbsolutePath
    @Nullable
    public String analyzeOnlyList;

    @BooleanFlagDefaultValue(false)
    @picocli.CommandLine.Option(
            names = "--fail-on-warnings",
            description = "Return 53 if report contains any warnings")
    @SerializedName("fail-on-warnings")
    @NotNull
    public Boolean failOnWarnings;

    /**
     * Upper-cases the argument before lookup, and any unknown name becomes UNKNOWN instead of a
     * parse error. normalize later drops UNKNOWN, so "--analysis-mode ga xyz" gives {GA, UNKNOWN}
     * and then {GA}, while "xyz" alone ends empty and falls back to {GA}.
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

    @picocli.CommandLine.Option(
            names = "--analysis-mode",
            paramLabel = "ga|owasp",
            converter = WarningGroupConverter.class,
            arity = "1..*",
            description = "Enabled warning groups.")
    @SerializedName("analysis-mode")
    @NotNull
    public Set<WarningGroup> analysisMode;

    @picocli.CommandLine.Option(
            names = "--disabled-warnings",
            paramLabel = "V6XXX",
            arity = "1..*",
            description = "Disable these warnings.")
    @SerializedName("disabled-warnings")
    @NotNull
    public Set<String> disabledWarnings;

    @picocli.CommandLine.Option(
            names = "--enabled-warnings",
            paramLabel = "V6XXX",
            arity = "1..*",
            description = "Enable only these warnings.")
    @SerializedName("enabled-warnings")
    @NotNull
    public Set<String> enabledWarnings;

    @picocli.CommandLine.Option(
            names = "--additional-warnings",
            paramLabel = "V6XXX",
            arity = "1..*",
            description = "Unconditionally enable these warnings.")
    @SerializedName("additional-warnings")
    @NotNull
    public Set<String> additionalWarnings;

    /**
     * normalize anchors a null or relative value to projectPath, and save stores it back without
     * the project prefix.
     */
    @picocli.CommandLine.Option(
            names = "--suppress-base",
            paramLabel = "FILE",
            description = "Path to a suppress file, containing suppressed analyzer messages, " +
                    "that will not be included in analyzer's report.")
    @SerializedName("suppress-base")
    @NotNull
    public String suppressBase;

    /**
     * Defaults to 10 in normalize when every source left it null.
     */
    @picocli.CommandLine.Option(
            names = "--timeout",
            paramLabel = "MINUTES",
            description = "Timeout for analyzing a single file.")
    @SerializedName("timeout")
    @NotNull
    public Integer timeout;

    @picocli.CommandLine.Option(
            names = "--license-path",
            paramLabel = "FILE",
            description = "Path to the license file.")
    @SerializedName("license-path")
    @NeedMakeAbsolutePath
    @Nullable
    public String licensePath;

    public static final String CONVERT_TO_SUPPRESS_FILE_COMMAND_LINE_ARGUMENT_VALUE = "toSuppress";

    @picocli.CommandLine.Option(
            names = "--convert",
            paramLabel = "OP",
            description = "Report conversion (toFullhtml, toSuppress)")
    @SerializedName("convert")
    @Nullable
    public String convert;

    @picocli.CommandLine.Option(
            names = "--src-convert",
            paramLabel = "FILE",
            description = "Report file (*.json) to convert")
    @SerializedName("src-convert")
    @Nullable
    public String srcConvert;

    @picocli.CommandLine.Option(
            names = "--dst-convert",
            paramLabel = "DIR|FILE",
            description = "Destination of the conversion result\n(file(toSuppress) or dir(toFullhtml))")
    @SerializedName("dst-convert")
    @Nullable
    public String dstConvert;

    @BooleanFlagDefaultValue(false)
    @picocli.CommandLine.Option(
            names = "--compatibility",
            description = "Enable the V6078 diagnostic rule, that detects potential API compatibility issues " +
                    "between the chosen Java SE versions.")
    @SerializedName("compatibility")
    @NotNull
    public Boolean compatibility;

    @picocli.CommandLine.Option(
            names = "--source-java",
            paramLabel = "N",
            description = "Source Java SE version.")
    @SerializedName("source-java")
    @Nullable
    public Integer sourceJava;

    @picocli.CommandLine.Option(
            names = "--target-java",
            paramLabel = "N",
            description = "Target Java SE version.")
    @SerializedName("target-java")
    @Nullable
    public Integer targetJava;

    @picocli.CommandLine.Option(
            names = "--exclude-packages",
            paramLabel = "NAME",
            arity = "1..*",
            description = "Exclude packages from compatibility analysis.")
    @SerializedName("exclude-packages")
    @NotNull
    public Set<String> excludePackages;

    @picocli.CommandLine.Option(
            names = "--activate-license",
            description = "License activation")
    @BooleanFlagDefaultValue(false)
    @SerializedName("activate-license")
    @NotNull
    public Boolean activateLicense;

    /**
     * Private and paired with serialNumber; the getter falls back to the alias and the setter
     * writes both. save nulls it in the written copy, but Gson still reads it if a file contains
     * it.
     */
    @picocli.CommandLine.Option(
            names = "--license-key",
            paramLabel = "LICENSE_KEY",
            description = "License key.")
    @SerializedName("license-key")
    @NotNull
    @ExcludeFromSerialization
    private String licenseKey;


    /**
     * Paired with the hidden username alias in the same way as licenseKey and serialNumber.
     */
    @picocli.CommandLine.Option(
            names = "--user-name",
            paramLabel = "NAME",
            description = "User name.")
    @SerializedName("userName")
    @NotNull
    @ExcludeFromSerialization
    private String userName;

    @picocli.CommandLine.Option(
            names = "--username",
            paramLabel = "NAME",
            description = "User name.",
            hidden = true)
    @SerializedName("username")
    @NotNull
    @ExcludeFromSerialization
    private String username;

    @picocli.CommandLine.Option(
            names = "--serial-number",
            paramLabel = "NUMBER",
            description = "Serial number.",
            hidden = true)
    @SerializedName("serial-number")
    @NotNull
    @ExcludeFromSerialization
    private String serialNumber;

    /**
     * Has no NotNull marker, but the annotation still makes normalize turn null into false.
     */
    @picocli.CommandLine.Option(
            names = "--version",
            description = "Displays the full version of the Java core to the console.",
            hidden = true)
    @SerializedName("version")
    @BooleanFlagDefaultValue(false)
    public Boolean getVersion;

    /**
     * Флаг того, что это перезапущенный процесс Java-ядра анализатора, запущенный с аргументами
     * --add-opens java.base/jdk.internal.loader=ALL-UNNAMED
     */
    @BooleanFlagDefaultValue(false)
    @CommandLine.Option(
            names = "--isJavaCoreSubprocessWithAddOpensForNativeLibsFieldReflectiveAccess",
            description = "Flag indicating that this is a process restart Java Analyzer core with arguments: --add-opens java.base/jdk.internal.loader=ALL-UNNAMED",
            hidden = true)
    @SerializedName("is-java-core-subprocess-with-add-opens-for-native-libs-field-reflective-access")
    @NotNull
    public Boolean isJavaCoreSubprocessWithAddOpensForNativeLibsFieldReflectiveAccess;

    @BooleanFlagDefaultValue(false)
    @CommandLine.Option(
            names = {"-w", "--writeToStdout"},
            description = "If the flag is true, then outputs analyzer warnings in RawJson format " +
                    "to stdout of the analyzer's Java core process",
            hidden = true)
    @SerializedName("write-to-stdout")
    @NotNull
    public Boolean writeToStdout;

    @BooleanFlagDefaultValue(false)
    @picocli.CommandLine.Option(
            names = {"-v", "--verbose"},
            description = "Verbose mode. Helpful for troubleshooting.",
            hidden = true)
    @SerializedName("verbose")
    @NotNull
    public Boolean verbose;

    /**
     * Treated as a directory: configureLogger lists and deletes .log files in it and creates both
     * log files inside it.
     */
    @NeedMakeAbsolutePath
    @picocli.CommandLine.Option(
            names = "--debug-log",
            paramLabel = "FILE",
            description = "Debug logger output directory.",
            hidden = true)
    @SerializedName("debug-log")
    @Nullable
    public String debugLog;

    /**
     * As a Set of strings without the absolute-path annotation, its entries are only trimmed by
     * normalize.
     */
    @picocli.CommandLine.Option(
            names = "--skip-modules",
            paramLabel = "Name",
            arity = "1..*",
            description = "Modules that are skipped during model building and analysis.",
            hidden = true)
    @SerializedName("skip-modules")
    @NotNull
    public Set<String> skipModules;

    @BooleanFlagDefaultValue(false)
    @picocli.CommandLine.Option(
            names = "--include-generated",
            description = "Do not skip generated sources.",
            hidden = true)
    @SerializedName("include-generated")
    @NotNull
    public Boolean includeGenerated;

    public enum LaunchMode {
        CORE, GRADLE, MAVEN, IDEA, VSCODE;

        @Override
        public String toString() {
            return name();
        }
    }

    /**
     * Case-insensitive lookup, so "gradle" becomes GRADLE, while an unknown value such as "ant"
     * quietly becomes CORE instead of failing the parse.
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
     * normalize also sets CORE when no source supplied a mode.
     */
    @picocli.CommandLine.Option(
            names = "--launch-mode",
            paramLabel = "CORE|GRADLE|MAVEN|IDEA|VSCODE",
            converter = LaunchModeConverter.class,
            hidden = true)
    @SerializedName("launch-mode")
    @NotNull
    public LaunchMode launchMode;

    @BooleanFlagDefaultValue(false)
    @picocli.CommandLine.Option(
            names = "--enable-all-warnings",
            hidden = true)
    @SerializedName("enable-all-warnings")
    @NotNull
    public Boolean enableAllWarnings;

    @BooleanFlagDefaultValue(false)
    @picocli.CommandLine.Option(
            names = "--benchmark",
            hidden = true)
    @SerializedName("benchmark")
    @NotNull
    public Boolean benchmark;

    @NeedMakeAbsolutePath
    @picocli.CommandLine.Option(
            names = "--benchmark-path",
            hidden = true)
    @SerializedName("benchmark-path")
    @Nullable
    public String benchmarkPath;

    @NeedMakeAbsolutePath
    @picocli.CommandLine.Option(
            names = "--merge-benchmark",
            hidden = true)
    @SerializedName("merge-benchmark")
    @Nullable
    public String mergeBenchmarkPath;

    /**
     * When null, the core command line starts with plain "java", resolved by the operating system.
     */
    @picocli.CommandLine.Option(
            names = "--java-path",
            description = "This setting allows you to override the path to the java(.exe) file that will be used " +
                    "to run the Java analyzer core." +
                    " By default, the java(.exe) file from the JDK installed in the system (the PATH system variable) is used to run the Java analyzer core." +
                    " This argument is NOT USED when running " + PVS_JAVA_ANALYZER_JAR_NAME + " directly from the console.",
            hidden = true)
    @SerializedName("java")
    @Nullable
    public String javaPath;

    /**
     * normalize replaces a null or empty list with ["-Xss64m"].
     * getCommandLineForRunJavaCoreWithTempCfgFileCreation edits this list in place to add or
     * remove the --add-opens pair.
     */
    @picocli.CommandLine.Option(
            names = "--jvm-arguments",
            arity = "1..*",
            description = "Additional JVM flags with which the analyzer core will be launched." +
                    " This argument is NOT USED when running " + PVS_JAVA_ANALYZER_JAR_NAME + " directly from the console.",
            hidden = true)
    @SerializedName("jvm-arguments")
    @NotNull
    public List<String> jvmArguments;

    /**
     * picocli applies this default only when parsing arguments; a config built by Gson or
     * blankConfig gets its value from merging. configureLogger joins it onto debugLog.
     */
    @picocli.CommandLine.Option(
            names = "--traceLogFileName",
            paramLabel = "FILE",
            description = "Only file name",
            hidden = true,
            defaultValue = PVS_JAVA_LOG_FILENAME)
    @SerializedName("traceLogFileName")
    @Nullable
    public String traceLogFileName;

    @picocli.CommandLine.Option(
            names = "--traceSpoonLogFileName",
            paramLabel = "FILE",
            description = "Only file name",
            hidden = true,
            defaultValue = PVS_JAVA_SPOON_LOG_FILENAME)
    @SerializedName("traceSpoonLogFileName")
    @Nullable
    public String traceSpoonLogFileName;

    public static final String CHECK_LICENSE_ARG_FULL_NAME = "--check-license";

    @BooleanFlagDefaultValue(false)
    @picocli.CommandLine.Option(
            names = CHECK_LICENSE_ARG_FULL_NAME,
            hidden = true)
    @SerializedName("check-license")
    @NotNull
    public Boolean checkLicense;

    @picocli.CommandLine.Option(
            names = "--sonarqubedata",
            paramLabel = "FILE",
            description = "Output file for SonarQube (*.properties)",
            hidden = true)
    @SerializedName("sonarqubedata")
    @Nullable
    public String sonarQubeData;

    /**
     * A logback level name. normalize defaults it to "OFF", and Level.toLevel maps an unrecognized
     * name to OFF too.
     */
    @picocli.CommandLine.Option(
            names = "--logging",
            paramLabel = "LEVEL",
            description = "Logging level.",
            hidden = true)
    @SerializedName("logging")
    @NotNull
    public String logging;

    /**
     * normalize sets the absolute current directory when null, and it must be set before the
     * suppress-base and debug-log defaults, which depend on it.
     */
    @picocli.CommandLine.Option(
            names = {"-p", "--project"},
            paramLabel = "DIR",
            description = "Project path. Incompatible with -s and -e.",
            hidden = true)
    @SerializedName("project")
    @NeedMakeAbsolutePath
    @NotNull
    public String projectPath;

    /**
     * normalize uses "sources" when no value was given.
     */
    @picocli.CommandLine.Option(
            names = {"-t", "--type"},
            paramLabel = "TYPE",
            description = "Project type (sources, json).",
            hidden = true)
    @SerializedName("type")
    @NotNull
    public String projectType;


    /**
     * Every field starts null, which is the "unset" state that merging and normalize rely on.
     */
    public AnalyzerConfig() {
    }

    private AnalyzerConfig(@NotNull AnalyzerConfig other) {
        this.fillNonStaticFieldsFrom(other);
    }

    /**
     * The copy is shallow: collections and other objects are shared with the original, so changing
     * a list in place affects both.
     */
    @NotNull
    public AnalyzerConfig copy() {
        return new AnalyzerConfig(this);
    }

    /*
    копирует значения всех нестатических полей из other
     */
    protected final void fillNonStaticFieldsFrom(@NotNull AnalyzerConfig other) {
        // Field.set works on private fields here without setAccessible because the code runs
        // inside the declaring class. Only fields declared in this class are copied, not those of
        // AbstractConfig.
        try {
            for (@NotNull Field nonStaticField : getNonStaticFields(AnalyzerConfig.class)) {
                nonStaticField.set(this, nonStaticField.get(other));
            }
        } catch (IllegalAccessException e) {
            throw new PelsaTecException("couldn't copy AnalyzerConfig", e);
        }
    }

    /**
     * Возвращает только не static поля интересующего класса
     */
    public static Field[] getNonStaticFields(@NotNull Class<?> clazz) {
        // getDeclaredFields skips inherited fields, so superclass state never takes part in
        // copying, merging or normalizing.
        return Arrays.stream(clazz.getDeclaredFields())
                .filter(f -> !Modifier.isStatic(f.getModifiers()))
                .toArray(Field[]::new);
    }

    @NotNull
    public static AnalyzerConfig blankConfig() {
        return new AnalyzerConfig();
    }

    /**
     * Starts blank and takes every value present in the global config file; if that file is absent
     * the result stays blank. The result is not normalized.
     */
    @NotNull
    public static AnalyzerConfig getGlobalConfig() {
        AnalyzerConfig res = blankConfig();
        fillSettingsInLocalConfig(res);
        return res;
    }

    /* licenseKey/serialNumber и userName/username хранят одно и то же значение:
       геттер возвращает основное поле, а если оно пустое — альтернативное, сеттер задаёт оба.
     */

    @NotNull
    public String getLicenseKey() {
        // Before normalize runs both fields can be null, so this may return null; normalize sets
        // them to "" when still empty.
        if (StringUtils.isEmpty(licenseKey)) return serialNumber;

        return licenseKey;
    }
    public void setLicenseKey(@NotNull String value) {
        licenseKey = value;
        serialNumber = value;
    }

    @NotNull
    public String getUserName() {
        if (StringUtils.isEmpty(userName)) return username;

        return userName;
    }
    public void setUserName(@NotNull String value) {
        userName = value;
        username = value;
    }

    /*
    create RollingFileAppender programmatically
    */
    private void createRollingFileAppender(String loggerName, String logFile, String rollingAppenderName, Level level) {
        // Builds one size-based rolling appender per logger. The encoder and the rolling policy
        // must be started before the appender, and the policy needs its parent appender to know
        // the active file. Example: logFile "<dir>/pvs.log" gives archive pattern
        // "<dir>/pvs_%i.log", rolling at 7 MB into indexes 1 to 10.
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

        SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<>();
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
        // Non-additive, so events go only to this file appender and not to appenders on parent or
        // root loggers.
        logger.setAdditive(false);
        logger.setLevel(level);
        logger.addAppender(fileAppender);
    }

    public void configureLogger() {
        // Does nothing without a debug directory. listFiles returns null when the path is missing
        // or not a directory, and then no files are deleted.
        if (debugLog == null) {
            return;
        }

        File[] files = (new File(debugLog)).listFiles();
        if (files != null) {
            // Removes every file ending in .log directly in the directory, including rolled
            // archives such as pvs_1.log, so each run starts fresh logs.
            Arrays.stream(files)
                    .filter(file -> FilenameUtils.getExtension(file.getName()).equals("log"))
                    .forEach(File::delete);
        }

        // The main logger's level comes from the logging string, so "INFO" gives INFO and an
        // unknown name gives OFF; the spoon logger is fixed at WARN.
        createRollingFileAppender("com.pelsatec",
                new File(debugLog, traceLogFileName).getAbsolutePath(),
                "PVS_APPENDER",
                Level.toLevel(logging, Level.OFF));

        createRollingFileAppender("spoon",
                new File(debugLog, traceSpoonLogFileName).getAbsolutePath(),
                "SPOON_APPENDER",
                Level.WARN);
    }

    /**
     * Dispatches on the extension. For .xml, the text returned by the helper is split on the
     * platform line separator, and credentials are set only if exactly two parts result, otherwise
     * silently skipped. For .lic, any line count other than two throws. Other extensions change
     * nothing, and every failure is rethrown wrapped with the path.
     */
    public void readLicenseFile(@NotNull String path) throws PelsaTecException {
        try {
            if (path.endsWith(".xml")) {
                String licenseInfo = Utils.getLicenseInfoFromSettingsXml(path);

                String [] split = licenseInfo.split(System.lineSeparator());
                if (split.length == 2) {
                    setUserName((split[0] != null) ? split[0] : "");
                    setLicenseKey((split[1] != null) ? split[1] : "");
                }

            } else if (path.endsWith(".lic")) {
                List<String> lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
                if (lines.size() != 2) throw new PelsaTecException("expected 2 lines, got " + lines.size());

                // Removes the Unicode byte order mark that some editors write at the start of a
                // UTF-8 file, so it doesn't end up in the user name.
                setUserName(lines.get(0).replaceAll("\uFEFF", "").trim());
                setLicenseKey(lines.get(1).trim());
            }
        } catch (Exception e) {
            throw new PelsaTecException("Couldn't read license file: " + path, e);
        }
    }

    @NotNull
    public void normalize() {
        // Defaults run in a fixed order: projectPath before suppressBase, and logging before the
        // debug-log check, because later steps read the earlier results.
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

        // Example with projectPath "/p": null becomes "/p/" + PVS_JAVA_PROJECT_SETTINGS_FOLDER +
        // "/suppress_base.json", "s.json" becomes "/p/s.json", and an absolute path is kept as
        // given.
        if (suppressBase == null || !new File(suppressBase).isAbsolute()) {
            String rel = suppressBase == null
                    ? new File(PVS_JAVA_PROJECT_SETTINGS_FOLDER, PVS_JAVA_SUPPRESS_FILENAME).getPath()
                    : new File(suppressBase).getPath();

            suppressBase = new File(projectPath, rel).getPath();
        }

        if (logging == null) {
            logging = "OFF";
        }

        // When logging is enabled, debugLog is forced under the project's logs folder unless it
        // already starts with projectPath. With projectPath "/p", "/tmp/x" becomes the absolute
        // "/p/" + PVS_JAVA_LOGS_DIRECTORY. The check is a plain string prefix test.
        if (Level.toLevel(logging, Level.OFF) != Level.OFF) {
            if (debugLog == null || !debugLog.startsWith(projectPath)) {
                debugLog = Utils.absolutePath(new File(projectPath, PVS_JAVA_LOGS_DIRECTORY)).getPath();
            }
        }

        if (jvmArguments == null || jvmArguments.isEmpty()) {
            jvmArguments = new ArrayList<>();
            jvmArguments.add("-Xss64m");
        }

        if (analysisMode == null) {
            analysisMode = new HashSet<>();
        }

        // Removes entries the converter could not recognize, then falls back to GA so at least one
        // warning group is always enabled.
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

        // Generic pass over all declared fields. Non-null annotated String and Set<String> values
        // become absolute paths, and other Set<String> and List<String> values get trimmed copies;
        // annotated fields are not trimmed. Null annotated Booleans get their default, null Lists
        // and Sets become empty, and other nulls such as sourceJava stay null.
        for (@NotNull Field nonStaticField : getNonStaticFields(AnalyzerConfig.class)) {
            try {
                Object argsField = nonStaticField.get(this);

                if (argsField != null) {
                    nonStaticField.set(this, argsField);

                    //make path absolute
                    if (nonStaticField.isAnnotationPresent(NeedMakeAbsolutePath.class)) {
                        if (nonStaticField.getType() == String.class) {
                            nonStaticField.set(this, Utils.absolutePath((String) argsField));
                        } else if (nonStaticField.getType() == Set.class &&
                                ((ParameterizedType) nonStaticField.getGenericType()).getActualTypeArguments()[0] == String.class) {

                            nonStaticField.set(
                                    this,
                                    ((Set<?>) argsField).stream()
                                            .map(e -> Utils.absolutePath((String) e))
                                            .collect(Collectors.toSet())
                            );
                        }
                    } else {
                        // обрезаем пробелы у строковых элементов коллекций
                        if (nonStaticField.getType() == Set.class &&
                                ((ParameterizedType) nonStaticField.getGenericType()).getActualTypeArguments()[0] == String.class) {

                            nonStaticField.set(
                                    this,
                                    ((Set<?>) argsField).stream()
                                            .map(e -> ((String) e).trim())
                                            .collect(Collectors.toSet())
                            );

                        } else if (nonStaticField.getType() == List.class &&
                                ((ParameterizedType) nonStaticField.getGenericType()).getActualTypeArguments()[0] == String.class) {

                            nonStaticField.set(
                                    this,
                                    ((List<?>) argsField).stream()
                                            .map(e -> ((String) e).trim())
                                            .collect(Collectors.toList())
                            );
                        }
                    }
                } else {
                    // присваевается не null, если поле хранит флаг со значением по умолчанию
                    if (nonStaticField.getType() == Boolean.class) {
                        BooleanFlagDefaultValue annotation = nonStaticField.getAnnotation(BooleanFlagDefaultValue.class);

                        if (annotation != null) {
                            nonStaticField.set(this, annotation.value());
                        }
                        // поля типа List или Set вместо null получают пустую коллекцию
                    } else if (nonStaticField.getType() == List.class) {
                        nonStaticField.set(this, new ArrayList<>());
                    } else if (nonStaticField.getType() == Set.class) {
                        nonStaticField.set(this, new HashSet<>());
                    }
                }
            } catch (IllegalAccessException e) {
                throw new PelsaTecException("Invalid type", e);
            }
        }

        // Reads credentials only when both name and key are empty after the alias fallbacks,
        // taking the shared license file before the Java-specific one. A failing read throws out
        // of normalize.
        if (StringUtils.isEmpty(getUserName()) && StringUtils.isEmpty(getLicenseKey())) {
            // читаем креды только, если значения не были заданы

            if (new File(PVS_LICENSE_FILE).exists()) {
                readLicenseFile(PVS_LICENSE_FILE);
            } else if (new File(PVS_JAVA_LICENSE_FILE).exists()) {
                readLicenseFile(PVS_JAVA_LICENSE_FILE);
            }
        }

        // Guarantees non-null empty strings afterwards, so callers can test and serialize the
        // credentials without null checks.
        if (StringUtils.isEmpty(getUserName()))
            setUserName("");

        if (StringUtils.isEmpty(getLicenseKey()))
            setLicenseKey("");
    }

    /*
    Приоритеты: argsConfig поля > jsonConfig поля > globalConfig поля.
     */
    @NotNull
    public static AnalyzerConfig mergeAndNormalizeAfterMerge(@NotNull AnalyzerConfig argsConfig,
                                                      @NotNull AnalyzerConfig jsonConfig,
                                                      @NotNull AnalyzerConfig globalConfig) {
        // For each field the first non-null of arguments, JSON and global wins. Values are taken
        // whole, not combined: with exclude null in arguments, [a] in JSON and [b] in global, the
        // result is [a]. An explicit false from arguments beats true from JSON, since only null
        // counts as unset. The chosen objects are shared with the inputs until normalize replaces
        // them.
        AnalyzerConfig result = blankConfig();

        try {
            for (@NotNull Field nonStaticField : getNonStaticFields(AnalyzerConfig.class)) {
                Object argsField = nonStaticField.get(argsConfig);
                Object jsonField = nonStaticField.get(jsonConfig);
                Object globalField = nonStaticField.get(globalConfig);

                Object resultConfigFieldValue = argsField != null
                        ? argsField
                        : jsonField != null
                        ? jsonField
                        : globalField;

                nonStaticField.set(result, resultConfigFieldValue);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Failed to merge configurations", e);
        }

        result.normalize();

        return result;
    }

    /**
     * @return путь к временному json-файлу с аргументами для запуска Java-ядра
     */
    @NotNull
    public String getPathForTempArgsConfigJsonFile() {
        // Joins the path only; it is absolute only if projectPath is.
        return Utils.joinPath(projectPath, PVS_JAVA_PROJECT_SETTINGS_FOLDER, TEMP_ARGS_FOR_JAVA_CORE_FILE_NAME);
    }

    public static final String ADD_OPENS_JDK_FLAG = "--add-opens";
    public static final String NEED_FOR_JAVA_CORE_ADD_OPENS_MODULE_JDK_FLAG_ARGUMENT = "java.base/jdk.internal.loader=ALL-UNNAMED";

    /**
     * @return команду, с помощью которой будет запущен подпроцесс с инстансом java core'a в режиме --cfg
     * с временным файлом настроек. На JDK 14+ добавляет --add-opens java.base/jdk.internal.loader=ALL-UNNAMED,
     * на более старых версиях убирает его.
     */
    @NotNull
    public List<String> getCommandLineForRunJavaCoreWithTempCfgFileCreation() {
        // The JDK check is on the JVM running this code. On 14 or later the --add-opens pair is
        // appended unless its value already appears anywhere in the list. On older JVMs the pair
        // is removed only when the flag directly precedes the last occurrence of the value. The
        // list is changed in place, so the temporary file saved below records the adjusted
        // arguments.
        List<String> commandLineForStartJavaCore = new ArrayList<>();

        int javaCoreAddOpensModuleCommandLastIndex = jvmArguments.lastIndexOf(NEED_FOR_JAVA_CORE_ADD_OPENS_MODULE_JDK_FLAG_ARGUMENT);
        if (SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_14)) {
            if (javaCoreAddOpensModuleCommandLastIndex == -1) {
                jvmArguments.add(ADD_OPENS_JDK_FLAG);
                jvmArguments.add(NEED_FOR_JAVA_CORE_ADD_OPENS_MODULE_JDK_FLAG_ARGUMENT);
            }
        } else {
            int beforeJavaCoreAddOpensModuleCommandArgIndex = javaCoreAddOpensModuleCommandLastIndex - 1;
            boolean isJavaCodeSpawnedAnalyzedCannotFix = (javaCoreAddOpensModuleCommandLastIndex >= 1) && (jvmArguments.get(beforeJavaCoreAddOpensModuleCommandArgIndex).equals(ADD_OPENS_JDK_FLAG));

            if (isJavaCodeSpawnedAnalyzedCannotFix) {
                // Removes the higher index first, so the lower index still points at the flag when
                // it is removed next.
                jvmArguments.remove(javaCoreAddOpensModuleCommandLastIndex);
                jvmArguments.remove(beforeJavaCoreAddOpensModuleCommandArgIndex);
            }
        }

        // Call Core in config mode from temporal file
        commandLineForStartJavaCore.add((javaPath == null) ? "java" : javaPath);
        commandLineForStartJavaCore.addAll(jvmArguments);
        commandLineForStartJavaCore.add("-jar");
        // The jar comes from this class's code source location, so the subprocess runs the same
        // jar as the current process. Example result: java -Xss64m --add-opens <module arg> -jar
        // <jar> --cfg <project>/<settings folder>/temp_cmd_args.json.
        commandLineForStartJavaCore.add(this.getJavaCoreExecutableJar().getAbsolutePath());
        commandLineForStartJavaCore.add(CFG_CMD_ARGUMENT_FULL_NAME);
        final String pathForTempArgsConfigJsonFile = getPathForTempArgsConfigJsonFile();
        commandLineForStartJavaCore.add(pathForTempArgsConfigJsonFile);

        File tempArgsConfigJsonFile = new File(pathForTempArgsConfigJsonFile);

        if (tempArgsConfigJsonFile.exists()) {
            tempArgsConfigJsonFile.delete();
        }

        // save also syncs settings with the global config file, may write the license file, and
        // creates the project folders before writing.
        this.save(pathForTempArgsConfigJsonFile);

        return commandLineForStartJavaCore;
    }

    /**
     * Uses mkdir, not mkdirs, so projectPath itself must already exist, and the settings folder
     * has to be created before its logs subfolder. Paths that already exist, even as plain files,
     * are accepted.
     */
    public void createProjectDirectory() {
        File dir = new File(projectPath, PVS_JAVA_PROJECT_SETTINGS_FOLDER);
        if (!dir.exists()) {
            boolean mkdir = dir.mkdir();
            if (!mkdir) throw new PelsaTecException("couldn't create " + dir.getAbsolutePath());
        }

        File logs = new File(projectPath, PVS_JAVA_LOGS_DIRECTORY);
        if (!logs.exists()) {
            boolean mkdir = logs.mkdir();
            if (!mkdir) throw new PelsaTecException("couldn't create " + logs.getAbsolutePath());
        }
    }

    @FunctionalInterface
    private interface GlobalAndLocalConfigMergeStrategy {
        void merge(Field globalConfigField, Field localConfigField, Object globalValue, Object localValue) throws IllegalAccessException, NoSuchFieldException;
    }

    /**
     * Copies a global value only into local fields that are still null, so local values always
     * win. A missing global file leaves the config unchanged.
     */
    private static void fillSettingsInLocalConfig(AnalyzerConfig localConfig) {
        if (!GlobalConfig.existsOnStandardPath()) return;

        merge(
                GlobalConfig.readFromStandardPath(),
                localConfig,
                (globalConfigField, localConfigField, global, local) -> {
                    if (local == null && global != null) {
                        localConfigField.set(localConfig, global);
                    }
                }
        );
    }

    /**
     * The reverse direction: the global config gains local values only where it has none, and it
     * is returned without being written.
     */
    private static GlobalConfig fillSettingsInGlobalConfig(AnalyzerConfig localConfig) {
        GlobalConfig globalConfig = GlobalConfig.existsOnStandardPath()
                ? GlobalConfig.readFromStandardPath()
                : new GlobalConfig();

        merge(
                globalConfig,
                localConfig,
                (globalConfigField, localConfigField, global, local) -> {
                    if (global == null && local != null) {
                        globalConfigField.set(globalConfig, local);
                    }
                }
        );

        return globalConfig;
    }

    /**
     * Iterates the fields declared in GlobalConfig and looks up the same-named field in this
     * class. A GlobalConfig field with no counterpart here throws a PelsaTecException naming the
     * field.
     */
    private static void merge(
            @NotNull GlobalConfig globalConfig,
            @NotNull AnalyzerConfig localConfig,
            @NotNull GlobalAndLocalConfigMergeStrategy mergeStrategy) {

        for (Field globalField : getNonStaticFields(GlobalConfig.class)) {
            String fieldName = globalField.getName();

            try {
                Field localField = AnalyzerConfig.class.getDeclaredField(fieldName);

                Object globalValue = globalField.get(globalConfig);
                Object localValue = localField.get(localConfig);

                mergeStrategy.merge(globalField, localField, globalValue, localValue);
            } catch (IllegalAccessException | NoSuchFieldException e) {
                throw new PelsaTecException("Unable to find field: " + fieldName, e);
            }
        }
    }

    /**
     * Local is filled first, then global from the now-filled local, and the global file is
     * written. Example: global threads 4 with local threads null, and local output-type xml with
     * global output-type null, leaves threads 4 and output-type xml in both. Where both hold a
     * value, each keeps its own.
     */
    public static void fillEmptySettingsInLocalAndGlobalConfig(AnalyzerConfig localConfig) {
        fillSettingsInLocalConfig(localConfig);
        GlobalConfig globalConfig = fillSettingsInGlobalConfig(localConfig);
        globalConfig.writeToStandardPath();
    }

    /**
     * Метод изменяет содержимое поля exclude, которое сохраняется в settings.json.
     * ВАЖНО !
     * Метод делает пути в списке относительными к проекту, сохраняет конфиг и восстанавливает исходный список
     */
    public void save(@NotNull String absolutePath) {
        // Runs the global sync first, so fields still null here are filled from the global file
        // and the global file is rewritten.
        fillEmptySettingsInLocalAndGlobalConfig(this);

        List<String> oldExclude = new ArrayList<>(exclude);
        // Entries are rewritten in place relative to projectPath, and the copy made below shares
        // this list, so the JSON gets the relative form.
        exclude.replaceAll(path -> Utils.getProjectRelativePath(path, projectPath));

        createProjectDirectory();

        AnalyzerConfig out = this.copy();
        try {
            for (Field nonStaticField : getNonStaticFields(AnalyzerConfig.class)) {
                // Gson leaves null fields out by default, so nulling an excluded field removes its
                // key from the written JSON.
                if ((nonStaticField.get(out) != null) && (nonStaticField.isAnnotationPresent(ExcludeFromSerialization.class))) {
                    nonStaticField.set(out, null);
                }
            }

            // Any occurrence of the normalized project path plus a trailing separator is deleted,
            // so a suppress file or debug directory under the project is stored relative to it.
            // normalize ensures suppressBase is non-null here.
            out.suppressBase = Utils.normalizePath(out.suppressBase).replace(Utils.normalizePath(projectPath + "//"), "");
            if (out.debugLog != null) {
                out.debugLog = Utils.normalizePath(out.debugLog).replace(Utils.normalizePath(projectPath + "//"), "");
            }

            try (FileWriter writer = new FileWriter(absolutePath)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(out, writer);
            }

            // The license file is written whenever either credential is non-empty.
            if (!(StringUtils.isEmpty(this.getUserName())) || !(StringUtils.isEmpty(this.getLicenseKey()))) {
                writeLicenseInfo();
            }
        } catch (IOException | IllegalAccessException | ParserConfigurationException | TransformerException |
                 SAXException e) {
            throw new PelsaTecException("unable to save config: " + absolutePath, e);
        }

        // Puts back the absolute entries that were copied before the in-place rewrite.
        exclude = oldExclude;
    }

    @Override
    public void saveToStandardPath() {
        save(Utils.joinPath(projectPath, PVS_JAVA_PROJECT_SETTINGS_FOLDER, CONFIG_FILENAME));
    }

    private void writeLicenseInfo() throws IOException, ParserConfigurationException, TransformerException, SAXException {
        Utils.saveToStandardLicenseFile(this.getUserName(), this.getLicenseKey());

        System.out.println("Credentials were successfully written into " + PVS_LICENSE_FILE);
    }

    /**
     * With a local settings file, it is parsed, synced with the global config (which rewrites the
     * global file), then normalized; without one, the global config is used. The projectPath
     * argument always replaces any value from the file.
     */
    @NotNull
    public static AnalyzerConfig load(@NotNull String projectPath) throws IOException {
        AnalyzerConfig res;

        File localConfig = new File(Utils.joinPath(projectPath, PVS_JAVA_PROJECT_SETTINGS_FOLDER, CONFIG_FILENAME));
        if (localConfig.exists()) {
            try (JsonReader reader = new JsonReader(new FileReader(localConfig))) {
                // Lenient mode lets Gson accept JSON that strict parsing would reject.
                res = new GsonBuilder().setLenient().create().fromJson(reader, AnalyzerConfig.class);
                fillEmptySettingsInLocalAndGlobalConfig(res);
            }
        } else {
            res = getGlobalConfig();
        }

        res.projectPath = projectPath;
        res.normalize();

        // normalize guarantees exclude is non-null. Each entry is joined against the project path,
        // reversing the relative form that save writes.
        res.exclude.replaceAll(s -> Utils.absolutePath(res.projectPath, s));

        return res;
    }

    @NotNull
    public String projectFile(@NotNull String filename) {
        return Utils.absolutePath(projectPath, PVS_JAVA_PROJECT_SETTINGS_FOLDER, filename);
    }

    @NotNull
    public String logFile(@NotNull String filename) {
        return Utils.absolutePath(projectPath, PVS_JAVA_LOGS_DIRECTORY, filename);
    }

    @NotNull
    public static File getJavaCoreExecutableJar(@NotNull Class<?> clazz) throws PelsaTecException {
        try {
            // URLDecoder turns "+" into a space, so literal plus signs are first escaped as %2B. A
            // jar under "/opt/a+b/" keeps its "+", while "%20" still decodes to a space.
            File javaCoreExecutableJar = new File(URLDecoder.decode(clazz.getProtectionDomain().getCodeSource().getLocation().getPath().replace("+", "%2B"), "UTF-8"));

            if (!javaCoreExecutableJar.exists()) {
                throw new PelsaTecException(javaCoreExecutableJar.getAbsolutePath() + " doesn't exist");
            }

            return javaCoreExecutableJar;
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            throw new PelsaTecException("Error when calculating the path to the " + PVS_JAVA_ANALYZER_JAR_NAME + " file of the Java analyzer core", unsupportedEncodingException);
        }
    }

    @NotNull
    protected File getJavaCoreExecutableJar() throws PelsaTecException {
        // Passes the runtime class, so a subclass loaded from another jar resolves that jar
        // instead.
        return AnalyzerConfig.getJavaCoreExecutableJar(this.getClass());
    }
}
