/*
 * Defines the task lifecycle shared by the Maven and Gradle plugins: an implementation supplies
 * the task name, project folder, plugin type, parameter converter and failure type, and the
 * defaults turn these into one PvsJavaPluginConfig. Configuration comes from three sources, task
 * properties, the build script and the global config file, which pvsJavaPluginConfig merges into a
 * blank config, validates and normalizes before executeTaskAndGetException runs. The defaults also
 * build the usage hint and the failure message for an analyzer process that returned a non-OK
 * code.
 */
package com.pelsatec;

import com.pelsatec.config.ConfigMerger;
import com.pelsatec.config.GlobalConfigService;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

public interface MavenGradlePluginTask {

    @NotNull
    default String taskFailedMessage() {
        return "PVS-Studio " + taskName() + " task failed";
    }

    /**
     * @return startFlag of plugin {@link PvsJavaPluginConfig.Plugin} task parameter: "-P" or "-D"
     */
    @NotNull
    default String pluginTaskParameterStartFlag() {
        // Maps the build tool to the flag users type for properties: MAVEN gives "-D" and GRADLE
        // gives "-P"; IDEA or any other value throws.
        PvsJavaPluginConfig.Plugin pluginType = pluginType();

        String character;

        switch (pluginType) {
            case MAVEN:
                character = "D";
                break;
            case GRADLE:
                character = "P";
                break;
            default:
                throw new PelsaTecException("Incorrect plugin type: " + pluginType);
        }

        return "-" + character;
    }

    @NotNull
    default String commandExampleMessage() {
        return "";
    }

    default void printExampleMessage() {
        // The default example message is empty, so tasks that do not override
        // commandExampleMessage print nothing here.
        String exampleMessage = commandExampleMessage();

        if (!exampleMessage.isEmpty()) {
            String newLine = System.lineSeparator();

            System.out.println(newLine + exampleMessage + newLine);
        }
    }

    @NotNull
    String taskName();

    @NotNull
    String projectRootFolder();

    @NotNull
    PvsJavaPluginConfig.Plugin pluginType();

    @Nullable
    Exception executeTaskAndGetException(@NotNull PvsJavaPluginConfig pluginConfig, @NotNull JsonProject jsonProject);

    default void initJavaAnalyzerCore(@NotNull AnalyzerConfig.LaunchMode launchMode) {
        PelsaTecDownloader.initCore(launchMode);
    }

    @NotNull
    default String projectFolderAbsolutePath() {
        return Utils.absolutePath(projectRootFolder());
    }

    @NotNull
    default JsonProject jsonProject() {
        // Tasks that do not analyze sources, such as the credential task, keep this empty project.
        return JsonProject.EMPTY;
    }

    @NotNull
    TaskParameterConverter taskParameterConverter();

    @NotNull
    default AnalyzerConfig configFromBuildSystemScript() {
        return AnalyzerConfig.blankConfig();
    }

    @NotNull
    default AnalyzerConfig globalConfig() {
        // The global config file at the standard path is read on every call; nothing is cached
        // here.
        return new GlobalConfigService(AnalyzerConfig.PVS_JAVA_GLOBAL_CONFIG_FILE_STANDARD_PATH).getAsAnalyzerConfig();
    }

    @Nullable
    Exception taskException(@Nullable PelsaTecException pelsaTecException);

    @NotNull
    default AnalyzerConfig configFromProperties() {
        return taskParameterConverter().convert();
    }

    /**
     * Merges config from various sources.
     * @see ConfigMerger
     */
    default PvsJavaPluginConfig pvsJavaPluginConfig(@NotNull String projectPath,
                                                    @NotNull PvsJavaPluginConfig.Plugin plugin,
                                                    @NotNull AnalyzerConfig configFromPluginProperties,
                                                    @NotNull AnalyzerConfig configFromBuildGradleOrPomFile,
                                                    @NotNull AnalyzerConfig globalConfig) throws PelsaTecException, IOException, ParserConfigurationException, SAXException {
        // Only build tool plugins may come through here; an IDEA config is rejected before any
        // merging.
        if (plugin == PvsJavaPluginConfig.Plugin.IDEA) {
            throw new PelsaTecException("Invalid value specified for plugin: " + plugin);
        }

        // The merger receives the task properties, the build script config and the global config
        // in that order and writes the result into this fresh blank config.
        AnalyzerConfig mergedConfig = AnalyzerConfig.blankConfig();

        ConfigMerger
                .merger(configFromPluginProperties, configFromBuildGradleOrPomFile, globalConfig)
                .merge(mergedConfig);

        PvsJavaPluginConfig pvsJavaPluginConfig = new PvsJavaPluginConfig(mergedConfig, plugin, projectPath);

        // The credential task sets activateLicense in its build-script config. Without it, a
        // license-path combined with a user name or license key is refused; for example,
        // pvsAnalyze given both userName and license-path throws here. With it, the flag is reset
        // to false once checked.
        if (!Boolean.TRUE.equals(pvsJavaPluginConfig.activateLicense)) {
            if ((StringUtils.isNotEmpty(pvsJavaPluginConfig.getUserName()) ||
                    StringUtils.isNotEmpty(pvsJavaPluginConfig.getLicenseKey()))
                        &&
                    StringUtils.isNotEmpty(pvsJavaPluginConfig.licensePath)) {
                throw new PelsaTecException("The combination of 'license-path' and 'credentials' arguments is only allowed in the '" + PvsCredentialsMojo.TASK_NAME + "' task.");
            }
        } else {
            pvsJavaPluginConfig.activateLicense = false;
        }

        return pvsJavaPluginConfig.normalizeAndReadLicenseFile();
    }

    @NotNull
    default PelsaTecException pelsaTecExceptionForRunAnalyzerProcessFromMavenOrGradlePlugins(int javaCoreReturnCode, @NotNull PvsJavaPluginConfig config) {
        // The message carries the exact command line used to start the analyzer core and its
        // return code, so the failing run can be repeated by hand.
        return new PelsaTecException(
                "Running the Java analyzer failed." + System.lineSeparator() +
                "Command line: " + String.join(" ", config.getCommandLineForRunJavaCoreWithTempCfgFileCreation()) + System.lineSeparator() +
                "Java analyzer return code: " + javaCoreReturnCode);
    }

}
