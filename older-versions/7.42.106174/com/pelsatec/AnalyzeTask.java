/*
 * Gradle task that gathers, for this project and each project returned by getAllprojects, its Java
 * source files, test sources, compile classpath and build-directory sources into a JsonProject,
 * then hands it to the shared executeTask flow. run first makes child projects evaluate, so their
 * source sets and Android settings exist before jsonProject walks them. A failure while reading
 * Android information is reported through printExampleMessageAndSetTaskException, and the loop
 * goes on to the next project.
 */
package com.pelsatec;

import com.pelsatec.android.AndroidProjectResolver;

import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.gradle.api.Project;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.api.tasks.TaskAction;
import org.jetbrains.annotations.NotNull;

public class AnalyzeTask extends PvsGradleTask implements MavenGradlePluginTask {

  public static final String TASK_NAME = "pvsAnalyze";

  @Override
  @NotNull
  public String taskName() {
    return TASK_NAME;
  }

  @Override
  @NotNull
  public JsonProject jsonProject() {
    JsonProject jsonProject = new JsonProject();
    // Each project gets fresh sets, so a file shared by two modules is listed under both; the
    // HashSet only collapses duplicates within one module.
    for (Project p : getProject().getAllprojects()) {
      Set<File> sources = new HashSet<>();
      Set<File> testSources = new HashSet<>();
      Set<File> classpath = new HashSet<>();

      if (p.hasProperty("sourceSets")) {
        SourceSetContainer sourceSetContainer =
            (SourceSetContainer) p.property("sourceSets");
        if (sourceSetContainer != null) {
          for (SourceSet sourceSet : sourceSetContainer) {
            sources.addAll(sourceSet.getAllJava().getFiles());
            // Files of the "test" source set land in both sources and testSources, since every set
            // is first added to sources.
            if (Objects.equals(sourceSet.getName(), "test")) {
              testSources.addAll(sourceSet.getAllJava().getFiles());
            }
            classpath.addAll(sourceSet.getCompileClasspath().getFiles());
          }
        }
      }
      // Android resolution is skipped for modules that also apply a plain Java plugin, even if
      // they expose an "android" property.
      boolean isJavaModule = p.getPlugins().hasPlugin("java-library")
              || p.getPlugins().hasPlugin("java");
      if (p.hasProperty("android") && !isJavaModule) {
        try {
          AndroidProjectResolver resolver = new AndroidProjectResolver(p);
          sources.addAll(resolver.resolveSources());
          classpath.addAll(resolver.resolveClasspath());
        }
        catch (Exception ex) {
          printExampleMessageAndSetTaskException(
              new PelsaTecException("Error when retrieving information about projects", ex)
          );
        }
      }
      // Comma-separated list; relative entries are resolved against the project directory, e.g.
      // "gen/src" in /work/app becomes /work/app/gen/src.
      if (p.hasProperty("pelsaTecAdditionalSources")) {
        String additionalSources = (String) p.property("pelsaTecAdditionalSources");
        if (additionalSources != null) {
          String[] elements = additionalSources.split(",");
          for (String e : elements) {
            String path = e.trim();
            File pathFile = new File(path);
            if (pathFile.isAbsolute()) {
              sources.add(pathFile);
            }
            else {
              pathFile = new File(p.getProjectDir().getAbsolutePath(), path);
              sources.add(pathFile.getAbsoluteFile());
            }
          }
        }
      }

      // Sources whose absolute path lies under the build directory count as generated;
      // Path.startsWith compares whole name elements, so /work/app/build2 does not match
      // /work/app/build.
      Path buildDir = p.getBuildDir().toPath();
      Set<String> generatedSources = sources.stream()
          .map(File::toPath)
          .map(Path::toAbsolutePath)
          .filter(it -> it.startsWith(buildDir))
          .map(Path::toString)
          .collect(Collectors.toSet());
      jsonProject.modules.add(new JsonModule(
          p.getName(),
          p.getProjectDir().getAbsolutePath(),
          sources.stream()
              .map(File::getAbsolutePath)
              .collect(Collectors.toSet()),
          testSources.stream()
              .map(File::getAbsolutePath)
              .collect(Collectors.toSet()),
          classpath.stream()
              .map(File::getAbsolutePath)
              .collect(Collectors.toSet()),
          generatedSources
      ));
    }
    return jsonProject;
  }

  @Override
  @NotNull
  public AnalyzerConfig configFromBuildSystemScript() {
    return getProject().getExtensions().getByType(AnalyzerConfig.class);
  }

  @Override
  @NotNull
  public MavenGradlePluginAnalyzeTaskConverter taskParameterConverter() {
    return new MavenGradlePluginAnalyzeTaskConverter(new GradleTaskParametersProvider(getProject()));
  }

  /**
   * evaluationDependsOnChildren must run before executeTask, because executeTask calls
   * jsonProject, which reads child source sets.
   */
  @TaskAction
  void run() {
    getProject().evaluationDependsOnChildren();
    executeTask();
  }
}
