/*
 * Shared base for the Gradle tasks: it supplies the root folder and plugin type, builds the
 * project description and configuration, runs the analyzer core through PelsaTecInvoker, and turns
 * a non-OK return code or any thrown exception into the task outcome.
 */
package com.pelsatec;

import org.gradle.api.DefaultTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PvsGradleTask extends DefaultTask implements MavenGradlePluginTask {

  @Override
  @NotNull
  public String projectRootFolder() {
    return getProject().getRootDir().getAbsolutePath();
  }

  @Override
  @NotNull
  public PvsJavaPluginConfig.Plugin pluginType() {
    return PvsJavaPluginConfig.Plugin.GRADLE;
  }

  @Override
  @Nullable
  public PelsaTecException taskException(@Nullable PelsaTecException pelsaTecException) {
    // Null means success and passes through; any other exception is wrapped with this task's
    // failure message.
    if (pelsaTecException == null) {
      return null;
    }
    return new PelsaTecException(taskFailedMessage(), pelsaTecException);
  }

  /**
   * Final so subclasses supply data through jsonProject and the config hooks but keep the order:
   * project description, then config, then core init with its launch mode, then the run. Any
   * exception in these steps is wrapped with the task message and reported like a bad return code.
   */
  public final void executeTask() {
    PelsaTecException taskException;
    try {
      JsonProject jsonProject = jsonProject();
      PvsJavaPluginConfig pluginConfig = pvsJavaPluginConfig(
              projectFolderAbsolutePath(), pluginType(),
              configFromProperties(), configFromBuildSystemScript(), globalConfig());
      initJavaAnalyzerCore(pluginConfig.launchMode);
      taskException = executeTaskAndGetException(pluginConfig, jsonProject);
    } catch (Exception ex) {
      taskException = new PelsaTecException(taskFailedMessage(), ex);
    }
    if (taskException != null) {
      printExampleMessageAndSetTaskException(taskException);
    }
  }

  @Override
  @Nullable
  public PelsaTecException executeTaskAndGetException(@NotNull PvsJavaPluginConfig pluginConfig,
                                                       @NotNull JsonProject jsonProject) {
    int javaCoreReturnCode =
            PelsaTecInvoker.runAnalyzerCoreProcess(System.out::println, pluginConfig, jsonProject);
    PelsaTecException taskException;
    if (javaCoreReturnCode != ReturnCodes.OK) {
      taskException = taskException(
              pelsaTecExceptionForRunAnalyzerProcessFromMavenOrGradlePlugins(
                      javaCoreReturnCode, pluginConfig
              ));
    } else {
      taskException = null;
    }
    return taskException;
  }

  protected void printExampleMessageAndSetTaskException(@NotNull PelsaTecException taskException) {
    printExampleMessage();
    // The failure is stored as the task outcome rather than thrown here.
    getState().setOutcome(taskException);
  }
}
