package com.pelsatec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Source of the task parameters given to a Maven goal or a Gradle task.
 */
public interface TaskParametersProvider {

    /**
     * A present parameter may still yield null from getTaskParameterValue, which convert treats as
     * absent.
     */
    boolean hasTaskParameterWithName(@NotNull String taskParameterName);

    @Nullable
    String getTaskParameterValue(@NotNull String taskParameterName);

}
