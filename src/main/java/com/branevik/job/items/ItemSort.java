package com.branevik.job.items;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * External merge sort for item lists that might not fit in RAM.
 * 
 * Phase 1 sorts runs that fit in an in-memory budget and writes each one
 * to its own disk list. Phase 2 merges up to FAN_IN runs at a time with a
 * priority queue, repeating until one run is left.
 */
final class ItemSort {
    /** Maximum runs merged in one pass (one open record per run). */
    static final int FAN_IN = 64;

    /** Bytes assumed per item when sizing a run. */
    static final long RUN_BYTES = 6L * 1024L;

    /** A run holds at most this fraction of the memory budget. */
    static final long RUN_FRACTION = 4L;

    /** Sort an item list with c. Returns a new sorted disk list. */
    static ItemList sort(ItemList list, Comparator c) {
        // A run's items are all held in memory at once, so runSize() bounds the heap used by phase
        // 1.
        int n=list.dsize;
        int run=runSize();
        ArrayList runs=new ArrayList();
        // phase 1 sort fixed size runs small enough for the budget
        for(int x=0; x<n; x+=run) {
            int len=Math.min(run, n-x);
            Object[] r=new Object[len];
            for(int xx=0; xx<len; xx++) r[xx]=list.diskGet(x+xx);
            // Arrays.sort on objects is stable, so equal items keep their input order inside a
            // run.
            Arrays.sort(r, c);
            ItemList sorted=list.newDisk();
            for(int xx=0; xx<len; xx++) sorted.diskAdd(r[xx]);
            runs.add(sorted);
        }
        // Empty input makes no runs; the caller still gets a new, empty disk list.
        if(runs.size()==0)
            return list.newDisk();
        // phase 2 merge the runs FAN_IN at a time
        while(runs.size()>1) {
            ArrayList next=new ArrayList();
            // Each pass cuts the run count by up to FAN_IN, e.g. 130 runs become 3 (64, 64, 2) and
            // then 1.
            for(int x=0; x<runs.size(); x+=FAN_IN) {
                int end=Math.min(runs.size(), x+FAN_IN);
                next.add(merge(list, runs.subList(x, end), c));
            }
            // Inputs are released only after every group of this pass has been merged, because
            // merge() reads from them.
            for(int x=0; x<runs.size(); x++)
                ((ItemList)runs.get(x)).release();
            runs=next;
        }
        return (ItemList)runs.get(0);
    }

    /** Items per run, sized from the memory budget. */
    static int runSize() {
        long budget=ItemBudget.limit();
        long n=budget/RUN_FRACTION/RUN_BYTES;
        // Clamped to 8192..500000 items, e.g. a 1 GiB budget gives 1073741824/4/6144 = 43690
        // items.
        return (int)Math.max(8192L, Math.min(500000L, n));
    }

    /** One input of a merge with one item of prefetch. */
    static final class Cursor {
        ItemList run;
        int no;
        int pos=0;
        Object head;
    }

    /** Merge the given sorted runs into one new disk list owned by owner. */
    static ItemList merge(ItemList owner, List runs, Comparator c) {
        ItemList out=owner.newDisk();
        // A leftover group of one run is copied rather than returned, since the caller releases
        // every input run after the pass.
        if(runs.size()==1) {
            ItemList only=(ItemList)runs.get(0);
            for(int x=0; x<only.dsize; x++)
                out.diskAdd(only.diskGet(x));
            return out;
        }
        // queue ordered by the head item of each run
        PriorityQueue heap=new PriorityQueue(runs.size(), new Comparator() {
            public int compare(Object o1, Object o2) {
                Cursor ca=(Cursor)o1;
                Cursor cb=(Cursor)o2;
                int cmp=c.compare(ca.head, cb.head);
                if(cmp!=0)
                    return cmp;
                return ca.no-cb.no; // ties keep run order, so the merge is stable
            }
        });
        for(int x=0; x<runs.size(); x++) {
            Cursor cur=new Cursor();
            cur.run=(ItemList)runs.get(x);
            cur.no=x;
            // Empty runs never enter the queue, so every queued cursor has a valid head.
            if(cur.run.dsize>0) {
                cur.head=cur.run.diskGet(0);
                heap.add(cur);
            }
        }
        while(!heap.isEmpty()) {
            // The cursor is out of the queue before its head changes, so the queue order is never
            // broken by a changed head.
            Cursor cur=(Cursor)heap.poll();
            out.diskAdd(cur.head);
            cur.pos++;
            if(cur.pos<cur.run.dsize) {
                cur.head=cur.run.diskGet(cur.pos);
                heap.add(cur);
            }
        }
        return out;
    }
}
