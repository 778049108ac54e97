/*
 * Builds the metrics page for a Prometheus scraper and decides whether a request may see it.
 * allowed returns a status line and body to send back instead, or null when the request may pass.
 * render runs a fixed list of section methods. Each section reads live server state (server_info,
 * licensing, cluster, log targets, ports, JVM beans) and writes families and samples into one Out
 * buffer. Out keeps each family's HELP, TYPE and sample lines together, in the order the family
 * first appeared, so the section order in render is the order of the page. Text from the AS2 and
 * AS4 hooks is appended after Out's text.
 */
package branevik.server.metrics;

import com.branevik.client.Common;
import com.branevik.job.link.Values;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsPeer;

import branevik.handlers.Log;
import branevik.handlers.log.LogTargets;
import branevik.handlers.log.SiemFormat;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.server.ServerStatus;

import java.lang.management.ManagementFactory;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/** Prometheus text exposition (format 0.0.4) of the server's metrics, read from the live server. */
public class PrometheusExporter {

    /**
     * The response content type for render's text; the format version matches the HELP, TYPE and
     * sample line layout that Out writes.
     */
    public static final String CONTENT_TYPE = "text/plain; version=0.0.4; charset=utf-8";

    /** builds the exposition text, families are rendered in the order they were first added. */
    public static class Out {
        /**
         * Maps a family name to the StringBuilder holding its HELP and TYPE lines followed by its
         * samples; LinkedHashMap keeps insertion order, which toString relies on to print families
         * in first-seen order.
         */
        final LinkedHashMap groups = new LinkedHashMap();

        /** help and type line of a family, later calls for a known family are ignored. */
        public void family(String name, String type, String help) {
            // The first call wins: a later call with another type or help for the same name
            // changes nothing, so sections that share a family must agree on which one registers
            // it first.
            if (groups.containsKey(name)) {
                return;
            }
            StringBuilder sb = new StringBuilder(256);
            // Backslashes become slashes and newlines become spaces so the help stays on one line;
            // help must not be null, or replace throws.
            sb.append("# HELP ").append(name).append(' ').append(help.replace('\\', '/').replace('\n', ' ')).append('\n');
            sb.append("# TYPE ").append(name).append(' ').append(type).append('\n');
            groups.put(name, sb);
        }

        /**
         * Finds the buffer a sample name belongs to: first the exact family, then the name with a
         * histogram or summary suffix cut off, else a new untyped family. Example:
         * jvm_gc_collection_seconds_count is not a family of its own, so _count is cut and the
         * sample lands under jvm_gc_collection_seconds.
         */
        StringBuilder group(String name) {
            StringBuilder sb = (StringBuilder) groups.get(name);
            if (sb != null) {
                return sb;
            }
            // histogram or summary samples arrive with their suffixes attached.
            String[] suffixes = {"_count", "_sum", "_bucket"};
            for (int x = 0; x < suffixes.length; x++) {
                if (name.endsWith(suffixes[x])) {
                    sb = (StringBuilder) groups.get(name.substring(0, name.length() - suffixes[x].length()));
                    if (sb != null) {
                        return sb;
                    }
                }
            }
            // a sample without a family line gets an untyped one.
            family(name, "untyped", name);
            return (StringBuilder) groups.get(name);
        }

        /** one sample, labels is a finished {k="v",...} string, null or "" for none. */
        public void sample(String name, String labels, double value) {
            // Samples append to their family's buffer, so a sample added long after its family
            // line still prints directly under it.
            StringBuilder sb = group(name);
            sb.append(name).append(labels == null ? "" : labels).append(' ');
            // Whole numbers smaller than 1e15 print without a decimal point, so 42.0 prints as 42;
            // fractions, infinities, NaN (which never equals rint) and large values use
            // Double.toString, giving for example 0.25 or 1.0E15.
            if (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15) {
                sb.append((long) value);
            } else {
                sb.append(value);
            }
            sb.append('\n');
        }

        /** one unlabeled gauge. */
        public void gauge(String name, String help, double value) {
            // The family line is written on the first call only; a second gauge with the same name
            // adds another sample line under that family.
            family(name, "gauge", help);
            sample(name, "", value);
        }

        /** one unlabeled counter. */
        public void counter(String name, String help, double value) {
            family(name, "counter", help);
            sample(name, "", value);
        }

        /**
         * Concatenates the family buffers in insertion order; an Out with no families gives an
         * empty string.
         */
        public String toString() {
            StringBuilder all = new StringBuilder(32768);
            for (java.util.Iterator it = groups.values().iterator(); it.hasNext();) {
                all.append((StringBuilder) it.next());
            }
            return all.toString();
        }
    }

    /** one metric with its help and type lines, empty string when the value is not numeric. */
    public static String entry(String name, String value, String type) {
        if (value == null) {
            return "";
        }
        try {
            // The value is only checked here; the sample line carries the caller's text unchanged,
            // so 1e3 stays 1e3 instead of becoming 1000.
            Double.parseDouble(value);
        } catch (Exception e) {
            return "";
        }
        // Dots and dashes become underscores and the name is lower-cased, so Server.Up-Time
        // becomes server_up_time; the name also serves as its own help text.
        name = name.replace('.', '_').replace('-', '_').toLowerCase();
        return "# HELP " + name + " " + name + ".\n# TYPE " + name + " " + type + "\n" + name + " " + value + "\n";
    }

    /** { status line, body } when the request may not pass, null when it may. */
    public static String[] allowed(String ip, String authorization) {
        // The checks run in a fixed order: the feature switch, then the license, then the
        // fail-closed rule, then the IP list, then the token. The first check that fails decides
        // the reply, so a disabled exporter answers 404 even to a valid token.
        if (!ServerStatus.BG("prometheus_enabled")) {
            return new String[]{"404 Not Found", "Not found."};
        }
        if (!Licensing.has(Feature.MONITORING)) {
            return new String[]{"403 Forbidden", Licensing.refused(Feature.MONITORING, "Prometheus metrics")};
        }
        // Both settings are trimmed; when both are set, a request must pass the IP check and the
        // token check.
        String ips = ServerStatus.SG("prometheus_allowed_ips").trim();
        String token = ServerStatus.SG("prometheus_token").trim();
        if (ips.equals("") && token.equals("")) {
            // fail closed, without a token or allowed IPs nothing is served.
            return new String[]{"403 Forbidden", "Set a token or allowed IPs for metrics in Preferences, Logging, Metrics."};
        }
        if (!ips.equals("")) {
            boolean ok = false;
            String[] list = ips.split(",");
            for (int x = 0; x < list.length && !ok; x++) {
                // Blank entries between commas are skipped; each other entry is compared with the
                // client IP by Common.do_search, and the first match ends the loop.
                if (!list[x].trim().equals("") && Common.do_search(list[x].trim(), ip, false, 0)) {
                    ok = true;
                }
            }
            if (!ok) {
                return new String[]{"403 Forbidden", "Not allowed from this IP."};
            }
        }
        if (!token.equals("")) {
            // The stored setting is passed through decode_pass to get the token that the request's
            // value is compared with.
            String want = ServerStatus.thisObj.common_code.decode_pass(token);
            String got = "";
            authorization = authorization == null ? "" : authorization.trim();
            // The scheme word is matched case-insensitively, so both "Bearer abc" and "bearer abc"
            // yield abc.
            if (authorization.toLowerCase().startsWith("bearer ")) {
                got = authorization.substring(7).trim();
            } else if (authorization.toLowerCase().startsWith("basic ")) {
                try {
                    // basic auth ignores the username, the password is the token.
                    String up = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), "UTF8");
                    // The password is everything after the first colon, so user:a:b yields a:b; a
                    // value without a colon, or base64 that fails to decode and throws, leaves got
                    // empty.
                    got = up.indexOf(':') >= 0 ? up.substring(up.indexOf(':') + 1) : "";
                } catch (Exception e) {
                }
            }
            // constant time compare.
            if (got.equals("") || !MessageDigest.isEqual(got.getBytes(), want.getBytes())) {
                return new String[]{"401 Unauthorized", "A valid metrics token is required."};
            }
        }
        // null means pass; each refusal above returns a two-element array instead.
        return null;
    }

    /** license edition, state, expiry and last check-in. */
    static void license(Out out) {
        // One snapshot is read, so the edition, type and state labels all come from the same
        // entitlements.
        branevik.licensing.Entitlements ent = branevik.licensing.Licensing.snapshot();
        branevik.licensing.core.License lic = ent.license;
        out.family("crushmft_license_info", "gauge", "The license's edition and type and the server's license state (active, expiring, unpaid, limited, unlicensed); the value is always 1.");
        // Without a license the edition and type labels are empty strings, while the state label
        // still comes from the entitlements.
        out.sample("crushmft_license_info", Metrics.labels("edition", lic == null ? "" : lic.edition, "type", lic == null ? "" : lic.type, "state", ent.state.id()), 1);
        out.gauge("crushmft_license_expires_seconds", "When the license expires, in seconds since the epoch; 0 without a license.", lic == null || lic.expiresAt == null ? 0 : lic.expiresAt.getEpochSecond());
        // LIMITED and UNLICENSED both count as limited; every other state gives 0.
        out.gauge("crushmft_license_limited", "1 while the server runs in limited mode or has no license (it then serves no users).", ent.state == branevik.licensing.Entitlements.State.LIMITED || ent.state == branevik.licensing.Entitlements.State.UNLICENSED ? 1 : 0);
        Instant last = branevik.licensing.Licensing.lastCheckinOk();
        out.gauge("crushmft_license_last_checkin_seconds", "The last successful check-in with the license service, in seconds since the epoch; 0 before the first.", last == null ? 0 : last.getEpochSecond());
    }

    public static String render() {
        Out out = new Out();
        // The appname property defaults to BraneVik, which becomes the label "branevik".
        String app = System.getProperty("appname", "BraneVik").toLowerCase();
        try {
            // Each section below adds its families in turn, and their order here is their order on
            // the page.
            out.family("crushmft_build_info", "gauge", "Server version and runtime; the value is always 1.");
            out.sample("crushmft_build_info", Metrics.labels("app", app, "version", SiemFormat.version(), "java_version", System.getProperty("java.version"), "os", System.getProperty("os.name")), 1);
            out.gauge("crushmft_start_time_seconds", "When the server started, in seconds since the epoch.", ServerStatus.siLG("server_start_time") / 1000.0);
            out.gauge("crushmft_enterprise_license", "1 when the license includes jobs (the old Enterprise flag).", Licensing.has(Feature.JOBS) ? 1 : 0);
            out.gauge("crushmft_dmz_mode", "1 when this server runs as a DMZ server.", Common.dmz_mode ? 1 : 0);
            out.gauge("crushmft_logins_allowed", "0 while logins are stopped from the admin console.", ServerStatus.siBG("allow_logins") || !ServerStatus.thisObj.server_info.containsKey("allow_logins") ? 1 : 0);
            fips(out);
            license(out);
            Metrics.write(out);
            sessions(out);
            resources(out);
            health(out);
            cluster(out);
            logTargets(out);
            listeners(out);
            dmz(out);
            disks(out);
            jvm(out);
        } catch (Throwable t) {
            Log.log("SERVER", 1, t);
        }
        String as2 = "";
        try {
            // Each protocol hook is isolated, so its failure only leaves its own text empty. The
            // hook text is appended raw after Out's text and is not merged into Out's families.
            as2 = branevik.server.As2V2Hook.prometheus();
        } catch (Throwable e) {
        }
        String as4 = "";
        try {
            as4 = branevik.server.As4Hook.prometheus();
        } catch (Throwable e) {
        }
        return out.toString() + as2 + as4;
    }

    /** numeric value of a server_info key, Vectors and Maps are counted, everything else read as text. */
    static double num(String key) {
        // Examples: a Vector of three users gives 3, " 12.5 " gives 12.5, and a missing key or
        // text such as n/a gives 0, so the callers still write a series when the key is absent.
        Object o = ServerStatus.thisObj.server_info.get(key);
        if (o instanceof Vector) {
            return ((Vector) o).size();
        } else if (o instanceof Map) {
            return ((Map) o).size();
        } else if (o == null) {
            return 0;
        } else {
            try {
                return Double.parseDouble(o.toString().trim());
            } catch (Exception e) {
                return 0;
            }
        }
    }

    /** what FIPS mode means on this server, only when it is on. */
    static void fips(Out out) {
        // With FIPS off, no FIPS family appears at all, rather than a 0 sample.
        if (!Fips.on()) {
            return;
        }
        Map s = Fips.status();
        out.family("crushmft_fips_mode", "gauge", "1: this JVM runs in FIPS 140-3 mode (the launch parameter -Dcrushmft.fips=true), with the validated module named in the labels.");
        // Each status entry is turned into text with String.valueOf, so a missing entry shows as
        // the label value null.
        out.sample("crushmft_fips_mode", Metrics.labels("module", String.valueOf(s.get("module_name")), "module_version", String.valueOf(s.get("module_version")), "certificate", String.valueOf(s.get("certificate")), "standard", String.valueOf(s.get("standard")), "approved_only", String.valueOf(s.get("approved_only")), "java_listed", String.valueOf(s.get("java_listed")), "tls12only", String.valueOf(s.get("tls12only"))), 1);
        out.counter("crushmft_fips_crypto_not_module_total", "Crypto calls since start that the validated module did not answer (the watch of design 61 section 4.5); it stays 0.", FipsPeer.watchCount());
        // in_force_count goes through String.valueOf and the literal parser, so a missing count
        // reads as null and becomes 0.
        out.gauge("crushmft_fips_restrictions_in_force", "Catalog rows of what FIPS mode turns off, limits or sets that this server meets.", num(String.valueOf(s.get("in_force_count")), true));
        long engines_refused = 0, engines_not_fips = 0;
        for (Map e : branevik.fips.FipsLinks.engines()) {
            // An engine counts as refused whenever fips_refused is present at all, whatever its
            // value.
            if (e.get("fips_refused") != null) {
                engines_refused++;
            }
            // Only a Boolean TRUE counts as FIPS; a missing flag or any other value, including the
            // text true, counts as not FIPS.
            if (!Boolean.TRUE.equals(e.get("fips"))) {
                engines_not_fips++;
            }
        }
        out.gauge("crushmft_fips_job_engines_refused", "Job engines whose link is refused for their FIPS mode.", engines_refused);
        out.gauge("crushmft_fips_job_engines_not_fips", "Job engines this server knows that did not say they run in FIPS mode.", engines_not_fips);
        long dmz_refused = 0;
        for (Map d : branevik.fips.FipsLinks.dmzs()) {
            if (d.get("fips_refused") != null) {
                dmz_refused++;
            }
        }
        out.gauge("crushmft_fips_dmz_refused", "DMZ ports whose link is refused for the DMZ's FIPS mode.", dmz_refused);
    }

    /** a literal number, 0 when it is not one. */
    static double num(String s, boolean literal) {
        // The boolean only selects this overload over num(String key), which reads server_info
        // instead; its value is not read. Examples: " 7 " gives 7, while null or abc throws inside
        // the try and gives 0.
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** the live session and transfer meters, all read from server_info. */
    static void sessions(Out out) {
        out.gauge("crushmft_sessions_active", "Sessions in the user list now.", num("logged_in_users"));
        out.gauge("crushmft_connected_unique_ips", "Distinct client IPs connected now.", num("connected_unique_ips"));
        // Each direction family gets an upload and a download sample under one HELP and TYPE pair.
        out.family("crushmft_transfers_in_progress", "gauge", "Uploads and downloads in progress.");
        out.sample("crushmft_transfers_in_progress", Metrics.labels("direction", "upload"), num("incoming_transfers"));
        out.sample("crushmft_transfers_in_progress", Metrics.labels("direction", "download"), num("outgoing_transfers"));
        out.family("crushmft_transfer_speed_kilobytes_per_second", "gauge", "Current server wide transfer speed.");
        out.sample("crushmft_transfer_speed_kilobytes_per_second", Metrics.labels("direction", "upload"), num("current_upload_speed"));
        out.sample("crushmft_transfer_speed_kilobytes_per_second", Metrics.labels("direction", "download"), num("current_download_speed"));
        out.counter("crushmft_server_sent_bytes_total", "Bytes sent to clients, kept across restarts.", num("total_server_bytes_sent"));
        out.counter("crushmft_server_received_bytes_total", "Bytes received from clients, kept across restarts.", num("total_server_bytes_received"));
        out.counter("crushmft_server_logins_successful_total", "Successful logins, kept across restarts.", num("successful_logins"));
        out.counter("crushmft_server_logins_failed_total", "Failed logins since the server started.", num("failed_logins"));
        out.counter("crushmft_server_uploaded_files_total", "Files uploaded, kept across restarts.", num("uploaded_files"));
        out.counter("crushmft_server_downloaded_files_total", "Files downloaded, kept across restarts.", num("downloaded_files"));
    }

    /** memory, cpu, thread pool and replication levels read from server_info. */
    static void resources(Out out) {
        out.gauge("crushmft_threads_busy", "Worker threads busy now.", num("thread_pool_busy"));
        // The limit comes from the settings through IG, not from server_info like the other
        // resource values.
        out.gauge("crushmft_threads_max", "The worker thread limit (max_threads).", ServerStatus.IG("max_threads"));
        out.gauge("crushmft_server_cpu_percent", "CPU used by the server process, percent.", num("server_cpu"));
        out.gauge("crushmft_os_cpu_percent", "CPU used by the whole machine, percent.", num("os_cpu"));
        out.gauge("crushmft_memory_used_bytes", "Java heap in use.", num("ram_used"));
        out.gauge("crushmft_memory_max_bytes", "Java heap limit.", num("ram_max"));
        out.gauge("crushmft_memory_pending_bytes", "Transfer data held in memory waiting to be written.", num("ram_pending_bytes"));
        out.gauge("crushmft_open_files", "Open file handles of the server process.", num("open_files"));
        out.gauge("crushmft_open_files_max", "The open file handle limit.", num("max_open_files"));
        out.gauge("crushmft_tasks_running", "Job tasks running now.", num("running_tasks"));
        out.gauge("crushmft_event_threads_running", "Event threads running now.", num("running_event_threads"));
        // The log queue size is read directly, and the gauge is 0 while there is no queue yet.
        out.gauge("crushmft_log_lines_queued", "Log lines waiting for the log writer.", Common.log == null ? 0 : Common.log.size());
        // The job engine gauges appear only once server_info has job_ram_used, so servers without
        // a job engine report no job series rather than zeros.
        if (ServerStatus.thisObj.server_info.containsKey("job_ram_used")) {
            out.gauge("crushmft_job_engine_memory_used_bytes", "Java heap in use by the job engine.", num("job_ram_used"));
            out.gauge("crushmft_job_engine_memory_max_bytes", "Java heap limit of the job engine.", num("job_ram_max"));
            out.gauge("crushmft_job_engine_cpu_percent", "CPU used by the job engine, percent.", num("job_server_cpu"));
        }
        out.gauge("crushmft_replication_peers", "Replication peers configured.", num("replicated_servers_count"));
        out.family("crushmft_replication_pending", "gauge", "Replication items waiting to be sent, by kind.");
        String[] kinds = {"user", "share", "pref", "job"};
        for (int x = 0; x < kinds.length; x++) {
            // Keys are built as replicated_servers_pending_<kind>_sync, so kind user reads
            // replicated_servers_pending_user_sync.
            out.sample("crushmft_replication_pending", Metrics.labels("kind", kinds[x]), num("replicated_servers_pending_" + kinds[x] + "_sync"));
        }
        out.family("crushmft_replication_queue", "gauge", "Messages queued for each replication peer.");
        // The TreeSet sorts the queue keys, so peers print in the same order on every scrape,
        // whatever order the server_info enumeration gives.
        java.util.TreeSet q = new java.util.TreeSet();
        for (Enumeration keys = ServerStatus.thisObj.server_info.keys(); keys.hasMoreElements();) {
            String k = keys.nextElement().toString();
            if (k.startsWith("replicated_servers_queue_")) {
                q.add(k);
            }
        }
        for (java.util.Iterator it = q.iterator(); it.hasNext();) {
            String k = it.next().toString();
            // The peer label is the text after the prefix, so replicated_servers_queue_east gives
            // peer east; with no such keys the family prints only its HELP and TYPE lines.
            out.sample("crushmft_replication_queue", Metrics.labels("peer", k.substring("replicated_servers_queue_".length())), num(k));
        }
    }

    /** the health checks, each one 1 for OK and 0 for anything else, checks that are switched
      * off are left out. */
    static void health(Out out) {
        out.family("crushmft_health_ok", "gauge", "1 when a health check is OK, 0 when it is impaired; disabled checks are left out.");
        String[] parts = {"overall", "replication", "serverbeat", "job_engine", "cluster"};
        for (int x = 0; x < parts.length; x++) {
            // A missing entry reads as empty and is left out, like DISABLED; any present value
            // other than OK gives 0.
            String s = ServerStatus.thisObj.server_info.getProperty("health_" + parts[x], "");
            if (!s.equals("") && !s.equals("DISABLED")) {
                out.sample("crushmft_health_ok", Metrics.labels("check", parts[x]), s.equals("OK") ? 1 : 0);
            }
        }
    }

    /** the cluster meters, all from Cluster.snapshot. */
    static void cluster(Out out) {
        try {
            // When the cluster is not active, no cluster family is written, not even bare HELP
            // lines.
            if (!branevik.cluster.Cluster.active()) {
                return;
            }
            Map snap = branevik.cluster.Cluster.snapshot();
            java.util.List nodes = Values.list(snap, "nodes");
            out.family("crushmft_cluster_node_state", "gauge", "1 for the state each node of the cluster is in: ok, warn, bad, down or unknown.");
            out.family("crushmft_cluster_record_age_seconds", "gauge", "How old this server's newest status record of each node is.");
            for (int x = 0; x < nodes.size(); x++) {
                Map n = (Map) nodes.get(x);
                // The state is a label and the value is 1, so a node that changes state ends one
                // series and starts another.
                String labels = Metrics.labels("node", Values.s(n, "name"), "role", Values.s(n, "role"), "state", Values.s(n, "state"));
                out.sample("crushmft_cluster_node_state", labels, 1);
                // A missing age reads as -1 and the age sample is skipped; 2500 ms prints as 2.5
                // seconds.
                long age = Values.n(n, "age_ms", -1);
                if (age >= 0) {
                    out.sample("crushmft_cluster_record_age_seconds", Metrics.labels("node", Values.s(n, "name")), age / 1000.0);
                }
            }
            java.util.List links = Values.list(snap, "links");
            String self = Values.s(snap, "self");
            // Maps node id to node name so that link samples are labeled by name; a link to an id
            // missing from the node list keeps the raw id.
            java.util.HashMap names = new java.util.HashMap();
            for (int x = 0; x < nodes.size(); x++) {
                names.put(Values.s((Map) nodes.get(x), "id"), Values.s((Map) nodes.get(x), "name"));
            }
            out.family("crushmft_cluster_link_up", "gauge", "1 when this server's link to the node is up.");
            out.family("crushmft_cluster_link_rtt_seconds", "gauge", "Round trip time of this server's link to the node.");
            boolean in_sync = true;
            for (int x = 0; x < links.size(); x++) {
                Map l = (Map) links.get(x);
                // Only links that start at this server are reported; links between other nodes are
                // skipped.
                if (Values.s(l, "from").equals(self)) {
                    String peer = String.valueOf(names.containsKey(Values.s(l, "to")) ? names.get(Values.s(l, "to")) : Values.s(l, "to"));
                    out.sample("crushmft_cluster_link_up", Metrics.labels("peer", peer, "kind", Values.s(l, "kind")), Values.s(l, "state").equals("up") ? 1 : 0);
                    long rtt = Values.n(l, "rtt_ms", -1);
                    if (rtt >= 0) {
                        out.sample("crushmft_cluster_link_rtt_seconds", Metrics.labels("peer", peer), rtt / 1000.0);
                    }
                }
            }
            // The in-sync gauge turns 0 as soon as any problem has the code list_behind; it stays
            // 1 with no problems or none of that code.
            for (java.util.Iterator it = Values.list(snap, "problems").iterator(); it.hasNext();) {
                if (Values.s((Map) it.next(), "code").equals("list_behind")) {
                    in_sync = false;
                }
            }
            out.gauge("crushmft_cluster_members_in_sync", "1 when every server has this server's member list.", in_sync ? 1 : 0);
        } catch (Throwable t) {
            Log.log("SERVER", 2, t);
        }
    }

    /** delivery health of every configured log target: records sent and dropped, queue size and
      * last send error. */
    static void logTargets(Out out) {
        // Each status entry must carry numeric sent, dropped, queued and error values.
        // Double.parseDouble throws on a missing or non-numeric one, and that throw reaches
        // render's catch, which skips every later section.
        Vector v = LogTargets.status();
        out.family("crushmft_log_target_records_total", "counter", "Records each log target sent (result=sent) or threw away (result=dropped).");
        for (int x = 0; x < v.size(); x++) {
            Properties p = (Properties) v.elementAt(x);
            // Sent and dropped share one counter family and differ only by the result label.
            out.sample("crushmft_log_target_records_total", Metrics.labels("target", p.getProperty("id"), "type", p.getProperty("type"), "format", p.getProperty("format"), "result", "sent"), Double.parseDouble(p.getProperty("sent")));
            out.sample("crushmft_log_target_records_total", Metrics.labels("target", p.getProperty("id"), "type", p.getProperty("type"), "format", p.getProperty("format"), "result", "dropped"), Double.parseDouble(p.getProperty("dropped")));
        }
        out.family("crushmft_log_target_queued", "gauge", "Records waiting in each log target's queue.");
        out.family("crushmft_log_target_error", "gauge", "1 when the log target's last send failed.");
        for (int x = 0; x < v.size(); x++) {
            Properties p = (Properties) v.elementAt(x);
            out.sample("crushmft_log_target_queued", Metrics.labels("target", p.getProperty("id")), Double.parseDouble(p.getProperty("queued")));
            out.sample("crushmft_log_target_error", Metrics.labels("target", p.getProperty("id")), Double.parseDouble(p.getProperty("error")));
        }
    }

    /** running state, current connections and the accepted total of every listening port. */
    static void listeners(Out out) {
        Vector list = ServerStatus.VG("server_list");
        Vector servers = ServerStatus.thisObj.main_servers;
        out.family("crushmft_listener_up", "gauge", "1 when the port is running.");
        out.family("crushmft_listener_connections", "gauge", "Sessions connected to the port now.");
        out.family("crushmft_listener_connections_total", "counter", "Connections the port accepted since it started.");
        for (int x = 0; list != null && x < list.size(); x++) {
            Properties p = (Properties) list.elementAt(x);
            // One label set per port is reused for all three families, so the series of one port
            // can be joined on type, ip, port and name.
            String labels = Metrics.labels("type", p.getProperty("serverType", ""), "ip", p.getProperty("ip", ""), "port", p.getProperty("port", ""), "name", p.getProperty("server_item_name", ""));
            out.sample("crushmft_listener_up", labels, p.getProperty("running", "false").equals("true") ? 1 : 0);
            double conns = 0;
            try {
                // A missing count defaults to 0, and a non-numeric one stays 0 through the empty
                // catch.
                conns = Double.parseDouble(p.getProperty("connected_users", "0"));
            } catch (Exception e) {
            }
            out.sample("crushmft_listener_connections", labels, conns);
            // Entry x of server_list is paired with entry x of main_servers, so both lists must
            // hold the ports in the same order. A port whose entry at that index is not a
            // GenericServer gets no total sample.
            if (servers != null && x < servers.size() && servers.elementAt(x) instanceof branevik.server.daemon.GenericServer) {
                out.sample("crushmft_listener_connections_total", labels, ((branevik.server.daemon.GenericServer) servers.elementAt(x)).connection_number);
            }
        }
    }

    /** the link counters of every DMZ instance, every numeric entry of its info becomes a series. */
    static void dmz(Out out) {
        Vector servers = ServerStatus.thisObj.main_servers;
        boolean first = true;
        for (int x = 0; servers != null && x < servers.size(); x++) {
            if (servers.elementAt(x) instanceof branevik.server.daemon.DMZInstance) {
                branevik.server.daemon.DMZInstance d = (branevik.server.daemon.DMZInstance) servers.elementAt(x);
                // The family is registered only when the first DMZ instance is found, so servers
                // without DMZ ports show no DMZ family.
                if (first) {
                    out.family("crushmft_dmz_instance", "gauge", "Numeric counters of each DMZ link (name=counter).");
                }
                first = false;
                Properties info = d.info();
                for (Enumeration keys = info.keys(); keys.hasMoreElements();) {
                    String k = keys.nextElement().toString();
                    try {
                        // Only info entries that parse as numbers become samples; text entries
                        // throw here and are skipped. The version label comes from the same info,
                        // so it repeats on every counter of that instance.
                        double v = Double.parseDouble(info.getProperty(k));
                        out.sample("crushmft_dmz_instance", Metrics.labels("instance", d.instanceName(), "version", info.getProperty("version", ""), "counter", k), v);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /** free space on the log folder and on every drive a Disk Space alert watches. */
    static void disks(Out out) {
        // A sorted set reports each path once, in the same order on every scrape, even when
        // several alerts watch one drive.
        java.util.TreeSet paths = new java.util.TreeSet();
        try {
            // Variables in the log location are replaced, the path is made canonical, and its
            // parent folder is watched; any failure just leaves the log folder out.
            paths.add(new com.branevik.client.File_S(ServerStatus.change_vars_to_values_static(ServerStatus.SG("log_location"), null, null, null)).getCanonicalFile().getParent());
        } catch (Exception e) {
        }
        Vector alerts = ServerStatus.VG("alerts");
        for (int x = 0; alerts != null && x < alerts.size(); x++) {
            Properties p = (Properties) alerts.elementAt(x);
            // Only Disk Space Below Threshold alerts with a non-empty drive add a path, and the
            // type match ignores case.
            if (p.getProperty("type", "").equalsIgnoreCase("Disk Space Below Threshold") && !p.getProperty("drive", "").equals("")) {
                paths.add(p.getProperty("drive"));
            }
        }
        out.family("crushmft_disk_free_bytes", "gauge", "Free space on the log folder's disk and on the drives Disk Space alerts watch.");
        for (java.util.Iterator it = paths.iterator(); it.hasNext();) {
            String path = it.next().toString();
            if (path == null) {
                continue;
            }
            // getUsableSpace returns 0 for a path that names no partition, so a missing path also
            // goes to the fallback below.
            long free = new java.io.File(path).getUsableSpace();
            if (free <= 0) {
                // fall back to the server's own lookup when usable space is not reported.
                free = branevik.handlers.Common.get_free_disk_space(path);
            }
            out.sample("crushmft_disk_free_bytes", Metrics.labels("path", path), free);
        }
    }

    /** memory, gc, thread and process meters of the JVM. */
    static void jvm(Out out) {
        // Heap and non-heap are each read once, so the used, committed and max values of an area
        // come from the same reading.
        java.lang.management.MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        java.lang.management.MemoryUsage non = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
        out.family("jvm_memory_used_bytes", "gauge", "Used bytes of a JVM memory area.");
        out.sample("jvm_memory_used_bytes", Metrics.labels("area", "heap"), heap.getUsed());
        out.sample("jvm_memory_used_bytes", Metrics.labels("area", "nonheap"), non.getUsed());
        out.family("jvm_memory_committed_bytes", "gauge", "Committed bytes of a JVM memory area.");
        out.sample("jvm_memory_committed_bytes", Metrics.labels("area", "heap"), heap.getCommitted());
        out.sample("jvm_memory_committed_bytes", Metrics.labels("area", "nonheap"), non.getCommitted());
        out.family("jvm_memory_max_bytes", "gauge", "Max bytes of a JVM memory area (-1 when unbounded).");
        out.sample("jvm_memory_max_bytes", Metrics.labels("area", "heap"), heap.getMax());
        out.sample("jvm_memory_max_bytes", Metrics.labels("area", "nonheap"), non.getMax());
        // This is a summary family; its _count and _sum samples below reach it through Out.group
        // cutting off the suffix.
        out.family("jvm_gc_collection_seconds", "summary", "Time spent in each garbage collector.");
        java.util.List gcs = ManagementFactory.getGarbageCollectorMXBeans();
        for (int x = 0; x < gcs.size(); x++) {
            java.lang.management.GarbageCollectorMXBean gc = (java.lang.management.GarbageCollectorMXBean) gcs.get(x);
            // getCollectionCount and getCollectionTime give -1 when a collector cannot report,
            // which is clamped to 0. Time is converted from milliseconds to seconds, so 1500 ms
            // becomes 1.5.
            out.sample("jvm_gc_collection_seconds_count", Metrics.labels("gc", gc.getName()), Math.max(0, gc.getCollectionCount()));
            out.sample("jvm_gc_collection_seconds_sum", Metrics.labels("gc", gc.getName()), Math.max(0, gc.getCollectionTime()) / 1000.0);
        }
        java.lang.management.ThreadMXBean t = ManagementFactory.getThreadMXBean();
        out.gauge("jvm_threads_current", "Live JVM threads.", t.getThreadCount());
        out.gauge("jvm_threads_daemon", "Live daemon threads.", t.getDaemonThreadCount());
        out.gauge("jvm_threads_peak", "Peak live threads.", t.getPeakThreadCount());
        out.gauge("jvm_classes_currently_loaded", "Classes loaded now.", ManagementFactory.getClassLoadingMXBean().getLoadedClassCount());
        // Start time is in milliseconds since the epoch and is divided to seconds with a
        // fractional part.
        out.gauge("process_start_time_seconds", "Process start time in seconds since the epoch.", ManagementFactory.getRuntimeMXBean().getStartTime() / 1000.0);
        java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            // Process CPU time is in nanoseconds, so 2.5e9 becomes 2.5 seconds; the counter is
            // written only where the JVM offers the com.sun bean.
            out.counter("process_cpu_seconds_total", "CPU time of the process.", ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuTime() / 1e9);
        }
        // The file descriptor gauges appear only on JVMs that expose the Unix bean, so on other
        // platforms these series are absent.
        if (os instanceof com.sun.management.UnixOperatingSystemMXBean) {
            out.gauge("process_open_fds", "Open file descriptors.", ((com.sun.management.UnixOperatingSystemMXBean) os).getOpenFileDescriptorCount());
            out.gauge("process_max_fds", "File descriptor limit.", ((com.sun.management.UnixOperatingSystemMXBean) os).getMaxFileDescriptorCount());
        }
        out.gauge("crushmft_cpu_cores", "Processors available to the JVM.", Runtime.getRuntime().availableProcessors());
    }
}
