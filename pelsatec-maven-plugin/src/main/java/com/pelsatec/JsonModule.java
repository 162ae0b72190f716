package com.pelsatec;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * This class represent one module for analysis in project as a whole.
 */
public class JsonModule {
    /**
     * Name of current module
     */
    @NotNull
    public String name;

    /**
     * Path of module
     */
    @NotNull
    public String path;

    /**
     * List of all sources for current module
     */
    @NotNull
    public Set<String> sources;

    /**
     * List of all test sources for current module
     */
    @NotNull
    public Set<String> testSources;

    /**
     * List of all classpath for current module
     */
    @NotNull
    public Set<String> classpath;

    /**
     * List of all generated sources for current module
     */
    @NotNull
    public Set<String> generatedSources;

    public JsonModule(@NotNull final String name, @NotNull final String path, @NotNull final Set<String> sources,
                      @NotNull final Set<String> testSources, @NotNull final Set<String> classPath,
                      @NotNull final Set<String> generatedSources) {
        this.name = name;
        this.path = path;
        this.sources = sources;
        this.testSources = testSources;
        this.classpath = classPath;
        this.generatedSources = generatedSources;
    }
}
