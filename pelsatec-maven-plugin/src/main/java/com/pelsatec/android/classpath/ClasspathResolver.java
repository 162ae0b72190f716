package com.pelsatec.android.classpath;

import java.io.File;
import java.util.Set;

import org.gradle.api.Project;

/**
 * Interface to extract the project's classpath
 * for a particular version of the Gradle API.
 */
public interface ClasspathResolver {
  /**
   * Get the project's classpath.
   *
   * @param project the project for which the classpath is to be extracted
   * @return project's classpath files
   */
  Set<File> resolve(Project project);
}
