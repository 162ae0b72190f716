/*
 * Reads task parameters from Gradle project properties, such as values given with -P on the
 * command line. A property that is not a string is returned through its toString. An absent or
 * null property gives null.
 */
package com.pelsatec;

import org.gradle.api.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GradleTaskParametersProvider implements TaskParametersProvider {

    @NotNull
    private final Project project;

    public GradleTaskParametersProvider(@NotNull Project project) {
        this.project = project;
    }

    @Override
    public boolean hasTaskParameterWithName(@NotNull String taskParameterName) {
        return project.hasProperty(taskParameterName);
    }

    @Override
    @Nullable
    public String getTaskParameterValue(@NotNull String taskParameterName) {
        Object value = project.findProperty(taskParameterName);
        return value == null ? null : value.toString();
    }

}
