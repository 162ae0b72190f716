/*
 * Picks the writer that stores license credentials and makes sure the target file's parent
 * directory exists before anything is written. forConfig chooses the format from the configured
 * path's extension. With no path configured, it chooses from the operating system and uses the
 * default license location. Callers then call write on the returned writer. Because the directory
 * is created in the constructor, a failure to create it shows up when the writer is built, not at
 * write time.
 */
package com.pelsatec.util.license;

import com.pelsatec.AnalyzerConfig;
import com.pelsatec.PelsaTecConfigException;
import com.pelsatec.PelsaTecException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.SystemUtils;

/**
 * Base class responsible for writing .lic or XML based license files.
 */
public abstract class LicenseWriter {
    protected final Path path;

    protected LicenseWriter(Path path) {
        this.path = path;
        this.ensureLicenseDirectoryExists();
    }

    public abstract void write(String username, String key) throws IOException;

    /**
     * A bare file name has no parent, so it has no directory to create and is skipped. A missing
     * directory that mkdirs cannot create throws.
     */
    private void ensureLicenseDirectoryExists() {
        File fileDirectory = path.toFile().getParentFile();
        if (fileDirectory != null) {
            if (!fileDirectory.exists()) {
                if (!fileDirectory.mkdirs()) {
                    throw new PelsaTecException("Directory " + fileDirectory + " does not exist and could not be created");
                }
            }
        }
    }

    public static LicenseWriter forConfig(AnalyzerConfig config) {
        Path licensePath = (config.licensePath != null) ? Paths.get(config.licensePath) : null;
        if (licensePath != null) {
            String licenseFileName = licensePath.getFileName().toString();
            // The extension match is case-sensitive, so 'license.LIC' matches neither branch and
            // ends in the configuration error below.
            if (licenseFileName.endsWith(".lic")) {
                return new LicLicenseWriter(licensePath);
            }

            if (licenseFileName.endsWith(".xml")) {
                return new XmlLicenseWriter(licensePath);
            }

            throw new PelsaTecConfigException("The license file extension should be either .xml or .lic");
        }

        licensePath = Paths.get(AnalyzerConfig.PVS_LICENSE_FILE);

        // Windows gets the XML format and Unix-like systems get the two-line format; any other
        // system is rejected.
        if (SystemUtils.IS_OS_WINDOWS) {
            return new XmlLicenseWriter(licensePath);
        } else if (SystemUtils.IS_OS_UNIX) {
            return new LicLicenseWriter(licensePath);
        }

        throw new IllegalStateException("Unsupported operating system");
    }

    public Path getPath() {
        return path;
    }
}
