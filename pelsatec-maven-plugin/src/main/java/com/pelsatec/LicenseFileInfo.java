/*
 * Reads a user name and license key from a license file and holds them as an immutable pair.
 * readFromStandardPath checks two fixed locations in order and passes the first existing one to
 * readFrom, which yields the shared EMPTY instance when the file is absent; readLicenseFile then
 * picks a parser by file extension. The two formats differ on malformed content: an XML settings
 * file quietly yields EMPTY, while a .lic file throws.
 */
package com.pelsatec;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.SAXException;

/**
 * Represents details of PVS-Studio license file.
 * Two types of lic. files are supported:
 * 1) .lic - contains 2 lines: user name and license code
 * 2) .xml settings file - contains the same info, but in xml format.
 */
public class LicenseFileInfo {
    /**
     * Shared result for a missing or unusable license; both fields are empty strings, not null.
     */
    @NotNull
    public static final LicenseFileInfo EMPTY = new LicenseFileInfo("", "");

    private final @NotNull String userName;
    private final @NotNull String licenseKey;

    private LicenseFileInfo(@NotNull String userName, @NotNull String licenseKey) {
        this.userName = userName;
        this.licenseKey = licenseKey;
    }

    @NotNull
    public String getUserName() {
        return userName;
    }

    @NotNull
    public String getLicenseKey() {
        return licenseKey;
    }

    @NotNull
    public static LicenseFileInfo readFrom(@NotNull String path) throws IOException, ParserConfigurationException, SAXException {
        return new File(path).exists() ? readLicenseFile(path) : EMPTY;
    }

    @NotNull
    public static LicenseFileInfo readFromStandardPath() throws IOException, ParserConfigurationException, SAXException {
        LicenseFileInfo result = LicenseFileInfo.EMPTY;
        // PVS_LICENSE_FILE takes precedence, and the second location is read only when the first
        // does not exist.
        if (new File(AnalyzerConfig.PVS_LICENSE_FILE).exists()) {
            result = readFrom(AnalyzerConfig.PVS_LICENSE_FILE);
        } else if (new File(AnalyzerConfig.PVS_JAVA_LICENSE_FILE).exists()) {
            result = readFrom(AnalyzerConfig.PVS_JAVA_LICENSE_FILE);
        }
        return result;
    }

    @NotNull
    private static LicenseFileInfo readLicenseFile(@NotNull String path) throws PelsaTecLicenseException, IOException, ParserConfigurationException, SAXException {
        LicenseFileInfo result;
        if (path.endsWith(".xml")) {
            // get settings from xml:
            String licenseInfo = Utils.getLicenseInfoFromSettingsXml(path);
            // The helper's text is expected as two values joined by the platform line separator;
            // anything other than exactly two parts gives EMPTY.
            String[] split = licenseInfo.split(System.lineSeparator());
            if (split.length != 2) {
                result = EMPTY;
            } else {
                result = new LicenseFileInfo(
                        split[0] != null ? split[0] : "", split[1] != null ? split[1] : ""
                );
            }
        } else if (path.endsWith(".lic")) {
            // get setting from .lic file:
            List<String> strings = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
            if (strings.size() != 2) {
                throw new PelsaTecLicenseException(String.format(
                        "Expected 2 lines in the .lic file, got %d. The file might be corrupted", strings.size()
                ));
            }
            // A byte order mark can prefix the first line of a UTF-8 file, so it is removed from
            // the user name before trimming.
            result = new LicenseFileInfo(strings.get(0).replaceAll("\uFEFF", "").trim(), strings.get(1).trim());
        } else {
            throw new PelsaTecLicenseException("Unknown extension for license file: " + path);
        }
        return result;
    }
}
