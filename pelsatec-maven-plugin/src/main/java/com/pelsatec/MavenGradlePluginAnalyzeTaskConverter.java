package com.pelsatec;

import org.jetbrains.annotations.NotNull;

/**
 * Converts the parameters of the analysis task: every {@link AnalyzerConfig} setting of the core.
 */
public class MavenGradlePluginAnalyzeTaskConverter extends TaskParameterConverter {

    /**
     * Adds nothing to TaskParameterConverter. All conversion behaviour comes from the base class.
     */
    public MavenGradlePluginAnalyzeTaskConverter(@NotNull TaskParametersProvider taskParametersProvider) {
        super(taskParametersProvider);
    }

}
