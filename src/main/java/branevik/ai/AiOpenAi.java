package branevik.ai;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.api.ApiJson;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Calls to the OpenAI chat completions protocol, and the builder of the body.
 *
 * The length parameter (max_completion_tokens or max_tokens) and reasoning_effort differ between models,
 * so a rejection that names one of them adapts the next request, and the choice is remembered per model.
 */
public class AiOpenAi implements AiProtocol {
	/** What was learned about a model's parameters, by "provider/model/what". */
	static final Properties learned = new Properties();

	/**
	 * Providers whose auth is "api-key" get that header, and all others get a Bearer token.
	 */
	static Vector headers(String provider, String key) {
		Vector h = new Vector();
		// no key, no authorization header
		if (key == null || key.equals(""))
			return h;
		if (branevik.ai.AiProviders.get(provider).auth.equals("api-key"))
			h.addElement("api-key: " + key);
		else
			h.addElement("Authorization: Bearer " + key);
		return h;
	}

	static String learnedOf(String provider, String model, String what) {
		return learned.getProperty(provider + "/" + model + "/" + what, "");
	}

	static void learn(String provider, String model, String what, String value) {
		learned.put(provider + "/" + model + "/" + what, value);
	}

	/** The length parameter: what the model showed it wants, else the provider's own. */
	static String lengthParam(String provider, String model) {
		String l = learnedOf(provider, model, "length");
		if (!l.equals(""))
			return l;
		return (provider.equals("openai") || provider.equals("azure")) ? "max_completion_tokens" : "max_tokens";
	}

	/** reasoning_effort for this model, or none at all; "xhigh" and "max" are sent as "high". */
	static String effort(String provider, String model) {
		return effort(provider, model, null);
	}

	/** The tab's effort when the user set one, the setting otherwise. */
	static String effort(String provider, String model, String own) {
		String e = (own != null && !own.equals("")) ? own : AiSettings.effort();
		// "default" sends no parameter at all, and a model that has rejected effort never gets it
		// again.
		if (e.equals("default") || learnedOf(provider, model, "effort").equals("no"))
			return null;
		return (e.equals("xhigh") || e.equals("max")) ? "high" : e;
	}

	static JSONArray tools(String mode) {
		JSONArray in = AiPrompts.tools(mode);
		JSONArray out = new JSONArray();
		for (int x = 0; x < in.size(); x++) {
			Map t = (Map) in.get(x);
			JSONObject f = new JSONObject();
			f.put("name", t.get("name"));
			f.put("description", t.get("description"));
			f.put("parameters", t.get("input_schema")); // already a JSON Schema
			JSONObject wrapper = new JSONObject();
			wrapper.put("type", "function");
			wrapper.put("function", f);
			out.add(wrapper);
		}
		return out;
	}

	/** Builds the request body anew for each try. */
	interface Body { JSONObject build(); }

	/** Sends the body; on a rejection that names the length or effort parameter, adapts and tries again, up to three sends in all. */
	static AiClient.Reply sendAdapting(String provider, String model, String url, String key, Body body) throws Exception {
		AiClient.Reply r = null;
		for (int tries = 0; tries < 3; tries++) {
			// Any status but 400 returns at once. Each 400 that names a known parameter records
			// one choice and sends again, for example effort rejected, then length rejected, then
			// success on the third send.
			r = AiClient.send("POST", url, ApiJson.write(body.build()).getBytes("UTF8"), headers(provider, key));
			if (r.status != 400)
				break;
			String e = r.errorText();
			// Effort is tested first, so an error naming both effort and length drops effort only
			// on this try.
			if (e.indexOf("reasoning_effort") >= 0 || e.indexOf("reasoning effort") >= 0) {
				// Effort was already left out and is still rejected, so another try would send the
				// same body.
				if (learnedOf(provider, model, "effort").equals("no"))
					break;
				learn(provider, model, "effort", "no");
			} else if (e.indexOf("max_completion_tokens") >= 0 && lengthParam(provider, model).equals("max_completion_tokens") && e.indexOf("max_tokens") < 0) {
				// the model rejects max_completion_tokens
				learn(provider, model, "length", "max_tokens");
			} else if (e.indexOf("max_completion_tokens") >= 0 && lengthParam(provider, model).equals("max_tokens")) {
				learn(provider, model, "length", "max_completion_tokens");
			} else if (e.indexOf("max_tokens") >= 0 && lengthParam(provider, model).equals("max_completion_tokens")) {
				learn(provider, model, "length", "max_tokens");
			} else 
				break;
		}
		return r;
	}

	@SuppressWarnings("unchecked")
	public AiClient.Answer call(AiAssistant.Conversation c) throws Exception {
		AiClient.Answer a = new AiClient.Answer();
		String key = AiSettings.keyFor(c.base);
		// a provider that needs no key may be called without one
		if (key == null && AiProviders.get(c.provider).keyRequired()) {
			// keySet() being true means a key exists, but not for this base address.
			a.error = AiSettings.keySet() ? "The API key was saved for another address than the service's. Save the key again." : "No API key is set (Preferences, AI Assistant).";
			return a;
		}
		AiClient.Reply r = sendAdapting(c.provider, c.model, AiClient.endpoint(c.base, "/chat/completions"), key, new Body() {
			public JSONObject build() {
				JSONObject req = new JSONObject();
				req.put("model", c.model);
				// the conversation's own system prompt, else the scenario's
				JSONArray msgs = new JSONArray();
				JSONObject sys = new JSONObject();
				sys.put("role", "system");
				sys.put("content", (c.system != null) ? c.system : AiPrompts.system(c.scenario, c.mode));
				msgs.add(sys);
				// The copy is taken under the conversation's lock, so messages added meanwhile do
				// not change it partway.
				synchronized (c) {
					msgs.addAll(c.messages);
				}
				req.put("messages", msgs);
				// Mode "none" sends no tool list at all.
				if (!"none".equals(c.mode))
					req.put("tools", tools(c.mode));
				req.put(lengthParam(c.provider, c.model), Long.valueOf(AiSettings.maxOutput()));
				String e = effort(c.provider, c.model, c.effort);
				if (e != null)
					req.put("reasoning_effort", e);
				return req;
			}
		});
		if (!r.ok()) {
			a.error = (r.error == null) ? "The AI service did not answer." : r.error;
			return a;
		}
		a.model = r.body.get("model") == null ? "" : String.valueOf(r.body.get("model"));
		Object u = r.body.get("usage");
		if (u instanceof Map) {
			// the prompt count includes what was read from the cache, so the two are counted apart
			long prompt = AiClient.num(((Map) u).get("prompt_tokens"));
			Object d = ((Map) u).get("prompt_tokens_details");
			long cached = (d instanceof Map) ? AiClient.num(((Map) d).get("cached_tokens")) : 0;
			a.cacheRead = cached;
			// For example, 1200 prompt tokens with 1000 cached give 200 input tokens and 1000 read
			// from the cache.
			a.input = Math.max(0, prompt - cached);
			a.output = AiClient.num(((Map) u).get("completion_tokens"));
		}
		Object ch = r.body.get("choices");
		// Only the first choice is used.
		Map choice = (ch instanceof List && ((List) ch).size() > 0 && ((List) ch).get(0) instanceof Map) ? (Map) ((List) ch).get(0) : null;
		Map msg = (choice != null && choice.get("message") instanceof Map) ? (Map) choice.get("message") : null;
		if (msg == null) {
			a.error = "The AI service answered without a message.";
			return a;
		}
		String finish = choice.get("finish_reason") == null ? "" : String.valueOf(choice.get("finish_reason"));
		a.text = content(msg.get("content"));
		// the assistant message is kept for the next turn
		a.message = new JSONObject();
		a.message.put("role", "assistant");
		// content is kept as null when it is neither text nor a list of parts
		a.message.put("content", (msg.get("content") instanceof String || msg.get("content") instanceof List) ? msg.get("content") : null);
		// extra_content is passed back as it came
		if (msg.get("extra_content") != null)
			a.message.put("extra_content", msg.get("extra_content"));
		Object tc = msg.get("tool_calls");
		if (tc instanceof List && ((List) tc).size() > 0) {
			a.message.put("tool_calls", tc);
			for (int x = 0; x < ((List) tc).size(); x++) {
				Object item = ((List) tc).get(x);
				if (item instanceof Map) {
					// A call without a function object still gets an entry, and its name becomes
					// the text "null".
					Map f = ((Map) item).get("function") instanceof Map ? (Map) ((Map) item).get("function") : new JSONObject();
					JSONObject call = new JSONObject();
					call.put("id", ((Map) item).get("id"));
					call.put("name", String.valueOf(f.get("name")));
					// the arguments arrive as a JSON string, which may not parse
					try {
						call.put("input", AiClient.arguments(f.get("arguments")));
					} catch (Exception e) {
						call.put("input", new JSONObject());
						// "bad" marks the call so that the error can go back to the model instead
						// of running it.
						call.put("bad", "The arguments of this call are not a JSON object. Send them again as one.");
					}
					a.calls.add(call);
				}
			}
		}
		// a refusal has a field of its own beside the content
		String refusal = msg.get("refusal") == null ? "" : String.valueOf(msg.get("refusal"));
		// The stop reasons rank as refusal, then tool call, then length, then content filter. Any
		// other finish leaves stop unset.
		if (!refusal.equals("") && !refusal.equals("null")) {
			a.stop = "refusal";
			if (a.text.equals(""))
				a.text = refusal;
		} else if (a.calls.size() > 0) {
			a.stop = "tool";
		} else if (finish.equals("length")) {
			a.stop = "max";
		} else if (finish.equals("content_filter")) {
			a.stop = "refusal";
		}
		return a;
	}

	/** A string of text, or a list of parts of which some are text and some are not. */
	static String content(Object c) {
		// Text parts are joined by a blank line, and parts with no "text" are skipped.
		if (c instanceof String)
			return (String) c;
		if (!(c instanceof List))
			return "";
		StringBuilder sb = new StringBuilder();
		for (int x = 0; x < ((List) c).size(); x++) {
			Object p = ((List) c).get(x);
			if (p instanceof Map && ((Map) p).get("text") != null)
				sb.append(sb.length() > 0 ? "\n\n" : "").append(((Map) p).get("text"));
		}
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	public JSONObject user(String text) {
		JSONObject m = new JSONObject();
		m.put("role", "user");
		m.put("content", text);
		return m;
	}

	@SuppressWarnings("unchecked")
	public JSONArray results(JSONArray results) {
		JSONArray out = new JSONArray();
		for (int x = 0; x < results.size(); x++) {
			Map r = (Map) results.get(x);
			JSONObject m = new JSONObject();
			m.put("role", "tool");
			m.put("tool_call_id", r.get("id"));
			// Only a literal TRUE in is_error adds the "Error: " prefix.
			m.put("content", (Boolean.TRUE.equals(r.get("is_error")) ? "Error: " : "") + r.get("content"));
			out.add(m);
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	public String test(final String provider, final String base, String key, final String model) throws Exception {
		// The test sends no tools and no effort, so only the length parameter can adapt.
		AiClient.Reply r = sendAdapting(provider, model, AiClient.endpoint(base, "/chat/completions"), key, new Body() {
			public JSONObject build() {
				JSONObject req = new JSONObject();
				req.put("model", model);
				JSONArray msgs = new JSONArray();
				JSONObject m = new JSONObject();
				m.put("role", "user");
				m.put("content", "Answer with the word OK.");
				msgs.add(m);
				req.put("messages", msgs);
				req.put(lengthParam(provider, model), Long.valueOf(256));
				return req;
			}
		});
		// null means the service answered.
		return r.ok() ? null : (r.error == null ? "The AI service did not answer." : r.error);
	}

	public JSONArray models(String provider, String base, String key) throws Exception {
		// Unlike call, no key is required here, and failure throws.
		AiClient.Reply r = AiClient.send("GET", AiClient.endpoint(base, "/models"), null, headers(provider, key));
		if (!r.ok())
			throw new Exception(r.error == null ? "The AI service did not answer." : r.error);
		JSONArray out = new JSONArray();
		Object data = r.body.get("data");
		if (data instanceof List) {
			for (int x = 0; x < ((List) data).size(); x++) {
				Object o = ((List) data).get(x);
				if (!(o instanceof Map) || ((Map) o).get("id") == null)
					continue;
				String id = String.valueOf(((Map) o).get("id"));
				// an id may come as "models/<id>"
				if (id.startsWith("models/"))
					id = id.substring(7);
				// for OpenAI, only the chat models are listed
				if (provider.equals("openai")) {
					String l = id.toLowerCase();
					// OpenAI lists every model kind, so ids are kept only by chat prefix and then
					// filtered by the kinds that are not chat.
					boolean chat = l.startsWith("gpt-") || l.startsWith("o1") || l.startsWith("o3") || l.startsWith("o4") || l.startsWith("chatgpt");
					if (!chat || l.indexOf("audio") >= 0 || l.indexOf("realtime") >= 0 || l.indexOf("tts") >= 0 || l.indexOf("transcribe") >= 0 || l.indexOf("image") >= 0 || l.indexOf("search") >= 0 || l.indexOf("embedding") >= 0)
						continue;
				}
				if (provider.equals("gemini") && id.toLowerCase().indexOf("embedding") >= 0)
					continue;
				out.add(id);
			}
		}
		return out;
	}
}
