package com.pelsatec;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Project structure passed to the analyzer core as a json file.
 */
public class JsonProject {
    /**
     * Path of the project structure file, relative to the project folder.
     */
    public static final String FILENAME = AnalyzerConfig.PVS_JAVA_PROJECT_SETTINGS_FOLDER + "/project.json";

    /**
     * Project without modules: the core gets nothing but its settings.
     */
    @NotNull
    public static final JsonProject EMPTY = new JsonProject();

    /**
     * This list is mutable even on EMPTY, so anything added to EMPTY's list is seen by every user
     * of EMPTY.
     */
    @NotNull
    public final List<JsonModule> modules = new ArrayList<>();
}
