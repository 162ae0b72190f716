/*
 * Resolves relative paths against a fixed project directory. It prefers the canonical form and
 * falls back to the plain absolute form when canonicalization fails, then normalizes the result
 * with the inherited helper.
 */
package com.pelsatec.util.path;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;

class ProjectRelativePathResolver extends PathResolverImpl {
    private final String projectPath;

    public ProjectRelativePathResolver(@NotNull String projectPath) {
        this.projectPath = projectPath;
    }

    @Override
    public String resolveAbsolutePath(@NotNull String path) {
        // Absolute paths and paths starting with '~' go to the parent resolver unchanged, so '~/x'
        // is never joined to the project directory.
        if (!Paths.get(path).isAbsolute() && !path.startsWith("~")) {
            try {
                path = new File(projectPath, path).getCanonicalPath();
            } catch (IOException ignored) {
                path = new File(projectPath, path).getAbsolutePath();
            }

            return normalizePath(path);
        }

        return super.resolveAbsolutePath(path);
    }
}
