package br.com.telvonex.alarme;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONObject;

/**
 * Runs the stand-in server (stubs/server/StandInServer.java) for tests, once per JVM, and reads the mails it
 * keeps: mail/<nnnn>-<recipient>.json per message, mail/<nnnn>-<name> per attachment.
 */
public final class StandIn {
	private static final File DIR = new File(System.getProperty("standin.dir", "target/standin"));
	private static final File KEYSTORE = new File(DIR, "standin.p12");
	public static final File MAIL = new File(DIR, "mail");

	public static synchronized void start() throws Exception {
		String keystore = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(KEYSTORE.toPath())));
		String running = get("status");
		if (running == null) {
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					System.getProperty("standin.server", "stubs/server/StandInServer.java"), KEYSTORE.getPath(), "standin", MAIL.getPath())
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(DIR, "server.log"))).start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			for (long end = System.currentTimeMillis() + 30000; (running = get("status")) == null; Thread.sleep(200)) {
				if (System.currentTimeMillis() > end || !p.isAlive() && get("status") == null) {
					throw new IllegalStateException("stand-in server did not start, see " + new File(DIR, "server.log"));
				}
			}
		}
		if (!running.equals(keystore)) {
			throw new IllegalStateException("the stand-in running on ports 80/443 uses another keystore than " + KEYSTORE + "; stop it");
		}
	}

	/** The messages received, oldest first. */
	public static List<File> mails() {
		File[] files = MAIL.listFiles((dir, name) -> name.endsWith(".json"));
		List<File> list = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
		list.sort(null);
		return list;
	}

	/** The newest message (Mandrill's request body, or {"message":{...},"endpoint","value"} for the backend's own mails), or null. */
	public static JSONObject lastMail() throws Exception {
		List<File> list = mails();
		return list.isEmpty() ? null : new JSONObject(new String(Files.readAllBytes(list.get(list.size() - 1).toPath()), StandardCharsets.UTF_8));
	}

	/** The attachment called name that came with the message kept in mail. */
	public static File attachment(File mail, String name) {
		return new File(MAIL, mail.getName().substring(0, 5) + name.replaceAll("[^A-Za-z0-9._@+-]", "_"));
	}

	/** GET http://127.0.0.1/<path>: for "status", the running server's keystore hash; else "ok"; null when none answers. */
	private static String get(String path) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/" + path).openConnection();
			c.setConnectTimeout(1000);
			c.setReadTimeout(5000);
			try (InputStream in = c.getInputStream()) {
				boolean ok = "ok".equals(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				return !ok ? null : path.equals("status") ? c.getHeaderField("X-Standin-Keystore") : "ok";
			}
		} catch (IOException e) {
			return null;
		}
	}
}
