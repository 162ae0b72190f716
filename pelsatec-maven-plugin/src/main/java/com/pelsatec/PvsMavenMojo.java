/*
 * Base for the Maven goals: binds the Maven session and current project, fixes the plugin type to
 * MAVEN and maps task failures to MojoFailureException. executeTask keeps a fixed order: build the
 * JSON project, merge the three config sources into a PvsJavaPluginConfig, initialize the analyzer
 * core for its launch mode, then run executeTaskAndGetException. Any failure on the way, whether
 * returned or thrown, ends as one MojoFailureException raised after the usage hint is printed.
 */
package com.pelsatec;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PvsMavenMojo extends AbstractMojo implements MavenGradlePluginTask {

    @Parameter(defaultValue = "${session}", readonly = true)
    protected MavenSession session;

    @Parameter(defaultValue = "${project}", readonly = true)
    protected MavenProject currentProject;

    @Override
    @NotNull
    public String projectRootFolder() {
        return currentProject.getBasedir().getAbsolutePath();
    }

    @Override
    @NotNull
    public PvsJavaPluginConfig.Plugin pluginType() {
        return PvsJavaPluginConfig.Plugin.MAVEN;
    }

    @Override
    @Nullable
    public MojoFailureException taskException(@Nullable PelsaTecException pelsaTecException) {
        // Null means success, so callers can return the result directly.
        if (pelsaTecException == null) {
            return null;
        } else {
            return new MojoFailureException(taskFailedMessage(), pelsaTecException);
        }
    }

    public final void executeTask() throws MojoFailureException {
        @Nullable MojoFailureException taskException;

        try {
            JsonProject jsonProject = jsonProject();

            PvsJavaPluginConfig pluginConfig =
                    pvsJavaPluginConfig(
                            projectFolderAbsolutePath(),
                            pluginType(),
                            configFromProperties(),
                            configFromBuildSystemScript(),
                            this.globalConfig());

            // Must follow config building, since the launch mode comes from it, and precede the
            // task body.
            initJavaAnalyzerCore(pluginConfig.launchMode);

            taskException = executeTaskAndGetException(pluginConfig, jsonProject);
        } catch (Throwable throwable) {
            taskException = new MojoFailureException(taskFailedMessage(), throwable);
        }

        if (taskException != null) {
            printExampleMessageAndThrowMojoFailureException(taskException);
        }
    }

    @Override
    @Nullable
    public MojoFailureException executeTaskAndGetException(@NotNull PvsJavaPluginConfig pluginConfig, @NotNull JsonProject jsonProject) {
        // Default task body: runs the analyzer core on the project with System.out::println as the
        // output consumer; any return code other than OK becomes a failure whose message includes
        // the command line.
        int javaCoreReturnCode = PelsaTecInvoker.runAnalyzerCoreProcess(System.out::println, pluginConfig, jsonProject);

        MojoFailureException taskException;

        if (javaCoreReturnCode != ReturnCodes.OK) {
            taskException = taskException(pelsaTecExceptionForRunAnalyzerProcessFromMavenOrGradlePlugins(javaCoreReturnCode, pluginConfig));
        } else {
            taskException = null;
        }

        return taskException;
    }

    protected void printExampleMessageAndThrowMojoFailureException(@NotNull MojoFailureException mojoFailureException) throws MojoFailureException {
        // The hint is printed before throwing, so it appears ahead of Maven's error report.
        printExampleMessage();

        throw mojoFailureException;
    }

}
