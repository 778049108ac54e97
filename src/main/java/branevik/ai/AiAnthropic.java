/*
 * Builds and reads Messages protocol calls for the assistant. request turns a conversation into a
 * JSON body, and call posts it with the lines from headers and decodes the reply into an
 * AiClient.Answer; user and results build the turns that go back into the conversation's history.
 * A reply's content list goes through three static helpers: text joins the prose, echo chooses
 * what history keeps, and toolCalls picks the calls to run. echo and toolCalls find the last
 * fallback block in the same way, so history and the run list agree on where the final answer
 * starts; test and models reuse the same headers.
 */
package branevik.ai;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.api.ApiJson;

import java.util.Map;
import java.util.Vector;

/**
 * The Anthropic Messages protocol.
 */
public class AiAnthropic implements AiProtocol {

	/**
	 * Sent on every request as the version header by headers.
	 */
	public static final String API_VERSION="2026-10-21";

	/** The beta header sent when server-side fallbacks are requested. */
	public static final String FALLBACK_BETA="server-side-fallback-2026-07-01";

	/** Model families that accept server-side fallbacks, matched by prefix. */
	public static boolean hasFallbacks(String model)
	{return(model.startsWith("claude-opus-5") || model.startsWith("claude-sonnet-5-5") || model.startsWith("claude-fable-5"));}

	/**
	 * The key line is left out when the key is null or empty, and the beta line only appears when
	 * a beta is passed; for example headers("k", null) gives two lines.
	 */
	static Vector headers(String key,String beta)
	{
		Vector h=new Vector();
		if(key!=null && !key.equals("")) h.addElement("x-api-key: "+key);
		h.addElement("anthropic-version: "+API_VERSION);
		if(beta!=null) h.addElement("anthropic-beta: "+beta);
		return(h);
	}

	/** The request object for one call: model, output ceiling, system as
	 * a text block, tools, messages, effort, cache control, fallbacks. */
	JSONObject request(AiAssistant.Conversation opts)
	{
		JSONObject req=new JSONObject();
		req.put("model",opts.model);
		req.put("max_tokens",Long.valueOf(AiSettings.maxOutput()));
		JSONArray system=new JSONArray();
		JSONObject sys=new JSONObject();
		sys.put("type","text");
		// An explicit system text on the conversation wins; otherwise the prompt is built from its
		// scenario and mode.
		sys.put("text",opts.system!=null?opts.system:AiPrompts.system(opts.scenario, opts.mode));
		system.add(sys);
		req.put("system",system);
		// Mode "none" sends no tools, so the reply cannot ask for calls.
		if(!"none".equals(opts.mode))req.put("tools",AiPrompts.tools(opts.mode));
		synchronized(opts)
		{req.put("messages",opts.messages);}
		// A non-empty effort on the conversation overrides the setting, and the value "default"
		// leaves output_config out of the body.
		String effort=(opts.effort!=null && !opts.effort.equals(""))?opts.effort:AiSettings.effort();
		if(!effort.equals("default"))
		{
			JSONObject oc=new JSONObject();
			oc.put("effort",effort);
			req.put("output_config",oc);
		}
		JSONObject cache=new JSONObject();
		cache.put("type","ephemeral");
		req.put("cache_control",cache);
		// Fallbacks are requested only when the setting is on and the model matches a prefix in
		// hasFallbacks; call checks this key to decide whether to send the beta header.
		if(AiSettings.fallbacks() && hasFallbacks(opts.model))req.put("fallbacks","default");
		return(req);
	}

	/** POST /v1/messages: the reply decoded into the conversation's vocabulary. */
	@Override
	public AiClient.Answer call(AiAssistant.Conversation opts) throws Exception
	{
		AiClient.Answer a=new AiClient.Answer();
		String key=AiSettings.keyFor(opts.base);
		// A missing key gives an answer with an error instead of throwing; keySet separates a key
		// saved for another address from no key at all.
		if(key==null){a.error=AiSettings.keySet()?"The API key was saved for another address than the service's. Save the key again.":"No API key is set (Preferences, AI Assistant).";return(a);}
		JSONObject req=request(opts);
		AiClient.Reply r=AiClient.send("POST",AiClient.endpoint(opts.base,"/v1/messages"),ApiJson.write(req).getBytes("UTF8"),headers(key,req.containsKey("fallbacks")?FALLBACK_BETA:null));
		if(!r.ok()){a.error=r.error==null?"The AI service did not answer.":r.error;return(a);}
		Object cl=r.body.get("content");
		// Missing or non-list content counts as empty, so text, echo and toolCalls always get a
		// list.
		java.util.List content=cl instanceof java.util.List ? (java.util.List)cl : new JSONArray();
		a.model=r.body.get("model")==null?"":String.valueOf(r.body.get("model"));
		Object u=r.body.get("usage");
		// Token counts are read only when usage is an object; cache reads and cache writes are
		// kept apart from input.
		if(u instanceof Map){a.input=AiClient.num(((Map)u).get("input_tokens"));a.output=AiClient.num(((Map)u).get("output_tokens"));a.cacheRead=AiClient.num(((Map)u).get("cache_read_input_tokens"));a.cacheWrite=AiClient.num(((Map)u).get("cache_creation_input_tokens"));}
		a.text=text(content);
		a.message=new JSONObject();
		a.message.put("role","assistant");
		a.message.put("content",echo(content));
		// Stop reasons map to tool, refusal, max and context; any other reason leaves stop as it
		// was set on the new Answer.
		String sr=r.body.get("stop_reason")==null?"":String.valueOf(r.body.get("stop_reason"));
		JSONArray uses=toolCalls(content);
		for(int x=0;x<uses.size();x++)
		{
			Map tu=(Map)uses.get(x);
			JSONObject call=new JSONObject();
			call.put("id",tu.get("id"));
			call.put("name",String.valueOf(tu.get("name")));
			// Each call keeps only id, name and input, and an input that is not an object becomes
			// an empty object.
			call.put("input",tu.get("input") instanceof Map ? tu.get("input") : new JSONObject());
			a.calls.add(call);
		}
		// A tool stop counts only when there are calls to run.
		if(sr.equals("tool_use") && a.calls.size()>0)a.stop="tool";
		else if(sr.equals("refusal"))a.stop="refusal";
		else if(sr.equals("max_tokens"))a.stop="max";
		else if(sr.equals("model_context_window_exceeded"))a.stop="context";
		return(a);
	}

	/** A user message in the conversation's own history format. */
	@Override
	public JSONObject user(String text)
	{
		JSONObject m=new JSONObject();
		m.put("role","user");
		m.put("content",text);
		return(m);
	}

	/** The results already executed, batched beneath one user turn. */
	@Override
	public JSONArray results(JSONArray results)
	{
		// Each executed result becomes a tool_result block tied to its call by id; is_error is
		// added only when it is Boolean true.
		JSONArray blocks=new JSONArray();
		for(int x=0;x<results.size();x++)
		{
			Map r=(Map)results.get(x);
			JSONObject b=new JSONObject();
			b.put("type","tool_result");
			b.put("tool_use_id",r.get("id"));
			b.put("content",r.get("content"));
			if(Boolean.TRUE.equals(r.get("is_error")))b.put("is_error",Boolean.TRUE);
			blocks.add(b);
		}
		JSONObject m=new JSONObject();
		m.put("role","user");
		m.put("content",blocks);
		// All blocks go under a single user turn, returned as a one-element list.
		JSONArray out=new JSONArray();
		out.add(m);
		return(out);
	}

	/** GET /v1/models/{id}: checks access to the one model. */
	@Override
	public String test(String provider,String base,String key,String model) throws Exception
	{
		// The model id is URL-encoded into the path; null means the model answered, otherwise the
		// error text is returned.
		AiClient.Reply r=AiClient.send("GET",AiClient.endpoint(base,"/v1/models/"+java.net.URLEncoder.encode(model,"UTF-8")),null,headers(key,null));
		return(r.ok()?null:(r.error==null?"The AI service did not answer.":r.error));
	}

	/** GET /v1/models; ids only. */
	@Override
	public JSONArray models(String provider,String base,String key) throws Exception
	{
		// Asks for up to 1000 models in one request, and entries without an id are skipped.
		AiClient.Reply r=AiClient.send("GET",AiClient.endpoint(base,"/v1/models?limit=1000"),null,headers(key,null));
		if(!r.ok())throw new Exception(r.error==null?"The AI service did not answer.":r.error);
		JSONArray out=new JSONArray();
		Object data=r.body.get("data");
		if(data instanceof java.util.List)
			for(int x=0;x<((java.util.List)data).size();x++)
			{
				Object o=((java.util.List)data).get(x);
				if(o instanceof Map && ((Map)o).get("id")!=null)
					out.add(String.valueOf(((Map)o).get("id")));
			}
		return(out);
	}

	/** Concatenate the content blocks that are human text. */
	public static String text(java.util.List content)
	{
		StringBuilder sb=new StringBuilder();
		for(int x=0;x<content.size();x++)
		{
			Object o=content.get(x);
			if(!(o instanceof Map))continue;
			if(!"text".equals(((Map)o).get("type")))continue;
			if(((Map)o).get("text")==null)continue;
			// Text blocks are joined with a blank line; a reply with only tool calls gives an
			// empty string.
			if(sb.length()>0)sb.append("\n\n");
			sb.append(String.valueOf(((Map)o).get("text")));
		}
		return(sb.toString());
	}

	/** The content to carry back in history: everything from the last
	 * fallback block on, and before it only text and fallback blocks. */
	public static JSONArray echo(java.util.List content)
	{
		// Stays -1 when there is no fallback block, and then every block is kept.
		int lastFallback=-1;
		for(int x=0;x<content.size();x++)
			if(content.get(x) instanceof Map && "fallback".equals(((Map)content.get(x)).get("type")))lastFallback=x;
		JSONArray out=new JSONArray();
		for(int x=0;x<content.size();x++)
		{
			Object o=content.get(x);
			// For example, with [tool_use, fallback, text, tool_use] lastFallback is 1, so the
			// first tool_use is dropped and [fallback, text, tool_use] is kept.
			if(x<lastFallback && o instanceof Map)
			{
				String t=String.valueOf(((Map)o).get("type"));
				if(!t.equals("text") && !t.equals("fallback"))continue;
			}
			out.add(o);
		}
		return(out);
	}

	/** The tool_use blocks that come after the last fallback block. */
	public static JSONArray toolCalls(java.util.List content)
	{
		int lastFallback=-1;
		for(int x=0;x<content.size();x++)
			if(content.get(x) instanceof Map && "fallback".equals(((Map)content.get(x)).get("type")))lastFallback=x;
		JSONArray out=new JSONArray();
		// Starts just after the last fallback, or at 0 when there is none, so calls before a
		// fallback are never run; in the echo example only the block at index 3 is returned.
		for(int x=lastFallback+1;x<content.size();x++)
			if(content.get(x) instanceof Map && "tool_use".equals(((Map)content.get(x)).get("type")))out.add(content.get(x));
		return(out);
	}

}
