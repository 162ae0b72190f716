/*
 * Maven goal pvsSuppress, run once for the whole build because it is an aggregator and is not
 * inherited by child modules. The task logic comes from the shared suppression interface; this
 * class supplies the goal name and a parameter converter fed from the session.
 */
package com.pelsatec;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.jetbrains.annotations.NotNull;

/**
 * Maven goal that runs the suppression task.
 */
@Mojo(name = PvsSuppressMojo.TASK_NAME, aggregator = true, inheritByDefault = false)
public class PvsSuppressMojo
  extends PvsMavenMojo
  implements MavenGradlePluginSuppressionTask
{
  public static final String TASK_NAME = "pvsSuppress";

  static {
    // Runs once when the class is loaded, before any instance executes.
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
    // User properties are the values given with -D on the Maven command line.
    return new SuppressionTaskParameterConverter(new MavenTaskParametersProvider(session.getRequest().getUserProperties()));
  }

  @Override
  public void execute() throws MojoFailureException {
    executeTask();
  }
}
