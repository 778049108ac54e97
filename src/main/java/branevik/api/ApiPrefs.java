/*
 * Registers the API handlers for server preferences: four reads (roots, certificate pins, key
 * stores, connection profiles) and the section update. Each handler builds a request Properties,
 * opens an ApiAuth call under the admin command's name, runs the AdminControls call with that
 * call's site, and closes the call in a finally. The update checks the body against the RBAC
 * catalog and checks If-Match against the stored section's ETag. It then checks every changed
 * key's save before anything is written, and saves under the prefs lock. picked gives the section
 * view used for the ETag, the diff and the reply, and request builds each save.
 */
package branevik.api;

import com.branevik.rbac.Catalog;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Common;
import branevik.rbac.RbacServer;
import branevik.rbac.Secrets;
import branevik.server.AdminControls;
import branevik.server.ServerStatus;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

/** Preference operations: the reads behind the preference sections (the
  roots, the certificate pins, the stored keys, the connection profiles)
  and the section update (prefs.section.update), which saves one
  setServerItem call per changed key. */
public class ApiPrefs {
    /** A preference section's keys from the given settings, without the
      server's protected keys. */
    static Properties picked(String section, Properties settings) {
        // A key is picked only when prefSection(k) equals the section name exactly, so a key with
        // no section is never included.
        Catalog c = Catalog.get();
        Properties picked = new Properties();
        Enumeration e = settings.keys();
        // Leaving protected keys out here keeps them out of the ETag, the diff and the reply
        // alike.
        while (e.hasMoreElements()) { String k = e.nextElement().toString(); if (section.equals(c.prefSection(k)) && !AdminControls.isProtectedServerItemKey(k)) picked.put(k, settings.get(k)); }
        return picked;
    }
    static void registerReads() {
        /** Get the server-wide roots (server root, user root). */
        ApiOps.register("server.roots.list", new ApiOps.Handler() { public Object run(final ApiRequest rq) throws Exception {
            // The roots are asked for the server group taken from the session's connection.
            Properties lr = ApiControl.base(); lr.put("serverGroup", RbacServer.connOf(rq.session));
            ApiAuth.Call call = ApiAuth.open(rq, lr, "getServerRoots");
            try {
                Properties p = ApiOps.props(AdminControls.getServerRoots(lr, call.site, rq.session));
                JSONObject result = new JSONObject();
                // A missing property becomes an empty string, so both fields are always present.
                result.put("server_root", p.getProperty("server.root", "")); result.put("user_root", p.getProperty("user.root", "")); return result; } finally { call.close(); } } });
        /** Get the SSL/TLS certificate pins. */
        ApiOps.register("cert-pins.get", new ApiOps.Handler() { public Object run(final ApiRequest rq) throws Exception {
            Properties lr = ApiControl.base();
            ApiAuth.Call call = ApiAuth.open(rq, lr, "getCertPins");
            try {
                String xml = AdminControls.getCertPins(lr, call.site);
                // Any response other than OK fails the call with that response text in the
                // message.
                if (!ApiControl.tag(xml, "response").equals("OK")) throw new Exception("getCertPins: " + ApiControl.tag(xml, "response"));
                JSONObject o = new JSONObject();
                // exists is true only for the exact text "true", and contents is URL-decoded
                // before it is returned.
                o.put("exists", Boolean.valueOf(ApiControl.tag(xml, "exists").equals("true"))); o.put("contents", Common.url_decode(ApiControl.tag(xml, "contents"))); return o; } finally { call.close(); } } });
        /** List stored SSL/TLS keys. */
        ApiOps.register("keystores.get", new ApiOps.Handler() { public Object run(final ApiRequest rq) throws Exception {
            Properties lr = ApiControl.base();
            ApiAuth.Call call = ApiAuth.open(rq, lr, "loadKeyStores");
            try {
                // Key stores pass through Secrets.mask before mapping, so the items listed are the
                // masked form.
                Properties p = ApiOps.props(Secrets.mask(AdminControls.loadKeyStores(lr, call.site)));
                Object items = ApiMapper.generic(ApiOps.vector(p.get("keys")));
                JSONObject out = new JSONObject();
                // The whole list is one page, so next_cursor is always null.
                out.put("items", items); out.put("next_cursor", null); return out; } finally { call.close(); } } });
        /** List connection profiles. */
        ApiOps.register("connections.list", new ApiOps.Handler() { public Object run(final ApiRequest rq) throws Exception {
            Properties lr = ApiControl.base();
            // The protocol filter is passed on only when the request has one.
            if (rq.has("protocol")) lr.put("protocol", rq.str("protocol"));
            ApiAuth.Call call = ApiAuth.open(rq, lr, "getConnectionProfiles");
            try {
                Object o = AdminControls.getConnectionProfiles(lr, call.site);
                // A result that is not a Vector is taken as an error, and its text becomes the
                // exception message.
                if (!(o instanceof Vector)) throw new Exception("getConnectionProfiles: " + o);
                Vector rows = (Vector)Secrets.mask(o);
                JSONArray items = new JSONArray();
                // Each row gives its name (empty if missing), an error only when the row has an
                // Error key, and servers from vfs_items, skipping entries that are not Properties.
                for (int x = 0; x < rows.size(); x++) { Properties row = ApiOps.props(rows.elementAt(x)); JSONObject item = new JSONObject(); item.put("name", row.getProperty("name", "")); if (row.containsKey("Error")) item.put("error", branevik.api.ApiJson.clean(row.getProperty("Error", ""))); JSONArray servers = new JSONArray(); Vector v = ApiOps.vector(row.get("vfs_items")); for (int i = 0; i < v.size(); i++) { if (v.elementAt(i) instanceof Properties) servers.add(ApiMapper.typed("vfs_item", (Properties)v.elementAt(i))); } item.put("servers", servers); items.add(item); }
                return ApiOps.pageOfObjects(rq, items); } finally { call.close(); } } });
    }
    /** The request for one setServerItem call: one server_settings key
      with its value as text. */
    static Properties request(String key, String value) {
        // For example, key "x" gives the item key "server_settings/x", with its value encoded by
        // ApiAuth.enc and typed as text.
        Properties lr = new Properties(); lr.put("instance", ""); lr.put("key", "server_settings/" + key); lr.put("data_type", "text"); lr.put("data", ApiAuth.enc(value)); return lr;
    }
    static void register() {
        ApiPrefs.registerReads();
        /** Update a preference section's keys in one call. Only string
      values of keys in the section are set; each changed key is saved
      with its own setServerItem call, under the prefs lock. */
        ApiOps.register("prefs.section.update", new ApiOps.Handler() { public Object run(final branevik.api.ApiRequest rq) throws Exception {
            String section = rq.str("section");
            // The catalog decides both tiers and sections, so nothing is checked without it.
            Catalog c = Catalog.get(); if (c.error != null) throw new Exception("the RBAC catalog did not load: " + c.error);
            String tier = c.sectionTier.getProperty(section);
            // A section with no tier in the catalog is unknown and gives a 404.
            if (tier == null) throw ApiError.notFound("There is no preference section " + ApiJson.clean(section) + ".");
            if (section.equals("counters")) throw new ApiError(422, "validation_failed", "The counters are the server's own count; they are not set.");
            // Tier 0: full control of the server -- only Administrator,
            // by its own login.
            if ("0".equals(tier) && !ApiOps.root(rq)) throw new ApiError(403, "tier0", "This preference section is equal to full control of the server: only the Administrator role, by its own login.");
            // A missing body, or settings that are not a Map, gives a 400.
            Object body = rq.body == null ? null : rq.body.get("settings");
            if (!(body instanceof Map)) throw ApiError.badRequest("settings must be an object of preference keys and their values.");
            Properties stored = picked(section, ServerStatus.server_settings);
            // stored is the current section without protected keys. It is the base for the first
            // ETag check, the type check and the diff.
            ApiWrites.Input in = ApiWrites.fromJson("pref", (Map)body, "settings.", null);
            // A preference cannot be removed (a null in the body); each
            // one gets its own field error.
            for (int x = 0; x < in.removes.size(); x++) in.errors.add(ApiWrites.fieldError("settings." + in.removes.elementAt(x), "null", "A preference cannot be removed. Send the value it should have."));
            // Keys are sorted, so field errors and saves follow a fixed order.
            TreeSet keys = new TreeSet();
            Enumeration e = in.sets.keys();
            while (e.hasMoreElements()) keys.add(e.nextElement().toString());
            for (Iterator i = keys.iterator(); i.hasNext(); ) {
                String k = i.next().toString(); String in_section = c.prefSection(k);
                // The checks run in order (no section, other section, protected, type), and only
                // the first failing check gives the key its error.
                if (in_section == null || in_section.equals("")) { in.errors.add(ApiWrites.fieldError("settings." + k, "unknown", "This key is in no preference section, so it is not set here.")); continue; }
                if (!in_section.equals(section)) { in.errors.add(ApiWrites.fieldError("settings." + k, "section", "This key is in the section " + in_section + ".")); continue; }
                if (AdminControls.isProtectedServerItemKey(k)) { in.errors.add(ApiWrites.fieldError("settings." + k, "protected", "This key is the server's own and is not set.")); continue; }
                // Only a string sent over a stored string, or over a key not yet stored, passes. A
                // list sent, or a string sent over a stored list, gets not_yet.
                if (in.sets.get(k) instanceof String && (stored.get(k) == null || stored.get(k) instanceof String)) continue;
                in.errors.add(ApiWrites.fieldError("settings." + k, "not_yet", "A preference that is a list or an object is not set through this operation yet."));
            }
            // All field errors, removals included, are reported together before any check against
            // the stored state or any save.
            in.fail("The settings have fields that cannot be used.");
            // the If-Match is checked against the ETag of the whole
            // stored section.
            ApiWrites.ifMatch(rq, ApiWrites.etag(stored));
            // after is stored overlaid with the sent values, and changes is their diff as shown in
            // the reply and the dry run.
            Properties after = (Properties)stored.clone(); after.putAll(in.sets);
            JSONArray changes = ApiWrites.changes("pref", stored, after);
            Vector changed = new Vector();
            // A key whose sent string equals its stored value is not in changed and gets no save
            // call. If nothing changed, no setServerItem runs, but the reply is still built.
            for (Iterator i = keys.iterator(); i.hasNext(); ) { String k = i.next().toString(); if (!in.sets.getProperty(k).equals(stored.get(k))) changed.addElement(k); }
            // check everything the save would do, not only the first key.
            for (int x = 0; x < changed.size(); x++) { String k = changed.elementAt(x).toString(); ApiAuth.open(rq, request(k, in.sets.getProperty(k)), "setServerItem").close(); }
            // A dry run returns here, after every check, without taking the lock or saving.
            if (rq.bool("dry_run")) { JSONObject o = ApiUsers.dry(changes); o.put("section", section); return o; }
            // one save at a time over all sections.
            synchronized (ApiWrites.lock("prefs")) {
                // The ETag is checked again inside the lock, because another save may land between
                // the first check and taking the lock.
                ApiWrites.ifMatch(rq, ApiWrites.etag(picked(section, ServerStatus.server_settings)));
                for (int x = 0; x < changed.size(); x++) {
                    String k = changed.elementAt(x).toString(); Properties lr = request(k, in.sets.getProperty(k));
                    ApiAuth.Call call = ApiAuth.open(rq, lr, "setServerItem");
                    // username is added after the open, so it is in the recorded and saved request
                    // but not in the one the check was given. The save is recorded before it runs,
                    // and done checks its result.
                    try { lr.put("username", rq.session.uiSG("user_name")); ApiWrites.record(rq, "setServerItem", lr, k); ApiWrites.done(AdminControls.setServerItem(lr, call.site), "setServerItem"); } finally { call.close(); } } }
            Properties now = picked(section, ServerStatus.server_settings);
            // The ETag is taken from the section as re-read after the saves, so the client can
            // send it as the next If-Match.
            rq.responseHeaders.addElement("ETag: " + ApiWrites.etag(now));
            JSONObject out = new JSONObject();
            out.put("section", section); out.put("tier", tier); out.put("changes", changes);
            // changes and tier are always returned. The masked settings are returned only when the
            // caller may view the section.
            if (ApiOps.prefAllowed(rq, section, "view")) out.put("settings", ApiMapper.typed("pref", (Properties)Secrets.mask(now)));
            return out;
        } });
    }
}
