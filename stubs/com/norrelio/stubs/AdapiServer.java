// Stand-in: the player's local ADAPI REST server (http://localhost:8080), which runs on the player device.
package com.norrelio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the player's local ADAPI REST server (http://localhost:8080), which runs on the
 * player device and is not to be had here. It serves what RESTApiUtil, AdapiContext, AdapiActivity
 * and easyPlay call: token grants by password or client credentials, the media list, an app's
 * settings, the display power and the app switch. Plain JDK, no other library.
 *
 * Alone: java stubs/com/norrelio/stubs/AdapiServer.java MEDIA_DIR SETTINGS_FILE CLIENT_ID CLIENT_SECRET ADMIN_PASSWORD
 * (give "" for no media folder or no settings file).
 */
public class AdapiServer {
	private static final String EASYPLAY = "com.norrelio.easyPlay";

	private final File m_media;
	private final File m_settings;
	private final String m_clientId;
	private final String m_clientSecret;
	private final String m_adminPassword;
	private final Set<String> m_tokens = ConcurrentHashMap.newKeySet();
	private final SecureRandom m_random = new SecureRandom();
	private volatile String m_power = "";
	private volatile String m_mode = "";
	private HttpServer m_server;

	/** A null media folder or settings file means the player has none. */
	public AdapiServer(File media, File settings, String clientId, String clientSecret, String adminPassword) {
		m_media = media;
		m_settings = settings;
		m_clientId = clientId;
		m_clientSecret = clientSecret;
		m_adminPassword = adminPassword;
	}

	/** The display's power as last set: "on" or "standby", "" before any. */
	public String power() { return m_power; }

	/** The app mode as last switched, "" before any switch. */
	public String mode() { return m_mode; }

	public void start() throws IOException {
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
		m_server.createContext("/", this::handle);
		m_server.start();
	}

	public void stop() {
		m_server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		String reply;
		String note;
		if (method.equals("POST") && path.equals("/v2/oauth2/token")) {
			Map<String, String> form = parseForm(body);
			String grant = form.get("grant_type");
			boolean ok;
			if ("password".equals(grant))
				ok = "admin".equals(form.get("username")) && m_adminPassword.equals(form.get("password"));
			else if ("client_credentials".equals(grant))
				ok = m_clientId.equals(form.get("client_id")) && m_clientSecret.equals(form.get("client_secrete"));
			else
				ok = false;
			if (ok) {
				// 16 random bytes in Base64, as tokens often are: the '==' padding, and any '+' or
				// '/', must come back as issued.
				byte[] raw = new byte[16];
				m_random.nextBytes(raw);
				String token = Base64.getEncoder().encodeToString(raw);
				m_tokens.add(token);
				reply = "{\"access_token\":\"" + token + "\"}";
				note = "token granted (" + grant + ")";
			} else {
				status = 401;
				reply = "{\"error\":\"invalid_grant\"}";
				note = "token refused (" + grant + ")";
			}
		} else if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
			status = 401;
			reply = "{\"error\":\"invalid_token\"}";
			note = "no valid bearer token";
		} else if (method.equals("GET") && path.equals("/v2/media/list")) {
			reply = m_media == null ? "{}"
					: "{\"media\":[{\"id\":\"default\",\"path\":\"" + jsonEscape(m_media.getAbsolutePath()) + "\"}]}";
			note = m_media == null ? "no media" : "default media " + m_media.getAbsolutePath();
		} else if (method.equals("GET") && path.startsWith("/v2/app/settings/") && path.endsWith("/all")) {
			String pkg = path.substring("/v2/app/settings/".length(), path.length() - "/all".length());
			if (pkg.equals(EASYPLAY) && m_settings != null && m_settings.isFile()) {
				reply = new String(Files.readAllBytes(m_settings.toPath()), StandardCharsets.UTF_8).trim();
				note = "settings of " + pkg + " from " + m_settings;
			} else {
				reply = "{\"error\":\"no such key\"}";
				note = "no settings for " + pkg;
			}
		} else if (method.equals("POST") && path.equals("/v2/hardware/display")) {
			String power = field(body, "power");
			if ("on".equals(power) || "standby".equals(power)) {
				m_power = power;
				reply = "{\"id\":0,\"power\":\"" + power + "\"}";
				note = "power " + power;
			} else {
				status = 400;
				reply = "{\"error\":\"bad power\"}";
				note = "bad power in " + body;
			}
		} else if (method.equals("POST") && path.equals("/v2/app/switch")) {
			String mode = field(body, "mode");
			if (mode != null) {
				m_mode = mode;
				reply = "{\"mode\":\"" + mode + "\"}";
				note = "mode " + mode;
			} else {
				status = 400;
				reply = "{\"error\":\"bad mode\"}";
				note = "bad mode in " + body;
			}
		} else {
			status = 404;
			reply = "{\"error\":\"no such api\"}";
			note = "unknown";
		}
		System.out.println("[adapi] " + method + " " + path + " -> " + status + " " + note);
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** A bearer token that this server granted. */
	private boolean authorized(String header) {
		return header != null && header.startsWith("Bearer ") && m_tokens.contains(header.substring(7));
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	/** A string field of a flat JSON object; AdapiActivity quotes its switch body with '. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("[\"']" + name + "[\"']\\s*:\\s*[\"']([^\"']*)[\"']").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	private static String jsonEscape(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static File fileArg(String arg) {
		return arg.isEmpty() ? null : new File(arg);
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 5) {
			System.err.println("usage: AdapiServer MEDIA_DIR SETTINGS_FILE CLIENT_ID CLIENT_SECRET ADMIN_PASSWORD");
			System.exit(2);
		}
		new AdapiServer(fileArg(args[0]), fileArg(args[1]), args[2], args[3], args[4]).start();
		System.out.println("[adapi] listening on http://localhost:8080");
	}
}
