package com.pelsatec.util.path;

import com.pelsatec.AnalyzerConfig;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the paths of a config absolute, the way its launch mode takes them.
 */
public interface PathResolver {

    String resolveAbsolutePath(@NotNull String path);

    /**
     * Build plugins resolve relative paths against the project folder, the core against the working folder.
     */
    @NotNull
    static PathResolver forConfig(@NotNull AnalyzerConfig config) {
        // Without a project path there is nothing to resolve against, so every launch mode then
        // falls back to the working folder.
        if (config.launchMode == null || config.launchMode == AnalyzerConfig.LaunchMode.CORE || config.projectPath == null) {
            return new PathResolverImpl();
        }
        if (config.launchMode == AnalyzerConfig.LaunchMode.GRADLE) {
            return new GradlePathResolver(config.projectPath);
        }
        // Any other mode, such as MAVEN, resolves against the project path.
        return new ProjectRelativePathResolver(config.projectPath);
    }
}
