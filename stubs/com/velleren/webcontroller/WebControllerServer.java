// Stand-in for the web-controller server (the vendor's server that MyFirebaseShared and
// AppWebControlModeHelper talk to through UtilHTTPClient; no registry serves it). A small HTTP
// server on 127.0.0.1 that keeps users, connections and uploads in memory. It answers form POSTs:
//   /api/user/get        email                 -> the user's JSON, or "" when unknown
//   /api/user/register   user (JSON: Email, Uid, DeviceToken) -> the user's JSON
//   /api/user/unregister email                 -> "ok" (quoted)
//   /api/user/token      email, token          -> "ok" (quoted)
//   /api/connect, /api/disconnect  email       -> {"Email":..,"Connected":true|false}
//   /api/upload/preview  email, data (Base64 JPEG)        -> "ok" (quoted)
//   /api/upload/photo    email, name, data (Base64 JPEG)  -> "ok" (quoted)
// The app reads its host and port from the settings "web-controller-host" and "web-controller-port".
package com.velleren.webcontroller;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WebControllerServer implements HttpHandler {

	/** One uploaded image: "preview" or "photo". */
	public static class Upload {
		public final String Email;
		public final String Kind;
		public final String Name;
		public final byte[] Data;

		Upload(String email, String kind, String name, byte[] data) {
			Email = email;
			Kind = kind;
			Name = name;
			Data = data;
		}
	}

	private final HttpServer mServer;
	private final Map<String, JSONObject> mUsers = new HashMap<String, JSONObject>();
	private final Set<String> mConnected = new HashSet<String>();
	private final List<Upload> mUploads = new ArrayList<Upload>();

	/** Starts on 127.0.0.1; port 0 takes a free one. */
	public WebControllerServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** Lets a reply being sent finish first. */
	public void stop() {
		mServer.stop(1);
	}

	public synchronized JSONObject getUser(String email) {
		return mUsers.get(email);
	}

	public synchronized boolean isConnected(String email) {
		return mConnected.contains(email);
	}

	public synchronized List<Upload> getUploads() {
		return new ArrayList<Upload>(mUploads);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String reply;
		int status = 200;
		try {
			reply = answer(exchange.getRequestURI().getPath(), readForm(exchange.getRequestBody()));
		} catch (Exception ex) {
			reply = ex.toString();
			status = 400;
		}
		if (reply == null) {
			reply = "not found";
			status = 404;
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	private synchronized String answer(String path, Map<String, String> form) throws Exception {
		String email = form.get("email");
		if (path.equals("/api/user/get")) {
			JSONObject user = mUsers.get(email);
			return user == null ? "" : user.toString();
		} else if (path.equals("/api/user/register")) {
			JSONObject sent = new JSONObject(form.get("user"));
			JSONObject user = mUsers.get(sent.getString("Email"));
			if (user == null) {
				user = sent;
				mUsers.put(user.getString("Email"), user);
			}
			return user.toString();
		} else if (path.equals("/api/user/unregister")) {
			mConnected.remove(email);
			return mUsers.remove(email) == null ? "" : "\"ok\"";
		} else if (path.equals("/api/user/token")) {
			JSONObject user = mUsers.get(email);
			if (user == null) return "";
			user.put("DeviceToken", form.get("token"));
			return "\"ok\"";
		} else if (path.equals("/api/connect") || path.equals("/api/disconnect")) {
			// only a registered user can connect
			if (path.equals("/api/connect") && mUsers.containsKey(email)) {
				mConnected.add(email);
			} else {
				mConnected.remove(email);
			}
			return new JSONObject().put("Email", email).put("Connected", mConnected.contains(email)).toString();
		} else if (path.equals("/api/upload/preview") || path.equals("/api/upload/photo")) {
			String kind = path.substring("/api/upload/".length());
			mUploads.add(new Upload(email, kind, form.get("name"), Base64.getMimeDecoder().decode(form.get("data"))));
			return "\"ok\"";
		}
		return null;
	}

	private static Map<String, String> readForm(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : bos.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}
}
