/*
 * Holds the built-in version constant and process-wide version state: the actual version chosen
 * for the core, the beta flag and a lazily fetched latest version. The latest version comes from
 * the first line of a remote file, fetched through the downloader's retry routes, and is cached.
 * An empty value means not yet fetched, so an empty reply leads to a new fetch on the next call.
 */
package com.pelsatec;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public final class Version {
  public static final String CURRENT_VERSION = "7.31.81895";
  private static String actualVersion = CURRENT_VERSION;
  private static String latestVersion = "";
  private static boolean beta = false;

  private Version() {
  }

  public static String getActualVersion() {
    return actualVersion;
  }

  public static String getLatestVersion() {
    if (latestVersion.isEmpty()) {
      PelsaTecDownloader.tryExecuteAction(Version::initLatestVersion);
    }
    return latestVersion;
  }

  public static boolean isDevelopment() {
    return Objects.equals(CURRENT_VERSION, "0.0.0");
  }

  public static boolean isBeta() {
    return beta;
  }

  public static void setBeta(boolean isBeta) {
    beta = isBeta;
  }

  public static void setActualVersion(String version) {
    actualVersion = version;
  }

  /**
   * Any failure, including a timeout after 1.5 seconds, becomes PelsaTecException, which
   * tryExecuteAction records before trying the next route. A response with no first line stores an
   * empty string.
   */
  private static boolean initLatestVersion(@NotNull final Proxy proxy) {
    try {
      final URLConnection connection = new URL(String.format("%s/latest.version", "http://downloads.example/java")).openConnection(proxy);
      connection.setReadTimeout(1500);
      connection.setConnectTimeout(1500);
      try (
          final BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))
      ) {
        final String firstLine = in.readLine();
        latestVersion = (firstLine != null) ? firstLine.trim() : "";
      }
    } catch (Exception e) {
      throw new PelsaTecException(e.getMessage());
    }
    return true;
  }
}
