/*
 * Gradle plugin entry point. It registers a "pelsatec" configuration extension, puts a prefixed
 * licensePath key with a null value into the project's properties map, and creates the analyze,
 * credentials and suppress tasks from the name-to-class map. The analyze task is created only
 * after the project is evaluated, and its configuration makes this project's evaluation depend on
 * its children; the other tasks are created at once.
 */
package com.pelsatec;

import java.util.HashMap;
import java.util.Map;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.jetbrains.annotations.NotNull;

public class PelsaTecGradlePlugin implements Plugin<Project> {
  private static final String PLUGIN_CONFIG_CLOSURE_NAME = "pelsatec";

  public Map<String, Class<? extends PvsGradleTask>> getTaskNameToClass() {
    final Map<String, Class<? extends PvsGradleTask>> result = new HashMap<>();
    result.put(AnalyzeTask.TASK_NAME, AnalyzeTask.class);
    result.put(CredentialsTask.TASK_NAME, CredentialsTask.class);
    result.put(SuppressTask.TASK_NAME, SuppressTask.class);

    return result;
  }

  @Override
  public void apply(@NotNull Project project) {
    //Create extension named "pelsatec" backed by the AnalyzerConfig class
    project.getExtensions().create(PLUGIN_CONFIG_CLOSURE_NAME, AnalyzerConfig.class);
    //Introduce license path property in project
    project.getProperties().put(TaskParameterConverter.addPrefix("licensePath"), null);

    for (Map.Entry<String, Class<? extends PvsGradleTask>> taskNameToClass : getTaskNameToClass().entrySet()) {
      final String taskName = taskNameToClass.getKey();
      final Class<? extends PvsGradleTask> taskClass = taskNameToClass.getValue();

      // isAssignableFrom also sends any subclass of AnalyzeTask down the deferred path.
      if (AnalyzeTask.class.isAssignableFrom(taskClass)) {
        project.afterEvaluate(proj -> {
          project.getTasks().create(taskName, taskClass,
              createdTask -> project.evaluationDependsOnChildren()
          );
        });
      } else {
        project.getTasks().create(taskName, taskClass);
      }
    }
  }
}
