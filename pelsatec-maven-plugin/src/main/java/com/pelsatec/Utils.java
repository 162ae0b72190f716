/*
 * Static helpers for paths, folder creation, the thread count, reading the license fields of a
 * settings XML file, and checking that credentials are set.
 */
package com.pelsatec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public final class Utils {

    private Utils() {
    }

    /**
     * Joins the parts into an absolute, normalized path; a leading "~" stands for the user's home folder.
     */
    @NotNull
    public static String absolutePath(@NotNull String... parts) {
        String path = joinPath(parts);
        // Only a leading "~" that stands alone or comes before a separator is expanded: "~/x"
        // becomes the home folder plus "/x", while "~x" is resolved against the working folder.
        if (path.equals("~") || path.startsWith("~/") || path.startsWith("~\\")) {
            path = System.getProperty("user.home") + path.substring(1);
        }
        // Relative paths resolve against the JVM's working folder, and normalize removes "." and
        // ".." segments.
        return Paths.get(path).toAbsolutePath().normalize().toString();
    }

    @NotNull
    public static File absolutePath(@NotNull File file) {
        return new File(absolutePath(file.getPath()));
    }

    @NotNull
    public static String joinPath(@NotNull String... parts) {
        // parts needs at least one element; an empty array throws ArrayIndexOutOfBoundsException.
        return Paths.get(parts[0], Arrays.copyOfRange(parts, 1, parts.length)).toString();
    }

    /**
     * Uses '/' as the only separator and collapses repeated separators; a trailing one is kept.
     */
    @NotNull
    public static String normalizePath(@NotNull String path) {
        // For example, "C:\x\\y\" becomes "C:/x/y/".
        return path.replace('\\', '/').replaceAll("/{2,}", "/");
    }

    public static void createDirectoriesToFile(@NotNull File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        // A path with no parent creates nothing; a parent folder that already exists is accepted.
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
    }

    @NotNull
    public static Integer getRecommendedThreadsCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * @return user name and license key of an ApplicationSettings xml file, separated by the line separator
     */
    @NotNull
    public static String getLicenseInfoFromSettingsXml(@NotNull String path) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Parsing fails on any file with a DOCTYPE declaration, which also keeps external entities
        // from being loaded.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = factory.newDocumentBuilder().parse(new File(path));
        return settingsXmlValue(doc, "UserName") + System.lineSeparator() + settingsXmlValue(doc, "SerialNumber");
    }

    @NotNull
    private static String settingsXmlValue(@NotNull Document doc, @NotNull String name) {
        // Searches the whole tree under the root and takes the first match. A missing tag gives an
        // empty string, so the result can be just a line separator.
        Node node = doc.getDocumentElement().getElementsByTagName(name).item(0);
        return node == null ? "" : node.getTextContent().trim();
    }

    /**
     * Checks both values and reports each missing one through output, so a config lacking both
     * gives two messages and false.
     */
    public static boolean allCredentialsPresent(@NotNull AnalyzerConfig config, @NotNull Consumer<String> output) {
        boolean present = true;
        if (StringUtils.isBlank(config.getUserName())) {
            output.accept("User name is not specified.");
            present = false;
        }
        if (StringUtils.isBlank(config.getLicenseKey())) {
            output.accept("License key is not specified.");
            present = false;
        }
        return present;
    }
}
