/*
 * Loosens the parent manager for tests: permission checks refuse only writes to system properties,
 * and creating a class loader is never refused. Other checks keep the parent's behaviour.
 */
package com.pelsatec.security;

import java.security.Permission;
import java.util.List;
import java.util.PropertyPermission;

import org.jetbrains.annotations.NotNull;

@Deprecated
public class UnitTestSecurityManager extends PelsaTecSecurityManager {
    public UnitTestSecurityManager(@NotNull final String configProjectPath, @NotNull final List<List<String>> allowedPackages) {
        super(configProjectPath, allowedPackages);
    }

    @Override
    public void checkPermission(final Permission permission) {
        // Unlike the parent, this skips the allowed-package shortcut and the setSecurityManager
        // check.
        if(permission instanceof PropertyPermission) {
            checkWriteToSystemProperties((PropertyPermission) permission);
        }
    }

    @Override
    public void checkCreateClassLoader() {
    }


}
