/*
 * Builds a status record for this node as an insertion-ordered map, drawing on the server_info
 * properties, the cluster store, the running server objects and several subsystems. local() is the
 * entry point. It hands back a cached record for 4.5 seconds, otherwise build() assembles the
 * identity, license, flags, load, resources, listeners and disks. On a non-DMZ node build() also
 * adds replication, heartbeat, DMZ links, job engines, links, members and Watch findings, then
 * derives the health checks from the parts it has already built. Strings go through text() and
 * numbers through num()/number(), which turn unreadable values into 0. The shared state is the
 * sequence counter, the record cache, the certificate cache and the health streak counters.
 */
package branevik.cluster;

/**
 * Builds this node's cluster status record: identity, license, load,
 * resources, listeners, disks, replication, DMZ links, job engines and
 * health. A DMZ without cluster support gets a record built from its
 * server_info, marked "legacy".
 */
public class ClusterStatus {

    /**
     * Written as the "v" entry, as a long, by both build() and fromServerInfo().
     */
    public static final int VERSION = 1;

    // A fresh random value on every start, so a restart can be told apart.
    public static final String BOOT = branevik.cluster.NodeIdentity.hex(
            seed()).substring(0, 16);

    /**
     * Eight fresh SecureRandom bytes; BOOT keeps the first 16 characters of their hex form, so the
     * value changes with each class load.
     */
    static byte[] seed() {
        byte[] b = new byte[8];
        new java.security.SecureRandom().nextBytes(b);
        return b;
    }

    /**
     * Only changed through nextSeq(), which holds the class lock.
     */
    static long seq = 0;

    /**
     * Shares the class lock with local(), so concurrent builds each get a distinct, increasing
     * number; the first call returns 1.
     */
    static synchronized long nextSeq() {
        seq = seq + 1;
        return seq;
    }

    // The last built record is reused for 4.5 seconds.
    static final int MAX_TEXT = 200;
    /**
     * The record returned by local(); every caller inside the 4.5 second window receives this same
     * map object.
     */
    static java.util.Map last = null;
    /**
     * Milliseconds at which the cached record was built; 0 until the first build.
     */
    static long last_at = 0;

    /**
     * This node's record, rebuilt at most every 4.5 seconds.
     */
    public synchronized static java.util.Map local() {
        // Example: a record built at t=10000 is returned for a call at 14499; a call at 14500
        // rebuilds it.
        if (last != null && System.currentTimeMillis() - last_at < 4500) {
            return last;
        }
        // The build runs under the class lock, so other callers of local() wait for it, including
        // any listener certificate probes it makes.
        java.util.Map r = build();
        last = r;
        last_at = System.currentTimeMillis();
        return r;
    }

    static java.util.Map build() {
        // Unlike version(), this reads thisObj without a null check, so server status must already
        // exist when a record is built.
        java.util.Properties si = branevik.server.ServerStatus.thisObj.server_info;
        java.util.LinkedHashMap r = new java.util.LinkedHashMap();
        // Stored as a long so that every number in the record has the same type.
        r.put("v", (long) VERSION);
        r.put("seq", nextSeq());
        // The role follows the process-wide DMZ flag; node() fills in the identity under it.
        r.put("node", node(com.branevik.client.Common.dmz_mode ? "dmz" : "server"));
        r.put("at", System.currentTimeMillis());
        r.put("enterprise", branevik.licensing.ServerLicensing.clusterAllowed());
        branevik.licensing.Entitlements lic = branevik.licensing.Licensing.snapshot();
        r.put("license_state", lic.state.id());
        // Without a license object, the id and edition are empty strings rather than absent keys.
        r.put("license_id", lic.license == null ? "" : text(lic.license.licenseId));
        r.put("license_edition", lic.license == null ? "" : text(lic.license.edition));
        r.put("license_product", text(lic.product));
        r.put("license_features", new java.util.ArrayList(lic.featureIds()));
        // The update flag is true only when the property text is exactly "true"; any other value
        // reads as false.
        r.put("update", com.branevik.job.link.Values.of(
                "available", si.getProperty("update_available", "false").equals("true"),
                "version", text(si.getProperty("update_available_version", ""))));

        java.util.ArrayList flags = new java.util.ArrayList();
        // An absent allow_logins key adds nothing, so only an explicit false setting marks logins
        // as stopped.
        if (si.containsKey("allow_logins") && !branevik.server.ServerStatus.siBG("allow_logins")) {
            flags.add("logins_stopped");
        }
        // Each flag is named after its property and is added only when that property is exactly
        // "true".
        String[] idle = {"restart_when_idle", "shutdown_when_idle", "update_when_idle"};
        for (int x = 0; x < idle.length; x++) {
            if (si.getProperty(idle[x], "false").equals("true")) {
                flags.add(idle[x]);
            }
        }
        // Marks a node that has left the cluster.
        branevik.cluster.ClusterStore st = branevik.cluster.ClusterStore.own();
        // Read from the node's own local values in the store, defaulting to "false".
        if (st.local("left", "false").equals("true")) {
            flags.add("left");
        }
        r.put("flags", flags);

        // Built once and reused: the same maps go into the record and into health(), so the checks
        // judge the numbers that are reported.
        java.util.Map load = load(si);
        java.util.Map res = resources(si);
        r.put("load", load);
        r.put("res", res);
        java.util.List listeners = listeners();
        r.put("listeners", listeners);
        r.put("disks", disks());
        // A DMZ node leaves out these sections, so r.get("dmz") below is null and health() skips
        // its DMZ loop.
        if (!com.branevik.client.Common.dmz_mode) {
            r.put("replication", replication(si));
            r.put("beat", beat());
            r.put("dmz", dmz());
            r.put("engines", engines(si));
            // An empty list stands in when no link manager exists, so readers always find a list.
            r.put("links", branevik.cluster.Cluster.links == null ? new java.util.ArrayList() : branevik.cluster.Cluster.links.states());
            // The store's hash, cluster id and trust mode; the trust mode defaults to "legacy"
            // when unset.
            java.util.Map members = com.branevik.job.link.Values.of(
                    "hash", st.hash(),
                    "cluster_id", st.clusterId(),
                    "replication_trust", st.get("replication_trust", "legacy"));
            r.put("members", members);
            r.put("watch", watch());
        }
        // Needs to run last: it reads the "dmz" and "disks" entries already placed in r.
        r.put("health", health(si, res, listeners,
                (java.util.List) r.get("dmz"), (java.util.List) r.get("disks")));
        java.util.Map fips = branevik.fips.FipsLinks.recordBlock();
        // The FIPS block is added only when recordBlock() returns a map.
        if (fips != null) {
            r.put("fips", fips);
        }
        return r;
    }

    /**
     * The counts of open Watch findings and the first open findings, as
     * plain values; empty when they cannot be read.
     */
    static java.util.Map watch() {
        // Any failure, even an Error, yields an empty map, so a Watch problem never stops the
        // record from being built.
        try {
            int[] c = branevik.watch.Findings.openCounts();
            java.util.ArrayList open = new java.util.ArrayList();
            // Fetches the first open findings, at most ten, which are copied below into plain
            // maps.
            com.branevik.utils.json.JSONArray a = branevik.watch.Findings.findingsJson("open", "info", 0, 10);
            for (int x = 0; x < a.size(); x++) {
                java.util.Map f = (java.util.Map) a.get(x);
                // String.valueOf turns a missing field into the text "null"; first, last and count
                // are passed through without conversion.
                open.add(com.branevik.job.link.Values.of(
                        "id", text(String.valueOf(f.get("id"))),
                        "severity", text(String.valueOf(f.get("severity"))),
                        "state", text(String.valueOf(f.get("state"))),
                        "title", text(String.valueOf(f.get("title"))),
                        "text", text(String.valueOf(f.get("text"))),
                        "first", f.get("first"), "last", f.get("last"),
                        "count", f.get("count")));
            }
            // The three counts are taken from openCounts() in the order info, warn, bad.
            return com.branevik.job.link.Values.of(
                    "info", (long) c[0], "warn", (long) c[1], "bad", (long) c[2],
                    "open", open);
        } catch (Throwable t) {
            return new java.util.LinkedHashMap();
        }
    }

    static java.util.Map node(String role) {
        // With no node identity, id and fingerprint become empty strings and the rest of the block
        // is still filled.
        branevik.cluster.NodeIdentity me = branevik.cluster.NodeIdentity.existing();
        java.util.LinkedHashMap n = new java.util.LinkedHashMap();
        n.put("id", me == null ? "" : me.id);
        n.put("name", text(branevik.cluster.Cluster.name()));
        n.put("role", role);
        n.put("boot", BOOT);
        n.put("version", text(version()));
        n.put("java", text(System.getProperty("java.version", "")));
        n.put("os", text(System.getProperty("os.name", "") + " " + System.getProperty("os.arch", "")));
        n.put("cores", (long) Runtime.getRuntime().availableProcessors());
        // Prefers the server's recorded start time when it is positive, otherwise the JVM's start
        // time from the runtime MXBean.
        n.put("started", branevik.server.ServerStatus.siLG("server_start_time") > 0
                ? branevik.server.ServerStatus.siLG("server_start_time")
                : java.lang.management.ManagementFactory.getRuntimeMXBean().getStartTime());
        n.put("fingerprint", me == null ? "" : me.fingerprint());
        return n;
    }

    /**
     * The server's version and sub version joined by "_"; empty without
     * server information.
     */
    public static String version() {
        // Guards a missing status object, so this can be called before the server is up.
        java.util.Properties si = branevik.server.ServerStatus.thisObj == null
                ? null : branevik.server.ServerStatus.thisObj.server_info;
        if (si == null) {
            return "";
        }
        String v = si.getProperty("version_info_str", "").trim();
        String b = si.getProperty("sub_version_info_str", "").trim();
        // Example: "10.2" with "_34" gives "10.2_34"; with an empty sub version it gives "10.2".
        if (b.startsWith("_")) {
            b = b.substring(1);
        }
        return (v + (b.equals("") ? "" : "_" + b)).trim();
    }

    static java.util.Map load(java.util.Properties si) {
        java.util.LinkedHashMap m = new java.util.LinkedHashMap();
        // Each value goes through num(), so a missing or unparsable property counts as 0.
        m.put("sessions", sessions(si));
        m.put("unique_ips", num(si, "connected_unique_ips"));
        m.put("transfers_in", num(si, "incoming_transfers"));
        m.put("transfers_out", num(si, "outgoing_transfers"));
        m.put("speed_in", num(si, "current_upload_speed"));
        m.put("speed_out", num(si, "current_download_speed"));
        m.put("logins_ok", num(si, "successful_logins"));
        m.put("logins_failed", num(si, "failed_logins"));
        m.put("files_in", num(si, "uploaded_files"));
        m.put("files_out", num(si, "downloaded_files"));
        m.put("bytes_in", num(si, "total_server_bytes_received"));
        m.put("bytes_out", num(si, "total_server_bytes_sent"));
        return m;
    }

    /**
     * The {@code concurrent_users} value when it is set and not negative,
     * otherwise {@code connected_users}.
     */
    static long sessions(java.util.Properties si) {
        // Example: "5" gives 5 and "-1" falls back to connected_users. "abc" parses to 0, which is
        // not negative, so 0 is returned. "-2" parses to -2 and falls back.
        String c = si.getProperty("concurrent_users", "");
        if (!c.equals("") && !c.equals("-1")) {
            long n = num(si, "concurrent_users");
            if (n >= 0) {
                return n;
            }
        }
        return num(si, "connected_users");
    }

    static java.util.Map resources(java.util.Properties si) {
        java.util.LinkedHashMap m = new java.util.LinkedHashMap();
        long max = num(si, "ram_max");
        long free = num(si, "ram_free");
        // Prefers an explicit ram_used; otherwise derives max minus free, clamped at 0. Example:
        // max 1000 and free 1200 give 0.
        long used = si.containsKey("ram_used")
                ? num(si, "ram_used") : Math.max(0, max - free);
        m.put("cpu", num(si, "server_cpu"));
        m.put("cpu_os", num(si, "os_cpu"));
        m.put("heap_used", used);
        m.put("heap_max", max);
        m.put("threads", num(si, "thread_pool_busy"));
        m.put("threads_max", (long) branevik.server.ServerStatus.IG("max_threads"));
        m.put("files_open", num(si, "open_files"));
        m.put("files_max", num(si, "max_open_files"));
        m.put("pending_bytes", num(si, "ram_pending_bytes"));
        m.put("jobs_running", num(si, "running_tasks"));
        // The log queue counts as 0 when no logger exists.
        m.put("log_queue", com.branevik.client.Common.log == null
                ? 0 : (long) com.branevik.client.Common.log.size());
        return m;
    }

    static final int MAX_LISTENERS = 200;

    /**
     * At most MAX_LISTENERS entries; the loop stops once that many have been added.
     */
    static java.util.List listeners() {
        java.util.ArrayList out = new java.util.ArrayList();
        java.util.Vector list = branevik.server.ServerStatus.VG("server_list");
        // The running servers are taken at the same index as their settings.
        java.util.Vector servers = branevik.server.ServerStatus.thisObj.main_servers;
        for (int x = 0; list != null && x < list.size()
                && out.size() < MAX_LISTENERS; x++) {
            // Non-Properties entries are skipped, but x still advances, keeping the index aligned
            // with main_servers.
            if (!(list.elementAt(x) instanceof java.util.Properties)) {
                continue;
            }
            java.util.Properties p = (java.util.Properties) list.elementAt(x);
            java.util.LinkedHashMap l = new java.util.LinkedHashMap();
            l.put("name", text(p.getProperty("server_item_name",
                    p.getProperty("display", ""))));
            l.put("type", text(p.getProperty("serverType", "")));
            l.put("ip", text(p.getProperty("ip", "")));
            l.put("port", text(p.getProperty("port", "")));
            // A listener is enabled unless its setting is exactly "false"; it is up only when
            // running is exactly "true".
            l.put("enabled", !p.getProperty("enabled", "true").equals("false"));
            l.put("up", p.getProperty("running", "false").equals("true"));
            l.put("sessions", number(p.getProperty("connected_users", "0")));
            String cert = "";
            if (servers != null && x < servers.size()
                    && servers.elementAt(x) instanceof branevik.server.daemon.GenericServer) {
                branevik.server.daemon.GenericServer g =
                        (branevik.server.daemon.GenericServer) servers.elementAt(x);
                // A listener counts as implicit TLS when its socket is an SSL server socket, or
                // when it starts TLS per connection with neither proxy header option on. Only such
                // listeners are probed for a certificate.
                boolean implicit = g.server_sock instanceof javax.net.ssl.SSLServerSocket
                        || (g.tls_per_connection
                        && !g.server_item.getProperty("proxy_header", "false").equals("true")
                        && !g.server_item.getProperty("proxy_header_v2", "false").equals("true"));
                if (implicit) {
                    cert = listenerCert(g);
                }
            }
            l.put("cert", cert);
            out.add(l);
        }
        return out;
    }

    // Certificate fingerprints per listener address, kept for ten minutes.
    static final java.util.Map cert_cache = new java.util.LinkedHashMap();
    static final long CERT_TTL = 10 * 60 * 1000;

    /**
     * The SHA-256 fingerprint of the listener's certificate, read by a TLS
     * handshake that accepts any chain; empty when none could be read.
     */
    static String listenerCert(branevik.server.daemon.GenericServer g) {
        String key = g.listen_ip + ":" + g.listen_port;
        synchronized (cert_cache) {
            Object[] o = (Object[]) cert_cache.get(key);
            // Within CERT_TTL (600000 ms) the cached value is returned. Empty results are cached
            // too, so a failing listener is probed at most once every ten minutes.
            if (o != null && System.currentTimeMillis() - (Long) o[1] < CERT_TTL) {
                return "" + o[0];
            }
        }
        String fp = "";
        java.net.Socket s = null;
        try {
            // An empty, wildcard or "lookup" bind address is probed on the loopback address.
            String host = g.listen_ip == null || g.listen_ip.equals("")
                    || g.listen_ip.equals("0.0.0.0")
                    || g.listen_ip.equals("lookup") ? "127.0.0.1" : g.listen_ip;
            javax.net.ssl.SSLContext c = javax.net.ssl.SSLContext.getInstance("TLS");
            // The AnyChain trust manager lets the handshake complete whatever chain the listener
            // presents, so the certificate can be read.
            c.init(null, new javax.net.ssl.TrustManager[]{new branevik.cluster.ClusterTls.AnyChain()},
                    new java.security.SecureRandom());
            s = new java.net.Socket();
            // A 3 second connect timeout here and a 3 second read timeout below bound each probe.
            s.connect(new java.net.InetSocketAddress(host, g.listen_port), 3000);
            javax.net.ssl.SSLSocket ssl = (javax.net.ssl.SSLSocket)
                    c.getSocketFactory().createSocket(s, host, g.listen_port, true);
            ssl.setSoTimeout(3000);
            ssl.startHandshake();
            java.security.cert.Certificate[] certs = ssl.getSession().getPeerCertificates();
            if (certs != null && certs.length > 0) {
                // Hashes the encoded form of the first certificate in the peer chain.
                fp = branevik.cluster.NodeIdentity.hex(java.security.MessageDigest
                        .getInstance("SHA-256").digest(certs[0].getEncoded()));
            }
            ssl.close();
        } catch (Throwable t) {
            // A listener without TLS, or a busy one, shows no value.
        } finally {
            try {
                if (s != null) {
                    s.close();
                }
            } catch (Exception e) {
            }
        }
        synchronized (cert_cache) {
            // Past 200 keys the whole cache is dropped rather than one entry, which keeps its size
            // bounded.
            if (cert_cache.size() > 200) {
                cert_cache.clear();
            }
            cert_cache.put(key, new Object[]{fp, System.currentTimeMillis()});
        }
        return fp;
    }

    static java.util.Map replication(java.util.Properties si) {
        java.util.LinkedHashMap m = new java.util.LinkedHashMap();
        // With pinned trust the replicate_session_host_port peers are not used.
        String peers_setting = branevik.server.ServerStatus.SG("replicate_session_host_port");
        branevik.cluster.ClusterStore store = branevik.cluster.ClusterStore.own();
        boolean pinned = store.exists() && store.get("replication_trust", "legacy").equals("pinned");
        // Members means the store exists, this node has not left, and the store lists more than
        // one server.
        boolean members = store.exists()
                && !store.local("left", "false").equals("true")
                && store.servers().size() > 1;
        boolean old_way = !pinned && peers_setting != null && !peers_setting.trim().equals("");
        m.put("mode", pinned ? (members ? "pinned" : "off")
                : (members && old_way ? "members_and_legacy"
                : (members ? "members" : (old_way ? "legacy" : "off"))));
        m.put("pending", com.branevik.job.link.Values.of(
                "user", num(si, "replicated_servers_pending_user_sync"),
                "share", num(si, "replicated_servers_pending_share_sync"),
                "pref", num(si, "replicated_servers_pending_pref_sync"),
                "job", num(si, "replicated_servers_pending_job_sync")));
        m.put("peers", branevik.handlers.SharedSessionReplicated.peerStates());
        return m;
    }

    /**
     * Reports only the first ServerBeat found; "on" stays false when there is none.
     */
    static java.util.Map beat() {
        java.util.LinkedHashMap m = new java.util.LinkedHashMap();
        m.put("on", Boolean.FALSE);
        java.util.Vector servers = branevik.server.ServerStatus.thisObj.main_servers;
        for (int x = 0; servers != null && x < servers.size(); x++) {
            if (servers.elementAt(x) instanceof branevik.server.daemon.ServerBeat) {
                java.util.Properties p = ((branevik.server.daemon.ServerBeat) servers.elementAt(x)).clusterInfo();
                m.put("on", Boolean.TRUE);
                m.put("vip", text(p.getProperty("vip", "")));
                m.put("holder", p.getProperty("master", "false").equals("true"));
                m.put("holder_ip", text(p.getProperty("master_lan_ip", "")));
                m.put("priority", text(p.getProperty("priority", "")));
                m.put("state", text(p.getProperty("state", "")));
                break;
            }
        }
        return m;
    }

    static final int MAX_DMZ = 64;

    /**
     * At most MAX_DMZ entries. Each DMZ instance is also cast to GenericServer, because the same
     * object supplies its settings and socket state.
     */
    static java.util.List dmz() {
        java.util.ArrayList out = new java.util.ArrayList();
        java.util.Vector servers = branevik.server.ServerStatus.thisObj.main_servers;
        for (int x = 0; servers != null && x < servers.size()
                && out.size() < MAX_DMZ; x++) {
            if (!(servers.elementAt(x) instanceof branevik.server.daemon.DMZInstance)) {
                continue;
            }
            branevik.server.daemon.DMZInstance d =
                    (branevik.server.daemon.DMZInstance) servers.elementAt(x);
            branevik.server.daemon.GenericServer g =
                    (branevik.server.daemon.GenericServer) servers.elementAt(x);
            java.util.Properties info = d.info();
            java.util.Properties item = g.server_item;
            java.util.LinkedHashMap m = new java.util.LinkedHashMap();
            // The instance name stands as the link's port.
            m.put("port", text(d.instanceName()));
            m.put("host", text(item.getProperty("ip", "") + ":"
                    + item.getProperty("port", "")));
            m.put("node", text(item.getProperty("dmz_node_id", "")));
            // The version is "5" only for an exact "5"; any other value, empty included, reports
            // "6". Trust is "pinned" only for an exact match.
            m.put("version", text(item.getProperty("dmz_version", "").equals("5") ? "5" : "6"));
            m.put("trust", item.getProperty("dmz_trust", "").equals("pinned") ? "pinned" : "legacy");
            // A link is up when its socket exists and it is not busy; a
            // version 6 link also needs a session and at least one link up.
            boolean v6 = info.getProperty("version", "").equals("6");
            // Links that are not version 6 report -1 for links_up.
            long links_up = v6 ? number(info.getProperty("links_up", "0")) : -1;
            String busy = g.busyMessage();
            // Example: a version 6 link with a socket, no busy message, a session key and links_up
            // 2 is up; with links_up 0 it is down.
            boolean up = g.socket_created && busy.equals("")
                    && (!v6 || (info.containsKey("session") && links_up > 0));
            m.put("state", up ? "up" : "down");
            m.put("error", text(busy));
            m.put("links_up", links_up);
            // Missing counters read as -1, which tells "not reported" apart from 0.
            m.put("links", number(info.getProperty("links_configured", "-1")));
            m.put("channels", number(info.getProperty("channels", "-1")));
            m.put("pong_ago_ms", number(info.getProperty("pong_ago_ms", "-1")));
            // A FIPS refusal is reported, and is the error of a link that is down.
            String fips_refused = branevik.fips.FipsLinks.refusal("dmz:" + d.instanceName());
            if (!fips_refused.equals("")) {
                m.put("fips_refused", text(fips_refused));
                // The FIPS refusal replaces the busy message as the error only when the link is
                // down.
                if (!up) {
                    m.put("error", text(fips_refused));
                }
            }
            out.add(m);
        }
        return out;
    }

    static final int MAX_ENGINES = 50;

    /**
     * The job engines from the orchestrator when there is one, otherwise
     * from the job_hosts_info keys of the server information, as plain
     * values.
     */
    static java.util.List engines(java.util.Properties si) {
        java.util.ArrayList out = new java.util.ArrayList();
        try {
            // With an orchestrator, only its engine list is used. A failure clears the partial
            // list and falls back to the server_info keys below.
            com.branevik.job.orch.Orch o = com.branevik.job.JobBroker.orch;
            if (o != null) {
                for (Object x : o.engineList()) {
                    com.branevik.job.orch.EngineRef e =
                            (com.branevik.job.orch.EngineRef) x;
                    long used = 0;
                    long max = 0;
                    long runs = 0;
                    // Heap and run figures are summed over the engine's runner maps; entries that
                    // are not maps are skipped.
                    for (Object y : com.branevik.job.link.Values.list(e.beat, "runners")) {
                        if (!(y instanceof java.util.Map)) {
                            continue;
                        }
                        used += com.branevik.job.link.Values.n((java.util.Map) y, "heap_used", 0);
                        max += com.branevik.job.link.Values.n((java.util.Map) y, "heap_max", 0);
                        runs += com.branevik.job.link.Values.n((java.util.Map) y, "runs", 0);
                    }
                    java.util.Map entry = com.branevik.job.link.Values.of(
                            "id", text(e.id),
                            "name", text(e.name == null ? e.id : e.name),
                            "state", text(e.state),
                            "heap_used", used, "heap_max", max, "runs", runs,
                            "local", e.local,
                            "heard_ago_ms", e.last_heard > 0
                                    ? System.currentTimeMillis() - e.last_heard : -1);
                    branevik.fips.FipsLinks.engine(entry, e);
                    out.add(entry);
                    // Checked after each add, so the list stops at exactly MAX_ENGINES.
                    if (out.size() >= MAX_ENGINES) {
                        break;
                    }
                }
                return out;
            }
        } catch (Throwable t) {
            out.clear();
        }
        // Without an orchestrator: one entry per host from the
        // "job_hosts_info-<host>-job_*" keys.
        java.util.TreeMap hosts = new java.util.TreeMap();
        java.util.Enumeration keys = si.keys();
        while (keys.hasMoreElements()) {
            String k = keys.nextElement().toString();
            // History keys are skipped, and so are keys without "-job_".
            if (!k.startsWith("job_hosts_info-") || k.endsWith("_history")) {
                continue;
            }
            int stat = k.lastIndexOf("-job_");
            if (stat < 0) {
                continue;
            }
            // Example: "job_hosts_info-h1-job_ram_max" gives host "h1" and stat name
            // "job_ram_max". The split is at the last "-job_", so a host name containing "-job_"
            // stays whole.
            String host = k.substring("job_hosts_info-".length(), stat);
            java.util.Map h = (java.util.Map) hosts.get(host);
            if (h == null) {
                h = com.branevik.job.link.Values.of("id", host, "name", host,
                        "state", "online");
                hosts.put(host, h);
            }
            String name = k.substring(stat + 1);
            if (name.equals("job_ram_max")) {
                h.put("heap_max", number(si.getProperty(k, "0")));
            } else if (name.equals("job_ram_used")) {
                h.put("heap_used", number(si.getProperty(k, "0")));
            } else if (name.equals("job_server_cpu")) {
                h.put("cpu", number(si.getProperty(k, "0")));
            }
        }
        out.addAll(hosts.values());
        // Trims the sorted list to MAX_ENGINES, dropping the hosts that sort last.
        while (out.size() > MAX_ENGINES) {
            out.remove(out.size() - 1);
        }
        return out;
    }

    static java.util.List disks() {
        // The folder holding the log location and every drive of a
        // "Disk Space Below Threshold" alert.
        java.util.TreeSet paths = new java.util.TreeSet();
        try {
            // A null parent or an unresolvable log location throws inside this try, and that path
            // is simply left out.
            paths.add(new java.io.File(branevik.server.ServerStatus
                    .change_vars_to_values_static(
                            branevik.server.ServerStatus.SG("log_location"),
                            null, null, null)).getCanonicalFile().getParent());
        } catch (Throwable t) {
        }
        try {
            java.util.Vector alerts = branevik.server.ServerStatus.VG("alerts");
            for (int x = 0; alerts != null && x < alerts.size(); x++) {
                java.util.Properties p = (java.util.Properties) alerts.elementAt(x);
                if (p.getProperty("type", "").equalsIgnoreCase("Disk Space Below Threshold")
                        && !p.getProperty("drive", "").equals("")) {
                    paths.add(p.getProperty("drive"));
                }
            }
        } catch (Throwable t) {
        }
        java.util.ArrayList out = new java.util.ArrayList();
        for (Object o : paths) {
            // Caps the list at 20 disks; the remaining paths are passed over.
            if (o == null || out.size() >= 20) {
                continue;
            }
            java.io.File f = new java.io.File(o.toString());
            // A path that does not exist reports 0 for both sizes, which health() then skips
            // because total is not positive.
            out.add(com.branevik.job.link.Values.of("path", text(o.toString()),
                    "free", f.getUsableSpace(), "total", f.getTotalSpace()));
        }
        return out;
    }

    /**
     * Per check id, the number of consecutive builds found over the limit; persists across builds.
     */
    static final java.util.Map streak = new java.util.LinkedHashMap();

    /**
     * The node's health checks and the worst of their states; memory,
     * threads and open files warn only after three builds in a row over
     * their limit.
     */
    static java.util.Map health(java.util.Properties si, java.util.Map res,
            java.util.List listeners, java.util.List dmz, java.util.List disks) {
        java.util.ArrayList checks = new java.util.ArrayList();
        // The existing background checks arrive pre-computed.
        String[] subsystems = {"replication", "serverbeat", "job_engine"};
        // Missing or "DISABLED" values add no check; "IMPAIRED" is bad and any other value ok.
        for (int x = 0; x < subsystems.length; x++) {
            String s = si.getProperty("health_" + subsystems[x], "");
            if (!s.equals("") && !s.equals("DISABLED")) {
                checks.add(check(subsystems[x],
                        s.equals("IMPAIRED") ? "bad" : "ok",
                        si.getProperty("health_" + subsystems[x] + "_msg", "")));
            }
        }
        // A DMZ link that is down is bad, one not pinned to the DMZ's key a warning.
        for (int x = 0; dmz != null && x < dmz.size(); x++) {
            java.util.Map d = (java.util.Map) dmz.get(x);
            String id = "dmz:" + com.branevik.job.link.Values.s(d, "port");
            if (com.branevik.job.link.Values.s(d, "state").equals("down")) {
                checks.add(check(id, "bad", "The DMZ link of "
                        + com.branevik.job.link.Values.s(d, "port") + " is down"
                        + (com.branevik.job.link.Values.s(d, "error").equals("")
                        ? "." : ": " + com.branevik.job.link.Values.s(d, "error"))));
            } else if (!com.branevik.job.link.Values.s(d, "trust").equals("pinned")) {
                checks.add(check(id, "warn", "The DMZ link of "
                        + com.branevik.job.link.Values.s(d, "port")
                        + " is not pinned to the DMZ's key."));
            } else {
                checks.add(check(id, "ok", ""));
            }
        }
        int down = 0;
        // A stopped port counts only when it is enabled, not up, and its type does not mention
        // DMZ.
        for (int x = 0; listeners != null && x < listeners.size(); x++) {
            java.util.Map l = (java.util.Map) listeners.get(x);
            if (com.branevik.job.link.Values.b(l, "enabled")
                    && !com.branevik.job.link.Values.b(l, "up")
                    && !com.branevik.job.link.Values.s(l, "type").toUpperCase().contains("DMZ")) {
                down++;
            }
        }
        // Example: one port gives "1 port stopped"; three give "3 ports stopped".
        checks.add(check("listeners", down > 0 ? "warn" : "ok",
                down > 0 ? down + " port" + (down > 1 ? "s" : "") + " stopped" : ""));
        // The thresholds are strict: exactly 90 % does not count as over.
        checks.add(streaked("memory", share(res, "heap_used", "heap_max") > 90,
                "Memory above 90 % of the limit"));
        checks.add(streaked("threads", share(res, "threads", "threads_max") > 90,
                "Busy threads above 90 % of the limit"));
        checks.add(streaked("files", share(res, "files_open", "files_max") > 85,
                "Open files above 85 % of the limit"));
        String disk_state = "ok";
        String disk_text = "";
        for (int x = 0; disks != null && x < disks.size(); x++) {
            java.util.Map d = (java.util.Map) disks.get(x);
            long free = com.branevik.job.link.Values.n(d, "free", 0);
            long total = com.branevik.job.link.Values.n(d, "total", 0);
            if (total <= 0) {
                continue;
            }
            // Under 1 GiB free is bad; under 5 GiB or under 5 % free is a warning. Example: 8 GiB
            // free of 200 GiB is 4 % and so a warning. Once a disk is bad no later warning
            // replaces it; the text names the last disk that set the final state.
            if (free < 1024L * 1024 * 1024) {
                disk_state = "bad";
                disk_text = "Less than 1 GB free on " + com.branevik.job.link.Values.s(d, "path");
            } else if (!disk_state.equals("bad")
                    && (free < 5L * 1024 * 1024 * 1024 || free * 100 / total < 5)) {
                disk_state = "warn";
                disk_text = "Little free space on " + com.branevik.job.link.Values.s(d, "path");
            }
        }
        checks.add(check("disk", disk_state, disk_text));
        // Added only when there is no identity and a problem text explains why.
        if (branevik.cluster.NodeIdentity.existing() == null
                && !branevik.cluster.NodeIdentity.problem().equals("")) {
            checks.add(check("identity", "bad", "This node's key cannot be read: "
                    + branevik.cluster.NodeIdentity.problem()));
        }
        // The overall state is the worst found: any bad makes it bad, otherwise any warn makes it
        // warn.
        String overall = "ok";
        for (int x = 0; x < checks.size(); x++) {
            String s = com.branevik.job.link.Values.s((java.util.Map) checks.get(x), "state");
            if (s.equals("bad")) {
                overall = "bad";
            } else if (s.equals("warn") && overall.equals("ok")) {
                overall = "warn";
            }
        }
        return com.branevik.job.link.Values.of("overall", overall, "checks", checks);
    }

    /**
     * Percent of used over max; 0 when max is missing or not positive, so an unknown limit never
     * trips a check.
     */
    static double share(java.util.Map m, String used, String max) {
        long u = com.branevik.job.link.Values.n(m, used, 0);
        long x = com.branevik.job.link.Values.n(m, max, 0);
        return x > 0 ? u * 100.0 / x : 0;
    }

    /**
     * Example: three builds over the limit in a row count 1, 2, 3 and warn on the third; one build
     * under the limit resets the count to 0.
     */
    static java.util.Map streaked(String id, boolean over, String text) {
        synchronized (streak) {
            long n = over ? (streak.containsKey(id)
                    ? ((Long) streak.get(id)).longValue() + 1 : 1) : 0;
            streak.put(id, n);
            return check(id, n >= 3 ? "warn" : "ok", n >= 3 ? text : "");
        }
    }

    /**
     * The text goes through text(), so every check message is a single line of at most 200
     * characters.
     */
    static java.util.Map check(String id, String state, String text) {
        return com.branevik.job.link.Values.of("id", id, "state", state, "text", text(text));
    }

    /**
     * A legacy record for a DMZ without cluster support, built from its
     * server information.
     */
    public static java.util.Map fromServerInfo(String port_name, java.util.Properties si) {
        // The seq here is the clock time, so the shared counter and the caches are left untouched.
        java.util.LinkedHashMap r = new java.util.LinkedHashMap();
        r.put("v", (long) VERSION);
        r.put("seq", System.currentTimeMillis());
        java.util.LinkedHashMap n = new java.util.LinkedHashMap();
        n.put("id", "");
        n.put("name", text(port_name));
        n.put("role", "dmz");
        n.put("boot", "");
        String v = si.getProperty("version_info_str", "").trim();
        String b = si.getProperty("sub_version_info_str", "").trim();
        if (b.startsWith("_")) {
            b = b.substring(1);
        }
        n.put("version", text((v + (b.equals("") ? "" : "_" + b)).trim()));
        n.put("started", number(si.getProperty("server_start_time", "0")));
        n.put("legacy", Boolean.TRUE);
        r.put("node", n);
        r.put("at", System.currentTimeMillis());
        r.put("load", load(si));
        java.util.LinkedHashMap res = new java.util.LinkedHashMap();
        long max = num(si, "ram_max");
        long free = num(si, "ram_free");
        res.put("cpu", num(si, "server_cpu"));
        res.put("cpu_os", num(si, "os_cpu"));
        // heap_used is always max minus free here, clamped at 0; any ram_used value is not
        // consulted.
        res.put("heap_used", Math.max(0, max - free));
        res.put("heap_max", max);
        res.put("threads", num(si, "thread_pool_busy"));
        r.put("res", res);
        r.put("listeners", new java.util.ArrayList());
        // The health block is always a warning with one "not_updated" check, since these records
        // carry no checks of their own.
        r.put("health", com.branevik.job.link.Values.of("overall", "warn", "checks",
                list(check("not_updated", "warn",
                        "This DMZ has not been updated to a version with clusters; "
                        + "its numbers come from its server information."))));
        return r;
    }

    static java.util.ArrayList list(Object o) {
        java.util.ArrayList l = new java.util.ArrayList();
        l.add(o);
        return l;
    }

    /**
     * Vectors and maps count by their size, a missing key is 0, and anything else is parsed as
     * text.
     */
    static long num(java.util.Properties si, String key) {
        Object o = si.get(key);
        if (o instanceof java.util.Vector) {
            return ((java.util.Vector) o).size();
        }
        if (o instanceof java.util.Map) {
            return ((java.util.Map) o).size();
        }
        if (o == null) {
            return 0;
        }
        return number(o.toString());
    }

    /**
     * Example: "12.7" gives 12 and "abc" gives 0; a null string also ends in the catch and gives
     * 0.
     */
    static long number(String s) {
        try {
            s = s.trim();
            if (s.indexOf('.') >= 0) {
                return (long) Double.parseDouble(s);
            }
            return Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Null becomes "", then the text is joined onto one line and cut to MAX_TEXT characters.
     */
    static String text(String s) {
        if (s == null) {
            return "";
        }
        s = branevik.cluster.Member.oneLine(s);
        return s.length() > MAX_TEXT ? s.substring(0, MAX_TEXT) : s;
    }
}
