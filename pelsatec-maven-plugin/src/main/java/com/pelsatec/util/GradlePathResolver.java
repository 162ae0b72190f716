/*
 * Turns path strings into absolute paths, resolving relative ones against the project directory
 * given at construction and passing absolute or "~"-prefixed paths to the inherited resolver.
 */
package com.pelsatec.util;

import com.pelsatec.util.path.PathResolverImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;

class GradlePathResolver extends PathResolverImpl {
  private final String projectPath;

  public GradlePathResolver(@NotNull String projectPath) {
    this.projectPath = projectPath;
  }

  @Override
  public String resolveAbsolutePath(@NotNull String path) {
    // "~"-prefixed paths are passed on rather than joined, since joining would treat "~" as a
    // literal folder name.
    if (Paths.get(path).isAbsolute() || path.startsWith("~")) {
      return super.resolveAbsolutePath(path);
    }
    // Relative paths are resolved against the project directory
    String newRelativePath;
    try {
      newRelativePath = new File(projectPath, path).getCanonicalPath();
    } catch (IOException ignored) {
      // If canonicalisation fails with an I/O error, the absolute path is used instead, which
      // keeps "." and ".." segments.
      newRelativePath = new File(projectPath, path).getAbsolutePath();
    }
    return normalizePath(newRelativePath);
  }

}
