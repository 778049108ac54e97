package com.branevik.job.link;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

/** The bytes under a {@link Connection}: a socket, a Unix socket, a
 *  process's pipes, or a web socket ({@link WsLink}).
 *
 *  <p>Addresses name the kind: {@code tcp:host:port}, {@code uds:/path},
 *  and {@code tls:host:port} for {@link Tls}. Closing is once only; the
 *  close callback runs after the streams are closed. */
public final class Transport {

  /** Where transports come in. */
  public interface Listener {
    /** The next one, blocking. An IOException means the listener is done. */
    Transport accept() throws IOException;
    /** The address a dialler gives {@link Transport#dial} or {@link Tls#dial}. */
    String address();
    void close();
  }

  final InputStream in;
  final OutputStream out;
  final String peer;
  final Closeable under;
  final Runnable on_close;
  final AtomicBoolean closed = new AtomicBoolean(false);

  Transport(InputStream in, OutputStream out, String peer, Closeable under, Runnable on_close) {
    this.in = in; this.out = out; this.peer = peer; this.under = under; this.on_close = on_close;
  }

  public InputStream in() { return in; }
  public OutputStream out() { return out; }
  /** The other end, as host:port for a socket, or the name given. */
  public String peer() { return peer; }

  public void close() {
    if (!closed.compareAndSet(false, true)) return;
    // Either stream may already be gone; closing is best effort on each.
    if (under != null) try { under.close(); } catch (IOException ignored) {}
    try { out.close(); } catch (IOException ignored) {}
    try { in.close(); } catch (IOException ignored) {}
    if (on_close != null) on_close.run();
  }

  // ---- factories ------------------------------------------------------

  /** A connected socket, plain or TLS. */
  public static Transport socket(Socket s) throws IOException {
    // Frames are flushed whole by the connection's writer, so nothing is gained by waiting to
    // coalesce them.
    s.setTcpNoDelay(true);
    String peer = s.getInetAddress() == null ? "?" : s.getInetAddress().getHostAddress() + ":" + s.getPort();
    return new Transport(s.getInputStream(), s.getOutputStream(), peer, s, null);
  }

  /** Any pair of streams, a child process's for one. on_close may be null. */
  public static Transport streams(InputStream in, OutputStream out, String name, Runnable on_close) {
    return new Transport(in, out, name, null, on_close);
  }

  /** Dial a tcp: or uds: address; a bare host:port is taken as tcp. */
  public static Transport dial(String address, int ms) throws IOException {
    String a = address.trim();
    if (a.startsWith("uds:")) {
      SocketChannel ch = SocketChannel.open(UnixDomainSocketAddress.of(a.substring(4)));
      return new Transport(Channels.newInputStream(ch), Channels.newOutputStream(ch), a, ch, null);
    }
    if (a.startsWith("tcp:")) a = a.substring(4);
    Socket s = new Socket();
    try {
      s.connect(socketAddress(a), ms);
      return socket(s);
    } catch (IOException e) {
      s.close();
      throw e;
    }
  }

  /** A listener on 127.0.0.1 and a free port, for this machine's own engines. */
  public static Listener listenLoopback() throws IOException {
    ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    return listener(ss, "tcp:" + hostPort(ss.getInetAddress().getHostAddress(), ss.getLocalPort()));
  }

  /** A listener on a Unix socket; a file left there by an earlier run is
   *  replaced, and closing removes it. */
  public static Listener listenUnix(Path path) throws IOException {
    Files.deleteIfExists(path);
    ServerSocketChannel ss = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
    try {
      ss.bind(UnixDomainSocketAddress.of(path));
    } catch (IOException e) {
      ss.close();
      throw e;
    }
    String address = "uds:" + path;
    return new Listener() {
      public Transport accept() throws IOException {
        SocketChannel ch = ss.accept();
        return new Transport(Channels.newInputStream(ch), Channels.newOutputStream(ch), address, ch, null);
      }
      public String address() { return address; }
      public void close() {
        try { ss.close(); } catch (IOException ignored) {}
        try { Files.deleteIfExists(path); } catch (IOException ignored) {}
      }
    };
  }

  /** A listener over a bound server socket, plain or TLS. */
  static Listener listener(ServerSocket ss, String address) {
    return new Listener() {
      public Transport accept() throws IOException {
        Socket s = ss.accept();
        try { return socket(s); }
        catch (IOException e) { s.close(); throw e; }
      }
      public String address() { return address; }
      public void close() { try { ss.close(); } catch (IOException ignored) {} }
    };
  }

  // ---- addresses ------------------------------------------------------

  /** host:port, with brackets kept off the host and put back round an IPv6 one. */
  static InetSocketAddress socketAddress(String host_port) throws IOException {
    int colon = host_port.lastIndexOf(':');
    if (colon <= 0) throw new IOException("not a host:port address: " + host_port);
    String host = host_port.substring(0, colon);
    if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
    try {
      return new InetSocketAddress(host, Integer.parseInt(host_port.substring(colon + 1).trim()));
    } catch (IllegalArgumentException e) {
      throw new IOException("not a host:port address: " + host_port);
    }
  }

  static String hostPort(String host, int port) {
    return (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
  }
}
