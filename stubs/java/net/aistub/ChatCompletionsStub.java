package net.aistub;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for an AI provider's chat-completions API (an OpenAI-compatible service, the assistant's
 * "compatible" provider), for the tests and tries of the AI assistant and AI Watch. It listens on
 * 127.0.0.1 and answers POST .../chat/completions and GET .../models. It has no model: its answer is
 * made from the request, the last user message quoted back with the placeholders it holds named; when
 * the system message asks for one JSON object, the answer is that object, its fields taken from the
 * same message. It keeps the last request body for a test to read.
 */
public class ChatCompletionsStub {
	static final Pattern PLACEHOLDER = Pattern.compile("\\[[a-z]+_\\d+\\]");
	final HttpServer server;
	public volatile String lastRequest = "";
	public volatile int requests = 0;

	public ChatCompletionsStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
		server.createContext("/", this::serve);
	}

	/** The address for the provider's base URL setting. */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	void serve(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		if (x.getRequestMethod().equals("GET") && path.endsWith("/models")) {
			answer(x, 200, "{\"object\":\"list\",\"data\":[{\"id\":\"stand-in\",\"object\":\"model\"}]}");
			return;
		}
		if (!x.getRequestMethod().equals("POST") || !path.endsWith("/chat/completions")) {
			answer(x, 404, "{\"error\":{\"message\":\"no such route\"}}");
			return;
		}
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		lastRequest = body;
		requests++;
		Object o = JSONValue.parse(body);
		if (!(o instanceof Map) || !(((Map<?, ?>) o).get("messages") instanceof List)) {
			answer(x, 400, "{\"error\":{\"message\":\"messages is missing\"}}");
			return;
		}
		String system = "", user = "";
		for (Object m : (List<?>) ((Map<?, ?>) o).get("messages")) {
			if (!(m instanceof Map))
				continue;
			String role = String.valueOf(((Map<?, ?>) m).get("role"));
			String text = text(((Map<?, ?>) m).get("content"));
			if (role.equals("system"))
				system = text;
			else if (role.equals("user"))
				user = text;
		}
		String reply = system.indexOf("JSON object") >= 0 ? object(user) : said(user);
		JSONObject message = new JSONObject();
		message.put("role", "assistant");
		message.put("content", reply);
		JSONObject choice = new JSONObject();
		choice.put("index", 0L);
		choice.put("message", message);
		choice.put("finish_reason", "stop");
		JSONArray choices = new JSONArray();
		choices.add(choice);
		JSONObject usage = new JSONObject();
		usage.put("prompt_tokens", (long) (body.length() / 4));
		usage.put("completion_tokens", (long) (reply.length() / 4));
		JSONObject out = new JSONObject();
		out.put("id", "chatcmpl-" + requests);
		out.put("object", "chat.completion");
		out.put("model", String.valueOf(((Map<?, ?>) o).get("model")));
		out.put("choices", choices);
		out.put("usage", usage);
		answer(x, 200, out.toJSONString());
	}

	static String text(Object c) {
		if (c instanceof List) {
			StringBuilder sb = new StringBuilder();
			for (Object p : (List<?>) c)
				if (p instanceof Map && ((Map<?, ?>) p).get("text") != null)
					sb.append(((Map<?, ?>) p).get("text"));
			return sb.toString();
		}
		return c == null ? "" : String.valueOf(c);
	}

	static String first(String user) {
		String s = user.trim();
		int nl = s.indexOf('\n');
		if (nl > 0)
			s = s.substring(0, nl).trim();
		return s.length() > 300 ? s.substring(0, 300) : s;
	}

	static String names(String user) {
		LinkedHashSet<String> found = new LinkedHashSet<String>();
		Matcher m = PLACEHOLDER.matcher(user);
		while (m.find())
			found.add(m.group());
		return found.isEmpty() ? "none" : String.join(", ", found);
	}

	/** A plain answer: the question quoted, and the names it holds. */
	static String said(String user) {
		return "You asked: " + first(user) + "\nThe names in it: " + names(user) + ".";
	}

	/** One JSON object with the fields the notes and tasks ask for. */
	static String object(String user) {
		JSONObject o = new JSONObject();
		o.put("summary", "The material begins: " + first(user));
		o.put("likely_cause", "What the material names: " + names(user));
		o.put("confidence", "low");
		JSONArray steps = new JSONArray();
		steps.add("Read the material's lines about " + names(user) + ".");
		o.put("next_steps", steps);
		o.put("severity_opinion", "warn");
		o.put("verdict", "warn");
		o.put("title", first(user));
		o.put("items", new JSONArray());
		return o.toJSONString();
	}

	static void answer(HttpExchange x, int status, String json) throws IOException {
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json");
		x.sendResponseHeaders(status, b.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(b);
		}
	}

	public static void main(String[] args) throws Exception {
		ChatCompletionsStub s = new ChatCompletionsStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		s.start();
		System.out.println("chat-completions stand-in at " + s.baseUrl() + " (ai_provider compatible, ai_base_url)");
	}
}
