/*
 * Analyzer configuration for one build tool plugin run: it copies every non-static field from a
 * merged AnalyzerConfig, then sets the launch mode from the plugin type and records the project
 * path. The overrides narrow the return types of normalize, normalizeAndReadLicenseFile and copy
 * to this class, and locate the analyzer core jar, failing when it is absent.
 */
package com.pelsatec;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.SAXException;

public class PvsJavaPluginConfig extends AnalyzerConfig {

    public enum Plugin {
        GRADLE,
        MAVEN,
        IDEA
    }

    /**
     * Used only by copy; the launch mode and project path arrive as copied fields instead of being
     * set.
     */
    private PvsJavaPluginConfig(@NotNull AnalyzerConfig other) {
        fillNonStaticFieldsFrom(other);
    }

    public PvsJavaPluginConfig(@NotNull AnalyzerConfig other, @NotNull Plugin plugin, @NotNull String projectPath) {
        fillNonStaticFieldsFrom(other);

        // Each Plugin value maps to the LaunchMode of the same name.
        switch (plugin) {
            case GRADLE:
                launchMode = LaunchMode.GRADLE;
                break;
            case MAVEN:
                launchMode = LaunchMode.MAVEN;
                break;
            case IDEA:
                launchMode = LaunchMode.IDEA;
                break;
        }

        this.projectPath = projectPath;
    }

    @Override
    @NotNull
    public PvsJavaPluginConfig normalize() throws PelsaTecException {
        return (PvsJavaPluginConfig) super.normalize();
    }

    @Override
    @NotNull
    public PvsJavaPluginConfig normalizeAndReadLicenseFile() throws PelsaTecException, IOException, ParserConfigurationException, SAXException {
        return (PvsJavaPluginConfig) super.normalizeAndReadLicenseFile();
    }

    @Override
    @NotNull
    protected File getJavaCoreExecutableJar() throws PelsaTecException {
        File pelsaTecJar = new File(PVS_JAVA_ANALYZER_CORE_EXECUTABLE);

        // Checked up front so a missing core jar is reported with its absolute path.
        if (!pelsaTecJar.exists()) {
            throw new PelsaTecException(pelsaTecJar.getAbsolutePath() + " doesn't exist");
        }

        return pelsaTecJar;
    }

    @Override
    @NotNull
    public PvsJavaPluginConfig copy() {
        return new PvsJavaPluginConfig(this);
    }

}
