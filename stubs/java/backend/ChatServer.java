// Launcher for the XMPP server the app's chat logs into (the real one can't be had): a private
// instance of Debian's prosody on localhost:5322, domain "localhost", and the logins the backend
// stand-in hands out (<user id lower-cased>@localhost, password = the auth token).
package backend;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class ChatServer {

	public static final int PORT = 5322;
	public static final String DOMAIN = "localhost";

	private static Process process;

	private ChatServer() {
	}

	/** The directory with the generated config, the account storage, pid file and log. */
	public static File dir() {
		return new File(System.getProperty("chat.dir", "/tmp/firstbase-prosody"));
	}

	private static File config() {
		return new File(dir(), "prosody.cfg.lua");
	}

	/**
	 * Starts prosody unless something already listens on the chat port (e.g. the instance of an
	 * earlier run, which uses the same directory). Returns whether the port answers.
	 */
	public static synchronized boolean ensureStarted() {
		try {
			writeConfig();
			if (listening()) {
				return true;
			}
			File log = new File(dir(), "prosody.out");
			process = new ProcessBuilder("prosody", "-F", "--config", config().getPath())
					.redirectErrorStream(true).redirectOutput(log).start();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
			for (int i = 0; i < 100 && process.isAlive(); i++) {
				if (listening()) {
					return true;
				}
				Thread.sleep(100);
			}
			System.err.println("chat: prosody did not start, see " + log);
		} catch (IOException | InterruptedException e) {
			System.err.println("chat: cannot start prosody: " + e);
		}
		return false;
	}

	/** Makes or updates the chat login <userId lower-cased>@localhost with the token as password. */
	public static void provision(String userId, String token) {
		try {
			writeConfig();
			Process p = new ProcessBuilder("prosodyctl", "--config", config().getPath(), "register",
					userId.toLowerCase(Locale.US), DOMAIN, token).redirectErrorStream(true).start();
			byte[] out = p.getInputStream().readAllBytes();
			if (!p.waitFor(20, TimeUnit.SECONDS) || p.exitValue() != 0) {
				System.err.println("chat: provisioning " + userId + " failed: " + new String(out, StandardCharsets.UTF_8));
			}
		} catch (IOException | InterruptedException e) {
			System.err.println("chat: cannot provision " + userId + ": " + e);
		}
	}

	private static boolean listening() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", PORT), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * c2s on 127.0.0.1:5322 only (no s2s, no TLS needed, plain passwords stored and PLAIN/SCRAM
	 * allowed unencrypted), internal storage in dir(). Running as root needs run_as_root and the
	 * root user/group, else prosodyctl switches to the prosody user and cannot write here.
	 */
	private static void writeConfig() throws IOException {
		File dir = dir();
		new File(dir, "certs").mkdirs();
		String d = dir.getAbsolutePath();
		boolean root = "root".equals(System.getProperty("user.name"));
		String cfg = (root ? "run_as_root = true\nprosody_user = \"root\"\nprosody_group = \"root\"\n" : "")
				+ "data_path = \"" + d + "\"\n"
				+ "pidfile = \"" + d + "/prosody.pid\"\n"
				+ "certificates = \"" + d + "/certs\"\n"
				+ "log = { { levels = { min = \"warn\" }, to = \"file\", filename = \"" + d + "/prosody.log\" } }\n"
				+ "c2s_ports = { " + PORT + " }\n"
				+ "c2s_interfaces = { \"127.0.0.1\" }\n"
				+ "c2s_direct_tls_ports = { }\n"
				+ "modules_enabled = { \"roster\", \"saslauth\", \"disco\", \"ping\", \"posix\", \"offline\" }\n"
				+ "modules_disabled = { \"s2s\" }\n"
				+ "c2s_require_encryption = false\n"
				+ "allow_unencrypted_plain_auth = true\n"
				+ "authentication = \"internal_plain\"\n"
				+ "storage = \"internal\"\n"
				+ "VirtualHost \"" + DOMAIN + "\"\n";
		File f = config();
		if (!f.isFile() || !new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).equals(cfg)) {
			Files.write(f.toPath(), cfg.getBytes(StandardCharsets.UTF_8));
		}
	}
}
