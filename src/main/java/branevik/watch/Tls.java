package branevik.watch;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class Tls {
  // Returns null when the certificate chains to a root the JVM trusts and does not expire within 14 days;
  // otherwise a sentence saying what is wrong. A certificate that no client accepts is down as far as its clients are.
  public static String check(String host, int port, String pin) {
    X509Certificate leaf = null;
    String trust = null;
    try {
      // The server certificate must verify against the JVM's roots: the attempted handshake does that job.
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(null, null, null);
      try(Socket plain = new Socket()) {
        plain.connect(new InetSocketAddress(host, port), 10000);
        // Layered over an already connected socket so that the 10-second connect timeout applies.
        // autoClose true makes closing either socket close both.
        SSLSocket s = (SSLSocket)ctx.getSocketFactory().createSocket(plain, host, port, true);
        SSLParameters p = s.getSSLParameters();
        // HTTPS endpoint identification makes the handshake check the host name as well as the
        // chain.
        p.setEndpointIdentificationAlgorithm("HTTPS");
        s.setSSLParameters(p);
        s.setSoTimeout(10000);
        s.startHandshake();
        leaf = (X509Certificate)s.getSession().getPeerCertificates()[0];
      }
    }
    catch(Exception e) {
      trust = (e.getMessage() == null ? e.toString() : e.getMessage());
    }
    if(leaf == null) {
      // The chain check failed or the handshake did: read the certificate anyway so that expiry and a pin can be reported
      // on a certificate that is already broken.
      try {
        final X509Certificate[] got = new X509Certificate[1];
        TrustManager tm = new X509TrustManager() {
          public void checkClientTrusted(X509Certificate[] c, String a) {
          }

          // Accepts any chain only to capture the leaf. This handshake checks neither the chain
          // nor the host name.
          public void checkServerTrusted(X509Certificate[] c, String a) {
            got[0] = c[0];
          }

          public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
          }
        };
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] { tm }, null);
        try(Socket plain = new Socket()) {
          plain.connect(new InetSocketAddress(host, port), 10000);
          SSLSocket s = (SSLSocket)ctx.getSocketFactory().createSocket(plain, host, port, true);
          s.setSoTimeout(10000);
          s.startHandshake();
        }
        leaf = got[0];
      }
      catch(Exception e) {
        return host + ":" + port + ": TLS handshake failed: " + Outside.words(e);
      }

      // A pin is compared only after the normal check failed, and a match clears that failure, as
      // for a self-signed certificate. Colons are stripped and the case is lowered first.
      String p = (pin == null ? "" : pin.replace(":", "").trim().toLowerCase());
      if(leaf != null && !p.equals("")) {
        try {
          String fp = Outside.hex(MessageDigest.getInstance("SHA-256").digest(leaf.getEncoded()));
          if(fp.equals(p)) trust = null;
          else trust = "the certificate's SHA-256 " + fp + " is not the pinned one";
        }
        catch(Exception e) {
        }
      }
    }
    StringBuffer sb = new StringBuffer();
    if(trust != null) sb.append(host).append(":").append(port).append(": a client would not trust it: ").append(trust);
    if(leaf != null) {
      // Integer division truncates toward zero. 13.9 days left reads as 13, and a certificate that
      // expired less than a day ago reads as "expires in 0 day(s)".
      long days = (leaf.getNotAfter().getTime() - System.currentTimeMillis()) / (24L * 3600 * 1000);
      if(days < 14) {
        sb.append(sb.length() > 0 ? "; " : host + ":" + port + ": ").append(days < 0 ? "the certificate expired " + -days + " day(s) ago" : "the certificate expires in " + days + " day(s)").append(" (").append(new SimpleDateFormat("yyyy-MM-dd").format(leaf.getNotAfter())).append(")");
      }
    }
    return (sb.length() == 0 ? null : sb.toString());
  }
}
