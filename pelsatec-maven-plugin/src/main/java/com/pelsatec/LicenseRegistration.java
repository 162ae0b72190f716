/*
 * Reports a valid license key, together with license type, operating system details, product
 * version and host name, as a form-encoded POST to a registration service, at most once per
 * distinct key. A hash of the key is stored in a file in the standard directory, and a matching
 * stored hash skips the request. The operating system version comes from the macOS version number,
 * or on Linux from /etc/os-release and then the lsb_release command. Network and file errors are
 * swallowed, so registration never interrupts the caller.
 */
package com.pelsatec;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.jetbrains.annotations.NotNull;

public final class LicenseRegistration {

    private LicenseRegistration() { }

    private static Optional<String> getMacOsName() {
        final String osVersion = System.getProperty("os.version");

        if (osVersion != null) {
            String[] ver = osVersion.split("\\.");
            // Only a version with exactly three numeric parts is named; '14.5' has two parts and
            // yields empty, which the caller reports as Other.
            if (ver.length == 3 && Arrays.stream(ver).allMatch(StringUtils::isNumeric)){
                String[] names = {
                        "Cheetah",
                        "Puma",
                        "Jaguar",
                        "Panther",
                        "Tiger",
                        "Leopard",
                        "Snow Leopard",
                        "Lion",
                        "Mountain Lion",
                        "Mavericks",
                        "Yosemite",
                        "El Capitan",
                        "Sierra",
                        "High Sierra",
                        "Mojave",
                };
                // For a 10.x version the minor number indexes the name table, so '10.14.6' gives
                // index 14, 'Mojave'; '10.15.7' is past the table and the raw version string is
                // returned.
                if (Integer.parseInt(ver[0]) == 10 && Integer.parseInt(ver[1]) < names.length) {
                    return Optional.of(names[Integer.parseInt(ver[1])]);
                }
                return Optional.of(osVersion);
            }
        }
        return Optional.empty();
    }


    private static Optional<String> getLinuxDistributionName(final String text) {
        final List<String> knownDistributions = Arrays.asList(
                "Debian", "Ubuntu", "Mint", "openSUSE",  "Fedora", "CentOS", "Red Hat", "Gentoo", "Arch Linux", "Mandriva", "SteamOS", "Manjaro", "Elementary", "FreeBSD", "OpenBSD", "Slackware"
                );
        // The first list entry found anywhere in the text wins, so list order decides between
        // overlapping matches.
        return knownDistributions.stream().filter(text::contains).findFirst();
    }

    private static Optional<String> getLinuxDistributionName(final String fileName, final String pattern) {
        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Only the first line starting with the key and '=' is examined; a quoted
                    // value such as NAME="Ubuntu" still matches because containment is used.
                    if (line.startsWith(pattern + '=')) {
                        final Optional<String> res = getLinuxDistributionName(line.substring(pattern.length() + 1 /* Skip '=' */));
                        return res;
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException ignore) { }

        return Optional.empty();
    }

    /**
     * Only the first line of the command's output is examined; a command that cannot be started
     * raises IOException and yields empty.
     */
    private static Optional<String> getLinuxDistributionName(final List<String> cmd) {
        Process process = null;
        try {
            process = new ProcessBuilder(cmd).start();
            final BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String firstLine;
                if ((firstLine = br.readLine()) != null) {
                    final Optional<String> res = getLinuxDistributionName(firstLine);
                    if (res.isPresent()) {
                        return res;
                    }
                }
            } finally {
                br.close();
            }
        } catch (IOException ignore) {
        } finally {
            // Whenever the process was started it is destroyed and awaited, so no child process
            // outlives this call.
            if (process != null) {
                try {
                    process.destroy();
                    process.waitFor();
                } catch (Exception ignore) {}
            }
        }

        return Optional.empty();
    }

    private static Optional<String> getLinuxDistributionName() {
        Optional<String> res;

        // /etc/os-release
        res = getLinuxDistributionName("/etc/os-release", "NAME");
        if (res.isPresent()) {
            return res;
        }

        // lsb_release -ds
        res = getLinuxDistributionName(Arrays.asList("lsb_release", "-ds"));
        if (res.isPresent()) {
            return res;
        }

        return Optional.empty();
    }

    /**
     * Folds the key's characters into a number, skipping spaces and tabs: each step notes bit 31,
     * shifts left, XORs in the character and feeds the noted bit back into bit 0. For 'ab', 0
     * becomes 97, then 97 shifted is 194, and 194 XOR 98 gives 160; 'a b' also gives 160.
     */
    private static long getHashCodePVS(final String input) {
        long sum = 0;
        for (final char ch : input.toCharArray()) {
            if (ch != ' ' && ch != '\t') {
                boolean hiBit = (sum & Integer.toUnsignedLong(Integer.MIN_VALUE)) != 0;

                sum <<= 1;
                sum ^= ch;

                if (hiBit) {
                    sum ^= 1L;
                }
            }
        }

        return sum;
    }

    public static void sendLicenseRegistration(@NotNull final String key, @NotNull final License license) {
        if (!license.valid) {
            return;
        }
        // Registration needs the standard directory to exist or be creatable, and a DisableDiag
        // file inside it turns registration off.
        if (!new File(AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY).exists() && !new File(AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY).mkdirs()) {
            return;
        } else if (new File(Utils.absolutePath(AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY, "DisableDiag")).exists()) {
            return;
        }
        final String hashFileName = Utils.absolutePath(AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY, "30d59484437b42b");
        // With the added 0x100000000, a key hashing to 0 is stored as 4294967296, not as 0, which
        // would be read back as no record.
        long newHash = 0x100000000L + getHashCodePVS(key);

        try {
            if (new File(hashFileName).exists()) {
                final Optional<String> line = Files.lines(Paths.get(hashFileName)).findFirst();
                if (line.isPresent()) {
                    // A first line that is not an integer reads as 0, and 0 never counts as a
                    // match, so an unreadable record leads to a fresh request.
                    final long oldHash = line.get().matches("-?\\d+") ? Long.parseLong(line.get()) : 0L;
                    if (oldHash != 0L && newHash == oldHash) {
                        return;
                    }
                }
            }
            HttpURLConnection connection = null;
            try {
                final String osName;
                final String osVersion;

                if (SystemUtils.IS_OS_WINDOWS) {
                    osName = "Windows";
                    osVersion = System.getProperty("os.name");
                } else if (SystemUtils.IS_OS_MAC) {
                    osName = "macOS";
                    osVersion = getMacOsName().orElse("Other");
                } else if (SystemUtils.IS_OS_LINUX) {
                    osName = "Linux";
                    osVersion = getLinuxDistributionName().orElse("Other");
                } else {
                    osName = System.getProperty("os.name");
                    osVersion = System.getProperty("os.version");
                }

                final String pcName = InetAddress.getLocalHost().getHostName();
                // The last dot-separated numeric part is dropped, so '7.30.12345' is sent as
                // '7.30'.
                final String pvsVersion = Version.getActualVersion().replaceAll("\\.\\d+$", "");

                // Only spaces are percent-encoded; the other values go into the form body as they
                // are.
                final String data =
                        String.format(
                                "key=%1$s&type=%2$s&os=%3$s&version=%4$s&language=Java&pvsversion=%5$s&pcname=%6$s",
                                key, license.type, osName, osVersion, pvsVersion, pcName
                        )
                        .replace(" ", "%20");

                connection = (HttpURLConnection) new URL("https://registration.example/").openConnection();
                connection.setInstanceFollowRedirects(true);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("charset", "UTF-8");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setConnectTimeout(10000); // 10 seconds
                try (final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(connection.getOutputStream())) {
                    outputStreamWriter.write(data);
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } catch (Exception ignore) { }
        // The new hash is written after the request block, whether the request succeeded or its
        // exception was swallowed, and a failed write is ignored.
        try (final BufferedWriter writer = new BufferedWriter(new FileWriter(hashFileName))) {
            writer.write(String.valueOf(newHash));
        } catch (IOException ignore) {}
    }
}
