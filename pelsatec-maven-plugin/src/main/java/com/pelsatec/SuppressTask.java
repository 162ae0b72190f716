/*
 * Gradle task named pvsSuppress that runs the shared suppression logic through executeTask. The
 * static block runs the analyzer configuration field check once, when the class is loaded.
 */
package com.pelsatec;

import org.gradle.api.tasks.TaskAction;
import org.jetbrains.annotations.NotNull;

public class SuppressTask extends PvsGradleTask implements MavenGradlePluginSuppressionTask {
  public final static String TASK_NAME = "pvsSuppress";

  static {
    MavenGradlePluginSuppressionTask.checkAnalyzerConfigContainsFieldsWithNames();
  }

  @Override
  @NotNull
  public String taskName() {
    return TASK_NAME;
  }

  @Override
  @NotNull
  public SuppressionTaskParameterConverter taskParameterConverter() {
    // Each call builds a new converter that reads parameters from the current project.
    return new SuppressionTaskParameterConverter(
        new GradleTaskParametersProvider(getProject())
    );
  }

  @TaskAction
  void run() {
    executeTask();
  }

}
