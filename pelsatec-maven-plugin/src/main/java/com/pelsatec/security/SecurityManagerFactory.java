/*
 * Builds PelsaTecSecurityManager instances that share one fixed list of allowed package prefixes.
 * One method limits file writes to the given project path, and the other uses the working
 * directory's absolute path and returns the unit-test subclass.
 */
package com.pelsatec.security;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@Deprecated
public class SecurityManagerFactory {
    /**
     * List of the allowed packages that may be allowed to execute dangerous actions during their static initialization.
     */
    @NotNull
    private static final List<List<String>> allowedPackages;

    static {
        // Each inner list is a package prefix split into dot segments. For example,
        // ["org","apache"] matches org.apache.maven but not org.apachex, because the manager
        // compares whole segments.
        allowedPackages = Arrays.asList(
                Arrays.asList("spoon"),
                Arrays.asList("java"),
                Arrays.asList("sun"),
                Arrays.asList("jdk", "internal"),
                Arrays.asList("org", "reflections"),
                Arrays.asList("org", "eclipse"),
                Arrays.asList("org", "apache"),
                Arrays.asList("com", "pelsatec"),
                Arrays.asList("net", "bytebuddy")
        );
    }


    public static PelsaTecSecurityManager createSecurityManager(@NotNull String configProjectPath){
        return new PelsaTecSecurityManager(configProjectPath, allowedPackages);
    }
    public static PelsaTecSecurityManager createUnitTestSecurityManager(){
        File directory = new File("./");
        return new UnitTestSecurityManager(directory.getAbsolutePath(),allowedPackages);
    }
}
