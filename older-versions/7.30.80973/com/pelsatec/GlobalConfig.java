/*
 * Loads and saves the analyzer's global settings as a JSON file at one fixed path, which all three
 * helpers share. Each setting is a nullable field whose JSON key comes from the matching constant,
 * and null means the setting was not given. A missing file makes readFromStandardPath throw rather
 * than return defaults, so existsOnStandardPath lets a caller tell the two cases apart.
 */
package com.pelsatec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Class for serialization/deserialization of global analyzer settings.
 */
public class GlobalConfig {

    /**
     * The key constants are public so other code can use the same JSON names as the annotations;
     * changing one renames the key for both reading and writing.
     */
    public static final String THREADS_JSON_NAME = "threads";
    @SuppressWarnings({"unused", "FieldMayBeFinal"})
    @SerializedName(THREADS_JSON_NAME)
    public Integer threadsNum = null;

    public static final String VERBOSE_JSON_NAME = "verbose";
    @SuppressWarnings("unused")
    @SerializedName(VERBOSE_JSON_NAME)
    public Boolean verbose = null;

    public static final String TIMEOUT_JSON_NAME = "timeout";
    @SuppressWarnings("unused")
    @SerializedName(TIMEOUT_JSON_NAME)
    public Integer timeout = null;

    public static final String JAVA_JSON_NAME = "java";
    @SuppressWarnings("unused")
    @SerializedName(JAVA_JSON_NAME)
    public String javaPath = null;

    public static final String JVM_ARGUMENTS_JSON_NAME = "jvm-arguments";
    @SuppressWarnings("unused")
    @SerializedName(JVM_ARGUMENTS_JSON_NAME)
    public List<String> jvmArguments = null;

    @NotNull
    protected static GlobalConfig readFromStandardPath() {
        try (JsonReader reader =
                     new JsonReader(new FileReader(AnalyzerConfig.PVS_JAVA_GLOBAL_CONFIG_FILE_STANDARD_PATH))) {
            // Lenient parsing also accepts relaxed JSON, such as comments or unquoted names, so
            // hand-edited files still load.
            Gson gson = new GsonBuilder().setLenient().create();
            GlobalConfig globalConfig = gson.fromJson(reader, GlobalConfig.class);
            // When the file holds no JSON value, Gson returns null; an empty config with every
            // field null is returned instead, keeping the NotNull contract.
            return globalConfig != null ? globalConfig : new GlobalConfig();
        } catch (IOException exception) {
            // A missing or unreadable file arrives here as an IOException and is rethrown wrapped,
            // so the caller never gets a partial config.
            throw new PelsaTecException("Couldn't read global settings file", exception);
        }
    }

    protected void writeToStandardPath() {
        File globalConfigFile = new File(AnalyzerConfig.PVS_JAVA_GLOBAL_CONFIG_FILE_STANDARD_PATH);

        // Parent directories are created first, because FileWriter cannot create a file in a
        // directory that does not exist.
        Utils.createDirectoriesToFile(globalConfigFile);

        try (FileWriter writer = new FileWriter(globalConfigFile)) {
            // Gson leaves null fields out by default, so settings that were never set are omitted
            // from the written file rather than written as null.
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            gson.toJson(this, writer);
        } catch (IOException exception) {
            throw new PelsaTecException("Couldn't write to global settings file", exception);
        }
    }

    protected static boolean existsOnStandardPath() {
        return new File(AnalyzerConfig.PVS_JAVA_GLOBAL_CONFIG_FILE_STANDARD_PATH).exists();
    }
}
