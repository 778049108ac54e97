package net.garnolia.client.dfs;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbException;
import net.garnolia.client.SmbPipeShare;
import net.garnolia.client.SmbSession;
import net.garnolia.client.SmbShare;
import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.util.SmbLog;

/**
 * Client-side DFS path resolution for SMB2/3 using {@code FSCTL_DFS_GET_REFERRALS}.
 * <p>
 * Asks the namespace server for a referral, picks the first storage target, strips the part
 * of the path the referral consumed and appends the unconsumed remainder to the target. The
 * result is a plain {@code \\host\share\rest} path.
 * <p>
 * A target outside the namespace server's organizational domain is refused (see
 * {@link SmbConfig#dfsAllowedTargets}). No referral at all resolves to {@code null}.
 * <p>
 * Referrals are cached for their TTL, capped by {@link SmbConfig#dfsCacheTtlMs()} (0 disables
 * the cache).
 *
 * @see DfsReferralResponse
 */
public final class DfsResolver {

    private static final SmbLog LOG = SmbLog.of(DfsResolver.class);

    /** Default time source. */
    private static final Clock SYSTEM_CLOCK = System::currentTimeMillis;

    /** Smallest output buffer the IOCTL offers the server. */
    private static final int MIN_OUTPUT = 4096;

    /** Largest output buffer the IOCTL offers the server, whatever the configured size. */
    private static final int MAX_OUTPUT = 64 * 1024;

    private final SmbConfig config;
    private final Clock clock;
    /** Consumed UNC prefix (case folded) to cache entry. Expired entries are removed on access. */
    private final Map<String, Entry> cache = new ConcurrentHashMap<>();

    public DfsResolver(SmbConfig config) {
        this(config, SYSTEM_CLOCK);
    }

    public DfsResolver(SmbConfig config, Clock clock) {
        if (config == null) {
            throw new IllegalArgumentException("null config");
        }
        if (clock == null) {
            throw new IllegalArgumentException("null clock");
        }
        this.config = config;
        this.clock = clock;
    }

    /**
     * Resolve {@code uncPath}: from the cache, or by asking the namespace server for a
     * referral over the session's IPC$.
     *
     * @param session active SMB session used to reach the namespace server's IPC$
     * @param uncPath UNC path to resolve
     * @return the path to open instead ({@code \\target\share\rest}), or {@code null} when DFS
     *         is disabled, the path is not DFS or no usable storage target was referred
     * @throws IOException the request failed, or the referred target was refused
     */
    public String resolve(SmbSession session, String uncPath) throws IOException {
        if (!config.dfsEnabled()) {
            return null;
        }
        // Normalizing first lets slash and backslash spellings of a path share one cache entry.
        String path = normalizeUnc(uncPath);
        if (path == null) {
            return null;
        }
        String cached = cachedTarget(path);
        if (cached != null) {
            LOG.trace("DFS cache hit: {0} -> {1}", path, cached);
            return cached;
        }
        DfsReferralResponse response = request(session, path);
        if (response == null) {
            return null;
        }
        DfsReferral target = response.firstStorageTarget();
        if (target == null) {
            LOG.debug("no DFS storage target for {0}: {1}", path, response);
            return null;
        }
        String address = cleanTarget(target.networkAddress());
        if (address == null) {
            return null;
        }
        // a referral must not redirect to an arbitrary host; refusals are raised, not cached
        String refused = targetRefusal(config, hostOf(path), hostOf(address));
        // The check runs before caching, so a refused target never enters the cache.
        if (refused != null) {
            LOG.warn("DFS referral of {0} to {1} refused: {2}", path, address, refused);
            throw new IOException("DFS referral of " + path + " to " + address + " refused: " + refused);
        }
        // cache the consumed prefix so later paths below it are served without a request
        String[] split = splitConsumed(path, response);
        String prefix = split[0];
        String remainder = split[1];
        cacheReferral(prefix, address, target.timeToLive());
        // The remainder is empty or starts with a separator. For example, \\ns\dfs\dir\f with
        // \\ns\dfs\dir consumed and target \\srv\sh gives \\srv\sh\f.
        String resolved = address + remainder;
        LOG.debug("DFS {0} -> {1} (consumed {2} bytes, ttl {3}s)",
                path, resolved, response.pathConsumed(), target.timeToLive());
        return resolved;
    }

    /**
     * Host part of a UNC string: everything between the leading separators and the next one,
     * lower-cased. Empty for null.
     */
    static String hostOf(String unc) {
        if (unc == null) {
            return "";
        }
        String u = unc.replace('/', '\\');
        while (u.startsWith("\\")) {
            u = u.substring(1);
        }
        int sep = u.indexOf('\\');
        // Locale.ROOT keeps case folding independent of the default locale.
        return (sep < 0 ? u : u.substring(0, sep)).toLowerCase(java.util.Locale.ROOT);
    }

    /** True for an IPv4 address or anything that looks like an IPv6 address. */
    static boolean isAddress(String host) {
        // Any name made only of digits and dots counts as an address, as does anything with a
        // colon or a leading bracket.
        return host.matches("[0-9.]+") || host.indexOf(':') >= 0 || host.startsWith("[");
    }

    /**
     * Organizational domain of a host: the last two labels, or the last three under a
     * two-letter top-level label with a short second-level one (such as {@code .co.uk}).
     * {@code null} for empty hosts, addresses and names without a dot.
     */
    static String orgDomain(String host) {
        if (host.isEmpty() || isAddress(host) || host.indexOf('.') < 0) {
            return null;
        }
        String[] l = host.split("\\.");
        // Example: fs.corp.co.uk has a two-letter last label and a second-level label of at most
        // three letters, so it gives corp.co.uk. fs.example.com gives example.com.
        int n = (l.length >= 3 && l[l.length - 1].length() == 2 && l[l.length - 2].length() <= 3) ? 3 : 2;
        // A trailing dot, as in "a.", splits into one label and yields null.
        if (l.length < n) {
            return null;
        }
        return String.join(".", Arrays.copyOfRange(l, l.length - n, l.length));
    }

    /**
     * Null when {@code target} may be followed, the reason otherwise. Followed are: any target
     * when {@code dfsAnyTarget()} is set, the namespace host itself, hosts matching the
     * allow-list, bare names without a dot, anything when the namespace host has no
     * organizational domain, and hosts in the namespace host's organizational domain.
     * Addresses and hosts of other domains are refused.
     */
    static String targetRefusal(SmbConfig config, String nsHost, String target) {
        if (config.dfsAnyTarget() || target.equals(nsHost)) {
            return null;
        }
        for (String a : config.dfsAllowedTargets()) {
            String d = a.startsWith(".") ? a.substring(1) : a;
            // Matching on "." plus the domain keeps a name that merely ends in the same letters
            // from matching. The entry may be written with or without a leading dot.
            if (target.equals(d) || target.endsWith("." + d)) {
                return null;
            }
        }
        // Single-label names without a dot are followed before any domain comparison.
        if (!isAddress(target) && target.indexOf('.') < 0) {
            return null;
        }
        String nd = orgDomain(nsHost);
        // A namespace host given as an address or bare name has no domain to compare against, so
        // every target passes.
        if (nd == null) {
            return null;
        }
        if (isAddress(target)) {
            return "an address, not a host of " + nd + " (SmbConfig.dfsAllowedTargets)";
        }
        String td = orgDomain(target);
        if (nd.equals(td)) {
            return null;
        }
        return "a host outside " + nd + ", the namespace server's domain (SmbConfig.dfsAllowedTargets)";
    }

    /**
     * File name sent in the referral request: the normalized path with a single leading
     * separator.
     *
     * @return null when {@code unc} is not a UNC path
     */
    public static String requestFileName(String unc) {
        String path = normalizeUnc(unc);
        // Dropping one character leaves a single leading separator: \\ns\dfs becomes \ns\dfs.
        return path == null ? null : path.substring(1);
    }

    /**
     * Split a path into the prefix the referral consumed and the remainder. The remainder is
     * empty or starts with a separator.
     *
     * @throws IllegalArgumentException when {@code uncPath} is not a UNC path
     */
    public static String[] splitConsumed(String uncPath, DfsReferralResponse response) {
        String path = normalizeUnc(uncPath);
        if (path == null) {
            throw new IllegalArgumentException("not a UNC path: " + uncPath);
        }
        int shareSep = path.indexOf('\\', 2);               // \\<namespace> then the share
        int consumed = response.pathConsumedChars();
        if (consumed > 0) {
            // pathConsumedChars counts from the single-separator request name. Adding one aligns
            // it with the two-separator path. For example, 11 consumed of \ns\dfs\dir becomes 12
            // in \\ns\dfs\dir.
            consumed++;                                     // the path here has two leading separators
        }
        if (consumed > path.length()) {
            consumed = path.length();
        }
        if (consumed <= 0) {
            // nothing consumed: fall back to the first target's DFS path, else the whole path
            DfsReferral first = response.firstStorageTarget();
            String dfsPath = first == null ? null : normalizeUnc(first.dfsPath());
            consumed = (dfsPath != null && !dfsPath.isEmpty() && dfsPath.length() <= path.length())
                ? dfsPath.length() : path.length();
        }
        // a cut inside a name moves back to the previous separator past the share, else takes the whole path
        if (consumed < path.length() && path.charAt(consumed) != '\\') {
            int back = path.lastIndexOf('\\', consumed);
            consumed = back > shareSep ? back : path.length();
        }
        String prefix = path.substring(0, consumed);
        // the prefix carries no trailing separator
        while (prefix.length() > 2 && prefix.charAt(prefix.length() - 1) == '\\') {
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        return new String[] {prefix, path.substring(prefix.length())};
    }

    /**
     * Storage target for {@code uncPath} from the referral cache, without touching the
     * network: the longest cached, unexpired prefix below the share level wins.
     *
     * @return the path to open instead, or {@code null} when nothing is cached for this path
     */
    public String cachedTarget(String uncPath) {
        String path = normalizeUnc(uncPath);
        if (path == null) {
            return null;
        }
        int shareSep = path.indexOf('\\', 2);
        if (shareSep < 0) {
            return null;
        }
        // longest prefix first, never shorter than \\host\share
        String key = path;
        for (;;) {
            Entry e = cache.get(key.toLowerCase(java.util.Locale.ROOT));
            if (e != null) {
                // An entry is expired from the moment the clock reaches expiresAt.
                if (e.expiresAt > clock.millis()) {
                    // The key is looked up case-folded, but the remainder is taken from the
                    // caller's path and keeps its case.
                    return e.target + path.substring(key.length());
                }
                // The two-argument remove drops only this expired entry, so a fresh entry put
                // meanwhile by another thread survives.
                cache.remove(key.toLowerCase(java.util.Locale.ROOT), e);
            }
            int cut = key.lastIndexOf('\\');
            // Once the cut reaches the separator after the host, \\host\share has already been
            // tried, so the search stops there.
            if (cut <= shareSep) {
                return null;
            }
            key = key.substring(0, cut);
        }
    }

    /** Cache a referral of {@code consumedPrefix} to {@code target}; nothing when the TTL is 0. */
    public void cacheReferral(String consumedPrefix, String target, int ttlSeconds) {
        String key = normalizeUnc(consumedPrefix);
        String value = cleanTarget(target);
        if (key == null || value == null) {
            return;
        }
        long ttl = ttlMillis(ttlSeconds);
        if (ttl <= 0L) {
            return;
        }
        cache.put(key.toLowerCase(Locale.ROOT), new Entry(value, clock.millis() + ttl));
    }

    public void clear() {
        cache.clear();
    }

    public int cacheSize() {
        return cache.size();
    }

    /** Sends the referral request over IPC$; null when the path is not DFS or the reply is too short. */
    private DfsReferralResponse request(SmbSession session, String path) throws IOException {
        byte[] input = DfsReferralResponse.encodeRequest(requestFileName(path));
        byte[] output;
        try (SmbPipeShare ipc = session.connectIpc()) {
            // FSCTL_DFS_GET_REFERRALS
            output = ipc.ioctl(0x00060194, SmbShare.NO_FILE_ID, input, maxOutput(), true);
        } catch (SmbException e) {
            // Only these statuses mean "not DFS"; every other SmbException propagates.
            if (isNotDfs(e.status())) {
                LOG.trace("{0} is not a DFS path: {1}", path, NtStatus.name(e.status()));
                return null;
            }
            throw e;
        }
        // A reply shorter than 8 bytes resolves to null instead of being decoded.
        if (output != null && output.length >= 8) {
            return DfsReferralResponse.decode(output);
        }
        return null;
    }

    private int maxOutput() {
        // This clamps the configured size to 4096..65536: 1 MiB offers 65536, and 1024 offers
        // 4096.
        return Math.max(MIN_OUTPUT, Math.min(config.transactBufferSize(), MAX_OUTPUT));
    }

    /** Statuses that mean the path is not served by DFS. */
    private static boolean isNotDfs(int status) {
        switch (status) {
            case 0xC000000E:    // STATUS_NO_SUCH_DEVICE
            case 0xC000000F:    // STATUS_NO_SUCH_FILE
            case 0xC0000010:    // STATUS_INVALID_DEVICE_REQUEST
            case 0xC0000034:    // STATUS_OBJECT_NAME_NOT_FOUND
            case 0xC000003A:    // STATUS_OBJECT_PATH_NOT_FOUND
            case 0xC00000BB:    // STATUS_NOT_SUPPORTED
            case 0xC0000225:    // STATUS_NOT_FOUND
                return true;
            default:
                return false;
        }
    }

    /** The referral's TTL capped by the configured one; the configured one when the referral has none. */
    private long ttlMillis(int ttlSeconds) {
        long configured = config.dfsCacheTtlMs();
        if (configured <= 0L) {
            return 0L;
        }
        // A TTL of zero or below from the server falls back to the configured limit rather than
        // disabling caching.
        if (ttlSeconds <= 0) {
            return configured;
        }
        // Multiplying by 1000L keeps the product in long, so large TTLs do not overflow int.
        // Example: configured 300000 ms and a TTL of 60 s give 60000 ms.
        return Math.min(configured, ttlSeconds * 1000L);
    }

    private static String cleanTarget(String target) {
        if (target == null) {
            return null;
        }
        String t = normalizeUnc(target);
        return t != null && t.length() > 2 ? t : null;
    }

    /**
     * Backslashes for slashes, exactly two leading separators, no repeated or trailing ones.
     *
     * @return null for null or a path with nothing after the separators
     */
    public static String normalizeUnc(String unc) {
        if (unc == null) {
            return null;
        }
        String s = unc.replace('/', '\\');
        // All leading separators are stripped, then exactly two are added back.
        int i = 0;
        while (i < s.length() && s.charAt(i) == '\\') {
            i++;
        }
        s = s.substring(i);
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append("\\\\");
        boolean prevSep = false;
        for (int j = 0; j < s.length(); j++) {
            char c = s.charAt(j);
            if (c == '\\') {
                if (prevSep) {
                    continue;
                }
                prevSep = true;
            } else {
                prevSep = false;
            }
            sb.append(c);
        }
        while (sb.length() > 2 && sb.charAt(sb.length() - 1) == '\\') {
            sb.setLength(sb.length() - 1);
        }
        // An input of only separators, such as "///", yields null.
        return sb.length() > 2 ? sb.toString() : null;
    }

    /** Time source in milliseconds, swappable for tests. */
    public interface Clock {
        long millis();
    }

    private static final class Entry {
        final String target;
        final long expiresAt;

        Entry(String target, long expiresAt) {
            this.target = target;
            this.expiresAt = expiresAt;
        }
    }
}
