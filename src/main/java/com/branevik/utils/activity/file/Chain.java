package com.branevik.utils.activity.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The period receipts: for each finished day a line recording its generation and a hash of the day
 * file, chained to the previous receipt by the SHA-256 of that line.
 */
public final class Chain {
    private Chain() {
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    public static String sha256(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Append one day's receipt, linked to whatever came before.
     */
    public static synchronized void append(File log, String day, int gen, String dayHash) throws IOException {
        List<String> lines = lines(log);
        // The first receipt links to "0". Later receipts hash the whole previous line, including
        // its timestamp.
        String prev = lines.isEmpty() ? "0" : sha256(lines.get(lines.size() - 1));
        String line = day + "\t" + gen + "\t" + dayHash + "\t" + prev + "\t" + System.currentTimeMillis();
        log.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(log, true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            // Synced before returning, so a receipt that was reported as written survives a crash.
            out.getFD().sync();
        }
    }

    public static List<String> lines(File log) throws IOException {
        List<String> out = new ArrayList<>();
        if (!log.exists()) {
            return out;
        }
        for (String s : new String(Codec.readAll(log), StandardCharsets.UTF_8).split("\n")) {
            // Blank lines are skipped here, so they never take part in the chain.
            if (!s.trim().isEmpty()) {
                out.add(s);
            }
        }
        return out;
    }

    /** The newest line of the chain, or an empty string if there is none. */
    public static String head(File log) throws IOException {
        List<String> l = lines(log);
        return l.isEmpty() ? "" : l.get(l.size() - 1);
    }

    /**
     * The latest generation and hash recorded for each day; damaged or unlinked lines are added to
     * problems.
     */
    public static Map<String, String[]> verify(File log, List<String> problems) throws IOException {
        Map<String, String[]> latest = new LinkedHashMap<>();
        List<String> lines = lines(log);
        String prev = "0";
        for (int x = 0; x < lines.size(); x++) {
            String[] p = lines.get(x).split("\t");
            if (p.length < 5) {
                problems.add(log + " line " + (x + 1) + " is damaged");
                // A damaged line still becomes the link target, so the next line is not also
                // reported as unlinked.
                prev = sha256(lines.get(x));
                continue;
            }
            if (!p[3].equals(prev)) {
                // The line is reported but still counted.
                problems.add(log + " line " + (x + 1) + " does not follow the line before it (the chain was changed)");
            }
            // A later receipt for the same day replaces the earlier one. The day keeps its first
            // position in the iteration order.
            latest.put(p[0], new String[]{p[1], p[2]});
            prev = sha256(lines.get(x));
        }
        return latest;
    }
}
