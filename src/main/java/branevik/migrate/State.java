/*
 * Persists migration progress under target/migration. state.json holds a free-form JSON object,
 * and copied.tsv holds one tab-separated record per copied file, keyed by relative path. load
 * reads both files, put records the current sizes and times of a source and its copy, and save
 * writes both back through reader.write. seen marks which paths were put since load, as distinct
 * from records only read from disk.
 */
package branevik.migrate;

import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

public class State {
    public static class Rec {
        public String rel;
        public String kind;
        public String src;
        public long src_size;
        public long src_time;
        public long dst_size;
        public long dst_time;

        /**
         * Field order here must match the indexes that parse reads.
         */
        String line() {
            return rel + "\t" + kind + "\t" + src + "\t" + src_size + "\t" + src_time + "\t" + dst_size + "\t" + dst_time;
        }

        static Rec parse(String l) {
            // A limit of -1 keeps trailing empty fields, so a record with an empty last field
            // still has 7 parts.
            String[] p = l.split("\t", -1);
            if (p.length < 7)
                return null;
            Rec r = new Rec();
            r.rel = p[0];
            r.kind = p[1];
            r.src = p[2];
            try {
                r.src_size = Long.parseLong(p[3]);
                r.src_time = Long.parseLong(p[4]);
                r.dst_size = Long.parseLong(p[5]);
                r.dst_time = Long.parseLong(p[6]);
            } catch(NumberFormatException e) {
                return null;	// a malformed line
            }
            return r;
        }
    }

    final File dir;
    public JSONObject meta = new JSONObject();
    public final LinkedHashMap<String, Rec> files = new LinkedHashMap<String, Rec>();
    public final Set<String> seen = new HashSet<String>();	// paths recorded through put

    State(File target) {
        this.dir = new File(LegacyReader.canon(target), "migration");
    }

    public boolean exists() {
        return new File(dir, "state.json").isFile();
    }

    /**
     * Absent files give an empty state; a state.json that is not a JSON object leaves meta empty.
     * Any read or parse error becomes an IllegalStateException. A later line with the same rel
     * replaces an earlier one.
     */
    public static State load(File target) {
        State st = new State(target);
        try {
            File j = new File(st.dir, "state.json");
            if (j.isFile()) {
                Object o = JSONValue.parseWithException(new String(Files.readAllBytes(j.toPath()), StandardCharsets.UTF_8));
                if (o instanceof JSONObject)
                    st.meta = (JSONObject)o;
            }
            File t = new File(st.dir, "copied.tsv");
            if (t.isFile()) {
                try(BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(t), StandardCharsets.UTF_8))) {
                    for (String l = r.readLine(); l != null; l = r.readLine()) {
                        Rec rec = Rec.parse(l);
                        if (rec != null)
                            st.files.put(rec.rel, rec);
                    }
                }
            }
        } catch(Exception e) {
            throw new IllegalStateException("migration/state.json or copied.tsv does not read: " + e);
        }
        return st;
    }

    public String source() {
        Object o = meta.get("source");
        return o == null? "" : o.toString();
    }

    public Rec get(String rel) {
        return files.get(rel);
    }

    /**
     * Sizes and times are read from disk at call time, and File gives 0 for a missing file.
     * Re-putting a rel replaces its record but keeps its position in the map.
     */
    public void put(String rel, String kind, File src, File dst) {
        Rec r = new Rec();
        r.rel = rel;
        r.kind = kind;
        r.src = src.getPath();
        r.src_size = src.length();
        r.src_time = src.lastModified();
        r.dst_size = dst.length();
        r.dst_time = dst.lastModified();
        files.put(rel, r);
        seen.add(rel);
    }

    /**
     * copied.tsv is written before state.json, with records in map order: loaded ones first, then
     * new ones.
     */
    public void save(LegacyReader reader) throws Exception {
        StringBuilder b = new StringBuilder();
        for (Rec r : files.values())
            b.append(r.line()).append('\n');
        reader.write(new File(dir, "copied.tsv"), b.toString().getBytes(StandardCharsets.UTF_8));
        reader.write(new File(dir, "state.json"), meta.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

}
