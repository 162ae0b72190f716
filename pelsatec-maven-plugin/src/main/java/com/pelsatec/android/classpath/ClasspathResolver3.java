package com.pelsatec.android.classpath;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.gradle.api.Project;
import org.gradle.api.artifacts.UnknownConfigurationException;

/**
 * Implementation of ClasspathResolver for Gradle before 4.0, which has no ArtifactView.
 */
public class ClasspathResolver3 implements ClasspathResolver {
  /**
   * Get the project's classpath.
   * Classpath is extracted from the <b>debugCompileClasspath</b> configuration.
   *
   * @return project's classpath files
   */
  @Override
  public Set<File> resolve(Project project) {
    try {
      // getFiles resolves the configuration, so dependency resolution failures propagate from
      // here; only a missing configuration name is caught.
      return project.getConfigurations().getByName("debugCompileClasspath").getFiles();
    } catch (UnknownConfigurationException ex) {
      // A project without this configuration gets an empty classpath instead of a failure.
      return Collections.emptySet();
    }
  }
}
