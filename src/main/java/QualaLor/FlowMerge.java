package QualaLor;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * Merges the item lists of completed branch forks.
 *
 * 'union' keeps de-duplicated items (keyed by url). A dropped duplicate's properties
 * are copied into the surviving item only for keys the survivor doesn't already have
 * (applies to union and intersection alike).
 *
 * 'intersection' keeps only items found in every branch list, using the same
 * de-duplicated/merged item.
 */
public class FlowMerge
{
    public static final String UNION = "union";
    public static final String INTERSECTION = "intersection";
    public static final String ALL = "all"; // keep every item from every list

    // Optional item-list implementation. When installed, it may take over copying and
    // merging; a null result falls back to the in-memory behavior here.
    public static interface Lists
    {
        public Vector copy(Vector items);

        public Vector merge(Vector lists, String mode);
    }

    /**
     * Static, so the installed implementation applies to every copy and merge in the process.
     */
    public static Lists lists = null;

    // Independent copy of a job's item list for a branch thread to own and mutate.
    // Composite list values are copied through the same graph copier; scalar values are
    // shared.
    public static Vector copyItems(Vector items)
    {
        Vector out = new Vector();
        if (items == null)
            return out;
        if (lists != null)
        {
            Vector c = lists.copy(items);
            if (c != null)
                return c;
        }
        // Keyed by identity, so a shared sub-object is copied once and stays shared in the copy,
        // and cycles end.
        IdentityHashMap seen = new IdentityHashMap();
        for (int x = 0; x < items.size(); x++)
            out.addElement(copyValue(items.elementAt(x), seen));
        return out;
    }

    static Object copyValue(Object o, IdentityHashMap seen)
    {
        if (o == null)
            return null;
        Object done = seen.get(o);
        if (done != null)
            return done;
        // Properties extends Hashtable, so it must be tested first to keep copies as Properties.
        if (o instanceof Properties)
        {
            Properties source = (Properties)o;
            Properties copy = new Properties();
            // Registered before recursing, so a self-reference resolves to this copy.
            seen.put(o, copy);
            for (Enumeration keys = source.keys(); keys.hasMoreElements();)
            {
                Object key = keys.nextElement();
                copy.put(key, copyValue(source.get(key), seen));
            }
            return copy;
        }
        if (o instanceof Hashtable)
        {
            Hashtable source = (Hashtable)o;
            Hashtable copy = new Hashtable();
            seen.put(o, copy);
            for (Enumeration keys = source.keys(); keys.hasMoreElements();)
            {
                Object key = keys.nextElement();
                Object val = copyValue(source.get(key), seen);
                if (val != null)
                    copy.put(key, val);
            }
            return copy;
        }
        if (o instanceof Vector)
        {
            Vector source = (Vector)o;
            Vector copy = new Vector();
            seen.put(o, copy);
            for (int x = 0; x < source.size(); x++)
                copy.addElement(copyValue(source.elementAt(x), seen));
            return copy;
        }
        // Strings, numbers and other values are shared, not copied.
        return o;
    }

    // lists: Vector of Vector (one per branch).
    public static Vector merge(Vector lists, String mode)
    {
        Vector out = new Vector();
        if (lists == null)
            return out;
        // A null mode means union. Modes are trimmed and case-insensitive, and any unknown mode
        // acts as union.
        mode = (mode == null ? UNION : mode.trim().toLowerCase());

        if (FlowMerge.lists != null)
        {
            Vector m = FlowMerge.lists.merge(lists, mode);
            if (m != null)
                return m;
        }

        // Concatenates the lists with duplicates kept and no item changed.
        if (mode.equals(ALL))
        {
            for (int x = 0; x < lists.size(); x++)
            {
                Vector list = (Vector)lists.elementAt(x);
                if (list != null)
                    out.addAll(list);
            }
            return out;
        }

        boolean intersection = mode.equals(INTERSECTION);
        HashMap kept = new HashMap(); // url -> the surviving item hashtable
        HashMap found_in = new HashMap(); // url -> number of lists it appeared in
        IdentityHashMap no_url = new IdentityHashMap(); // items without a url are left out of an intersection

        for (int x = 0; x < lists.size(); x++)
        {
            Vector list = (Vector)lists.elementAt(x);
            if (list == null)
                continue;
            HashSet in_this_list = new HashSet(); // count a url once per list even if duplicated within it
            for (int xx = 0; xx < list.size(); xx++)
            {
                Object o = list.elementAt(xx);
                String url = (o instanceof Properties ? ((Properties)o).getProperty("url") : null);

                // Items without a url are always kept, in place, for union. no_url marks them so
                // intersection drops them. A null element is also dropped there by the null check.
                if (url == null)
                {
                    if (o != null)
                        no_url.put(o, o);
                    out.addElement(o);
                    continue;
                }
                Properties item = (Properties)o;

                // The first item seen for a url survives in its first position. Later duplicates
                // are merged into that same object, so input items are changed in place.
                Properties first = (Properties)kept.get(url);
                if (first == null)
                {
                    kept.put(url, item);
                    out.addElement(item);
                }
                else if (first != item)
                {
                    // fill the blanks from the dropped duplicate
                    for (Enumeration keys = item.keys(); keys.hasMoreElements();)
                    {
                        Object key = keys.nextElement();
                        if (!first.containsKey(key))
                            first.put(key, item.get(key));
                    }
                }

                // Counts lists, not occurrences: a url twice in list 1 and once in list 2 gives 2.
                if (in_this_list.add(url))
                {
                    Integer n = (Integer)found_in.get(url);
                    found_in.put(url, (n == null ? 1 : n.intValue() + 1));
                }
            }
        }

        if (!intersection)
            return out;

        // Only non-null lists count: [A, null, B] needs 2. An empty list still counts, so it makes
        // the intersection empty.
        int needed = 0;
        for (int x = 0; x < lists.size(); x++)
            if (lists.elementAt(x) != null)
                needed++;
        Vector both = new Vector();
        // Walking 'out' keeps first-appearance order in the result.
        for (int x = 0; x < out.size(); x++)
        {
            Object o = out.elementAt(x);
            if (o == null || no_url.containsKey(o))
                continue;
            String url = ((Properties)o).getProperty("url");
            Integer n = (Integer)found_in.get(url);
            if (n != null && n.intValue() >= needed)
                both.addElement(o);
        }
        return both;
    }
}
