package com.branevik.job.svc;

import com.branevik.job.link.CallException;
import com.branevik.job.link.Values;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Moves item lists that are too big for one Link message.
 *
 * <p>A list whose encoded size is at most {@link #PAGE_BYTES} goes in its
 * one field as before. A bigger list is cut into pages that are held here
 * under a random reference; the reference rides in the field's place and
 * the other side fetches or puts the pages one call at a time.
 */
public final class ItemPages {

    /** The most encoded bytes one page may hold. */
    public static final long PAGE_BYTES = 700 * 1024L;

    /** The most encoded bytes one whole list may hold. */
    public static final long MAX_BYTES = 100 * 1024 * 1024L;

    /** How long held pages are kept since they were last touched. */
    static final long KEEP_MS = 10 * 60 * 1000;

    /** The most pages one put transfer may announce. */
    static final int MAX_PAGES = 294;

    /** The most transfers held at one time. */
    static final int MAX_HELD = 2000;

    private ItemPages() {}

    static final SecureRandom RANDOM = new SecureRandom();

    /** The pages of one transfer and when it was last touched. */
    static final class Held {
        /**
         * Filled whole before the ref is published by answer; for put it is pre-sized with null
         * slots, and a null slot means that page has not arrived.
         */
        final List<List> pages = new ArrayList<>();
        long at = System.currentTimeMillis();
        /**
         * -1 until the first put, which fixes the page count that every later put of the same ref
         * must repeat.
         */
        int expected = -1;
    }

    /** Ref to the pages held for it. */
    static final ConcurrentHashMap<String, Held> held = new ConcurrentHashMap<>();

    /**
     * Cuts {@code items} into pages. Empty in, one empty page out.
     *
     * @throws IOException naming the combined size when the whole list is over
     *         {@link #MAX_BYTES}.
     */
    public static List<List> split(final List items) throws IOException {
        final List<List> pages = new ArrayList<>();
        List page = new ArrayList();
        long page_bytes = 0, total = 0;
        for (final Object item : items) {
            // Each item is measured alone, so a page's size is the sum of its items' encodings,
            // not the encoded size of the page list itself.
            final long n = Values.encode(Svc.plain(item)).length;
            total += n;
            // Checked before the item is paged, so the throw comes as soon as the running total
            // passes MAX_BYTES, without encoding the rest.
            if (total > MAX_BYTES) {
                throw new IOException("the items are over " + (MAX_BYTES / (1024 * 1024))
                        + " MB (" + items.size() + " items), more than a Link task may pass");
            }
            // The non-empty test lets an item bigger than PAGE_BYTES sit alone on its own page
            // instead of leaving an empty page behind. Items of 400 KB, 400 KB and 900 KB give
            // three pages: [400], [400], [900].
            if (page_bytes + n > PAGE_BYTES && !page.isEmpty()) {
                pages.add(page);
                page = new ArrayList();
                page_bytes = 0;
            }
            page.add(item);
            page_bytes += n;
        }
        // Empty input still yields one page, so a transfer always has at least page 0.
        if (!page.isEmpty() || pages.isEmpty()) pages.add(page);
        return pages;
    }

    /** True when {@code items} is null or encodes to at most {@link #PAGE_BYTES}. */
    public static boolean fits(final Object items) throws IOException {
        return items == null || Values.encode(Svc.plain(items)).length <= PAGE_BYTES;
    }

    /** A random reference of 96 bits, hex encoded after "ip-". */
    static String ref() {
        // 12 bytes give 24 hex digits, so a ref is 27 characters including "ip-".
        final byte[] b = new byte[12];
        RANDOM.nextBytes(b);
        final StringBuilder s = new StringBuilder("ip-");
        for (final byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** Drops transfers not touched within {@link #KEEP_MS}. */
    static void purge() {
        final long now = System.currentTimeMillis();
        // "at" is reset by page and put, so a transfer still being read or written survives as
        // long as each call comes within KEEP_MS of the last.
        held.entrySet().removeIf(e -> now - e.getValue().at > KEEP_MS);
    }

    /**
     * A run's answer. When its {@code newItems} list does not fit one field,
     * the list is held here as pages and a copy of the answer carries the
     * ref, the page count and the item count in its place.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Object answer(final Object info) throws Exception {
        if (!(info instanceof Map)) return info;
        final Object ni = ((Map) info).get("newItems");
        try {
            // fits measures the whole answer, not only newItems, so large other fields can send a
            // small list through pages too. An answer that cannot be encoded is returned
            // unchanged.
            if (!(ni instanceof List) || fits(info)) return info;
        } catch (final IOException not_encodable) {
            return info;
        }
        List<List> pages;
        try {
            pages = split((List) ni);
        } catch (final IOException too_much) {
            throw new CallException("too_large", "The linked job's " + too_much.getMessage());
        }
        // Purging first keeps expired transfers from counting against MAX_HELD.
        purge();
        if (held.size() >= MAX_HELD) throw new CallException("busy",
                "too many item transfers are held (" + MAX_HELD + "); try again later");
        final Held h = new Held();
        h.pages.addAll(pages);
        final String ref = ref();
        held.put(ref, h);
        // A copy, so the caller's info keeps its newItems. A Properties answer stays a Properties.
        final Map copy = info instanceof Properties ? (Map) ((Properties) info).clone()
                : new LinkedHashMap((Map) info);
        copy.remove("newItems");
        copy.put("newItems_ref", ref);
        // Counts go as strings, the form receive reads back with Integer.parseInt.
        copy.put("newItems_pages", "" + pages.size());
        copy.put("newItems_count", "" + ((List) ni).size());
        return copy;
    }

    /** Hands out one held page. Unknown is "gone" - ten minutes ran out, or
     *  it was never held. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Object page(final String ref, final int n) throws CallException {
        final Held h = held.get(ref);
        // An out-of-range page number is reported as gone as well.
        if (h == null || n < 0 || n >= h.pages.size()) throw new CallException("gone",
                "the linked job's items " + ref + " page " + n + " are not here (gone after "
                + (KEEP_MS / 60000) + " minutes, or never)");
        // Refreshed so a transfer fetched slowly is not purged between pages.
        h.at = System.currentTimeMillis();
        // Kept until the last page has been handed out.
        final List p = h.pages.get(n);
        // Removal on the last page means pages must be fetched in ascending order, as receive
        // does. Fetching the last page first would make the earlier ones gone.
        if (n == h.pages.size() - 1) held.remove(ref);
        return Values.of("items", Svc.plain(p), "page", n, "pages", h.pages.size());
    }

    /** Takes one page of a transfer as it arrives. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void put(final String ref, final int n, final int pages, final List items) throws CallException {
        // MAX_PAGES bounds how many null slots one put can make the server allocate.
        if (pages <= 0 || pages > MAX_PAGES || n < 0 || n >= pages)
            throw new CallException("bad_page", "page " + n + " of " + pages);
        purge();
        // A page for a ref already held is accepted even at the cap. Only a new ref is refused.
        if (!held.containsKey(ref) && held.size() >= MAX_HELD)
            throw new CallException("busy", "too many item transfers are held (" + MAX_HELD + "); try again later");
        // computeIfAbsent gives concurrent puts of one ref the same Held. The lock below guards
        // its list and expected count.
        final Held h = held.computeIfAbsent(ref, k -> new Held());
        synchronized (h) {
            if (h.expected < 0) {
                h.expected = pages;
                for (int x = 0; x < pages; x++) h.pages.add(null);
            }
            if (h.expected != pages) throw new CallException("bad_page",
                    "page " + n + " of " + pages + ", not of " + h.expected);
            // A resent page overwrites the earlier one. A null list is stored as empty so take
            // does not report that page as missing.
            h.pages.set(n, items == null ? new ArrayList() : items);
            h.at = System.currentTimeMillis();
        }
    }

    /**
     * Removes a put transfer and returns all its items, in page order,
     * decoded to the legacy shapes.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Vector take(final String ref) throws CallException {
        // Removed before it is checked, so an incomplete transfer is dropped even when take then
        // fails.
        final Held h = held.remove(ref);
        if (h == null) throw new CallException("gone", "the items " + ref + " the run sent are not here");
        final Vector all = new Vector();
        for (int x = 0; x < h.pages.size(); x++) {
            final List p = h.pages.get(x);
            if (p == null) throw new CallException("gone", "page " + x + " of the items " + ref + " did not come");
            final Object v = Values.legacy(p);
            // A page that does not decode to a list adds nothing.
            if (v instanceof List) all.addAll((List) v);
        }
        return all;
    }

    /**
     * Sends the list under {@code key} as pages over {@code jobs.event_put}
     * when it does not fit one field, and returns a copy of {@code args} with
     * an empty list there and the ref under {@code key + "_ref"}. Otherwise
     * returns {@code args} as is.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Map send(final Map args, final String key) throws Exception {
        final Object items = args.get(key);
        // Unlike answer, only the list itself is measured here.
        if (!(items instanceof List) || fits(items)) return args;
        final List[] p = split((List) items).toArray(new List[0]);
        final String ref = ref();
        // Pages go one call each, in order. An exception from any call propagates and the copy
        // with the ref is never returned.
        for (int x = 0; x < p.length; x++) {
            Svc.call("jobs", "event_put", Values.of("ref", ref, "page", x,
                    "pages", p.length, "items", Svc.plain(p[x])), true, 300000L);
        }
        final LinkedHashMap copy = new LinkedHashMap(args);
        // An empty list keeps the key present with a list value.
        copy.put(key, new ArrayList());
        copy.put(key + "_ref", ref);
        return copy;
    }

    /**
     * The other half of {@link #answer}: when the answer carries a ref, its
     * pages are fetched over {@code jobs.event_items} and put back as
     * {@code newItems}. An answer without a ref is returned as is.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Properties receive(final Properties info) {
        if (info == null) return null;
        final String ref = info.getProperty("newItems_ref", "");
        // No ref means the list came inline.
        if (ref.equals("")) return info;
        // A missing count means zero pages and an empty newItems. A non-numeric count throws
        // NumberFormatException.
        final int pages = Integer.parseInt(info.getProperty("newItems_pages", "0"));
        final Vector all = new Vector();
        for (int x = 0; x < pages; x++) {
            final Object v = Svc.call("jobs", "event_items", Values.of("ref", ref, "page", x), false, 300000L);
            // A page answer that is not a map, or whose items are not a list, adds nothing.
            final Object items = v instanceof Map ? Values.legacy(((Map) v).get("items")) : null;
            if (items instanceof List) all.addAll((List) items);
        }
        // Unlike answer, this changes and returns the given info itself.
        info.remove("newItems_ref");
        info.remove("newItems_pages");
        info.remove("newItems_count");
        info.put("newItems", all);
        return info;
    }
}
