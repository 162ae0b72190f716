/*
 * Makes sure an analyzer core of the right version is present under the standard directory,
 * fetching and unpacking it when it is not. initCore records the launch mode, then coreExists
 * picks the version to use and stores it through Version and AnalyzerConfig. The candidates are
 * the remote latest version, the highest local release or the built-in BuildInfo.VERSION. If that
 * version's directory is absent, tryExecuteAction runs downloadCore directly and then through
 * configured or system proxies, and installCore unpacks the zip, marks beta cores and removes
 * older ones. The static launchMode, the JVM-wide default Authenticator and proxy system
 * properties are shared state across calls.
 */
package com.pelsatec;

import com.pelsatec.util.PvsVersionComparator;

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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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

/**
 * Downloads Core of Java analyzer.
 */
public final class PelsaTecDownloader {

	/**
	 * Read only by tryExecuteAction to decide whether to append the proxy-credentials hint;
	 * initCore sets it before any download attempt.
	 */
	private static AnalyzerConfig.LaunchMode launchMode = AnalyzerConfig.LaunchMode.CORE;
	/**
	 * The zip is named after the actual version, e.g. "2.5.3.zip", beside the unpacked version
	 * directories; downloadCore writes it and installCore reads then deletes it, so the actual
	 * version must not change between those calls.
	 */
	private static File getLocalZipFile() {
		return new File(AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY, Version.getActualVersion() + ".zip");
	}

	private static String getRemotePathRelease() {
		return String.format(
				"%s/%s.zip",
				"https://files.vendor.example/java/cores",
				Version.getActualVersion());
	}

	/**
	 * Same file name as the release path but under the beta directory; used as the download
	 * fallback and by the HEAD probe in isCurrentVersionIsBeta.
	 */
	private static String getRemotePathBeta() {
		return String.format(
				"%s/%s.zip",
				"https://files.vendor.example/java/beta/cores",
				Version.getActualVersion());
	}

	private PelsaTecDownloader() {

	}

	/**
	 * Each call replaces the JVM-wide default authenticator, so tryExecuteAction calls this right
	 * before each proxy attempt. It answers only challenges whose host and port match this proxy,
	 * using "<protocol>.proxyUser" and "<protocol>.proxyPassword" properties, or the
	 * java.net.socks ones for "socks".
	 */
	private static void initializeProxyAuthenticator(
			@NotNull final String protocol, @NotNull final Proxy proxy) {
		Authenticator.setDefault(new Authenticator() {
			@Override
			@Nullable
			public PasswordAuthentication getPasswordAuthentication() {
				String proxyHost = "";
				int proxyPort = -1;
				// An address that is not an InetSocketAddress, such as the null address of
				// Proxy.NO_PROXY, leaves host "" and port -1, which no real requesting host
				// matches.
				if (proxy.address() instanceof InetSocketAddress){
					proxyHost = ((InetSocketAddress) proxy.address()).getHostName();
					proxyPort = ((InetSocketAddress) proxy.address()).getPort();
				}

				String currentHost = getRequestingHost();
				int currentPort = getRequestingPort();

				if (proxyHost != null && proxyHost.equalsIgnoreCase(currentHost) && proxyPort == currentPort) {
					String proxyUser = !protocol.equals("socks")
							? System.getProperty(protocol + ".proxyUser")
							: System.getProperty("java.net.socks.username");
					String proxyPass = !protocol.equals("socks")
							? System.getProperty(protocol + ".proxyPassword")
							: System.getProperty("java.net.socks.password");

					// Both user and password must be set; otherwise null reports that no
					// credentials are available.
					if ((proxyUser != null) && (proxyPass != null)) {
						return new PasswordAuthentication(proxyUser, proxyPass.toCharArray());
					}
				}
				return null;
			}
		});
	}

	/**
	 * Asks the default ProxySelector for the cores URL and takes its first choice; any exception,
	 * null or empty list yields Proxy.NO_PROXY. tryExecuteAction sets java.net.useSystemProxies to
	 * true just before calling this.
	 */
	private static Proxy getSystemProxy()  {
		List<Proxy> proxies;
		try {
			ProxySelector defaultProxy = ProxySelector.getDefault();
			proxies = defaultProxy.select(
					new URI("https://files.vendor.example/java/cores")
			);
		} catch (Exception e) {
			return Proxy.NO_PROXY;
		}

		if (proxies == null || proxies.isEmpty()) {
			return Proxy.NO_PROXY;
		}

		return proxies.get(0);
	}

	/**
	 * Gets highest available local version of the core for current major.minor version.
	 *
	 * @return version or {@code null} if no such version.
	 */
	@Nullable
	private static String getHighestLocalCoreReleaseVersion() {
		// For a BuildInfo.VERSION of "2.5.3" this prefix is "2.5".
		final String currentVersionMajorMinor
				= BuildInfo.VERSION
				.substring(0, BuildInfo.VERSION.lastIndexOf('.'));

		final Path javaDirectory = Paths.get(AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY);
		try (final Stream<Path> files =  Files.list(javaDirectory)) {
			// Only directories without a "beta" marker count as release cores; names must be three
			// numeric parts starting with the current major.minor, and the highest by major,
			// minor, revision wins, or null if none qualify.
			return files
					.filter(Files::isDirectory)
					.filter(it -> !Files.exists(it.resolve("beta")))
					.map(Path::getFileName)
					.map(Path::toString)
					.filter(it -> it.startsWith(currentVersionMajorMinor))
					.filter(PelsaTecDownloader::isCorrectVersion)
					.max(PvsVersionComparator.MAJOR_MINOR_REVISION)
					.orElse(null);
		} catch (IOException e) {
			// An unreadable or missing standard directory surfaces as an exception, not as null.
			throw new PelsaTecException("Could not find the highest core version", e);
		}
	}

	/**
	 * Accepts exactly three dot-separated integers: "2.5.3" passes, while "2.5" or "2.5.x" fail.
	 */
	private static boolean isCorrectVersion(final String version) {
		final String[] split = version.split("\\.");
		if (split.length != 3) {
			return false;
		}
		try {
			Integer.parseInt(split[0]);
			Integer.parseInt(split[1]);
			Integer.parseInt(split[2]);
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	/**
	 * Sends a HEAD request for the beta zip through tryExecuteAction and returns true only for a
	 * 200 answer. Any other outcome, including a PelsaTecException when every route fails, counts
	 * as not beta.
	 */
	private static boolean isCurrentVersionIsBeta(){
		try
		{
			MutableInt responseCode = new MutableInt(-1);
			tryExecuteAction(proxy -> {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(getRemotePathBeta()).openConnection(proxy);
					connection.setInstanceFollowRedirects(true);
					// One-second timeouts keep the probe short, since coreExists may run it on
					// every launch.
					connection.setReadTimeout(1000);
					connection.setConnectTimeout(1000);
					connection.setRequestMethod("HEAD");

					int code = connection.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NOT_FOUND) {
						responseCode.setValue(code);
						// Only 200 or 404 count as a definite answer; returning true stops
						// tryExecuteAction, while false after other codes or exceptions lets it
						// try the next route.
						return true;
					}
				} catch (Exception e) { }
				return false;
			});

			// Stays -1 when no route produced 200 or 404.
			if (!responseCode.getValue().equals(HttpURLConnection.HTTP_OK)) {
				return false;
			} else
				return true;
		}
		catch (PelsaTecException e)
		{
			return false;
		}
	}

	/**
	 * Selection runs only when the installed core has no beta marker, the build is not a
	 * development one and no beta of this version is published; otherwise the version already held
	 * by Version is checked as is. Only the version directory's existence is tested.
	 */
	public static boolean coreExists() {
		if (!new File(Utils.absolutePath(AnalyzerConfig.PVS_JAVA_ANALYZER_CORE_DIRECTORY, "beta")).exists() && !Version.isDevelopment() && !isCurrentVersionIsBeta())
		{

			// A failed remote lookup is kept rather than thrown so that local cores can still
			// decide the outcome.
			PelsaTecException initLatestVersionException = null;
			String latestVersion = "";
			try {
				latestVersion = Version.getLatestVersion();
			}
			catch (PelsaTecException ex) {
				initLatestVersionException = ex;
			}

			final String highestLocalReleaseCoreVersion = getHighestLocalCoreReleaseVersion();

			// Offline case: with no local release core the built-in version is used; otherwise the
			// highest local one is used unless it is older than the built-in one, in which case
			// the lookup failure is rethrown. E.g. built-in 2.5.3 with local 2.5.1 throws, with
			// local 2.5.4 uses 2.5.4.
			if (initLatestVersionException != null) {
				if (highestLocalReleaseCoreVersion == null) {
					Version.setActualVersion(BuildInfo.VERSION);
				}
				else {
					// версия локальная больше хардкодной (более новая)
					if (PvsVersionComparator.MAJOR_MINOR_REVISION.compare(highestLocalReleaseCoreVersion, BuildInfo.VERSION) < 0) {
						throw initLatestVersionException;
					}
					Version.setActualVersion(highestLocalReleaseCoreVersion);
				}
			} else {
				if (latestVersion.isEmpty()) {
					throw new PelsaTecException("Unknown version! Latest version is empty!");
				}
				// E.g. latest "2.6.0" gives "2.6" and built-in "2.5.3" gives "2.5"; the
				// major.minor values differ, so the local-or-built-in branch below is taken.
				final String latestVersionMajorMinor = latestVersion.substring(0, latestVersion.lastIndexOf('.'));
				final String currentVersionMajorMinor = BuildInfo.VERSION.substring(0, BuildInfo.VERSION.lastIndexOf('.'));

				//если новая версия core с актуальным major.minor
				if (PvsVersionComparator.MAJOR_MINOR.compare(latestVersionMajorMinor, currentVersionMajorMinor) == 0) {

					// актуальная версия больше хардкрдной
					if (PvsVersionComparator.MAJOR_MINOR_REVISION.compare(latestVersion, BuildInfo.VERSION) >= 0) {
						// Within the same major.minor the remote latest wins unless the built-in
						// version is newer.
						Version.setActualVersion(latestVersion);
					} else {
						Version.setActualVersion(BuildInfo.VERSION);
					}
				}
				else {

					// локальная версия больше хардкодной, значит она самая актуальная
					if (highestLocalReleaseCoreVersion != null && PvsVersionComparator.MAJOR_MINOR_REVISION.compare(highestLocalReleaseCoreVersion, BuildInfo.VERSION) >= 0)
						Version.setActualVersion(highestLocalReleaseCoreVersion);
					else
						Version.setActualVersion(BuildInfo.VERSION);
				}
			}

			// The chosen version is passed to AnalyzerConfig as well as being held by Version.
			AnalyzerConfig.updateAnalyzerVersion(Version.getActualVersion());
		}

		return new File(AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY, Version.getActualVersion()).exists();
	}

	/**
	 * Streams the URL into the file in 10 KB chunks with 10-second timeouts. On any failure the
	 * partial file is deleted and the exception rethrown, so installCore never sees a truncated
	 * zip from this call.
	 */
	private static boolean doDownload(@NotNull final URL url,
									  @NotNull final File file,
									  @NotNull final Proxy proxy) throws IOException {
		final URLConnection connection = url.openConnection(proxy);
		connection.setReadTimeout(10000);
		connection.setConnectTimeout(10000);

		try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
			 InputStream inputStream = connection.getInputStream()) {
			byte[] buffer = new byte[10240];
			int len;
			while ((len = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
			}
		} catch (Exception ex) {
			FileUtils.deleteQuietly(file);
			throw ex;
		}
		return file.exists();
	}

	/**
	 * Tries the release URL, and on IOException the beta URL, flagging Version as beta only when
	 * the beta download succeeds. If both fail, the release error's message is thrown as
	 * PelsaTecException, which tryExecuteAction records before trying the next route.
	 */
	private static boolean downloadCore(@NotNull final Proxy proxy) {
		try
		{
			if (!doDownload(new URL(getRemotePathRelease()), getLocalZipFile(), proxy)) {
				return false;
			}
			return true;
		}
		catch (IOException ex1)
		{
			try {
				if (doDownload(new URL(getRemotePathBeta()), getLocalZipFile(), proxy)) {
					Version.setBeta(true);
					return true;
				}
			}
			catch (IOException ex2) {}


			throw new PelsaTecException(ex1.getMessage());
		}
	}

	/**
	 * Calls executor with a direct connection, then each proxy set through system properties, then
	 * the system proxy, stopping at the first route that returns true. Exceptions are gathered
	 * into one message thrown as PelsaTecException when no route succeeds. The standard directory
	 * is created first because downloads are written there.
	 */
	static void tryExecuteAction(Function<Proxy, Boolean> executor) {
		if (!new File(AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY).exists()
				&& !new File(AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY).mkdirs()) {
			throw new PelsaTecException("Unable to create directory: " + AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY);
		}

		final StringBuilder messageException = new StringBuilder("Unable to download PVS-Studio Java analyzer core. ");

		try {
			if (executor.apply(Proxy.NO_PROXY)) {
				return;
			}
		} catch (Exception ex) {
			appendFailMessage(messageException, ex);
		}

		final String[] protocols =
				{"http", "https", "ftp"};
		// A HashMap, so the order in which configured proxies are tried is unspecified.
		final Map<String, String> map =  new HashMap<>();
		for (final String protocol : protocols) {
			final String host = System.getProperty(protocol + ".proxyHost");
			final String port = System.getProperty(protocol + ".proxyPort");
			if (host != null && port != null)
				map.put(protocol, String.format("%s:%s", host, port));
		}
		if (System.getProperty("socksProxyHost") != null && System.getProperty("socksProxyPort") != null)
			map.put("socks", String.format("%s:%s", System.getProperty("socksProxyHost"),
					System.getProperty("socksProxyPort")));

		final Map<String, Proxy> listAvailableProxies = new HashMap<>();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			// Values that do not split into exactly one host and one port, such as a host
			// containing colons, are skipped.
			String[] hostport = entry.getValue().split(":");
			if (hostport.length != 2)
				continue;
			listAvailableProxies.put(
					entry.getKey(),
					new Proxy(
							!entry.getKey().equals("socks")
									? Proxy.Type.HTTP
									: Proxy.Type.SOCKS,
							new InetSocketAddress(hostport[0], Integer.parseInt(hostport[1]))
					)
			);
		}
		// A false result moves on without adding to the message; only exceptions are recorded with
		// protocol, host and port.
		for (final Map.Entry<String, Proxy> entry : listAvailableProxies.entrySet()) {
			try {
				initializeProxyAuthenticator(entry.getKey(), entry.getValue());
				if (!executor.apply(entry.getValue()))
					continue;
				return;
			} catch (Exception ex) {
				final InetSocketAddress address = (InetSocketAddress) entry.getValue().address();
				messageException.append(
						String.format("%s @ %s:%s",
								entry.getKey().toUpperCase(),
								address.getHostName(),
								address.getPort()));
				messageException.append(" failed: ");
				appendFailMessage(messageException, ex);
			}
		}

		// Lets the default ProxySelector report OS-configured proxies for getSystemProxy.
		System.setProperty("java.net.useSystemProxies", "true");
		final Proxy proxy = getSystemProxy();

		if (proxy != Proxy.NO_PROXY && proxy.type() != Proxy.Type.DIRECT) {
			try {
				// DIRECT is excluded above, so any non-HTTP proxy here is treated as SOCKS.
				initializeProxyAuthenticator(proxy.type() == Proxy.Type.HTTP ? "http" : "socks", proxy);
				if (executor.apply(proxy)) {
					return;
				}
			} catch (Exception ex) {
				messageException.append("\nDownload through ");
				messageException.append(proxy);
				messageException.append(" failed: ");
				appendFailMessage(messageException, ex);
			}
		}
		System.setProperty("java.net.useSystemProxies", "false");

		// The credentials hint is left out for the IDEA and VSCODE launch modes.
		if (launchMode != AnalyzerConfig.LaunchMode.IDEA && launchMode != AnalyzerConfig.LaunchMode.VSCODE) {
			messageException.append("\nIf you use proxy, you should specify proxy credentials (user and password, for example, -Dhttp.proxyUser, -Dhttp.proxyPassword) to enable the analyzer to download and update its core.");
		}
		throw new PelsaTecException(messageException.toString());
	}


	/**
	 * Appends the exception message, adding a period when it lacks one, then a pointer to manual
	 * installation; a null message appears as "null.".
	 */
	private static void appendFailMessage(final StringBuilder messageException, final Exception ex) {
		messageException.append(ex.getMessage());
		if (!messageException.toString().endsWith("."))
			messageException.append('.');
		messageException
				.append(" You can download and install the Java Core separately according to the instructions: https://docs.vendor.example/en/docs/manual/6703/. ");
	}

	/**
	 * True only when version1 is strictly newer than version2.
	 */
	private static boolean isNewer(final String version1, final String version2) {
		return PvsVersionComparator.MAJOR_MINOR_REVISION.compare(version1, version2) > 0;
	}

	/**
	 * Removes each directory with a valid version name older than the actual version, skipping
	 * "0.0.0"; e.g. with actual 2.5.3 it deletes 2.5.1 and 2.4.9 but keeps 2.6.0. A failed
	 * deletion aborts with PelsaTecException.
	 */
	private static void deleteOldCores() {
		File[] directories = new File(AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY).listFiles(File::isDirectory);
		if (directories != null) {
			for (File d : directories) {
				if (d.getName().equals("0.0.0"))
					continue;
				if (!isCorrectVersion(d.getName()))
					continue;
				if (isNewer(Version.getActualVersion(), d.getName())) {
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
	 * Extracts every entry relative to the standard directory, deletes the zip, writes a "beta"
	 * marker into the core directory when the beta download was used, then prunes older cores.
	 */
	private static void installCore() {
		try(ZipFile zipFile = new ZipFile(getLocalZipFile())) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while(entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File entryDestination = new File(AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY, entry.getName());

				if(entry.isDirectory()) {
					entryDestination.mkdirs();
					continue;
				}

				// Only the standard directory is created here, so a file entry's parent folders
				// must come from earlier directory entries.
				new File(AnalyzerConfig.PVS_JAVA_STANDARD_DIRECTORY).mkdirs();

				// write file
				try (InputStream in = zipFile.getInputStream(entry);
					 OutputStream out = new FileOutputStream(entryDestination)) {
					IOUtils.copy(in, out);
				}
			}
		} catch (final IOException e) {
			throw new PelsaTecException("Unable to unzip PVS-Studio Core.",e);
		}

		// Reached only after extraction succeeded; on failure the zip stays in place.
		FileUtils.deleteQuietly(getLocalZipFile());

		if (Version.isBeta()) {
			try {
				new File(Utils.absolutePath(AnalyzerConfig.PVS_JAVA_ANALYZER_CORE_DIRECTORY, "beta")).createNewFile();
			} catch (IOException ex) {
				throw new PelsaTecException("Unable to mark PVS-Studio Core as beta.", ex);
			}
		}

		deleteOldCores();
	}

	/**
	 * Replaces the home-based documentation folder with the core's Documentation folder. Nothing
	 * happens when the core has none; if the old copy cannot be deleted it returns silently, and a
	 * copy failure only prints a message.
	 */
	private static void unpackDocumentation() {
		File newDocumentationDirectory = new File(Utils.absolutePath(AnalyzerConfig.PVS_JAVA_ANALYZER_CORE_DIRECTORY, "Documentation"));
		if (!newDocumentationDirectory.exists()) {
			return;
		}

		File documentationDirectory = new File(Utils.absolutePath(System.getProperty("user.home"), AnalyzerConfig.PVS_STUDIO_DOCUMENTATION_PATH_ON_UNIX), "Documentation");

		if (!documentationDirectory.exists()) {
			documentationDirectory.mkdirs();

		} else {
			try {
				FileUtils.deleteDirectory(documentationDirectory);
			} catch (IOException e) {
				return;
			}
		}

		try {
			FileUtils.copyDirectory(newDocumentationDirectory, documentationDirectory);
		} catch (IOException e) {
			System.out.println("Unable to save documentation");
		}
	}
	/**
	 * Try to download core if not exists.
	 * @param currentLaunchMode from where analyzer is launched.
	 */
	public static void initCore(@NotNull final AnalyzerConfig.LaunchMode currentLaunchMode) {
		// Must be set before tryExecuteAction can read it.
		launchMode = currentLaunchMode;
		if (!coreExists()) {
			System.out.printf("Downloading PVS-Studio Core v%s...%n", Version.getActualVersion());
			// tryExecuteAction throws when every route fails, so installCore runs only after a
			// download reported success.
			tryExecuteAction(PelsaTecDownloader::downloadCore);
			System.out.printf("Unzipping PVS-Studio Core v%s...%n", Version.getActualVersion());
			installCore();
		}

		// Documentation is refreshed on Unix on every call, even when the core was already
		// present.
		if (PvsOSUtils.isUnix()) {
			unpackDocumentation();
		}
	}
}
