/*
 * Turns a path into an absolute, normalized one, resolving relative paths against the project
 * directory given at construction.
 */
package com.pelsatec.util.path;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;

class GradlePathResolver extends PathResolverImpl {

    private final String projectPath;

    public GradlePathResolver(@NotNull final String projectPath) {
        super();
        this.projectPath = projectPath;
    }

    @Override
    public String resolveAbsolutePath(@NotNull String path) {
        // Absolute paths and paths starting with "~" ignore the project directory and go through
        // the parent's handling.
        if (Paths.get(path).isAbsolute() || path.startsWith("~")) {
            return super.resolveAbsolutePath(path);
        }
        // With project "/p", "src" becomes "/p/src". If the canonical form fails with an
        // IOException, the plain absolute path is used instead.
        try {
            path = new File(projectPath, path).getCanonicalPath();
        } catch (final IOException ignored) {
            path = new File(projectPath, path).getAbsolutePath();
        }
        return normalizePath(path);
    }

}
