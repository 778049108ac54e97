package com.branevik.job.link;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** The job link over TLS, for engines and hosts on other machines.
 *
 *  <p>The listening side shows its node certificate; the dialling side
 *  pins it: a pin is the hex SHA-256 of the certificate's public key, as
 *  {@link #fingerprint} gives it, or the leading 32 or more digits of one
 *  (what an enrolment code carries). Several pins may be given, comma
 *  separated. With no pin the certificate must chain to a root this JVM
 *  trusts and name the host. Who the dialler is, the link's own handshake
 *  proves with its {@link Identity}. */
public final class Tls {

  /** A dialled TLS link and the fingerprint of the certificate it showed. */
  public static final class Dialed {
    public final Transport transport;
    public final String fingerprint;

    public Dialed(Transport transport, String fingerprint) {
      this.transport = transport;
      this.fingerprint = fingerprint;
    }
  }

  /** Shortest pin prefix taken: 16 bytes, as an enrolment code carries. */
  static final int MIN_PIN = 32;

  private Tls() { }

  /** Dial tls:host:port. The handshake has the same time limit as the connect. */
  public static Dialed dial(String address, String pin, int ms) throws IOException {
    String a = address.trim();
    if (a.startsWith("tls:")) a = a.substring(4);
    InetSocketAddress to = Transport.socketAddress(a);
    Socket plain = new Socket();
    try {
      plain.connect(to, ms);
      SSLSocket s = handshake(plain, to.getHostString(), to.getPort(), pin, ms);
      return new Dialed(Transport.socket(s), fingerprint((X509Certificate) s.getSession().getPeerCertificates()[0]));
    } catch (IOException e) {
      plain.close();
      throw e;
    }
  }

  /** TLS over a connected socket, checked against the pins or, with none,
   *  against the JVM's roots and the host name. */
  static SSLSocket handshake(Socket plain, String host, int port, String pin, int ms) throws IOException {
    String pins = pin == null ? "" : pin.trim();
    SSLContext ctx;
    try {
      ctx = SSLContext.getInstance("TLS");
      ctx.init(null, pins.equals("") ? null : new TrustManager[]{ pinned(pins) }, null);
    } catch (Exception e) {
      throw new IOException("TLS: " + e);
    }
    // autoClose: closing the TLS socket closes the plain one under it.
    SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(plain, host, port, true);
    if (pins.equals("")) {
      SSLParameters p = s.getSSLParameters();
      p.setEndpointIdentificationAlgorithm("HTTPS");
      s.setSSLParameters(p);
    }
    s.setSoTimeout(ms);
    s.startHandshake();
    // The link has its own guards against silence from here on.
    s.setSoTimeout(0);
    return s;
  }

  /** Trusts a server certificate only by its key: the chain and the names do not count. */
  static X509TrustManager pinned(String pins) {
    return new X509TrustManager() {
      public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
        throw new CertificateException("the job link does not take client certificates");
      }
      public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
        if (chain == null || chain.length == 0) throw new CertificateException("no certificate was shown");
        String fp = fingerprint(chain[0]);
        if (!matches(pins, fp))
          throw new CertificateException("the certificate shown has key " + fp.substring(0, 16) + "..., not the one pinned");
      }
      public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    };
  }

  /** Whether one of the comma-separated pins is the fingerprint or a long
   *  enough start of it; case and colons do not count. */
  static boolean matches(String pins, String fp) {
    String[] list = pins.split(",");
    for (int x = 0; x < list.length; x++) {
      String p = list[x].replace(":", "").trim().toLowerCase();
      if (p.length() >= MIN_PIN && fp.startsWith(p)) return true;
    }
    return false;
  }

  /** A TLS listener on bind (all addresses when empty) and port. Handshakes
   *  happen on the accepted link's first read or write, not in accept. */
  public static Transport.Listener listen(SSLContext ctx, String bind, int port) throws IOException {
    SSLServerSocket ss = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket();
    boolean any = bind == null || bind.trim().equals("");
    try {
      ss.setReuseAddress(true);
      ss.bind(any ? new InetSocketAddress(port) : new InetSocketAddress(bind.trim(), port), 50);
    } catch (IOException e) {
      ss.close();
      throw e;
    }
    // An address that listens everywhere is given out under this machine's name.
    String host = any || ss.getInetAddress().isAnyLocalAddress() ? InetAddress.getLocalHost().getHostName() : bind.trim();
    return Transport.listener(ss, "tls:" + Transport.hostPort(host, ss.getLocalPort()));
  }

  /** The hex SHA-256 of the certificate's public key, in lower case. */
  public static String fingerprint(X509Certificate cert) {
    try {
      byte[] d = MessageDigest.getInstance("SHA-256").digest(cert.getPublicKey().getEncoded());
      StringBuilder sb = new StringBuilder(64);
      for (int x = 0; x < d.length; x++) sb.append(Character.forDigit((d[x] >> 4) & 0xf, 16)).append(Character.forDigit(d[x] & 0xf, 16));
      return sb.toString();
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
