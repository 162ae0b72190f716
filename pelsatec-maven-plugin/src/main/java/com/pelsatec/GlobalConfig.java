/*
 * Holds global settings whose fields are bound by SerializedName to the JSON keys in the constants
 * declared just above each one. Every field starts as null, so a key absent from the JSON leaves
 * its field null and callers can tell an unset option from an explicit value.
 */
package com.pelsatec;

import com.google.gson.annotations.SerializedName;
import com.pelsatec.config.JavaConfig;

import java.util.List;

public class GlobalConfig implements JavaConfig {

    public static final String THREADS_JSON_NAME = "threads";

    @SerializedName(THREADS_JSON_NAME)
    public Integer threadsNum = null;

    public static final String VERBOSE_JSON_NAME = "verbose";

    @SerializedName(VERBOSE_JSON_NAME)
    public Boolean verbose = null;

    public static final String USE_OFFLINE_DOCUMENTATION = "useOfflineDocumentation";

    @SerializedName(USE_OFFLINE_DOCUMENTATION)
    public Boolean useOfflineDocumentation = null;

    public static final String TIMEOUT_JSON_NAME = "timeout";

    @SerializedName(TIMEOUT_JSON_NAME)
    public Integer timeout = null;

    public static final String JAVA_JSON_NAME = "java";

    @SerializedName(JAVA_JSON_NAME)
    public String javaPath = null;

    public static final String JVM_ARGUMENTS_JSON_NAME = "jvm-arguments";

    @SerializedName(JVM_ARGUMENTS_JSON_NAME)
    public List<String> jvmArguments = null;
}
