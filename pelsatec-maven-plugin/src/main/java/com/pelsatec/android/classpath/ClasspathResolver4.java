package com.pelsatec.android.classpath;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.gradle.api.Project;
import org.gradle.api.artifacts.ArtifactView;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.UnknownConfigurationException;
import org.gradle.api.attributes.Attribute;

/**
 * Implementation of ClasspathResolver for Gradle 4.0+
 */
public class ClasspathResolver4 implements ClasspathResolver {
  /** Attribute key for filtering classpath based on file extension */
  private static final Attribute<String> ARTIFACT_TYPE_ATTRIBUTE
          = Attribute.of("artifactType", String.class);

  /**
   * Get the project's classpath.
   * Classpath is extracted from the <b>debugCompileClasspath</b> configuration.
   *
   * @return project's classpath files
   */
  @Override
  public Set<File> resolve(Project project) {
    try {
      Configuration config = project.getConfigurations().getByName("debugCompileClasspath");
      // Only artifacts whose artifactType attribute is "jar" are included in the returned set.
      ArtifactView view = config.getIncoming().artifactView(conf -> conf
              .getAttributes().attribute(ARTIFACT_TYPE_ATTRIBUTE, "jar"));
      return view.getArtifacts().getArtifactFiles().getFiles();
    } catch (UnknownConfigurationException ex) {
      return Collections.emptySet();
    }
  }
}
