/*
 * Resolves a path against the working folder, expanding "~", then converts it to forward slashes;
 * subclasses may override normalizePath.
 */
package com.pelsatec.util.path;

import com.pelsatec.Utils;

import org.jetbrains.annotations.NotNull;

public class PathResolverImpl implements PathResolver {

    @Override
    public String resolveAbsolutePath(@NotNull String path) {
        return normalizePath(Utils.absolutePath(path));
    }

    protected String normalizePath(@NotNull String path) {
        return Utils.normalizePath(path);
    }
}
