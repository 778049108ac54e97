package branevik.update;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

// Binary deltas between jars. Instead of the whole new file we ship
// "take this old file, change these bytes". A delta pack is a zip of patches
// for one step from one version's files to the next.
//
// Installing: the pack has to make the exact files of the new manifest, or
// the file is not made.
public class Delta {

    // A patch: add new bytes, copy from the old file.
    static final byte[] MAGIC = "CDLT1\n".getBytes(StandardCharsets.US_ASCII);
    static final int BLOCK = 32;
    static final long MUL = 1099511628211L;
    // A patch has to be smaller than this share of the whole file, or the pack ships the file.
    static final double WORTH = 0.80;
    static final int MAX_INDEX = 1 << 22;

    // Make a patch that turns old into neu.
    public static byte[] diff(byte[] old, byte[] neu) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        raw.write(MAGIC);
        writeVarint(raw, old.length);
        writeVarint(raw, neu.length);
        // The copy commands and the new bytes go out deflated.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        try (DeflaterOutputStream def = new DeflaterOutputStream(raw, deflater, 65536)) {
            // Closing def at the end of the try finishes the deflate stream before raw is read.
            // The Deflater was passed in, so the stream does not end it, and the finally frees its
            // native memory.
            new Differ(old, neu, def).run();
        } finally {
            deflater.end();
        }
        return raw.toByteArray();
    }

    static final class Differ {
        final byte[] old, neu;
        final OutputStream out;
        // old file block index: open addressing keyed by rolling hash
        long[] keys;
        int[] pos;
        int mask;
        long pow = 1;
        long lastCopyEnd = 0; // old file offset the decoder would be at

        Differ(byte[] old, byte[] neu, OutputStream out) {
            this.old = old;
            this.neu = neu;
            this.out = out;
            for (int x = 0; x < BLOCK - 1; x++)
                pow *= MUL;
        }

        long hash(byte[] b, int at) {
            long h = 0;
            for (int x = 0; x < BLOCK; x++)
                h = h * MUL + (b[at + x] & 0xff) + 1; // +1: zero bytes still count
            return h;
        }

        int slot(long h) {
            // mix the full hash so the slot depends on all of its bits,
            // not only the low ones
            long z = h * 0x9E3779B97F4A7C15L;
            return (int) (z >>> 33) & mask;
        }

        void index() {
            int blocks = old.length / BLOCK;
            int cap = 16;
            // Twice as many slots as blocks, at least 16 and a power of two, so mask works and the
            // table stays at most half full. find() then always reaches an empty slot and stops.
            while (cap < blocks * 2)
                cap <<= 1;
            keys = new long[cap];
            pos = new int[cap];
            java.util.Arrays.fill(pos, -1);
            mask = cap - 1;
            // Only block-aligned offsets of old are indexed, while run() tries every offset of
            // neu.
            for (int b = 0; b < blocks; b++) {
                long h = hash(old, b * BLOCK);
                int s = slot(h);
                while (pos[s] >= 0 && keys[s] != h)
                    s = (s + 1) & mask;
                // When two old blocks share a hash, the first offset is kept.
                if (pos[s] < 0) {
                    keys[s] = h;
                    pos[s] = b * BLOCK;
                }
            }
        }

        int find(long h) {
            int s = slot(h);
            while (pos[s] >= 0) {
                if (keys[s] == h)
                    return pos[s];
                s = (s + 1) & mask;
            }
            return -1;
        }

        boolean same(int o, int n) {
            for (int x = 0; x < BLOCK; x++)
                if (old[o + x] != neu[n + x])
                    return false;
            return true;
        }

        void record(int addFrom, int addTo, int copyAt, int copyLen) throws IOException {
            writeVarint(out, addTo - addFrom);
            out.write(neu, addFrom, addTo - addFrom);
            writeVarint(out, copyLen);
            if (copyLen > 0) {
                // The offset is stored relative to where the previous copy ended, zigzag so it may
                // go backwards: previous end 1000, next copy at 960 gives -40, written as 79.
                // apply() tracks lastCopyEnd the same way, starting at 0 and moving only on
                // non-empty copies, so both sides have to change together.
                writeZigzag(out, copyAt - lastCopyEnd);
                lastCopyEnd = copyAt + (long) copyLen;
            }
        }

        void run() throws IOException {
            int pending = 0; // start of run of new bytes not yet written
            int i = 0;
            if (old.length >= BLOCK && neu.length >= BLOCK) {
                index();
                long h = hash(neu, 0);
                while (i + BLOCK <= neu.length) {
                    int o = find(h);
                    // Equal hashes do not prove equal bytes, so the block is compared before it is
                    // used.
                    if (o >= 0 && same(o, i)) {
                        int ns = i, os = o, ne = i + BLOCK, oe = o + BLOCK;
                        // Grow the match backwards only down to pending, so no byte already
                        // written by an earlier add or copy is covered twice.
                        while (ns > pending && os > 0 && neu[ns - 1] == old[os - 1]) {
                            ns--;
                            os--;
                        }
                        while (ne < neu.length && oe < old.length && neu[ne] == old[oe]) {
                            ne++;
                            oe++;
                        }
                        record(pending, ns, os, ne - ns);
                        i = ne;
                        pending = i;
                        h = i + BLOCK <= neu.length ? hash(neu, i) : h;
                        continue;
                    }
                    // slide the window one byte
                    if (i + BLOCK < neu.length)
                        h = (h - ((neu[i] & 0xff) + 1) * pow) * MUL + (neu[i + BLOCK] & 0xff) + 1;
                    i++;
                }
            }
            // The closing record has copyLen 0, which apply() reads as the end. Every copy
            // recorded inside the loop is at least BLOCK long, so zero never comes earlier. If old
            // or neu is shorter than BLOCK, this one record carries all of neu as an add.
            record(pending, neu.length, 0, 0);
        }
    }

    // Patch old into the new file, no larger than maxNew, and check it comes
    // out at exactly the size the patch names.
    public static long apply(byte[] old, InputStream patch, OutputStream out, long maxNew) throws IOException {
        byte[] head = patch.readNBytes(MAGIC.length);
        if (!java.util.Arrays.equals(head, MAGIC))
            throw new IOException("not a CrushDelta 1 patch");
        long oldSize = readVarint(patch);
        long newSize = readVarint(patch);
        if (oldSize != old.length)
            throw new IOException("the patch is for a file of " + oldSize + " bytes, not " + old.length);
        // maxNew is checked before inflating, so a patch naming a huge size is turned away before
        // any work.
        if (newSize > maxNew)
            throw new IOException("the patch makes " + newSize + " bytes, more than " + maxNew);
        Inflater inflater = new Inflater();
        try {
            InputStream in = new InflaterInputStream(patch, inflater, 65536);
            long n = 0;
            long lastCopyEnd = 0;
            byte[] buf = new byte[65536];
            for (;;) {
                long add = readVarint(in);
                // Each add and copy is checked against what is left of newSize before any byte is
                // written, so out never gets more than newSize bytes, even from a damaged patch.
                if (add > newSize - n)
                    throw new IOException("the patch adds past the size it names");
                while (add > 0) {
                    int got = in.read(buf, 0, (int) Math.min(buf.length, add));
                    if (got < 0)
                        throw new EOFException("the patch ends inside an add");
                    out.write(buf, 0, got);
                    add -= got;
                    n += got;
                }
                long copy = readVarint(in);
                if (copy == 0)
                    break;
                long at = lastCopyEnd + readZigzag(in);
                // Checked as copy > old.length - at, not at + copy > old.length, so it cannot
                // overflow. Once it passes, at and copy both fit in an int for the write below.
                if (at < 0 || copy > old.length - at)
                    throw new IOException("the patch copies outside the old file");
                if (copy > newSize - n)
                    throw new IOException("the patch copies past the size it names");
                out.write(old, (int) at, (int) copy);
                n += copy;
                lastCopyEnd = at + copy;
            }
            if (n != newSize)
                throw new IOException("the patch made " + n + " bytes, not the " + newSize + " it names");
            return n;
        } finally {
            inflater.end();
        }
    }

    /**
     * Seven bits per byte, low group first, high bit set on every byte but the last: 300 is
     * written as 0xAC 0x02. The unsigned shift lets a negative value end after ten bytes.
     */
    static void writeVarint(OutputStream out, long v) throws IOException {
        while ((v & ~0x7fL) != 0) {
            out.write((int) ((v & 0x7f) | 0x80));
            v >>>= 7;
        }
        out.write((int) v);
    }

    static void writeZigzag(OutputStream out, long v) throws IOException {
        // Zigzag maps 0, -1, 1, -2 to 0, 1, 2, 3, so small negative offsets stay short.
        writeVarint(out, (v << 1) ^ (v >> 63));
    }

    static long readVarint(InputStream in) throws IOException {
        long v = 0;
        // At most ten groups of seven bits. A set sign bit in the result means the value is above
        // Long.MAX_VALUE, and it is rejected.
        for (int shift = 0; shift < 64; shift += 7) {
            int b = in.read();
            if (b < 0)
                throw new EOFException("the patch ends early");
            v |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                if (v < 0)
                    throw new IOException("a number in the patch is out of range");
                return v;
            }
        }
        throw new IOException("a number in the patch is too long");
    }

    static long readZigzag(InputStream in) throws IOException {
        long z = readVarint(in);
        return (z >>> 1) ^ -(z & 1);
    }

    // ----- The pack: a zip of patches the updater can use. -----

    public static class Stats {
        public int patches, whole;
        public long packBytes, filesBytes;
    }

    // Make the one-step pack from one version's files (old) to the next
    // version's (build). The old files are found per manifest entry by a
    // function.
    public static Stats writePack(Manifest from, Manifest to, byte[] toManifest, java.util.function.Function<Manifest.Entry, File> old, File build, File out) throws Exception {
        return writePack(from, to, toManifest, old, build, out, true);
    }

    // checkNew off skips checking the new files against their manifest entries.
    public static Stats writePack(Manifest from, Manifest to, byte[] toManifest, java.util.function.Function<Manifest.Entry, File> old, File build, File out, boolean checkNew) throws Exception {
        Set<String> has = new HashSet<>();
        for (Manifest.Entry e : from.files)
            has.add(e.sha256);
        Stats stats = new Stats();
        StringBuilder index = new StringBuilder("branevik-delta\t1\nfrom\t" + from.version() + "\nto\t" + to.version() + "\nto_manifest\t" + Manifest.sha256(toManifest) + "\n");
        // TreeMaps, so entries are written in sha256 order whatever the manifest order.
        Map<String, byte[]> patches = new TreeMap<>();
        Map<String, File> wholes = new TreeMap<>();
        for (Manifest.Entry e : to.files) {
            // Skips content the old version already has under any path, and content already in
            // this pack under another path. There is one row per sha256, naming the first path
            // met.
            if (has.contains(e.sha256) || patches.containsKey(e.sha256) || wholes.containsKey(e.sha256))
                continue;
            File newFile = new File(build, e.path);
            if (checkNew)
                Manifest.checkFile(e, newFile);
            stats.filesBytes += e.size;
            Manifest.Entry oe = from.entry(e.path);
            File oldFile = oe == null ? null : old.apply(oe);
            // A patch needs an old entry at the same path. An empty new file always goes whole.
            if (oldFile != null && e.size > 0) {
                byte[] patch = diff(Files.readAllBytes(oldFile.toPath()), Files.readAllBytes(newFile.toPath()));
                // A patch is kept only below WORTH of the file's size: for a 1,000,000 byte file
                // it has to be under 800,000 bytes.
                if (patch.length < e.size * WORTH) {
                    patches.put(e.sha256, patch);
                    index.append("patch\t").append(e.sha256).append('\t').append(e.size).append('\t').append(oe.sha256).append('\t').append(oe.size).append('\t').append(e.path).append('\n');
                    stats.patches++;
                    continue;
                }
            }
            wholes.put(e.sha256, newFile); // goes whole, still checked against its size when staged
            index.append("whole\t").append(e.sha256).append('\t').append(e.size).append('\t').append(e.path).append('\n');
            stats.whole++;
        }
        // Callers get null, not Stats, when there is nothing to ship.
        if (patches.isEmpty() && wholes.isEmpty())
            return null; // nothing new to ship
        out.getAbsoluteFile().getParentFile().mkdirs();
        // Written to a .part beside out and moved over it only once the zip is closed, so a failed
        // run leaves no cut-off pack under the final name.
        File part = new File(out.getAbsoluteFile().getParentFile(), out.getName() + ".part");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(part), StandardCharsets.UTF_8)) {
            z.setLevel(Deflater.BEST_COMPRESSION);
            put(z, "delta.txt", index.toString().getBytes(StandardCharsets.UTF_8));
            z.setLevel(Deflater.NO_COMPRESSION); // the patches are deflated already
            for (Map.Entry<String, byte[]> p : patches.entrySet())
                put(z, "patch/" + p.getKey(), p.getValue());
            z.setLevel(Deflater.BEST_COMPRESSION);
            for (Map.Entry<String, File> w : wholes.entrySet())
                put(z, "whole/" + w.getKey(), Files.readAllBytes(w.getValue().toPath()));
        }
        Files.move(part.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        stats.packBytes = out.length();
        return stats;
    }

    static void put(ZipOutputStream z, String name, byte[] b) throws IOException {
        ZipEntry e = new ZipEntry(name);
        // A fixed time, so entry timestamps do not vary from one build to the next.
        e.setTimeLocal(Sign.FIXED_TIME);
        z.putNextEntry(e);
        z.write(b);
        z.closeEntry();
    }

    // A delta pack, open for building files. Close it when done.
    public static class Pack implements AutoCloseable {
        public String from, to, toManifest;
        final Map<String, String[]> bySha = new HashMap<>(); // sha -> {kind, size, ...}
        public boolean gives(String sha256) {
            return bySha.containsKey(sha256);
        }

        final ZipFile zip;

        Pack(File f) throws Exception {
            zip = new ZipFile(f);
            try {
                ZipEntry e = zip.getEntry("delta.txt");
                // getSize can be -1 when unknown, so the read below also stops at one byte past 4
                // MiB.
                if (e == null || e.getSize() > 4194304L)
                    throw new IOException("no delta.txt, or one too large");
                String text;
                try (InputStream in = zip.getInputStream(e)) {
                    byte[] b = in.readNBytes(4194304 + 1);
                    if (b.length > 4194304)
                        throw new IOException("delta.txt is too large");
                    text = new String(b, StandardCharsets.UTF_8);
                }
                if (!text.startsWith("branevik-delta\t1\n"))
                    throw new IOException("not a delta pack");
                // Rows with the wrong field count or a bad sha256, size or path are skipped, not
                // fatal. A later row for the same sha256 replaces an earlier one.
                for (String line : text.split("\n")) {
                    String[] f2 = line.split("\t");
                    if (f2[0].equals("from") && f2.length == 2)
                        from = f2[1];
                    else if (f2[0].equals("to") && f2.length == 2)
                        to = f2[1];
                    else if (f2[0].equals("to_manifest") && f2.length == 2)
                        toManifest = f2[1];
                    else if (f2[0].equals("patch") && f2.length == 6 && sha(f2[1]) && num(f2[2]) && sha(f2[3]) && num(f2[4]) && Manifest.badPath(f2[5]) == null)
                        bySha.put(f2[1], new String[] { "patch", f2[2], f2[3], f2[4], f2[5] });
                    else if (f2[0].equals("whole") && f2.length == 4 && sha(f2[1]) && num(f2[2]) && Manifest.badPath(f2[3]) == null)
                        bySha.put(f2[1], new String[] { "whole", f2[2], f2[3] });
                    // other lines are skipped
                }
                if (!Manifest.safeVersion(from) || !Manifest.safeVersion(to))
                    throw new IOException("the pack names no from or to version");
            } catch (Exception t) {
                zip.close();
                throw t;
            }
        }

        static boolean sha(String s) {
            return s.matches("[0-9a-f]{64}");
        }

        static boolean num(String s) {
            // At most 15 digits, so Long.parseLong on these fields cannot overflow.
            return s.matches("[0-9]{1,15}");
        }

        // Build the file for an entry of the new manifest, from the pack's
        // patches and the old files found by the function. The staging part
        // is moved to out only when its sha256 and size check out. Returns
        // false when the pack has nothing for the entry or its size disagrees;
        // throws when building from the pack fails.
        public boolean make(Manifest.Entry e, java.util.function.Function<Manifest.Entry, File> base, File out) throws Exception {
            String[] spec = bySha.get(e.sha256);
            if (spec == null || Long.parseLong(spec[1]) != e.size)
                return false; // the pack knows nothing about that file, or its size disagrees
            // The .part sits beside out, so the move stays within one directory.
            File part = new File(out.getAbsoluteFile().getParentFile(), out.getName() + ".part");
            try {
                if (spec[0].equals("patch")) {
                    // the old file has to match the hash and size the patch row names
                    Manifest.Entry oe = new Manifest.Entry(spec[2], Long.parseLong(spec[3]), e.kind, spec[4]);
                    File of = base.apply(oe);
                    if (of == null)
                        throw new IOException("no file here holds the old " + spec[4] + " the patch starts from");
                    // The old file is checked against the row before patching, so a wrong base
                    // fails here.
                    Manifest.checkFile(oe, of);
                    ZipEntry pe = zip.getEntry("patch/" + e.sha256);
                    if (pe == null)
                        throw new IOException("the pack has no patch for " + e.path);
                    byte[] old = Files.readAllBytes(of.toPath());
                    try (InputStream in = zip.getInputStream(pe); OutputStream dest = new BufferedOutputStream(new FileOutputStream(part), 1 << 18)) {
                        // e.size is the limit, so apply() rejects a patch that names a larger
                        // file.
                        apply(old, in, dest, e.size);
                    }
                } else { // whole: read only until the manifest's size, so a big file in the pack can not fill the disk
                    ZipEntry we = zip.getEntry("whole/" + e.sha256);
                    if (we == null)
                        throw new IOException("the pack has no copy of " + e.path);
                    try (InputStream in = zip.getInputStream(we); OutputStream dest = new FileOutputStream(part)) {
                        byte[] buf = new byte[1 << 18];
                        int got;
                        // left counts down from the manifest size, and a read past it throws. A
                        // short file is caught by the sha256 check below.
                        for (long left = e.size; left >= 0 && (got = in.read(buf)) >= 0; left -= got) {
                            if (got > left)
                                throw new IOException(e.path + " in the pack is longer than its manifest says");
                            dest.write(buf, 0, got);
                        }
                    }
                }
                Manifest.checkFile(e, part); // whatever built it, the sha256 decides
                Files.move(part.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return true;
            } finally {
                // After a successful move the .part is gone. On any failure this removes what was
                // written.
                part.delete();
            }
        }

        @Override
        public void close() throws IOException {
            zip.close();
        }
    }

    // Read the pack's index. Throws if the file is not a pack this updater understands.
    public static Pack readPack(File f) throws Exception {
        return new Pack(f);
    }

    // Paths the pack can rebuild.
    static List<String> paths(Pack p) {
        List<String> v = new ArrayList<>();
        for (String[] m : p.bySha.values())
            v.add(m[m.length - 1]);
        return v;
    }
}
