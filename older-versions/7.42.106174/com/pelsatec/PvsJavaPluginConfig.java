/*
 * Analyzer configuration for the build-tool and IDE integrations. It copies another
 * AnalyzerConfig's fields, records which integration launched it and the project path, and narrows
 * the return types of the normalize and copy methods so callers keep this subtype. The core
 * analyzer jar must already exist on disk.
 */
package com.pelsatec;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.SAXException;

public class PvsJavaPluginConfig extends AnalyzerConfig {
    public enum Plugin {GRADLE, MAVEN, IDEA}

    /**
     * Used by copy; it only copies fields and sets no launch mode or project path afterwards.
     */
    private PvsJavaPluginConfig(@NotNull AnalyzerConfig other) {
        fillNonStaticFieldsFrom(other);
    }

    public PvsJavaPluginConfig(@NotNull AnalyzerConfig other,
                               @NotNull Plugin plugin, @NotNull String projectPath) {
        fillNonStaticFieldsFrom(other);
        // Each Plugin value maps to the LaunchMode of the same name.
        switch (plugin) {
            case GRADLE:
                this.launchMode = LaunchMode.GRADLE;
                break;
            case MAVEN:
                this.launchMode = LaunchMode.MAVEN;
                break;
            case IDEA:
                this.launchMode = LaunchMode.IDEA;
                break;
        }
        this.projectPath = projectPath;
    }

    @NotNull
    @Override
    public PvsJavaPluginConfig normalize() throws PelsaTecException {
        // The cast holds only if super.normalize returns a PvsJavaPluginConfig; any other type
        // throws ClassCastException.
        return (PvsJavaPluginConfig)super.normalize();
    }

    @NotNull
    @Override
    public PvsJavaPluginConfig normalizeAndReadLicenseFile()
            throws PelsaTecException, IOException, ParserConfigurationException, SAXException {
        return (PvsJavaPluginConfig)super.normalizeAndReadLicenseFile();
    }

    @NotNull
    @Override
    protected File getJavaCoreExecutableJar() throws PelsaTecException {
        // The path comes from a constant as is, so a relative value resolves against the working
        // directory.
        File pelsaTecJar = new File(PVS_JAVA_ANALYZER_CORE_EXECUTABLE);
        if (!pelsaTecJar.exists()) {
            throw new PelsaTecException(pelsaTecJar.getAbsolutePath() + " doesn't exist");
        }
        return pelsaTecJar;
    }

    @NotNull
    @Override
    public PvsJavaPluginConfig copy() {
        return new PvsJavaPluginConfig(this);
    }
}
