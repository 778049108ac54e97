/*
 * Gathers the results of one migration run (the scanned legacy source, its inventory, the before
 * and after tree proofs, and, when they ran, the copy, the start check and the RBAC runs) and
 * renders them four ways. json() gives the full machine record, panelSummary() gives facts for a
 * panel, html() builds a standalone page and text() builds console lines. Every view reads the
 * same fields, and the optional parts appear only once their field is non-null. The caller fills
 * those fields while the run goes on and then calls save() or text(). The renderers only read this
 * state.
 */
package branevik.migrate;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Holds no logic of its own beyond rendering; every method derives its output from the fields
 * below at the moment it is called, so calling html() before and after setting copy gives two
 * different pages.
 */
public class Report
  {
    /**
     * The scanned legacy source; its data folder, version words, layout, path map and remote map
     * feed every view.
     */
    final LegacySource s;
    /**
     * The inventory whose groups, rows and errors make up the body of every view.
     */
    final Inventory inv;
    /**
     * The target folder; the views print it through LegacyReader.canon, not as given.
     */
    final File v27;
    /**
     * Run stamp, printed in every view and used in text() to name the backup folder for set-aside
     * items.
     */
    final String stamp;
    /**
     * Tree proofs taken before and after the scan; both must be set for proofPassed() to be able
     * to return true.
     */
    LegacyReader.Proof before, after;
    /**
     * Differences between the two proofs and files that changed after they were read; any entry in
     * reread fails the proof even when the digests match.
     */
    Vector<String> changes = new Vector<String>(), reread = new Vector<String>();
    Copier copy;                                          // set when the copy ran
    StartCheck check;                                     // set after the copy
    /**
     * Only html_file is read here, by panelSummary(), which reports its bare file name.
     */
    public File json_file;
    public File html_file;

    Engine.Run rbac;                                      // the RBAC report run, null unless it ran
    Engine.Run rbac_convert;                              // the RBAC conversion run, null unless it ran

    /** The human lines of one certificate part: what it found, the rows only it understood,
     *  or what it needs of us. */
    Vector<String> certLines(String part, String key)
      {
        // Empty result is the answer for every missing piece: no RBAC run, a part that is absent,
        // or a part that is not a JSON object.
        Vector<String> out = new Vector<String>();
        Object p = rbac == null ? null : rbac.answer.get(part);
        if(!(p instanceof JSONObject)) return out;
        JSONObject o = (JSONObject)p;
        // The key "summary" is not looked up as an array: it gathers the part's error, summary
        // text and notes, in that order.
        if(key.equals("summary"))
          {
            // A part that stopped early yields "did not finish: " followed by its error, ahead of
            // whatever summary it still gave.
            if(o.get("error") != null) out.add("did not finish: " + o.get("error"));
            if(o.get("summary") != null) out.add("" + o.get("summary"));
            if(o.get("notes") instanceof JSONArray)
                for(Object n : (JSONArray)o.get("notes")) out.add("" + n);
            return out;
          }
        // Any other key is read as an array of rows; a key holding a non-array yields no lines.
        if(o.get(key) instanceof JSONArray)
            for(Object r : (JSONArray)o.get(key))
              {
                // Entries that are not JSON objects are skipped, not rendered as text.
                if(!(r instanceof JSONObject)) continue;
                JSONObject row = (JSONObject)r;
                // A row with a certificate reads like "web.jks: [a.example], manual, false"; a row
                // without one becomes "where: what". A missing field prints as "null" through
                // string concatenation.
                if(row.get("certificate") != null) out.add(row.get("certificate") + ": " + row.get("domains") + ", "
                        + row.get("way") + ", " + row.get("renewing"));
                else out.add(row.get("where") + ": " + row.get("what"));
              }
        return out;
      }

    /**
     * Total of lines that need a person across both certificate parts; 2 certificate needs and 1
     * Let's Encrypt need give 3, and no RBAC run gives 0.
     */
    public int certNeeds() { return certLines("certificates", "needs").size() + certLines("letsencrypt", "needs").size(); }

    /** What the report says each admin account is, and what converting it takes away. */
    Vector<String> rbacLines()
      {
        Vector<String> out = new Vector<String>();
        // Without an RBAC run, or when its answer has no accounts array, the list is empty.
        if(rbac == null) return out;
        Object accounts = rbac.answer.get("accounts");
        if(!(accounts instanceof JSONArray)) return out;
        for(Object a : (JSONArray)accounts)
          {
            if(!(a instanceof JSONObject)) continue;
            JSONObject row = (JSONObject)a;
            // A null takes_away becomes "", so both null and an empty value end the line with
            // "conversion takes nothing away".
            String gone = "" + (row.get("takes_away") == null ? "" : row.get("takes_away"));
            // Example: serverGroup "G", username "u", legacy_flags "[admin]", roles "[ops]",
            // takes_away null gives "G/u: [admin] -> [ops]; conversion takes nothing away".
            out.addElement(row.get("serverGroup") + "/" + row.get("username") + ": " + row.get("legacy_flags")
                + " -> " + row.get("roles") + (gone.equals("") ? "; conversion takes nothing away" : "; takes away: " + gone));
          }
        return out;
      }

    /** What the conversion found: one line per group/account, whether it was converted. */
    Vector<String> converted()
      {
        Vector<String> out = new Vector<String>();
        // Reads only the conversion run; each entry of its converted array is turned into text as
        // it stands, and text() later counts these lines by the phrases they contain.
        Object c = rbac_convert == null ? null : rbac_convert.answer.get("converted");
        if(c instanceof JSONArray) for(Object o : (JSONArray)c) out.addElement("" + o);
        return out;
      }

    /**
     * started is taken when the object is built, so the reported seconds cover from construction
     * to whenever ended is set.
     */
    long started = System.currentTimeMillis(), ended = 0;

    Report(LegacySource s, Inventory inv, File v27, String stamp) { this.s = s; this.inv = inv; this.v27 = v27; this.stamp = stamp; }

    /**
     * Passes only with both proofs present, identical digests and no file that changed after being
     * read; a missing after proof fails it even if nothing changed.
     */
    boolean proofPassed()
      { return before != null && after != null && before.digest.equals(after.digest) && reread.isEmpty(); }

    /** The JSON report: facts and amounts, paths still real, remote locations masked. */
    public JSONObject json()
      {
        JSONObject root = new JSONObject();
        root.put("report", "crushmft-migration-scan");
        root.put("format", 1L);
        root.put("stamp", stamp);
        // Whole seconds, truncated: 12,345 ms gives 12.
        root.put("seconds", (ended - started) / 1000L);

        JSONObject from = new JSONObject();
        // Local paths are written as they are; only the remote locations below are masked.
        from.put("picked", s.picked.getPath());
        from.put("folder", s.data.getPath());
        from.put("layout", s.layout);
        from.put("version", s.versionWords());
        from.put("major", (long)s.major);
        from.put("dmz", s.dmz);
        from.put("memory", s.memory);
        from.put("java", s.java);
        from.put("launch_files", new JSONArray(s.launch_files));
        JSONObject map = new JSONObject();
        // Local and remote entries share one map object, so a key present in both ends with the
        // masked remote value, written second.
        for(String k : s.map.keySet()) map.put(k, s.map.get(k).getPath());
        for(String k : s.remote.keySet()) map.put(k, Inventory.mask(s.remote.get(k)));
        from.put("map", map);
        root.put("from", from);

        root.put("to", LegacyReader.canon(v27).getPath());

        JSONObject counts = new JSONObject();
        // One count per inventory group, keyed by the group id held in the first slot of each
        // GROUPS entry.
        for(String[] g : Inventory.GROUPS) counts.put(g[0], (long)inv.count(g[0]));
        root.put("counts", counts);
        root.putAll(inv.json());

        JSONObject proof = new JSONObject();
        JSONArray roots = new JSONArray();
        // The folders the reader proved, listed as plain paths.
        for(File f : s.reader.roots) roots.add(f.getPath());
        proof.put("roots", roots);
        if(before != null) proof.put("before", proofJson(before));
        if(after != null) proof.put("after", proofJson(after));
        // Number of files the reader read and checked again, the same figure proofWords() prints.
        proof.put("files_read", (long)s.reader.read.size());
        proof.put("changes", new JSONArray(changes));
        proof.put("reread_changed", new JSONArray(reread));
        // The same verdict that colors the proof box in html() and opens the text in proofWords().
        proof.put("passed", proofPassed());
        root.put("proof", proof);

        // The copy section appears only when a copy ran; a scan-only report has no "copy" key at
        // all.
        if(copy != null)
          {
            JSONObject c = new JSONObject();
            JSONArray steps = new JSONArray();
            for(Copier.Step st : copy.steps.values())
              {
                JSONObject j = new JSONObject();
                j.put("id", st.id);
                j.put("title", st.title);
                j.put("files", st.files);
                j.put("bytes", st.bytes);
                j.put("unchanged", st.kept);
                j.put("left_out", st.skipped);
                j.put("notes", new JSONArray(st.notes));
                steps.add(j);
              }
            c.put("first", copy.first);
            c.put("steps", steps);
            // Paths rewritten by the copy are listed in full here; panelSummary() gives only their
            // number.
            c.put("rewritten", new JSONArray(copy.rewriter.changed));
            c.put("conflicts", new JSONArray(copy.conflicts));
            c.put("removed", new JSONArray(copy.removed));
            c.put("set_aside", new JSONArray(copy.aside));
            c.put("links_left_out", new JSONArray(copy.links));
            c.put("errors", new JSONArray(copy.errors));
            // The defaults comparison is optional within a copy, so its four keys are left out
            // when it is null.
            if(copy.defaults != null)
              {
                c.put("defaults_taken", new JSONArray(copy.defaults.taken));
                c.put("security_kept", new JSONArray(copy.defaults.kept));
                c.put("headers_reset", new JSONArray(copy.defaults.reset));
                c.put("defaults_table", copy.defaults.table);
              }
            c.put("jobs_converted", new JSONArray(copy.jobs_converted));
            c.put("plugins", new JSONArray(copy.plugins));
            c.put("web", new JSONArray(copy.web));
            c.put("ssh_fingerprints", new JSONArray(copy.fingerprints));
            root.put("copy", c);
          }
        if(check != null)
          {
            JSONObject c = new JSONObject();
            // Result of the start check plus the number of stored paths it read, the paths that
            // still point back and the key files it did not find.
            c.put("passed", check.passed());
            c.put("checked", (long)check.checked);
            c.put("points_back", new JSONArray(check.back));
            c.put("missing_key_files", new JSONArray(check.missing));
            root.put("start_check", c);
          }
        if(rbac != null)
          {
            JSONObject c = new JSONObject();
            c.put("ok", rbac.answer.get("ok"));
            if(rbac.answer.get("error") != null) c.put("error", rbac.answer.get("error"));
            c.put("accounts", new JSONArray(rbacLines()));
            c.put("first_start", new JSONArray(rbac.first_start));
            c.put("converted", new JSONArray(converted()));
            // The child's output tail is added only when "ok" is not exactly Boolean true, so a
            // missing or non-boolean "ok" also includes it.
            if(!Boolean.TRUE.equals(rbac.answer.get("ok"))) c.put("child_output", new JSONArray(rbac.tail));
            root.put("rbac", c);
            // The certificate and Let's Encrypt parts are copied into the root as the child
            // answered them, not turned into lines as the other views do.
            if(rbac.answer.get("certificates") != null) root.put("certificates", rbac.answer.get("certificates"));
            if(rbac.answer.get("letsencrypt") != null) root.put("letsencrypt", rbac.answer.get("letsencrypt"));
          }
        return root;
      }

    void list(StringBuilder h, String title, Vector<String> items, String cls)
      {
        // Null or empty items render nothing, not even the heading.
        if(items == null || items.isEmpty()) return;
        // The chip shows the full item count, while the loop below lists at most the first 500
        // items; with 730 items the chip reads 730 and 500 lines appear.
        h.append("<h2>").append(h(title)).append(" <span class=\"chip\">").append(items.size()).append("</span></h2>").append("<ul class=\"").append(cls).append("\">");
        // Each item is escaped with h() and set in code, so markup in a path or message shows as
        // text.
        for(int x = 0; x < items.size() && x < 500; x++) h.append("<li><code>").append(h(items.elementAt(x))).append("</code></li>");
        h.append("</ul>");
      }

    /** The panel wants facts it can render, not a page to parse back apart. */
    public JSONObject panelSummary()
      {
        JSONObject root = new JSONObject();
        // "copy" when a copy ran, otherwise "scan"; the panel can tell the two views apart by this
        // alone.
        root.put("kind", copy != null ? "copy" : "scan");
        root.put("from", s.data.getPath());
        root.put("version", s.versionWords());
        root.put("layout", s.layout);
        root.put("stamp", stamp);

        JSONObject counts = new JSONObject();
        for(String[] g : Inventory.GROUPS) counts.put(g[0], (long)inv.count(g[0]));
        root.put("counts", counts);
        JSONArray groups = new JSONArray();
        // Rows are grouped by walking the GROUPS order and picking matching rows, so the panel
        // sees groups in GROUPS order and rows in inventory order within each.
        for(String[] g : Inventory.GROUPS)
          {
            JSONArray rows = new JSONArray();
            for(Inventory.Row x : inv.rows)
              {
                if(!x.group.equals(g[0])) continue;
                JSONObject r = new JSONObject();
                r.put("title", x.title);
                // A negative count or byte size means the row has none, so the key is left out
                // rather than sent as a negative number.
                if(x.count >= 0) r.put("count", x.count);
                if(x.bytes >= 0) r.put("size", Inventory.bytesWords(x.bytes));
                r.put("action", x.action);
                r.put("warns", new JSONArray(x.warns));
                rows.add(r);
              }
            // Groups without rows are dropped, so the panel never gets an empty group.
            if(rows.isEmpty()) continue;
            JSONObject gj = new JSONObject();
            gj.put("id", g[0]);
            gj.put("title", g[1]);
            gj.put("rows", rows);
            groups.add(gj);
          }
        root.put("groups", groups);
        root.put("errors", new JSONArray(inv.errors));

        // The proof sentence and its verdict travel together so the panel need not rebuild either.
        root.put("proof", proofWords());
        root.put("proof_passed", proofPassed());
        if(check != null)
          {
            root.put("check", checkWords());
            root.put("check_passed", check.passed());
            root.put("points_back", new JSONArray(check.back));
          }
        if(copy != null)
          {
            JSONArray steps = new JSONArray();
            for(Copier.Step st : copy.steps.values())
              {
                // A step that copied nothing, kept nothing, left nothing out and has no notes is
                // hidden here, though json() and html() still show it.
                if(st.files == 0 && st.kept == 0 && st.skipped == 0 && st.notes.isEmpty()) continue;
                JSONObject j = new JSONObject();
                j.put("title", st.title);
                j.put("files", st.files);
                j.put("size", Inventory.bytesWords(st.bytes));
                j.put("unchanged", st.kept);
                j.put("left_out", st.skipped);
                j.put("notes", new JSONArray(st.notes));
                steps.add(j);
              }
            root.put("first", copy.first);
            root.put("steps", steps);
            root.put("copy_errors", new JSONArray(copy.errors));
            root.put("conflicts", new JSONArray(copy.conflicts));
            root.put("removed", new JSONArray(copy.removed));
            // Only the number of rewritten paths is sent; the full list is in the JSON report.
            root.put("rewritten", (long)copy.rewriter.changed.size());
            root.put("jobs_converted", new JSONArray(copy.jobs_converted));
            root.put("web", new JSONArray(copy.web));
            root.put("plugins", new JSONArray(copy.plugins));
            if(copy.defaults != null)
              {
                root.put("defaults_taken", new JSONArray(copy.defaults.taken));
                root.put("security_kept", new JSONArray(copy.defaults.kept));
                root.put("headers_reset", new JSONArray(copy.defaults.reset));
              }
          }
        if(rbac != null)
          {
            root.put("first_start", new JSONArray(rbac.first_start));
            root.put("rbac_ok", rbac.answer.get("ok"));
            root.put("rbac_accounts", new JSONArray(rbacLines()));
            root.put("rbac_converted", new JSONArray(converted()));
            // Certificate parts arrive as rendered lines from certLines(), and the needs of both
            // parts are joined into one list, certificate needs first.
            root.put("certificates", new JSONArray(certLines("certificates", "summary")));
            root.put("certificate_rows", new JSONArray(certLines("certificates", "rows")));
            root.put("letsencrypt", new JSONArray(certLines("letsencrypt", "summary")));
            root.put("letsencrypt_rows", new JSONArray(certLines("letsencrypt", "rows")));
            Vector<String> needs = certLines("certificates", "needs");
            needs.addAll(certLines("letsencrypt", "needs"));
            root.put("certificate_needs", new JSONArray(needs));
          }
        // Only the file name is given, not its folder.
        if(html_file != null) root.put("report", html_file.getName());
        return root;
      }

    /**
     * Mirrors one proof as plain numbers and the digest; "list" names the proof's list file by
     * name only.
     */
    static JSONObject proofJson(LegacyReader.Proof p)
      {
        JSONObject o = new JSONObject();
        o.put("files", p.files);
        o.put("folders", p.folders);
        o.put("bytes", p.bytes);
        o.put("digest", p.digest);
        o.put("list", p.file.getName());
        return o;
      }

    /**
     * Escapes & first, so the entities added after it are not escaped again: "<a&b>" becomes
     * "&lt;a&amp;b&gt;". Null gives "". Single quotes stay as they are, so attributes built with
     * this must use double quotes.
     */
    static String h(String s)
      {
        if(s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
      }

    /**
     * Example: 1,200 files and 80 folders, 3 GB, with 40 files read, gives "The legacy copy was
     * not changed. 1200 files and 80 folders (…) recorded before and after; 40 files read and
     * checked again." Counts come from the before proof.
     */
    String proofWords()
      {
        // A proof missing at either end is reported as not run, before any comparison is tried.
        if(before == null || after == null) return "The tree proof did not run.";
        String amount = before.files + " files and " + before.folders + " folders (" + Inventory.bytesWords(before.bytes) + ") recorded before and after; " + s.reader.read.size() + " files read and checked again.";
        if(proofPassed()) return "The legacy copy was not changed. " + amount;
        // The difference count adds both lists: 2 changes and 1 file changed after reading give "3
        // difference(s)".
        return "The legacy copy changed while the scan ran: " + (changes.size() + reread.size()) + " difference(s), listed in the report. The scan opens nothing there for writing, so these are the running legacy server's own writes. " + amount;
      }

    /** The HTML report page. */
    public String html()
      {
        // The page carries its own styles, with a dark-mode palette picked by
        // prefers-color-scheme, so it needs no outside files.
        StringBuilder h = new StringBuilder();
        h.append("<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\">")
         .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
         .append("<title>Migration scan</title><style>")
         .append(":root{--bg:#fff;--fg:#1d2433;--muted:#5d6779;--line:#e3e7ee;--card:#f7f9fc;--warn:#9a5b00;--warnbg:#fff6e5;--ok:#17703a;--okbg:#e8f6ee;--bad:#a4262c;--badbg:#fdecec;--chip:#eef1f6}")
         .append("@media (prefers-color-scheme:dark){:root{--bg:#14181f;--fg:#e6e9ef;--muted:#9aa3b2;--line:#2a313c;--card:#1b2029;--warn:#f0b35a;--warnbg:#2e2414;--ok:#6fd39a;--okbg:#14291d;--bad:#f28b8b;--badbg:#2f1717;--chip:#252c37}}")
         .append("body{margin:0;background:var(--bg);color:var(--fg);font:15px/1.5 -apple-system,BlinkMacSystemFont,\"Segoe UI\",Roboto,sans-serif}")
         .append("main{max-width:980px;margin:0 auto;padding:24px 16px 64px}h1{font-size:24px;margin:0 0 4px}h2{font-size:18px;margin:32px 0 8px}")
         .append(".muted{color:var(--muted)}.grid{display:grid;grid-template-columns:repeat(auto-fit,minmax(150px,1fr));gap:8px;margin:16px 0}")
         .append(".tile{background:var(--card);border:1px solid var(--line);border-radius:8px;padding:10px 12px}.tile b{display:block;font-size:22px}")
         .append("details{background:var(--card);border:1px solid var(--line);border-radius:8px;margin:6px 0;padding:8px 12px}summary{cursor:pointer;font-weight:600}")
         .append(".chip{display:inline-block;background:var(--chip);border-radius:10px;padding:0 8px;margin-left:6px;font-size:12px;font-weight:400;color:var(--muted)}")
         .append(".warn{background:var(--warnbg);color:var(--warn);border-radius:6px;padding:4px 8px;margin:4px 0}.ok{background:var(--okbg);color:var(--ok)}.bad{background:var(--badbg);color:var(--bad)}")
         .append(".box{border-radius:8px;padding:10px 12px;margin:12px 0}ul{margin:6px 0;padding-left:20px}li{overflow-wrap:anywhere}code{font-size:13px;overflow-wrap:anywhere}")
         .append("</style></head><body><main>");
        // The heading and the closing sentence both switch on whether a copy ran, so a scan page
        // never claims anything was copied.
        h.append("<h1>").append(copy != null ? "Migration copy" : "Migration scan").append("</h1>")
         .append("<div class=\"muted\">BraneVik ").append(h(s.versionWords())).append(" at <code>").append(h(s.data.getPath()))
         .append("</code> to CrushMFT 27 at <code>").append(h(LegacyReader.canon(v27).getPath())).append("</code>. ")
         .append(h(stamp)).append(copy != null ? ". Copied into the v27 folder; the legacy copy was only read." :
           ". Nothing was copied or changed: this is the scan.").append("</div>");
        // A failed proof is shown as a warning box, while a failed start check below is shown as a
        // bad box.
        h.append("<div class=\"box ").append(proofPassed() ? "ok" : "warn").append("\">").append(h(proofWords())).append("</div>");
        if(check != null) h.append("<div class=\"box ").append(check.passed() ? "ok" : "bad").append("\">").append(h(checkWords())).append("</div>");

        // One tile per copy step, showing its file count, size words, unchanged and left-out
        // counts when above zero, and its notes.
        if(copy != null)
          {
            h.append("<h2>Copied</h2><div class=\"grid\">");
            for(Copier.Step st : copy.steps.values())
              {
                h.append("<div class=\"tile\"><b>").append(st.files).append("</b>").append(h(st.title))
                 .append("<div class=\"muted\">").append(h(Inventory.bytesWords(st.bytes)));
                if(st.kept > 0) h.append(", ").append(st.kept).append(" unchanged");
                if(st.skipped > 0) h.append(", ").append(st.skipped).append(" left out");
                h.append("</div>");
                for(String n : st.notes) h.append("<div class=\"muted\">").append(h(n)).append("</div>");
                h.append("</div>");
              }
            h.append("</div>");
            list(h, "Errors in the copy", copy.errors, "bad");
            list(h, "Changed in both copies: v27's kept", copy.conflicts, "warn");
            list(h, "Gone from the legacy copy since the last copy", copy.removed, "muted");
            list(h, "Moved aside from the v27 folder first", copy.aside, "muted");
            list(h, "Links left out", copy.links, "muted");
            list(h, "Paths rewritten", copy.rewriter.changed, "muted");
            if(copy.defaults != null)
              {
                list(h, "Settings still at the old default that took v27's default", copy.defaults.taken, "muted");
                list(h, "Security settings you chose, kept: v27's default differs", copy.defaults.kept, "warn");
                list(h, "Security headers reset to v27's defaults, as Reset CSP to Default does: the legacy server's were (put back on Preferences, WebInterface, CSP what you still need)", copy.defaults.reset, "warn");
              }
            list(h, "Jobs: dots with several lines became a Branch (Q3)", copy.jobs_converted, "muted");
            list(h, "Plugins and plugin libraries", copy.plugins, "muted");
            list(h, "Web customizations", copy.web, "muted");
            list(h, "SSH host key fingerprints", copy.fingerprints, "muted");
          }
        // Start check lists follow the copy lists; list() hides each one when it is empty.
        if(check != null) { list(h, "Paths that still point back", check.back, "bad"); list(h, "Key files named but not in the v27 folder", check.missing, "warn"); }
        if(rbac != null)
          {
            list(h, "v27's first start on the copy", rbac.first_start, "muted");
            // As in json(), anything but a true "ok" counts as failure; the error and the child's
            // output tail become one list.
            if(!Boolean.TRUE.equals(rbac.answer.get("ok")))
              {
                Vector<String> err = new Vector<String>();
                err.addElement("" + rbac.answer.get("error"));
                err.addAll(rbac.tail);
                list(h, "The RBAC report could not be made", err, "bad");
              }
            // What the report said each certificate needs of a person, and what it listed.
            Vector<String> needs = certLines("certificates", "needs");
            // Let's Encrypt needs are appended to the certificate needs so one warning list shows
            // both.
            needs.addAll(certLines("letsencrypt", "needs"));
            list(h, "Certificates: needs you", needs, "warn");
            list(h, "Certificates", certLines("certificates", "summary"), "muted");
            list(h, "Certificates: each key store", certLines("certificates", "rows"), "muted");
            list(h, "Let's Encrypt", certLines("letsencrypt", "summary"), "muted");
            list(h, "Let's Encrypt: each certificate", certLines("letsencrypt", "rows"), "muted");
            list(h, "RBAC: admin accounts and what conversion gives them", rbacLines(), "muted");
            list(h, "RBAC: converted", converted(), "muted");
          }

        h.append("<div class=\"grid\">");
        // Count tiles are drawn for every group, including those with zero, while the detailed
        // sections below skip empty groups.
        for(String[] g : Inventory.GROUPS) h.append("<div class=\"tile\"><b>").append(inv.count(g[0])).append("</b>").append(h(g[1])).append("</div>");
        h.append("</div>");
        // Inventory steps that did not finish get a bad box above the group details.
        if(!inv.errors.isEmpty())
          {
            h.append("<div class=\"box bad\"><b>Steps that did not finish</b><ul>");
            for(String e : inv.errors) h.append("<li>").append(h(e)).append("</li>");
            h.append("</ul></div>");
          }

        for(String[] g : Inventory.GROUPS)
          {
            // Groups with a count of zero get no section.
            if(inv.count(g[0]) == 0) continue;
            h.append("<h2>").append(h(g[1])).append("</h2>");
            for(Inventory.Row x : inv.rows)
              {
                if(!x.group.equals(g[0])) continue;
                // Rows of the "needs" group start expanded; every other row starts folded.
                h.append("<details").append(x.group.equals("needs") ? " open" : "").append("><summary>").append(h(x.title));
                // As in panelSummary(), a negative count or size leaves its chip out.
                if(x.count >= 0) h.append("<span class=\"chip\">").append(x.count).append("</span>");
                if(x.bytes >= 0) h.append("<span class=\"chip\">").append(h(Inventory.bytesWords(x.bytes))).append("</span>");
                h.append("</summary>");
                // Empty where and action strings are skipped rather than drawn as empty blocks.
                if(!x.where.equals("")) h.append("<div class=\"muted\"><code>").append(h(x.where)).append("</code></div>");
                if(!x.action.equals("")) h.append("<div>").append(h(x.action)).append("</div>");
                for(String w : x.warns) h.append("<div class=\"warn\">").append(h(w)).append("</div>");
                if(!x.notes.isEmpty()) { h.append("<ul>"); for(String n : x.notes) h.append("<li>").append(h(n)).append("</li>"); h.append("</ul>"); }
                if(!x.details.isEmpty()) { h.append("<ul class=\"muted\">"); for(String d : x.details) h.append("<li><code>").append(h(d)).append("</code></li>"); h.append("</ul>"); }
                h.append("</details>");
              }
          }

        h.append("<h2>Where things are</h2><ul>");
        // Local locations are shown in full and remote ones masked, matching the map in json().
        for(String k : s.map.keySet()) h.append("<li>").append(h(k)).append(": <code>").append(h(s.map.get(k).getPath())).append("</code></li>");
        for(String k : s.remote.keySet()) h.append("<li>").append(h(k)).append(": <code>").append(h(Inventory.mask(s.remote.get(k)))).append("</code></li>");
        h.append("</ul>");
        // This section appears only when the legacy tree differed; its entries also drive the
        // difference count in proofWords().
        if(!changes.isEmpty() || !reread.isEmpty())
          {
            h.append("<h2>Changed while the scan ran</h2><ul class=\"muted\">");
            // Tabs in a change entry are turned into spaces for display; the JSON keeps the
            // entries as they are.
            for(String c : changes) h.append("<li><code>").append(h(c.replace('\t', ' '))).append("</code></li>");
            for(String c : reread) h.append("<li><code>changed after it was read ").append(h(c)).append("</code></li>");
            h.append("</ul>");
          }
        h.append("</main></body></html>");
        return h.toString();
      }

    String checkWords()
      {
        // Without a start check this is empty, and the callers then print nothing, or an empty
        // line in text().
        if(check == null) return "";
        // Example: 57 paths checked with none pointing back gives "Start check passed: 57 stored
        // path(s) read as v27 reads them; …".
        if(check.passed()) return "Start check passed: " + check.checked + " stored path(s) read as v27 reads them; none points back into the legacy copy.";
        return "Start check: " + check.back.size() + " stored path(s) still point back into the legacy copy. v27 must not start until they are fixed.";
      }

    /** The text the operator reads, printed after the run. */
    public String text(File json, File html)
      {
        StringBuilder out = new StringBuilder();
        // The copy block comes first, so after a copy the operator reads its outcome before the
        // scan listing.
        if(copy != null)
          {
            // first tells a full first copy from a run that carried only the changes since the
            // last one.
            out.append("Copied from BraneVik ").append(s.versionWords()).append(" at ").append(s.data.getPath()).append(copy.first ? " (first copy)" : " (the changes since the last copy)").append("\n");
            for(String e : copy.errors) out.append("  ! ").append(e).append("\n");
            // Counts alone are printed for conflicts, removals and set-aside items; the full lists
            // are in the report files.
            if(!copy.conflicts.isEmpty()) out.append("  ").append(copy.conflicts.size()).append(" file(s) changed in both copies: v27's kept, the legacy ones in migration/conflicts/\n");
            if(!copy.removed.isEmpty()) out.append("  ").append(copy.removed.size()).append(" file(s) gone from the legacy copy since the last copy\n");
            if(!copy.aside.isEmpty()) out.append("  ").append(copy.aside.size()).append(" thing(s) of the v27 folder moved aside to backup/before_migration_").append(stamp).append("/\n");
            out.append("  ").append(copy.rewriter.changed.size()).append(" stored path(s) rewritten\n");
            // Security headers and the defaults table are reported only when the defaults
            // comparison ran; the table line also needs its table flag.
            if(copy.defaults != null && !copy.defaults.reset.isEmpty()) out.append("  the security headers (Strict-Transport-Security, Content-Security-Policy and the others) were reset to v27's defaults; the legacy server's ").append(copy.defaults.reset.size()).append(" are listed in the report\n");
            if(copy.defaults != null && copy.defaults.table) out.append("  ").append(copy.defaults.taken.size()).append(" setting(s) still at the old default took v27's; ").append(copy.defaults.kept.size()).append(" security setting(s) you chose kept\n");
            if(!copy.jobs_converted.isEmpty()) out.append("  ").append(copy.jobs_converted.size()).append(" job dot(s) with several lines became a Branch\n");
            for(String w : copy.web) out.append("  web: ").append(w).append("\n");
            for(String f : copy.fingerprints) out.append("  ssh: ").append(f).append("\n");
            // Printed even when no start check ran, which gives an empty line.
            out.append(checkWords()).append("\n");
            if(rbac != null)
              {
                for(String f : rbac.first_start) out.append("  first start: ").append(f).append("\n");
                for(String f : certLines("certificates", "summary")) out.append("  certificates: ").append(f).append("\n");
                for(String f : certLines("certificates", "rows")) out.append("    ").append(f).append("\n");
                for(String f : certLines("letsencrypt", "summary")) out.append("  Let's Encrypt: ").append(f).append("\n");
                for(String f : certLines("letsencrypt", "rows")) out.append("    ").append(f).append("\n");
                for(String f : certLines("certificates", "needs")) out.append("  ! certificates, needs you: ").append(f).append("\n");
                for(String f : certLines("letsencrypt", "needs")) out.append("  ! Let's Encrypt, needs you: ").append(f).append("\n");
                // Certificate lines are printed before the RBAC verdict; a failed RBAC run prints
                // its error in place of the account summary.
                if(!Boolean.TRUE.equals(rbac.answer.get("ok")))
                  out.append("  ! the RBAC report could not be made: ").append(rbac.answer.get("error")).append("\n");
                else
                  {
                    int done = 0, unlicensed = 0;
                    for(String x : converted())
                      {
                        // ": converted to " is tested first, so a line holding both phrases counts
                        // as converted; a phrase at the very start of a line (index 0) is not
                        // counted.
                        if(x.indexOf(": converted to ") > 0) done++;
                        else if(x.indexOf("no license yet") > 0) unlicensed++;
                      }
                    // The converted count is added only when the conversion run exists; otherwise
                    // only the number of accounts in the report is given.
                    out.append("  RBAC: ").append(rbacLines().size()).append(" admin account(s) in the conversion report").append(rbac_convert == null ? "" : ", " + done + " converted").append("\n");
                    // Accounts whose roles need a license are named so the conversion can be run again.
                    if(unlicensed > 0) out.append("  RBAC: ").append(unlicensed).append(" account(s) wait for the v27 license (their roles need one): run --copy --convert-rbac again once it is active\n");
                  }
              }
            // With no start check an empty list is used, so nothing is printed here.
            for(String x : (check == null ? new Vector<String>() : check.back)) out.append("  points back: ").append(x).append("\n");
            out.append("\n");
          }
        // The scan heading always follows; the old macOS app layout is named only for layout
        // "mac_app".
        out.append("Migration scan: BraneVik ").append(s.versionWords()).append(" at ").append(s.data.getPath())
         .append(s.layout.equals("mac_app") ? " (old macOS app layout)" : "").append("\n");
        if(copy == null) out.append("Nothing was copied or changed.\n");
        out.append("\n");
        // Same group order and zero-count skipping as the HTML sections, with row warnings marked
        // by "!".
        for(String[] g : Inventory.GROUPS)
          {
            if(inv.count(g[0]) == 0) continue;
            out.append(g[1]).append(" (").append(inv.count(g[0])).append(")\n");
            for(Inventory.Row x : inv.rows)
              {
                if(!x.group.equals(g[0])) continue;
                out.append("  ").append(x.title);
                if(x.count >= 0) out.append(": ").append(x.count);
                if(x.bytes >= 0) out.append(", ").append(Inventory.bytesWords(x.bytes));
                out.append("\n");
                for(String w : x.warns) out.append("    ! ").append(w).append("\n");
              }
          }
        if(!inv.errors.isEmpty())
          {
            out.append("Steps that did not finish\n");
            for(String e : inv.errors) out.append("  ").append(e).append("\n");
          }
        // The proof sentence and both report paths close the text; json and html are only printed,
        // not opened.
        out.append("\n").append(proofWords()).append("\n");
        out.append("Report: ").append(html.getPath()).append("\n").append("        ").append(json.getPath()).append("\n");
        return out.toString();
      }

    /**
     * Both files are written through the reader passed in, JSON first and then HTML, each built
     * fresh from the current fields as UTF-8 bytes.
     */
    void save(LegacyReader r, File json, File html) throws Exception
      { r.write(json, json().toJSONString().getBytes(StandardCharsets.UTF_8));
        r.write(html, html().getBytes(StandardCharsets.UTF_8)); }
  }
