package branevik.ai;

import com.branevik.client.Worker;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.api.ApiJson;
import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.rbac.AuditLog;
import branevik.rbac.Principal;
import branevik.watch.Spend;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <b>The assistant.</b> It answers an administrator's question with the
 * configured AI service, runs the tools the service asks for through this
 * server's own MCP endpoint with that administrator's session, and keeps the
 * conversation in server memory.
 */
public class AiAssistant {

	/**
	 * How long an idle conversation lives in memory.
	 */
	static final long IDLE_LIFE = 2 * 60 * 60 * 1000;

	/**
	 * The most a single tool result may put in a question.
	 */
	static final int MAX_RESULT_CHARS = 60000;

	/**
	 * All conversations on this server, in the order they were started.
	 */
	static final LinkedHashMap conversations = new LinkedHashMap();

	/**
	 * Numbers the JSON-RPC requests sent to the MCP endpoint.
	 */
	static int request_counter = 0;

	/**
	 * One question of a conversation: what was asked, what was sent, the
	 * answer and what was found on the way.
	 */
	public static class Turn {
		public String question = "";
		public String sent = "";
		public String answer = "";
		public String note = "";
		public Vector proposals = new Vector();
		public Vector places = new Vector();
		public Properties counts = new Properties();
		public int toolCalls = 0;
	}

	/**
	 * A place reference the AI service put in its answer: [[ui:ref]].
	 */
	static final Pattern PLACE = Pattern.compile("[ \\t]*\\[\\[ui:([^\\]\\s]+)\\]\\]");

	/**
	 * Takes the place references out of the answer text and collects the
	 * known ones (at most 20, each once) into places.
	 */
	static String takePlaces(String text, Vector places) {
		// Text with no reference skips loading the map.
		if (text.indexOf("[[ui:") < 0)
			return text;
		UiMap map = UiMap.get();
		// The pattern also takes the spaces and tabs before a reference, so no trailing blank is
		// left where it stood.
		Matcher m = PLACE.matcher(text);
		StringBuffer sb = new StringBuffer();
		HashSet seen = new HashSet();
		while (m.find()) {
			UiMap.Entry e = map.byRef(m.group(1));
			// Every reference is removed from the text, even an unknown one or one past the 20th;
			// only the first 20 distinct known ones are kept.
			if (e != null && seen.add(e.ref) && places.size() < 20)
				places.addElement(UiMap.place(e));
			// The replacement is empty, so appendReplacement has no $ or backslash to interpret.
			m.appendReplacement(sb, "");
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * <b>A conversation of the assistant.</b> It belongs to one owner, keeps
	 * its history between questions, and can be stopped on its own.
	 */
	public static class Conversation {
		public String id;
		/**
		 * Who owns this conversation: a user id if there is one, or
		 * "user:conn/name".
		 */
		public String owner;
		/**
		 * Who asked, for the audit trail and the log.
		 */
		public String ownerLabel;
		public String scenario;
		/**
		 * "read", or "propose" when the settings allow writes.
		 */
		public String mode;
		/**
		 * The areas the assistant may reach, copied from the settings when
		 * the conversation was started.
		 */
		public String areas;
		/**
		 * The session tool calls are made with.
		 */
		public SessionCrush session;
		/**
		 * Placeholders used for the names hidden from the AI service.
		 */
		public branevik.ai.AiCleaner.Names names = new branevik.ai.AiCleaner.Names();
		/**
		 * The history handed to the AI service with every call.
		 */
		public final JSONArray messages = new JSONArray();
		/**
		 * What happened and when, for the 'show details' view; the newest 400.
		 */
		public final Vector steps = new Vector();
		/**
		 * How many of the oldest steps were trimmed from steps.
		 */
		int stepsDropped = 0;
		/**
		 * The questions of this conversation.
		 */
		public final Vector turns = new Vector();
		/**
		 * idle, running, done, or failed.
		 */
		public volatile String state = "idle";
		public String error = "";
		/**
		 * The tokens this conversation has cost.
		 */
		public long tokens = 0;
		/**
		 * Input, output, cache read and cache write tokens.
		 */
		public long input = 0, output = 0, cacheRead = 0, cacheWrite = 0;
		/**
		 * Tool calls used, and calls to the AI service.
		 */
		public int toolCalls = 0, apiCalls = 0;
		/**
		 * Set by the administrator's request. Checked at every step.
		 */
		public volatile boolean stop = false;
		/**
		 * True when the model's last message ended its answer rather than
		 * asking for tools.
		 */
		public boolean answered = false;
		/**
		 * When the conversation was started and when it was last used, so an
		 * idle one goes away.
		 */
		public long created = System.currentTimeMillis(), touched = System.currentTimeMillis();
		/**
		 * The provider, base URL and model chosen when it was started; every
		 * question in it is asked with these.
		 */
		public String provider, base, model;
		public String system = null;
		public String effort = null;
		public boolean open = true;

		/**
		 * Keeps what happened, for the 'show details' view.
		 */
		synchronized void step(String text) {
			Properties p = new Properties();
			p.put("time", String.valueOf(System.currentTimeMillis()));
			p.put("text", text);
			steps.addElement(p);
			// Step numbers count every step ever recorded; stepsDropped says how many of the
			// oldest are no longer kept.
			while (steps.size() > 400) {
				steps.remove(0);
				stepsDropped++;
			}
		}
	}

	/**
	 * Finds a conversation by its id.
	 *
	 * @param id
	 *            The conversation's id.
	 * @param owner
	 *            Who asks for it.
	 * @param root
	 *            Whether the caller may reach conversations of any owner.
	 * @return The conversation, or null when it is missing or belongs to
	 *         someone else.
	 */
	public static Conversation get(String id, String owner, boolean root) {
		synchronized (conversations) {
			// expire has no lock of its own; it must run while conversations is held.
			expire();
			Conversation c = (Conversation) conversations.get(id);
			// Another owner's conversation gives null just as a missing one does.
			if (c == null || (!root && !c.owner.equals(owner)))
				return null;
			return c;
		}
	}

	/**
	 * Removes idle conversations that are not running, and the oldest ones
	 * that are not running while there are more than 100.
	 */
	static void expire() {
		// Running conversations are never removed, however long they have been idle.
		long now = System.currentTimeMillis();
		for (Iterator i = conversations.values().iterator(); i.hasNext();) {
			Conversation c = (Conversation) i.next();
			if (!c.state.equals("running") && now - c.touched > IDLE_LIFE)
				i.remove();
		}
		// Removes the oldest by start order, skipping running ones. With 103 kept and the first 2
		// running, the 3rd, 4th and 5th go. The count can stay over 100 when the rest are all
		// running.
		while (conversations.size() > 100) {
			boolean removed = false;
			for (Iterator i = conversations.values().iterator(); i.hasNext() && !removed;) {
				if (!((Conversation) i.next()).state.equals("running")) {
					i.remove();
					removed = true;
				}
			}
			if (!removed)
				break;
		}
	}

	/**
	 * Starts a conversation for this session. The AI service is asked only
	 * when a question is sent.
	 *
	 * @param session
	 *            The server session being worked on.
	 * @param caller
	 *            The authenticated person making the request.
	 * @param scenario
	 *            The scenario the conversation is started for.
	 * @return The new conversation.
	 */
	static Conversation create(SessionCrush session, Principal caller, String scenario) {
		Conversation c = new Conversation();
		// The id starts with the start time in base 36.
		c.id = "ai-" + Long.toString(System.currentTimeMillis(), 36) + "-" + Common.makeBoundary(8);
		c.owner = who(caller);
		c.ownerLabel = caller.label();
		c.session = session;
		c.scenario = scenario;
		// Any writes value other than "off" gives propose mode.
		c.mode = AiSettings.writes().equals("off") ? "read" : "propose";
		// Settings are copied now, so a later change to them does not affect a conversation
		// already started.
		c.areas = AiSettings.areas();
		c.provider = AiSettings.provider();
		c.base = AiSettings.baseUrl();
		c.model = AiSettings.model();
		synchronized (conversations) {
			expire();
			// An owner keeps at most 10 conversations; the oldest one not
			// running makes room.
			int mine = 0;
			// Counted after expire, so only conversations that survived it count toward the 10.
			for (Iterator i = conversations.values().iterator(); i.hasNext();) {
				Conversation o = (Conversation) i.next();
				if (o.owner.equals(c.owner))
					mine++;
			}
			// Removes at most one, so 10 becomes 10 after the put. When all 10 are running,
			// nothing is removed and the owner ends up with 11.
			if (mine >= 10) {
				for (Iterator i = conversations.values().iterator(); i.hasNext();) {
					Conversation o = (Conversation) i.next();
					if (o.owner.equals(c.owner) && !o.state.equals("running")) {
						i.remove();
						break;
					}
				}
			}
			conversations.put(c.id, c);
		}
		return c;
	}

	/**
	 * Whoever asked, named so that one person maps to one owner. An
	 * administrator has a user id and it is his.
	 *
	 * @param caller
	 *            The authenticated caller making the request.
	 * @return The owner name.
	 */
	public static String who(Principal caller) {
		// An empty userId falls back to connection and name.
		return (!caller.userId.equals("")) ? caller.userId : "user:" + caller.conn + "/" + caller.name;
	}

	/**
	 * Asks a question. The question is cleaned here and only the cleaned
	 * text goes out; the service is then called on a worker.
	 *
	 * @param session
	 *            The server session being worked on.
	 * @param caller
	 *            The authenticated person making the request.
	 * @param scenario
	 *            The scenario for a new conversation.
	 * @param question
	 *            The administrator's question, as typed.
	 * @param material
	 *            Text the administrator attached to the question, if any.
	 * @param existing
	 *            A conversation whose history this question continues, or null
	 *            to start a new one.
	 * @return The conversation the question was asked in.
	 * @throws Exception
	 *             When material is attached to a later question, or the
	 *             conversation is running or has ended.
	 */
	public static Conversation ask(SessionCrush session, Principal caller, String scenario, String question, AiStore.Prepared material, Conversation existing) throws Exception {
		Conversation c = existing;
		if (c == null) {
			c = create(session, caller, scenario);
			// A new conversation takes over the material's placeholders, so the question is
			// cleaned with the same placeholders the material already uses.
			if (material != null)
				c.names = material.names;
		} else {
			// This check runs before any state changes, so a refused request leaves the
			// conversation as it was.
			if (material != null)
				throw new Exception("Material is attached to the first question of a conversation only. Start a new conversation for it.");
		}
		synchronized (c) {
			// The check and the switch to running happen under the conversation's lock, so two
			// questions cannot run on one conversation at once.
			if (c.state.equals("running"))
				throw new Exception("The assistant is still working on the last question of this conversation.");
			if (!c.open)
				throw new Exception("This conversation ended early (an error, a stop or a limit) and cannot go on. Start a new one.");
			c.state = "running";
			// Clears an earlier stop request, so it does not end this new question.
			c.stop = false;
			c.error = "";
			// Tool calls from now on use the session of this latest request.
			c.session = session;
			c.touched = System.currentTimeMillis();
		}
		// Clean the question before it goes to the service.
		branevik.ai.AiCleaner.Rules rules = branevik.ai.AiKnown.rules(session);
		branevik.ai.AiCleaner.Result cleaned = branevik.ai.AiCleaner.clean(question, rules, c.names);
		Turn t = new Turn();
		t.question = question;
		StringBuilder sent = new StringBuilder(cleaned.text);
		addCounts(t.counts, cleaned.counts);
		if (material != null) {
			// The material is wrapped in a tag named after its source and appended as given. Only
			// the question is cleaned here, but its counts are still added to the turn.
			sent.append("\n\n<").append(tagOf(material.source)).append(">\n").append(material.text).append("\n</").append(tagOf(material.source)).append(">");
			if (!material.note.equals(""))
				sent.append("\n(").append(material.note).append(")");
			addCounts(t.counts, material.counts);
		}
		t.sent = sent.toString();
		// The question is wrapped in the user message format of the conversation's provider.
		JSONObject user = AiProviders.protocol(c.provider).user(t.sent);
		synchronized (c) {
			c.turns.addElement(t);
			c.messages.add(user);
			c.answered = false;
		}
		AiStore.countQuestion();
		c.step("Question " + c.turns.size() + " sent to the AI service, cleaned: " + describeCounts(t.counts) + ".");
		AuditLog.write("ai", c.ownerLabel, "server.ai.use", "assistant " + c.scenario, "asked", "conversation " + c.id + ", " + t.sent.length() + " characters, cleaned: " + describeCounts(t.counts), caller.ip);
		final Conversation conv = c;
		final Turn turn = t;
		// ask returns at once; the answer arrives on the worker and is read back through json.
		Worker.startWorker(new Runnable() {
			@Override
			public void run() {
				loop(conv, turn);
			}
		}, "AI assistant " + c.id);
		return c;
	}

	static String tagOf(String source) {
		// A log attachment becomes <attached_server_log>, thread dumps <attached_thread_dump>,
		// anything else <attached_text>.
		return source.equals("log") ? "attached_server_log" : (source.equals("threads") ? "attached_thread_dump" : "attached_text");
	}

	/**
	 * Adds counts by kind: {email=2} plus {email=3, ip=1} gives {email=5, ip=1}. Both sides must
	 * hold integer strings.
	 */
	static void addCounts(Properties into, Properties from) {
		for (Iterator i = from.keySet().iterator(); i.hasNext();) {
			String k = String.valueOf(i.next());
			into.put(k, String.valueOf(Integer.parseInt(into.getProperty(k, "0")) + Integer.parseInt(from.getProperty(k, "0"))));
		}
	}

	/**
	 * Describes what was replaced before a text left the server, as
	 * "count kind" pairs sorted by kind.
	 *
	 * @param counts
	 *            The replacement counts by kind.
	 * @return The description.
	 */
	public static String describeCounts(Properties counts) {
		// Keys must be strings. {ip=1, email=5} gives "5 email, 1 ip".
		if (counts.size() == 0)
			return "nothing needed replacing";
		StringBuilder sb = new StringBuilder();
		Vector keys = new Vector(counts.keySet());
		Collections.sort(keys);
		for (int index = 0; index < keys.size(); index++)
			sb.append(index > 0 ? ", " : "").append(counts.getProperty((String) keys.elementAt(index))).append(' ').append(keys.elementAt(index));
		return sb.toString();
	}

	/**
	 * Runs the assistant for one question: ask the service, run the tools it
	 * asks for, repeat until it answers or something stops it.
	 *
	 * @param c
	 *            The conversation.
	 * @param t
	 *            The question being answered.
	 */
	static void loop(Conversation c, Turn t) {
		// Records that the service has already been told the tool-call limit is reached. Without
		// it the question would end on the first reply past the limit, before the service could
		// answer.
		boolean limitSaid = false;
		try {
			// Stop, budget and session are checked again before every paid call, so a stop or
			// logout takes effect within one round.
			while (true) {
				if (c.stop) {
					finish(c, t, "", "Stopped by the administrator.");
					return;
				}
				String why = AiStore.budgetRefusal();
				if (why != null) {
					finish(c, t, "", why);
					return;
				}
				if (c.session.user == null || !c.session.uiBG("user_logged_in")) {
					finish(c, t, "", "The administrator's session ended.");
					return;
				}
				AiProtocol proto = AiProviders.protocol(c.provider);
				// Counted before the call, so failed calls count too.
				c.apiCalls++;
				c.step("Asking the AI service (" + AiProviders.get(c.provider).label + ", " + c.model + ", call " + c.apiCalls + ").");
				AiClient.Answer reply = proto.call(c);
				if (!reply.ok()) {
					fail(c, t, reply.error);
					return;
				}
				long n = reply.tokens();
				synchronized (c) {
					c.tokens += n;
					c.input += reply.input;
					c.output += reply.output;
					c.cacheRead += reply.cacheRead;
					c.cacheWrite += reply.cacheWrite;
					c.messages.add(reply.message);
					// Any stop reason other than "tool" counts as answered, and finish copies that
					// into open.
					c.answered = !reply.stop.equals("tool");
				}
				AiStore.addTokens(n, c.owner);
				// The model the service reports is used when present; otherwise the conversation's
				// configured model.
				Spend.record("assistant", (reply.model != null && !reply.model.equals("")) ? reply.model : c.model, reply.input, reply.cacheWrite, reply.cacheRead, reply.output);
				// A refusal, an output cut or a full context still ends the question as answered,
				// with the note shown beside the text.
				if (!reply.stop.equals("tool")) {
					String note = "";
					if (reply.stop.equals("refusal"))
						note = "The AI service declined to answer this question.";
					else if (reply.stop.equals("max"))
						note = "The answer was cut off at the output limit (ai_max_output).";
					else if (reply.stop.equals("context"))
						note = "The conversation is longer than the model can read. Start a new conversation.";
					finish(c, t, reply.text, note);
					return;
				}
				if (reply.text.trim().length() > 0)
					c.step("AI: " + shorten(branevik.ai.AiCleaner.restore(reply.text.trim(), c.names), 300));
				// The service was already told the limit is reached and still
				// asked for tools.
				if (t.toolCalls >= AiSettings.maxToolCalls() && limitSaid) {
					finish(c, t, reply.text, "The assistant kept calling tools after its limit; this is what it had.");
					return;
				}
				JSONArray results = new JSONArray();
				for (int index = 0; index < reply.calls.size(); index++) {
					Map call = (Map) reply.calls.get(index);
					JSONObject res = new JSONObject();
					res.put("id", call.get("id"));
					// The limit is checked for each call, not once per reply. With a limit of 25
					// and 23 calls used, a reply asking for 5 tools runs 2, and the other 3 get
					// the limit message and set limitSaid.
					if (t.toolCalls >= AiSettings.maxToolCalls()) {
						limitSaid = true;
						res.put("content", "The server's limit of " + AiSettings.maxToolCalls() + " tool calls for one question is reached (ai_max_tool_calls). Answer now with what you have, and say what you could not check.");
						res.put("is_error", Boolean.TRUE);
					} else if (call.get("bad") != null) {
						res.put("content", String.valueOf(call.get("bad")));
						res.put("is_error", Boolean.TRUE);
					} else {
						c.toolCalls++;
						t.toolCalls++;
						// Arguments that are not an object are replaced by an empty one.
						Object[] out = runTool(c, t, String.valueOf(call.get("name")), call.get("input") instanceof Map ? (Map) call.get("input") : new JSONObject());
						res.put("content", out[0]);
						if (Boolean.TRUE.equals(out[1]))
							res.put("is_error", Boolean.TRUE);
					}
					results.add(res);
				}
				// Back in the protocol the answer came from.
				JSONArray answers = proto.results(results);
				synchronized (c) {
					c.messages.addAll(answers);
				}
			}
		} catch (Throwable e) {
			// Any failure ends the question so the conversation does not stay
			// "running".
			Log.log("SERVER", 0, "AI assistant " + c.id + " failed:");
			Log.log("SERVER", 0, e instanceof Exception ? (Exception) e : new Exception(e));
			fail(c, t, "The assistant failed on the server: " + e.getClass().getSimpleName() + (e.getMessage() == null ? "" : " " + e.getMessage()));
		}
	}

	/**
	 * Keeps a finished answer in memory so the browser can show it, and
	 * records the question.
	 *
	 * @param c
	 *            The conversation.
	 * @param t
	 *            The question being answered.
	 * @param text
	 *            The answer as the service gave it.
	 * @param note
	 *            A note shown with the answer, or empty.
	 */
	static void finish(Conversation c, Turn t, String text, String note) {
		Vector places = new Vector();
		// Put the hidden names back in the answer.
		String answer = branevik.ai.AiCleaner.restore(text, c.names);
		try {
			answer = takePlaces(answer, places);
		} catch (Throwable e) {
			// The answer is kept as it is.
		}
		synchronized (c) {
			t.answer = answer;
			t.places = places;
			t.note = note;
			c.state = "done";
			c.touched = System.currentTimeMillis();
			// Only a conversation whose last answer the model ended can go on.
			c.open = c.answered;
		}
		c.step("Done: " + c.tokens + " tokens so far in this conversation, " + t.toolCalls + " tool calls for this question (" + c.toolCalls + " in all)." + (note.equals("") ? "" : " " + note));
		Properties rec = new Properties();
		// The question's number in the conversation makes the record id unique per question.
		rec.put("id", c.id + "-" + c.turns.size());
		rec.put("time", String.valueOf(System.currentTimeMillis()));
		rec.put("who", c.owner);
		rec.put("who_label", c.ownerLabel);
		rec.put("scenario", c.scenario);
		rec.put("model", c.model);
		// The token total is for the whole conversation so far, not only this question.
		rec.put("tokens", String.valueOf(c.tokens));
		rec.put("tool_calls", String.valueOf(t.toolCalls));
		rec.put("proposals", String.valueOf(t.proposals.size()));
		rec.put("cleaned", describeCounts(t.counts));
		rec.put("note", note);
		AiStore.record(rec, t.question, t.answer);
		Log.log("SERVER", 1, "AI assistant " + c.id + ": answered " + c.ownerLabel + " (" + c.scenario + "), " + c.tokens + " tokens, " + t.toolCalls + " tool calls (" + c.toolCalls + " in the conversation), " + t.proposals.size() + " proposals.");
	}

	/**
	 * Ends the question with an error; the conversation cannot go on.
	 *
	 * @param c
	 *            The conversation.
	 * @param t
	 *            The question being answered.
	 * @param error
	 *            The message to report.
	 */
	static void fail(Conversation c, Turn t, String error) {
		synchronized (c) {
			c.state = "failed";
			// A failed conversation is closed, so ask refuses any further question in it.
			c.open = false;
			c.error = error;
			t.note = error;
			c.touched = System.currentTimeMillis();
		}
		c.step("Failed: " + error);
		Log.log("SERVER", 1, "AI assistant " + c.id + ": " + error);
	}

	static String shorten(String s, int max) {
		s = s.replace('\n', ' ').replace('\r', ' ');
		// Line breaks become spaces; "abcdef" with max 3 gives "abc...".
		return (s.length() <= max) ? s : s.substring(0, max) + "...";
	}

	/**
	 * Runs one tool call. ui_search is answered here; the other tools are an
	 * MCP tools/call to this server's own endpoint with the conversation's
	 * session. propose_change is offered only in propose mode.
	 *
	 * @param c
	 *            The conversation.
	 * @param t
	 *            The question being answered.
	 * @param name
	 *            The tool's name.
	 * @param input
	 *            The tool's arguments as the service gave them.
	 * @return The result text and whether the tool failed.
	 */
	static Object[] runTool(Conversation c, Turn t, String name, Map input) throws Exception {
		// Put the hidden names back in the arguments.
		Map args = (Map) branevik.ai.AiCleaner.restoreArgs(input, c.names);
		String mcpName;
		JSONObject mcpArgs = new JSONObject();
		boolean meta = false;
		if (name.equals("ui_search")) {
			String query = (args.get("query") == null) ? "" : String.valueOf(args.get("query")).trim();
			String app = (args.get("app") == null) ? "" : String.valueOf(args.get("app")).trim();
			// Defaults to 10; a numeric limit is clamped to 1..40, so 100 gives 40 and 0 gives 1.
			int limit = 10;
			if (args.get("limit") instanceof Number)
				limit = Math.max(1, Math.min(40, ((Number) args.get("limit")).intValue()));
			if (query.equals(""))
				return new Object[] { "Give the words to look for.", Boolean.TRUE };
			c.step("Looking in the admin screens: " + shorten(query, 120));
			// Answered locally and returned at once, so this text is neither cleaned nor cut to
			// MAX_RESULT_CHARS.
			return new Object[] { UiMap.get().answer(query, limit, app), Boolean.FALSE };
		} else if (name.equals("api_search")) {
			mcpName = "api_search";
			mcpArgs.put("query", args.get("query") == null ? "" : String.valueOf(args.get("query")));
			if (args.get("limit") instanceof Number)
				mcpArgs.put("limit", args.get("limit"));
			meta = true;
			c.step("Looking up operations: " + shorten(String.valueOf(mcpArgs.get("query")), 120));
		} else if (name.equals("api_describe")) {
			mcpName = "api_describe";
			mcpArgs.put("name", String.valueOf(args.get("name")));
			meta = true;
			c.step("Reading the description of " + args.get("name"));
		} else if (name.equals("api_read")) {
			// The read tool is the MCP api_call; mode and areas go with the HTTP request below.
			mcpName = "api_call";
			mcpArgs.put("name", String.valueOf(args.get("name")));
			mcpArgs.put("arguments", args.get("arguments") instanceof Map ? args.get("arguments") : new JSONObject());
			c.step("Reading: " + args.get("name") + " " + shorten(ApiJson.write(mcpArgs.get("arguments")), 200));
		} else if (name.equals("propose_change") && c.mode.equals("propose")) {
			mcpName = "api_propose";
			mcpArgs.put("name", String.valueOf(args.get("name")));
			mcpArgs.put("arguments", args.get("arguments") instanceof Map ? args.get("arguments") : new JSONObject());
			mcpArgs.put("reason", args.get("reason") == null ? "" : String.valueOf(args.get("reason")));
			c.step("Proposing a change: " + args.get("name"));
		} else {
			return new Object[] { "There is no tool " + name + ".", Boolean.TRUE };
		}
		JSONObject params = new JSONObject();
		params.put("name", mcpName);
		params.put("arguments", mcpArgs);
		JSONObject rpc = new JSONObject();
		rpc.put("jsonrpc", "2.0");
		// The first request id is 1.
		rpc.put("id", (long) ++request_counter);
		rpc.put("method", "tools/call");
		rpc.put("params", params);
		// The request runs with the conversation's session, mode and areas, so tools reach only
		// what they allow.
		AiHttp http = AiHttp.run(c.session, "POST", "/WebInterface/api/v1/mcp", ApiJson.write(rpc).getBytes("UTF8"), c.mode, c.areas, "ai" + Long.toString(System.nanoTime(), 36));
		// A refused or failed call is handed back to the service as a tool
		// error.
		Map answer = null;
		try {
			// An empty or unparseable body leaves answer null, and the call is reported as refused
			// with the HTTP status and raw text.
			answer = (http.answer.length == 0) ? null : ApiJson.parseObject(http.answer);
		} catch (Exception ignore) {
		}
		Object result = (answer == null) ? null : answer.get("result");
		String text;
		boolean error;
		// A call counts as refused when the status is 400 or more, or when there is no result
		// object, even with status 200.
		if (http.status >= 400 || !(result instanceof Map)) {
			Object err = (answer == null) ? null : answer.get("error");
			text = "The server refused the call (" + http.status + "): " + ((err instanceof Map) ? String.valueOf(((Map) err).get("message")) : http.text());
			error = true;
		} else {
			Map res = (Map) result;
			error = Boolean.TRUE.equals(res.get("isError"));
			StringBuilder sb = new StringBuilder();
			Object content = res.get("content");
			// Only the text parts are joined, with no separator; any other kind of content is
			// dropped.
			if (content instanceof List)
				for (int index = 0; index < ((List) content).size(); index++) {
					Object part = ((List) content).get(index);
					if (part instanceof Map && ((Map) part).get("text") != null)
						sb.append(((Map) part).get("text"));
				}
			text = sb.toString();
			// A proposal id is kept only when the call did not report an error.
			if (mcpName.equals("api_propose") && !error) {
				// Keep the proposal's id so the administrator can approve or
				// reject it.
				Object sc = res.get("structuredContent");
				Object pr = (sc instanceof Map) ? ((Map) sc).get("proposal") : null;
				if (pr instanceof Map && ((Map) pr).get("id") != null) {
					t.proposals.addElement(String.valueOf(((Map) pr).get("id")));
					c.step("Proposal " + ((Map) pr).get("id") + " kept for you to approve or reject.");
				}
			}
		}
		if (error)
			c.step("The server answered with an error: " + shorten(text, 200));
		// Operation lookups are not cleaned.
		if (!meta) {
			branevik.ai.AiCleaner.Result cleaned = branevik.ai.AiCleaner.clean(text, branevik.ai.AiKnown.rules(c.session), c.names);
			addCounts(t.counts, cleaned.counts);
			text = cleaned.text;
		}
		// The cut is made after cleaning, on the text the service will see. A 75000-character
		// result keeps its first 60000 characters plus the hint.
		if (text.length() > MAX_RESULT_CHARS)
			text = text.substring(0, MAX_RESULT_CHARS) + "\n... (cut by the server at " + MAX_RESULT_CHARS + " characters: ask for less, with a filter, a limit or fields)";
		return new Object[] { text, error };
	}

	/**
	 * Everything about a conversation that the browser shows: its state, its
	 * token counts, the steps from fromStep on, and its questions.
	 *
	 * @param c
	 *            The conversation.
	 * @param fromStep
	 *            The first step to show, so the browser asks only for what is new.
	 * @return The conversation as JSON.
	 */
	public static JSONObject json(Conversation c, int fromStep) {
		JSONObject o = new JSONObject();
		// Read under the conversation's lock, the same lock the loop holds when it updates the
		// counters and history.
		synchronized (c) {
			o.put("id", c.id);
			o.put("state", c.state);
			o.put("scenario", c.scenario);
			o.put("model", c.model);
			o.put("provider", AiProviders.get(c.provider).label);
			o.put("mode", c.mode);
			o.put("open", c.open);
			o.put("error", c.error);
			o.put("tokens", c.tokens);
			o.put("input_tokens", c.input);
			o.put("output_tokens", c.output);
			o.put("cache_read_tokens", c.cacheRead);
			o.put("cache_write_tokens", c.cacheWrite);
			o.put("tool_calls", (long) c.toolCalls);
			o.put("placeholders", (long) c.names.size());
			JSONArray steps = new JSONArray();
			// A negative fromStep is treated as 0.
			for (int index = Math.max(0, fromStep - c.stepsDropped); index < c.steps.size(); index++) {
				Properties s = (Properties) c.steps.elementAt(index);
				JSONObject so = new JSONObject();
				so.put("time", Long.valueOf(s.getProperty("time")));
				so.put("text", s.getProperty("text"));
				steps.add(so);
			}
			o.put("steps", steps);
			// The browser passes this back as fromStep to get only newer steps.
			o.put("step_count", (long) c.stepsDropped + c.steps.size());
			JSONArray turns = new JSONArray();
			for (int index = 0; index < c.turns.size(); index++) {
				Turn t = (Turn) c.turns.elementAt(index);
				JSONObject to = new JSONObject();
				to.put("question", t.question);
				to.put("sent", t.sent);
				to.put("answer", t.answer);
				to.put("note", t.note);
				to.put("cleaned", describeCounts(t.counts));
				to.put("tool_calls", (long) t.toolCalls);
				JSONArray pr = new JSONArray();
				for (int i = 0; i < t.proposals.size(); i++)
					pr.add(t.proposals.elementAt(i));
				to.put("proposals", pr);
				JSONArray pl = new JSONArray();
				for (int i = 0; i < t.places.size(); i++)
					pl.add(t.places.elementAt(i));
				to.put("places", pl);
				turns.add(to);
			}
			o.put("turns", turns);
		}
		return o;
	}
}
