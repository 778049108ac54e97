/*
 * Answers the assistant's commands for a session, and every answer is JSON with an ok flag set
 * true or false. handle checks the command in a fixed order: it refuses on a DMZ, then checks
 * permission, then the license feature, then whether the API is on, and only after that does run
 * dispatch. Commands on proposals go through the server's own API by way of AiHttp, which carries
 * the caller's session, and keep only the items whose origin is the assistant. The key commands
 * resolve provider, address and key through target, which will not hand a saved key to another
 * host. A Refused thrown during the checks is audited and then answered as an error.
 */
package branevik.ai;

import com.branevik.rbac.Decision;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.api.ApiAuth;
import branevik.api.ApiJson;
import branevik.api.ApiSettings;
import branevik.handlers.Common;
import branevik.handlers.SessionCrush;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.rbac.AuditLog;
import branevik.rbac.Authz;
import branevik.rbac.Principal;
import branevik.rbac.RbacServer;
import branevik.server.ServerStatus;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/** The assistant's server commands. Each answers with JSON. Who may use the assistant is decided
    by permissions (server.ai.use, prefs.admin-access.*), and a refusal is audited. */
public class AiCommands {

    /** Commands this class answers. */
    static final String[] COMMANDS = {"aiStatus", "aiSetKey", "aiTestKey", "aiListModels",
            "aiPrepare", "aiAsk", "aiConversation", "aiStop", "aiProposals", "aiDecide",
            "aiHistory"};

    /** The commands that work while the server's API is off. */
    static final String[] WITHOUT_API = {"aiStatus", "aiSetKey", "aiTestKey", "aiListModels", "aiHistory"};

    /** The commands that need the AI assistant feature in the license. */
    static final String[] LICENSED = {"aiPrepare", "aiAsk", "aiTestKey", "aiListModels"};

    /**
     * Compares against COMMANDS without regard to case. A null command matches nothing, because
     * equalsIgnoreCase returns false for null.
     */
    public static boolean handles(String command) {
        for (int x = 0; x < COMMANDS.length; x++) {
            if (COMMANDS[x].equalsIgnoreCase(command))
                return true;
        }
        return false;
    }

    /**
     * The same case-insensitive test against any list; here it is used with WITHOUT_API and
     * LICENSED.
     */
    static boolean in(String[] list, String command) {
        for (int x = 0; x < list.length; x++) {
            if (list[x].equalsIgnoreCase(command))
                return true;
        }
        return false;
    }

    /** A permission refusal, answered as an error and audited. */
    static class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        Refused(String m) {super(m);}
    }

    /**
     * A missing parameter reads as the empty string and never as null, so callers compare with "".
     * Plus signs become spaces before decoding, so form-encoded spaces survive.
     */
    static String param(Properties request, String key) {
        return Common.url_decode(request.getProperty(key, "").replace('+', ' '));
    }

    /** Whether the principal has this permission, decided without an object of its own. */
    static boolean can(Principal p, String perm) {
        Decision d = Authz.can(p, perm, null);
        return d.allowed;
    }

    /**
     * The Refused carries the decision's reason, and handle catches it to audit the refusal and
     * answer it as an error.
     */
    static void require(Principal p, String perm) throws Refused {
        Decision d = Authz.can(p, perm, null);
        if (!d.allowed)
            throw new Refused("Access denied (" + d.reason + ")");
    }

    static String ok(JSONObject o) {
        o.put("ok", Boolean.TRUE);
        return ApiJson.write(o);
    }

    /**
     * A null message becomes "failed", so the error field is always a string.
     */
    static String error(String msg) {
        JSONObject o = new JSONObject();
        o.put("ok", Boolean.FALSE);
        o.put("error", msg == null ? "failed" : msg);
        return ApiJson.write(o);
    }

    /** What a command answers on a server where the feature is not in the license. */
    static String unlicensed(String command) {
        JSONObject o = new JSONObject();
        o.put("ok", Boolean.FALSE);
        // Licensing words the refusal, and the code and feature fields let a page tell a license
        // refusal apart from other errors.
        o.put("error", Licensing.refused(Feature.AI_ASSISTANT, "the AI assistant (" + command + ")"));
        o.put("code", "license_feature");
        o.put("feature", Feature.AI_ASSISTANT.id);
        return ApiJson.write(o);
    }

    public static String handle(String command, Properties request, SessionCrush s) {
        Principal p = null;
        try {
            // RBAC is set up before the principal is looked up. p is assigned inside the try so
            // the Refused handler can see whether a principal exists before it audits.
            RbacServer.init();
            p = Principal.forSession(s);
            // A DMZ server refuses every command before any permission test, so nothing is audited
            // there.
            if (com.branevik.client.Common.dmz_mode)
                return error("The AI assistant runs on the internal server, not on a DMZ.");
            // Who may do this at all
            if (command.equalsIgnoreCase("aiSetKey") || command.equalsIgnoreCase("aiTestKey")
                    || command.equalsIgnoreCase("aiListModels"))
                require(p, "prefs.admin-access.edit");
            else if (command.equalsIgnoreCase("aiStatus")) {
                // Someone who may neither use nor view it gets only the two flags
                if (!can(p, "server.ai.use") && !can(p, "prefs.admin-access.view")) {
                    // aiStatus never raises Refused. A caller with neither permission gets an ok
                    // answer with both flags false instead of an error, and is not audited.
                    JSONObject o = new JSONObject();
                    o.put("may_use", Boolean.FALSE);
                    o.put("may_configure", Boolean.FALSE);
                    return ok(o);
                }
            } else
                require(p, "server.ai.use");
            // The licensed commands need the feature; aiDecide needs it only to approve
            if ((in(LICENSED, command) || (command.equalsIgnoreCase("aiDecide")
                    && param(request, "decision").equals("approve"))) && !Licensing.has(Feature.AI_ASSISTANT))
                return unlicensed(command);
            // The commands that need the API: the assistant works through it
            if (!in(WITHOUT_API, command) && !ApiSettings.enabled())
                return error("The AI assistant works through the server's API, and the API is off. "
                        + "Turn it on in Preferences, AI Assistant, Service (api_enabled).");
            // Example: aiDecide with decision=reject passes on an unlicensed server, while
            // decision=approve gets the unlicensed answer. aiHistory runs with the API off, and
            // aiAsk does not.
            return run(command, request, s, p);
        } catch (Refused e) {
            // Only permission refusals are audited, and only when a principal was found.
            if (p != null)
                AuditLog.write("deny", p.label(), "", command, "refused", e.getMessage(), p.ip);
            return error(e.getMessage());
        } catch (Exception e) {
            // Any other failure is answered with its message, or with its toString when the
            // message is null.
            return error(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /** What an API call made for an assistant command went wrong with. A 404 means the API does
        not answer this internal caller at all. */
    static String apiProblem(AiHttp h) {
        // A 404 gets its own hint about the API settings, and any other status is worded by
        // AiMaterial.problem.
        if (h.status == 404)
            return "The server's API does not answer this caller here: check api_enabled, the listener's API switch and api_allowed_ips.";
        return AiMaterial.problem(h);
    }

    static String run(String command, Properties request, SessionCrush s, Principal p) throws Exception {
        if (command.equalsIgnoreCase("aiStatus"))
            return ok(status(p));
        if (command.equalsIgnoreCase("aiSetKey"))
            return setKey(request, p);
        if (command.equalsIgnoreCase("aiTestKey"))
            return testKey(request);
        if (command.equalsIgnoreCase("aiListModels"))
            return listModels(request);
        if (command.equalsIgnoreCase("aiHistory")) {
            // limit is 50 when the parameter is missing or not a number, and is otherwise clamped
            // to 1..500. For example, 900 gives 500 and 0 gives 1.
            int limit = 50;
            try {limit = Math.max(1, Math.min(500, Integer.parseInt(param(request, "limit"))));} catch (Exception e) {}
            Vector v = AiStore.historyFor(AiAssistant.who(p), p.isRoot(), limit);
            JSONArray items = new JSONArray();
            for (int x = 0; x < v.size(); x++) {
                Properties h = (Properties) v.elementAt(x);
                JSONObject o = new JSONObject();
                // Each history entry is a Properties. Every key except who is copied as a string,
                // so the owner is left out of the answer.
                for (Iterator i = h.keySet().iterator(); i.hasNext();) {
                    String k = String.valueOf(i.next());
                    if (!k.equals("who"))
                        o.put(k, h.getProperty(k));
                }
                items.add(o);
            }
            JSONObject o = new JSONObject();
            o.put("items", items);
            return ok(o);
        }
        // The assistant's proposals are read and ruled on through the API's own proposals,
        // keeping only those whose origin is the assistant
        if (command.equalsIgnoreCase("aiProposals")) {
            String state = param(request, "state");
            // Asks the API for at most 200 proposals, with the state passed through ApiAuth.enc
            // when it is given. The request id is the prefix plus System.nanoTime in base 36. The
            // filter to the assistant's proposals runs here afterwards, so fewer than 200 can come
            // back.
            AiHttp h = AiHttp.run(s, "GET", "/WebInterface/api/v1/proposals?limit=200"
                    + (state.equals("") ? "" : "&state=" + ApiAuth.enc(state)),
                    null, null, null, "aip" + Long.toString(System.nanoTime(), 36));
            if (h.status != 200)
                return error("The proposals could not be read: " + apiProblem(h));
            // A missing or non-list items field, and any item that is not a map, are skipped. A
            // malformed answer therefore gives an empty list rather than an error.
            Map m = ApiJson.parseObject(h.answer);
            JSONArray mine = new JSONArray();
            Object items = m.get("items");
            if (items instanceof List) {
                for (int x = 0; x < ((List) items).size(); x++) {
                    Object o = ((List) items).get(x);
                    if (o instanceof Map && "assistant".equals(((Map) o).get("origin")))
                        mine.add(o);
                }
            }
            JSONObject o = new JSONObject();
            o.put("items", mine);
            return ok(o);
        }
        if (command.equalsIgnoreCase("aiDecide")) {
            String id = param(request, "id");
            String decision = param(request, "decision");
            // Both values are checked before either one goes into the API path.
            if (!decision.equals("approve") && !decision.equals("reject"))
                return error("decision is approve or reject.");
            // The id must be "pr-" followed by 1 to 64 letters, digits or hyphens, so no slash or
            // query text can reach the path built below.
            if (!id.matches("pr-[A-Za-z0-9-]{1,64}"))
                return error("That is not a proposal id.");
            AiHttp h = AiHttp.run(s, "POST", "/WebInterface/api/v1/proposals/" + id + "/" + decision,
                    null, null, null, "aid" + Long.toString(System.nanoTime(), 36));
            // Any 2xx status counts as success, and the API's answer is returned parsed under
            // proposal.
            if (h.status >= 200 && h.status < 300) {
                JSONObject o = new JSONObject();
                o.put("proposal", ApiJson.parseObject(h.answer));
                return ok(o);
            }
            return error(apiProblem(h));
        }
        // Of COMMANDS, only aiConversation, aiStop, aiPrepare and aiAsk reach this point. Status,
        // key, history and proposal commands have already returned, so they still work while the
        // assistant is off.
        if (!AiSettings.enabled())
            return error("The AI assistant is off on this server (Preferences, AI Assistant).");
        // root_owner is the owner key for every conversation and preview lookup below.
        String root_owner = AiAssistant.who(p);
        if (command.equalsIgnoreCase("aiConversation") || command.equalsIgnoreCase("aiStop")) {
            // The owner sees their own conversation; root may see any
            AiAssistant.Conversation c = AiAssistant.get(param(request, "id"), root_owner, p.isRoot());
            // null covers any id that get does not return for this owner and root flag, including
            // an empty id.
            if (c == null)
                return error("There is no such conversation (they are kept two hours after their last question).");
            if (command.equalsIgnoreCase("aiStop")) {
                // Stop only raises the flag and records a step; nothing is interrupted here. The
                // conversation is still returned like aiConversation.
                c.stop = true;
                c.step("Stop asked; the assistant stops after the call that is running.");
            }
            // from_step stays 0, the whole conversation, when it is missing or not a number. It is
            // not clamped here.
            int from = 0;
            try {from = Integer.parseInt(param(request, "from_step"));} catch (Exception e) {}
            JSONObject o = new JSONObject();
            o.put("conversation", AiAssistant.json(c, from));
            return ok(o);
        }
        // The scenario must be in AiSettings.SCENARIOS and switched on. aiAsk may later replace it
        // with an existing conversation's scenario, which skips this test.
        String scenario = param(request, "scenario");
        if (!isScenario(scenario))
            return error("There is no scenario " + scenario + ".");
        if (!AiSettings.scenarioOn(scenario))
            return error("This server does not allow the assistant for " + scenario
                    + " (Preferences, AI Assistant, scenarios).");
        if (command.equalsIgnoreCase("aiPrepare")) {
            String source = param(request, "source");
            // lines stays 0 when it is missing or not a number, and prepare receives it as given.
            int lines = 0;
            try {lines = Integer.parseInt(param(request, "lines"));} catch (Exception e) {}
            AiStore.Prepared m = AiMaterial.prepare(s, p, scenario, source, lines, param(request, "text"));
            JSONObject o = new JSONObject();
            o.put("id", m.id);
            o.put("text", m.text);
            o.put("note", m.note);
            o.put("cleaned", AiAssistant.describeCounts(m.counts));
            // The counters too, as numbers, for a caller that words the cleaning its own way
            JSONObject counts = new JSONObject();
            for (Iterator i = m.counts.keySet().iterator(); i.hasNext();) {
                String k = String.valueOf(i.next());
                // Each counter is parsed as a long. A non-numeric value throws, and handle answers
                // that as an error.
                counts.put(k, Long.valueOf(m.counts.getProperty(k)));
            }
            o.put("counts", counts);
            o.put("characters", (long) m.text.length());
            // A rough estimate of four characters per token, using integer division. For example,
            // 10 characters give 2 and 3 characters give 0.
            o.put("approx_tokens", (long) (m.text.length() / 4));
            o.put("truncated", m.truncated);
            return ok(o);
        }
        if (command.equalsIgnoreCase("aiAsk")) {
            // The service address, the model and the key are checked in that order, each with its
            // own message.
            if (AiSettings.baseUrl().equals(""))
                return error("The AI service has no address: set it in Preferences, AI Assistant, Service.");
            if (AiSettings.model().equals(""))
                return error("No model is chosen: pick one in Preferences, AI Assistant, Service.");
            // When the key does not match the address, keySet decides between the message for a
            // key saved for another address and the one for no key.
            if (!AiSettings.keyMatchesUrl())
                return error(AiSettings.keySet()
                        ? "The API key was saved for another address than the service's. Save the key again."
                        : "No API key is set (Preferences, AI Assistant).");
            String question = param(request, "question").trim();
            if (question.equals(""))
                return error("Ask a question.");
            // After trimming, the question must be 1 to 20,000 characters long.
            if (question.length() > 20000)
                return error("The question is longer than 20,000 characters. Attach long text as material.");
            // The budget is checked before any material is prepared. The per-owner askRefusal
            // comes later, just before ask.
            String why = AiStore.budgetRefusal();
            if (why != null)
                return error(why);
            // A conversation of your own, or a new one for a scenario you are allowed
            AiAssistant.Conversation existing = null;
            if (!param(request, "conversation_id").equals("")) {
                // The root flag is false here, while viewing a conversation passes p.isRoot().
                existing = AiAssistant.get(param(request, "conversation_id"), root_owner, false);
                if (existing == null)
                    return error("There is no such conversation of yours (they are kept two hours after their last question).");
                // A continued conversation keeps its own scenario in place of the request's, and
                // the preview check below compares against it.
                scenario = existing.scenario;
            }
            // The material: the one you prepared and looked at, or text given outright
            AiStore.Prepared material = null;
            String prepared = param(request, "prepared_id");
            if (!prepared.equals("")) {
                // take is keyed by owner as well as id. A null result is answered as a preview
                // that is gone.
                material = AiStore.take(prepared, root_owner);
                if (material == null)
                    return error("The preview is gone (a preview is kept 30 minutes and sent once). Prepare it again.");
                if (!material.scenario.equals(scenario))
                    return error("The preview was made for another scenario.");
            }
            else if (existing == null && (scenario.equals("logs") || scenario.equals("threads")
                    || scenario.equals("text"))) {
                // Without a preview the material is prepared here, unless the server demands a
                // look first
                if (AiSettings.previewRequired())
                    return error("This server sends material only after you looked at it: Prepare and preview first (ai_preview_required).");
                // Picks the source. logs gives log, threads with no text gives threads, and
                // anything else gives text. For example, threads with pasted text gives text.
                String source = scenario.equals("logs") ? "log"
                        : (scenario.equals("threads") && param(request, "text").equals("") ? "threads" : "text");
                material = AiMaterial.prepare(s, p, scenario, source, 0, param(request, "text"));
                // The new material's id is taken under the owner, as a preview would be, and the
                // return value is not used.
                AiStore.take(material.id, root_owner);
            }
            // A continued conversation without a preview, and any scenario other than logs,
            // threads or text without one, goes on with material null.
            why = AiStore.askRefusal(root_owner);
            if (why != null)
                return error(why);
            // ask returns the conversation, and it is answered in full from step 0.
            AiAssistant.Conversation c = AiAssistant.ask(s, p, scenario, question, material, existing);
            JSONObject o = new JSONObject();
            o.put("conversation", AiAssistant.json(c, 0));
            return ok(o);
        }
        return error("unknown command " + command);
    }

    /** The map of the administration screens, sent only to an administrator. */
    public static String uiMap(Properties request, boolean admin) {
        // Every Throwable, not only Exception, becomes the same generic error.
        try {
            if (!admin)
                return error("Access denied.");
            branevik.ai.UiMap m = branevik.ai.UiMap.get();
            JSONObject o = new JSONObject();
            // The caller already has this version, so the map does not have to come again
            if (!m.version.equals("") && param(request, "version").equals(m.version)) {
                o.put("version", m.version);
                o.put("same", Boolean.TRUE);
                return ok(o);
            }
            // The trimmed app parameter is handed to json, and its entries are merged into the
            // answer.
            o.putAll(m.json(param(request, "app").trim()));
            return ok(o);
        } catch (Throwable e) {
            // The map is a place to point with, not a reason for the panel to fail
            return error("The map of the admin screens could not be read.");
        }
    }

    static boolean isScenario(String s) {
        for (int x = 0; x < AiSettings.SCENARIOS.length; x++) {
            if (AiSettings.SCENARIOS[x].equals(s))
                return true;
        }
        return false;
    }

    /**
     * Reached only by a caller with use or view permission. may_use and may_configure repeat the
     * permission tests so the page knows what to offer.
     */
    static JSONObject status(Principal p) {
        JSONObject o = new JSONObject();
        o.put("enabled", AiSettings.enabled());
        o.put("api_enabled", ApiSettings.enabled());
        o.put("provider", AiSettings.provider());
        // The known providers, so the page can offer their addresses and models
        o.put("providers", AiProviders.json());
        // The key itself is never placed here, only whether one is set and the host it was saved
        // for.
        o.put("key_set", AiSettings.keySet());
        o.put("key_host", AiSettings.get("ai_api_key_host"));
        o.put("key_required", AiProviders.get(AiSettings.provider()).keyRequired());
        o.put("key_matches_url", AiSettings.keyMatchesUrl());
        o.put("base_url", AiSettings.baseUrl());
        o.put("model", AiSettings.model());
        o.put("effort", AiSettings.effort());
        o.put("writes", AiSettings.writes());
        JSONArray sc = new JSONArray();
        // Only the scenarios that are switched on are listed, in SCENARIOS order.
        for (int x = 0; x < AiSettings.SCENARIOS.length; x++) {
            if (AiSettings.scenarioOn(AiSettings.SCENARIOS[x]))
                sc.add(AiSettings.SCENARIOS[x]);
        }
        o.put("scenarios", sc);
        o.put("preview_required", AiSettings.previewRequired());
        o.put("max_log_lines", (long) AiSettings.maxLogLines());
        o.put("tokens_today", AiStore.tokensToday());
        o.put("questions_today", AiStore.questionsToday());
        o.put("daily_budget", AiSettings.dailyBudget());
        o.put("may_use", can(p, "server.ai.use"));
        o.put("may_configure", can(p, "prefs.admin-access.edit"));
        AiCleaner.Rules r = AiSettings.cleanRules();
        // pattern_error is present only when the cleaning rules report one.
        if (r.patternError != null)
            o.put("pattern_error", r.patternError);
        return o;
    }

    /** Keep the key. It is stored encrypted on this server and never given back out: the host it
        is for is given back, so the admin can tell what is kept. An empty key deletes it. */
    static String setKey(Properties request, Principal p) throws Exception {
        // After trimming, an empty key clears both the key and its host, saves the settings, and
        // audits the removal.
        String key = param(request, "key").trim();
        Properties prefs = ServerStatus.server_settings;
        if (key.equals("")) {
            prefs.put("ai_api_key", "");
            prefs.put("ai_api_key_host", "");
            ServerStatus.thisObj.save_server_settings(false);
            AuditLog.write("admin", p.label(), "prefs.admin-access.edit", "ai_api_key", "removed",
                    "", p.ip);
            JSONObject o2 = new JSONObject();
            o2.put("key_set", Boolean.FALSE);
            return ok(o2);
        }
        // A key must be 1 to 2048 printable ASCII characters from 0x21 to 0x7e. Spaces, tabs and
        // non-ASCII letters are refused.
        if (key.length() > 2048 || !key.matches("[\\x21-\\x7e]+"))
            return error("That does not look like an API key.");
        String base = AiSettings.baseUrl();
        // The address is checked before anything is written, so a failing check leaves the saved
        // key as it was and reaches handle as an error.
        AiClient.checkUrl(base);
        // The key is stored through encryptDecrypt with true. The host of the current base URL is
        // stored beside it, and target compares against that host before reusing the key.
        prefs.put("ai_api_key", com.branevik.client.Common.encryptDecrypt(key, true));
        prefs.put("ai_api_key_host", AiSettings.hostOf(base));
        ServerStatus.thisObj.save_server_settings(false);
        // The audit entry names the host and the provider, never the key.
        AuditLog.write("admin", p.label(), "prefs.admin-access.edit", "ai_api_key", "set",
                "for " + AiSettings.hostOf(base) + " (" + AiSettings.provider() + ")", p.ip);
        JSONObject o2 = new JSONObject();
        o2.put("key_set", Boolean.TRUE);
        o2.put("key_host", AiSettings.hostOf(base));
        return ok(o2);
    }

    /** The service to reach and the key for it, as the panel has them now. What was already saved
        is used only for the same host it was saved for, so a different address cannot be handed
        the saved key. */
    static String[] target(Properties request) throws Exception {
        // An empty provider means the saved one, and any other value must be a known provider.
        String provider = param(request, "provider").trim();
        if (provider.equals(""))
            provider = AiSettings.provider();
        if (!AiProviders.known(provider))
            throw new Exception("There is no provider " + provider + ".");
        // The base address is the request's if given. Otherwise it is the saved address when the
        // provider is the saved one, and the provider's default in all other cases.
        String base = param(request, "base_url").trim();
        if (base.equals(""))
            base = AiProviders.get(provider).baseUrl;
        // The saved address completes only the provider it was saved with
        if (param(request, "base_url").trim().equals("") && provider.equals(AiSettings.provider()))
            base = AiSettings.baseUrl();
        // Strips trailing slashes one by one: "host/v1//" becomes "host/v1".
        while (base.endsWith("/"))
            base = base.substring(0, base.length() - 1);
        AiClient.checkUrl(base);
        String key = param(request, "key").trim();
        // The saved key is used only when no key is typed, and only if the host of base equals the
        // saved host. Otherwise the exception asks for the key to be typed.
        if (key.equals("") && AiSettings.keySet()) {
            if (!AiSettings.hostOf(base).equals(AiSettings.get("ai_api_key_host").trim()))
                throw new Exception("The saved key is for " + AiSettings.get("ai_api_key_host")
                        + ", not for " + AiSettings.hostOf(base) + ". Type the key to use it here.");
            String sealed = AiSettings.get("ai_api_key").trim();
            key = com.branevik.client.Common.encryptDecrypt(sealed, false);
        }
        // An empty key is allowed only for a provider that does not require one.
        if (key.equals("") && AiProviders.get(provider).keyRequired())
            throw new Exception("Type the key, or save one first.");
        // The array holds provider, base and key in that order, and testKey and listModels read it
        // as t[0], t[1] and t[2].
        return new String[] {provider, base, key};
    }

    static String testKey(Properties request) throws Exception {
        String[] t = target(request);
        String model = param(request, "model").trim();
        // With no model in the request, the saved provider uses the saved model and any other
        // provider uses its own default.
        if (model.equals(""))
            model = t[0].equals(AiSettings.provider()) ? AiSettings.model() : AiProviders.get(t[0]).defaultModel();
        if (!AiProviders.modelName(model))
            return error("Pick a model first.");
        // The provider's protocol runs the test, and a non-null result is the problem to report.
        String problem = AiProviders.protocol(t[0]).test(t[0], t[1], t[2], model);
        if (problem != null)
            return error(problem);
        JSONObject o = new JSONObject();
        o.put("model", model);
        o.put("provider", AiProviders.get(t[0]).label);
        return ok(o);
    }

    static String listModels(Properties request) throws Exception {
        String[] t = target(request);
        JSONArray list = AiProviders.protocol(t[0]).models(t[0], t[1], t[2]);
        // The model names are sorted in natural order before the answer is built.
        Collections.sort(list);
        JSONObject o = new JSONObject();
        o.put("models", list);
        return ok(o);
    }
}
