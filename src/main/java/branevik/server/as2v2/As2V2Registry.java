/*
 * Parses station entries (the local AS2 identities that receive messages) and partner entries (the
 * remote senders bound to a station) into a validated in-memory registry, and offers the same
 * checks as dry runs before a write. Input Vectors of Properties are first normalized by
 * canonicalStation/canonicalPartner, then readStation/readPartner check each entry alone. build
 * then applies the rules that span the whole set: duplicate ids, duplicate AS2 IDs and pairs,
 * station existence, and shared signing certificates. Only after all of that does it fix each
 * entry's enabled flag and config. Key material is loaded through As2V2Keys only when keys are
 * given. validateStation and validatePartner reuse the same readers but return messages instead of
 * disabling entries.
 */
package branevik.server.as2v2;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.as2.As2Ids;
import com.branevik.as2core.cms.enveloped.DecryptionKey;
import com.branevik.as2core.cms.signed.SignOptions;
import com.branevik.as2core.crypto.CryptoPolicy;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.http.DestinationGuard;
import com.branevik.as2core.server.AsyncMdnPolicy;
import com.branevik.as2core.server.PartnerConfig;
import com.branevik.as2core.server.StationConfig;

import branevik.server.ServerStatus;
import branevik.tls.TlsCertificates;

import java.net.InetAddress;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * The parsed stations and partners. Parsing validates and disables, never
 * throws: a broken entry stays in {@link #stations()} / {@link #partners()} as
 * an entry whose {@code enabled} is {@code false} and whose {@code errors} is
 * non-empty, and the reason is logged. One bad partner cannot take down the
 * others.
 */
public class As2V2Registry {

    /**
     * One parsed station. readStation fills the plain fields from the canonical entry, loadStation
     * adds config, and build overwrites enabled with the final state.
     */
    public static final class Station {
        /**
         * Default to empty strings rather than null, so equals() and ID matching in readStation
         * and the lookups never see null.
         */
        public String id = "", as2_id = "", description = "";
        /** Extra own AS2 IDs this station answers to as the receiver, on top
            of {@link #as2_id}. */
        public Vector as2_ids = new Vector();
        /**
         * readStation stores the configured value here; build replaces it with configured && no
         * errors && (structural build or config loaded).
         */
        public boolean enabled = false;
        /**
         * Set by loadStation only when every check passed; build clears it again whenever errors
         * is non-empty, so a non-null config implies a valid station.
         */
        public StationConfig config = null;
        /**
         * Plain messages; any entry makes the station invalid, and build then also rejects every
         * partner that names it.
         */
        public Vector errors = new Vector();
        /**
         * Only aliases with a non-blank alias_user and a verifier that begins with VERIFIER_PREFIX
         * land here; others are silently skipped.
         */
        public Vector aliases = new Vector(); // Alias entries (validated)
        /**
         * The canonical entry this station was read from; loadStation and legacyReceiptKey read
         * the key settings back out of it.
         */
        public Properties raw = new Properties();
        /** In-admin-creation flag, not the enabled flag itself. */
        public boolean draft = false;

        /** True for a draft that is not enabled. */
        public boolean inert() {
            // For example, draft=true with a final enabled=true is not inert, and neither is
            // draft=false with enabled=false.
            return draft && !enabled;
        }

        /** Per-answered-AS2-ID copies of {@link #config}: same key material,
            different own AS2 ID. */
        private final Hashtable configs = new Hashtable();

        /** True if 'as2_to' is this station's main AS2 ID or one of 'as2_ids'. */
        public boolean answersTo(String as2_to) {
            // as2_ids holds only the extra IDs that passed readStation, so a rejected as2_ids
            // entry never matches here. A null AS2-To never matches.
            return as2_to != null && (as2_to.equals(as2_id) || as2_ids.contains(as2_to));
        }

        /** Like {@link #config}, but keyed by which of this station's own
            AS2 IDs the message was addressed to (AS2-To): an extra AS2 ID
            gets a cached copy whose own AS2 ID is that ID, so {@code config}
            itself is never changed. Any other 'as2_to' gets {@code config}. */
        public StationConfig configFor(String as2_to) {
            StationConfig c = config;
            // A station without config (invalid, or from a structural build) returns null whatever
            // the AS2-To, and a null AS2-To falls back to config.
            if (c == null || as2_to == null) {
                return c;
            }
            // Example: as2_id "HUB", as2_ids ["HUB2"]. configFor("HUB") and configFor("OTHER")
            // both return config, while configFor("HUB2") returns a copy whose own AS2 ID is
            // "HUB2".
            if (as2_to.equals(as2_id) || !as2_ids.contains(as2_to)) {
                return c;
            }
            // The cache is per Station object, so a rebuilt registry starts with an empty cache.
            // Two concurrent first calls may each build a copy; both carry the same values.
            StationConfig copy = (StationConfig) configs.get(as2_to);
            if (copy == null) {
                // Every setting is carried over unchanged except the own AS2 ID, so decryption and
                // receipt signing behave the same for all of the station's IDs.
                copy = new StationConfig(c.id(), as2_to, c.decryptionKeys(),
                        c.mdnSignKey(), c.mdnSignCert(), c.mdnSignOptions(),
                        c.reportingUa(), c.messageIdDomain());
                configs.put(as2_to, copy);
            }
            return copy;
        }

        /** All own AS2 IDs with {@link #as2_id} first. */
        public Vector allAs2Ids() {
            // The main ID always comes first, even when it is empty; build counts every ID
            // returned here when checking for duplicates across stations.
            Vector v = new Vector();
            v.addElement(as2_id);
            v.addAll(as2_ids);
            return v;
        }
    }

    /**
     * One parsed partner. Its enabled flag and config are only final after build has run the
     * whole-set rules.
     */
    public static final class Partner {
        /**
         * The pair (the station's main AS2 ID, this as2_id) must be unique across the registry;
         * partnerFor matches station_id and as2_id exactly and case-sensitively.
         */
        public String id = "", station_id = "", as2_id = "", description = "";
        /**
         * False until build computes: the configured flag, no errors, an enabled station, and a
         * loaded config in full builds.
         */
        public boolean enabled = false;
        /**
         * readPartner sets it in full, error-free builds; build then replaces it with a
         * withEnabled copy, or with null when errors were added later.
         */
        public PartnerConfig config = null;
        public Vector errors = new Vector();
        /**
         * Trimmed scope names (see portScope) without repeats; empty means every port that opted
         * in.
         */
        public Vector allowed_ports = new Vector();
        /**
         * Each entry comes from ipEntry, so type is "A" or "D" and both addresses are canonical
         * texts of one family with start <= stop.
         */
        public Vector ip_allow = new Vector(); // Properties {start_ip,stop_ip,type}
        /**
         * Kept only when basic_user is non-empty. The verifier is trimmed and the user is not, and
         * the verifier must carry VERIFIER_PREFIX plus at least one more character.
         */
        public String basic_user = "", basic_verifier = "";
        /**
         * Each pin is exactly 64 lower-case hex characters after pin() has stripped ':' and
         * whitespace; duplicates are dropped.
         */
        public Vector tls_pins = new Vector(); // lower-case hex
        /**
         * Only routes that route() accepted, in their configured order.
         */
        public Vector routes = new Vector();
        public boolean claim_on_shared_url = false;
        /**
         * Enables the prefix match in partnerForSender and forces prefer_signer_digest_mic and
         * unwrap_legacy_mixed on in the PartnerConfig; it needs a station that passes
         * legacyReceiptKey.
         */
        public boolean legacy_branevik = false;
        public Properties raw = new Properties();
        /** In-admin-creation flag, not the enabled flag itself. */
        public boolean draft = false;

        /** See {@link Station#inert()}. */
        public boolean inert() {
            return draft && !enabled;
        }
    }

    /**
     * One delivery rule as built by route(); these initial values are also the ones a blank key
     * falls back to.
     */
    public static final class Route {
        public String target = "user_vfs";   // user_vfs | hold
        public String user_group = "", username = "";
        public String path = "/";
        public Pattern filename_regex = null; // null = any
        public Pattern content_type_regex = null; // null = any
        public long min_bytes = 0L;
        /**
         * max_bytes of -1 means no upper limit; an explicit value must be >= 0 and not below
         * min_bytes.
         */
        public long max_bytes = -1L;         // -1 = any
        public String collision = "unique";  // unique | overwrite | reject
        /**
         * Read from the "continue" key.
         */
        public boolean cont = false;
        public String hold_reason = "";
        /** AS2-To matcher (empty = any addressed station AS2 ID). */
        public String as2_to = "";
    }

    /**
     * One legacy login alias. expires is 0 when blank and 1 when malformed or negative; created is
     * 0 in both cases.
     */
    public static final class Alias {
        public String alias_user = "", verifier = "";
        public long expires = 0L, created = 0L;
    }

    /**
     * Scalar station keys: canonicalStation copies them only as Strings, and a missing or
     * non-String value becomes its STATION_DEFAULTS entry or "".
     */
    public static final String[] STATION_KEYS = {"station_id", "as2_id", "enabled", "description",
            "mdn_sign_digest", "reporting_ua", "message_id_domain", "mdn_key_is_decrypt_key", "draft"};
    /**
     * Lists of Properties, each normalized with KEY_KEYS (decrypt_keys) or ALIAS_KEYS
     * (legacy_aliases); entries that are not Properties are dropped.
     */
    public static final String[] STATION_VECTOR_KEYS = {"decrypt_keys", "legacy_aliases"};
    /** String entries of the station's Vector values. */
    public static final String[] STATION_STRING_VECTOR_KEYS = {"as2_ids"};
    /**
     * A single key reference; a Vector is also accepted, and its first Properties element is used.
     */
    public static final String[] STATION_PROPERTIES_KEYS = {"mdn_key"};
    /**
     * The fields of one key reference, passed as a whole to As2V2Keys.load.
     */
    public static final String[] KEY_KEYS = {"keystore_path", "keystore_format",
            "keystore_pass", "alias", "key_pass"};
    public static final String[] ALIAS_KEYS = {"alias_user", "verifier", "expires", "created"};
    /**
     * Scalar partner keys, normalized like STATION_KEYS but with PARTNER_DEFAULTS.
     */
    public static final String[] PARTNER_KEYS = {"partner_id", "station_id", "as2_id",
            "enabled", "description", "pin_by_key", "crypto_policy", "require_signed",
            "require_encrypted", "max_message_mb", "allow_large_without_prebody_auth",
            "mic_include_headers_bare", "lenient_recipient_match", "async_mdn_policy",
            "async_mdn_url", "async_allow_private", "async_ack_status",
            "prefer_signer_digest_mic", "unwrap_legacy_mixed", "legacy_branevik",
            "basic_user", "basic_verifier", "claim_on_shared_url",
            "allow_shared_cert", "draft"};
    /**
     * Lists of Strings; a single non-blank String becomes a one-element list.
     */
    public static final String[] PARTNER_STRING_VECTOR_KEYS = {"sign_certs", "receipt_certs",
            "async_mdn_allow", "allowed_ports", "tls_client_sha256"};
    /**
     * ip_allow entries are normalized with IP_KEYS and no defaults, route entries with ROUTE_KEYS
     * and ROUTE_DEFAULTS.
     */
    public static final String[] PARTNER_VECTOR_KEYS = {"ip_allow", "routes"};
    public static final String[] IP_KEYS = {"type", "start_ip", "stop_ip"};
    public static final String[] ROUTE_KEYS = {"target", "user_group", "username", "path",
            "filename_regex", "content_type_regex", "min_bytes", "max_bytes",
            "collision", "continue", "hold_reason", "as2_to"};
    /**
     * Used with matches(), so the whole id must fit; for example "east-1" passes, while "east 1"
     * and a 65-character id fail.
     */
    public static final Pattern ID = Pattern.compile("[A-Za-z0-9_\\-]{1,64}");
    /**
     * Entries past these limits still go into the lists, but with an error, so they appear in the
     * registry as disabled.
     */
    public static final int MAX_PARTNERS = 500;
    public static final int MAX_STATIONS = 100;

    /**
     * Filled only by build, in input order; station() and stationByAs2Id return the first match,
     * so a duplicate listed later is never returned.
     */
    Vector station_list = new Vector();
    Vector partner_list = new Vector();
    /**
     * Problems that concern the whole set rather than one entry, such as duplicates,
     * non-Properties entries and over-limit counts.
     */
    Vector problems = new Vector(); // registry-wide problems

    /** The built registry. Never throws; see the class doc. */
    public static As2V2Registry parse(Vector stations, Vector partners, As2V2Keys keys) {
        // Any Throwable from build, including a ClassCastException from a malformed value, is
        // caught here.
        As2V2Registry r = new As2V2Registry();
        try {
            r.build(stations, partners, keys);
        } catch (Throwable t) {
            // A bad prefs value must not take the whole server down: the
            // registry comes out empty instead and says why.
            As2V2Log.log(1, t);
            // The partly built lists are thrown away rather than kept, so no station or partner
            // from a failed build is ever served.
            r = new As2V2Registry();
            r.problems.addElement("the registry could not be read (" +
                    t.getClass().getName() + "); every station and partner is off");
        }
        return r;
    }

    public static As2V2Registry empty() {
        return new As2V2Registry();
    }

    /**
     * Linear search; both the station_id argument and the ids are compared exactly.
     */
    public Station station(String station_id) {
        if (station_id == null) return null;
        for (int x = 0; x < station_list.size(); x++) {
            Station s = (Station) station_list.elementAt(x);
            if (station_id.equals(s.id)) return s;
        }
        return null;
    }

    public Partner partner(String partner_id) {
        if (partner_id == null) return null;
        for (int x = 0; x < partner_list.size(); x++) {
            Partner p = (Partner) partner_list.elementAt(x);
            if (partner_id.equals(p.id)) return p;
        }
        return null;
    }

    /** The first station whose main or extra AS2 ID is this AS2-To. */
    public Station stationByAs2Id(String as2_id) {
        if (as2_id == null) return null;
        for (int x = 0; x < station_list.size(); x++) {
            Station s = (Station) station_list.elementAt(x);
            if (s.answersTo(as2_id)) return s;
        }
        return null;
    }

    /** The partner pair of a message envelope. */
    public Partner partnerFor(String station_id, String as2_from) {
        // Exact, case-sensitive match on both values; disabled partners are returned as well, so
        // callers must check enabled.
        if (station_id == null || as2_from == null) return null;
        for (int x = 0; x < partner_list.size(); x++) {
            Partner p = (Partner) partner_list.elementAt(x);
            if (station_id.equals(p.station_id) && as2_from.equals(p.as2_id)) return p;
        }
        return null;
    }

    /** Partner pair for an inbound sender: the exact pair, else a legacy
        connector partner (legacy_branevik=true) whose as2_id is the login
        prefix the sender put before -_-. */
    public Partner partnerForSender(String station_id, String as2_from) {
        Partner exact = partnerFor(station_id, as2_from);
        if (exact != null || station_id == null || as2_from == null) return exact;
        // Example: as2_from "acme-_-secret" gives user "acme". dash <= 0 rejects a missing marker
        // and an empty prefix such as "-_-x".
        int dash = as2_from.indexOf("-_-");
        if (dash <= 0) return null;
        String user = as2_from.substring(0, dash);
        for (int x = 0; x < partner_list.size(); x++) {
            Partner p = (Partner) partner_list.elementAt(x);
            if (p.legacy_branevik && station_id.equals(p.station_id) && user.equals(p.as2_id))
                return p;
        }
        return null;
    }

    /**
     * Returns a new Vector so callers cannot reorder or shrink the registry's list; the Station
     * objects themselves are shared.
     */
    public Vector stations() {
        return new Vector(station_list);
    }

    public Vector partners() {
        return new Vector(partner_list);
    }

    public Vector problems() {
        return new Vector(problems);
    }

    // ===================================================================== canonical forms

    /** Normalized copy of one station: every known key present, scalars as String. */
    public static Properties canonicalStation(Properties in) {
        // A null entry is treated as an empty one, so every key gets its default.
        if (in == null) in = new Properties();
        Properties out = new Properties();
        // Order does not matter here: every section writes to its own keys in out.
        strings(in, out, STATION_KEYS, STATION_DEFAULTS);
        for (int x = 0; x < STATION_STRING_VECTOR_KEYS.length; x++)
            out.put(STATION_STRING_VECTOR_KEYS[x],
                    stringVector(get(in, STATION_STRING_VECTOR_KEYS[x])));
        // A missing decrypt_keys gives an empty Vector, which validateStation reports as a
        // warning.
        out.put("decrypt_keys", propertiesVector(get(in, "decrypt_keys"), KEY_KEYS, null));
        out.put("legacy_aliases", propertiesVector(get(in, "legacy_aliases"), ALIAS_KEYS, null));
        // mdn_key is always a Properties in the result, even when it is absent from the input.
        out.put("mdn_key", properties(get(in, "mdn_key"), KEY_KEYS, null));
        return out;
    }

    /** Normalized copy of one partner: every known key present, scalars as String. */
    public static Properties canonicalPartner(Properties in) {
        if (in == null) in = new Properties();
        Properties out = new Properties();
        // Same shape as canonicalStation: scalars with defaults first, then the lists.
        strings(in, out, PARTNER_KEYS, PARTNER_DEFAULTS);
        for (int x = 0; x < PARTNER_STRING_VECTOR_KEYS.length; x++)
            out.put(PARTNER_STRING_VECTOR_KEYS[x],
                    stringVector(get(in, PARTNER_STRING_VECTOR_KEYS[x])));
        out.put("ip_allow", propertiesVector(get(in, "ip_allow"), IP_KEYS, null));
        // Only routes get defaults; an ip_allow entry with a missing key stays "", and ipEntry
        // then rejects it.
        out.put("routes", propertiesVector(get(in, "routes"), ROUTE_KEYS, ROUTE_DEFAULTS));
        return out;
    }

    // ===================================================================== write-time dry-runs

    /** Validate one station as a parse would, loading key material.
        An empty vector means no problems. Errors are plain messages ready
        for the write report. */
    public static Vector validateStation(Properties station, As2V2Keys keys) {
        // Collects every message instead of stopping at the first. Errors and "warning: " lines
        // share this one list.
        Vector problems = new Vector();
        try {
            Properties raw = canonicalStation(station);
            // Runs the same single-entry checks as a build but not the cross-station ones, so a
            // duplicate station_id or AS2 ID is not reported here.
            Station s = readStation(raw);
            // Unlike build, loading runs even after readStation errors, although loadStation then
            // returns before building a config. A null keys argument still loads real key
            // material, through a fresh As2V2Keys.
            loadStation(s, keys != null ? keys : new As2V2Keys());
            problems.addAll(s.errors);
            // as2_id is matched exactly against the envelope of an inbound
            // request, and prefs.XML trims every value when it saves, so a
            // space here would persist a different value than the one
            // validated.
            if (!s.as2_id.equals(s.as2_id.trim()))
                problems.addElement("as2_id must not start or end with a " +
                        "space (prefs.XML trims every value)");
            // Warnings do not make the entry invalid, but they are reported.
            if (((Vector) raw.get("decrypt_keys")).size() == 0)
                problems.addElement("warning: no decrypt_keys: encrypted " +
                        "messages to this station cannot be read");
            // The mdn_key warning is skipped when mdn_key_is_decrypt_key is true, because
            // loadStation ignores mdn_key in that case.
            if (!bool(raw, "mdn_key_is_decrypt_key", false, null) &&
                    str(properties(raw.get("mdn_key"), KEY_KEYS, null), "keystore_path").trim().equals(""))
                problems.addElement("warning: no mdn_key: receipts are not " +
                        "signed (partners that ask for signed receipts may refuse them)");
            String domain = str(raw, "message_id_domain");
            if (!domain.equals("") && !Pattern.compile("[A-Za-z0-9.\\-]+").matcher(domain).matches())
                problems.addElement("warning: message_id_domain keeps only " +
                        "A-Z, a-z, 0-9, '.' and '-'; the rest is left out of Message-IDs");
            // Certificate expiry: warn while it can still be prevented.
            if (s.config != null) {
                // Shared across both loops, so a certificate used both to decrypt and to sign
                // receipts (mdn_key_is_decrypt_key=true) gets only one warning.
                Vector seen = new Vector();
                for (int x = 0; x < s.config.decryptionKeys().size(); x++)
                    expiry(((DecryptionKey) s.config.decryptionKeys().get(x))
                            .certificate(), "decryption certificate", seen, problems);
                if (s.config.mdnSignCert() != null)
                    expiry(s.config.mdnSignCert(), "receipt signing certificate", seen, problems);
            }
        } catch (Throwable t) {
            problems.addElement("the station could not be validated (" +
                    t.getClass().getName() + ")");
        }
        return problems;
    }

    /** Validate one partner against the store's other current partners:
        duplicate ids, the shared-signing-certificate rule and the dangerous
        combinations all surface here. An empty vector means no problems. */
    public static Vector validatePartner(Properties partner, As2V2Registry current, As2V2Keys keys) {
        // With no current registry, every station lookup below fails and the partner is reported
        // as naming a missing station.
        if (current == null) current = empty();
        Vector problems = new Vector();
        Properties raw = canonicalPartner(partner);
        // full=true parses the certificates and takes their fingerprints, which sharedCertificates
        // below needs.
        PartnerWork w = readPartner(raw, true);
        Partner p = w.p;
        problems.addAll(p.errors);
        // Same trimming trap as in validateStation.
        if (!p.as2_id.equals(p.as2_id.trim()))
            problems.addElement("as2_id must not start or end with a space " +
                    "(prefs.XML trims every value)");
        // Checks the station as the current registry built it, so its errors and enabled flag are
        // already final.
        Station st = current.station(p.station_id);
        if (st == null)
            problems.addElement("station " + As2V2Log.clean(p.station_id) + " does not exist");
        else if (st.errors.size() > 0)
            problems.addElement("warning: station " + st.id + " is invalid, so this partner stays off until it is fixed");
        else if (!st.enabled)
            problems.addElement("warning: station " + st.id + " is switched off, so this partner stays off");
        // known marks an edit of an existing partner_id. Such an entry is never compared against
        // its own stored pair and does not count as a new partner against MAX_PARTNERS.
        boolean known = false;
        Vector others = current.partners();
        for (int x = 0; x < others.size(); x++) {
            Partner o = (Partner) others.elementAt(x);
            // The pair check compares station_id and as2_id directly, whereas build compares the
            // station's main AS2 ID with as2_id through pairKey.
            if (o.id.equals(p.id)) known = true;
            else if (o.station_id.equals(p.station_id) && o.as2_id.equals(p.as2_id))
                problems.addElement("partner " + o.id + " of station " +
                        o.station_id + " already has the AS2 ID " + As2V2Log.clean(p.as2_id));
        }
        // Example: with 500 current partners, a new id gets this error, while editing one of the
        // 500 does not.
        if (!known && others.size() >= MAX_PARTNERS)
            problems.addElement("at most " + MAX_PARTNERS + " partners");
        // With the station's config loaded, the loaded certificates decide here; otherwise the raw
        // settings do.
        if (p.legacy_branevik && st != null && !legacyReceiptKey(st))
            problems.addElement("legacy_branevik needs station " + st.id +
                    " to sign receipts with its decryption key (mdn_key_is_decrypt_key=true)");
        // Compares this candidate's fingerprints against every other current partner, not just
        // those of its station.
        sharedCertificates(w, raw, others, problems);
        Vector sign = (Vector) raw.get("sign_certs");
        if (sign.size() == 0)
            problems.addElement("warning: no sign_certs: signed messages and " +
                    "receipts from this partner cannot be verified");
        if (bool(raw, "allow_large_without_prebody_auth", false, null))
            problems.addElement("warning: allow_large_without_prebody_auth " +
                    "lets a sender that passed no pre-body check send up " +
                    "to max_message_mb before its signature is checked");
        // The booleans are re-read without collecting errors, using the same defaults as
        // readPartner; syntax errors are already in p.errors.
        ports(p, bool(raw, "require_signed", true, null), bool(raw, "require_encrypted", false, null),
                bool(raw, "enabled", true, null), problems);
        // An IPv6 range whose start begins with a letter is only matched as
        // its start address; warned here, not refused.
        for (int x = 0; x < p.ip_allow.size(); x++) {
            // Entries here are already canonical from ipEntry.
            Properties ip = (Properties) p.ip_allow.elementAt(x);
            String start = ip.getProperty("start_ip", "");
            // Only an IPv6 range whose start and stop differ and whose text does not start with a
            // digit triggers this; a single address is not warned about.
            if (start.indexOf(':') >= 0 && !start.equals(ip.getProperty("stop_ip", ""))
                    && !Character.isDigit(start.charAt(0)))
                problems.addElement("warning: ip_allow entry " + (x + 1) +
                        ": Common.check_ip matches an IPv6 range whose start " +
                        "begins with a letter as its start address only");
        }
        // A partner with no routes at all holds every message it sends.
        if (p.routes.size() == 0)
            problems.addElement("warning: no routes: every message of this " +
                    "partner is held");
        // A route aimed at an AS2 ID the station does not answer to never
        // matches.
        for (int x = 0; x < p.routes.size(); x++) {
            // Only valid routes reach this loop, because readPartner keeps just the routes that
            // route() accepted.
            Route r = (Route) p.routes.elementAt(x);
            if (!r.as2_to.equals("") && st != null && !st.answersTo(r.as2_to))
                problems.addElement("warning: route " + (x + 1) + ": as2_to " +
                        As2V2Log.clean(r.as2_to) + " is not an AS2 ID of station " +
                        st.id + ", so the route never matches");
            if (!r.target.equals("user_vfs")) continue;
            if (r.user_group.equals("") || r.username.equals("")) continue;
            // Any messages about the delivery user are added without a "warning: " prefix; a null
            // result means nothing to report.
            Vector v = As2V2Delivery.checkDeliveryUser(r.user_group, r.username);
            for (int y = 0; v != null && y < v.size(); y++)
                problems.add("route " + (x + 1) + ": " + v.elementAt(y));
        }
        return problems;
    }

    // ===================================================================== build

    private void build(Vector stations, Vector partners, As2V2Keys keys) {
        // A structural build (keys == null) loads no keys, parses no certificates and builds no
        // configs, and the enabled flags below then ignore config.
        boolean full = keys != null; // null keys = no key material is loaded
        if (stations == null) stations = new Vector();
        if (partners == null) partners = new Vector();
        // Holds readStation's configured flag by index, because s.enabled is overwritten in the
        // final station loop.
        Vector flags = new Vector(); // each station's configured enabled flag
        for (int x = 0; x < stations.size(); x++) {
            Object o = stations.elementAt(x);
            // A non-Properties entry is reported and skipped, so it never appears in stations()
            // and does not count toward MAX_STATIONS.
            if (!(o instanceof Properties)) {
                problems.addElement("as2v2_stations entry " + (x + 1) +
                        " is not a properties entry; ignored");
                continue;
            }
            Station s = readStation(canonicalStation((Properties) o));
            // Uses >= on the count before this station is added, so with 100 stations present the
            // 101st and every later one gets this error.
            if (station_list.size() >= MAX_STATIONS)
                s.errors.addElement("more than " + MAX_STATIONS + " stations; this one is ignored");
            flags.addElement(Boolean.valueOf(s.enabled));
            station_list.addElement(s);
        }
        // The over-limit stations still take part in the duplicate counts below.
        if (station_list.size() > MAX_STATIONS)
            problems.addElement("more than " + MAX_STATIONS + " stations: the " +
                    "ones after the first " + MAX_STATIONS + " are off");
        // Count first, then flag in a second pass, so every holder of a duplicated value gets an
        // error, not just the later ones. Example: two stations with id "east" are both marked
        // invalid.
        Properties id_count = new Properties();
        Properties as2_count = new Properties();
        for (int x = 0; x < station_list.size(); x++) {
            Station s = (Station) station_list.elementAt(x);
            count(id_count, s.id);
            Vector ids = s.allAs2Ids();
            // count() ignores empty values, so an empty as2_id (already an error) is not also
            // reported as a duplicate.
            for (int y = 0; y < ids.size(); y++) count(as2_count, ids.elementAt(y).toString());
        }
        for (int x = 0; x < station_list.size(); x++) {
            Station s = (Station) station_list.elementAt(x);
            if (count(id_count, s.id, 0) > 1) {
                s.errors.addElement("station_id " + s.id + " is used by more than one station");
                // addOnce keeps a single registry-wide problem per duplicated value, however many
                // stations share it.
                addOnce(problems, "duplicate station_id " + s.id);
            }
            // Own AS2 IDs (main + as2_ids) must be unique across all stations.
            Vector ids = s.allAs2Ids();
            for (int y = 0; y < ids.size(); y++) {
                String id = ids.elementAt(y).toString();
                if (count(as2_count, id, 0) > 1) {
                    s.errors.addElement("AS2 ID " + As2V2Log.clean(id) +
                            " is used by more than one station");
                    addOnce(problems, "duplicate station AS2 ID " + As2V2Log.clean(id));
                }
            }
        }
        // All station errors, including duplicates, are known before this loop, so no key material
        // is loaded for a station that is already invalid.
        for (int x = 0; x < station_list.size(); x++) {
            Station s = (Station) station_list.elementAt(x);
            if (full && s.errors.size() == 0) loadStation(s, keys);
            if (s.errors.size() > 0) s.config = null;
            // Example: configured enabled=true and no errors, but the keystore fails to load in a
            // full build; that adds an error and leaves config null, so enabled becomes false.
            s.enabled = ((Boolean) flags.elementAt(x)).booleanValue() &&
                    s.errors.size() == 0 && (!full || s.config != null);
        }
        // Step 1: parse and validate every partner alone. The enabled flag is
        // only final once the whole set is known, because some rules concern
        // two partners at once.
        Vector work = new Vector();
        // Stations are final by now, so every station lookup below sees final enabled and errors.
        for (int x = 0; x < partners.size(); x++) {
            Object o = partners.elementAt(x);
            if (!(o instanceof Properties)) {
                problems.addElement("as2v2_partners entry " + (x + 1) +
                        " is not a properties entry; ignored");
                continue;
            }
            PartnerWork w = readPartner(canonicalPartner((Properties) o), full);
            // Same >= rule as for stations: the 501st and every later partner are kept but
            // disabled.
            if (work.size() >= MAX_PARTNERS)
                w.p.errors.addElement("more than " + MAX_PARTNERS + " partners; this one is ignored");
            work.addElement(w);
            partner_list.addElement(w.p);
        }
        if (partner_list.size() > MAX_PARTNERS)
            problems.addElement("more than " + MAX_PARTNERS + " partners: the " +
                    "ones after the first " + MAX_PARTNERS + " are off");
        // pairKey joins the station's main AS2 ID and the partner's as2_id; a partner of an
        // unknown station gets no pair and is skipped here.
        Properties pid_count = new Properties();
        Properties pair_count = new Properties();
        for (int x = 0; x < work.size(); x++) {
            Partner p = ((PartnerWork) work.elementAt(x)).p;
            count(pid_count, p.id);
            String pair = pairKey(p);
            if (pair != null) count(pair_count, pair);
        }
        // As with stations, counting comes first, so every partner sharing an id or a pair gets an
        // error.
        for (int x = 0; x < work.size(); x++) {
            PartnerWork w = (PartnerWork) work.elementAt(x);
            Partner p = w.p;
            if (count(pid_count, p.id, 0) > 1) {
                p.errors.addElement("partner_id " + p.id + " is used by more than one partner");
                addOnce(problems, "duplicate partner_id " + p.id);
            }
            String pair = pairKey(p);
            if (pair != null && count(pair_count, pair, 0) > 1) {
                p.errors.addElement("another partner of station " + p.station_id +
                        " has the AS2 ID " + As2V2Log.clean(p.as2_id));
                // pair holds a newline; it is turned into '/' for the readable problem text.
                addOnce(problems, "duplicate AS2 ID pair " + As2V2Log.clean(pair.replace('\n', '/')));
            }
            // Only one station error is added: a missing station, an invalid station, or the
            // legacy receipt-key rule, in that order.
            Station st = station(p.station_id);
            if (st == null) p.errors.addElement("station " + As2V2Log.clean(p.station_id) + " does not exist");
            else if (st.errors.size() > 0) p.errors.addElement("station " + st.id + " is invalid");
            else if (full && p.legacy_branevik && !legacyReceiptKey(st))
                p.errors.addElement("legacy_branevik needs station " + st.id +
                        " to sign receipts with its decryption key (mdn_key_is_decrypt_key=true)");
        }
        // Step 2: the shared signing certificate rule over the whole set.
        // Skipped without keys: no fingerprints were taken then.
        if (full) sharedCertificates(work);
        // Final pass: each partner's enabled flag depends on its own errors and on its station's
        // already final state.
        for (int x = 0; x < work.size(); x++) {
            PartnerWork w = (PartnerWork) work.elementAt(x);
            Partner p = w.p;
            Station st = station(p.station_id);
            // Example: a partner whose configured enabled=true and whose station is switched off
            // ends with enabled=false but keeps an error-free config.
            p.enabled = w.flag && p.errors.size() == 0 && st != null &&
                    st.enabled && (!full || w.config != null);
            // An error-free partner keeps its config even when it ends up
            // disabled; the config carries the final enabled state.
            p.config = null;
            // Also replaces the config that readPartner stored on p, so a partner that picked up
            // errors after readPartner (duplicates, shared certificate) ends with null.
            if (full && p.errors.size() == 0 && w.config != null)
                p.config = w.config.withEnabled(p.enabled);
        }
        // Log every invalid entry of a full build.
        for (int x = 0; full && x < station_list.size(); x++) {
            Station s = (Station) station_list.elementAt(x);
            if (s.errors.size() > 0) As2V2Log.log(1,
                    "AS2 v2 station " + text(s.id) + " is invalid: " + text(s.errors.toString()));
        }
        for (int x = 0; full && x < partner_list.size(); x++) {
            Partner p = (Partner) partner_list.elementAt(x);
            if (p.errors.size() > 0) As2V2Log.log(1,
                    "AS2 v2 partner " + text(p.id) + " is invalid: " + text(p.errors.toString()));
        }
    }

    /**
     * Checks one station alone, without I/O. It expects canonicalStation output: the casts below
     * rely on as2_ids and legacy_aliases being Vectors.
     */
    private static Station readStation(Properties raw) {
        Station s = new Station();
        s.raw = raw;
        s.id = str(raw, "station_id");
        s.as2_id = str(raw, "as2_id");
        s.description = str(raw, "description");
        if (!ID.matcher(s.id).matches())
            s.errors.addElement("station_id must be 1 to 64 of A-Z, a-z, " +
                    "0-9, '_' and '-'");
        if (!As2Ids.isValid(s.as2_id))
            s.errors.addElement("as2_id must be 1 to 128 printable US-ASCII characters");
        Vector extra = (Vector) raw.get("as2_ids");
        for (int x = 0; x < extra.size(); x++) {
            // Checks run in order validity, legacy marker, repeat, and only the first failure is
            // reported. Example: ["B", "B"] keeps the first "B" and flags entry 2.
            String id = extra.elementAt(x).toString();
            if (!As2Ids.isValid(id))
                s.errors.addElement("as2_ids entry " + (x + 1) +
                        " must be 1 to 128 printable US-ASCII characters");
            else if (id.indexOf("-_-") >= 0)
                // -_- marks a legacy user-_-password login.
                s.errors.addElement("as2_ids entry " + (x + 1) + " contains -_- " +
                        "(a legacy user-_-password login belongs in legacy_aliases)");
            else if (id.equals(s.as2_id) || s.as2_ids.contains(id))
                s.errors.addElement("as2_ids entry " + (x + 1) + " repeats an " +
                        "AS2 ID of this station");
            else s.as2_ids.addElement(id);
        }
        // A bad enabled value is an error and falls back to true; the station is still off,
        // because it now has errors.
        s.enabled = bool(raw, "enabled", true, s.errors);
        s.draft = bool(raw, "draft", false, s.errors);
        // The result is discarded; this call only records a syntax error. loadStation and
        // legacyReceiptKey read the value again.
        bool(raw, "mdn_key_is_decrypt_key", false, s.errors);
        // Only the name is checked here; loadStation turns it into SignOptions, and a blank name
        // leaves the options null.
        String digest = str(raw, "mdn_sign_digest").trim();
        if (!digest.equals("") && DigestAlg.fromName(digest) == null)
            s.errors.addElement("mdn_sign_digest " + As2V2Log.clean(digest) +
                    " is not a known digest (sha-256, sha-384, sha-512, ...)");
        for (int x = 0; x < ((Vector) raw.get("legacy_aliases")).size(); x++) {
            Properties a = (Properties) ((Vector) raw.get("legacy_aliases")).elementAt(x);
            Alias alias = new Alias();
            alias.alias_user = str(a, "alias_user").trim();
            alias.verifier = str(a, "verifier").trim();
            // A malformed alias is dropped, not stored; it does not disable
            // the station.
            if (alias.alias_user.equals("") || !alias.verifier.startsWith(VERIFIER_PREFIX)) continue;
            // Example: expires "abc" gives 1 and "-5" gives 1, while a blank value gives 0.
            alias.expires = epoch(str(a, "expires"), 1L);
            alias.created = epoch(str(a, "created"), 0L);
            s.aliases.addElement(alias);
        }
        return s;
    }

    /** Loads the station's crypto material. Any failure lands in errors. */
    private static void loadStation(Station s, As2V2Keys keys) {
        // keys must not be null. build only calls this in full builds, and validateStation
        // substitutes a fresh As2V2Keys.
        Properties raw = s.raw;
        List<DecryptionKey> decryption = new ArrayList<DecryptionKey>();
        Vector dk = (Vector) raw.get("decrypt_keys");
        for (int x = 0; x < dk.size(); x++) {
            Properties k = (Properties) dk.elementAt(x);
            // A bad entry is reported and skipped, so the other entries are still tried and every
            // broken key shows up in one pass.
            if (str(k, "keystore_path").trim().equals("")) {
                s.errors.addElement("decrypt_keys entry " + (x + 1) + ": keystore_path is empty");
                continue;
            }
            try {
                As2V2Keys.Entry e = keys.load(k);
                // The keystore entry is loaded before its algorithm is checked, so a non-RSA key
                // is reported with its actual algorithm name.
                if (!"RSA".equalsIgnoreCase(e.key.getAlgorithm()))
                    s.errors.addElement("decrypt_keys entry " + (x + 1) +
                            ": the key is " + e.key.getAlgorithm() +
                            ", but AS2 decryption keys must be RSA");
                else decryption.add(new DecryptionKey(e.certificate, e.key));
            } catch (Exception e) {
                s.errors.addElement("decrypt_keys entry " + (x + 1) + ": " + text(e.getMessage()));
            }
        }
        PrivateKey sign_key = null;
        X509Certificate sign_cert = null;
        // Reuses the first key that loaded. When decrypt_keys has entries but none loaded, those
        // entries already carry errors, so no second message is added.
        if (bool(raw, "mdn_key_is_decrypt_key", false, null)) {
            if (decryption.size() > 0) {
                sign_key = decryption.get(0).privateKey();
                sign_cert = decryption.get(0).certificate();
            } else if (dk.size() == 0)
                s.errors.addElement("mdn_key_is_decrypt_key=true needs a decryption key");
        } else {
            // Without an mdn_key keystore_path, sign_key and sign_cert stay null and receipts go
            // unsigned.
            Properties mk = (Properties) raw.get("mdn_key");
            if (!str(mk, "keystore_path").trim().equals("")) {
                try {
                    As2V2Keys.Entry e = keys.load(mk);
                    sign_key = e.key;
                    sign_cert = e.certificate;
                } catch (Exception e) {
                    s.errors.addElement("mdn_key: " + text(e.getMessage()));
                }
            }
        }
        // An unknown digest name leaves the options null; readStation has already recorded that
        // error, and the check below then stops the config.
        SignOptions options = null;
        String digest = str(raw, "mdn_sign_digest").trim();
        if (!digest.equals("")) {
            DigestAlg d = DigestAlg.fromName(digest);
            if (d != null) options = SignOptions.defaults(d);
        }
        // Any error so far, including those from readStation, stops here with config still null.
        if (s.errors.size() > 0) return;
        // A blank value is passed as null rather than "".
        String ua = str(raw, "reporting_ua").trim();
        String domain = str(raw, "message_id_domain").trim();
        try {
            StationConfig c = new StationConfig(s.id, s.as2_id, decryption,
                    sign_key, sign_cert, options,
                    ua.equals("") ? null : ua,
                    domain.equals("") ? null : domain);
            // Failures from the constructor or from validate become station errors instead of
            // escaping to build.
            c.validate();
            s.config = c;
        } catch (As2Exception e) {
            s.errors.addElement(text(e.getMessage()));
        } catch (IllegalArgumentException e) {
            s.errors.addElement(text(e.getMessage()));
        }
    }

    /** Per-partner build result; step 2 (the whole set) adds the outcome. */
    private static final class PartnerWork {
        /**
         * Holds a partner plus the build-only state that build's whole-set steps need.
         */
        Partner p = null;
        /**
         * The configured enabled value; the final one is computed in build.
         */
        boolean flag = true;
        boolean allow_shared = false;
        /**
         * SHA-256 hex of each sign_certs certificate; filled only in full reads.
         */
        Vector sign_fingerprints = new Vector();
        PartnerConfig config = null;
    }

    /**
     * Checks one partner alone and appends every problem to p.errors, using each boolean's default
     * on a bad value. It expects canonicalPartner output, because the list keys are cast to
     * Vector.
     */
    private static PartnerWork readPartner(Properties raw, boolean full) {
        PartnerWork w = new PartnerWork();
        Partner p = new Partner();
        w.p = p;
        p.raw = raw;
        Vector errors = p.errors;
        p.id = str(raw, "partner_id");
        p.station_id = str(raw, "station_id");
        p.as2_id = str(raw, "as2_id");
        p.description = str(raw, "description");
        if (!ID.matcher(p.id).matches())
            errors.addElement("partner_id must be 1 to 64 of A-Z, a-z, 0-9, " +
                    "'_' and '-'");
        if (!ID.matcher(p.station_id).matches())
            errors.addElement("station_id must name a station (1 to 64 of A-Z, a-z, " +
                    "0-9, '_' and '-')");
        if (!As2Ids.isValid(p.as2_id))
            errors.addElement("as2_id must be 1 to 128 printable US-ASCII characters");
        // Each boolean is read even after earlier errors, so one pass lists every bad value.
        w.flag = bool(raw, "enabled", true, errors);
        boolean pin_by_key = bool(raw, "pin_by_key", false, errors);
        boolean require_signed = bool(raw, "require_signed", true, errors);
        boolean require_encrypted = bool(raw, "require_encrypted", false, errors);
        boolean allow_large = bool(raw, "allow_large_without_prebody_auth", false, errors);
        boolean mic_bare = bool(raw, "mic_include_headers_bare", false, errors);
        boolean lenient = bool(raw, "lenient_recipient_match", false, errors);
        boolean allow_private = bool(raw, "async_allow_private", false, errors);
        boolean prefer_signer = bool(raw, "prefer_signer_digest_mic", false, errors);
        boolean unwrap = bool(raw, "unwrap_legacy_mixed", false, errors);
        p.legacy_branevik = bool(raw, "legacy_branevik", false, errors);
        p.claim_on_shared_url = bool(raw, "claim_on_shared_url", false, errors);
        p.draft = bool(raw, "draft", false, errors);
        w.allow_shared = bool(raw, "allow_shared_cert", false, errors);
        // On a bad name, COMPAT stays only as a placeholder; the recorded error then prevents the
        // config.
        CryptoPolicy policy = CryptoPolicy.COMPAT;
        try {
            policy = CryptoPolicy.parse(str(raw, "crypto_policy"));
        } catch (IllegalArgumentException e) {
            errors.addElement("crypto_policy must be modern, compat or legacy");
        }
        // The upper bound is Long.MAX_VALUE / 2^20 = 8796093022207, so max_mb * MIB below cannot
        // overflow a long.
        long max_mb = number(raw, "max_message_mb", 2048L, 1L,
                Long.MAX_VALUE / (1024L * 1024L), errors);
        // Accepts only 2xx values; the default is 200.
        long ack = number(raw, "async_ack_status", 200L, 200L, 299L, errors);
        // A null policy means an error was recorded, and it alone also stops the config further
        // down.
        AsyncMdnPolicy async = asyncPolicy(raw, allow_private, errors);
        // Port scopes (see portScope()), trimmed and without repeats. An
        // empty list allows every opted-in port.
        Vector ports = (Vector) raw.get("allowed_ports");
        // Example: [" edge ", "edge", ""] becomes ["edge"].
        for (int x = 0; x < ports.size(); x++) {
            String scope = ports.elementAt(x).toString().trim();
            if (!scope.equals("") && p.allowed_ports.indexOf(scope) < 0)
                p.allowed_ports.addElement(scope);
        }
        // ip_strong ends up true only when at least one valid entry exists and no entry is an
        // allow-all range.
        boolean ip_strong = false;
        Vector ips = (Vector) raw.get("ip_allow");
        for (int x = 0; x < ips.size(); x++) {
            Properties ip = ipEntry((Properties) ips.elementAt(x), x + 1, errors);
            if (ip == null) continue;
            p.ip_allow.addElement(ip);
            if (!allowsAll(ip)) ip_strong = true;
        }
        // A second pass is needed because an allow-all entry may come before a narrow one in the
        // list.
        if (ip_strong)
            for (int x = 0; x < p.ip_allow.size(); x++)
                if (allowsAll((Properties) p.ip_allow.elementAt(x))) ip_strong = false;
        String basic_user = str(raw, "basic_user");
        String verifier = str(raw, "basic_verifier").trim();
        if (!basic_user.equals("")) {
            if (basic_user.indexOf(':') >= 0) errors.addElement("basic_user must not contain ':'");
            // Example: "PBKDF2SHA256:" alone is rejected, and a value without the prefix is
            // rejected too.
            if (!verifier.startsWith(VERIFIER_PREFIX) || verifier.length() <= VERIFIER_PREFIX.length())
                errors.addElement("basic_user needs a basic_verifier (set the Basic password)");
            p.basic_user = basic_user;
            p.basic_verifier = verifier;
        }
        Vector pins = (Vector) raw.get("tls_client_sha256");
        for (int x = 0; x < pins.size(); x++) {
            // Example: "AB:CD ..." becomes "abcd..."; a value that is blank after stripping is
            // skipped without an error.
            String pin = pin(pins.elementAt(x).toString());
            if (pin.equals("")) continue;
            // Needs exactly 64 lower-case hex characters, the length of a hex SHA-256 value.
            if (!Pattern.compile("[0-9a-f]{64}").matcher(pin).matches())
                errors.addElement("tls_client_sha256 entry " + (x + 1) + " is not a SHA-256 hex value");
            else if (p.tls_pins.indexOf(pin) < 0)
                p.tls_pins.addElement(pin);
        }
        // Both conditions are checked separately, so an unsigned partner can get two errors at
        // once.
        if (!require_signed) {
            boolean strong = ip_strong || !p.basic_user.equals("") || p.tls_pins.size() > 0;
            if (!strong)
                errors.addElement("require_signed=false needs a strong " +
                        "pre-body gate: ip_allow (not allow-all), basic_user or " +
                        "tls_client_sha256");
            if (!require_encrypted)
                errors.addElement("require_signed=false needs require_encrypted=true");
        }
        Vector routes = (Vector) raw.get("routes");
        // route() returns null after adding its own errors; the positions in the messages match
        // the configured list (1-based).
        for (int x = 0; x < routes.size(); x++) {
            Route r = route((Properties) routes.elementAt(x), x + 1, errors);
            if (r != null) p.routes.addElement(r);
        }
        // Structural reads stop here, leaving sign_fingerprints empty and config null.
        if (!full) return w;
        // A parse failure in either list leaves that list empty and adds one error.
        List<X509Certificate> sign = certificates(raw, "sign_certs", errors);
        List<X509Certificate> receipt = certificates(raw, "receipt_certs", errors);
        // Fingerprints are taken over the DER encoding, so the same certificate written as
        // different PEM text still matches.
        for (int x = 0; x < sign.size(); x++) {
            try {
                w.sign_fingerprints.addElement(As2V2Keys.sha256Hex(sign.get(x).getEncoded()));
            } catch (Exception e) {
                errors.addElement("sign_certs: a certificate cannot be encoded");
            }
        }
        // Errors from routes, pins or certificates also prevent the config, not only the crypto
        // settings.
        if (errors.size() > 0 || async == null) return w;
        try {
            // legacy_branevik forces prefer_signer_digest_mic and unwrap_legacy_mixed on.
            w.config = new PartnerConfig(p.id, p.as2_id, sign, pin_by_key, policy,
                    require_signed, require_encrypted, max_mb * MIB, allow_large,
                    mic_bare, lenient, async, true, (int) ack, receipt,
                    prefer_signer || p.legacy_branevik, unwrap || p.legacy_branevik);
            p.config = w.config;
        } catch (IllegalArgumentException e) {
            errors.addElement(text(e.getMessage()));
        }
        return w;
    }

    /**
     * The mode is trimmed and lower-cased, and a blank mode means reject. A null result always
     * comes with an error.
     */
    private static AsyncMdnPolicy asyncPolicy(Properties raw, boolean allow_private, Vector errors) {
        String mode = str(raw, "async_mdn_policy").trim().toLowerCase();
        try {
            if (mode.equals("") || mode.equals("reject")) return AsyncMdnPolicy.reject();
            if (mode.equals("allowlist")) {
                Vector v = (Vector) raw.get("async_mdn_allow");
                List<String> prefixes = new ArrayList<String>();
                // Blank prefixes are dropped before the emptiness check, so ["", " "] counts as no
                // prefixes.
                for (int x = 0; x < v.size(); x++) {
                    String s = v.elementAt(x).toString().trim();
                    if (!s.equals("")) prefixes.add(s);
                }
                if (prefixes.size() == 0) {
                    errors.addElement("async_mdn_policy=allowlist needs at " +
                            "least one async_mdn_allow prefix");
                    return null;
                }
                // With async_allow_private the guard is built directly with its second argument
                // true; otherwise the allowlist factory is used.
                if (allow_private)
                    return new AsyncMdnPolicy(AsyncMdnPolicy.Mode.ALLOWLIST,
                            new DestinationGuard(prefixes, true), null);
                return AsyncMdnPolicy.allowlist(prefixes);
            }
            // The URL is passed trimmed and may be blank; any IllegalArgumentException from the
            // factory becomes an error below.
            if (mode.equals("configured"))
                return AsyncMdnPolicy.configured(str(raw, "async_mdn_url").trim(), allow_private);
            errors.addElement("async_mdn_policy must be reject, allowlist or configured");
        } catch (IllegalArgumentException e) {
            errors.addElement("async_mdn_policy " + text(mode) + ": " + text(e.getMessage()));
        }
        return null;
    }

    /** Normalized IP matcher entry: {@code type} A/D, {@code start_ip} <=
        {@code stop_ip} as canonical address texts. */
    private static Properties ipEntry(Properties in, int n, Vector errors) {
        String type = str(in, "type").trim().toUpperCase();
        String start = str(in, "start_ip").trim();
        String stop = str(in, "stop_ip").trim();
        if (stop.equals("")) stop = start;
        if (!type.equals("A") && !type.equals("D"))
            errors.addElement("ip_allow entry " + n + ": type must be A (allow) or D (deny)");
        else {
            byte[] a = ipLiteral(start);
            byte[] b = ipLiteral(stop);
            if (a == null || b == null)
                errors.addElement("ip_allow entry " + n + ": start_ip and stop_ip " +
                        "must be IP address literals (no host names, no CIDR)");
            else if (a.length != b.length)
                errors.addElement("ip_allow entry " + n + ": start_ip and stop_ip " +
                        "must both be IPv4 or both IPv6");
            else if (compare(a, b) > 0)
                errors.addElement("ip_allow entry " + n + ": start_ip is after stop_ip");
            else {
                Properties out = new Properties();
                out.put("type", type);
                // Stored in format()'s canonical form, so later string comparisons such as in
                // validatePartner see one spelling per address.
                out.put("start_ip", format(a));
                out.put("stop_ip", format(b));
                return out;
            }
        }
        return null;
    }

    /** True for an allow entry that admits every address of its family. */
    private static boolean allowsAll(Properties ip) {
        if (!ip.getProperty("type", "").equals("A")) return false;
        byte[] a = ipLiteral(ip.getProperty("start_ip", ""));
        byte[] b = ipLiteral(ip.getProperty("stop_ip", ""));
        if (a == null || b == null) return false;
        for (int x = 0; x < a.length; x++) if (a[x] != 0) return false;
        for (int x = 0; x < b.length; x++) if (b[x] != (byte) 0xff) return false;
        return true;
    }

    /** Numeric literals only -- no DNS lookups at parse time. IPv6 literals
        are recognized by shape first (InetAddress.getByName would resolve
        a host name), so only hex digits, ':' and '.' reach it. */
    static byte[] ipLiteral(String s) {
        // Any text with a ':' is treated as IPv6; everything else must be dotted IPv4.
        if (s == null || s.equals("")) return null;
        if (s.indexOf(':') >= 0) {
            char first = s.charAt(0);
            // Example: "::1" and "fe80::1" pass this check, while "g::1" is refused before any
            // lookup.
            if (Character.digit(first, 16) < 0 && first != ':') return null;
            for (int x = 0; x < s.length(); x++) {
                char c = s.charAt(x);
                if (Character.digit(c, 16) < 0 && c != ':' && c != '.') return null;
                // Character.digit also accepts non-ASCII digits and letters; the > 'f' check
                // removes those, while ASCII 'A' to 'F' still pass.
                if (c > 'f' && c != ':') return null;
            }
            try {
                return InetAddress.getByName(s).getAddress();
            } catch (Exception e) {
                return null;
            }
        }
        // The limit -1 keeps trailing empty parts, so "1.2.3.4." gives five parts and is refused.
        String[] parts = s.split("\\.", -1);
        if (parts.length != 4) return null;
        byte[] b = new byte[4];
        for (int x = 0; x < 4; x++) {
            // One to three digits per part. Leading zeros are read as decimal, so "010" is 10.
            if (parts[x].length() < 1 || parts[x].length() > 3) return null;
            for (int y = 0; y < parts[x].length(); y++)
                if (!Character.isDigit(parts[x].charAt(y)) || parts[x].charAt(y) > '9') return null;
            int n = Integer.parseInt(parts[x]);
            if (n > 255) return null;
            b[x] = (byte) n;
        }
        return b;
    }

    /**
     * IPv4 is written in dotted decimal. IPv6 is written as eight zero-padded, lower-case groups
     * without "::" compression; for example 2001:db8::1 becomes
     * 2001:0db8:0000:0000:0000:0000:0000:0001.
     */
    private static String format(byte[] b) {
        StringBuffer sb = new StringBuffer();
        if (b.length == 4) {
            for (int x = 0; x < 4; x++) sb.append(x == 0 ? "" : ".").append(b[x] & 0xff);
            return sb.toString();
        }
        for (int x = 0; x < b.length; x += 2) {
            if (x > 0) sb.append(':');
            String h = Integer.toHexString(((b[x] & 0xff) << 8) | (b[x + 1] & 0xff));
            for (int y = h.length(); y < 4; y++) sb.append('0');
            sb.append(h);
        }
        return sb.toString();
    }

    /**
     * Unsigned big-endian comparison over the common length, so a longer address sorts after a
     * shorter one with the same prefix.
     */
    private static int compare(byte[] a, byte[] b) {
        for (int x = 0; x < a.length && x < b.length; x++) {
            int c = (a[x] & 0xff) - (b[x] & 0xff);
            if (c != 0) return c;
        }
        return a.length - b.length;
    }

    /**
     * Removes ':' and whitespace and lower-cases the rest; any other character is kept, so the
     * 64-hex check in readPartner catches it.
     */
    private static String pin(String s) {
        StringBuffer sb = new StringBuffer();
        for (int x = 0; x < s.length(); x++) {
            char c = s.charAt(x);
            if (c == ':' || c == ' ' || c == '\t' || c == '\r' || c == '\n') continue;
            sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }

    /**
     * before is used to tell whether this route added errors: any error makes the result null, and
     * the route is dropped.
     */
    private static Route route(Properties in, int n, Vector errors) {
        int before = errors.size();
        String where = "route " + n + ": ";
        Route r = new Route();
        String target = str(in, "target").trim().toLowerCase();
        // A blank target defaults to user_vfs, which then requires user_group and username.
        if (target.equals("")) target = "user_vfs";
        if (!target.equals("user_vfs") && !target.equals("hold"))
            errors.addElement(where + "target must be user_vfs or hold");
        r.target = target;
        r.user_group = str(in, "user_group").trim();
        r.username = str(in, "username").trim();
        if (target.equals("user_vfs") &&
                (r.user_group.equals("") || r.username.equals("")))
            errors.addElement(where + "a user_vfs route needs user_group and username");
        // '%' and '!!!' are rejected in paths, as are '.' and '..' segments.
        String path = str(in, "path").trim().replace('\\', '/');
        // Backslashes are already turned into '/', so a segment such as "..\\x" is caught by the
        // segment check below.
        if (path.equals("")) path = "/";
        if (path.indexOf('%') >= 0 || path.indexOf("!!!") >= 0)
            errors.addElement(where + "path must not contain '%' or '!!!'");
        // Example: "in/./x" and "../x" are refused; the rest of the route is still checked so
        // every error is listed.
        String[] parts = path.split("/");
        for (int x = 0; x < parts.length; x++)
            if (parts[x].equals("..") || parts[x].equals("."))
                errors.addElement(where + "path must not contain '.' or '..' segments");
        // Always stored with a leading and trailing '/', for example "in/x" becomes "/in/x/".
        if (!path.startsWith("/")) path = "/" + path;
        if (!path.endsWith("/")) path = path + "/";
        r.path = path;
        String fr = str(in, "filename_regex");
        if (!fr.equals("")) {
            try {
                // filename_regex is case-sensitive, while content_type_regex below is compiled
                // case-insensitive.
                r.filename_regex = Pattern.compile(fr);
            } catch (Exception e) {
                errors.addElement(where + "filename_regex does not compile: " + text(e.getMessage()));
            }
        }
        String cr = str(in, "content_type_regex");
        if (!cr.equals("")) {
            try {
                r.content_type_regex = Pattern.compile(cr, Pattern.CASE_INSENSITIVE);
            } catch (Exception e) {
                errors.addElement(where + "content_type_regex does not compile: " + text(e.getMessage()));
            }
        }
        // min_bytes defaults to 0 and cannot be negative.
        r.min_bytes = number(in, "min_bytes", 0L, 0L, Long.MAX_VALUE, errors);
        // A blank max_bytes means no limit (-1). Example: min 100 and max 50 is an error, while
        // max 0 with min 0 is accepted.
        String max = str(in, "max_bytes").trim();
        if (max.equals("")) r.max_bytes = -1L;
        else {
            r.max_bytes = number(in, "max_bytes", -1L, 0L, Long.MAX_VALUE, errors);
            if (r.max_bytes >= 0L && r.max_bytes < r.min_bytes)
                errors.addElement(where + "max_bytes is below min_bytes");
        }
        // A blank collision defaults to unique, like the target default above.
        String collision = str(in, "collision").trim().toLowerCase();
        if (collision.equals("")) collision = "unique";
        if (!collision.equals("unique") && !collision.equals("overwrite") && !collision.equals("reject"))
            errors.addElement(where + "collision must be unique, overwrite or reject");
        r.collision = collision;
        // A bad continue value is an error and falls back to false.
        r.cont = bool(in, "continue", false, errors);
        r.hold_reason = str(in, "hold_reason");
        // Blank means any AS2 ID of the station; validatePartner warns when the value is not one
        // of them.
        r.as2_to = str(in, "as2_to").trim();
        if (!r.as2_to.equals("") && !As2Ids.isValid(r.as2_to))
            errors.addElement(where + "as2_to must be 1 to 128 printable US-ASCII characters");
        return errors.size() == before ? r : null;
    }

    /**
     * Parsing is all or nothing: one bad PEM, or a result that is not an X509Certificate, leaves
     * the list empty and adds one error.
     */
    private static List<X509Certificate> certificates(Properties raw, String key, Vector errors) {
        List<X509Certificate> out = new ArrayList<X509Certificate>();
        try {
            List l = As2V2Keys.parsePems((Vector) raw.get(key));
            for (int x = 0; x < l.size(); x++) out.add((X509Certificate) l.get(x));
        } catch (Exception e) {
            errors.addElement(key + ": " + text(e.getMessage()));
        }
        return out;
    }

    /** True when the station signs receipts with one of its own decryption
        keys, as legacy_branevik needs. With the config loaded, the loaded
        certificates decide; otherwise the raw flag, or an mdn_key naming the
        same keystore_path and alias as one of the decrypt_keys. */
    private static boolean legacyReceiptKey(Station st) {
        // With a config, the receipt certificate must equal one of the loaded decryption
        // certificates; a station without a receipt certificate fails.
        if (st.config != null) {
            if (st.config.mdnSignCert() == null) return false;
            for (int x = 0; x < st.config.decryptionKeys().size(); x++)
                if (((DecryptionKey) st.config.decryptionKeys().get(x)).certificate().equals(st.config.mdnSignCert()))
                    return true;
            return false;
        }
        // Without a config, the raw flag alone is enough, even though no key has been loaded to
        // confirm it.
        if (bool(st.raw, "mdn_key_is_decrypt_key", false, null)) return true;
        Properties mk = properties(st.raw.get("mdn_key"), KEY_KEYS, null);
        String path = str(mk, "keystore_path").trim();
        if (path.equals("")) return false;
        // Re-normalized with KEY_KEYS, so the path and alias comparisons below see Strings.
        Vector dk = propertiesVector(st.raw.get("decrypt_keys"), KEY_KEYS, null);
        for (int x = 0; x < dk.size(); x++) {
            Properties k = (Properties) dk.elementAt(x);
            if (str(k, "keystore_path").trim().equals(path) &&
                    str(k, "alias").trim().equals(str(mk, "alias").trim())) return true;
        }
        return false;
    }

    /** The whole-set step: a signing certificate used by partners with
        different AS2 IDs is an error on each of them, unless both set
        allow_shared_cert. */
    private static void sharedCertificates(Vector work) {
        // Maps each fingerprint to the partners that list it; indexOf keeps a partner that lists
        // the same certificate twice from appearing twice.
        Properties by_fp = new Properties();
        for (int x = 0; x < work.size(); x++) {
            PartnerWork w = (PartnerWork) work.elementAt(x);
            for (int y = 0; y < w.sign_fingerprints.size(); y++) {
                String fp = w.sign_fingerprints.elementAt(y).toString();
                Vector v = (Vector) by_fp.get(fp);
                if (v == null) by_fp.put(fp, v = new Vector());
                if (v.indexOf(w) < 0) v.addElement(w);
            }
        }
        // Each partner reports each conflicting partner at most once, even when they share several
        // certificates. Example: P1 (AS2 X) and P2 (AS2 Y) share a certificate and only P1 sets
        // allow_shared_cert, so both get an error.
        for (int x = 0; x < work.size(); x++) {
            PartnerWork w = (PartnerWork) work.elementAt(x);
            Vector reported = new Vector();
            for (int y = 0; y < w.sign_fingerprints.size(); y++) {
                String fp = w.sign_fingerprints.elementAt(y).toString();
                Vector v = (Vector) by_fp.get(fp);
                for (int z = 0; z < v.size(); z++) {
                    PartnerWork o = (PartnerWork) v.elementAt(z);
                    // Partners with the same AS2 ID may share a certificate freely.
                    if (o == w || o.p.as2_id.equals(w.p.as2_id)) continue;
                    if (w.allow_shared && o.allow_shared) continue;
                    if (reported.indexOf(o) >= 0) continue;
                    reported.addElement(o);
                    // The message shows only the first 16 hex characters of the fingerprint.
                    w.p.errors.addElement("signing certificate " + fp.substring(0, 16) +
                            " is also used by partner " + As2V2Log.clean(o.p.id) +
                            " (allowed only when both set allow_shared_cert)");
                }
            }
        }
    }

    /** Write-time twin of {@link #sharedCertificates(Vector)} for a single
        candidate: checks its signing certificate fingerprints against every
        other partner in the current list. */
    private static void sharedCertificates(PartnerWork w, Properties raw, Vector others, Vector problems) {
        // Nothing to compare when the candidate lists no signing certificates.
        if (w.sign_fingerprints.size() == 0) return;
        for (int x = 0; x < others.size(); x++) {
            Partner o = (Partner) others.elementAt(x);
            // Skips the stored version of the entry being edited and any partner with the same AS2
            // ID, matching the build rule.
            if (o.id.equals(w.p.id) || o.as2_id.equals(w.p.as2_id)) continue;
            boolean other_allows = bool(o.raw, "allow_shared_cert", false, null);
            if (w.allow_shared && other_allows) continue;
            Vector fps = new Vector();
            // Prefers the other partner's loaded certificates. Otherwise its raw sign_certs are
            // parsed, after canonicalizing the raw entry if it is not already canonical; encoding
            // and parse failures are ignored here.
            if (o.config != null) {
                for (int y = 0; y < o.config.signingCertificates().size(); y++) {
                    try {
                        fps.addElement(As2V2Keys.sha256Hex(
                                ((X509Certificate) o.config.signingCertificates().get(y)).getEncoded()));
                    } catch (Exception e) {
                    }
                }
            } else {
                List<X509Certificate> certs = certificates(o.raw.get("sign_certs") instanceof Vector ? o.raw : canonicalPartner(o.raw), "sign_certs", new Vector());
                for (int y = 0; y < certs.size(); y++) {
                    try {
                        fps.addElement(As2V2Keys.sha256Hex(certs.get(y).getEncoded()));
                    } catch (Exception e) {
                    }
                }
            }
            // break: at most one message per other partner, naming the first shared fingerprint.
            for (int y = 0; y < w.sign_fingerprints.size(); y++) {
                if (fps.indexOf(w.sign_fingerprints.elementAt(y)) < 0) continue;
                problems.addElement("signing certificate " +
                        w.sign_fingerprints.elementAt(y).toString().substring(0, 16) +
                        " is also used by partner " + As2V2Log.clean(o.id) +
                        (w.allow_shared ? ", which does not set allow_shared_cert"
                                : " (set allow_shared_cert on both partners if that is intended)"));
                break;
            }
        }
    }

    /** Checks the partner against the server's ports that opted in with
        as2v2_allowed or as2v2_only (all of them when allowed_ports is empty,
        else the ones it names):
        - an allowed_ports entry that names no opted-in port is a warning;
        - a port with as2v2_allow_plain_http needs require_signed and
          require_encrypted, and refuses Basic;
        - tls_client_sha256 needs allowed_ports, and each of its ports must
          be able to check client certificates (see pinPort()). */
    private static void ports(Partner p, boolean require_signed, boolean require_encrypted,
            boolean enabled, Vector problems) {
        // When server_list cannot be read it is treated as empty, and then every allowed_ports
        // entry draws the "names no port" warning.
        Vector list = null;
        try {
            list = ServerStatus.VG("server_list");
        } catch (Exception e) {
            list = null;
        }
        if (list == null) list = new Vector();
        Vector mine = new Vector();    // opted-in port Properties this partner may use
        Vector scopes = new Vector();  // matching scope per entry in mine
        for (int x = 0; x < list.size(); x++) {
            if (!(list.elementAt(x) instanceof Properties)) continue;
            Properties item = (Properties) list.elementAt(x);
            // A port opts in when as2v2_allowed or as2v2_only is "true", compared
            // case-insensitively; a missing property counts as "false".
            boolean opted = item.getProperty("as2v2_allowed", "false")
                    .equalsIgnoreCase("true")
                    || item.getProperty("as2v2_only", "false")
                    .equalsIgnoreCase("true");
            if (!opted) continue;
            String scope = portScope(item);
            // With allowed_ports set, only the named opted-in ports are kept; scopes stays
            // parallel to mine by index.
            if (p.allowed_ports.size() > 0 && p.allowed_ports.indexOf(scope) < 0)
                continue;
            mine.addElement(item);
            scopes.addElement(scope);
        }
        // Example: allowed_ports ["edge"] with no opted-in port named "edge" draws this warning.
        for (int x = 0; x < p.allowed_ports.size(); x++)
            if (scopes.indexOf(p.allowed_ports.elementAt(x)) < 0)
                problems.addElement("warning: allowed_ports entry " +
                        As2V2Log.clean(p.allowed_ports.elementAt(x).toString()) +
                        " names no port with as2v2_allowed or as2v2_only");
        // Only plain-HTTP ports that this partner may use are checked.
        for (int x = 0; x < mine.size(); x++) {
            Properties item = (Properties) mine.elementAt(x);
            if (!item.getProperty("as2v2_allow_plain_http", "false")
                    .equalsIgnoreCase("true")) continue;
            // For a disabled partner these problems are only warnings.
            String scope = As2V2Log.clean(scopes.elementAt(x).toString());
            // For a disabled partner the same messages are prefixed as warnings.
            String off = enabled ? "" : "warning: (while the partner is disabled) ";
            if (!require_signed || !require_encrypted)
                problems.addElement(off + "port " + scope +
                        " allows plain HTTP: a partner there must require " +
                        "signed and encrypted messages (limit allowed_ports " +
                        "to TLS ports otherwise)");
            if (!p.basic_user.equals(""))
                problems.addElement(off + "port " + scope +
                        " allows plain HTTP, where Basic would send the password " +
                        "in clear: Basic is refused there (limit allowed_ports " +
                        "to TLS ports)");
        }
        // Client certificate pins only work on ports that ask for client
        // certificates during the TLS handshake.
        if (p.tls_pins.size() == 0) return;
        // Pins are refused without allowed_ports, because otherwise every opted-in port, including
        // ones without client authentication, would apply.
        if (p.allowed_ports.size() == 0) {
            problems.addElement("tls_client_sha256 needs allowed_ports naming " +
                    "the as2v2_only HTTPS ports that ask for client certificates");
            return;
        }
        // good counts the listed ports that can check client certificates; every listed port that
        // cannot gets its own message.
        int good = 0;
        for (int x = 0; x < mine.size(); x++) {
            Properties item = (Properties) mine.elementAt(x);
            if (pinPort(item)) good++;
            else problems.addElement("port " + As2V2Log.clean(scopes.elementAt(x).toString()) +
                    " cannot check client certificates: it needs " +
                    "serverType HTTPS, as2v2_only, its own customKeystore and needClientAuth");
        }
        if (good == 0 && mine.size() == 0)
            problems.addElement("tls_client_sha256: none of allowed_ports is an " +
                    "AS2 v2 port that asks for client certificates");
    }

    /** A port that can check a client certificate: HTTPS, as2v2_only,
        its own customKeystore, and needClientAuth set on the port or, when
        the port leaves it at "false", server-wide. */
    private static boolean pinPort(Properties item) {
        // All three port settings are required. needClientAuth set to any value other than "false"
        // on the port overrides the server-wide setting. Example: the port says "true", so the
        // result is true; the port says "false" or nothing, so ServerStatus.BG("needClientAuth")
        // decides.
        if (!item.getProperty("serverType", "").equalsIgnoreCase("HTTPS")) return false;
        if (!item.getProperty("as2v2_only", "false").equalsIgnoreCase("true")) return false;
        if (item.getProperty("customKeystore", "").trim().equals("")) return false;
        boolean need = ServerStatus.BG("needClientAuth");
        if (!item.getProperty("needClientAuth", "false").equals("false"))
            need = item.getProperty("needClientAuth", "").equals("true");
        return need;
    }

    /** A port's scope name as written into allowed_ports: its
        server_item_name, else "ip:port". */
    static String portScope(Properties item) {
        String name = item.getProperty("server_item_name", "");
        if (!name.equals("")) return name;
        return item.getProperty("ip", "") + ":" + item.getProperty("port", "");
    }

    /** Warns about an expired certificate or one near its end
        (TlsCertificates.nearEnd()). 'seen' reports each certificate once. */
    private static void expiry(X509Certificate c, String what, Vector seen, Vector problems) {
        // seen is compared with X509Certificate.equals, which compares encodings, so two equal
        // certificate objects count as one.
        if (seen.indexOf(c) >= 0) return;
        seen.addElement(c);
        long now = System.currentTimeMillis();
        long end = c.getNotAfter().getTime();
        // The date is formatted in the JVM's default time zone.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(end));
        String name = As2V2Log.clean(c.getSubjectX500Principal().getName());
        if (end < now) problems.addElement("warning: " + what + " " + name + " expired on " + date);
        else if (TlsCertificates.nearEnd(c, now))
            problems.addElement("warning: " + what + " " + name + " expires on " + date);
    }

    /**
     * Needs the instance's station list. The newline cannot occur in a valid AS2 ID, so
     * "HUB\nACME" cannot collide with another station and partner combination.
     */
    private String pairKey(Partner p) {
        Station st = station(p.station_id);
        if (st == null) return null;
        return st.as2_id + "\n" + p.as2_id;
    }

    /**
     * A null message (common from exceptions) becomes "" before it is cleaned.
     */
    private static String text(String s) {
        return As2V2Log.clean(As2V2Log.stripUserInfo(s == null ? "" : s));
    }

    // ===================================================================== property plumbing

    private static Object get(Properties in, String key) {
        // Properties.get ignores the defaults chain; getProperty is tried next so a value held
        // only in the defaults still counts.
        Object o = in.get(key);
        if (o == null) o = in.getProperty(key);
        return o;
    }

    /**
     * Only String values are copied; for example a Boolean given for enabled becomes the default
     * "true".
     */
    private static void strings(Properties in, Properties out, String[] keys, String[][] defaults) {
        for (int x = 0; x < keys.length; x++) {
            Object o = get(in, keys[x]);
            out.put(keys[x], o instanceof String ? o : def(keys[x], defaults));
        }
    }

    /**
     * A key without a listed default becomes "".
     */
    private static String def(String key, String[][] defaults) {
        for (int x = 0; defaults != null && x < defaults.length; x++)
            if (defaults[x][0].equals(key)) return defaults[x][1];
        return "";
    }

    /**
     * A Vector whose first element is a Properties is treated as that single entry; anything else
     * yields all defaults.
     */
    private static Properties properties(Object o, String[] keys, String[][] defaults) {
        if (o instanceof Vector && ((Vector) o).size() > 0 &&
                ((Vector) o).elementAt(0) instanceof Properties)
            o = ((Vector) o).elementAt(0);
        Properties in = o instanceof Properties ? (Properties) o : new Properties();
        Properties out = new Properties();
        strings(in, out, keys, defaults);
        return out;
    }

    /**
     * Accepts either one Properties or a Vector of them; any other element or type is dropped.
     */
    private static Vector propertiesVector(Object o, String[] keys, String[][] defaults) {
        Vector out = new Vector();
        if (o instanceof Properties) out.addElement(properties(o, keys, defaults));
        else if (o instanceof Vector) {
            Vector v = (Vector) o;
            for (int x = 0; x < v.size(); x++)
                if (v.elementAt(x) instanceof Properties)
                    out.addElement(properties(v.elementAt(x), keys, defaults));
        }
        return out;
    }

    /** A single non-blank String, or the String entries of a Vector;
        anything else is dropped. */
    private static Vector stringVector(Object o) {
        // Blank Strings are dropped only when given alone; inside a Vector they are kept, and
        // callers trim and skip them later.
        Vector out = new Vector();
        if (o instanceof String) {
            if (!((String) o).trim().equals("")) out.addElement(o);
        } else if (o instanceof Vector) {
            Vector v = (Vector) o;
            for (int x = 0; x < v.size(); x++)
                if (v.elementAt(x) instanceof String) out.addElement(v.elementAt(x));
        }
        return out;
    }

    /**
     * Reads the table directly without the defaults chain, which is fine after canonicalization
     * has filled every key.
     */
    private static String str(Properties p, String key) {
        Object o = p.get(key);
        return o instanceof String ? (String) o : "";
    }

    /** Unknown value -> error and the default. */
    private static boolean bool(Properties p, String key, boolean def, Vector errors) {
        // Case-insensitive; blank gives the default without an error. Example: "yes" adds an error
        // and returns the default.
        String s = str(p, key).trim();
        if (s.equals("")) return def;
        if (s.equalsIgnoreCase("true")) return true;
        if (s.equalsIgnoreCase("false")) return false;
        if (errors != null) errors.addElement(key + " must be true or false");
        return def;
    }

    /**
     * min and max are inclusive. Example: async_ack_status "302" adds an error and returns 200.
     */
    private static long number(Properties p, String key, long def, long min, long max, Vector errors) {
        String s = str(p, key).trim();
        if (s.equals("")) return def;
        try {
            long n = Long.parseLong(s);
            if (n < min || n > max) throw new NumberFormatException();
            return n;
        } catch (NumberFormatException e) {
            if (errors != null)
                errors.addElement(key + " must be a whole number from " + min + " to " + max);
            return def;
        }
    }

    /** Empty gives 0; a malformed or negative value gives 'bad'. */
    private static long epoch(String s, long bad) {
        // Used only for alias timestamps, so a bad value never becomes an error.
        s = s.trim();
        if (s.equals("")) return 0L;
        try {
            long n = Long.parseLong(s);
            return n < 0L ? bad : n;
        } catch (NumberFormatException e) {
            return bad;
        }
    }

    /**
     * Empty or null keys are not counted, so they never count as duplicates.
     */
    private static void count(Properties counts, String key) {
        if (key == null || key.equals("")) return;
        counts.put(key, Integer.valueOf(count(counts, key, 0) + 1));
    }

    private static int count(Properties counts, String key, int def) {
        if (key == null || key.equals("")) return def;
        Object o = counts.get(key);
        return o instanceof Integer ? ((Integer) o).intValue() : def;
    }

    /**
     * Keeps registry-wide problems free of repeats when several entries share a duplicated value.
     */
    private static void addOnce(Vector v, String s) {
        if (v.indexOf(s) < 0) v.addElement(s);
    }

    /**
     * 1024 * 1024; turns max_message_mb into bytes.
     */
    private static final long MIB = 1048576L;

    /** Prefix of the persisted verifier form. */
    private static final String VERIFIER_PREFIX = "PBKDF2SHA256:";

    /**
     * Station keys not listed here default to "".
     */
    private static final String[][] STATION_DEFAULTS = {
            {"enabled", "true"},
            {"mdn_sign_digest", ""},
            {"mdn_key_is_decrypt_key", "false"},
            {"draft", "false"}
    };

    /**
     * These values decide what a blank or missing partner key means throughout readPartner; for
     * example async_mdn_policy "reject" gives the reject policy.
     */
    private static final String[][] PARTNER_DEFAULTS = {
            {"enabled", "true"},
            {"pin_by_key", "false"},
            {"crypto_policy", "compat"},
            {"require_signed", "true"},
            {"require_encrypted", "false"},
            {"max_message_mb", "2048"},
            {"allow_large_without_prebody_auth", "false"},
            {"mic_include_headers_bare", "false"},
            {"lenient_recipient_match", "false"},
            {"async_mdn_policy", "reject"},
            {"async_mdn_url", ""},
            {"async_allow_private", "false"},
            {"async_ack_status", "200"},
            {"prefer_signer_digest_mic", "false"},
            {"unwrap_legacy_mixed", "false"},
            {"legacy_branevik", "false"},
            {"basic_user", ""},
            {"basic_verifier", ""},
            {"claim_on_shared_url", "false"},
            {"allow_shared_cert", "false"},
            {"draft", "false"}
    };

    /**
     * A blank max_bytes means no limit in route(); continue defaults to "false".
     */
    private static final String[][] ROUTE_DEFAULTS = {
            {"target", "user_vfs"},
            {"path", "/"},
            {"collision", "unique"},
            {"continue", "false"},
            {"min_bytes", "0"},
            {"max_bytes", ""}
    };
}
