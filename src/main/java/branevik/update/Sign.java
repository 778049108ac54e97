package branevik.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The signed release's files: zip entries carry one fixed time, so a pack made twice is the same
 * bytes; an offline bundle is unpacked only after its manifest passed the caller's checks, and only
 * the files that manifest names. */
public class Sign {

    public static final LocalDateTime FIXED_TIME = LocalDateTime.of(1980, 1, 1, 0, 0);

    /** The checks a bundle's manifest must pass before anything is unpacked */
    public interface Check { void accept(Manifest m) throws UpdateException; }

    /**
     * Unpacks the bundle's release.txt (at the zip's root or under CrushMFT27/) and, once check
     * took it, each file it names, at most its size, into tmp.
     */
    public static Manifest unzipBundle(File zip, File tmp, Check check) throws Exception {
        try (ZipFile z = new ZipFile(zip)) {
            ZipEntry me = entry(z, VersionStore.RELEASE);
            if (me == null) throw new UpdateException("manifest", zip.getName() + " holds no " + VersionStore.RELEASE);
            Manifest m;
            try (InputStream in = z.getInputStream(me)) { m = Manifest.parse(in.readNBytes(4194304)); }
            check.accept(m);
            for (Manifest.Entry e : m.files) {
                String bad = Manifest.badPath(e.path);
                if (bad != null) throw new UpdateException("file", e.path + ": " + bad);
                ZipEntry ze = entry(z, e.path);
                if (ze == null) continue;
                File out = new File(tmp, e.path);
                out.getParentFile().mkdirs();
                try (InputStream in = z.getInputStream(ze); OutputStream o = new FileOutputStream(out)) {
                    byte[] b = new byte[65536];
                    long left = e.size;
                    int r;
                    while ((r = in.read(b)) >= 0) {
                        if (r > left) throw new UpdateException("file", e.path + " in " + zip.getName() + " is longer than its manifest says");
                        o.write(b, 0, r);
                        left -= r;
                    }
                }
            }
            return m;
        }
    }

    static ZipEntry entry(ZipFile z, String path) {
        ZipEntry e = z.getEntry(path);
        return e != null ? e : z.getEntry("CrushMFT27/" + path);
    }
}
