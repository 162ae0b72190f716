/*
 * Reports a license registration to a remote server once per license key, sending the OS, host
 * name and product version. sendLicenseRegistration is the only public entry. It skips free or
 * invalid licenses and compares a hash of the key with the one stored in a marker file. Only when
 * the two differ does it send a form-encoded POST. The OS helpers supply the version text: macOS
 * versions map to release names, and Linux is probed through /etc/os-release and then lsb_release.
 * Any failure is swallowed, so registration never affects the caller.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.jetbrains.annotations.NotNull;

public final class LicenseRegistration {

    private LicenseRegistration() {}

    private static Optional<String> getMacOsName() {
        String osVersion = System.getProperty("os.version");
        if (osVersion != null) {
            String[] ver = osVersion.split("\\.");
            if (ver.length == 3 &&
                    Arrays.stream(ver).allMatch(StringUtils::isNumeric)) {
                String[] names = {"Cheetah", "Puma", "Jaguar", "Panther",
                        "Tiger", "Leopard", "Snow Leopard", "Lion", "Mountain Lion",
                        "Mavericks", "Yosemite", "El Capitan", "Sierra", "High Sierra",
                        "Mojave"};
                // The names index equals the 10.x minor number, so 10.14.6 gives names[14],
                // "Mojave". Both 10.15.7, which is past the table, and 11.2.3, whose major is 11,
                // return the raw version string. A two-part version such as 10.15 fails the length
                // check and yields empty.
                if (Integer.parseInt(ver[0]) == 10 && Integer.parseInt(ver[1]) < names.length) {
                    return Optional.of(names[Integer.parseInt(ver[1])]);
                } else {
                    return Optional.of(osVersion);
                }
            }
        }
        return Optional.empty();
    }

    private static Optional<String> getLinuxDistributionName(String text) {
        final List<String> knownDistributions =
                Arrays.asList("Debian", "Ubuntu", "Mint", "openSUSE", "Fedora", "CentOS",
                        "Red Hat", "Gentoo", "Arch Linux", "Mandriva", "SteamOS", "Manjaro",
                        "Elementary", "FreeBSD", "OpenBSD", "Slackware");
        // The first list entry found anywhere in the text wins, in list order, so a text holding
        // both "Ubuntu" and "Debian" yields "Debian". Matching is a case-sensitive substring test,
        // so quotes around the value don't matter.
        return knownDistributions.stream().filter(text::contains).findFirst();
    }

    private static Optional<String> getLinuxDistributionName(String fileName, String pattern) {
        try (BufferedReader reader =
                     new BufferedReader(new InputStreamReader(new FileInputStream(fileName)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only the first line starting with pattern plus '=' is examined, which for NAME
                // skips PRETTY_NAME lines. A line NAME="Ubuntu" passes "\"Ubuntu\"" on, and that
                // still matches. If this line names no known distribution, the result is empty
                // even if later lines would match.
                if (line.startsWith(pattern + "=")) {
                    return getLinuxDistributionName(line.substring(pattern.length() + 1));
                }
            }
        } catch (IOException e) {
            return Optional.empty();
        }
        return Optional.empty();
    }

    private static Optional<String> getLinuxDistributionName(List<String> cmd) {
        Process process = null;
        try {
            // If the command does not exist, start throws IOException, which ends in an empty
            // result.
            process = new ProcessBuilder(cmd).start();
            try (BufferedReader br =
                         new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String firstLine;
                // Only the first output line of the command is checked.
                if ((firstLine = br.readLine()) != null) {
                    Optional<String> res = getLinuxDistributionName(firstLine);
                    if (res.isPresent()) {
                        return res;
                    }
                }
            }
        } catch (IOException e) {
            // pass
        } finally {
            // The process is destroyed and waited for on every path, so no child process outlives
            // the call; errors while doing this are ignored.
            if (process != null) {
                try {
                    process.destroy();
                    process.waitFor();
                } catch (Exception e) {
                    // pass
                }
            }
        }
        return Optional.empty();
    }

    private static Optional<String> getLinuxDistributionName() {
        Optional<String> res;
        // /etc/os-release is tried first; lsb_release runs only when that file is absent or names
        // no known distribution.
        res = getLinuxDistributionName("/etc/os-release", "NAME");
        if (res.isPresent()) {
            return res;
        }

        List<String> cmd = new ArrayList<>();
        cmd.add("lsb_release");
        cmd.add("-ds");
        res = getLinuxDistributionName(cmd);
        if (res.isPresent()) {
            return res;
        }

        return Optional.empty();
    }


    /**
     * Builds a rolling hash over the key, skipping spaces and tabs: for each char it shifts left,
     * XORs in the char, and XORs in 1 if bit 31 was set before the shift. The sum is a long with
     * no mask. Example: for "ab", 'a' gives 97, then 97<<1=194 XOR 98 gives 160; "a b" also gives
     * 160.
     */
    private static long GetHashCodePVS(@NotNull String input) {
        char ch;
        long sum = 0;
        boolean hiBit;
        for (int i = 0; i < input.length(); ++i) {
            ch = input.charAt(i);
            if (ch == ' ' || ch == '\t') {
                continue;
            }
            hiBit = (sum & Integer.toUnsignedLong(0x80000000)) != 0;
            sum <<= 1;
            sum ^= ch;
            if (hiBit) {
                sum ^= Integer.toUnsignedLong(0x00000001);
            }
        }
        return sum;
    }

    public static void sendLicenseRegistration(@NotNull String name,
                                               @NotNull String key,
                                               @NotNull License license) {
        // Everything in this body, Errors included, is caught and ignored at the end, so the
        // caller goes on whether or not registration worked.
        try {
            // Invalid and free licenses are never registered.
            if (!license.valid || license.isFreeLicense(name, key)) {
                return;
            }

            // The marker file lives in this directory; if the directory can't be created, nothing
            // is sent.
            if (!new File(AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY).exists() &&
                    !new File(AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY).mkdirs()) {
                return;
            }

            final String hashFileName = Utils.absolutePath(AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY, "30d59484437b42b");
            // Adding 2^32 sets the stored value apart from the raw hash; for key "ab" the hash is
            // 160, so the value is 4294967456.
            long newHash = 0x100000000L + GetHashCodePVS(key);

            if (new File(hashFileName).exists()) {
                Optional<String> line = Files.lines(Paths.get(hashFileName)).findFirst();
                if (line.isPresent()) {
                    // A first line that isn't an integer reads as 0, and 0 never counts as a
                    // match, so a damaged marker file leads to a new send.
                    long oldHash =
                            line.get().matches("-?\\d+") ? Long.parseLong(line.get()) : 0;
                    // An equal stored hash means this key was already registered, so nothing is
                    // sent.
                    if (oldHash != 0 && newHash == oldHash) {
                        return;
                    }
                }
            }

            HttpURLConnection connection = null;
            try {
                String osName;
                String osVersion;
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
                // Strips the last numeric part, so "7.30.80973" becomes "7.30".
                final String pvsVersion = Version.getActualVersion().replaceAll("\\.\\d+$", "");
                String data =
                        String.format("key=%1$s&type=%2$s&os=%3$s&version=%4$s&language=Java&pvsversion=%5$s&pcname=%6$s",
                                key, license.type, osName, osVersion, pvsVersion, pcName).replace(" ", "%20");
                connection = (HttpURLConnection) new URL("https://registration.example/").openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("charset", "UTF-8");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setConnectTimeout(10 * 1000);

                try (OutputStreamWriter outputStreamWriter =
                             new OutputStreamWriter(connection.getOutputStream())) {
                    outputStreamWriter.write(data);
                }
                // The hash is saved only on HTTP 200, so a failed send is tried again on the next
                // call with the same key.
                if (connection.getResponseCode() == 200) {
                    try (BufferedWriter writer = new BufferedWriter(new FileWriter(hashFileName))) {
                        writer.write(String.valueOf(newHash));
                    }
                }
            } finally {
                // disconnect runs on every path once a connection has been opened.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } catch (Throwable e) {
            // pass
        }
    }
}
