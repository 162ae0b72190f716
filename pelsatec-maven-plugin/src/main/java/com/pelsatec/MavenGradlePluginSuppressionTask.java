/*
 * Defines the plugin task that converts an analyzer report into a suppress file. The user gives
 * report and output. The converter rewrites these to the AnalyzerConfig fields srcConvert and
 * dstConvert and injects the convert parameter itself with a fixed value, so the task always runs
 * in conversion mode. The name map is filled only by checkAnalyzerConfigContainsFieldsWithNames,
 * so that check must run before any parameter name is mapped.
 */
package com.pelsatec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MavenGradlePluginSuppressionTask extends MavenGradlePluginTask {

    String REPORT_TASK_PARAMETER_NAME = "report";
    String OUTPUT_TASK_PARAMETER_NAME = "output";
    /**
     * convert serves as both a task parameter name and the AnalyzerConfig field it maps to.
     */
    String ANALYZER_CONFIG_CONVERT_FIELD_NAME = "convert";

    String[] taskParametersNames = new String[]{REPORT_TASK_PARAMETER_NAME,
            OUTPUT_TASK_PARAMETER_NAME,
            ANALYZER_CONFIG_CONVERT_FIELD_NAME};

    String ANALYZER_CONFIG_SRC_CONVERT_FIELD_NAME = "srcConvert";
    String ANALYZER_CONFIG_DST_CONVERT_FIELD_NAME = "dstConvert";

    /**
     * These are the AnalyzerConfig fields the task sets, and the check verifies that each one
     * exists.
     */
    String[] analyzerConfigFieldsNamesInitializedInTask =
            new String[]{ANALYZER_CONFIG_SRC_CONVERT_FIELD_NAME,
                    ANALYZER_CONFIG_DST_CONVERT_FIELD_NAME,
                    ANALYZER_CONFIG_CONVERT_FIELD_NAME};

    /**
     * The prefixed form of convert is computed once, when the interface is initialized; the
     * converter compares incoming names against it.
     */
    String taskParameterInitializedInCode = TaskParameterConverter.addPrefix(ANALYZER_CONFIG_CONVERT_FIELD_NAME);

    /**
     * put stores each key with the prefix added, so callers put plain names and later get with
     * prefixed names; get is not overridden.
     */
    Map<String, String> taskParametersNamesMapToAnalyzerConfigFieldsNames = new HashMap<String, String>() {
        @Override
        public String put(String key, String value) {
            return super.put(TaskParameterConverter.addPrefix(key), value);
        }
    };

    class SuppressionTaskParameterConverter extends TaskParameterConverter {

        public SuppressionTaskParameterConverter(@NotNull TaskParametersProvider taskParametersProvider) {
            super(taskParametersProvider);
        }

        @Override
        public boolean hasTaskParameterWithName(@NotNull String taskParameterName) {
            // The convert parameter is always reported as present, whether or not the user passed
            // it.
            if (taskParameterName.equals(taskParameterInitializedInCode)) {
                return true;
            } else {
                return taskParametersProvider.hasTaskParameterWithName(taskParameterName);
            }
        }

        @Nullable
        @Override
        public String getTaskParameterValue(@NotNull String taskParameterName) {
            if (taskParameterName.equals(taskParameterInitializedInCode)) {
                // Its value is fixed in code; anything the user supplied under this name is
                // ignored.
                return AnalyzerConfig.CONVERT_TO_SUPPRESS_FILE_COMMAND_LINE_ARGUMENT_VALUE;
            } else {
                return taskParametersProvider.getTaskParameterValue(taskParameterName);
            }
        }

        @Override
        @NotNull
        protected Set<String> getTaskParametersNames() {
            return addPrefixToTaskParametersNames(Arrays.stream(taskParametersNames));
        }

        @Override
        @NotNull
        protected String mapTaskParameterNameToCommandLineArgumentName(@NotNull String taskParameterName) {
            // For example, the prefixed report name maps to srcConvert, which is prefixed again
            // before the superclass turns it into a command-line argument name.
            String analyzerConfigFieldName =
                    taskParametersNamesMapToAnalyzerConfigFieldsNames.get(taskParameterName);
            return super.mapTaskParameterNameToCommandLineArgumentName(addPrefix(analyzerConfigFieldName));
        }

        @Override
        @NotNull
        protected Class<?> getParameterValueType(@NotNull String taskParameterName) {
            // because all parameter types are string
            return taskParameterName.getClass();
        }
    }

    static void checkAnalyzerConfigContainsFieldsWithNames() {
        for (String fieldName : analyzerConfigFieldsNamesInitializedInTask) {
            if (!TaskParameterConverter.analyzerConfigNonStaticFieldsNames.contains(fieldName)) {
                throw new PelsaTecException("Class AnalyzerConfig does not contain a field named " + fieldName);
            }
        }

        // The map is filled here, and only after the field check passes; calling this again
        // overwrites the same three entries.
        taskParametersNamesMapToAnalyzerConfigFieldsNames.put(REPORT_TASK_PARAMETER_NAME,
                ANALYZER_CONFIG_SRC_CONVERT_FIELD_NAME);
        taskParametersNamesMapToAnalyzerConfigFieldsNames.put(OUTPUT_TASK_PARAMETER_NAME,
                ANALYZER_CONFIG_DST_CONVERT_FIELD_NAME);
        taskParametersNamesMapToAnalyzerConfigFieldsNames.put(ANALYZER_CONFIG_CONVERT_FIELD_NAME,
                ANALYZER_CONFIG_CONVERT_FIELD_NAME);
    }

    @Override
    @NotNull
    default String commandExampleMessage() {
        String pluginTaskParameterStartFlag = pluginTaskParameterStartFlag();
        // The usage text leaves out convert, since the converter supplies that value itself.
        return "Invalid command format. Usage: " +
                taskName() + " \"" +
                pluginTaskParameterStartFlag + TaskParameterConverter.addPrefix(REPORT_TASK_PARAMETER_NAME) +
                "=/path/to/report.json\" \"" +
                pluginTaskParameterStartFlag + TaskParameterConverter.addPrefix(OUTPUT_TASK_PARAMETER_NAME) +
                "=/path/to/suppress_base.json\"";
    }
}
