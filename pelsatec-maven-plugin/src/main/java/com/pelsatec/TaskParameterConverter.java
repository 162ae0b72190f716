/*
 * Builds an AnalyzerConfig by turning task parameters into a picocli argument array and parsing
 * that array onto a blank config. convert gets the candidate names from getTaskParametersNames and
 * skips any that are absent or null. It maps each remaining name to its field's longest option
 * name and chooses the argument shape from the field type. Subclasses may override the name set,
 * the option mapping and the type lookup. The provider is fixed at construction.
 */
package com.pelsatec;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import picocli.CommandLine;

/**
 * Turns the task parameters ("pelsaTec." + an {@link AnalyzerConfig} field name) into a config.
 * Each parameter is passed through the core's command-line option of its field,
 * so the options of {@link AnalyzerConfig} give the values their types.
 */
public abstract class TaskParameterConverter {

    public static final String TASK_PARAMETER_PREFIX = "pelsaTec.";

    public static final Set<String> analyzerConfigNonStaticFieldsNames =
            Arrays.stream(AnalyzerConfig.getNonStaticFields(AnalyzerConfig.class))
                    .map(Field::getName)
                    .collect(Collectors.toSet());

    @NotNull
    protected final TaskParametersProvider taskParametersProvider;

    protected TaskParameterConverter(@NotNull TaskParametersProvider taskParametersProvider) {
        this.taskParametersProvider = taskParametersProvider;
    }

    @NotNull
    public static String addPrefix(@NotNull String name) {
        return TASK_PARAMETER_PREFIX + name;
    }

    @NotNull
    protected static Set<String> addPrefixToTaskParametersNames(@NotNull Stream<String> names) {
        return names.map(TaskParameterConverter::addPrefix).collect(Collectors.toSet());
    }

    public boolean hasTaskParameterWithName(@NotNull String taskParameterName) {
        return taskParametersProvider.hasTaskParameterWithName(taskParameterName);
    }

    @Nullable
    public String getTaskParameterValue(@NotNull String taskParameterName) {
        return taskParametersProvider.getTaskParameterValue(taskParameterName);
    }

    /**
     * @return names of the parameters this task takes: by default every field that has a core option
     */
    @NotNull
    protected Set<String> getTaskParametersNames() {
        return addPrefixToTaskParametersNames(
                Arrays.stream(AnalyzerConfig.getNonStaticFields(AnalyzerConfig.class))
                        .filter(field -> field.isAnnotationPresent(CommandLine.Option.class))
                        .map(Field::getName));
    }

    @NotNull
    protected String mapTaskParameterNameToCommandLineArgumentName(@NotNull String taskParameterName) {
        // Returns the longest declared name, so for {"-t", "--threads"} it gives "--threads". The
        // field must carry the Option annotation, which the default name set guarantees by
        // filtering on it.
        return Arrays.stream(analyzerConfigField(taskParameterName).getAnnotation(CommandLine.Option.class).names())
                .max(Comparator.comparingInt(String::length))
                .orElseThrow(() -> new PelsaTecException("No command line option for " + taskParameterName));
    }

    @NotNull
    protected Class<?> getParameterValueType(@NotNull String taskParameterName) {
        return analyzerConfigField(taskParameterName).getType();
    }

    @NotNull
    private static Field analyzerConfigField(@NotNull String taskParameterName) {
        try {
            // Strips the prefix before the lookup, so "pelsaTec.threadsNum" finds the field
            // threadsNum. getDeclaredField sees only fields declared on AnalyzerConfig itself.
            return AnalyzerConfig.class.getDeclaredField(taskParameterName.substring(TASK_PARAMETER_PREFIX.length()));
        } catch (NoSuchFieldException e) {
            throw new PelsaTecException("Unknown task parameter: " + taskParameterName, e);
        }
    }

    /**
     * @return a blank config with only the given task parameters set
     */
    @NotNull
    public AnalyzerConfig convert() {
        List<String> args = new ArrayList<>();

        for (String taskParameterName : getTaskParametersNames()) {
            // An absent parameter and one with a null value are both left out of the arguments.
            String value = hasTaskParameterWithName(taskParameterName) ? getTaskParameterValue(taskParameterName) : null;
            if (value == null) {
                continue;
            }

            String option = mapTaskParameterNameToCommandLineArgumentName(taskParameterName);
            Class<?> type = getParameterValueType(taskParameterName);
            // Only the boxed Boolean type is treated as a flag; a primitive boolean field falls to
            // the last branch and gets an explicit value.
            if (type == Boolean.class) {
                // a flag: given without a value or as "true"
                if (value.isEmpty() || Boolean.parseBoolean(value)) {
                    // Empty text or "true" in any case adds the bare option; "false" or any other
                    // text adds nothing.
                    args.add(option);
                }
            } else if (Collection.class.isAssignableFrom(type)) {
                args.add(option);
                // Splits on commas and drops blanks, so " a, ,b " adds the option, then "a" and
                // "b". A value made only of commas adds the option with no values.
                Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(args::add);
            } else {
                args.add(option);
                args.add(value);
            }
        }

        AnalyzerConfig config = AnalyzerConfig.blankConfig();
        // Sets only the fields named in args; picocli throws its own exception on an unknown
        // option or a value it cannot convert.
        new CommandLine(config).parseArgs(args.toArray(new String[0]));
        return config;
    }

}
