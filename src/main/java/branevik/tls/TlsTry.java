/*
 * Runs a short-lived TLS listener for one configured certificate and probes it. start validates
 * the keystore with the same check serving uses, builds an SSLContext from it, binds a server
 * socket and records it in the shared trials map. It then launches a worker that accepts
 * connections until the deadline, handing each to answer, which replies with a fixed HTML page.
 * Before returning, start handshakes with its own listener once per public hostname and reports
 * the port, deadline and probe results. stop closes a running trial by name, and the accept loop's
 * cleanup removes only its own entry.
 */
package branevik.tls;

import com.branevik.client.File_S;
import com.branevik.client.Worker;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Log;
import branevik.server.ServerStatus;
import branevik.server.daemon.TlsKeystoreWatch;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

// Serving a certificate for a few minutes on a port of its own, with a small
// page, so it can be seen working in a browser before anything depends on it.
public class TlsTry {
    /**
     * One running trial, shared between the accept worker, which reads until and the socket, and
     * stop, which closes the socket to end it early.
     */
    static class Trial {
        String name;
        SSLServerSocket socket;
        long until;
    }

    // at most one trial per "use when", keyed by its name: trying it again
    // means closing the trial that was already running on it
    static final ConcurrentHashMap<String, Trial> trials = new ConcurrentHashMap<String, Trial>();

    public static JSONObject start(Properties request, String user) throws Exception {
        Properties row = TlsCommands.found(request);
        String name = row.getProperty("name");
        int minutes = 10;
        try {
            // The duration is clamped to 1..30 minutes, and a missing or non-numeric value keeps
            // 10: "45" gives 30, "0" gives 1 and "abc" gives 10.
            minutes = Math.max(1, Math.min(30, Integer.parseInt(request.getProperty("minutes", "10"))));
        } catch (Exception e) {
        }
        // Any trial already running under this name is closed first, so its accept loop ends and
        // its port is freed before a new one is bound.
        stop(name);

        // the certificate exactly as it would be served: the check which
        // serving runs, so the one which goes up cannot be one this refuses
        String path = row.getProperty("path", "");
        File_S f = TlsKeystoreWatch.file(path);
        byte[] bytes = Files.readAllBytes(f.toPath());
        X509Certificate leaf;
        try {
            // The check's message is turned into a readable reason, and the failure is reported as
            // a refusal of the "try" command.
            leaf = TlsKeystoreWatch.checkKeyStore(path, bytes, TlsCertificates.ksPass(row),
                    TlsCertificates.keyPass(row));
        } catch (Exception e) {
            throw new TlsCommands.Refused("try", "It cannot be served as it is: "
                    + TlsReasons.of(e.getMessage()).text(TlsReasons.name(path)));
        }

        KeyStore ks = TlsKeystoreWatch.keyStore(path);
        String ks_pass = ServerStatus.thisObj.common_code.decode_pass(TlsCertificates.ksPass(row));
        String key_pass = ServerStatus.thisObj.common_code.decode_pass(TlsCertificates.keyPass(row));
        ks.load(new ByteArrayInputStream(bytes), ks_pass.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key password is tried first; if the key manager cannot be initialised with it, the
        // keystore password is tried instead.
        try {
            kmf.init(ks, key_pass.toCharArray());
        } catch (Exception e) {
            kmf.init(ks, ks_pass.toCharArray());
        }
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the platform defaults, and only the server
        // side is authenticated.
        ctx.init(kmf.getKeyManagers(), null, null);

        // on the configured trial port, or on any free port when none valid is set;
        // on the requested local address, or on all of them
        int port = ServerStatus.IG("tls_try_port");
        InetAddress local = null;
        try {
            String ip = request.getProperty("tls_local_ip", "").trim();
            if (!ip.equals(""))
                local = InetAddress.getByName(ip);
            if (local != null && local.isAnyLocalAddress())
                local = null;
        } catch (Exception e) {
            local = null;
        }
        SSLServerSocket ss = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket();
        ss.setReuseAddress(true);
        // Zero, negative or out-of-range ports become 0, which lets the system pick a free port.
        // The real port is always read back through getLocalPort, and the backlog is 20.
        int bind_port = (port > 0 && port < 65536) ? port : 0;
        try {
            ss.bind(local == null ? new InetSocketAddress(bind_port) : new InetSocketAddress(local, bind_port), 20);
        } catch (Exception e) {
            try {
                ss.close();
            } catch (Exception e2) {
            }
            throw e;
        }
        // probe through the bound address, or the loopback when bound to all
        String probe_ip = local == null ? "127.0.0.1" : local.getHostAddress();

        Trial t = new Trial();
        t.name = name;
        t.socket = ss;
        t.until = System.currentTimeMillis() + minutes * 60000L;
        // The trial is registered before the worker starts, so stop can already find it. Lowercase
        // keys mean names differing only in case share one slot.
        trials.put(name.toLowerCase(), t);

        // The page is built once and served unchanged to every connection. The certificate's name
        // and expiry go through html so they cannot break the markup.
        final String page = "<!doctype html><meta charset=utf-8><title>CrushMFT: certificate trial</title>"
                + "<body style=\"font-family:sans-serif;max-width:40rem;margin:3rem auto\">"
                + "<h1>This is the new certificate</h1>"
                + "<p>" + html(TlsCertificates.cn(leaf.getSubjectX500Principal().getName()))
                + ", valid until " + html(TlsCertificates.date(leaf.getNotAfter())) + ".</p>"
                + "<p>A padlock in your browser's address bar, with no warning, means it works for the"
                + " address you typed. This page stops answering at "
                + html(new SimpleDateFormat("HH:mm").format(new Date(t.until))) + ".</p></body>";
        Worker.startWorker(new Runnable() {
            public void run() {
                try {
                    while (!ss.isClosed() && System.currentTimeMillis() < t.until) {
                        // A one-second accept timeout lets the loop recheck the deadline, so the
                        // trial stops answering within about a second of until.
                        ss.setSoTimeout(1000);
                        Socket s;
                        try {
                            s = ss.accept();
                        } catch (SocketTimeoutException e) {
                            continue;
                        }
                        // Each connection gets its own worker, so a slow client cannot hold up
                        // accepting the next one.
                        Worker.startWorker(new Runnable() {
                            public void run() {
                                answer(s, page);
                            }
                        }, "TLS trial connection");
                    }
                } catch (Exception e) {
                    // A closed socket means stop ended the trial on purpose, so only other
                    // failures are logged.
                    if (!ss.isClosed())
                        Log.log("SERVER", 1, "TLS: the trial of " + name + " stopped: " + e);
                } finally {
                    try {
                        ss.close();
                    } catch (Exception e) {
                    }
                    // The two-argument remove deletes the entry only while it still maps to this
                    // Trial. A newer trial started under the same name is left in place.
                    trials.remove(name.toLowerCase(), t);
                }
            }
        }, "TLS trial " + name);

        // probe it once per public hostname: the certificate served must be
        // this one, and it must cover the name
        JSONArray probes = new JSONArray();
        String fp = TlsServed.fingerprint(leaf);
        String hosts = ServerStatus.SG("tls_public_hostnames").trim();
        // Hostnames are split on commas and whitespace, so "a.com, b.com" gives two probes. An
        // empty setting gives one probe with an empty host, which counts as covered.
        String[] h = hosts.equals("") ? new String[] { "" } : hosts.split("[,\\s]+");
        for (int x = 0; x < h.length; x++) {
            JSONObject p = new JSONObject();
            p.put("host", h[x]);
            try {
                X509Certificate got = TlsServed.handshake(probe_ip, ss.getLocalPort(), false, h[x]);
                boolean ok = TlsServed.fingerprint(got).equals(fp);
                // A probe is ok only when the served fingerprint matches this leaf and the leaf's
                // DNS names cover the lowercased host.
                boolean covered = h[x].equals("") || TlsCertificates.covers(TlsCertificates.dnsNames(leaf),
                        h[x].toLowerCase());
                p.put("ok", Boolean.valueOf(ok && covered));
                p.put("words", !ok ? "something else was served"
                        : covered ? "served, and it covers this name"
                                : "served, but it does not cover this name: browsers will warn");
            } catch (Exception e) {
                p.put("ok", Boolean.FALSE);
                p.put("words", "no TLS answer: " + TlsReasons.raw(e));
            }
            probes.add(p);
        }
        Log.log("SERVER", 0, "TLS: " + user + " is trying " + name + " on port " + ss.getLocalPort()
                + (local == null ? "" : " of " + local.getHostAddress()) + " for " + minutes + " minute(s).");

        JSONObject result = new JSONObject();
        result.put("port", Long.valueOf(ss.getLocalPort()));
        result.put("address", local == null ? "" : local.getHostAddress());
        result.put("minutes", Long.valueOf(minutes));
        result.put("until", Instant.ofEpochMilli(t.until).toString());
        result.put("probes", probes);
        return result;
    }

    static void answer(Socket s, String page) {
        try {
            // The ten-second timeout bounds both the handshake and the read, so a silent client
            // cannot hold this worker indefinitely.
            s.setSoTimeout(10000);
            ((SSLSocket) s).startHandshake();
            // read the request head, up to the blank line or 8192 characters,
            // before answering with the page
            InputStream in = s.getInputStream();
            StringBuffer head = new StringBuffer();
            int c;
            // The request's content is never examined, and any request gets the same page. Reading
            // stops at end of stream, at about 8192 characters, or at the blank line ending the
            // head.
            while ((c = in.read()) >= 0 && head.length() < 8192) {
                head.append((char) c);
                if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n"))
                    break;
            }
            byte[] body = page.getBytes("UTF8");
            OutputStream out = s.getOutputStream();
            // Content-Length uses the UTF-8 byte count, not the character count, since the page
            // may hold multibyte characters.
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n"
                    + "Content-Length: " + body.length + "\r\nCache-Control: no-store\r\n"
                    + "Connection: close\r\n\r\n").getBytes("UTF8"));
            out.write(body);
            out.flush();
        } catch (Exception e) {
        } finally {
            try {
                // Every connection is closed after one answer, matching the Connection: close
                // header; errors just drop the connection.
                s.close();
            } catch (Exception e) {
            }
        }
    }

    public static JSONObject stop(String name) {
        // Removing and closing the socket makes the trial's accept throw, which ends its loop. An
        // empty result is returned whether or not a trial was running.
        Trial t = trials.remove(name.toLowerCase());
        if (t != null)
            try {
                t.socket.close();
            } catch (Exception e) {
            }
        return new JSONObject();
    }

    static String html(String s) {
        // The ampersand is replaced first so the entities added afterwards are not escaped again:
        // "a<b&c" becomes "a&lt;b&amp;c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
