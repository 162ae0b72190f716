/*
 * Writes credentials as a plain two-line file, with the user name on the first line and the key on
 * the second, each ending in the platform line separator, and replaces any earlier content of the
 * file.
 */
package com.pelsatec.util.license;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;

public class LicLicenseWriter extends LicenseWriter {
    protected LicLicenseWriter(Path path) {
        super(path);
    }

    @Override
    public void write(String username, String key) throws IOException {
        File settingsFile = path.toFile();
        try (FileWriter writer = new FileWriter(settingsFile)) {
            String content = String.format("%s%n%s%n", username, key);
            writer.write(content);
        }

        System.out.println("Credentials were successfully written into " + path);
    }
}
