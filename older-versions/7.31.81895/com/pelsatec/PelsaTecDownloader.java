/*
 * Works out which analyzer core version to use and, when that version's directory is missing,
 * downloads the zipped core, unpacks it and removes older cores. coreExists picks the version,
 * stores it through Version.setActualVersion and reports whether its directory exists. initCore
 * then passes downloadCore to tryExecuteAction, which tries a direct connection, then proxies set
 * in system properties, then the system proxy selector; installCore extracts the archive last.
 * Shared state lives in Version (actual version, beta flag) and in JVM-wide settings: the default
 * Authenticator, redirect following and the java.net.useSystemProxies property.
 */
package com.pelsatec;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PelsaTecDownloader {
  /**
   * The archive path depends on the actual version, so it must be read after coreExists has set
   * that version; the same holds for both remote paths below.
   */
  private static File getLocalZipFile() {
    return new File(AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY, Version.getActualVersion() + ".zip");
  }

  private static String getRemotePathRelease() {
    return String.format("%s/%s.zip", "https://downloads.example/java/cores", Version.getActualVersion());
  }

  private static String getRemotePathBeta() {
    return String.format("%s/%s.zip", "https://downloads.example/java/beta/cores", Version.getActualVersion());
  }

  private PelsaTecDownloader() {
  }

  /**
   * Replaces the JVM-wide default Authenticator, so only the proxy set up most recently gets
   * credentials. It answers only when the requesting host (compared ignoring case) and port match
   * the proxy address. Otherwise, or when the user or password property is unset, it returns null
   * and no credentials are sent. For "http" it reads http.proxyUser and http.proxyPassword;
   * "socks" uses java.net.socks.username and java.net.socks.password.
   */
  private static void initializeProxyAuthenticator(@NotNull final String protocol, @NotNull final Proxy proxy) {
    Authenticator.setDefault(new Authenticator() {
      @Nullable
      @Override
      public PasswordAuthentication getPasswordAuthentication() {
        String proxyHost = "";
        int proxyPort = -1;
        if (proxy.address() instanceof InetSocketAddress) {
          proxyHost = ((InetSocketAddress) proxy.address()).getHostName();
          proxyPort = ((InetSocketAddress) proxy.address()).getPort();
        }
        final String currentHost = this.getRequestingHost();
        final int currentPort = this.getRequestingPort();
        if (((proxyHost != null) && (proxyHost.equalsIgnoreCase(currentHost))) && (proxyPort == currentPort)) {
          final String proxyUser = !protocol.equals("socks")
              ? System.getProperty(protocol + ".proxyUser")
              : System.getProperty("java.net.socks.username");
          final String proxyPass = !protocol.equals("socks")
              ? System.getProperty(protocol + ".proxyPassword")
              : System.getProperty("java.net.socks.password");
          if ((proxyUser != null) && (proxyPass != null)) {
            return new PasswordAuthentication(proxyUser, proxyPass.toCharArray());
          }
        }
        return null;
      }
    });
  }

  /**
   * Takes the first proxy the default ProxySelector returns for the cores base address. A selector
   * error, or a null or empty list, yields Proxy.NO_PROXY. The caller sets
   * java.net.useSystemProxies to true before calling this.
   */
  private static Proxy getSystemProxy() {
    List<Proxy> proxies;
    try {
      final ProxySelector defaultProxy = ProxySelector.getDefault();
      proxies = defaultProxy.select(new URI("https://downloads.example/java/cores"));
    } catch (Exception e) {
      return Proxy.NO_PROXY;
    }
    if ((proxies == null) || proxies.isEmpty()) {
      return Proxy.NO_PROXY;
    }
    return proxies.get(0);
  }

  @Nullable
  private static String getHighestLocalCoreReleaseVersion() {
    final String majorMinor = Version.CURRENT_VERSION
        .substring(0, Version.CURRENT_VERSION.lastIndexOf('.'));

    final File[] files = new File(AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY).listFiles();
    if (files == null) {
      return null;
    }

    return Stream.of(files)
        .filter(File::isDirectory)
        .filter((final File f) -> f.getName().startsWith(majorMinor))
        .filter((final File f) -> !new File(f, "beta").exists())
        .map(File::getName)
        .max((final String v1, final String v2) -> isNewer(v1, v2) ? 1 : (isNewer(v2, v1) ? -1 : 0))
        .orElse(null);
  }

  /**
   * Sends a HEAD request for the beta archive of the actual version, with one-second timeouts;
   * only a 200 answer counts as beta. A 404 also stops further routes but yields false, while
   * other codes or errors move on to the next route. If every route fails, tryExecuteAction throws
   * and the result is false.
   */
  private static boolean isCurrentVersionIsBeta() {
    try {
      final MutableInt responseCode = new MutableInt(-1);

      tryExecuteAction(proxy -> {
        try {
          // This is a static setting, so redirects stay off for every later HttpURLConnection in
          // the JVM; a redirect here comes back as a 3xx code and counts as a failed attempt.
          HttpURLConnection.setFollowRedirects(false);
          final HttpURLConnection connection =
              (HttpURLConnection) new URL(getRemotePathBeta()).openConnection(proxy);
          connection.setReadTimeout(1000);
          connection.setConnectTimeout(1000);
          connection.setRequestMethod("HEAD");
          final int code = connection.getResponseCode();
          if (code == 200 || code == 404) {
            responseCode.setValue(code);
            return true;
          }
        } catch (Exception ignored) {
        }
        return false;
      });
      if (!responseCode.getValue().equals(200)) {
        return false;
      }
    } catch (PelsaTecException e) {
      return false;
    }

    return true;
  }

  /**
   * Checks whether java core is installed and update current version.
   *
   * @return - a boolean value indicating whether the core was installed (or updated) in the system.
   * @throws PelsaTecException.
   */
  public static boolean coreExists() {
    // Version resolution is skipped when the core directory holds a beta marker, for a development
    // build, or when the beta archive exists remotely; the actual version then stays unchanged.
    // Otherwise the latest published version is fetched, and a fetch failure is kept until the
    // local scan has run.
    if (!new File(Utils.absolutePath(AnalyzerConfig.PVS_JAVA_ANALYZER_CORE_DIRECTORY, "beta")).exists()
        && !Version.isDevelopment()
        && !isCurrentVersionIsBeta()) {
      PelsaTecException initLatestVersionEx = null;
      String latestVersion = "";
      try {
        latestVersion = Version.getLatestVersion();
      } catch (PelsaTecException e) {
        initLatestVersionEx = e;
      }
      final String highestLocalReleaseCoreVersion = getHighestLocalCoreReleaseVersion();
      // Without a latest version there are three cases. No local release core falls back to the
      // built-in version. A local core older than the built-in one rethrows the fetch error.
      // Otherwise the local core is used. For example, with built-in 7.31.5, local 7.31.3 throws
      // while local 7.31.5 or 7.31.6 is used.
      if (initLatestVersionEx != null) {
        if (highestLocalReleaseCoreVersion == null) {
          Version.setActualVersion(Version.CURRENT_VERSION);
        } else {
          if (isNewer(Version.CURRENT_VERSION, highestLocalReleaseCoreVersion)) {
            throw initLatestVersionEx;
          }
          Version.setActualVersion(highestLocalReleaseCoreVersion);
        }
      } else {
        if (latestVersion.isEmpty()) {
          throw new PelsaTecException("Unknown version! Latest version is empty!");
        }
        // When latest shares the built-in major.minor, the larger of the two wins: built-in 7.31.5
        // with latest 7.31.7 gives 7.31.7, and with latest 7.31.2 gives 7.31.5. For a different
        // major.minor, such as latest 7.32.0, the local release core is used unless it is missing
        // or older than the built-in version.
        if (latestVersion.substring(0, latestVersion.lastIndexOf('.'))
            .compareTo(Version.CURRENT_VERSION
                .substring(0, Version.CURRENT_VERSION.lastIndexOf('.'))) == 0) {
          if (!isNewer(Version.CURRENT_VERSION, latestVersion)) {
            Version.setActualVersion(latestVersion);
          } else {
            Version.setActualVersion(Version.CURRENT_VERSION);
          }
        } else if ((highestLocalReleaseCoreVersion == null)
            || isNewer(Version.CURRENT_VERSION, highestLocalReleaseCoreVersion)) {
          Version.setActualVersion(Version.CURRENT_VERSION);
        } else {
          Version.setActualVersion(highestLocalReleaseCoreVersion);
        }
      }

      // The resolved version goes into the analyzer configuration before its directory is checked.
      AnalyzerConfig.updateAnalyzerVersion(Version.getActualVersion());
    }
    // True only when a directory named after the actual version exists; a downloaded zip alone
    // does not count.
    return new File(AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY, Version.getActualVersion()).exists();
  }

  /**
   * Streams the URL into the file in 10 KB chunks, with ten-second timeouts. On any failure the
   * partial file is deleted quietly before the exception propagates. Returns whether the file
   * exists afterwards.
   */
  private static boolean doDownload(@NotNull final URL url,
                                    @NotNull final File file,
                                    @NotNull final Proxy proxy) throws IOException {
    final URLConnection connection = url.openConnection(proxy);
    connection.setReadTimeout(10000);
    connection.setConnectTimeout(10000);
    try {
      try (
          OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
          InputStream inputStream = connection.getInputStream()
      ) {
        byte[] buffer = new byte[10240];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
          outputStream.write(buffer, 0, len);
        }
      }
    } catch (Exception ex) {
      FileUtils.deleteQuietly(file);
      throw ex;
    }
    return file.exists();
  }

  /**
   * Tries the release archive first, and only an IOException there triggers the beta archive. A
   * successful beta download sets the beta flag, so installCore writes the marker. If both fail,
   * the release error is rethrown as PelsaTecException, which tryExecuteAction records before
   * trying the next route. A release download that ends without a file returns false without
   * trying beta.
   */
  private static boolean downloadCore(@NotNull final Proxy proxy) {
    try {
      if (!doDownload(new URL(getRemotePathRelease()), getLocalZipFile(), proxy)) {
        return false;
      }
    } catch (IOException releaseException) {
      try {
        if (doDownload(new URL(getRemotePathBeta()), getLocalZipFile(), proxy)) {
          Version.setBeta(true);
          return true;
        }
      } catch (IOException ignored) {
      }
      throw new PelsaTecException(releaseException.getMessage());
    }
    return true;
  }

  /**
   * Runs the action over each network route in turn and stops at the first that returns true. The
   * order is direct, then every proxy set through http, https, ftp or socks system properties,
   * then the first system proxy. Exceptions are gathered into one message, while a route that
   * returns false adds nothing. If no route succeeds it throws PelsaTecException, so it never
   * returns on failure. The standard directory is created first; if that fails, it throws before
   * any network attempt.
   */
  static void tryExecuteAction(final Function<Proxy, Boolean> executor) {
    if (!new File(AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY).exists()
        && !new File(AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY).mkdirs()) {
      throw new PelsaTecException("Unable to create directory: " + AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY);
    }

    final StringBuilder messageException =
        new StringBuilder("Unable to download PVS-Studio Java analyzer core.");

    try {
      if (executor.apply(Proxy.NO_PROXY)) {
        return;
      }
    } catch (Exception ex) {
      messageException.append("\nDirect download failed: ");
      messageException.append(ex.getMessage());
      // A full stop is added only when missing, so entries in the combined message stay separate
      // sentences.
      if (!messageException.toString().endsWith(".")) {
        messageException.append('.');
      }
    }

    final String[] protocols = {"http", "https", "ftp"};
    final Map<String, String> map = new HashMap<>();
    for (final String protocol : protocols) {
      final String host = System.getProperty(protocol + ".proxyHost");
      final String port = System.getProperty(protocol + ".proxyPort");

      if ((host != null) && (port != null)) {
        map.put(protocol, String.format("%s:%s", host, port));
      }
    }
    if ((System.getProperty("socksProxyHost") != null) && (System.getProperty("socksProxyPort") != null)) {
      map.put("socks", String.format("%s:%s", System.getProperty("socksProxyHost"), System.getProperty("socksProxyPort")));
    }

    final Map<String, Proxy> listAvailableProxies = new HashMap<>();
    for (final Map.Entry<String, String> entry : map.entrySet()) {
      // Splitting on ':' drops any entry whose host itself contains a colon, because it gives more
      // than two parts.
      final String[] hostport = entry.getValue().split(":");
      if (hostport.length == 2) {
        listAvailableProxies.put(entry.getKey(), new Proxy(
            !entry.getKey().equals("socks") ? Proxy.Type.HTTP : Proxy.Type.SOCKS,
            new InetSocketAddress(hostport[0], Integer.parseInt(hostport[1]))));
      }
    }

    // HashMap iteration order is unspecified, so the order in which configured proxies are tried
    // is not fixed. Each proxy installs its own authenticator just before its attempt.
    for (final Map.Entry<String, Proxy> entry : listAvailableProxies.entrySet()) {
      try {
        initializeProxyAuthenticator(entry.getKey(), entry.getValue());
        if (executor.apply(entry.getValue())) {
          return;
        }
      } catch (Exception ex) {
        messageException.append("\nDownload through ");
        final InetSocketAddress address = (InetSocketAddress) entry.getValue().address();
        messageException.append(String.format("%s @ %s:%s", entry.getKey().toUpperCase(), address.getHostName(), address.getPort()));
        messageException.append(" failed: ");
        messageException.append(ex.getMessage());
        if (!messageException.toString().endsWith(".")) {
          messageException.append('.');
        }
      }
    }

    // If this attempt succeeds, the method returns with the property still true; it is reset to
    // false only on the failure path below.
    System.setProperty("java.net.useSystemProxies", "true");
    final Proxy proxy = getSystemProxy();
    // Direct entries are skipped because the first step already tried a direct connection; an HTTP
    // type maps to the "http" credentials and any other type to the socks ones.
    if ((proxy != Proxy.NO_PROXY) && (proxy.type() != Proxy.Type.DIRECT)) {
      try {
        initializeProxyAuthenticator((proxy.type() == Proxy.Type.HTTP) ? "http" : "socks", proxy);
        if (executor.apply(proxy)) {
          return;
        }
      } catch (Exception ex) {
        messageException.append("\nDownload through ");
        messageException.append(proxy);
        messageException.append(" failed: ");
        messageException.append(ex.getMessage());
      }
    }

    System.setProperty("java.net.useSystemProxies", "false");
    messageException.append("\nIf you use proxy, you should specify proxy credentials (user and password, for example, -Dhttp.proxyUser, -Dhttp.proxyPassword" +
        ") to enable the analyzer to download and update its core.");

    throw new PelsaTecException(messageException.toString());
  }

  /**
   * Compares dotted major.minor.revision strings field by field as integers and is strict.
   * isNewer("7.32.0", "7.31.9") is true, while equal strings or any string without exactly three
   * parts give false. A non-numeric part makes parseInt throw NumberFormatException.
   */
  private static boolean isNewer(final String version1, final String version2) {
    if (version1.equals(version2)) {
      return false;
    }

    final String[] split1 = version1.split("\\.");
    final String[] split2 = version2.split("\\.");
    if ((split1.length != 3) || (split2.length != 3)) {
      return false;
    }

    final int major1 = Integer.parseInt(split1[0]);
    final int minor1 = Integer.parseInt(split1[1]);
    final int revision1 = Integer.parseInt(split1[2]);

    final int major2 = Integer.parseInt(split2[0]);
    final int minor2 = Integer.parseInt(split2[1]);
    final int revision2 = Integer.parseInt(split2[2]);

    if (major1 > major2) {
      return true;
    } else if (major1 == major2) {
      if (minor1 > minor2) {
        return true;
      } else if (minor1 == minor2) {
        if (revision1 > revision2) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Deletes every core directory strictly older than the actual version. It keeps "0.0.0" and any
   * name isNewer cannot compare, since that returns false. A failed deletion aborts with
   * PelsaTecException.
   */
  private static void deleteOldCores() {
    final File[] directories = new File(AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY).listFiles(File::isDirectory);
    if (directories != null) {
      for (final File d : directories) {
        if (!d.getName().equals("0.0.0")
            && isNewer(Version.getActualVersion(), d.getName())) {
          try {
            FileUtils.deleteDirectory(d);
          } catch (IOException e) {
            throw new PelsaTecException("Unable to remove old installation: " + d.getName(), e);
          }
        }
      }
    }
  }

  /**
   * An IO failure while unzipping is rethrown as PelsaTecException and leaves the archive in
   * place. On success the archive is deleted, the beta marker is written if the core came from the
   * beta path, and older cores are removed.
   */
  private static void installCore() {
    try (
        final ZipFile zipFile = new ZipFile(getLocalZipFile())
    ) {
      final Enumeration<? extends ZipEntry> entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        final ZipEntry entry = entries.nextElement();
        final File entryDestination = new File(AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY, entry.getName());
        // Reject entries that would be extracted outside of the target directory
        if (!entryDestination.getCanonicalPath().startsWith(
            new File(AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY).getCanonicalPath() + File.separator)) {
          throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
        }
        if (entry.isDirectory()) {
          entryDestination.mkdirs();
        } else {
          // Parent folders are created here because a file entry can arrive before, or without,
          // its directory entry.
          entryDestination.getParentFile().mkdirs();

          try (
              final InputStream in = zipFile.getInputStream(entry);
              final OutputStream out = new FileOutputStream(entryDestination)
          ) {
            IOUtils.copy(in, out);
          }
        }
      }
    } catch (IOException e) {
      throw new PelsaTecException("Unable to unzip PVS-Studio Core.", e);
    }

    FileUtils.deleteQuietly(getLocalZipFile());
    // The marker file goes in the analyzer core directory, and its presence makes coreExists skip
    // version resolution on later runs.
    if (Version.isBeta()) {
      try {
        new File(Utils.absolutePath(AnalyzerConfig.PVS_JAVA_ANALYZER_CORE_DIRECTORY, "beta")).createNewFile();
      } catch (IOException e) {
        throw new PelsaTecException("Unable to mark PVS-Studio Core as beta.", e);
      }
    }
    deleteOldCores();
  }

  /**
   * Installs analyzer core (downloads and unzips it) if needed.
   *
   * @throws PelsaTecException.
   */
  public static void initCore() {
    // coreExists must run first, because it fixes the actual version used by the messages, the
    // download paths and the zip location.
    if (!coreExists()) {
      System.out.printf("Downloading PVS-Studio Core v%s...%n", Version.getActualVersion());
      tryExecuteAction(PelsaTecDownloader::downloadCore);

      System.out.printf("Unzipping PVS-Studio Core v%s...%n", Version.getActualVersion());
      installCore();
    }
  }
}
