package com.branevik.job.link;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

/** The job link through the server's web port: an HTTP upgrade to a web
 *  socket (RFC 6455), whose binary frames carry the link's bytes.
 *
 *  <p>Engines dial {@code wss://server/JOBLINK/} (or {@code ws://}); the
 *  server answers the upgrade with {@link #accept} and hands the streams to
 *  {@link #accepted}. What the client sends is masked, what the server
 *  sends is not; pings are answered, and a close frame ends the stream. */
public final class WsLink {

  static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
  /** The path the server routes to the job link, used when the address has none. */
  static final String PATH = "/JOBLINK/";
  static final int MAX_HEADERS = 16 << 10;

  private WsLink() { }

  /** True for a ws:// or wss:// address, in any case, blanks round it aside. */
  public static boolean is(String address) {
    String a = address == null ? "" : address.trim().toLowerCase();
    return a.startsWith("ws://") || a.startsWith("wss://");
  }

  /** The Sec-WebSocket-Accept answer to a Sec-WebSocket-Key. */
  public static String accept(String ws_key) {
    try {
      byte[] d = MessageDigest.getInstance("SHA-1").digest((ws_key.trim() + GUID).getBytes(StandardCharsets.US_ASCII));
      return Base64.getEncoder().encodeToString(d);
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The server's side, once the 101 answer is written. */
  public static Transport accepted(InputStream in, OutputStream out, String name, Runnable on_close) {
    FramesOut o = new FramesOut(out, false);
    return Transport.streams(new FramesIn(in, o), o, name, on_close);
  }

  /** Dial a ws:// or wss:// address and upgrade. A wss:// certificate is
   *  checked as {@link Tls#dial} checks one: by the pin, or with none by the
   *  JVM's roots; its fingerprint comes back, empty for ws://. */
  public static Tls.Dialed dial(String address, String pin, int ms) throws IOException {
    URI u;
    try {
      u = new URI(address.trim());
    } catch (Exception e) {
      throw new IOException("not a web socket address: " + address);
    }
    boolean secure = u.getScheme().equalsIgnoreCase("wss");
    if (u.getHost() == null) throw new IOException("no host in " + address);
    int port = u.getPort() > 0 ? u.getPort() : secure ? 443 : 80;
    String path = u.getRawPath() == null || u.getRawPath().equals("") ? PATH : u.getRawPath();
    if (u.getRawQuery() != null) path += "?" + u.getRawQuery();

    Socket s = new Socket();
    try {
      s.connect(new InetSocketAddress(u.getHost(), port), ms);
      String fingerprint = "";
      if (secure) {
        javax.net.ssl.SSLSocket t = Tls.handshake(s, u.getHost(), port, pin, ms);
        fingerprint = Tls.fingerprint((java.security.cert.X509Certificate) t.getSession().getPeerCertificates()[0]);
        s = t;
      }
      s.setSoTimeout(ms);
      String key = Base64.getEncoder().encodeToString(Identity.random(16));
      OutputStream out = s.getOutputStream();
      out.write(("GET " + path + " HTTP/1.1\r\nHost: " + u.getHost() + (u.getPort() > 0 ? ":" + port : "")
          + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: " + key
          + "\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
      out.flush();
      InputStream in = s.getInputStream();
      String[] lines = headers(in).split("\r\n");
      if (lines[0].split(" ").length < 2 || !lines[0].split(" ")[1].equals("101"))
        throw new IOException("the server at " + address + " did not take the job link: " + lines[0]);
      String got = "";
      for (int x = 1; x < lines.length; x++)
        if (lines[x].toLowerCase().startsWith("sec-websocket-accept:")) got = lines[x].substring(lines[x].indexOf(':') + 1).trim();
      if (!got.equals(accept(key))) throw new IOException("the server at " + address + " answered the upgrade wrongly");
      s.setSoTimeout(0);
      FramesOut o = new FramesOut(out, true);
      Transport t = new Transport(new FramesIn(in, o), o, Transport.hostPort(u.getHost(), port), s, null);
      return new Tls.Dialed(t, fingerprint);
    } catch (IOException e) {
      s.close();
      throw e;
    }
  }

  /** The answer's status line and headers, up to the blank line. */
  static String headers(InputStream in) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    int state = 0;
    while (state < 4) {
      int c = in.read();
      if (c < 0) throw new EOFException("the server closed during the upgrade");
      b.write(c);
      if (b.size() > MAX_HEADERS) throw new IOException("the upgrade answer is longer than " + MAX_HEADERS + " bytes");
      // Counts through \r\n\r\n; any other byte starts over.
      state = (c == '\r' && (state == 0 || state == 2)) || (c == '\n' && (state == 1 || state == 3)) ? state + 1 : c == '\r' ? 1 : 0;
    }
    return b.toString("ISO-8859-1");
  }

  /** Frames out: each write is one binary frame, masked on the client side. */
  static final class FramesOut extends OutputStream {
    final OutputStream out;
    final boolean mask;

    FramesOut(OutputStream out, boolean mask) { this.out = out; this.mask = mask; }

    @Override public void write(int b) throws IOException { write(new byte[]{ (byte) b }, 0, 1); }

    @Override public void write(byte[] b, int off, int len) throws IOException {
      if (len > 0) frame(2, b, off, len);
    }

    /** One frame; synchronized so a pong from the reader never lands inside a data frame. */
    synchronized void frame(int opcode, byte[] b, int off, int len) throws IOException {
      ByteArrayOutputStream h = new ByteArrayOutputStream(14);
      h.write(0x80 | opcode);
      int m = mask ? 0x80 : 0;
      if (len < 126) h.write(m | len);
      else if (len < 65536) { h.write(m | 126); h.write(len >>> 8); h.write(len); }
      else { h.write(m | 127); for (int x = 7; x >= 0; x--) h.write(x >= 4 ? 0 : len >>> (8 * x)); }
      byte[] body = b;
      if (mask) {
        byte[] k = Identity.random(4);
        h.write(k, 0, 4);
        body = new byte[len];
        for (int x = 0; x < len; x++) body[x] = (byte) (b[off + x] ^ k[x & 3]);
        off = 0;
      }
      out.write(h.toByteArray());
      out.write(body, off, len);
    }

    @Override public synchronized void flush() throws IOException { out.flush(); }

    @Override public void close() throws IOException {
      try { frame(8, new byte[0], 0, 0); flush(); } catch (IOException ignored) { }
      out.close();
    }
  }

  /** Frames in: the payloads of data frames, one after another, as a stream. */
  static final class FramesIn extends InputStream {
    final InputStream in;
    final FramesOut answer;
    long left = 0;
    byte[] key = null;
    long at = 0;
    boolean ended = false;

    FramesIn(InputStream in, FramesOut answer) { this.in = in; this.answer = answer; }

    @Override public int read() throws IOException {
      byte[] b = new byte[1];
      return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    @Override public int read(byte[] b, int off, int len) throws IOException {
      if (len == 0) return 0;
      while (left == 0) if (ended || !next()) return -1;
      int n = in.read(b, off, (int) Math.min(len, left));
      if (n < 0) throw new EOFException("the web socket was cut inside a frame");
      if (key != null) for (int x = 0; x < n; x++) b[off + x] ^= key[(int) ((at + x) & 3)];
      at += n;
      left -= n;
      return n;
    }

    /** Reads frame headers until a data frame; false at a close frame. */
    boolean next() throws IOException {
      for (;;) {
        int b0 = in.read();
        if (b0 < 0) { ended = true; return false; }
        int b1 = must(in.read());
        long len = b1 & 0x7f;
        if (len == 126) len = (must(in.read()) << 8) | must(in.read());
        else if (len == 127) { len = 0; for (int x = 0; x < 8; x++) len = (len << 8) | must(in.read()); }
        if (len < 0) throw new IOException("a web socket frame of negative length");
        key = null;
        if ((b1 & 0x80) != 0) { key = new byte[4]; for (int x = 0; x < 4; x++) key[x] = (byte) must(in.read()); }
        at = 0;
        int opcode = b0 & 0x0f;
        if (opcode <= 2) { left = len; if (len > 0) return true; continue; }
        // Control frames carry at most 125 bytes.
        if (len > 125) throw new IOException("a web socket control frame of " + len + " bytes");
        byte[] body = new byte[(int) len];
        for (int x = 0; x < body.length; x++) body[x] = (byte) (must(in.read()) ^ (key == null ? 0 : key[x & 3]));
        if (opcode == 8) { ended = true; return false; }
        if (opcode == 9) { answer.frame(10, body, 0, body.length); answer.flush(); }
      }
    }

    static int must(int b) throws IOException {
      if (b < 0) throw new EOFException("the web socket was cut inside a frame header");
      return b;
    }

    @Override public void close() throws IOException { in.close(); }
  }
}
