/*
 * Keeps KV version 1 secrets in memory under one token, fixed at construction, and takes the whole
 * path after /v1/ as the key, so no mount has to exist, unlike Vault, which answers an unmounted
 * path with an error.
 */
package net.vaultstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

/**
 * Stand-in for a HashiCorp Vault server's KV version 1 secrets engine, for the tests and tries of
 * certificates read from a vault: PUT or POST /v1/<mount>/<path> stores the JSON object sent as the
 * secret's data, GET answers {"data": ...}, GET with list=true answers the keys under a folder, and
 * DELETE removes one. Every call must carry the X-Vault-Token it was started with, else 403.
 */
public class KvStub {
	final HttpServer server;
	final String token;
	final TreeMap<String, JSONObject> secrets = new TreeMap<String, JSONObject>();
	public final String address;

	public KvStub(int port, String token) throws IOException {
		this.token = token;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16);
		address = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/v1/", this::answer);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	void answer(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath().substring("/v1/".length());
			String query = x.getRequestURI().getQuery() == null ? "" : x.getRequestURI().getQuery();
			String method = x.getRequestMethod();
			if (!token.equals(x.getRequestHeaders().getFirst("X-Vault-Token"))) {
				send(x, 403, "{\"errors\":[\"permission denied\"]}");
				return;
			}
			if (method.equals("LIST") || method.equals("GET") && query.indexOf("list=true") >= 0) {
				String folder = path.endsWith("/") ? path : path + "/";
				JSONArray keys = new JSONArray();
				synchronized (secrets) {
					for (String k : secrets.keySet())
						if (k.startsWith(folder)) {
							String rest = k.substring(folder.length());
							String key = rest.indexOf('/') >= 0 ? rest.substring(0, rest.indexOf('/') + 1) : rest;
							if (!keys.contains(key))
								keys.add(key);
						}
				}
				if (keys.isEmpty()) {
					send(x, 404, "{\"errors\":[]}");
					return;
				}
				JSONObject d = new JSONObject();
				d.put("keys", keys);
				JSONObject o = new JSONObject();
				o.put("data", d);
				send(x, 200, o.toJSONString());
			} else if (method.equals("GET")) {
				JSONObject d;
				synchronized (secrets) {
					d = secrets.get(path);
				}
				if (d == null) {
					send(x, 404, "{\"errors\":[]}");
					return;
				}
				JSONObject o = new JSONObject();
				o.put("data", d);
				// Vault's read answer also carries request_id, lease_id, renewable and further
				// fields; this stub sends only data and lease_duration.
				o.put("lease_duration", Long.valueOf(2764800));
				send(x, 200, o.toJSONString());
			} else if (method.equals("PUT") || method.equals("POST")) {
				Object body = JSONValue.parse(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				if (!(body instanceof JSONObject)) {
					send(x, 400, "{\"errors\":[\"the body is not a JSON object\"]}");
					return;
				}
				synchronized (secrets) {
					secrets.put(path, (JSONObject) body);
				}
				send(x, 204, null);
			} else if (method.equals("DELETE")) {
				synchronized (secrets) {
					secrets.remove(path);
				}
				send(x, 204, null);
			} else
				send(x, 405, "{\"errors\":[\"unsupported operation\"]}");
		} catch (Exception e) {
			send(x, 500, "{\"errors\":[\"" + e + "\"]}");
		}
	}

	static void send(HttpExchange x, int code, String body) throws IOException {
		byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json");
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) {
			OutputStream out = x.getResponseBody();
			out.write(b);
			out.close();
		}
		x.close();
	}

	/** java -cp BraneVik.jar net.vaultstub.KvStub [port] [token] */
	public static void main(String[] args) throws Exception {
		KvStub s = new KvStub(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : "stub-token");
		System.out.println("HashiCorp Vault KV v1 stand-in at " + s.address + " (token " + s.token + ")");
	}
}
