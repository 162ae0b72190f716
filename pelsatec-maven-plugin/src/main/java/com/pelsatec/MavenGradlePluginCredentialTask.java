/*
 * Implements the credential task shared by the Maven and Gradle plugins. It declares the parameter
 * names the task accepts and reads them through a converter limited to those names. It then checks
 * the merged credentials by running the analyzer core's license check in a separate process. When
 * the check passes, the user name and license key are saved with LicenseWriter; otherwise a
 * PelsaTecException goes to taskException, which each build tool turns into its own failure type.
 */
package com.pelsatec;

import com.pelsatec.util.license.LicenseWriter;

import java.util.Arrays;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface MavenGradlePluginCredentialTask extends MavenGradlePluginTask {

    @SuppressWarnings("unused")
    String username_TASK_PARAMETER_NAME = "username";
    @SuppressWarnings("unused")
    String SERIAL_TASK_PARAMETER_NAME = "serialNumber";

    String userName_TASK_PARAMETER_NAME = "userName";
    String LICENSE_KEY_TASK_PARAMETER_NAME = "licenseKey";

    /**
     * Both spellings of the user name are listed, so either "username" or "userName" is accepted;
     * each entry must match a non-static AnalyzerConfig field.
     */
    String[] taskParametersNames = new String[] {
            username_TASK_PARAMETER_NAME, userName_TASK_PARAMETER_NAME,
            SERIAL_TASK_PARAMETER_NAME, LICENSE_KEY_TASK_PARAMETER_NAME};

    /**
     * Checks that all task parameters correspond to {@link AnalyzerConfig} fields.
     */
    static void checkAnalyzerConfigContainsFieldsWithNames() {
        for (String fieldName : taskParametersNames) {
            // One missing name throws instead of being skipped, so renaming an AnalyzerConfig
            // field without updating these constants stops PvsCredentialsMojo from loading.
            if (!TaskParameterConverter.analyzerConfigNonStaticFieldsNames.contains(fieldName)) {
                throw new PelsaTecException("Class " + AnalyzerConfig.class.getSimpleName() + " does not contain a field named " + fieldName);
            }
        }
    }

    class CredentialTaskParameterConverter extends TaskParameterConverter {

        public CredentialTaskParameterConverter(@NotNull TaskParametersProvider taskParametersProvider) {
            super(taskParametersProvider);
        }

        @Override
        @NotNull
        protected Set<String> getTaskParametersNames() {
            // The prefixed forms are what get looked up in the build tool's properties, the same
            // forms commandExampleMessage prints.
            return addPrefixToTaskParametersNames(Arrays.stream(taskParametersNames));
        }

        @Override
        @NotNull
        protected Class<?> getParameterValueType(@NotNull String taskParameterName) {
            // taskParameterName is a String, so every parameter is typed as String.class and read
            // as text.
            return taskParameterName.getClass();
        }

    }

    @Override
    @NotNull
    default String commandExampleMessage() {
        String pluginTaskParameterStartFlag = pluginTaskParameterStartFlag();
        String doubleQuotes = "\"";

        // Under Maven this reads: Usage: pvsCredentials "-D<prefixed userName>=USERNAME"
        // "-D<prefixed licenseKey>=KEY", with -P instead of -D under Gradle.
        return  "Invalid command format. Usage: " + taskName() + " " +
                doubleQuotes + pluginTaskParameterStartFlag + TaskParameterConverter.addPrefix(MavenGradlePluginCredentialTask.userName_TASK_PARAMETER_NAME) + "=USERNAME" + doubleQuotes + " " +
                doubleQuotes + pluginTaskParameterStartFlag + TaskParameterConverter.addPrefix(MavenGradlePluginCredentialTask.LICENSE_KEY_TASK_PARAMETER_NAME) + "=KEY" + doubleQuotes;
    }

    @Override
    default Exception executeTaskAndGetException(@NotNull PvsJavaPluginConfig pluginConfig, @NotNull JsonProject jsonProject) {
        @NotNull String incorrectRegistrationInfoMessage = "Incorrect registration info.";
        PelsaTecException pelsaTecException = null;

        if (!Utils.allCredentialsPresent(pluginConfig, System.out::println)) {
            return taskException(new PelsaTecException("Either username or serial number is empty"));
        }

        try {
            PelsaTecInvoker.CheckLicenseInfoFromSeparateProcess checkLicenseInfo = PelsaTecInvoker.checkLicenseFromPelsaTecJar(pluginConfig);

            if (checkLicenseInfo.exitCode == ReturnCodes.OK) {
                if (checkLicenseInfo.valid) {
                    if (checkLicenseInfo.isTimedOut) {
                        System.out.println("Your license is expired");
                    } else {
                        System.out.println("Valid " + checkLicenseInfo.licenseType);

                        // Example: 30 days left prints the warning, 31 does not.
                        if (checkLicenseInfo.daysLeft < 31L) {
                            System.out.printf("Your license will expire in %s days%n", checkLicenseInfo.daysLeft);
                        }
                    }
                } else {
                    System.out.println(incorrectRegistrationInfoMessage);

                    pelsaTecException = new PelsaTecException(incorrectRegistrationInfoMessage);
                }
            } else {
                // A non-OK exit code means the license fields are not usable, so the captured
                // process output is echoed before the failure is built.
                for (String processStdoutLine : checkLicenseInfo.processStdoutLines) {
                    System.out.println(processStdoutLine);
                }

                pelsaTecException = pelsaTecExceptionForRunAnalyzerProcessFromMavenOrGradlePlugins(checkLicenseInfo.exitCode, pluginConfig);
            }

            // Reached with no exception when the exit code is OK and the license is valid,
            // including the expired branch, which prints a notice but sets no exception.
            if (pelsaTecException == null) {
                LicenseWriter licenseWriter = LicenseWriter.forConfig(pluginConfig);
                licenseWriter.write(pluginConfig.getUserName(), pluginConfig.getLicenseKey());
            }
        } catch (PelsaTecConfigException e) {
            throw e;
        } catch(Exception e) {
            System.out.println(incorrectRegistrationInfoMessage);

            pelsaTecException = new PelsaTecException(incorrectRegistrationInfoMessage, e);
        }

        // Null here is passed on to taskException to report success.
        return taskException(pelsaTecException);
    }

}
