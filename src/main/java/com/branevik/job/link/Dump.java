package com.branevik.job.link;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Command-line dump of a job link capture: one line per frame, bodies
 *  shown as their value, binary as its size.
 *
 *    java com.branevik.job.link.Dump link.bin
 */
public final class Dump {

  public static void main(String[] args) throws IOException {
    if (args.length < 1) { System.out.println("usage: Dump < file>"); return; }
    try (InputStream in = new FileInputStream(args[0])) {
      dump(in, new PrintWriter(System.out, true));
    }
  }

  /** Skips the 8 byte preface if present, so captures with and without
   *  it can be read the same way. */
  public static void dump(InputStream raw, PrintWriter out) throws IOException {
    DataInputStream in = new DataInputStream(new BufferedInputStream(raw));
    // mark(8) allows the 8 bytes to be rewound when they are not a preface.
    in.mark(8);
    byte[] p = new byte[8];
    // A short read or a different magic resets, so the first frame is read from the start.
    int k = in.read(p);
    if (k == 8 && p[0] == 'C' && p[1] == 'J' && p[2] == 'L' && p[3] == 'K')
      out.println("preface: version " + p[4] + "." + p[5]);
    else in.reset();

    long count = 0;
    for (;;) {
      Frame f;
      // A frame that cannot be read ends the dump and reports how many frames came before it.
      try { f = Frame.read(in); }
      catch (IOException e) {
        out.println("damaged after " + count + " frames: " + e.getMessage());
        return;
      }
      if (f == null) { out.println(count + " frames"); return; }
      count++;

      String text;
      try {
        byte[] plain = f.plain();
        Object v = com.branevik.job.link.Values.decode(plain, 0, plain.length, null);
        // Event batches carry encoded bodies; decode them for display.
        if (f.type == Msg.EVENTS && v instanceof Map) v = events((Map)v);
        text = show(v);
      } catch (IOException e) {
        // A body that does not decode is shown by its size, and the dump goes on.
        text = "(" + f.body.length + " bytes that do not decode: " + e.getMessage() + ")";
      }
      out.println("#" + count + " ch" + f.channel + " " + Msg.name(f.type)
          + ((f.flags & Frame.DEFLATED) != 0 ? " deflated" : "")
          + " " + f.body.length + "B " + text);
    }
  }

  /** The event batch with each event's "b" bytes decoded where they
   *  decode, so a reader sees values rather than opaque bytes. */
  static Object events(Map m) {
    List l = com.branevik.job.link.Values.list(m, "l");
    for (int x = 0; x < l.size(); x++) {
      Map e = (Map)l.get(x);
      byte[] b = com.branevik.job.link.Values.bytes(e, "b");
      // An event that does not decode keeps its bytes, which show prints as a size.
      if (b != null) try { e.put("b", com.branevik.job.link.Values.decode(b)); } catch (IOException ok) {}
    }
    return m;
  }

  /** A value on one line, binary as its size. */
  static String show(Object v) {
    if (v == null) return "-";
    if (v instanceof byte[]) return "<" + ((byte[])v).length + " bytes>";
    // Newlines are escaped so each frame stays on one line.
    if (v instanceof String) return "\"" + ((String)v).replace("\n", "\\n") + "\"";
    if (v instanceof Map) {
      StringBuilder sb = new StringBuilder("{");
      Iterator it = ((Map)v).entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry e = (Map.Entry)it.next();
        sb.append(e.getKey()).append('=').append(show(e.getValue()));
        if (it.hasNext()) sb.append(", ");
      }
      return sb.append('}').toString();
    }
    if (v instanceof List) {
      StringBuilder sb = new StringBuilder("[");
      List l = (List)v;
      for (int x = 0; x < l.size(); x++) { if (x > 0) sb.append(", "); sb.append(show(l.get(x))); }
      return sb.append(']').toString();
    }
    return String.valueOf(v);
  }
}
