package solvorix;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;

/**
 * Checks for a newer version and installs it.
 *
 * <p>{@code javatool-version.txt} holds the latest {@code version}, the installer {@code url} and
 * its SHA-256 {@code sha256}; optionally {@code notes}, {@code name}, {@code runtime}, {@code jar}
 * and {@code jarsha256}. Every download is verified before it is used.
 *
 * <p>Installing only happens in the installed program ({@code jpackage.app-path} set).
 */
final class Updater {

	private Updater() {}

	static final String VERSION_URL = System.getProperty("solvorix.versionUrl", "https://updates.exampleco.example/javatool/javatool-version.txt");
	static final String NAME = "exampleco data analysis tool";
	private static final Logger logger = Logger.getLogger("solvorix");

	/**
	 * NORMAL follows redirects except from https to http. The 10 s cap is for connecting only;
	 * each request sets its own timeout.
	 */
	private static final HttpClient http = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(10))
			.followRedirects(HttpClient.Redirect.NORMAL).build();

	/** The installed program's exe, or null when not running from the installed program. */
	static String installedExe() {
		return System.getProperty("jpackage.app-path");
	}

	/** The startup check: silent unless there is something to install. No-op outside the installed program. */
	static void checkAtStartup(Component parent) {
		// Only the installed program checks at startup. checkNow runs in any copy, and check then
		// only says where the installer is.
		if (installedExe() == null) return;
		// A daemon thread keeps the network wait off the event thread and never holds the JVM open
		// at exit.
		Thread t = new Thread(() -> check(parent, false), "update check");
		t.setDaemon(true);
		t.start();
	}

	/** The interactive check: says something either way. */
	static void checkNow(Component parent) {
		Thread t = new Thread(() -> check(parent, true), "update check");
		t.setDaemon(true);
		t.start();
	}

	private static void check(Component parent, boolean interactive) {
		Properties latest;
		try {
			latest = latestVersion();
		} catch (IOException | InterruptedException | RuntimeException ex) {
			// A failed startup check is logged only at FINE, so starting offline stays silent.
			logger.log(interactive ? Level.WARNING : Level.FINE, "update check failed: " + ex);
			if (interactive) message(parent, "Could not check for updates:\n" + ex.getMessage(), JOptionPane.WARNING_MESSAGE);
			return;
		}
		// The version is compared as a decimal number with solvorixData.VERSION. latestVersion has
		// already rejected a file without "version".
		double version = Double.parseDouble(latest.getProperty("version").trim());
		if (version <= solvorixData.VERSION) {
			if (interactive) message(parent, "You have the latest version (" + solvorixData.VERSION + ").", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		logger.info(NAME + " " + version + " is available (this is " + solvorixData.VERSION + ")");
		String notes = latest.getProperty("notes", "").trim();
		String question = NAME + ' ' + latest.getProperty("version").trim()
				+ " is available (you have " + solvorixData.VERSION + ")."
				+ (notes.isEmpty() ? "" : "\n\n" + notes)
				+ "\n\nUpdate now? The program closes, installs the new version and starts again.";
		if (installedExe() == null) {
			/* Not the installed program: nothing to install over. */
			message(parent, question.substring(0, question.indexOf("\n\nUpdate now?"))
					+ "\n\nThis copy is not the installed program; download the installer from\n" + latest.getProperty("url"),
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// confirm blocks this background thread until the dialog is answered. An interrupted or
		// failed dialog counts as No.
		if (!confirm(parent, question)) return;
		try {
			/* If the new version runs on the installed runtime, swapping the jar is enough;
			   otherwise the full installer runs. */
			File app = new File(new File(installedExe()).getParentFile(), "app");
			String runtime = latest.getProperty("runtime", "").trim();
			// The jar swap needs both jar and jarsha256, plus a runtime marker equal to the one in
			// app. An empty runtime or an unreadable marker always falls back to the full
			// installer.
			if (latest.getProperty("jar") != null && latest.getProperty("jarsha256") != null
					&& !runtime.isEmpty() && runtime.equals(installedRuntime(app))) {
				File jar = download(parent, latest.getProperty("jar").trim(), latest.getProperty("jarsha256").trim());
				// null means the user cancelled the download, so nothing is replaced and the
				// program keeps running.
				if (jar != null) replaceJar(jar, new File(app, "solvorix.jar"));
			} else {
				File installer = download(parent, latest.getProperty("url").trim(), latest.getProperty("sha256").trim());
				if (installer != null) install(installer, latest.getProperty("name"));
			}
		} catch (IOException | InterruptedException | RuntimeException ex) {
			logger.log(Level.WARNING, "update failed", ex);
			message(parent, "The update failed:\n" + ex.getMessage(), JOptionPane.ERROR_MESSAGE);
		}
	}

	/** The version file as properties; version, url and sha256 are required. */
	static Properties latestVersion() throws IOException, InterruptedException {
		HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(VERSION_URL))
				.timeout(Duration.ofSeconds(15))
				.header("Cache-Control", "no-cache")
				.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		// Any answer other than 200, after redirects, is an error rather than an empty version
		// file.
		if (r.statusCode() != 200) throw new IOException("HTTP " + r.statusCode() + " for " + VERSION_URL);
		Properties p = new Properties();
		// The body is decoded as UTF-8 before parsing, so non-ASCII notes survive the Properties
		// key=value format.
		p.load(new StringReader(r.body()));
		if (p.getProperty("version") == null || p.getProperty("url") == null || p.getProperty("sha256") == null) {
			throw new IOException("incomplete version file " + VERSION_URL);
		}
		return p;
	}

	/** The file, fetched with a progress bar, or null when the user cancels. */
	private static File download(Component parent, String url, String sha256) throws IOException, InterruptedException {
		HttpResponse<InputStream> r = http.send(HttpRequest.newBuilder(URI.create(url)).build(),
				HttpResponse.BodyHandlers.ofInputStream());
		if (r.statusCode() != 200) {
			r.body().close();
			throw new IOException("HTTP " + r.statusCode() + " for " + url);
		}
		File dir = new File(System.getProperty("java.io.tmpdir"), "Javatool-update");
		dir.mkdirs();
		// The file takes the URL's last path segment, e.g. ".../setup.msi" gives "setup.msi". An
		// existing file of that name is overwritten.
		File installer = new File(dir, url.substring(url.lastIndexOf('/') + 1));
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException ex) {
			throw new IOException(ex); // every JVM has SHA-256
		}
		ProgressMonitorInputStream in = new ProgressMonitorInputStream(parent,
				"Downloading the update of the " + NAME + " ...", r.body());
		// Without Content-Length the bar assumes 50,000,000 bytes.
		in.getProgressMonitor().setMaximum((int) r.headers().firstValueAsLong("content-length").orElse(50_000_000L));
		in.getProgressMonitor().setMillisToPopup(200);
		try (InputStream is = in; OutputStream out = Files.newOutputStream(installer.toPath())) {
			byte[] buffer = new byte[65536];
			for (int n; (n = is.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
				digest.update(buffer, 0, n);
			}
		} catch (InterruptedIOException cancelled) {
			installer.delete();
			return null; // the user cancelled the download
		}
		String actual = HexFormat.of().formatHex(digest.digest());
		// Hex case is ignored, so upper or lower case in the version file both match. A mismatch
		// deletes the file before anything can run it.
		if (!actual.equalsIgnoreCase(sha256)) {
			installer.delete();
			throw new IOException("the downloaded installer is damaged (checksum mismatch); please try again later");
		}
		return installer;
	}

	/** The runtime marker of an installation directory, or null when it has none. */
	private static String installedRuntime(File app) {
		try {
			return Files.readString(new File(app, "javatool-runtime.txt").toPath(), StandardCharsets.UTF_8).trim();
		} catch (IOException ex) {
			return null;
		}
	}

	/**
	 * Runs the installer after this program has exited. When the new version is installed under
	 * another name, its exe is started afterwards instead of this one, if it exists.
	 */
	private static void install(File installer, String newName) throws IOException {
		String restart = "";
		if (newName != null && !newName.trim().isEmpty()) {
			// Two levels above the exe is the folder holding program directories. For example,
			// C:\P\A\A.exe with name B gives C:\P\B\B.exe.
			File folder = new File(installedExe()).getParentFile().getParentFile();
			File newExe = new File(new File(folder, newName.trim()), newName.trim() + ".exe");
			if (!newExe.getPath().equals(installedExe())) {
				// The renamed program is started and the script exits before the final restart of
				// this exe. If it is absent, this exe is restarted.
				restart = "if exist \"" + newExe.getPath() + "\" (\r\n  start \"\" \"" + newExe.getPath() + "\"\r\n  exit\r\n)\r\n";
			}
		}
		runAfterExit("msiexec /i \"" + installer.getAbsolutePath() + "\" /passive /norestart\r\n" + restart, installer.getName());
	}

	/** A jar swap: the copy retries while this program still holds the file, then starts it again. */
	private static void replaceJar(File jar, File target) throws IOException {
		// The copy is retried up to 30 times about 1 s apart (ping -n 2), because the exiting JVM
		// may still hold solvorix.jar open.
		runAfterExit("set n=0\r\n:retry\r\ncopy /y \"" + jar.getAbsolutePath()
				+ "\" \"" + target.getAbsolutePath() + "\" >nul && goto done\r\n"
				+ "set /a n+=1\r\nping -n 2 127.0.0.1 >nul\r\nif %n% lss 30 goto retry\r\n:done\r\n",
				jar.getName());
	}

	/* Writes a script that waits briefly, runs the commands and relaunches the program,
	   starts it minimized and exits this program. */
	private static void runAfterExit(String commands, String what) throws IOException {
		File script = new File(System.getProperty("java.io.tmpdir"), "Javatool-update/update.cmd");
		// ping -n 4 on localhost waits about 3 s so this program can exit first. The relaunch of
		// installedExe always comes last.
		String cmd = "@echo off\r\nping -n 4 127.0.0.1 >nul\r\n" + commands
				+ "start \"\" \"" + installedExe() + "\"\r\n";
		Files.writeString(script.toPath(), cmd, StandardCharsets.ISO_8859_1);
		// start opens a separate minimized console, so the script outlives this JVM. Its first
		// quoted argument is the window title, not the command.
		new ProcessBuilder("cmd", "/c", "start", "\"" + NAME + " update\"", "/min", "cmd", "/c", script.getAbsolutePath())
				.directory(script.getParentFile()).start();
		logger.info("installing " + what + " and restarting");
		// Exit happens only after the script process has started, on the event thread, so the
		// installed files are released.
		SwingUtilities.invokeLater(() -> solvorixApp.getApplication().exit());
	}

	private static void message(Component parent, String text, int type) {
		// Callers run on the update-check thread, so the dialog is posted to the event thread.
		// This does not wait for it.
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(parent, text, NAME + " update", type));
	}

	private static boolean confirm(Component parent, String text) {
		/* Shows the dialog on the event thread and waits for the answer. */
		boolean[] yes = new boolean[1];
		try {
			SwingUtilities.invokeAndWait(() -> yes[0] = JOptionPane.showConfirmDialog(parent, text,
					NAME + " update", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION);
		} catch (InterruptedException | InvocationTargetException ex) {
			return false;
		}
		return yes[0];
	}
}
