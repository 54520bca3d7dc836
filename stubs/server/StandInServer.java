/*
 * Stand-in for the three servers the app talks to, for tests and local runs:
 *  - the app backend, https://api.backend.example:
 *      /api/<endpoint>   form posts answered in JSON, as AlarmApi.postRequest, loadAudioResource,
 *                        downloadData and backupData (multipart) and their callers read them;
 *      /rest/<endpoint>  (any other path ending in the endpoint) form posts answered in plain text,
 *                        as utils.RestClient's callers read them;
 *  - Mandrill, https://mandrillapp.com/api/1.0/messages/send.json;
 *  - ArcGIS reverse geocode, http://geocode.arcgis.com/arcgis/rest/services/World/GeocodeServer/reverseGeocode.
 * Same handlers on 127.0.0.1:443 (HTTPS) and 127.0.0.1:80 (HTTP). JDK only, no dependencies.
 *
 * Run:  java stubs/server/StandInServer.java [keystore] [storepass] [maildir]
 *       (defaults target/standin/standin.p12, standin, target/standin/mail; `mvn generate-test-resources`
 *       makes the keystore). Clients map the hosts to 127.0.0.1 (src/test/resources/hosts via
 *       -Djdk.net.hosts.file) and trust the keystore (-Djavax.net.ssl.trustStore). If a stand-in already
 *       answers on port 80 it exits quietly. GET /status answers "ok" (header X-Standin-Keystore: SHA-256
 *       of its keystore file).
 *
 * Rules (state is kept in memory while it runs; e-mails compare without case):
 *  - newaccount makes an account (name, email, password, imei) with a 5-letter lower-case confirmation
 *    code, mailed to the user. The same e-mail with the same password signs up again (same account);
 *    with another password: WRONGPASSWORD; an imei already used by another account:
 *    IMEIREGISTEREDANOTHERUSER. JSON: {success, phoneId, clientId} or {success:false, message:<word>};
 *    plain: the code or the word.
 *  - authLogin: right e-mail and password -> JSON {success, name, active (confirmed), phoneId, clientId},
 *    plain "name;code"; else {success:false, message:"INVALIDUSER"} / USERDOESNTEXISTSORWRONGPASSWORD.
 *  - confirmUser(confirmationCode[, email]): the account's code confirms it -> success / SUCCESS,
 *    else {success:false, message:"INVALIDCODE"} / INVALIDCODE.
 *  - changePassword(email, oldPassword, newPassword), resetPassword(email: sets and mails a new
 *    password), newPassword(email, password; plain): unknown user or wrong old password ->
 *    INVALIDUSER / USERDOESNTEXISTSORWRONGPASSWORD.
 *  - recoveryPassword(email, password): mails the password to a well-formed address -> success /
 *    SUCCESS, else INVALIDUSER.
 *  - saveUserInfo(email, ...): SUCCESS the first time for an e-mail, then EXIST. updatePushId,
 *    confirmMessage: SUCCESS.
 *  - registerDevice(imei) -> {success, clientId} (one per imei); updateSMSActiveCode(imei, smsActiveCode)
 *    keeps it; getSMSActiveCode(imei) -> {success, smsActiveCode}, or success false if none was set.
 *  - sendVerificationCode(email, deviceId, defaultEmail): an empty email (the default address) is
 *    verified; another address is verified once GET /verifyEmail?email=... was opened (the link it mails)
 *    or it is a confirmed account's. -> {success, verified}. checkEmailVerification(email) -> {success,
 *    verified}, never verified for an empty email.
 *  - verifyPromotionCode(imei, code) -> {status}, always a refusal (a licence stand-in accepts no code):
 *    a code not starting with "PROMO" (any case) is unknown: 0; "PROMOOLD..." is an ended promotion: 2;
 *    another "PROMO..." code is in use on another device: 3.
 *  - verifyPurchase(purchaseData, signature) -> {success, valid:false}, always (a billing stand-in answers
 *    unpaid); no purchaseData or no signature -> {success:false, message:"INVALIDPURCHASE"}.
 *  - backupData(phoneToken, categoryName, file) keeps the file -> {success}; downloadData(phoneToken,
 *    categoryName) gives it back, or an empty body. loadAudioResource(filename) gives the app's own tone of
 *    that file name in src/main/res/raw (relative to the directory it runs in), or an empty body.
 *  - Mandrill: a message with a non-empty "key" is kept as mail/<nnnn>-<first recipient>.json (the request
 *    body as received) and each attachment/image, base64-decoded, as mail/<nnnn>-<name>; answer
 *    [{email, status:"sent", _id, reject_reason:null}] per recipient. No key: 500 Invalid_Key; no
 *    message: 500 ValidationError. Mails the backend sends (codes, passwords, links) are kept the same
 *    way, as {"message":{from_email, subject, text, to:[{email}]}, "endpoint", "value"}.
 *  - reverseGeocode(location=<longitude>,<latitude>) -> {"address":{Match_addr:"<lat>, <lon>, Stand-in
 *    City", Address, City, ...}, "location":{x, y}}; a bad or out-of-range location gets ArcGIS's {"error":{...}}.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {

	record Reply(int status, String type, byte[] body) {}

	static class Account {
		String name, email, password, code, imei;
		long phoneId;
		boolean confirmed;
	}

	static final String JSON = "application/json; charset=utf-8";
	static final Map<String, Account> accounts = new LinkedHashMap<>();
	static final Map<String, String> clientIds = new HashMap<>(), smsCodes = new HashMap<>();
	static final Map<String, byte[]> backups = new HashMap<>();
	static final Set<String> userInfos = new HashSet<>(), verifiedEmails = new HashSet<>();
	static final SecureRandom random = new SecureRandom();
	static final Path sounds = Paths.get("src/main/res/raw");
	static Path mailDir;
	static int mailCount;
	static String keystoreHash;

	public static void main(String[] args) throws Exception {
		Path keystore = Paths.get(args.length > 0 ? args[0] : "target/standin/standin.p12");
		char[] pass = (args.length > 1 ? args[1] : "standin").toCharArray();
		mailDir = Paths.get(args.length > 2 ? args[2] : "target/standin/mail");
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		HttpServer http;
		try {
			http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		} catch (BindException e) {
			if (running()) {
				return;
			}
			throw e;
		}
		byte[] ksBytes = Files.readAllBytes(keystore);
		keystoreHash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(ksBytes));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new ByteArrayInputStream(ksBytes), pass);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		Files.createDirectories(mailDir);
		for (File f : mailDir.toFile().listFiles()) {
			mailCount = Math.max(mailCount, Integer.parseInt("0" + f.getName().replaceAll("^(\\d*).*", "$1")));
		}
		for (HttpServer s : List.of(http, https)) {
			s.createContext("/", StandInServer::handle);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
		System.out.println("stand-in listening on 127.0.0.1:80 and :443, mail in " + mailDir.toAbsolutePath());
	}

	static boolean running() {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/status").openConnection();
			c.setConnectTimeout(2000);
			c.setReadTimeout(2000);
			try (InputStream in = c.getInputStream()) {
				return "ok".equals(new String(in.readAllBytes(), UTF_8));
			}
		} catch (IOException e) {
			return false;
		}
	}

	static void handle(HttpExchange ex) {
		String path = ex.getRequestURI().getPath();
		Reply r;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Map<String, String> p = new HashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			if (type.startsWith("multipart/form-data")) {
				parseMultipart(body, type, p, files);
			} else if (!path.endsWith(".json")) {
				parseForm(new String(body, ISO_8859_1), p);
			}
			synchronized (StandInServer.class) {
				r = route(path, p, files, body);
			}
			if (r == null) {
				r = new Reply(404, "text/plain", "not found".getBytes(UTF_8));
			}
			if (path.equals("/status")) {
				ex.getResponseHeaders().set("X-Standin-Keystore", keystoreHash);
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = new Reply(500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		}
		System.out.println(ex.getRequestMethod() + " " + path + " -> " + r.status());
		try {
			ex.getResponseHeaders().set("Content-Type", r.type());
			ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
			ex.getResponseBody().write(r.body());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	static Reply route(String path, Map<String, String> p, Map<String, byte[]> files, byte[] body) throws IOException {
		String ep = path.substring(path.lastIndexOf('/') + 1);
		switch (path) {
			case "/status":
				return text("ok");
			case "/verifyEmail":
				verifiedEmails.add(key(v(p, "email")));
				return text("verified");
		}
		if (path.endsWith("/messages/send.json")) {
			return mandrill(body);
		}
		if (path.endsWith("/GeocodeServer/reverseGeocode")) {
			return geocode(p.get("location"));
		}
		if (path.equals("/api/" + ep)) {
			Object a = api(ep, p, files);
			return a instanceof Map ? json(a) : (Reply) a;
		}
		String t = rest(ep, p);
		return t == null ? null : text(t);
	}

	static Object api(String ep, Map<String, String> p, Map<String, byte[]> files) throws IOException {
		String email = v(p, "email"), imei = v(p, "imei");
		Account a = accounts.get(key(email));
		switch (ep) {
			case "registerDevice":
				return ok("clientId", clientId(imei));
			case "getSMSActiveCode":
				return smsCodes.containsKey(imei) ? ok("smsActiveCode", smsCodes.get(imei)) : fail("NOTFOUND");
			case "updateSMSActiveCode":
				if (v(p, "smsActiveCode").isEmpty()) {
					return fail("INVALIDCODE");
				}
				smsCodes.put(imei, v(p, "smsActiveCode"));
				return ok();
			case "sendVerificationCode":
				if (email.isEmpty()) {
					return v(p, "defaultEmail").isEmpty() ? fail("INVALIDEMAIL") : ok("verified", true);
				}
				if (!validEmail(email)) {
					return fail("INVALIDEMAIL");
				}
				if (!verified(email)) {
					mail(email, "Verify your e-mail address", "Open http://api.backend.example/verifyEmail?email="
							+ URLEncoder.encode(email, UTF_8), ep, email);
				}
				return ok("verified", verified(email));
			case "checkEmailVerification":
				return ok("verified", !email.isEmpty() && verified(email));
			case "recoveryPassword":
				return recovery(p) ? ok() : fail("INVALIDUSER");
			case "resetPassword":
				if (a == null) {
					return fail("INVALIDUSER");
				}
				a.password = newCode();
				mail(a.email, "Your new password", "Your new password: " + a.password, ep, a.password);
				return ok();
			case "newaccount": {
				String error = signUp(p);
				return error != null ? fail(error) : ok("phoneId", accounts.get(key(email)).phoneId, "clientId", clientId(imei));
			}
			case "authLogin":
				a = login(p);
				return a == null ? fail("INVALIDUSER")
						: ok("name", a.name, "active", a.confirmed, "phoneId", a.phoneId, "clientId", clientId(imei));
			case "confirmUser":
				return confirm(p) ? ok() : fail("INVALIDCODE");
			case "changePassword":
				if (a == null || !a.password.equals(v(p, "oldPassword"))) {
					return fail("INVALIDUSER");
				}
				a.password = v(p, "newPassword");
				return ok();
			case "verifyPromotionCode":
				return map("status", promo(v(p, "code").toUpperCase(Locale.ROOT)));
			case "verifyPurchase":
				if (v(p, "purchaseData").isEmpty() || v(p, "signature").isEmpty()) {
					return fail("INVALIDPURCHASE");
				}
				return ok("valid", false);
			case "loadAudioResource": {
				Path sound = sounds.resolve(v(p, "filename")).normalize();
				return sounds.equals(sound.getParent()) && Files.isRegularFile(sound)
						? new Reply(200, "audio/wav", Files.readAllBytes(sound)) : bytes(new byte[0]);
			}
			case "backupData":
				if (!files.containsKey("file")) {
					return fail("NOFILE");
				}
				backups.put(v(p, "phoneToken") + "/" + v(p, "categoryName"), files.get("file"));
				return ok();
			case "downloadData":
				return bytes(backups.getOrDefault(v(p, "phoneToken") + "/" + v(p, "categoryName"), new byte[0]));
		}
		return null;
	}

	static String rest(String ep, Map<String, String> p) throws IOException {
		Account a = accounts.get(key(v(p, "email")));
		switch (ep) {
			case "saveUserInfo":
				return userInfos.add(key(v(p, "email"))) ? "SUCCESS" : "EXIST";
			case "updatePushId":
			case "confirmMessage":
				return "SUCCESS";
			case "recoveryPassword":
				return recovery(p) ? "SUCCESS" : "INVALIDUSER";
			case "newaccount": {
				String error = signUp(p);
				return error != null ? error : accounts.get(key(v(p, "email"))).code;
			}
			case "authLogin":
				a = login(p);
				return a == null ? "USERDOESNTEXISTSORWRONGPASSWORD" : a.name + ";" + a.code;
			case "newPassword":
				if (a == null) {
					return "USERDOESNTEXISTSORWRONGPASSWORD";
				}
				a.password = v(p, "password");
				return "SUCCESS";
			case "confirmUser":
				return confirm(p) ? "SUCCESS" : "INVALIDCODE";
		}
		return null;
	}

	static String signUp(Map<String, String> p) throws IOException {
		String email = v(p, "email"), imei = v(p, "imei");
		Account a = accounts.get(key(email));
		if (a != null && !a.password.equals(v(p, "password"))) {
			return "WRONGPASSWORD";
		}
		for (Account o : accounts.values()) {
			if (o != a && !imei.isEmpty() && imei.equals(o.imei)) {
				return "IMEIREGISTEREDANOTHERUSER";
			}
		}
		if (a == null) {
			a = new Account();
			a.email = email;
			a.password = v(p, "password");
			a.code = newCode();
			a.phoneId = accounts.size() + 1;
			accounts.put(key(email), a);
			mail(email, "Confirm your account", "Your confirmation code: " + a.code, "newaccount", a.code);
		}
		a.name = v(p, "name");
		a.imei = imei;
		return null;
	}

	static Account login(Map<String, String> p) {
		Account a = accounts.get(key(v(p, "email")));
		return a != null && a.password.equals(v(p, "password")) ? a : null;
	}

	static boolean confirm(Map<String, String> p) {
		String code = v(p, "confirmationCode").toLowerCase(Locale.ROOT), email = v(p, "email");
		for (Account a : accounts.values()) {
			if (!code.isEmpty() && a.code.equals(code) && (email.isEmpty() || key(email).equals(key(a.email)))) {
				a.confirmed = true;
				return true;
			}
		}
		return false;
	}

	static boolean recovery(Map<String, String> p) throws IOException {
		String email = v(p, "email");
		if (!validEmail(email)) {
			return false;
		}
		mail(email, "Your password", "Your password: " + v(p, "password"), "recoveryPassword", v(p, "password"));
		return true;
	}

	static boolean verified(String email) {
		Account a = accounts.get(key(email));
		return verifiedEmails.contains(key(email)) || a != null && a.confirmed;
	}

	static int promo(String code) {
		if (!code.startsWith("PROMO")) {
			return 0;
		}
		return code.startsWith("PROMOOLD") ? 2 : 3;
	}

	static String clientId(String imei) {
		return clientIds.computeIfAbsent(imei, i -> "client" + (clientIds.size() + 1));
	}

	static String newCode() {
		while (true) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < 5; i++) {
				b.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(random.nextInt(32)));
			}
			String code = b.toString();
			if (accounts.values().stream().noneMatch(a -> a.code.equals(code))) {
				return code;
			}
		}
	}

	@SuppressWarnings("unchecked")
	static Reply mandrill(byte[] body) throws IOException {
		Map<String, Object> req;
		try {
			req = (Map<String, Object>) new Json(new String(body, UTF_8)).value();
		} catch (RuntimeException e) {
			return mandrillError(-1, "ValidationError", "You must specify a key value");
		}
		if (!(req.get("key") instanceof String) || ((String) req.get("key")).isEmpty()) {
			return mandrillError(-1, "Invalid_Key", "Invalid API key");
		}
		if (!(req.get("message") instanceof Map)) {
			return mandrillError(-2, "ValidationError", "You must specify a message value");
		}
		Map<String, Object> message = (Map<String, Object>) req.get("message");
		List<Map<String, Object>> to = (List<Map<String, Object>>) message.getOrDefault("to", List.of());
		String prefix = keep(to.isEmpty() ? "nobody" : String.valueOf(to.get(0).get("email")), body);
		for (String list : List.of("attachments", "images")) {
			for (Map<String, Object> att : (List<Map<String, Object>>) message.getOrDefault(list, List.of())) {
				Files.write(mailDir.resolve(prefix + safe(String.valueOf(att.get("name")))),
						Base64.getMimeDecoder().decode(String.valueOf(att.get("content"))));
			}
		}
		List<Object> answer = new ArrayList<>();
		for (Map<String, Object> r : to) {
			answer.add(map("email", r.get("email"), "status", "sent", "_id", HexFormat.of().formatHex(random.generateSeed(16)), "reject_reason", null));
		}
		return json(answer);
	}

	static Reply mandrillError(int code, String name, String message) {
		return new Reply(500, JSON, json(map("status", "error", "code", code, "name", name, "message", message)).body());
	}

	/** A mail the backend sends, kept beside the Mandrill ones. */
	static void mail(String to, String subject, String text, String endpoint, String value) throws IOException {
		Map<String, Object> message = map("from_email", "no-reply@api.backend.example", "subject", subject, "text", text,
				"to", List.of(map("email", to)));
		keep(to, json(map("message", message, "endpoint", endpoint, "value", value)).body());
	}

	static String keep(String recipient, byte[] json) throws IOException {
		String prefix = String.format("%04d-", ++mailCount);
		Files.write(mailDir.resolve(prefix + safe(recipient) + ".json"), json);
		return prefix;
	}

	static Reply geocode(String location) {
		try {
			String[] xy = location.split(",");
			double x = Double.parseDouble(xy[0].trim()), y = Double.parseDouble(xy[1].trim());
			if (!(Math.abs(x) <= 180 && Math.abs(y) <= 90)) {
				throw new IllegalArgumentException(location);
			}
			String street = String.format(Locale.ROOT, "%.5f, %.5f", y, x);
			Map<String, Object> address = map("Match_addr", street + ", Stand-in City", "Address", street,
					"City", "Stand-in City", "Region", "", "Postal", "", "CountryCode", "");
			return json(map("address", address, "location", map("x", x, "y", y, "spatialReference", map("wkid", 4326))));
		} catch (RuntimeException e) {
			return json(map("error", map("code", 400, "message", "Cannot perform query. Invalid query parameters.",
					"details", List.of("Unable to find address for the specified location."))));
		}
	}

	static void parseForm(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			p.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), UTF_8), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), UTF_8));
		}
	}

	static void parseMultipart(byte[] body, String type, Map<String, String> p, Map<String, byte[]> files) {
		String boundary = type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0) {
				continue;
			}
			String head = part.substring(0, h);
			byte[] content = part.substring(h + 4, part.length() - 2).getBytes(ISO_8859_1);
			Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(head);
			if (!name.find()) {
				continue;
			}
			if (head.contains("filename=")) {
				files.put(name.group(1), content);
			} else {
				p.put(name.group(1), new String(content, UTF_8));
			}
		}
	}

	static String v(Map<String, String> p, String name) {
		return p.getOrDefault(name, "");
	}

	static String key(String email) {
		return email.trim().toLowerCase(Locale.ROOT);
	}

	static boolean validEmail(String email) {
		return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	static String safe(String name) {
		return name.replaceAll("[^A-Za-z0-9._@+-]", "_");
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static Map<String, Object> ok(Object... kv) {
		Map<String, Object> m = map("success", true);
		m.putAll(map(kv));
		return m;
	}

	static Map<String, Object> fail(String message) {
		return map("success", false, "message", message);
	}

	static Reply text(String s) {
		return new Reply(200, "text/plain; charset=utf-8", s.getBytes(UTF_8));
	}

	static Reply bytes(byte[] b) {
		return new Reply(200, "application/octet-stream", b);
	}

	static Reply json(Object o) {
		return new Reply(200, JSON, toJson(o).getBytes(UTF_8));
	}

	static String toJson(Object o) {
		if (o instanceof Map<?, ?> m) {
			StringJoiner j = new StringJoiner(",", "{", "}");
			m.forEach((k, v) -> j.add(toJson(k) + ":" + toJson(v)));
			return j.toString();
		}
		if (o instanceof List<?> l) {
			StringJoiner j = new StringJoiner(",", "[", "]");
			l.forEach(v -> j.add(toJson(v)));
			return j.toString();
		}
		if (o instanceof String s) {
			StringBuilder b = new StringBuilder("\"");
			for (char c : s.toCharArray()) {
				b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			}
			return b.append('"').toString();
		}
		return String.valueOf(o);
	}

	/** Just enough of a JSON reader for Mandrill's request: objects, arrays, strings, numbers, literals. */
	static class Json {
		final String s;
		int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			ws();
			char c = s.charAt(i);
			if (c == '{' || c == '[') {
				boolean obj = c == '{';
				char close = obj ? '}' : ']';
				Map<String, Object> m = new LinkedHashMap<>();
				List<Object> l = new ArrayList<>();
				i++;
				ws();
				if (s.charAt(i) == close) {
					i++;
					return obj ? m : l;
				}
				while (true) {
					if (obj) {
						String k = (String) value();
						ws();
						if (s.charAt(i++) != ':') {
							throw new IllegalArgumentException("':' expected at " + i);
						}
						m.put(k, value());
					} else {
						l.add(value());
					}
					ws();
					char e = s.charAt(i++);
					if (e == close) {
						return obj ? m : l;
					}
					if (e != ',') {
						throw new IllegalArgumentException("',' expected at " + i);
					}
				}
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				i++;
				for (char d; (d = s.charAt(i++)) != '"';) {
					if (d != '\\') {
						b.append(d);
						continue;
					}
					d = s.charAt(i++);
					switch (d) {
						case 'n' -> b.append('\n');
						case 'r' -> b.append('\r');
						case 't' -> b.append('\t');
						case 'b' -> b.append('\b');
						case 'f' -> b.append('\f');
						case 'u' -> {
							b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
							i += 4;
						}
						default -> b.append(d);
					}
				}
				return b.toString();
			}
			int start = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
				i++;
			}
			String t = s.substring(start, i);
			return switch (t) {
				case "true" -> true;
				case "false" -> false;
				case "null" -> null;
				default -> Double.valueOf(t);
			};
		}

		void ws() {
			while (Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}
	}
}
