/*
 * Tests the converters that turn Maven properties into an AnalyzerConfig for the analyze,
 * suppression and credentials tasks. Each test builds a MavenTaskParametersProvider from
 * name/value pairs, runs a converter's convert() and checks which fields got typed values and
 * which stayed null. The suppression and credentials tests first run each task's
 * checkAnalyzerConfigContainsFieldsWithNames. They then check that only the parameters those tasks
 * take are mapped.
 */
package com.pelsatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class TaskParameterConverterTest {

    /**
     * Arguments pair up as name, value, name, value. With an odd count, the last name reads past
     * the array and throws ArrayIndexOutOfBoundsException.
     */
    private static MavenTaskParametersProvider parameters(String... namesAndValues) {
        Properties properties = new Properties();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            properties.setProperty(namesAndValues[i], namesAndValues[i + 1]);
        }
        return new MavenTaskParametersProvider(properties);
    }

    @Test
    void analyzeParametersAreTypedByTheCoreOptions() {
        // "ga, owasp" becomes two WarningGroup values despite the space, and "a,b," drops its
        // trailing empty item. An empty incremental counts as true, while "false" for verbose
        // leaves it null. "pelsaTec.unknown" is ignored, and "timeout" without the pelsaTec.
        // prefix is not read.
        AnalyzerConfig config = new MavenGradlePluginAnalyzeTaskConverter(parameters(
                "pelsaTec.threadsNum", "3",
                "pelsaTec.analysisMode", "ga, owasp",
                "pelsaTec.excludePackages", "a,b,",
                "pelsaTec.jvmArguments", "-Xmx1g,-Xss8m",
                "pelsaTec.failOnWarnings", "true",
                "pelsaTec.incremental", "",
                "pelsaTec.verbose", "false",
                "pelsaTec.licenseKey", "K",
                "pelsaTec.unknown", "x",
                "timeout", "5")).convert();

        assertEquals(3, config.threadsNum);
        assertEquals(new HashSet<>(Arrays.asList(WarningGroup.GA, WarningGroup.OWASP)), config.analysisMode);
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), config.excludePackages);
        assertEquals(Arrays.asList("-Xmx1g", "-Xss8m"), config.jvmArguments);
        assertEquals(true, config.failOnWarnings);
        assertEquals(true, config.incremental);
        assertNull(config.verbose);
        assertEquals("K", config.getLicenseKey());
        assertNull(config.timeout);
        assertNull(config.outputType);
    }

    @Test
    void suppressParametersMapToTheConversionFields() {
        // Runs the task's own field-name check before its converter is used.
        MavenGradlePluginSuppressionTask.checkAnalyzerConfigContainsFieldsWithNames();

        AnalyzerConfig config = new MavenGradlePluginSuppressionTask.SuppressionTaskParameterConverter(parameters(
                "pelsaTec.report", "report.json",
                "pelsaTec.output", "suppress.json",
                "pelsaTec.threadsNum", "3")).convert();

        // report and output land in srcConvert and dstConvert, and the converter sets convert
        // itself. threadsNum, which the analyze converter accepts, is not taken here.
        assertEquals("report.json", config.srcConvert);
        assertEquals("suppress.json", config.dstConvert);
        assertEquals(AnalyzerConfig.CONVERT_TO_SUPPRESS_FILE_COMMAND_LINE_ARGUMENT_VALUE, config.convert);
        assertNull(config.threadsNum);

        // Even with no parameters at all, convert is filled in as "toSuppress" while srcConvert
        // stays null.
        AnalyzerConfig withoutParameters = new MavenGradlePluginSuppressionTask.SuppressionTaskParameterConverter(parameters()).convert();
        assertEquals("toSuppress", withoutParameters.convert);
        assertNull(withoutParameters.srcConvert);
    }

    @Test
    void credentialsParametersTakeBothNamings() {
        MavenGradlePluginCredentialTask.checkAnalyzerConfigContainsFieldsWithNames();

        AnalyzerConfig current = new MavenGradlePluginCredentialTask.CredentialTaskParameterConverter(parameters(
                "pelsaTec.userName", "U", "pelsaTec.licenseKey", "K", "pelsaTec.licensePath", "x.lic")).convert();
        // The legacy names pelsaTec.username and pelsaTec.serialNumber fill the same fields as
        // userName and licenseKey.
        AnalyzerConfig legacy = new MavenGradlePluginCredentialTask.CredentialTaskParameterConverter(parameters(
                "pelsaTec.username", "u", "pelsaTec.serialNumber", "k")).convert();

        assertEquals("U", current.getUserName());
        assertEquals("K", current.getLicenseKey());
        // The credentials converter ignores licensePath even when it is given.
        assertNull(current.licensePath);
        assertEquals("u", legacy.getUserName());
        assertEquals("k", legacy.getLicenseKey());
    }
}
