/*
 * Tests license file handling in three parts. LicenseWriter writes a user name and key in a format
 * chosen by the file extension, and LicenseFileInfo reads them back or refuses malformed files.
 * Written files are read back through LicenseFileInfo, so writer and reader formats are checked
 * together. The last test parses the core's license-check output with
 * CheckLicenseInfoFromSeparateProcess.
 */
package com.pelsatec.util.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelsatec.AnalyzerConfig;
import com.pelsatec.LicenseFileInfo;
import com.pelsatec.PelsaTecConfigException;
import com.pelsatec.PelsaTecInvoker.CheckLicenseInfoFromSeparateProcess;
import com.pelsatec.PelsaTecLicenseException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseFilesTest {

    @TempDir
    Path temp;

    /**
     * Points the license path into a "dir" subdirectory that does not exist yet; the first test's
     * writes succeed, so writing creates it.
     */
    private LicenseWriter writer(String fileName) {
        AnalyzerConfig config = AnalyzerConfig.blankConfig();
        config.licensePath = temp.resolve("dir").resolve(fileName).toString();
        return LicenseWriter.forConfig(config);
    }

    @Test
    void licenseFilesAreWrittenAndReadBack() throws Exception {
        writer("PVS-Studio.lic").write("User", "KEY-1");
        writer("Settings.xml").write("User", "KEY-2");

        LicenseFileInfo lic = LicenseFileInfo.readFrom(temp.resolve("dir/PVS-Studio.lic").toString());
        LicenseFileInfo xml = LicenseFileInfo.readFrom(temp.resolve("dir/Settings.xml").toString());

        assertEquals("User", lic.getUserName());
        assertEquals("KEY-1", lic.getLicenseKey());
        assertEquals("User", xml.getUserName());
        assertEquals("KEY-2", xml.getLicenseKey());
        // The extension is checked when the writer is built, not on write: forConfig refuses
        // ".txt" with PelsaTecConfigException.
        assertThrows(PelsaTecConfigException.class, () -> writer("license.txt"));
    }

    @Test
    void malformedLicenseFilesAreRefused() throws Exception {
        // On reading, a leading byte order mark and the spaces around values are stripped. A third
        // line or a .txt extension is refused.
        Files.writeString(temp.resolve("bom.lic"), "\uFEFFUser \n KEY \n");
        Files.writeString(temp.resolve("three.lic"), "User\nKEY\nmore\n");
        Files.writeString(temp.resolve("license.txt"), "User\nKEY\n");
        Files.writeString(temp.resolve("empty.xml"), "<ApplicationSettings><UserName> </UserName><SerialNumber> </SerialNumber></ApplicationSettings>");

        assertEquals("User", LicenseFileInfo.readFrom(temp.resolve("bom.lic").toString()).getUserName());
        assertThrows(PelsaTecLicenseException.class, () -> LicenseFileInfo.readFrom(temp.resolve("three.lic").toString()));
        assertThrows(PelsaTecLicenseException.class, () -> LicenseFileInfo.readFrom(temp.resolve("license.txt").toString()));
        // Whitespace-only XML values and a missing file both yield the very same shared EMPTY
        // instance, so identity checks against EMPTY work.
        assertSame(LicenseFileInfo.EMPTY, LicenseFileInfo.readFrom(temp.resolve("empty.xml").toString()));
        assertSame(LicenseFileInfo.EMPTY, LicenseFileInfo.readFrom(temp.resolve("missing.lic").toString()));
    }

    @Test
    void theCoreLicenseAnswerIsFoundAmongItsOutput() {
        String n = System.lineSeparator();
        // The expiry is Unix time in seconds, ten days and a minute ahead. The extra minute keeps
        // the result at 10 while the test runs, and the expected 10 shows that partial days are
        // dropped.
        long inTenDays = System.currentTimeMillis() / 1000L + 10 * 86400L + 60;
        // The JSON answer sits between other output lines and is still found; type "Enterprise"
        // sets isEnterprise.
        CheckLicenseInfoFromSeparateProcess valid = CheckLicenseInfoFromSeparateProcess.getCheckLicenseInfo(new StringBuilder(
                "Checking license..." + n + "{\"valid\": true, \"type\": \"Enterprise\", \"timeout\": " + inTenDays + "}" + n + "done" + n), 0);
        // Output with no JSON answer gives an invalid result marked timed out. It keeps exit code
        // 50 and exposes the raw output split into lines.
        CheckLicenseInfoFromSeparateProcess none = CheckLicenseInfoFromSeparateProcess.getCheckLicenseInfo(new StringBuilder("Error: no answer" + n), 50);

        assertTrue(valid.valid);
        assertTrue(valid.isEnterprise);
        assertFalse(valid.isTimedOut);
        assertEquals(10, valid.daysLeft);
        assertFalse(none.valid);
        assertTrue(none.isTimedOut);
        assertEquals(50, none.exitCode);
        assertEquals("Error: no answer", none.processStdoutLines[0]);
    }
}
