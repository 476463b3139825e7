/*
 * Talks to the sync server by HTTP POST. Account calls run on a thread of their own and return a
 * result code, while item calls go through itemCall, which signs in, adds userid and key, and
 * retries once after a refused session. Every request passes through post, which reads the server
 * address from settings, sends UTF-8 form fields, turns an "error" reply into a TdException code,
 * and records the raw body and the server time in static fields. signIn updates the UTLAccount's
 * user ID, token, expiry and key in memory, so callers must save the account afterwards.
 * getFailureString turns any code into display text.
 */
package com.quatevio.android.utl;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to the Toodledo sync server, whose address is the "td_server_url" setting. Every call is a
 * POST of form fields to <server>/api/<group>/<call> answered by a JSON object ({"error":name} on
 * failure, "now" = server time in ms otherwise); the stand-in in stubs/ describes the calls.
 * Item calls sign in with the account's td_userid and a token (current_token, token_expiry);
 * current_key proves the password without sending it again. Result codes: 1 = success, else one
 * of the codes below, which getFailureString() turns into text.
 */
public class ToodledoInterface {
	public static final String DEFAULT_SERVER_URL = "https://api.toodledo.example";

	public static final int SUCCESS = 1;
	public static final int NETWORK_ERROR = 2;
	public static final int BAD_REPLY = 3;
	public static final int BAD_LOGIN = 4;
	public static final int EMAIL_TAKEN = 5;
	public static final int BAD_INPUT = 6;
	public static final int BAD_SESSION = 7;
	public static final int NOT_FOUND = 8;
	public static final int ALREADY_LINKED = 9;  // set by AccountSetupResult
	public static final int DB_ERROR = 10;       // set by Synchronizer
	/**
	 * Indexed by result code: post looks a reply's error name up here, so "bad_key" gives 7
	 * (BAD_SESSION). An unknown name gives -1 and the empty name gives 0, and both become
	 * BAD_REPLY.
	 */
	private static final String[] ERROR_NAMES = { "", "", "", "", "bad_login", "email_taken", "bad_input",
		"bad_key", "not_found" };
	/**
	 * One message per code from NETWORK_ERROR to DB_ERROR, in code order; getFailureString reads
	 * the slot at code minus 2.
	 */
	private static final int[] FAILURE_STRINGS = { R.string.td_fail_network, R.string.td_fail_reply,
		R.string.td_fail_login, R.string.td_fail_email_taken, R.string.td_fail_input, R.string.td_fail_session,
		R.string.td_fail_not_found, R.string.td_fail_linked, R.string.td_fail_database };

	/** The user ID found by the last createAccount() or testAccount(). */
	public static String testUserID = "";
	/**
	 * Set from the reply's optional pro field; true only when it is 1.
	 */
	public static boolean lastTestedIsPro = false;
	/** The last raw reply, for crash reports. */
	public static String _lastStringReceived = null;
	/** The server time ("now") of the last reply. */
	public static volatile long lastServerTime = 0;

	/** A failed call; code is one of the result codes. */
	public static class TdException extends Exception {
		public final int code;

		public TdException(int code) {
			super("Toodledo call failed with code " + code);
			this.code = code;
		}
	}

	public static int createAccount(String email, String password) {
		return accountCall("create", email, password);
	}

	/** Checks the email and password; fills testUserID and lastTestedIsPro. */
	public static int testAccount(String email, String password) {
		return accountCall("lookup", email, password);
	}

	/**
	 * -1 gives empty text, codes 2 to 10 their own message, and anything else (SUCCESS included)
	 * the generic message with the number filled in; for example, 4 reads FAILURE_STRINGS[2].
	 */
	public static String getFailureString(int code) {
		if (code == -1)
			return "";
		if (code >= NETWORK_ERROR && code <= DB_ERROR)
			return Util.getString(FAILURE_STRINGS[code - NETWORK_ERROR]);
		return String.format(Util.getString(R.string.td_fail_other), code);
	}

	// The setup screen calls this on the UI thread, so the request runs on a thread of its own.
	private static int accountCall(final String call, final String email, final String password) {
		// A one-element array lets the thread hand back its code; it stays NETWORK_ERROR unless
		// the thread sets it.
		final int[] result = { NETWORK_ERROR };
		Thread t = new Thread() {
			public void run() {
				try {
					JSONObject j = post("account/" + call, params("email", email, "password", password));
					// A reply without userid throws JSONException, which is reported as BAD_REPLY.
					testUserID = j.getString("userid");
					lastTestedIsPro = j.optInt("pro") == 1;
					result[0] = SUCCESS;
				} catch (TdException e) {
					result[0] = e.code;
				} catch (JSONException e) {
					result[0] = BAD_REPLY;
				}
			}
		};
		t.start();
		try {
			// join blocks until the thread is done, so the caller still gets a finished result; on
			// interrupt the flag is restored and whatever code is in result is returned.
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return result[0];
	}

	/** Gives the account a user ID and an unexpired token and key (the caller saves the account). */
	public static void signIn(UTLAccount a) throws TdException {
		try {
			// The lookup runs only while no user ID is stored; once saved, later sign-ins skip it.
			if (a.td_userid.length() == 0)
				a.td_userid = post("account/lookup", params("email", a.td_email, "password", a.td_password))
					.getString("userid");
			// Renews the token when there is none or when it expires within one minute;
			// token_expiry is compared as epoch ms.
			if (a.current_token.length() == 0 || a.token_expiry < System.currentTimeMillis() + 60000) {
				JSONObject j = post("account/token", params("userid", a.td_userid, "password", a.td_password));
				a.current_token = j.getString("token");
				a.token_expiry = j.getLong("expires");
				// The key is the lowercase hex SHA-256 of token followed by password, so every new
				// token gives a new key.
				a.current_key = sha256(a.current_token + a.td_password);
			}
		} catch (JSONException e) {
			// A reply missing userid, token or expires ends here as BAD_REPLY.
			throw new TdException(BAD_REPLY);
		}
	}

	/** The items of one kind ("folders", "contexts", "goals", "locations", "tasks", "notes") changed
	 *  after since (server ms). Each has "id", "mod" and its fields. */
	public static JSONArray getItems(UTLAccount a, String kind, long since) throws TdException {
		return itemCall(a, kind + "/get", params("since", Long.toString(since))).optJSONArray("items");
	}

	/** The items of one kind deleted after since; each has "id" and "at". */
	public static JSONArray getDeleted(UTLAccount a, String kind, long since) throws TdException {
		return itemCall(a, kind + "/deleted", params("since", Long.toString(since))).optJSONArray("items");
	}

	/** @return the new item, with its "id" and "mod". */
	public static JSONObject addItem(UTLAccount a, String kind, Map<String, String> fields) throws TdException {
		return itemCall(a, kind + "/add", fields).optJSONObject("item");
	}

	public static JSONObject editItem(UTLAccount a, String kind, long id, Map<String, String> fields)
		throws TdException {
		// Works on a copy, so the caller's map is not given an id entry.
		Map<String, String> p = new LinkedHashMap<String, String>(fields);
		p.put("id", Long.toString(id));
		return itemCall(a, kind + "/edit", p).optJSONObject("item");
	}

	public static void deleteItem(UTLAccount a, String kind, long id) throws TdException {
		itemCall(a, kind + "/delete", params("id", Long.toString(id)));
	}

	private static JSONObject itemCall(UTLAccount a, String path, Map<String, String> fields) throws TdException {
		// Attempt 0 may end in BAD_SESSION: clearing current_token makes the next signIn fetch a
		// new token. A second BAD_SESSION, or any other code, is thrown.
		for (int attempt = 0;; attempt++) {
			signIn(a);
			Map<String, String> p = new LinkedHashMap<String, String>(fields);
			p.put("userid", a.td_userid);
			p.put("key", a.current_key);
			try {
				JSONObject j = post(path, p);
				// A successful reply must carry items, item or id; any other success reply counts
				// as BAD_REPLY.
				if (j.optJSONArray("items") == null && j.optJSONObject("item") == null && !j.has("id"))
					throw new TdException(BAD_REPLY);
				return j;
			} catch (TdException e) {
				// A refused token is renewed once.
				if (e.code != BAD_SESSION || attempt > 0)
					throw e;
				a.current_token = "";
			}
		}
	}

	private static Map<String, String> params(String... keysAndValues) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put(keysAndValues[i], keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1]);
		return m;
	}

	private static JSONObject post(String path, Map<String, String> params) throws TdException {
		// Trailing slashes are stripped, so a setting that ends in / or // still joins to exactly
		// one slash before api.
		String server = Util.settings.getString("td_server_url", DEFAULT_SERVER_URL).replaceAll("/+$", "");
		HttpPost post = new HttpPost(server + "/api/" + path);
		// Waits 30 s for the connection and up to 60 s of silence while reading.
		post.setConfig(RequestConfig.custom().setConnectTimeout(30000).setSocketTimeout(60000).build());
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> e : params.entrySet())
			pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		// A new client for each call, closed by try-with-resources after the body has been read.
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			String body = EntityUtils.toString(client.execute(post).getEntity(), "UTF-8");
			// Stored before parsing, so a reply that fails to parse is still kept for crash
			// reports.
			_lastStringReceived = body;
			JSONObject j = new JSONObject(body);
			if (j.has("error")) {
				int code = java.util.Arrays.asList(ERROR_NAMES).indexOf(j.getString("error"));
				throw new TdException(code > 0 ? code : BAD_REPLY);
			}
			// A success reply without now is reported as BAD_REPLY.
			lastServerTime = j.getLong("now");
			return j;
		} catch (IOException | RuntimeException e) {
			Util.log("Toodledo call " + path + " failed: " + e);
			throw new TdException(NETWORK_ERROR);
		} catch (JSONException e) {
			throw new TdException(BAD_REPLY);
		}
	}

	private static String sha256(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			// Each byte becomes two lowercase hex digits, giving a 64-character key.
			for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8")))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			// Every Java platform must provide SHA-256 and UTF-8, so this is turned into an
			// unchecked error rather than a result code.
			throw new IllegalStateException(e);
		}
	}
}
