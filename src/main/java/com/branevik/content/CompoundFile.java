package com.branevik.content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Reader for the Compound File Binary format ("OLE2"), the container of
 *  legacy Office files such as {@code .doc}/{@code .xls}/{@code .ppt}.
 *
 *  <p>This is not a full OLE reader. It does not interpret property sets, does
 *  not read embedded objects ({@code \1Ole}) and does not decrypt anything.
 *  What it provides is storage/stream navigation and content retrieval.
 *
 *  <p>Every offset and length is checked against the file, sector chains are
 *  followed with cycle and length limits, and every failure is a
 *  {@link java.io.IOException}. */
final class CompoundFile {

    /** File signature. Anything else is rejected before a single offset is read. */
    private static final byte[] SIGNATURE =
            {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1};

    /** Marks the last sector of a chain. */
    private static final int ENDOFCHAIN = -2;
    /** Marks a free sector. Never followed. */
    private static final int FREESECT = -1;
    /** Marks "no stream" in the directory's sibling/child links. */
    private static final int NOSTREAM = -1;

    /** More entries than this is treated as a malformed directory. */
    private static final int MAX_ENTRIES = 100000;

    /** One directory entry, as much as is needed to find its content. */
    static final class Entry {
        final int id;
        final String name;
        final int type;
        final int left, right, child;
        final int start;
        final long size;
        /** Children by uppercased name, filled on first use. */
        private Map<String, Entry> children;

        Entry(int id, String name, int type, int left, int right, int child, int start, long size) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.left = left;
            this.right = right;
            this.child = child;
            this.start = start;
            this.size = size;
        }

        boolean isStorage() {
            return type == 1 || type == 5;   // storage or root
        }

        boolean isStream() {
            return type == 2;
        }
    }

    private final byte[] data;
    private final int sectorSize;
    private final int[] fat;
    private final int[] miniFat;
    private final int miniCutoff;
    private final List<Entry> entries;
    private final byte[] miniStream;

    /** Budget every sector and mini chunk this reader decodes is charged to. */
    private final Budget budget = Budget.current();

    private CompoundFile(byte[] data) throws IOException {
        this.data = data;
        if (data.length < 512 || !isCompound(data)) {
            throw new IOException("not a compound file");
        }
        // The header is the first 512 bytes; the length check above makes every fixed offset read
        // here valid.
        ByteBuffer h = ByteBuffer.wrap(data, 0, 512).order(ByteOrder.LITTLE_ENDIAN);
        int major = h.getShort(26) & 0xFFFF;
        int shift = h.getShort(30) & 0xFFFF;
        // Only v3 with 512-byte sectors (shift 9) and v4 with 4096-byte sectors (shift 12) are
        // accepted.
        if (!(major == 3 && shift == 9) && !(major == 4 && shift == 12)) {
            throw new IOException("unsupported compound file version");
        }
        if ((h.getShort(32) & 0xFFFF) != 6) {         // mini sector shift is always 6
            throw new IOException("unsupported compound file version");
        }
        this.sectorSize = 1 << shift;
        int numFatSectors = h.getInt(44);
        int firstDirSector = h.getInt(48);
        this.miniCutoff = h.getInt(56);
        int firstMiniFatSector = h.getInt(60);
        int firstDifatSector = h.getInt(68);
        int numDifatSectors = h.getInt(72);

        // Both counts are capped by how many sectors the data can hold, which bounds the fat array
        // allocated below.
        if (numFatSectors < 0 || numFatSectors > sectorCount()
                || numDifatSectors < 0 || numDifatSectors > sectorCount()) {
            throw new IOException("bad header counts");
        }

        // The FAT is located through the DIFAT: the 109 entries in the header
        // and, when there are more, whole sectors chained from it.
        List<Integer> fatSectors = new ArrayList<>();
        // The header holds 109 DIFAT entries from offset 76, ending exactly at 76 + 109 * 4 = 512.
        for (int i = 0; i < 109 && fatSectors.size() < numFatSectors; i++) {
            fatSectors.add(h.getInt(76 + i * 4));
        }
        int difatSector = firstDifatSector;
        int perSector = sectorSize / 4;
        // Bounded by numDifatSectors, so a DIFAT chain that loops stops after that many reads.
        for (int n = 0; n < numDifatSectors && fatSectors.size() < numFatSectors; n++) {
            ByteBuffer s = sector(difatSector);
            // The last int of each DIFAT sector links to the next one, so each sector contributes
            // perSector - 1 entries, e.g. 127 for 512-byte sectors.
            for (int i = 0; i < perSector - 1 && fatSectors.size() < numFatSectors; i++) {
                fatSectors.add(s.getInt(i * 4));
            }
            difatSector = s.getInt((perSector - 1) * 4);
        }
        if (fatSectors.size() != numFatSectors) {
            throw new IOException("DIFAT shorter than the FAT");
        }

        // Indexed by sector number: entry i * perSector + j gives the successor of that sector.
        this.fat = new int[numFatSectors * perSector];
        for (int i = 0; i < numFatSectors; i++) {
            ByteBuffer s = sector(fatSectors.get(i));
            for (int j = 0; j < perSector; j++) {
                fat[i * perSector + j] = s.getInt(j * 4);
            }
        }

        // The directory's length is not stored, so Long.MAX_VALUE reads its chain to the end.
        this.entries = readDirectory(chain(firstDirSector, Long.MAX_VALUE));
        // readDirectory rejects an empty directory, so entry 0 always exists.
        Entry root = entries.get(0);
        if (root.type != 5) {
            throw new IOException("no root entry");
        }

        // Mini structures. Built only when they exist: an empty mini stream is
        // normal for any file whose streams are all large.
        byte[] mf = (firstMiniFatSector == ENDOFCHAIN || firstMiniFatSector == FREESECT)
                ? new byte[0] : chain(firstMiniFatSector, Long.MAX_VALUE);
        this.miniFat = new int[mf.length / 4];
        ByteBuffer m = ByteBuffer.wrap(mf).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < miniFat.length; i++) {
            miniFat[i] = m.getInt(i * 4);
        }
        // The mini stream is the root entry's own chain, limited to the root's stated size.
        this.miniStream = (root.start == ENDOFCHAIN || root.size == 0) ? new byte[0]
                : chain(root.start, root.size);
    }

    /** Whether the bytes are a compound file at all. Costs nothing. */
    static boolean isCompound(byte[] data) {
        if (data == null || data.length < SIGNATURE.length) {
            return false;
        }
        // Compares only the first eight bytes.
        return Arrays.equals(Arrays.copyOf(data, SIGNATURE.length), SIGNATURE);
    }

    /** Opens a compound file. The only exception this can throw is
     *  {@link IOException}, however the bytes are arranged. */
    static CompoundFile read(byte[] data) throws IOException {
        try {
            return new CompoundFile(data);
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            throw new IOException("damaged compound file", e);
        }
    }

    Entry root() {
        return entries.get(0);
    }

    /** Children of a storage by uppercased name. Built once, in directory order. */
    Map<String, Entry> children(Entry storage) throws IOException {
        if (!storage.isStorage()) {
            return Map.of();
        }
        if (storage.children == null) {
            Map<String, Entry> out = new LinkedHashMap<>();
            // One BitSet for the whole walk, so an entry reachable twice fails instead of being
            // listed twice.
            BitSet seen = new BitSet(entries.size());
            collect(storage.child, out, seen, 0);
            storage.children = out;
        }
        return storage.children;
    }

    /** The named child's content, or {@code null} when it is absent or not a stream. */
    byte[] stream(Entry storage, String name) throws IOException {
        // Lookup uppercases with Locale.ROOT, the same way collect built the keys.
        Entry e = children(storage).get(name.toUpperCase(Locale.ROOT));
        return (e != null && e.isStream()) ? bytes(e) : null;
    }

    /** The named child as a storage, or {@code null}. */
    Entry storage(Entry storage, String name) throws IOException {
        Entry e = children(storage).get(name.toUpperCase(Locale.ROOT));
        return (e != null && e.isStorage()) ? e : null;
    }

    /** A stream's content, through the regular or the mini chain. */
    byte[] bytes(Entry e) throws IOException {
        if (!e.isStream()) {
            throw new IOException("not a stream");
        }
        if (e.size == 0) {
            return new byte[0];
        }
        // No stream can be larger than the file that holds it, so this is rejected before any
        // chain is walked.
        if (e.size > data.length) {
            throw new IOException("stream larger than the file");
        }
        try {
            // Streams below the header's cutoff live in 64-byte mini sectors; larger ones use
            // regular sectors.
            return e.size < miniCutoff ? miniChain(e.start, e.size) : chain(e.start, e.size);
        } catch (IndexOutOfBoundsException | IllegalArgumentException x) {
            throw new IOException("damaged stream", x);
        }
    }

    /** Walks a binary tree of siblings in order into the map. Recursive, with
     *  revisits rejected and the depth capped at 256. */
    private void collect(int id, Map<String, Entry> out, BitSet seen, int depth) throws IOException {
        if (id == NOSTREAM) {
            return;
        }
        // The depth cap of 256 bounds the recursion, and the seen check rejects cycles and shared
        // subtrees.
        if (id < 0 || id >= entries.size() || seen.get(id) || depth > 256) {
            throw new IOException("directory is not a tree");
        }
        seen.set(id);
        Entry e = entries.get(id);
        collect(e.left, out, seen, depth + 1);
        // In-order insertion; two siblings whose names uppercase alike keep only the later one.
        out.put(e.name.toUpperCase(Locale.ROOT), e);
        collect(e.right, out, seen, depth + 1);
    }

    private List<Entry> readDirectory(byte[] dir) throws IOException {
        // Entries are 128 bytes; a trailing partial entry is dropped.
        int count = dir.length / 128;
        if (count == 0 || count > MAX_ENTRIES) {
            throw new IOException("bad directory size");
        }
        List<Entry> out = new ArrayList<>(count);
        ByteBuffer b = ByteBuffer.wrap(dir).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            int o = i * 128;
            int nameLength = b.getShort(o + 64) & 0xFFFF;   // bytes, including the null
            // nameLength counts bytes including the terminating null and is capped at 32 UTF-16
            // units; e.g. 12 bytes gives 5 chars, and 0 gives an empty name.
            int chars = Math.max(0, Math.min(32, nameLength / 2) - 1);
            String name = new String(dir, o, chars * 2, StandardCharsets.UTF_16LE);
            int type = b.get(o + 66) & 0xFF;
            long size = b.getLong(o + 120);
            // A 512-byte sector size means version 3, as enforced in the constructor.
            if (sectorSize == 512) {   // v3 sizes are 32-bit; the high half is ignored
                size &= 0xFFFFFFFFL;
            }
            out.add(new Entry(i, name, type, b.getInt(o + 68), b.getInt(o + 72), b.getInt(o + 76),
                    b.getInt(o + 116), size));
        }
        return out;
    }

    /** Sectors that actually fit in the data. Used to validate the header's claims
     *  about which structures are where. */
    private int sectorCount() {
        return data.length / Math.max(sectorSize, 512) + 1;
    }

    /** A whole sector's bytes as a view; a sector that does not fit entirely in
     *  the file is an error. The header occupies the first sector-sized slot. */
    private ByteBuffer sector(int id) throws IOException {
        // Sector slot 0 is the header, so sector id starts at (id + 1) * sectorSize, e.g. 512 for
        // sector 0 in v3. Long arithmetic avoids int overflow.
        long offset = (id + 1L) * sectorSize;
        if (id < 0 || offset + sectorSize > data.length) {
            throw new IOException("sector " + Integer.toUnsignedString(id) + " outside the file");
        }
        return ByteBuffer.wrap(data, (int) offset, sectorSize).slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Follows a regular sector chain. Revisits, free sectors and sectors outside
     *  the file are errors. */
    private byte[] chain(int start, long size) throws IOException {
        // Long.MAX_VALUE means read to the end of the chain; any other size must fit in an array.
        if (size < 0 || (size != Long.MAX_VALUE && size > Integer.MAX_VALUE)) {
            throw new IOException("bad stream size " + size);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each sector is taken at most once, so the walk ends within fat.length steps.
        BitSet seen = new BitSet();
        int s = start;
        while (s != ENDOFCHAIN) {
            if (s < 0 || s >= fat.length || s >= sectorCount() || seen.get(s)) {
                throw new IOException("broken sector chain");
            }
            seen.set(s);
            // Charged a full sector before copying, even when the last sector is short.
            if (!budget.take(sectorSize)) {
                throw new IOException(budget.why());
            }
            long offset = (s + 1L) * sectorSize;
            if (offset + sectorSize > data.length) {
                // The last sector may end before the fixed size: take what exists.
                if (offset >= data.length) {
                    throw new IOException("sector outside the file");
                }
                out.write(data, (int) offset, (int) (data.length - offset));
            } else {
                out.write(data, (int) offset, sectorSize);
            }
            // May overshoot by less than a sector; e.g. size 1000 with 512-byte sectors reads 1024
            // bytes and copyOf trims it to 1000.
            if (out.size() >= size) {
                break;   // the stream's length is known; stop there
            }
            s = fat[s];
        }
        byte[] all = out.toByteArray();
        if (size != Long.MAX_VALUE) {
            if (all.length < size) {
                throw new IOException("chain shorter than its stream");
            }
            return Arrays.copyOf(all, (int) size);
        }
        return all;
    }

    /** Follows the mini chain through the mini stream. */
    private byte[] miniChain(int start, long size) throws IOException {
        if (size < 0 || size > Integer.MAX_VALUE) {
            throw new IOException("bad stream size " + size);
        }
        // The stated length is charged before the buffer is allocated.
        if (!budget.take(size)) {
            throw new IOException(budget.why());
        }
        byte[] out = new byte[(int) size];
        int pos = 0;
        int s = start;
        int steps = 0;
        while (pos < size) {
            // The step count ends a looping mini chain after miniFat.length sectors.
            if (s < 0 || s >= miniFat.length || ++steps > miniFat.length) {
                throw new IOException("broken mini chain");
            }
            // Mini sectors are 64 bytes (mini shift 6, checked in the constructor).
            int offset = s * 64;
            if (offset + 64 > miniStream.length && offset + (size - pos) > miniStream.length) {
                throw new IOException("mini sector outside the mini stream");
            }
            // Only the remainder is copied from the last mini sector; e.g. size 100 copies 64,
            // then 36.
            int n = (int) Math.min(64, size - pos);
            System.arraycopy(miniStream, offset, out, pos, n);
            pos += n;
            s = miniFat[s];
        }
        return out;
    }
}
