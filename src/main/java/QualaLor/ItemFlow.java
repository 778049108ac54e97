/*
 * Supplies FlowMerge with a copy and merge that can handle item lists stored on disk. copy hands
 * back a copy only for item lists held on disk. merge takes over only when some list is on disk or
 * the combined size exceeds the space's spill size. In every other case both return null, so
 * FlowMerge runs its in-memory code. The merge keeps FlowMerge's rules (url de-duplication,
 * blank-filling from dropped duplicates and the every-list test for intersection), but tracks
 * survivors by their position in the output list.
 */
package QualaLor;

import com.branevik.job.items.ItemKeyTable;
import com.branevik.job.items.ItemList;
import com.branevik.job.items.ItemListException;
import com.branevik.job.items.ItemSpace;

import java.io.IOException;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Item-list implementation for flow copies and merges: lists stay on the heap while
 * they fit under the spill line, and are handled as spillable item lists otherwise.
 */
public class ItemFlow implements FlowMerge.Lists
{
    public Vector copy(Vector items)
    {
        // In-memory lists and plain Vectors return null, so copyItems falls back to its own deep
        // copy; an I/O failure is rethrown as an unchecked exception with its cause kept.
        if (items instanceof ItemList && ((ItemList)items).onDisk())
            try
            {
                return (((ItemList)items).copy());
            }
            catch (IOException e)
            {
                throw new ItemListException("Copying the job's item list failed: " + e.getMessage(), e);
            }
        return (null);
    }

    // Merges into a new item list of the same space; returns null to use the in-memory merge.
    public Vector merge(Vector lists, String mode)
    {
        ItemSpace space = null;
        boolean on_disk = false;
        long total = 0;
        // total counts the items in all lists; space comes from the last list that is an ItemList
        // with a space, and any on-disk list forces this path.
        for (int x = 0; x < lists.size(); x++)
        {
            Object o = lists.elementAt(x);
            if (o instanceof Vector)
            {
                total += ((Vector)o).size();
                if (o instanceof ItemList && ((ItemList)o).space() != null)
                {
                    space = ((ItemList)o).space();
                    if (((ItemList)o).onDisk())
                        on_disk = true;
                }
            }
        }
        if (space == null || space.spill <= 0)
            return (null);
        // Example: with a spill of 1000, in-memory lists of 400 and 500 give a total of 900 and
        // fall back; lists of 600 and 500 give 1100 and are merged here.
        if (on_disk == false && total <= space.spill)
            return (null); // small in-memory lists use the default path

        ItemList out = ItemList.of(space);
        if (mode.equals(FlowMerge.ALL))
        {
            for (int x = 0; x < lists.size(); x++)
                if (lists.elementAt(x) instanceof Vector)
                    out.addAll((Vector)lists.elementAt(x));
            return (out);
        }

        boolean intersection = mode.equals(FlowMerge.INTERSECTION);
        // kept maps each url to the index of its surviving item in out, with -1 meaning not yet
        // seen; capacity hints are capped so the cast to int cannot overflow for very large
        // totals.
        ItemKeyTable kept = new ItemKeyTable((int)Math.min(0x1FFFFFFFL, total));
        ItemKeyTable found_in = (intersection ? new ItemKeyTable((int)Math.min(0x1FFFFFFFL, total)) : null);
        BitSet no_url = new BitSet(); // index in 'out' of items that cannot be keyed
        int needed = 0;
        for (int x = 0; x < lists.size(); x++)
        {
            if (lists.elementAt(x) instanceof Vector == false)
                continue;
            // needed counts only the list entries that are Vectors, matching the lists actually
            // scanned.
            needed++;
            Vector list = (Vector)lists.elementAt(x);
            ItemKeyTable in_this_list = (intersection ? new ItemKeyTable(Math.max(16, list.size())) : null);
            int n = list.size();
            for (int xx = 0; xx < n; xx++)
            {
                Object o = list.elementAt(xx);
                String url = (o instanceof Properties ? ((Properties)o).getProperty("url") : null);
                if (url == null)
                {
                    if (o != null)
                        no_url.set(out.size());
                    out.addElement(o);
                    continue;
                }
                long at = kept.get(url, -1L);
                if (at < 0)
                {
                    kept.put(url, out.size());
                    out.addElement(o);
                }
                else
                {
                    // fill the blanks of the surviving item from the dropped duplicate
                    Properties first = (Properties)out.elementAt((int)at);
                    if (first != o)
                    {
                        Properties item = (Properties)o;
                        for (Enumeration keys = item.keys(); keys.hasMoreElements();)
                        {
                            Object key = keys.nextElement();
                            if (!first.containsKey(key))
                                first.put(key, item.get(key));
                        }
                    }
                }
                // found_in rises only when the per-list table takes the url for the first time, so
                // a url repeated within one list counts once.
                if (intersection && in_this_list.putIfAbsent(url, 1L))
                    found_in.put(url, found_in.get(url, 0L) + 1);
            }
        }
        if (!intersection)
            return (out);

        ItemList both = ItemList.of(space);
        for (int x = 0; x < out.size(); x++)
        {
            Object o = out.elementAt(x);
            if (o == null || no_url.get(x))
                continue;
            String url = ((Properties)o).getProperty("url");
            // Example: across three lists, a url present in two has a count of 2, below needed =
            // 3, and is dropped.
            if (found_in.get(url, 0L) >= needed)
                both.addElement(o);
        }
        // The intermediate union is released once the intersection has been copied out, since only
        // both is returned.
        out.release();
        return (both);
    }
}
