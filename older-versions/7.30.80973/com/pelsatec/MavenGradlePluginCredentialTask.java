/*
 * Defines the plugin task that checks the user's name and license key and reports the license
 * state. Its parameter names must be AnalyzerConfig fields, which
 * checkAnalyzerConfigContainsFieldsWithNames verifies. CredentialTaskParameterConverter exposes
 * those names with their prefix and treats every value as a String. executeTaskAndGetException
 * runs the license check in a separate process, prints the outcome, saves the plugin config, and
 * hands any error to taskException.
 */
package com.pelsatec;

import java.util.Arrays;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface MavenGradlePluginCredentialTask extends MavenGradlePluginTask {

    /**
     * Both spellings, username and userName, are accepted as parameters, but the usage message
     * shows only userName.
     */
    String username_TASK_PARAMETER_NAME = "username";
    String SERIAL_TASK_PARAMETER_NAME = "serialNumber";
    String userName_TASK_PARAMETER_NAME = "userName";
    String LICENSE_KEY_TASK_PARAMETER_NAME = "licenseKey";

    /**
     * Every name here must be a non-static AnalyzerConfig field, and the converter builds its
     * parameter set from this array.
     */
    String[] taskParametersNames = new String[]{username_TASK_PARAMETER_NAME,
            userName_TASK_PARAMETER_NAME,
            SERIAL_TASK_PARAMETER_NAME,
            LICENSE_KEY_TASK_PARAMETER_NAME};

    /**
     * Throws on the first listed name that is not among AnalyzerConfig's non-static field names.
     */
    static void checkAnalyzerConfigContainsFieldsWithNames() {
        for (String fieldName : taskParametersNames) {
            if (!TaskParameterConverter.analyzerConfigNonStaticFieldsNames.contains(fieldName)) {
                throw new PelsaTecException("Class AnalyzerConfig does not contain a field named " + fieldName);
            }
        }
    }

    @Override
    @NotNull
    default String commandExampleMessage() {
        String pluginTaskParameterStartFlag = pluginTaskParameterStartFlag();
        @SuppressWarnings("unused")
        String doubleQuotes = "\"";
        // With task name T and start flag F, this gives T "F<p>userName=USERNAME"
        // "F<p>licenseKey=KEY", where <p> is whatever addPrefix prepends.
        return "Invalid command format. Usage: " +
                taskName() + " \"" +
                pluginTaskParameterStartFlag + TaskParameterConverter.addPrefix(userName_TASK_PARAMETER_NAME) +
                "=USERNAME\" \"" +
                pluginTaskParameterStartFlag + TaskParameterConverter.addPrefix(LICENSE_KEY_TASK_PARAMETER_NAME) +
                "=KEY\"";
    }

    class CredentialTaskParameterConverter extends TaskParameterConverter {
        public CredentialTaskParameterConverter(@NotNull TaskParametersProvider taskParametersProvider) {
            super(taskParametersProvider);
        }

        @Override
        @NotNull
        protected Set<String> getTaskParametersNames() {
            // Each name gets the prefix, so lookups against this set must use prefixed names.
            return addPrefixToTaskParametersNames(Arrays.stream(taskParametersNames));
        }

        @Override
        @NotNull
        protected Class<?> getParameterValueType(@NotNull String taskParameterName) {
            // because all parameter types are string
            return taskParameterName.getClass();
        }
    }

    @Override
    default Exception executeTaskAndGetException(@NotNull PvsJavaPluginConfig pluginConfig,
                                                 @NotNull JsonProject jsonProject) {

        final String incorrectRegistrationInfoMessage = "Incorrect registration info.";
        PelsaTecException pelsaTecException = null;

        try {
            PelsaTecInvoker.CheckLicenseInfoFromSeparateProcess checkLicenseInfo =
                    PelsaTecInvoker.checkLicenseFromPelsaTecJar(pluginConfig);

            // A nonzero exit code means the check process itself failed; its output is echoed so
            // the user can see why.
            if (checkLicenseInfo.exitCode != 0) {
                for (String processStdoutLine : checkLicenseInfo.processStdoutLines) {
                    System.out.println(processStdoutLine);
                }
                pelsaTecException =
                        pelsaTecExceptionForRunAnalyzerProcessFromMavenOrGradlePlugins(checkLicenseInfo.exitCode,
                                pluginConfig);
            } else if (checkLicenseInfo.valid) {
                // A valid license that has timed out is expired; this prints a notice but records
                // no error.
                if (checkLicenseInfo.isTimedOut) {
                    System.out.println("Your license is expired");
                } else {
                    System.out.println("Valid " + checkLicenseInfo.licenseType);
                    // Fewer than 30 days left adds a warning; for example, daysLeft 12 prints
                    // "Your license will expire in 12 days".
                    if (checkLicenseInfo.daysLeft < 30) {
                        System.out.printf("Your license will expire in %s days%n", checkLicenseInfo.daysLeft);
                    }
                }
            } else {
                System.out.println(incorrectRegistrationInfoMessage);
                pelsaTecException = new PelsaTecException(incorrectRegistrationInfoMessage);
            }

            // The config is saved after each of the three branches, including the failed and
            // invalid ones; only an exception thrown earlier skips the save.
            pluginConfig.saveToStandardPath();
        } catch (Exception exception) {
            System.out.println(incorrectRegistrationInfoMessage);
            // Any exception, including one from saving, gets the same message as an invalid
            // license, with the cause kept.
            pelsaTecException = new PelsaTecException(incorrectRegistrationInfoMessage, exception);
        }

        // pelsaTecException stays null when the license check succeeds.
        return taskException(pelsaTecException);
    }
}
