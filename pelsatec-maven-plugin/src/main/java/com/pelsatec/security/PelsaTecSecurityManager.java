package com.pelsatec.security;

import com.pelsatec.AnalyzerConfig;
import com.pelsatec.Utils;

import java.io.File;
import java.io.IOException;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.PropertyPermission;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This {@link java.lang.SecurityManager} restricts dangerous actions of code that is executed while building the model.<br>
 * Such measures include such security enhancements as: control of process shutdown, writing to system properties and execution of arbitrary commands.
 */
@Deprecated
public class PelsaTecSecurityManager extends SecurityManager {
    /**
     * Path to the project directory.
     */
    protected final String configProjectPath;
    /**
     * List of the allowed packages that may be allowed to execute dangerous actions during their static initialization.
     */
    protected final List<List<String>> allowedPackages;
    private static final Logger logger = LoggerFactory.getLogger(PelsaTecSecurityManager.class);

    /**
     * Creates a new {@link PelsaTecSecurityManager} object with a specified builder configuration.
     * @param configProjectPath path to the project directory.
     * @param allowedPackages list of the allowed packages that may be allowed to execute dangerous actions  during their static initialization.
     */
    public PelsaTecSecurityManager(@NotNull final String configProjectPath, @NotNull final List<List<String>> allowedPackages) {
        super();
        this.configProjectPath = configProjectPath;
        this.allowedPackages = allowedPackages;
    }

    @Override
    public void checkExit(final int status) {
    	// Exit is refused even for allowed packages, after the default check runs.
    	logAndThrowSecurityException("There was a try to shutdown the JVM while building the model.", () -> super.checkExit(status));
    }

    @Override
    public void checkPermission(final Permission permission) {
        // Allowed callers skip every check below, including the default policy.
        if (isExecutionAllowed()) {
            return;
        }
        // Changing the security manager is refused for callers outside the allowed packages.
        if (permission.getName().equals("setSecurityManager")) {
        	logAndThrowSecurityException("There was a try to change SecurityManager while building the model.", () -> super.checkPermission(permission));
        }
        // Only property writes are refused. Every other permission passes without the default
        // check.
        if(permission instanceof PropertyPermission) {
            checkWriteToSystemProperties((PropertyPermission) permission);
        }
    }

    @Override
    public void checkConnect(final String host, final int port) {
        if (isExecutionAllowed()) {
            return;
        }
        logAndThrowSecurityException("There was a try to open a socket connection while building the model.", () -> super.checkConnect(host, port));
    }

    @Override
    public void checkListen(final int port) {
        if (isExecutionAllowed()) {
            return;
        }
        logAndThrowSecurityException("There was a try to wait for a connection request while building the model.", () -> super.checkListen(port));
    }

    @Override
    public void checkAccept(final String host, final int port) {
        if (isExecutionAllowed()) {
            return;
        }
        logAndThrowSecurityException("There was a try to accept a socket connection a host while building the model", () -> super.checkAccept(host, port));
    }

    @Override
    public void checkExec(final String cmd) {
        if (isExecutionAllowed()) {
            return;
        }
        logAndThrowSecurityException("There was a try to execute a command while building the model.", () -> super.checkExec(cmd));
    }

    @Override
    public void checkCreateClassLoader() {
        if (isExecutionAllowed()) {
            return;
        }
        logAndThrowSecurityException("There was a try to create a new class loader while building the model.", () -> super.checkCreateClassLoader());
    }

    @Override
    public void checkLink(final String lib) {
        if (isExecutionAllowed()) {
            return;
        }
        logAndThrowSecurityException("There was a try to dynamically link a library", () -> super.checkLink(lib));
    }

    @Override
    public void checkRead(final String file) {
        super.checkRead(file);
    }

    @Override
    public void checkWrite(final String file) {
        if (isExecutionAllowed()) {
            return;
        }
        // The canonical path resolves '..' and symbolic links before the prefix test, so only
        // files under the project's settings folder can be written. A path that cannot be resolved
        // is refused.
        File fileObj = new File(file);
        try {
            if (!fileObj.getCanonicalPath().startsWith(Utils.joinPath(configProjectPath, AnalyzerConfig.PVS_JAVA_PROJECT_SETTINGS_FOLDER))) {
            	logAndThrowSecurityException(String.format("There was a try to write to a file outside of the project directory while building the model: %s", file), () -> super.checkWrite(file));
            }
        } catch (IOException exception) {
            logAndThrowSecurityException(String.format("There was a try to write to a file whose path could not be resolved while building the model: %s", file), () -> super.checkWrite(file));
        }
    }

    @Override
    public void checkPackageAccess(final String pkg) {
        // Only java.lang.reflect is restricted. Other packages return without the default check.
        if (!pkg.equals("java.lang.reflect")) {
            return;
        }
        if (isExecutionAllowed()) {
            return;
        }
        logAndThrowSecurityException("A call to Java Reflection occuered while building the model.", () -> super.checkPackageAccess(pkg));
    }

    
    /**
     * Runs the default check and then throws a SecurityException in any case, logging it.
     * @param message message of the exception thrown when the default check passes.
     * @param defaultCheck delegate of a super method that has called this security measure in the first place.
     */
    protected void logAndThrowSecurityException(String message, Runnable defaultCheck) {
    	// Always throws. A denial by the default check propagates as it is; otherwise a
    	// PelsaTecSecurityException with the message is thrown. Any SecurityException is logged
    	// before it leaves.
    	try {
    		defaultCheck.run();
    		throw new PelsaTecSecurityException(message);
    	}
        catch (SecurityException exception) {
        	logger.warn("Parts of <clinit> execution have been suppressed. This might affect the model.", exception);
        	throw exception;
        }
    }

    /**
     * Writing to system properties security measure. Throws a SecurityException on write access.
     * @param permission {@link PropertyPermission} object that is being checked.
     */
    protected void checkWriteToSystemProperties(PropertyPermission permission) {
        // Matches any action list that contains write, e.g. "read,write".
        if (permission.getActions().contains("write")) {
        	logAndThrowSecurityException("There was a try to write to system properties.", () -> super.checkPermission(permission));
        }
    }

    /**
     * Checks if the execution should be allowed by analysing if every class in the current call stack belongs to one of the allowed packages.
     * @return result of the check described above.
     */
    protected boolean isExecutionAllowed() {
        // getClassContext includes this class and every caller, so an allowed entry must also
        // cover this class's own package, or nothing is ever allowed.
        return Arrays.stream(getClassContext()).allMatch(clazz -> {
            String packageName = clazz.getPackage().getName();
            String[] separatedPackageName = packageName.split("\\.");
            return allowedPackages.stream().anyMatch(allowedPackageNameSeparated -> {
                // Prefix match by dotted segments: the entry [org, gradle] matches org.gradle.api
                // but not org.gradleware. An empty entry matches every package.
                if (separatedPackageName.length < allowedPackageNameSeparated.size()) {
                    return false;
                }
                return IntStream.range(0, allowedPackageNameSeparated.size()).allMatch(index -> allowedPackageNameSeparated.get(index).equals(separatedPackageName[index]));
            });
        });
    }
}
