/*
 * Looks up a Lombok-Jar entry in the first META-INF/MANIFEST.MF resource visible to this class's
 * loader and returns its value as a path, or empty when the resource or the entry is absent; read
 * failures become UncheckedIOException.
 */
package com.pelsatec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

final public class LombokLocator {
    private static final String MANIFEST_PATH = "META-INF/MANIFEST.MF";
    private static final String LOMBOK_JAR_KEY = "Lombok-Jar";

    public static Optional<Path> lombokRelativeToMainJarPath() {
        try (InputStream resource = LombokLocator.class.getClassLoader().getResourceAsStream(MANIFEST_PATH)) {
            if (resource == null) {
                return Optional.empty();
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource))) {
                String line;
                String[] split;
                while ((line = reader.readLine()) != null) {
                    // Splitting at the first colon only keeps any colons inside the value, such as
                    // a Windows drive letter.
                    split = line.split(":", 2);
                    if (split.length == 2 && LOMBOK_JAR_KEY.equals(split[0])) {
                        return Optional.of(Paths.get(split[1].trim()));
                    }
                }
            }
        } catch (IOException ioe) {
            throw new UncheckedIOException("An error occurred while reading META-INF/MANIFEST.MF", ioe);
        }

        return Optional.empty();
    }
}
