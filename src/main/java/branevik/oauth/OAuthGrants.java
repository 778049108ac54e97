/*
 * Keeps OAuth connections in a Properties cached in memory and saved as XML; each record holds its
 * account, client, limits, a hash of the current refresh key and its revocation state. create
 * checks the fields, ends the oldest active connections past the cap for an account and client,
 * and hands back the only plain copy of the key. refresh compares a presented key with the current
 * hash, a short grace hash and up to twenty earlier hashes: it rotates the key, refuses it, or
 * ends the connection on a re-use. Every change goes through store, which saves and can send a
 * copy to peers, and receive merges such copies so both sides reach the same fields. The static
 * synchronized methods and the block in refresh all lock the class, which guards the shared data,
 * and every time check reads clock.
 */
package branevik.oauth;

import com.branevik.rbac.TokenCodec;

import branevik.handlers.Common;
import branevik.handlers.ConfigFolder;
import branevik.handlers.Log;
import branevik.handlers.SharedSessionReplicated;
import branevik.rbac.AuditLog;
import branevik.rbac.Secrets;
import branevik.rbac.TokenStore;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.function.LongSupplier;

/** Storage of the RBAC OAuth connections (rbac_oauth.XML): the user
 *  grants access through a client, in a chosen group and scope. */
public class OAuthGrants {

    /** The file holding the connections. */
    public static final String FILE = "rbac_oauth.XML";
    /** Prefix of the visible connection key. */
    public static final String PREFIX = "cfr_";

    /**
     * The only characters parse accepts in the id part of a key.
     */
    static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * One day in milliseconds, used for lifetimes and idle limits.
     */
    static final long DAY = 86400000L;

    /** The grace after a refresh rotation: a second use of the previous key
        inside it is read as a lost answer, a later one as theft. */
    static final long GRACE = 30 * 1000;

    /** The earlier keys kept per connection to recognize a re-use. */
    static final int EARLIER = 20;

    /** The most connections one account may keep per client. */
    static final int MOST = 10;

    /** How long an ended connection is kept before it leaves the file. */
    static final long KEPT = 30 * DAY;

    /**
     * Fields that publicView strips, so listed connections carry no key hashes or grace data.
     */
    static final String[] HIDDEN = {"refresh_hash", "refresh_prev", "grace_hash", "grace_until"};

    /**
     * The loaded file, or null until data() first runs; every method shares this one object.
     */
    static Properties data = null;
    /**
     * The time source for every expiry, idle and grace check; it is package-visible, so code in
     * the same package can replace it.
     */
    static LongSupplier clock = System::currentTimeMillis;

    /** The answer of a refresh: the new key, the connection, or a refusal. */
    public static class Refreshed {
        /**
         * Set only on success: the full new key for the client.
         */
        public String token;
        /**
         * A clone of the record after rotation, set only on success.
         */
        public Properties connection;
        /**
         * The reason text, set on every refusal, including a re-use.
         */
        public String refusal;
        /**
         * True only when a re-used key ended the whole connection.
         */
        public boolean reused;
    }

    /** The file of the connections. */
    public static String path() {
        // The file name is appended directly to the folder string from ConfigFolder.
        return ConfigFolder.path() + FILE;
    }

    /**
     * Loads once and caches. A missing or unreadable file gives an empty set, and a missing or
     * wrong-typed "connections" entry is replaced with an empty Vector, so connections() can
     * always cast.
     */
    static synchronized Properties data() {
        if (data != null)
            return data;
        Properties p = null;
        try {
            if (new File(path()).exists())
                p = (Properties) Common.readXMLObject(path());
        } catch (Exception e) {
            Log.log("SERVER", 0, "RBAC: " + path() + " not read: " + e);
        }
        if (p == null)
            p = new Properties();
        if (!(p.get("connections") instanceof Vector))
            p.put("connections", new Vector());
        data = p;
        return p;
    }

    /**
     * Returns the live Vector, not a copy, so callers should hold the class lock while they read
     * or change it.
     */
    static Vector connections() {
        return (Vector) data().get("connections");
    }

    /**
     * A linear scan by id that returns the live record, so changes to it reach the next store. An
     * empty or null id never matches.
     */
    static synchronized Properties record(String id) {
        if (id == null || id.equals(""))
            return null;
        Vector v = connections();
        for (int x = 0; x < v.size(); x++) {
            Properties c = (Properties) v.elementAt(x);
            if (c.getProperty("id", "").equals(id))
                return c;
        }
        return null;
    }

    /** A copy of one connection, or null. */
    public static synchronized Properties find(String id) {
        Properties c = record(id);
        // A clone, so callers cannot alter the cached record.
        return c == null ? null : (Properties) c.clone();
    }

    /** The visible key of a connection. */
    public static String format(String id, String secret) {
        // For id "AbCdEfGhIjKl" and secret "xyz" this gives "cfr_AbCdEfGhIjKl.xyz".
        return PREFIX + id + "." + secret;
    }

    /** The id and the secret of a key, or null when it is not one of ours:
        'cfr_', the 12-char alphanumeric id, a dot, and the secret behind. */
    public static String[] parse(String token) {
        if (token == null)
            return null;
        // Surrounding whitespace is dropped before checking, so an Authorization value with a
        // stray space still parses.
        token = token.trim();
        if (!token.startsWith(PREFIX))
            return null;
        String rest = token.substring(PREFIX.length());
        // indexOf finds the first dot; a second dot falls in the secret and fails the character
        // check below.
        int dot = rest.indexOf('.');
        // The dot must come right after 12 id characters. A rest of 14 to 100 chars leaves a
        // secret of 1 to 87 chars.
        if (dot != 12 || rest.length() < 14 || rest.length() > 100)
            return null;
        String id = rest.substring(0, dot);
        String secret = rest.substring(dot + 1);
        for (int x = 0; x < id.length(); x++) {
            if (ID_CHARS.indexOf(id.charAt(x)) < 0)
                return null;
        }
        for (int x = 0; x < secret.length(); x++) {
            char c = secret.charAt(x);
            // The secret may hold only letters, digits, '-' and '_'.
            if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_'))
                return null;
        }
        return new String[] {id, secret};
    }

    /**
     * A null, blank or non-numeric value gives def; a null s throws inside the try and is caught
     * there too.
     */
    static long parseLong(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    static String text(Properties f, String key) {
        // A null form or missing key gives "", so the validation in create can test for emptiness
        // alone.
        return f == null ? "" : f.getProperty(key, "").trim();
    }

    /** The lines of a text area, without the empty ones. */
    static Vector lines(String s) {
        Vector v = new Vector();
        // CRLF and lone CR become LF first, so text from any platform splits the same way.
        String[] parts = (s == null ? "" : s).replace("\r\n", "\n").replace('\r', '\n').split("\n");
        for (int x = 0; x < parts.length; x++) {
            if (!parts[x].trim().equals(""))
                v.addElement(parts[x].trim());
        }
        return v;
    }

    /**
     * The inverse of lines; join(lines(x)) stores multi-line fields trimmed, with LF endings and
     * no blank lines.
     */
    static String join(Vector v) {
        StringBuffer sb = new StringBuffer();
        for (int x = 0; x < v.size(); x++)
            sb.append(x == 0 ? "" : "\n").append(v.elementAt(x));
        return sb.toString();
    }

    static String target(Properties c) {
        // The audit label falls back to the client id when the client has no display name.
        String name = c.getProperty("client_name", "").trim();
        return "connection " + c.getProperty("id", "") + " (" + (name.equals("") ? c.getProperty("client", "") : name) + ")";
    }

    /** Makes a connection. The secret of the key is only in the answer: the
        file keeps the hash. Fields: client, client_name, redirect_uris,
        user_id/user_name/user_group, scope, level(full|read), only,
        resource, resource_kind, days, idle_days, ip */
    public static synchronized String[] create(Properties f) throws Exception {
        String client = text(f, "client");
        if (client.equals(""))
            throw new Exception("A connection needs the client it is for.");
        String userId = text(f, "user_id"), userName = text(f, "user_name"), userGroup = text(f, "user_group");
        if (userId.equals("") || userName.equals("") || userGroup.equals(""))
            throw new Exception("A connection needs its account: the user_id, the user name and the connection group.");
        String level = text(f, "level");
        if (!level.equals("full") && !level.equals("read"))
            throw new Exception("The level of a connection is full or read.");
        String kind = text(f, "resource_kind");
        if (!kind.equals("mcp") && !kind.equals("api") && !kind.equals("server"))
            throw new Exception("A connection is for the MCP endpoint, the API or everything over HTTP: mcp, api or server.");
        // A missing or non-numeric value parses to -1 and fails the range check.
        long days = parseLong(text(f, "days"), -1);
        if (days < 1 || days > 3650)
            throw new Exception("A connection lasts 1 to 3650 days.");
        long idle = parseLong(text(f, "idle_days"), -1);
        if (idle < 1 || idle > 3650)
            throw new Exception("A connection nobody uses ends after 1 to 3650 days.");
        String ip = text(f, "ip");

        // Purging first keeps long-ended records out of the scan and out of the file.
        purge();
        long now = clock.getAsLong();

        // the most connections per account and client: an eleventh one ends
        // the oldest one
        Vector same = new Vector();
        Vector v = connections();
        for (int x = 0; x < v.size(); x++) {
            Properties c = (Properties) v.elementAt(x);
            // Only active connections count toward the cap; revoked, expired and idle ones are
            // ignored.
            if (c.getProperty("user_id", "").equals(userId) && c.getProperty("client", "").equals(client) && state(c, now).equals("active"))
                same.addElement(c);
        }
        // Oldest first by created time; a missing or unreadable time counts as 0 and so as oldest.
        Collections.sort(same, (a, b) -> Long.compare(parseLong(((Properties) a).getProperty("created", "0"), 0),
                parseLong(((Properties) b).getProperty("created", "0"), 0)));
        // Ends the oldest until one slot is free. With 10 active the loop ends index 0; with 12 it
        // ends indexes 0 to 2, and the new one brings the count back to 10. Below 10 the bound is
        // negative and nothing ends.
        for (int x = 0; x <= same.size() - MOST; x++)
            revoke(((Properties) same.elementAt(x)).getProperty("id", ""), "the server", "the eleventh connection of the same account and client");

        String id;
        // Draws again until no record holds the id, so ids stay unique in the file.
        do {
            id = TokenCodec.newId();
        } while (record(id) != null);
        String secret = TokenCodec.newSecret();

        Properties c = new Properties();
        c.put("id", id);
        c.put("client", client);
        c.put("client_name", text(f, "client_name"));
        c.put("redirect_uris", join(lines(text(f, "redirect_uris"))));
        c.put("user_id", userId);
        c.put("user_name", userName);
        c.put("user_group", userGroup);
        c.put("scope", text(f, "scope"));
        c.put("level", level);
        c.put("only", join(lines(text(f, "only"))));
        c.put("resource", text(f, "resource"));
        c.put("resource_kind", kind);
        c.put("created", String.valueOf(now));
        c.put("last_used", String.valueOf(now));
        c.put("first_ip", ip);
        c.put("last_ip", ip);
        // For days = 90 this is now + 7,776,000,000 ms.
        c.put("expires", String.valueOf(now + days * DAY));
        c.put("idle_days", String.valueOf(idle));
        // Only the hash of the secret is kept; the plain secret exists only in the returned key.
        c.put("refresh_hash", TokenCodec.hash(secret));
        c.put("refresh_time", String.valueOf(now));
        c.put("refresh_prev", "");
        c.put("grace_hash", "");
        // No grace at creation, so the first refresh can match only the current hash.
        c.put("grace_until", "0");
        c.put("rotations", "0");
        c.put("revoked", "false");
        c.put("revoked_by", "");
        c.put("revoked_time", "0");
        c.put("revoked_why", "");
        connections().addElement(c);
        store();

        AuditLog.write("oauth.connection.create", userGroup + "/" + userName, "", target(c), "allowed",
                "client " + client + ", lasts " + days + " days, ends after " + idle + " days without use", ip);
        // The key for the client, then the bare id for the caller's own use.
        return new String[] {format(id, secret), id};
    }

    /** Swaps a refresh token for a new one. A refresh token is valid for one
        trip: the previous one answers once more only shortly after the last
        rotation. A re-use of an earlier one reads as a stolen key: the
        connection and all its keys end. */
    public static Refreshed refresh(String presented, String clientId, String ip) {
        Refreshed r = new Refreshed();
        String[] parts = parse(presented);
        // The hash is computed outside the lock; an unparsable token hashes "", and the parts ==
        // null test below refuses it before any compare.
        String hash = TokenCodec.hash(parts == null ? "" : parts[1]);
        // The client id is passed through maskTokens before it goes into the audit log.
        String actor = "client " + Secrets.maskTokens(clientId == null ? "" : clientId);
        if (ip == null)
            ip = "";
        // The same lock as the synchronized methods, so checking, rotating and revoking cannot
        // interleave with other changes.
        synchronized (OAuthGrants.class) {
            long now = clock.getAsLong();
            Properties c = parts == null ? null : record(parts[0]);
            if (c == null)
                return refused(r, actor, parts == null ? "a string that is not a refresh token" : "connection " + parts[0], "unknown refresh token", ip);
            String target = target(c);
            // A null clientId never equals the stored client, so it is refused here.
            if (!c.getProperty("client", "").equals(clientId))
                return refused(r, actor, target, "the refresh token belongs to another client", ip);
            // The state is checked before any hash, so an ended connection is refused even with
            // its current key.
            String state = state(c, now);
            if (state.equals("revoked"))
                return refused(r, actor, target, "the connection was ended", ip);
            if (state.equals("expired"))
                return refused(r, actor, target, "the connection reached its longest life", ip);
            if (state.equals("idle"))
                return refused(r, actor, target, "the connection was not used for " + parseLong(c.getProperty("idle_days", "0"), 0) + " days", ip);

            String graceHash = c.getProperty("grace_hash", "");
            boolean current = TokenCodec.sameHash(c.getProperty("refresh_hash", ""), hash);
            // The grace hash is tried only when the key is not the current one and a grace exists.
            boolean grace = !current && !graceHash.equals("") && TokenCodec.sameHash(graceHash, hash);
            // Example: rotated at t, grace_until t+30000. The old key at t+10000 rotates again
            // with the grace used up; at t+40000 the window is past and the key falls through as a
            // re-use.
            if (current || (grace && now < parseLong(c.getProperty("grace_until", "0"), 0))) {
                r.token = rotate(c, now, ip, grace);
                r.connection = (Properties) c.clone();
                if (grace)
                    AuditLog.write("oauth.refresh.grace", actor, "", target, "allowed",
                            "the refresh token just replaced came again within 30 seconds (the answer was lost on the way): rotated once more, and the grace is used up", ip);
                return r;
            }

            // A grace key shown after its window is counted as a re-use, not as an unknown key.
            boolean earlier = grace;
            Vector prev = lines(c.getProperty("refresh_prev", ""));
            for (int x = 0; x < prev.size(); x++) {
                // Matches the up-to-twenty earlier hashes kept by rotate.
                if (TokenCodec.sameHash(prev.elementAt(x).toString(), hash))
                    earlier = true;
            }
            if (earlier) {
                r.refusal = "a refresh token was used twice";
                r.reused = true;
                AuditLog.write("oauth.refresh.reuse", actor, "", target, "refused", "a refresh token was used twice: the connection and its tokens are ended", ip);
                // Revoke also ends the keys issued through this connection in TokenStore.
                revoke(c.getProperty("id", ""), "the server", "a refresh token was used twice");
                return r;
            }
            // A well-formed key for a live connection that matches no stored hash is refused
            // without ending anything.
            return refused(r, actor, target, "unknown refresh token", ip);
        }
    }

    /**
     * Sets the reason, writes a "refused" audit entry, and returns r with no token.
     */
    static Refreshed refused(Refreshed r, String actor, String target, String why, String ip) {
        r.refusal = why;
        AuditLog.write("oauth.refresh.refused", actor, "", target, "refused", why, ip);
        return r;
    }

    /** Rotates a refresh token. From a grace the old one does not get a new
        grace. The previous keys are kept for a re-use against them. */
    static String rotate(Properties c, long now, String ip, boolean graceUsed) {
        // The previous hash joins the earlier list before it is replaced, so a later use of it
        // reads as a re-use.
        String secret = TokenCodec.newSecret();
        String old = c.getProperty("refresh_hash", "");
        Vector prev = lines(c.getProperty("refresh_prev", ""));
        if (!old.equals(""))
            prev.addElement(old);
        // Keeps only the newest EARLIER hashes: a 21st entry drops the oldest, at index 0.
        while (prev.size() > EARLIER)
            prev.removeElementAt(0);
        c.put("refresh_prev", join(prev));
        c.put("refresh_hash", TokenCodec.hash(secret));
        c.put("refresh_time", String.valueOf(now));
        // After a grace rotation no new grace is opened, so a key can be replayed at most once in
        // the window.
        c.put("grace_hash", graceUsed ? "" : old);
        c.put("grace_until", graceUsed ? "0" : String.valueOf(now + GRACE));
        c.put("last_used", String.valueOf(now));
        c.put("last_ip", ip);
        // The rotation count is what merge compares first when two copies differ.
        c.put("rotations", String.valueOf(parseLong(c.getProperty("rotations", "0"), 0) + 1));
        // Each rotation is saved and replicated before the new key is returned.
        store();
        return format(c.getProperty("id", ""), secret);
    }

    /** Ends a connection: its refresh token and all the keys issued through
        it. Returns null when it is ended (or already was), otherwise the
        reason it could not be. */
    public static synchronized String revoke(String id, String by, String why) {
        // An unknown id gives a reason text; a connection that is already ended gives null without
        // a second audit entry.
        Properties c = record(id);
        if (c == null)
            return "no such connection";
        if (c.getProperty("revoked", "false").equals("true"))
            return null;
        if (by == null)
            by = "";
        if (why == null)
            why = "";
        // Marks, saves, ends the issued keys in TokenStore, then audits, all under the class lock.
        end(c, by, why, clock.getAsLong());
        store();
        TokenStore.revokeByGrant(id, by);
        AuditLog.write("oauth.connection.revoke", by, "", target(c), "allowed",
                why + ", the connection of " + c.getProperty("user_group", "") + "/" + c.getProperty("user_name", ""), "");
        return null;
    }

    /**
     * Clearing the grace means no grace rotation can follow the end.
     */
    static void end(Properties c, String by, String why, long now) {
        c.put("revoked", "true");
        c.put("revoked_by", by);
        c.put("revoked_time", String.valueOf(now));
        c.put("revoked_why", why);
        c.put("grace_hash", "");
        c.put("grace_until", "0");
    }

    /** Ends all the connections of one client. Returns their count. */
    public static synchronized int revokeByClient(String clientId, String by, String why) {
        // A null or blank client id ends nothing.
        if (clientId == null || clientId.trim().equals(""))
            return 0;
        if (by == null)
            by = "";
        if (why == null)
            why = "";
        long now = clock.getAsLong();
        Vector ended = new Vector();
        Vector v = connections();
        for (int x = 0; x < v.size(); x++) {
            Properties c = (Properties) v.elementAt(x);
            // Expired and idle connections that were not revoked are marked too, so their keys in
            // TokenStore are ended as well.
            if (c.getProperty("client", "").equals(clientId) && !c.getProperty("revoked", "false").equals("true")) {
                end(c, by, why, now);
                ended.addElement(c.getProperty("id", ""));
            }
        }
        if (ended.size() == 0)
            return 0;
        // One save and one audit entry for the whole batch, rather than one per connection.
        store();
        for (int x = 0; x < ended.size(); x++)
            TokenStore.revokeByGrant(ended.elementAt(x).toString(), by);
        AuditLog.write("oauth.connection.revoke", by, "", "client " + clientId, "allowed",
                ended.size() + (ended.size() == 1 ? " connection" : " connections") + " ended: " + why, "");
        return ended.size();
    }

    /** The connections of one account (of all when userId is null), without
        the key hashes. */
    public static synchronized Vector list(String userId) {
        Vector out = new Vector();
        Vector v = connections();
        for (int x = 0; x < v.size(); x++) {
            Properties c = (Properties) v.elementAt(x);
            // A null userId lists every connection.
            if (userId == null || c.getProperty("user_id", "").equals(userId))
                out.addElement(publicView(c));
        }
        return out;
    }

    /** A copy of a connection without the key hashes, with its state and
        when it ends. */
    public static Properties publicView(Properties c) {
        // Clones before removing fields, so the cached record keeps its hashes.
        Properties p = (Properties) c.clone();
        for (int x = 0; x < HIDDEN.length; x++)
            p.remove(HIDDEN[x]);
        p.put("state", state(c));
        // The scheduled end ignores revocation; a revoked record still shows its expiry or idle
        // end.
        p.put("ends", String.valueOf(ends(c)));
        return p;
    }

    static long ends(Properties c) {
        // Example: last_used L with idle_days 30 gives L + 2,592,000,000; the earlier of this and
        // expires is returned.
        long idleEnd = parseLong(c.getProperty("last_used", "0"), 0) + parseLong(c.getProperty("idle_days", "0"), 0) * DAY;
        return Math.min(parseLong(c.getProperty("expires", "0"), 0), idleEnd);
    }

    /** How many connections of one client are alive. */
    public static synchronized int countLive(String clientId) {
        long now = clock.getAsLong();
        int n = 0;
        Vector v = connections();
        for (int x = 0; x < v.size(); x++) {
            Properties c = (Properties) v.elementAt(x);
            // Counts only active records; a null clientId matches none.
            if (c.getProperty("client", "").equals(clientId) && state(c, now).equals("active"))
                n++;
        }
        return n;
    }

    /** active, revoked, expired, idle. */
    public static String state(Properties c) {
        return state(c, clock.getAsLong());
    }

    static String state(Properties c, long now) {
        // Revoked wins over expired, which wins over idle. A record with no expires parses to 0
        // and reads as expired.
        if (c.getProperty("revoked", "false").equals("true"))
            return "revoked";
        if (now > parseLong(c.getProperty("expires", "0"), 0))
            return "expired";
        // Idle only once the gap strictly exceeds idle_days, so use exactly on the limit still
        // counts as active.
        if (now - parseLong(c.getProperty("last_used", "0"), 0) > parseLong(c.getProperty("idle_days", "0"), 0) * DAY)
            return "idle";
        return "active";
    }

    /**
     * Long.MAX_VALUE means not ended. Otherwise the result is the earliest of the revoke time, a
     * passed expiry and a passed idle end; for example, revoked at day 5 and expired at day 3
     * gives day 3.
     */
    static long endedAt(Properties c, long now) {
        long end = Long.MAX_VALUE;
        if (c.getProperty("revoked", "false").equals("true"))
            end = parseLong(c.getProperty("revoked_time", "0"), 0);
        long exp = parseLong(c.getProperty("expires", "0"), 0);
        if (now > exp)
            end = Math.min(end, exp);
        long idleEnd = parseLong(c.getProperty("last_used", "0"), 0) + parseLong(c.getProperty("idle_days", "0"), 0) * DAY;
        if (now > idleEnd)
            end = Math.min(end, idleEnd);
        return end;
    }

    /** Removes the connections that ended more than thirty days ago. */
    public static synchronized void purge() {
        long now = clock.getAsLong();
        Vector v = connections();
        boolean changed = false;
        // Runs backwards so removing an element does not shift the ones still to be checked.
        for (int x = v.size() - 1; x >= 0; x--) {
            long end = endedAt((Properties) v.elementAt(x), now);
            // Removed only when the end is more than KEPT (30 days) in the past.
            if (end != Long.MAX_VALUE && now - end > KEPT) {
                v.removeElementAt(x);
                changed = true;
            }
        }
        if (changed)
            store();
    }

    static void store() {
        store(true);
    }

    /**
     * Writes to ".new", moves the current file to ".old", renames ".new" into place, then deletes
     * ".old". A failure is logged, not thrown, so callers keep the changed in-memory state.
     */
    static synchronized void store(boolean replicate) {
        Properties p = data();
        // A format number saved with the data.
        p.put("version", "1");
        try {
            String path = path();
            new File(path + ".new").delete();
            Common.writeXMLObject(path + ".new", p, "rbac_oauth");
            File f = new File(path);
            new File(path + ".old").delete();
            if (f.exists() && !f.renameTo(new File(path + ".old")))
                throw new Exception("could not move the old " + FILE + " aside");
            if (!new File(path + ".new").renameTo(f))
                throw new Exception("could not put the new " + FILE + " in place");
            new File(path + ".old").delete();
        } catch (Exception e) {
            Log.log("SERVER", 0, "RBAC: " + FILE + " not written: " + e);
        }
        if (replicate)
            SharedSessionReplicated.send(Common.makeBoundary(), "branevik.rbac.oauth", "info", com.branevik.client.Common.CLONE(p));
    }

    /**
     * Copied as one group during a merge, so the current hash, the earlier list and the grace
     * always come from the same copy.
     */
    static final String[] REFRESH_STATE = {"refresh_hash", "refresh_time", "refresh_prev", "grace_hash", "grace_until", "rotations"};

    /** Merges a received copy of the connections. Unknown connections are
        added; known ones take the refresh state of whichever copy rotated
        further, the later use, and once ended they stay ended. */
    public static synchronized void receive(Object o) {
        // Payloads that are not Properties holding a connections Vector are ignored.
        if (!(o instanceof Properties) || !(((Properties) o).get("connections") instanceof Vector))
            return;
        Vector there = (Vector) ((Properties) o).get("connections");
        // The map from TokenStore.index is used here as an id-to-record lookup over the live
        // records.
        HashMap byId = TokenStore.index(connections());
        boolean changed = false;
        for (int x = 0; x < there.size(); x++) {
            if (!(there.elementAt(x) instanceof Properties))
                continue;
            Properties c = (Properties) there.elementAt(x);
            if (c.getProperty("id", "").equals(""))
                continue;
            Properties here = (Properties) byId.get(c.getProperty("id"));
            if (here == null) {
                Properties copy = (Properties) c.clone();
                connections().addElement(copy);
                // The new clone is added to the map, so a later entry with the same id in this
                // payload merges into it.
                byId.put(c.getProperty("id"), copy);
                changed = true;
                continue;
            }
            if (merge(here, c))
                changed = true;
        }
        if (changed)
            store(false);
    }

    static boolean merge(Properties here, Properties there) {
        boolean changed = false;
        // The refresh state is taken only from a copy that rotated further, so a stale copy cannot
        // bring back an older key.
        if (rotatedFurther(there, here)) {
            for (int x = 0; x < REFRESH_STATE.length; x++)
                changed |= TokenStore.takeField(here, there, REFRESH_STATE[x]);
        }
        if (usedLater(there, here)) {
            changed |= TokenStore.takeField(here, there, "last_used");
            changed |= TokenStore.takeField(here, there, "last_ip");
        }
        boolean endedHere = here.getProperty("revoked", "false").equals("true");
        boolean endedThere = there.getProperty("revoked", "false").equals("true");
        // A remote end is taken when this copy is still live, or when both are ended and
        // TokenStore.endsFirst decides for the remote copy. A local end is never undone.
        if (endedThere && (!endedHere || TokenStore.endsFirst(there, here))) {
            changed |= TokenStore.setField(here, "revoked", "true");
            changed |= TokenStore.takeField(here, there, "revoked_by");
            changed |= TokenStore.takeField(here, there, "revoked_time");
            changed |= TokenStore.takeField(here, there, "revoked_why");
        }
        // Any end, on either side, clears the grace.
        if (endedHere || endedThere) {
            changed |= TokenStore.setField(here, "grace_hash", "");
            changed |= TokenStore.setField(here, "grace_until", "0");
        }
        return changed;
    }

    /** True when a has rotated further than b; the ties are broken on the
        key hash so both copies decide the same way. */
    static boolean rotatedFurther(Properties a, Properties b) {
        // Example: a with 5 rotations and b with 4 gives true without looking further.
        long ra = parseLong(a.getProperty("rotations", "0"), 0), rb = parseLong(b.getProperty("rotations", "0"), 0);
        if (ra != rb)
            return ra > rb;
        long ta = parseLong(a.getProperty("refresh_time", "0"), 0), tb = parseLong(b.getProperty("refresh_time", "0"), 0);
        if (ta != tb)
            return ta > tb;
        // Equal counts and times fall back to string order of the hashes; with equal hashes
        // neither side copies.
        return a.getProperty("refresh_hash", "").compareTo(b.getProperty("refresh_hash", "")) > 0;
    }

    /** True when a was used later than b; the ties are broken on the IP so
        both copies decide the same way. */
    static boolean usedLater(Properties a, Properties b) {
        // A later use wins; on equal times the IP string order decides, so both sides pick the
        // same copy.
        long ua = parseLong(a.getProperty("last_used", "0"), 0), ub = parseLong(b.getProperty("last_used", "0"), 0);
        if (ua != ub)
            return ua > ub;
        return a.getProperty("last_ip", "").compareTo(b.getProperty("last_ip", "")) > 0;
    }
}
