package branevik.ai;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

/**
 * What each wire protocol has to provide: one request, the form of a
 * user message and of tool results, a test call and the model list.
 */
public interface AiProtocol {
    /**
     * One request with the conversation so far, returning the model's answer. Any failure reaches
     * the caller as an exception.
     */
    AiClient.Answer call(AiAssistant.Conversation conversation) throws Exception;

    /** One user message. */
    JSONObject user(String text);

    /** The result of several tool calls, in whichever form the API wants. */
    JSONArray results(JSONArray parts);

    /** Sends a small request to check the settings. */
    String test(String base_url, String key, String model, String allow) throws Exception;

    /** The model names the service has. */
    JSONArray models(String base_url, String key, String allow) throws Exception;
}
