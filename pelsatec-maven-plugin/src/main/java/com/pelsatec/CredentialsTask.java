/*
 * Provides the Gradle task pvsCredentials, which supplies only the Gradle-specific parts of the
 * shared MavenGradlePluginCredentialTask behaviour. Its script config copies nothing but
 * licensePath from the project's AnalyzerConfig extension and always sets activateLicense. Task
 * parameters come from Gradle project properties through a GradleTaskParametersProvider. Gradle
 * calls run, which calls executeTask. The interface's default executeTaskAndGetException is
 * reused, and its result is cast to PelsaTecException.
 */
package com.pelsatec;

import org.gradle.api.tasks.TaskAction;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CredentialsTask extends PvsGradleTask implements MavenGradlePluginCredentialTask {
  public static final String TASK_NAME = "pvsCredentials";

  static {
    MavenGradlePluginCredentialTask.checkAnalyzerConfigContainsFieldsWithNames();
  }

  @Override
  @NotNull
  public AnalyzerConfig configFromBuildSystemScript() {
    AnalyzerConfig config = AnalyzerConfig.blankConfig();

    config.licensePath = getProject().getExtensions().getByType(AnalyzerConfig.class).licensePath;
    /* This task always activates the license. */
    config.activateLicense = true;

    return config;
  }

  @Override
  @NotNull
  public String taskName() {
    return TASK_NAME;
  }

  @Override
  @NotNull
  public MavenGradlePluginCredentialTask.CredentialTaskParameterConverter taskParameterConverter() {
    return new MavenGradlePluginCredentialTask.CredentialTaskParameterConverter(new GradleTaskParametersProvider(getProject()));
  }

  @Override
  @Nullable
  public PelsaTecException executeTaskAndGetException(@NotNull PvsJavaPluginConfig pluginConfig, @NotNull JsonProject jsonProject) {
    return (PelsaTecException) MavenGradlePluginCredentialTask.super.executeTaskAndGetException(pluginConfig, jsonProject);
  }

  @TaskAction
  void run() {
    executeTask();
  }

}
