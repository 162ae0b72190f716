/*
 * Maven goal that checks and stores license credentials through MavenGradlePluginCredentialTask,
 * reusing PvsMavenMojo's executeTask flow. Its build-script config carries only the license path
 * and activateLicense, so other <analyzer> settings in the POM are ignored here.
 */
package com.pelsatec;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Mojo(name = PvsCredentialsMojo.TASK_NAME, aggregator = true, inheritByDefault = false)
public class PvsCredentialsMojo extends PvsMavenMojo implements MavenGradlePluginCredentialTask {

    public static final String TASK_NAME = "pvsCredentials";

    static {
        // Runs once at class load; a parameter name without a matching AnalyzerConfig field makes
        // loading the mojo fail.
        MavenGradlePluginCredentialTask.checkAnalyzerConfigContainsFieldsWithNames();
    }

    @Parameter
    private final AnalyzerConfig analyzer = AnalyzerConfig.blankConfig();

    @Override
    @NotNull
    public AnalyzerConfig configFromBuildSystemScript() {
        AnalyzerConfig config = AnalyzerConfig.blankConfig();

        config.licensePath = analyzer.licensePath;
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
        return new MavenGradlePluginCredentialTask.CredentialTaskParameterConverter(new MavenTaskParametersProvider(this.session.getRequest().getUserProperties()));
    }

    @Override
    @Nullable
    public MojoFailureException executeTaskAndGetException(@NotNull PvsJavaPluginConfig pluginConfig, @NotNull JsonProject jsonProject) {
        // PvsMavenMojo's analyzer-running method would otherwise take precedence over the
        // interface default, so the credential logic is picked explicitly; the cast holds because
        // that default ends in taskException, which PvsMavenMojo implements to return a
        // MojoFailureException or null.
        return (MojoFailureException) MavenGradlePluginCredentialTask.super.executeTaskAndGetException(pluginConfig, jsonProject);
    }

    @Override
    public void execute() throws MojoFailureException {
        // Unlike pvsAnalyze, there is no execution-root check.
        executeTask();
    }

}
