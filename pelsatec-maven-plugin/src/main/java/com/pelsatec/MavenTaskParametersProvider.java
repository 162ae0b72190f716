/*
 * Adapts a Properties object, here the Maven session's user properties, to the lookup interface
 * used by the task parameter converters; names are matched exactly as given.
 */
package com.pelsatec;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class MavenTaskParametersProvider implements TaskParametersProvider {

    @NotNull
    private final Properties properties;

    public MavenTaskParametersProvider(@NotNull Properties properties) {
        this.properties = properties;
    }

    @Override
    public boolean hasTaskParameterWithName(@NotNull String taskParameterName) {
        // A key mapped to an empty string still counts as present.
        return properties.containsKey(taskParameterName);
    }

    @Override
    public String getTaskParameterValue(@NotNull String taskParameterName) {
        return properties.getProperty(taskParameterName);
    }

}
