/*
 * Stand-in for the Toodledo web service that ToodledoInterface talks to. It is a small working
 * server with its own simple protocol (not Toodledo's): every call is an HTTP POST of form fields
 * to /api/<group>/<call>, and every answer is a JSON object; a failure is {"error":"<name>"}.
 *
 *   account/create  email, password          -> userid, pro      (error email_taken, bad_input)
 *   account/lookup  email, password          -> userid, pro      (error bad_login)
 *   account/token   userid, password         -> token, expires   (error bad_login)
 *   <kind>/get      userid, key, since       -> items (each: id, mod and its fields)
 *   <kind>/add      userid, key, fields...   -> item
 *   <kind>/edit     userid, key, id, fields  -> item             (error not_found)
 *   <kind>/delete   userid, key, id          -> id               (error not_found)
 *   <kind>/deleted  userid, key, since       -> items (each: id, at)
 *
 * <kind> is folders, contexts, goals, locations, tasks or notes. key = sha-256 hex of
 * (token + password); a token lasts TOKEN_LIFE ms (error bad_key otherwise). Every answer carries
 * "now", the server's time in ms, which also stamps each change (strictly increasing).
 * Everything lives in memory. Run on its own: java ... SyncServer <port> [bind address].
 */
package com.quatevio.android.utl.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class SyncServer {
	public static final long TOKEN_LIFE = 4*60*60*1000L;
	static final List<String> KINDS = Arrays.asList("folders", "contexts", "goals", "locations",
		"tasks", "notes");

	static class Account {
		String id, email, password;
		Map<String, Long> tokens = new HashMap<>();   // token -> expiry
		Map<String, TreeMap<Long, Map<String, String>>> items = new HashMap<>();
		Map<String, Map<Long, Long>> deleted = new HashMap<>();  // kind -> id -> time
	}

	private final Map<String, Account> _byEmail = new HashMap<>(), _byId = new HashMap<>();
	private long _nextId = 1, _lastTime = 0;
	private HttpServer _http;

	public static void main(String[] args) throws IOException {
		int port = new SyncServer().start(args.length > 1 ? args[1] : "127.0.0.1",
			Integer.parseInt(args[0]));
		System.out.println("Sync stand-in listening on port " + port);
	}

	/** Starts on 127.0.0.1; port 0 picks a free one. @return the port. */
	public int start(int port) throws IOException {
		return start("127.0.0.1", port);
	}

	private int start(String host, int port) throws IOException {
		_http = HttpServer.create(new InetSocketAddress(host, port), 0);
		_http.createContext("/api/", this::handle);
		_http.start();
		return _http.getAddress().getPort();
	}

	public void stop() {
		_http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String answer;
		try {
			Map<String, String> p = parseForm(readAll(ex.getRequestBody()));
			String[] path = ex.getRequestURI().getPath().substring(5).split("/");
			synchronized (this) {
				answer = path.length != 2 ? error("bad_call") : call(path[0], path[1], p);
			}
		} catch (RuntimeException e) {
			answer = error("bad_input");
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(answer.startsWith("{\"error\"") ? 400 : 200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private String call(String group, String op, Map<String, String> p) {
		long now = now();
		String email = p.getOrDefault("email", "").trim().toLowerCase(), pw = p.get("password");
		if (group.equals("account")) {
			Account a = op.equals("token") ? _byId.get(p.get("userid")) : _byEmail.get(email);
			if (op.equals("create")) {
				if (!email.matches("[^@\\s]+@[^@\\s]+") || pw == null || pw.length() == 0)
					return error("bad_input");
				if (a != null) return error("email_taken");
				a = new Account();
				a.id = "u" + (_nextId++);
				a.email = email;
				a.password = pw;
				_byEmail.put(email, a);
				_byId.put(a.id, a);
			} else if (a == null || !a.password.equals(pw)) {
				return error("bad_login");
			}
			if (op.equals("token")) {
				String token = UUID.randomUUID().toString().replace("-", "");
				a.tokens.put(token, now + TOKEN_LIFE);
				return obj(now, "\"token\":" + str(token) + ",\"expires\":" + (now + TOKEN_LIFE));
			}
			if (!op.equals("create") && !op.equals("lookup")) return error("bad_call");
			return obj(now, "\"userid\":" + str(a.id) + ",\"pro\":0");
		}
		if (!KINDS.contains(group)) return error("bad_call");
		Account a = _byId.get(p.get("userid"));
		if (a == null || !keyOk(a, p.get("key"), now)) return error("bad_key");
		TreeMap<Long, Map<String, String>> items = a.items.computeIfAbsent(group, k -> new TreeMap<>());
		Map<Long, Long> deleted = a.deleted.computeIfAbsent(group, k -> new HashMap<>());
		long since = p.containsKey("since") ? Long.parseLong(p.get("since")) : 0;
		long id = p.containsKey("id") ? Long.parseLong(p.get("id")) : 0;
		StringBuilder sb = new StringBuilder();
		switch (op) {
			case "get":
				for (Map<String, String> item : items.values())
					if (Long.parseLong(item.get("mod")) > since)
						sb.append(sb.length() > 0 ? "," : "").append(obj(item));
				return obj(now, "\"items\":[" + sb + "]");
			case "deleted":
				for (Map.Entry<Long, Long> d : deleted.entrySet())
					if (d.getValue() > since)
						sb.append(sb.length() > 0 ? "," : "").append("{\"id\":" + d.getKey() + ",\"at\":" +
							d.getValue() + "}");
				return obj(now, "\"items\":[" + sb + "]");
			case "add":
			case "edit":
				Map<String, String> item;
				if (op.equals("add")) {
					id = _nextId++;
					item = new LinkedHashMap<>();
					items.put(id, item);
				} else if ((item = items.get(id)) == null) {
					return error("not_found");
				}
				for (Map.Entry<String, String> e : p.entrySet())
					if (!Arrays.asList("userid", "key", "id", "mod").contains(e.getKey()))
						item.put(e.getKey(), e.getValue());
				item.put("id", Long.toString(id));
				item.put("mod", Long.toString(now));
				return obj(now, "\"item\":" + obj(item));
			case "delete":
				if (items.remove(id) == null) return error("not_found");
				deleted.put(id, now);
				return obj(now, "\"id\":" + id);
			default:
				return error("bad_call");
		}
	}

	/**
	 * Toodledo's own service builds the key as MD5 of the MD5 of the password, the app token and
	 * the session token; this server takes SHA-256 of token plus password and has no app token.
	 */
	private boolean keyOk(Account a, String key, long now) {
		a.tokens.values().removeIf(expiry -> expiry <= now);
		for (String token : a.tokens.keySet())
			if (sha256(token + a.password).equals(key)) return true;
		return false;
	}

	/** The server clock: ms, strictly increasing. */
	private long now() {
		_lastTime = Math.max(System.currentTimeMillis(), _lastTime + 1);
		return _lastTime;
	}

	public static String sha256(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// --- a tiny form reader and JSON writer ---

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
				eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	private static String obj(long now, String members) {
		return "{\"now\":" + now + "," + members + "}";
	}

	private static String obj(Map<String, String> fields) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, String> e : fields.entrySet())
			sb.append(sb.length() > 1 ? "," : "").append(str(e.getKey())).append(':').append(str(e.getValue()));
		return sb.append('}').toString();
	}

	private static String error(String name) {
		return "{\"error\":" + str(name) + "}";
	}

	private static String str(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
			else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
			else sb.append(ch);
		}
		return sb.append('"').toString();
	}
}
