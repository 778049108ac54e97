package com.branevik.job.items;

import com.branevik.client.Common;
import com.branevik.client.StreamedList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * A {@link Vector} whose elements can live on disk. It behaves like a plain Vector (the
 * operations are synchronized on this instance, the {@link ItemList.Itr} iterator honours
 * {@code modCount}), but once it grows past the {@link ItemSpace} spill mark its items are
 * moved into {@link ItemBlock} blocks, keeping the heap bounded for very large lists. A list
 * with no {@code ItemSpace} never spills.
 * <p>
 * A disk-backed list is an ordered run of {@link Piece}s over blocks plus the open
 * {@code tail}. Blocks can be shared between lists; a block carries its owner, and a block
 * that is not owned by this list or is marked shared is copied before it is changed.
 * {@link #writeReplace()} serializes a disk-backed list as a plain Vector of all the items.
 */
public class ItemList extends Vector implements StreamedList {
	static final long serialVersionUID = 1L;
	/**
	 * BLOCK must be at least 1, because toDisk() steps through the items BLOCK at a time.
	 */
	static final int BLOCK = Integer.parseInt(System.getProperty("crushmft.qualalor.item_block", "512"));

	static final class Piece {
		ItemBlock b;
		int from;
		int n;

		Piece(ItemBlock b, int from, int n) {
			this.b = b;
			this.from = from;
			this.n = n;
		}
	}

	transient ItemSpace space;
	transient boolean disk = false;
	transient ArrayList pieces = null;
	transient int[] starts = null;
	transient boolean starts_ok = false;
	transient int hint = 0;
	transient Object[] tail = null;
	transient int tail_n = 0;
	transient int dsize = 0;

	// Saved form (see checkpoint()/load()). list_id 0 = never saved.
	transient long list_id = 0;
	transient int ck_mod = Integer.MIN_VALUE;
	transient long ck_written = -1;
	transient Properties ck_ref = null;
	transient long ck_version = 0;
	transient ArrayList ck_pieces = null;

	public ItemList() {
	}

	ItemList(ItemSpace space) {
		this.space = space;
	}

	public static ItemList of(ItemSpace space) {
		return new ItemList(space);
	}

	/**
	 * A list on {@code space} duplicating {@code v}, built while {@code v} is locked. When
	 * {@code drain} is set and {@code v} is not an ItemList, {@code v} is emptied once all of
	 * its elements have been copied.
	 */
	public static ItemList adopt(ItemSpace space, Vector v, boolean drain) {
		// A list already on this space is returned itself, not copied, and is never drained.
		if (v instanceof ItemList && ((ItemList) v).space == space) {
			return (ItemList) v;
		}
		ItemList l = new ItemList(space);
		if (v == null) {
			return l;
		}
		if (v instanceof ItemList && ((ItemList) v).disk && ((ItemList) v).space != null && space != null && ((ItemList) v).space == space) {
			l.addAll(v);
			return l;
		}
		synchronized (v) {
			int n = v.size();
			for (int x = 0; x < n; x += 4096) {
				int to = Math.min(n, x + 4096);
				for (int xx = x; xx < to; xx++) {
					l.addElement(v.elementAt(xx));
				}
			}
			// An ItemList source is never drained.
			if (drain && !(v instanceof ItemList)) {
				v.removeAllElements();
			}
		}
		return l;
	}

	public static ItemList adopt(ItemSpace space, Vector v) {
		return adopt(space, v, false);
	}

	public boolean onDisk() {
		return disk;
	}

	public ItemSpace space() {
		return space;
	}

	// Adds may have grown a plain vector past the spill mark: move it to disk.
	void spillCheck() {
		// A list with no space, a spill mark of 0 or less, or a closed space stays in memory.
		if (!disk && space != null && space.spill > 0 && elementCount > space.spill && !space.closed) {
			toDisk();
		}
	}

	synchronized void toDisk() {
		if (disk) {
			return;
		}
		Object[] all = super.toArray();
		super.removeAllElements();
		pieces = new ArrayList<Piece>((all.length / BLOCK) + 4);
		tail = new Object[BLOCK];
		tail_n = 0;
		dsize = 0;
		disk = true;
		space.register(this);
		int x = 0;
		// Only whole BLOCK runs become blocks, and the remainder of fewer than BLOCK items stays
		// in the open tail. Example: with BLOCK 512, 1300 items give two blocks of 512 and a tail
		// of 276.
		for (x = 0; all.length - x >= BLOCK; x += BLOCK) {
			Object[] a = new Object[BLOCK];
			System.arraycopy(all, x, a, 0, BLOCK);
			ItemBlock b = new ItemBlock(space, a, BLOCK);
			b.owner = this;
			pieces.add(new Piece(b, 0, BLOCK));
			ItemBudget.loaded(b);
		}
		while (x < all.length) {
			tail[tail_n++] = all[x++];
		}
		dsize = all.length;
		starts_ok = false;
	}

	// An empty disk-backed list on the same space (filters, sorts, slices build into this).
	ItemList newDisk() {
		ItemList l = new ItemList(space);
		l.pieces = new ArrayList<Piece>();
		l.tail = new Object[BLOCK];
		l.disk = true;
		space.register(l);
		return l;
	}

	// Close the open tail into a sealed block piece.
	void closeTail() {
		if (tail_n == 0) {
			return;
		}
		// A full tail array is handed to the block without copying. A fresh tail is allocated
		// below, so the block's array is never written through the tail again.
		Object[] a = (tail_n == BLOCK) ? tail : Arrays.copyOf(tail, tail_n);
		ItemBlock b = new ItemBlock(space, a, tail_n);
		b.owner = this;
		pieces.add(new Piece(b, 0, tail_n));
		tail = new Object[BLOCK];
		tail_n = 0;
		starts_ok = false;
		ItemBudget.loaded(b);
	}

	// Piece start offsets for locate(): starts[i] is the first index of piece i.
	void ensureStarts() {
		if (starts_ok) {
			return;
		}
		int n = pieces.size();
		// The array gets 16 spare slots so later pieces can reuse it.
		if (starts == null || starts.length < n + 1) {
			starts = new int[n + 16];
		}
		int s = 0;
		for (int x = 0; x < n; x++) {
			starts[x] = s;
			s += ((Piece) pieces.get(x)).n;
		}
		starts[n] = s;
		starts_ok = true;
	}

	// Size of the sealed area - everything but the open tail.
	int piecesSize() {
		return dsize - tail_n;
	}

	// The piece holding index i inside the sealed area; off[0] = index within the piece.
	int locate(int i, int[] off) {
		// Precondition: pieces is non-empty and 0 <= i < piecesSize(). The first and last pieces
		// are answered without building starts.
		int n = pieces.size();
		Piece first = (Piece) pieces.get(0);
		if (i < first.n) {
			off[0] = i;
			return 0;
		}
		Piece last = (Piece) pieces.get(n - 1);
		int ps = piecesSize();
		if (i >= ps - last.n) {
			off[0] = i - (ps - last.n);
			return n - 1;
		}
		ensureStarts();
		// hint < n guarantees starts[hint + 1] is valid, since ensureStarts() fills n + 1 entries.
		if (hint < n && starts[hint] <= i && i < starts[hint + 1]) {
			off[0] = i - starts[hint];
			return hint;
		}
		int lo = 0;
		int hi = n - 1;
		while (lo < hi) {
			// Rounding mid up keeps lo = mid from looping forever, and the search ends on the last
			// piece whose start is <= i. Example: with starts {0, 512, 1024, 1536} and i = 700, lo
			// = 1 and off = 188.
			int mid = (lo + hi + 1) >>> 1;
			if (starts[mid] <= i) {
				lo = mid;
			} else {
				hi = mid - 1;
			}
		}
		hint = lo;
		off[0] = i - starts[lo];
		return lo;
	}

	Object diskGet(int i) {
		if (i >= 0 && i < dsize) {
			int ps = piecesSize();
			if (i >= ps) {
				return tail[i - ps];
			}
			int[] off = new int[1];
			Piece p = (Piece) pieces.get(locate(i, off));
			return p.b.items()[p.from + off[0]];
		} else {
			throw new ArrayIndexOutOfBoundsException("Array index out of range: " + i);
		}
	}

	void diskAdd(Object o) {
		space.check();
		// A full tail is closed eagerly, so the tail is never left full between adds.
		if (tail_n == BLOCK) {
			closeTail();
		}
		tail[tail_n++] = o;
		dsize++;
		modCount++;
		if (tail_n == BLOCK) {
			closeTail();
		}
	}

	// Ensure a piece boundary at index i, shared by cut/insert; returns the index of the
	// piece starting at i.
	int splitAt(int i) {
		int[] off = new int[1];
		int pi = locate(i, off);
		if (off[0] == 0) {
			return pi;
		}
		Piece p = (Piece) pieces.get(pi);
		// Both halves keep referencing the same block; only their from and n differ.
		Piece q = new Piece(p.b, p.from + off[0], p.n - off[0]);
		p.n = off[0];
		pieces.add(pi + 1, q);
		starts_ok = false;
		return pi + 1;
	}

	/**
	 * There is no bounds check here; callers pass 0 <= from and to <= dsize.
	 */
	void diskCut(int from, int to) {
		if (from >= to) {
			return;
		}
		int ps = piecesSize();
		if (to > ps) {
			// Overlap with the tail - trim it first.
			int tf = Math.max(from, ps) - ps;
			int tt = to - ps;
			System.arraycopy(tail, tt, tail, tf, tail_n - tt);
			for (int x = tail_n - (tt - tf); x < tail_n; x++) {
				tail[x] = null;
			}
			tail_n -= (tt - tf);
			dsize -= (tt - tf);
			to = ps;
		}
		if (from < to) {
			int a = splitAt(from);
			int b = (to >= ps) ? pieces.size() : splitAt(to);
			// Removal runs backwards so the lower piece indices stay put.
			for (int x = b - 1; x >= a; x--) {
				pieces.remove(x);
			}
			dsize -= (to - from);
		}
		starts_ok = false;
		modCount++;
	}

	void diskInsert(int i, Object o) {
		if (i < 0 || i > dsize) {
			throw new ArrayIndexOutOfBoundsException(i + " > " + dsize);
		}
		if (i == dsize) {
			diskAdd(o);
			return;
		}
		int ps = piecesSize();
		if (i >= ps) {
			// Closing a full tail grows ps, so i may now fall in the sealed area and take the
			// splice path below.
			if (tail_n == BLOCK) {
				closeTail();
				ps = piecesSize();
			}
			if (i >= ps) {
				// Inside the open tail - plain array insert.
				int t = i - ps;
				System.arraycopy(tail, t, tail, t + 1, tail_n - t);
				tail[t] = o;
				tail_n++;
				dsize++;
				modCount++;
				if (tail_n == BLOCK) {
					closeTail();
				}
				return;
			}
		}
		// Mid-list insert - splice a one-item block in.
		int at = splitAt(i);
		ItemBlock b = new ItemBlock(space, new Object[] { o }, 1);
		b.owner = this;
		pieces.add(at, new Piece(b, 0, 1));
		ItemBudget.loaded(b);
		dsize++;
		starts_ok = false;
		modCount++;
	}

	/**
	 * diskSet leaves modCount unchanged, as Vector.set does. The tail path has no bounds check, so
	 * callers run rangeCheck first.
	 */
	void diskSet(int i, Object o) {
		int ps = piecesSize();
		if (i >= ps) {
			tail[i - ps] = o;
			return;
		}
		int[] off = new int[1];
		int at = locate(i, off);
		Piece p = (Piece) pieces.get(at);
		if (p.b.owner != this || p.b.shared) {
			// Copy-on-write: the block belongs to another list or is shared with one.
			Object[] a = Arrays.copyOfRange(p.b.items(), p.from, p.from + p.n);
			// The copy holds only the piece's range, so the replacing piece starts at 0.
			ItemBlock b = new ItemBlock(space, a, p.n);
			b.owner = this;
			p = new Piece(b, 0, p.n);
			pieces.set(at, p);
			ItemBudget.loaded(b);
		}
		p.b.items()[p.from + off[0]] = o;
	}

	// Mark every piece's block shared, so any later change to it copies first.
	void share() {
		for (int x = 0; x < pieces.size(); x++) {
			((Piece) pieces.get(x)).b.shared = true;
		}
	}

	// Bounds check for the index paths; locate() trusts its index, so validate at the caller.
	void rangeCheck(int i) {
		if (i < 0 || i >= dsize) {
			throw new ArrayIndexOutOfBoundsException("Array index out of range: " + i);
		}
	}

	// Take o's content by reference; o is left empty.
	void take(ItemList o) {
		for (int x = 0; x < o.pieces.size(); x++) {
			ItemBlock b = ((Piece) o.pieces.get(x)).b;
			// Only blocks that o owned change owner. Blocks o borrowed keep their owner, so this
			// list still copies them before writing.
			if (b.owner == o) {
				b.owner = this;
			}
		}
		pieces = o.pieces;
		tail = o.tail;
		tail_n = o.tail_n;
		dsize = o.dsize;
		starts_ok = false;
		modCount++;
		o.pieces = new ArrayList<Piece>();
		o.tail = new Object[BLOCK];
		o.tail_n = 0;
		o.dsize = 0;
	}

	// =========================================================================
	// Synchronized plain-Vector surface. For an in-memory list this is exactly
	// Vector; for a disk-backed list the Vector's own array is empty and every
	// operation routes to the disk arrays.
	// =========================================================================

	public synchronized int size() {
		return disk ? dsize : super.size();
	}

	public synchronized boolean isEmpty() {
		return disk ? dsize == 0 : super.isEmpty();
	}

	public synchronized int capacity() {
		return disk ? dsize : super.capacity();
	}

	public synchronized void ensureCapacity(int minCapacity) {
		if (!disk) {
			super.ensureCapacity(minCapacity);
		}
	}

	public synchronized void trimToSize() {
		if (!disk) {
			super.trimToSize();
		}
	}

	public synchronized void setSize(int newSize) {
		if (!disk) {
			super.setSize(newSize);
			spillCheck();
		} else {
			if (newSize < 0) {
				throw new ArrayIndexOutOfBoundsException(newSize);
			}
			if (newSize < dsize) {
				diskCut(newSize, dsize);
			} else {
				// Growing appends nulls one at a time through the tail.
				while (dsize < newSize) {
					diskAdd(null);
				}
			}
		}
	}

	public synchronized Object elementAt(int index) {
		return disk ? diskGet(index) : super.elementAt(index);
	}

	public synchronized Object get(int index) {
		return disk ? diskGet(index) : super.get(index);
	}

	public synchronized Object firstElement() {
		if (!disk) {
			return super.firstElement();
		}
		if (dsize == 0) {
			throw new NoSuchElementException();
		}
		return diskGet(0);
	}

	public synchronized Object lastElement() {
		if (!disk) {
			return super.lastElement();
		}
		if (dsize == 0) {
			throw new NoSuchElementException();
		}
		return diskGet(dsize - 1);
	}

	public synchronized Object getFirst() {
		if (!disk) {
			return super.getFirst();
		}
		if (dsize == 0) {
			throw new NoSuchElementException();
		}
		return diskGet(0);
	}

	public synchronized Object getLast() {
		if (!disk) {
			return super.getLast();
		}
		if (dsize == 0) {
			throw new NoSuchElementException();
		}
		return diskGet(dsize - 1);
	}

	public synchronized boolean contains(Object o) {
		if (!disk) {
			return super.contains(o);
		}
		for (int x = dsize - 1; x >= 0; x--) {
			if (o == null ? diskGet(x) == null : o.equals(diskGet(x))) {
				return true;
			}
		}
		return false;
	}

	public int indexOf(Object o) {
		return indexOf(o, 0);
	}

	// Bounded equality scan of the most recently added entries, newest first.
	public synchronized boolean containsRecent(Object o, int window) {
		int n = size();
		for (int x = n - 1; x >= 0 && x >= n - window; x--) {
			// elementData is read directly under the lock. A window of 0 or less checks nothing.
			Object e = disk ? diskGet(x) : elementData[x];
			if (e == o || (o != null && o.equals(e))) {
				return true;
			}
		}
		return false;
	}

	public synchronized int indexOf(Object o, int index) {
		if (!disk) {
			return super.indexOf(o, index);
		}
		for (int x = index; x < dsize; x++) {
			if (o == null ? diskGet(x) == null : o.equals(diskGet(x))) {
				return x;
			}
		}
		return -1;
	}

	public synchronized int lastIndexOf(Object o) {
		if (!disk) {
			return super.lastIndexOf(o);
		}
		return lastIndexOf(o, dsize - 1);
	}

	public synchronized int lastIndexOf(Object o, int index) {
		if (!disk) {
			return super.lastIndexOf(o, index);
		}
		// A negative index returns -1 without scanning.
		if (index >= dsize) {
			throw new IndexOutOfBoundsException(index + " >= " + dsize);
		}
		for (int x = index; x >= 0; x--) {
			if (o == null ? diskGet(x) == null : o.equals(diskGet(x))) {
				return x;
			}
		}
		return -1;
	}

	public synchronized boolean containsAll(Collection c) {
		if (!disk) {
			return super.containsAll(c);
		}
		Iterator it = c.iterator();
		while (it.hasNext()) {
			if (!contains(it.next())) {
				return false;
			}
		}
		return true;
	}

	public synchronized void copyInto(Object[] anArray) {
		if (!disk) {
			super.copyInto(anArray);
			return;
		}
		for (int x = 0; x < dsize; x++) {
			anArray[x] = diskGet(x);
		}
	}

	public synchronized Object[] toArray() {
		if (!disk) {
			return super.toArray();
		}
		Object[] a = new Object[dsize];
		for (int x = 0; x < dsize; x++) {
			a[x] = diskGet(x);
		}
		return a;
	}

	public synchronized Object[] toArray(Object[] a) {
		if (!disk) {
			return super.toArray(a);
		}
		if (a.length < dsize) {
			a = (Object[]) Array.newInstance(a.getClass().getComponentType(), dsize);
		}
		for (int x = 0; x < dsize; x++) {
			a[x] = diskGet(x);
		}
		if (a.length > dsize) {
			a[dsize] = null;
		}
		return a;
	}

	public Enumeration elements() {
		if (!disk) {
			return super.elements();
		}
		return new Enumeration() {
			int count = 0;

			public boolean hasMoreElements() {
				return count < size();
			}

			public Object nextElement() {
				synchronized (ItemList.this) {
					// This enumeration does not check modCount; it reads whatever sits at index
					// count, under the lock.
					if (count < dsize) {
						return diskGet(count++);
					}
				}
				throw new NoSuchElementException("ItemList Enumeration");
			}
		};
	}

	public synchronized boolean equals(Object o) {
		return super.equals(o);
	}

	public synchronized int hashCode() {
		return super.hashCode();
	}

	public synchronized String toString() {
		if (!disk) {
			return super.toString();
		}
		// Never print a disk list's items.
		return "ItemList(size=" + dsize + ", on disk)";
	}

	// =========================================================================
	// Modification.
	// =========================================================================

	public synchronized void addElement(Object obj) {
		if (disk) {
			diskAdd(obj);
			return;
		}
		super.addElement(obj);
		spillCheck();
	}

	public synchronized boolean add(Object e) {
		if (disk) {
			diskAdd(e);
			return true;
		}
		super.add(e);
		spillCheck();
		return true;
	}

	public void addFirst(Object e) {
		add(0, e);
	}

	public void addLast(Object e) {
		add(e);
	}

	public synchronized void insertElementAt(Object obj, int index) {
		if (disk) {
			diskInsert(index, obj);
			return;
		}
		super.insertElementAt(obj, index);
		spillCheck();
	}

	public void add(int index, Object element) {
		insertElementAt(element, index);
	}

	public boolean addAll(Collection c) {
		// c == this takes the snapshot path below. Locks are taken in order: the class lock, then
		// this, then o, so only one thread at a time holds two lists' locks.
		if (c instanceof ItemList && c != this) {
			ItemList o = (ItemList) c;
			// Both lists are locked while pieces of a disk list on the same space are appended.
			synchronized (ItemList.class) {
				synchronized (this) {
					synchronized (o) {
						if (o.disk && o.space == space && space != null) {
							if (!disk) {
								toDisk();
							}
							return appendPieces(o);
						}
					}
				}
			}
		}
		// Snapshot the source first, outside this list's lock.
		Object[] a = c.toArray();
		synchronized (this) {
			if (!disk) {
				boolean r = super.addAll(java.util.Arrays.asList(a));
				spillCheck();
				return r;
			}
			for (int x = 0; x < a.length; x++) {
				diskAdd(a[x]);
			}
			return a.length > 0;
		}
	}

	// addAll of a disk list: appended by reference - only the small piece table is copied.
	// Both tails are closed first, and o's blocks are marked shared so that neither list
	// changes them in place afterwards.
	boolean appendPieces(ItemList o) {
		o.closeTail();
		// Closing this list's tail before appending keeps every existing item ahead of o's pieces.
		closeTail();
		o.share();
		for (int x = 0; x < o.pieces.size(); x++) {
			Piece p = (Piece) o.pieces.get(x);
			pieces.add(new Piece(p.b, p.from, p.n));
		}
		dsize += o.dsize;
		starts_ok = false;
		modCount++;
		return o.dsize > 0;
	}

	public synchronized boolean addAll(int index, Collection c) {
		if (!disk) {
			boolean r = super.addAll(index, c);
			spillCheck();
			return r;
		}
		if (index < 0 || index > dsize) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		Object[] a = c.toArray();
		if (index == dsize) {
			for (int x = 0; x < a.length; x++) {
				diskAdd(a[x]);
			}
			return a.length > 0;
		}
		for (int x = 0; x < a.length; x++) {
			diskInsert(index + x, a[x]);
		}
		return a.length > 0;
	}

	public synchronized void setElementAt(Object obj, int index) {
		if (!disk) {
			super.setElementAt(obj, index);
		} else {
			rangeCheck(index);
			diskSet(index, obj);
		}
	}

	public synchronized Object set(int index, Object element) {
		if (!disk) {
			return super.set(index, element);
		}
		rangeCheck(index);
		Object old = diskGet(index);
		diskSet(index, element);
		return old;
	}

	public synchronized void removeElementAt(int index) {
		if (!disk) {
			super.removeElementAt(index);
		} else {
			rangeCheck(index);
			diskCut(index, index + 1);
		}
	}

	public synchronized Object remove(int index) {
		if (!disk) {
			return super.remove(index);
		}
		rangeCheck(index);
		Object old = diskGet(index);
		diskCut(index, index + 1);
		return old;
	}

	public synchronized Object removeFirst() {
		if (!disk) {
			return super.removeFirst();
		}
		if (dsize == 0) {
			throw new NoSuchElementException();
		}
		return remove(0);
	}

	public synchronized Object removeLast() {
		if (!disk) {
			return super.removeLast();
		}
		if (dsize == 0) {
			throw new NoSuchElementException();
		}
		return remove(dsize - 1);
	}

	public synchronized boolean removeElement(Object obj) {
		if (!disk) {
			return super.removeElement(obj);
		}
		int i = indexOf(obj, 0);
		if (i < 0) {
			return false;
		}
		diskCut(i, i + 1);
		return true;
	}

	public boolean remove(Object o) {
		return removeElement(o);
	}

	public synchronized void removeAllElements() {
		if (!disk) {
			super.removeAllElements();
			return;
		}
		pieces = new ArrayList<Piece>();
		tail = new Object[BLOCK];
		tail_n = 0;
		dsize = 0;
		starts_ok = false;
		modCount++;
	}

	public void clear() {
		removeAllElements();
	}

	protected synchronized void removeRange(int fromIndex, int toIndex) {
		if (!disk) {
			super.removeRange(fromIndex, toIndex);
			return;
		}
		diskCut(fromIndex, toIndex);
	}

	// Keep the items the predicate accepts: they are collected into a new disk list that
	// replaces this list's content only if something was dropped, so an unchanged list keeps
	// its modCount.
	synchronized boolean diskFilter(Predicate keep) {
		ItemList out = newDisk();
		int before = dsize;
		for (int x = 0; x < dsize; x++) {
			Object o = diskGet(x);
			if (keep.test(o)) {
				out.diskAdd(o);
			}
		}
		// An unchanged size means the predicate dropped nothing.
		boolean changed = out.dsize != before;
		if (changed) {
			take(out);
		}
		return changed;
	}

	public boolean removeAll(final Collection c) {
		synchronized (this) {
			if (!disk) {
				return super.removeAll(c);
			}
			return diskFilter(new Predicate() {
				public boolean test(Object o) {
					return !c.contains(o);
				}
			});
		}
	}

	public boolean retainAll(final Collection c) {
		synchronized (this) {
			if (!disk) {
				return super.retainAll(c);
			}
			return diskFilter(new Predicate() {
				public boolean test(Object o) {
					return c.contains(o);
				}
			});
		}
	}

	public boolean removeIf(final Predicate filter) {
		synchronized (this) {
			if (!disk) {
				return super.removeIf(filter);
			}
			return diskFilter(new Predicate() {
				public boolean test(Object o) {
					return !filter.test(o);
				}
			});
		}
	}

	public synchronized void replaceAll(UnaryOperator operator) {
		if (!disk) {
			super.replaceAll(operator);
			return;
		}
		ItemList out = newDisk();
		int mc = modCount;
		for (int x = 0; x < dsize; x++) {
			out.diskAdd(operator.apply(diskGet(x)));
		}
		// If modCount moved while the operator ran, the operator changed this list, and its result
		// is dropped.
		if (mc != modCount) {
			throw new ConcurrentModificationException();
		}
		take(out);
	}

	public synchronized void sort(Comparator c) {
		if (!disk) {
			super.sort(c);
			return;
		}
		int mc = modCount;
		ItemList out = ItemSort.sort(this, c);
		if (mc != modCount) {
			throw new ConcurrentModificationException();
		}
		take(out);
	}

	public synchronized Object clone() {
		if (!disk) {
			ItemList l = (ItemList) super.clone();
			l.ck_mod = Integer.MIN_VALUE; // a copy makes no promise about the saved form
			l.ck_ref = null;
			l.ck_pieces = null;
			l.list_id = 0;
			return l;
		}
		// Disk-backed: the pieces are copied, the blocks are shared.
		ItemList l = newDisk();
		// The tail is closed and the blocks shared before the pieces are copied, so the clone
		// starts with an empty tail and both lists copy a block before writing it.
		closeTail();
		share();
		for (int x = 0; x < pieces.size(); x++) {
			Piece p = (Piece) pieces.get(x);
			l.pieces.add(new Piece(p.b, p.from, p.n));
		}
		l.dsize = dsize;
		return l;
	}

	public synchronized List subList(int fromIndex, int toIndex) {
		return super.subList(fromIndex, toIndex);
	}

	public synchronized List reversed() {
		return super.reversed();
	}

	// =========================================================================
	// Iteration - honours modCount like AbstractList.
	// =========================================================================

	public synchronized Iterator iterator() {
		if (!disk) {
			return super.iterator();
		}
		return new Itr(0);
	}

	public synchronized ListIterator listIterator() {
		if (!disk) {
			return super.listIterator();
		}
		return new Itr(0);
	}

	public synchronized ListIterator listIterator(int index) {
		if (!disk) {
			return super.listIterator(index);
		}
		if (index < 0 || index > dsize) {
			throw new IndexOutOfBoundsException("Index: " + index);
		}
		return new Itr(index);
	}

	public synchronized void forEach(Consumer action) {
		if (!disk) {
			super.forEach(action);
			return;
		}
		int mc = modCount;
		// The loop stops at the first change to modCount, then throws.
		for (int x = 0; x < dsize && mc == modCount; x++) {
			action.accept(diskGet(x));
		}
		if (mc != modCount) {
			throw new ConcurrentModificationException();
		}
	}

	public Spliterator spliterator() {
		if (!disk) {
			return super.spliterator();
		}
		// Vector's own spliterator reads elementData, which is empty for a disk list, so this one
		// walks the list through its iterator.
		return Spliterators.spliterator(this, Spliterator.ORDERED);
	}

	/**
	 * Mod-counted cursor: the accessing and mutating methods hold the instance lock and check
	 * {@code modCount} first, throwing {@code ConcurrentModificationException} on a concurrent
	 * modification.
	 */
	final class Itr implements ListIterator {
		int cursor;
		int last = -1;
		int expected;

		Itr(int index) {
			cursor = index;
			expected = modCount;
		}

		void check() {
			if (modCount != expected) {
				throw new ConcurrentModificationException();
			}
		}

		public boolean hasNext() {
			return cursor != size();
		}

		public Object next() {
			synchronized (ItemList.this) {
				check();
				int i = cursor;
				if (i >= size()) {
					throw new NoSuchElementException();
				}
				cursor = i + 1;
				last = i;
				return ItemList.this.get(i);
			}
		}

		public boolean hasPrevious() {
			return cursor != 0;
		}

		public Object previous() {
			synchronized (ItemList.this) {
				check();
				int i = cursor - 1;
				if (i < 0) {
					throw new NoSuchElementException();
				}
				cursor = i;
				last = i;
				return ItemList.this.get(i);
			}
		}

		public int nextIndex() {
			return cursor;
		}

		public int previousIndex() {
			return cursor - 1;
		}

		public void remove() {
			if (last == -1) {
				throw new IllegalStateException();
			}
			synchronized (ItemList.this) {
				check();
				ItemList.this.remove(last);
				expected = modCount;
			}
			// Setting cursor to last is right after both next() and previous(). After next() the
			// cursor steps back over the removed item; after previous() it stays where it was.
			cursor = last;
			last = -1;
		}

		public void set(Object e) {
			if (last == -1) {
				throw new IllegalStateException();
			}
			synchronized (ItemList.this) {
				check();
				// set does not move modCount, so expected stays valid.
				ItemList.this.set(last, e);
			}
		}

		public void add(Object e) {
			synchronized (ItemList.this) {
				check();
				ItemList.this.add(cursor, e);
				expected = modCount;
			}
			cursor++;
			last = -1;
		}

		public void forEachRemaining(Consumer action) {
			while (hasNext()) {
				action.accept(next());
			}
		}
	}

	// =========================================================================
	// ItemList-specific surface.
	// =========================================================================

	/**
	 * The slice [from,to) as a new list on the same space. A disk-backed slice references the
	 * source's blocks (marked shared) and copies the tail items.
	 */
	public synchronized ItemList slice(int from, int to) {
		if (from < 0 || to > size() || from > to) {
			throw new IndexOutOfBoundsException(from + "-" + to);
		}
		if (!disk) {
			ItemList l = new ItemList(space);
			for (int x = from; x < to; x++) {
				l.addElement(super.elementAt(x));
			}
			return l;
		}
		ItemList l = newDisk();
		int ps = piecesSize();
		int pos = 0;
		for (int x = 0; x < pieces.size() && pos < to; x++) {
			Piece p = (Piece) pieces.get(x);
			int a = Math.max(from, pos);
			int b = Math.min(to, pos + p.n);
			if (a < b) {
				p.b.shared = true; // the slice shares the source block
			}
			if (a < b) {
				l.pieces.add(new Piece(p.b, p.from + (a - pos), b - a));
			}
			pos += p.n;
		}
		// dsize counts only the sealed part here, and the diskAdd calls below add the tail part.
		// Example: with ps 1024, slice [1000, 1050) gets one 24-item piece, dsize 24, then 26 tail
		// items, ending at 50.
		l.dsize = Math.max(0, Math.min(to, ps) - Math.min(from, ps));
		for (int x = Math.max(from, ps); x < to; x++) {
			l.diskAdd(tail[x - ps]);
		}
		return l;
	}

	/**
	 * An independent copy of a disk-backed list whose pieces point at twins of this list's
	 * blocks ({@link ItemBlock#twin()}), one twin per distinct block. Null for a memory list.
	 */
	public synchronized ItemList copy() throws IOException {
		if (!disk) {
			return null;
		}
		ItemList l = newDisk();
		closeTail();
		// Keyed by identity, so a block that several pieces reference is twinned once and those
		// pieces still share it.
		IdentityHashMap twins = new IdentityHashMap();
		for (int x = 0; x < pieces.size(); x++) {
			Piece p = (Piece) pieces.get(x);
			ItemBlock t = (ItemBlock) twins.get(p.b);
			if (t == null) {
				t = p.b.twin();
				twins.put(p.b, t);
			}
			l.pieces.add(new Piece(t, p.from, p.n));
		}
		l.dsize = dsize;
		return l;
	}

	public synchronized Vector toVector() {
		if (!disk) {
			return new Vector(java.util.Arrays.asList(super.toArray()));
		}
		Vector v = new Vector(dsize);
		for (int x = 0; x < dsize; x++) {
			v.addElement(diskGet(x));
		}
		return v;
	}

	/**
	 * Estimated heap cost of a disk-backed list: a fixed cost per tail item plus each piece's
	 * share of its block's cost. 0 for a memory list.
	 */
	public synchronized long memoryEstimate() {
		if (!disk) {
			return 0;
		}
		long total = (long) tail_n * 3072;
		for (int x = 0; x < pieces.size(); x++) {
			Piece p = (Piece) pieces.get(x);
			// Each piece is charged its share of the block's cost. Example: cost 100000, count 512
			// and n 128 give 25000. Math.max(1, ...) avoids dividing by a zero count.
			total += p.b.cost() * p.n / Math.max(1, p.b.count);
		}
		return total;
	}

	/** First {@code n} items as a plain Vector. */
	public synchronized Vector head(int n) {
		Vector v = new Vector();
		int k = Math.min(n, size());
		for (int x = 0; x < k; x++) {
			v.addElement(disk ? diskGet(x) : super.elementAt(x));
		}
		return v;
	}

	/** [files, bytes] over every item, via each item's the_file_size/size property. */
	public synchronized long[] totals() {
		long f = 0;
		long b = 0;
		if (disk) {
			for (int x = 0; x < pieces.size(); x++) {
				Piece p = (Piece) pieces.get(x);
				// Only a piece spanning its whole block can use the block's precomputed totals; a
				// partial piece reads its items.
				if (p.from == 0 && p.n == p.b.count) {
					long[] t = p.b.totals();
					f += t[0];
					b += t[1];
				} else {
					Object[] a = p.b.items();
					for (int xx = p.from; xx < p.from + p.n; xx++) {
						long[] t = itemTotals(a[xx]);
						f += t[0];
						b += t[1];
					}
				}
			}
			for (int x = 0; x < tail_n; x++) {
				long[] t = itemTotals(tail[x]);
				f += t[0];
				b += t[1];
			}
		} else {
			for (int x = 0; x < elementCount; x++) {
				long[] t = itemTotals(elementData[x]);
				f += t[0];
				b += t[1];
			}
		}
		return new long[] { f, b };
	}

	static long[] itemTotals(Object o) {
		if (!(o instanceof Properties)) {
			return new long[] { 0, 0 };
		}
		Properties p = (Properties) o;
		boolean is_dir = p.getProperty("type", "FILE").equalsIgnoreCase("DIR");
		if (is_dir) {
			return new long[] { 0, 0 };
		}
		long b = 0;
		try {
			// the_file_size wins over size. An unparsable value still counts the file, with 0
			// bytes.
			b = Long.parseLong(p.getProperty("the_file_size", p.getProperty("size", "0")));
		} catch (Exception e) {
		}
		return new long[] { 1, b };
	}

	// Collects every segment this list's blocks can still read.
	synchronized void segments(HashSet used) {
		if (!disk) {
			return;
		}
		for (int x = 0; x < pieces.size(); x++) {
			((Piece) pieces.get(x)).b.segments(used);
		}
	}

	// Drop the list's blocks now and empty the list. Idempotent.
	public synchronized void release() {
		// For a disk list this has the same effect as removeAllElements(); a memory list is left
		// alone.
		if (!disk) {
			return;
		}
		pieces = new ArrayList<Piece>();
		tail = new Object[BLOCK];
		tail_n = 0;
		dsize = 0;
		starts_ok = false;
		modCount++;
	}

	// =========================================================================
	// Saved references.
	//
	// checkpoint() stores the list's blocks, writes an .idx naming every block and the
	// piece boundaries in order, and returns a small Properties reference to it; load()
	// rebuilds a disk-backed list from such a reference.
	// =========================================================================

	// When nothing was written and the list is unchanged since the last save, the same
	// reference is returned; otherwise a new version is stamped into the .idx and the reference.
	public synchronized Properties checkpoint() {
		if (space == null) {
			return null;
		}
		// A memory list at or below the threshold is not saved; a disk-backed list always is.
		int max = Integer.parseInt(System.getProperty("crushmft.qualalor.clone_activity_max", "1000"));
		if (!disk && elementCount <= max) {
			return null;
		}
		try {
			long written_before = space.bytes_written.get();
			ArrayList pieceList = new ArrayList();
			if (disk) {
				// Store each block; the open tail is stored as a separate block.
				for (int x = 0; x < pieces.size(); x++) {
					Piece p = (Piece) pieces.get(x);
					p.b.store();
					pieceList.add(p);
				}
				if (tail_n > 0) {
					// The open tail is stored as its own block but is not added to pieces, so the
					// live list keeps its tail. The temporary block drops its items once stored.
					ItemBlock tb = new ItemBlock(space, java.util.Arrays.copyOf(tail, tail_n), tail_n);
					tb.store();
					tb.items = null;
					tb.stored_refs = null;
					pieceList.add(new Piece(tb, 0, tail_n));
				}
			} else if (ck_pieces != null && ck_mod == modCount) {
				// Unchanged memory list: reuse the cached piece layout and store each block again.
				for (int x = 0; x < ck_pieces.size(); x++) {
					Piece p = (Piece) ck_pieces.get(x);
					// Cached piece x covers elementData[x*BLOCK, x*BLOCK + n). This holds only
					// because the memory branch below built the layout and modCount has not moved
					// since.
					int from = x * BLOCK;
					synchronized (p.b) {
						// The block's items are filled only for the store() call and are cleared
						// in finally, under the block's lock, so a cached piece never keeps a copy
						// of the list.
						p.b.items = java.util.Arrays.copyOfRange(elementData, from, from + p.n);
						try {
							p.b.store();
						} finally {
							p.b.items = null;
						}
					}
					pieceList.add(p);
				}
			} else {
				// Memory list: store it block by block and cache the resulting piece layout.
				for (int x = 0; x < elementCount; x += BLOCK) {
					int n = Math.min(BLOCK, elementCount - x);
					ItemBlock tb = new ItemBlock(space, java.util.Arrays.copyOfRange(elementData, x, x + n), n);
					tb.store();
					tb.items = null;
					pieceList.add(new Piece(tb, 0, n));
				}
				ck_pieces = pieceList;
			}
			boolean wrote = space.bytes_written.get() != written_before;
			// A reference is reused only when no store() wrote bytes and modCount is unchanged
			// since the last save. In every other case ck_version rises, so load() can reject an
			// .idx older than the reference.
			if (ck_ref != null && !wrote && ck_mod == modCount) {
				return ck_ref; // nothing changed since the last save: return the SAME reference
			}
			space.sync();
			if (list_id == 0) {
				list_id = space.nextListId();
			}
			ck_version++;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			out.writeInt(0x43495831); // "CIX1"
			out.writeLong(list_id);
			out.writeLong(ck_version);
			out.writeInt(size());
			out.writeInt(pieceList.size());
			for (int x = 0; x < pieceList.size(); x++) {
				Piece p = (Piece) pieceList.get(x);
				ItemBlock b = p.b;
				out.writeInt(b.seg);
				out.writeLong(b.off);
				out.writeInt(b.len);
				out.writeLong(b.seq);
				out.writeInt(b.raw_len);
				out.writeLong(b.stored_hash);
				out.writeLong(b.files);
				out.writeLong(b.bytes);
				out.writeInt(b.count);
				out.writeInt(p.from);
				out.writeInt(p.n);
			}
			out.close();
			space.writeIdx(list_id, baos.toByteArray());
			Properties ref = new Properties();
			// The reference holds exactly four keys, and isReference() requires size() == 4, so
			// adding a key here makes saved references unrecognizable.
			ref.put("item_list", "" + list_id);
			ref.put("count", "" + size());
			ref.put("version", "" + ck_version);
			ref.put("item_space", "1");
			ck_ref = ref;
			ck_mod = modCount;
			space.sweep(false);
			return ref;
		} catch (IOException e) {
			throw new ItemListException("Saving the job's item list failed (" + space.folder + "): " + e.getMessage(), e);
		}
	}

	public static boolean isReference(Object o) {
		return o instanceof Properties && "1".equals(((Properties) o).getProperty("item_space")) && ((Properties) o).containsKey("item_list") && ((Properties) o).size() == 4;
	}

	/** Restore a disk-backed list from a reference written by checkpoint(). */
	public static ItemList load(ItemSpace space, Properties ref) throws IOException {
		long id = Long.parseLong(ref.getProperty("item_list"));
		byte[] idx = space.readIdx(id);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(idx));
		if (in.readInt() != 0x43495831) {
			throw new IOException("Bad saved item list " + id);
		}
		in.readLong();
		long version = in.readLong();
		// The .idx must be at least the version the reference names; a missing "version" is 0.
		if (version < Long.parseLong(ref.getProperty("version", "0"))) {
			throw new IOException("The saved item list " + id + " is older than the run state.");
		}
		int count = in.readInt();
		int n = in.readInt();
		ItemList l = new ItemList(space);
		l.pieces = new ArrayList<Piece>(n);
		l.tail = new Object[BLOCK];
		l.disk = true;
		space.register(l);
		HashMap blocks = new HashMap();
		for (int x = 0; x < n; x++) {
			int seg = in.readInt();
			long off = in.readLong();
			int len = in.readInt();
			long seq = in.readLong();
			int raw_len = in.readInt();
			long hash = in.readLong();
			long files = in.readLong();
			long bytes = in.readLong();
			int bcount = in.readInt();
			int from = in.readInt();
			int pn = in.readInt();
			// Pieces cut from one stored block, such as the two halves left by splitAt(), are
			// keyed by seg and offset, so they share a single ItemBlock again.
			String key = seg + ":" + off;
			ItemBlock b = (ItemBlock) blocks.get(key);
			if (b == null) {
				b = new ItemBlock(space, null, bcount);
				b.seg = seg;
				b.off = off;
				b.len = len;
				b.seq = seq;
				b.raw_len = raw_len;
				b.stored_hash = hash;
				b.files = files;
				b.bytes = bytes;
				blocks.put(key, b);
			}
			l.pieces.add(new Piece(b, from, pn));
			l.dsize += pn;
		}
		// The piece lengths must add up to the count header. A mismatch means the .idx does not
		// hold the list the reference names.
		if (l.dsize != count) {
			throw new IOException("The saved item list " + id + " has " + l.dsize + " items, expected " + count);
		}
		l.list_id = id;
		// Keep the version the .idx records.
		l.ck_version = version;
		// ck_ref and ck_mod are primed so that a checkpoint() of the untouched loaded list that
		// writes nothing returns this same reference.
		l.ck_ref = (Properties) ref.clone();
		l.ck_mod = l.modCount;
		return l;
	}

	// The seg ids a saved-list .idx names.
	static void idxSegments(byte[] idx, HashSet used) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(idx));
		if (in.readInt() != 0x43495831) {
			// An .idx with another header adds no segments.
			return;
		}
		in.readLong();
		in.readLong();
		in.readInt();
		int n = in.readInt();
		for (int x = 0; x < n; x++) {
			used.add(in.readInt());
			// Each piece record is 64 bytes: the seg int just read, then 60 bytes for off, len,
			// seq, raw_len, stored_hash, files, bytes, count, from and n, in the order
			// checkpoint() writes them. Any change to that record must change this skip too.
			in.skipBytes(8 + 4 + 8 + 4 + 8 + 8 + 8 + 4 + 4 + 4);
		}
	}

	// Cache file form: a list written block-wise, each block sealed with a fresh per-stream key
	// that is carried in the file.

	static final byte[] CACHE_MAGIC = new byte[] { 'C', 'I', 'L', '1' };

	public static boolean isCacheFile(byte[] head) {
		return head != null && head.length >= 4 && head[0] == CACHE_MAGIC[0] && head[1] == CACHE_MAGIC[1] && head[2] == CACHE_MAGIC[2] && head[3] == CACHE_MAGIC[3];
	}

	public static void writeCache(OutputStream sink, Vector list) throws Exception {
		byte[] key = new byte[32];
		ItemSpace.random.nextBytes(key);
		int epoch = ItemSpace.random.nextInt();
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sink, 1024 * 1024));
		out.write(CACHE_MAGIC);
		StringBuffer hex = new StringBuffer();
		for (int x = 0; x < key.length; x++) {
			// Each byte becomes exactly two lowercase hex digits. OR-ing 0x100 forces a third
			// digit that substring(1) drops, so 0x0a gives "10a" and then "0a".
			hex.append(Integer.toHexString((key[x] & 0xff) | 0x100).substring(1));
		}
		byte[] k = Common.encryptDecrypt(hex.toString(), true).getBytes("UTF8");
		out.writeInt(k.length);
		out.write(k);
		long seq = 0;
		synchronized (list) {
			int n = list.size();
			for (int x = 0; x < n; x += BLOCK) {
				int c = Math.min(BLOCK, n - x);
				Object[] a = new Object[c];
				for (int xx = 0; xx < c; xx++) {
					a[xx] = list.elementAt(x + xx);
				}
				// seq starts at 1 and rises by one per block.
				byte[] b = ItemCodec.seal(ItemCodec.encode(a, c), key, epoch, ++seq);
				out.writeInt(b.length);
				out.write(b);
			}
		}
		// readCache() stops at the first zero length.
		out.writeInt(0); // end marker
		out.flush();
	}

	public static ItemList readCache(InputStream source, ItemSpace space) throws Exception {
		DataInputStream in = new DataInputStream(new BufferedInputStream(source, 1024 * 1024));
		byte[] m = new byte[4];
		in.readFully(m);
		if (!isCacheFile(m)) {
			throw new IOException("Not a job cache file");
		}
		byte[] k = new byte[in.readInt()];
		in.readFully(k);
		byte[] key = ItemSpace.keyFromHex(Common.encryptDecrypt(new String(k, "UTF8"), false));
		ItemList l = new ItemList(space);
		while (true) {
			int len = in.readInt();
			if (len == 0) {
				break;
			}
			byte[] b = new byte[len];
			in.readFully(b);
			ItemCodec.Opened o = ItemCodec.open(b, 0, len, key);
			Object[] a = ItemCodec.decode(o.payload, o.raw_len, o.count);
			for (int x = 0; x < a.length; x++) {
				l.addElement(a[x]);
			}
		}
		return l;
	}

	// =========================================================================
	// Serialization: the list travels as a plain Vector of all its items. Sending a
	// disk-backed list larger than the spill mark is logged with the calling frames.
	// =========================================================================
	protected Object writeReplace() throws ObjectStreamException {
		synchronized (this) {
			if (disk && space != null && dsize > space.spill) {
				StackTraceElement[] ste = new Exception().getStackTrace();
				StringBuffer sb = new StringBuffer();
				// Frame 0 is writeReplace itself, so up to four callers are logged.
				for (int x = 1; x < ste.length && x < 5; x++) {
					sb.append(ste[x].getClassName()).append('.').append(ste[x].getMethodName()).append(':').append(ste[x].getLineNumber()).append(' ');
				}
				Common.log("SERVER", 0, "Job item list of " + dsize + " items sent whole: " + sb);
			}
			// The stream carries a Vector, so the receiving side gets a plain Vector, not an
			// ItemList.
			return toVector();
		}
	}
}
