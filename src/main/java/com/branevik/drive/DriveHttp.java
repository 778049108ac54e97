/*
 * Talks to a file-transfer server's web interface over HTTP or HTTPS, turning each RemoteApi
 * operation into a form-encoded command POST, a ranged GET or a PUT. A login stores a session
 * cookie value and a c2f token in volatile fields that later requests read, and command() fails as
 * offline until login() has set a session. Commands, reads and uploads capture the session they
 * sent; when expired() reports it dead, they call relogin() and retry once. Transport failures go
 * through wrap() and refusal text through classify(), so callers see DriveError codes,
 * OfflineException or plain IOException. Mutations hold one lock, so they run one at a time.
 */
package com.branevik.drive;

import com.branevik.client.CertPinException;
import com.branevik.client.CertPinStore;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsKeyStores;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.UnresolvedAddressException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/** The CrushMFT backend API over the web interface. One session per instance, logged in again when it dies; mutating commands are serialized. */
public class DriveHttp implements RemoteApi {
    /**
     * Scope name that trustManager() passes to the pin store when verifying or pinning server
     * chains.
     */
    static final String PIN_SCOPE = "crushclient";
    /**
     * Largest range read() will request, 64 MiB; send() lets a response body reach this plus 1 MiB
     * before failing.
     */
    static final int MAX_RESPONSE = 64 * 1024 * 1024;
    /**
     * Cap on the body of an upload's reply, 1 MiB, enforced by CappedBytes.
     */
    static final long UPLOAD_REPLY_MAX = 1024 * 1024;

    final DriveConfig cfg;
    /**
     * Scheme and host:port with a trailing slash; every request URL is this plus a relative path,
     * such as WebInterface/function/ for commands.
     */
    final String base;
    /**
     * Host name alone, used for certificate pinning and in offline and handshake messages.
     */
    final String host;
    /**
     * Built once in the constructor and never follows redirects, so expired() can see a redirect
     * to a login page.
     */
    final HttpClient http;

    /** One login at a time: if several ops all trip a dead session, only one of them logs in again. */
    final Object login_lock = new Object();
    /** Serializes the mutating commands. Listing, stat and reads stay fully parallel. */
    final Object mutate_lock = new Object();

    /**
     * Session cookie value sent with every request; the empty string means no session, which makes
     * command() throw OfflineException. Each op reads it once per attempt and passes that copy to
     * expired() and relogin().
     */
    volatile String crush_auth = "";
    /**
     * Digest algorithm the server named in a login response header, or MD5 when it named none;
     * uploadDigest() builds the upload digest from it.
     */
    volatile String checksum_alg = "MD5";
    /**
     * Token appended as c2f= to every command body; set by doLogin().
     */
    volatile String c2f = "";

    /** Offset added to every mdtm date, learned by setModified() from the date read back after setting it. */
    volatile long tz_delta = 0L;

    DriveLog log = DriveLog.NONE;

    /**
     * Validates the URL, then builds the one HttpClient; the URL and TLS settings are fixed for
     * the life of the instance.
     */
    public DriveHttp(DriveConfig cfg) throws IOException {
        this.cfg = cfg;
        String b = cfg.base_url.trim();
        // A blank URL fails with code 9 before any parsing, the same code as a non-HTTP scheme
        // below.
        if (b.equals("")) throw new DriveError(9, "No server URL is set.");
        URI u = URI.create(b);
        if (u.getScheme() == null || u.getHost() == null || !(u.getScheme().equalsIgnoreCase("http") || u.getScheme().equalsIgnoreCase("https")))
            throw new DriveError(9, "The server URL must be http:// or https://: " + b);
        // Drops user info and any path. For an authority of "me@host:8443" this gives "host:8443";
        // with no '@', indexOf returns -1, so the whole authority stays.
        this.base = u.getScheme().toLowerCase() + "://" + u.getRawAuthority().substring(u.getRawAuthority().indexOf('@') + 1) + "/";
        this.host = u.getHost();

        HttpClient.Builder hb = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NEVER)
                .connectTimeout(Duration.ofMillis(Math.min(cfg.timeout_ms, 15000)));
        // ProxySelector.getDefault() may return null, so a proxy is set only when one is
        // installed.
        ProxySelector proxies = ProxySelector.getDefault();
        if (proxies != null) hb.proxy(proxies);

        // TLS objects are built only for https; plain http keeps the client's defaults.
        if (base.startsWith("https")) {
            try {
                SSLContext sslc = SSLContext.getInstance("TLS");
                // Key managers for the client certificate (null when none is configured), plus the
                // custom trust manager that chooses between pinning and JVM validation.
                sslc.init(keyManagers(cfg.client_cert_path), new TrustManager[] { trustManager() }, new SecureRandom());
                hb.sslContext(sslc);
                SSLParameters params = sslc.getDefaultSSLParameters();
                // The protocol list comes from a system property, comma-separated with spaces
                // ignored; "TLSv1.2, TLSv1.3" becomes the two names.
                String protocols = System.getProperty("crushmft.tls_version_client", "TLSv1.2,TLSv1.3");
                params.setProtocols(protocols.replace(" ", "").split(","));
                hb.sslParameters(params);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("TLS setup failed: " + e, e);
            }
        }
        this.http = hb.build();
    }

    public void setLog(DriveLog log) { this.log = log == null ? DriveLog.NONE : log; }

    // --- Session ---

    /** Logs in, one thread at a time. */
    public void login() throws IOException {
        // Holding login_lock keeps this login from overlapping a relogin() on another thread.
        synchronized (login_lock) { doLogin(); }
    }

    /**
     * Posts the credentials without a session cookie and fills checksum_alg, crush_auth and c2f
     * from the answer. Both of its callers, login() and relogin(), hold login_lock around it.
     */
    void doLogin() throws IOException {
        String body = "command=login"
                + "&username=" + enc(cfg.username)
                + "&password=" + enc(cfg.password)
                + "&clientid=CrushDrive";
        HttpRequest req = HttpRequest.newBuilder(URI.create(base + "WebInterface/function/"))
                .timeout(Duration.ofMillis(cfg.timeout_ms))
                .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .header("X-CrushMFT-Checksum", "SHA-256")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        HttpResponse<byte[]> resp = send(req, cfg.timeout_ms);
        String text = text(resp);
        String auth = cookie(resp, "CrushAuth");
        String said = resp.headers().firstValue("X-CrushMFT-Checksum").orElse("").trim();
        // checksum_alg is updated even when the login is refused below.
        checksum_alg = said.equals("") ? "MD5" : said;

        String response = between(text, "<response>", "</response>");
        if (response == null) response = "";

        // The one-time-password challenge is checked first, so it gets its own message instead of
        // the generic refusal.
        if (response.toLowerCase().indexOf("challenge_otp") >= 0)
            throw new DriveError(5, "This account needs a one time password, which CrushMFTDrive does not support.");
        // Success needs both a non-empty session cookie and "success" in the response. Otherwise
        // the message uses the <message> text, then the HTTP status when the response is empty,
        // then the raw response.
        if (auth == null || auth.equals("") || response.toLowerCase().indexOf("success") < 0) {
            String message = between(text, "<message>", "</message>");
            throw new DriveError(5, "Login refused"
                    + (message != null && !message.trim().equals("") ? ": " + message.trim()
                                           : response.equals("") ? " (HTTP " + resp.statusCode() + ")" : ": " + response));
        }
        // Set only after the checks, so a refused login leaves crush_auth unchanged (empty when
        // relogin() cleared it).
        crush_auth = auth;

        // Token sources in order: a <c2f> element, then a c2f cookie, then a separate getC2F
        // request; the first non-blank one wins.
        String token = between(text, "<c2f>", "</c2f>");
        if (token == null || token.trim().equals("")) token = cookie(resp, "CrushC2F");
        if (token == null || token.trim().equals("")) token = fetchC2F(auth);
        c2f = token == null ? "" : token.trim();
        log.info("Logged in to " + base + " as " + cfg.username);
    }

    /**
     * Asks for the token using the new session cookie; no c2f parameter is sent, since none is
     * known yet. For the fallback, a session of "abcdef123" gives "f123", and a session of four or
     * fewer characters is used whole.
     */
    String fetchC2F(String auth) throws IOException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(base + "WebInterface/function/"))
                .timeout(Duration.ofMillis(cfg.timeout_ms))
                .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .header("Cookie", "CrushAuth=" + auth)
                .POST(HttpRequest.BodyPublishers.ofString("command=getC2F"))
                .build();
        String text = text(send(req, cfg.timeout_ms));
        String token = between(text, "<c2f>", "</c2f>");
        if (token != null && !token.trim().equals("")) return token.trim();
        // Without a c2f answer, the last four characters of the session id serve as the token.
        return auth.length() > 4 ? auth.substring(auth.length() - 4) : auth;
    }

    /** Called by an op that just tripped a dead session. Only re-logs in if no other thread already replaced the session that op used. */
    void relogin(String seen_auth) throws IOException {
        synchronized (login_lock) {
            // Returns when another thread has already installed a different, non-empty session
            // since the caller read seen_auth, and the caller retries with it. An empty crush_auth
            // means no session, so a login always happens then.
            if (!crush_auth.equals(seen_auth) && !crush_auth.equals("")) return;
            log.info("Session expired, logging in again.");
            // Cleared before logging in, so if doLogin() throws, later commands fail at once as
            // offline instead of sending the dead session.
            crush_auth = "";
            doLogin();
        }
    }

    /** Best effort logout. */
    public void logout() {
        if (crush_auth.equals("")) return;
        // Goes through command(), which never re-logs-in for logout; any failure is ignored.
        try { command("command=logout", false); } catch (Exception ignored) { }
        // Cleared even when the logout command failed.
        crush_auth = "";
    }

    @Override public void close() { logout(); }

    // --- Directory listings ---

    /** Directory listing in the stat_dmz format, one item per line. Items named ".", ".." or with a slash are skipped. */
    @Override
    public List<RemoteItem> list(String dir) throws IOException {
        // The listing path always ends in one slash, with "/" kept as is; "/docs" is sent as
        // "/docs/".
        String path = dir.equals("/") ? "/" : dir + "/";
        String text = command("command=getXMLListing&format=stat_dmz&path=" + enc(path), false);
        int start = text.indexOf("<listing>");
        // lastIndexOf, so the block runs to the final closing tag.
        int end = text.lastIndexOf("</listing>");
        if (start < 0 || end < start) {
            // No listing block: an error answer, or a folder the server refuses to show.
            String response = between(text, "<response>", "</response>");
            // Without a response element the whole text is classified; code 2 applies when no
            // keyword matches.
            throw classify("list " + dir, response == null ? text : decode(response), 2);
        }
        // error_msg is searched only in the text before <listing> and after </listing>, so the
        // listing lines themselves are not searched.
        String error = between(text.substring(0, start) + text.substring(end), "<error_msg>", "</error_msg>");

        List<RemoteItem> items = new ArrayList<RemoteItem>();
        // Lines split on LF or CRLF; lines that parseStat() rejects come back null and are
        // dropped.
        String[] lines = text.substring(start + "<listing>".length(), end).split("\r?\n");
        for (int x = 0; x < lines.length; x++) {
            RemoteItem item = parseStat(lines[x]);
            if (item != null && !item.name.equals("") && !item.name.equals(".") && !item.name.equals("..") && item.name.indexOf('/') < 0)
                items.add(item);
        }
        // An empty listing with an error_msg is a refusal; surface it rather than pretending the folder is empty.
        if (items.size() == 0 && error != null && !error.trim().equals(""))
            throw classify("list " + dir, decode(error), 2);
        return items;
    }

    @Override
    public RemoteItem stat(String path) throws IOException {
        // The root is answered locally, without a request, as a directory of size 0 with the
        // current time as modified and 0 as created.
        if (path.equals("/")) return new RemoteItem("", true, 0, System.currentTimeMillis(), 0);
        String text = command("command=stat&format=stat_dmz&path=" + enc(path), false);
        String response = between(text, "<response>", "</response>");
        if (response == null) throw new IOException("Unexpected stat answer for " + path + ": " + snippet(text));
        response = response.trim();
        // An ERROR: answer is reported as a refusal.
        if (response.startsWith("ERROR:")) throw new DriveError(5, decode(response.substring("ERROR:".length())));
        RemoteItem item = parseStat(response);
        // The name is replaced with the last segment of the requested path ("/a/b.txt" gives
        // "b.txt"), whatever name the server sent; null when the answer did not parse.
        return item == null ? null : item.withName(last(path));
    }

    // --- File transfers ---

    /** Downloads bytes [start, end_inclusive] with a Range request. */
    @Override
    public InputStream read(String path, long start, long end_inclusive) throws IOException {
        // An end before the start gives an empty stream and sends no request.
        if (end_inclusive < start) return new ByteArrayInputStream(new byte[0]);
        // The range is inclusive: bytes 0..99 make len 100.
        long len = end_inclusive - start + 1;
        if (len > MAX_RESPONSE) throw new IOException("Range too large: " + len);
        // At most two attempts; the second runs only after relogin() for an expired session.
        for (int attempt = 0; attempt < 2; attempt++) {
            // Captured before sending, so expired() and relogin() compare against the session this
            // attempt used.
            String auth = crush_auth;
            HttpRequest req = HttpRequest.newBuilder(URI.create(base + encPath(path)))
                    .timeout(Duration.ofMillis(cfg.timeout_ms))
                    .header("Cookie", "CrushAuth=" + auth)
                    .header("Range", "bytes=" + start + "-" + end_inclusive)
                    .GET().build();
            // The deadline grows by one second per 32 KiB: a 1 MiB range adds 1048576*1000/32768 =
            // 32000 ms to the configured timeout.
            long budget = cfg.timeout_ms + len * 1000L / 32768;
            HttpResponse<byte[]> resp = send(req, budget);
            int code = resp.statusCode();
            // The text is passed as null, so the c2f refusal check in expired() does not apply to
            // downloads.
            if (expired(resp, null, auth)) {
                if (attempt == 0) { relogin(auth); continue; }
                throw new DriveError(5, "Session refused while reading " + path);
            }
            if (code == 404) throw new DriveError(2, path);
            if (code == 403 || code == 401) throw new DriveError(5, "Download refused: " + path);
            if (code == 416) return new ByteArrayInputStream(new byte[0]); // range past end
            byte[] b = resp.body();
            // Partial content: the body is the range, and anything beyond len is not exposed.
            if (code == 206) return new ByteArrayInputStream(b, 0, (int) Math.min(b.length, len));
            // A 200 carries the whole file with Range ignored, so the slice is cut here. With
            // start 10, len 100 and a 50-byte body, bytes 10..49 come back: min(100, 50-10) = 40
            // bytes.
            if (code == 200) {
                if (start >= b.length) return new ByteArrayInputStream(new byte[0]);
                return new ByteArrayInputStream(b, (int) start, (int) Math.min(len, b.length - start));
            }
            throw new IOException("Download of " + path + " failed: HTTP " + code + " " + snippet(text(resp)));
        }
        throw new IOException("Download of " + path + " failed.");
    }

    /** The per-upload digest for the checksum algorithm the server named at login; MD5 comes from Fips.md5(). */
    MessageDigest uploadDigest() throws Exception {
        String alg = checksum_alg;
        return alg.equalsIgnoreCase("MD5") ? Fips.md5() : MessageDigest.getInstance(alg);
    }

    /** Uploads the source with a PUT. The source is opened only when the body is sent, and its bytes are digested on the way out and checked
        against the checksum the server answers. A dead session is re-logged-in once. An upload without progress for the idle limit is abandoned. */
    @Override
    public void upload(String path, RemoteApi.UploadSource source, long modified) throws IOException {
        for (int attempt = 0; attempt < 2; attempt++) {
            String auth = crush_auth;
            // A one-slot array so the body lambda can store the digest it creates; it is read
            // after the response to compare checksums.
            final MessageDigest[] md5 = new MessageDigest[1];
            // Starts at the current time, so the stall watchdog counts from the request start
            // until the first byte is read.
            final AtomicLong progress = new AtomicLong(System.currentTimeMillis());
            final AtomicLong sent = new AtomicLong();

            HttpRequest.BodyPublisher body;
            if (source.length() == 0) {
                // An empty body is never read, so the digest is created here.
                try { md5[0] = uploadDigest(); } catch (Exception e) { throw new IOException("Upload of " + path + ": no checksum algorithm: " + e, e); }
                body = HttpRequest.BodyPublishers.noBody();
            } else {
                // The supplier runs whenever the client opens the body, so each attempt gets a
                // fresh source stream and a fresh digest. ofInputStream has no length, so
                // fromPublisher supplies source.length() as the content length.
                body = HttpRequest.BodyPublishers.fromPublisher(HttpRequest.BodyPublishers.ofInputStream(() -> {
                    try {
                        md5[0] = uploadDigest();
                        return new ProgressStream(source.open(), md5[0], progress, sent);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }), source.length());
            }
            HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(base + encPath(path)))
                    .header("Cookie", "CrushAuth=" + auth + ";RandomAccess=false")
                    .header("Content-Type", "application/octet-stream")
                    .header("X-CrushMFT-Checksum", "SHA-256")
                    .PUT(body);
            // The modification time is sent as an HTTP-date header only when it is positive.
            if (modified > 0) rb.header("Last-Modified", rfc1123(modified));

            // No request timeout is set; the watchdog below ends a stalled upload instead, and the
            // reply body is capped at 1 MiB.
            CompletableFuture<HttpResponse<byte[]>> future = http.sendAsync(rb.build(), info -> new CappedBytes(UPLOAD_REPLY_MAX));
            HttpResponse<byte[]> resp = null;
            // The idle limit is twice the timeout, but at least 60 s: a 45000 ms timeout gives
            // 90000 ms, and a 10000 ms timeout gives 60000 ms.
            long idle_limit = Math.max(60000, cfg.timeout_ms * 2L);
            while (resp == null) {
                try {
                    // Polls every 2 s, so progress is checked between waits.
                    resp = future.get(2, TimeUnit.SECONDS);
                } catch (TimeoutException ignored) {
                    if (System.currentTimeMillis() - progress.get() > idle_limit) {
                        future.cancel(true);
                        throw new OfflineException("Upload of " + path + " stalled (no progress for " + (idle_limit / 1000) + "s)");
                    }
                } catch (InterruptedException e) {
                    future.cancel(true);
                    throw new IOException("Upload of " + path + " interrupted");
                } catch (ExecutionException e) {
                    // A transport failure is not retried; wrap() maps it, and any IOException
                    // among its causes becomes OfflineException.
                    throw wrap("upload " + path, e.getCause());
                }
            }
            int code = resp.statusCode();
            String text = text(resp).trim();
            // The reply is trimmed before both the c2f refusal check and the checksum comparison.
            if (expired(resp, text, auth)) {
                if (attempt == 0) { relogin(auth); continue; }
                throw new DriveError(5, "Session refused while uploading " + path);
            }
            // 201 is the only success code.
            if (code == 201) {
                // A body that ended short of, or ran past, the declared length fails even though
                // the server answered 201.
                if (sent.get() != source.length()) throw new IOException("Upload of " + path + " sent " + sent.get() + " of " + source.length() + " bytes");
                // digest() finishes the running digest, so it is taken once per attempt.
                String local = md5[0] == null ? "" : hex(md5[0].digest());
                // The reply text is the server's checksum. It is compared, ignoring case, only
                // when Fips.checksumAlgorithmOf(text) names the same algorithm as our digest;
                // otherwise the 201 is accepted as is.
                String theirs = Fips.checksumAlgorithmOf(text);
                if (md5[0] != null && theirs != null && theirs.equalsIgnoreCase(md5[0].getAlgorithm())
                        && !text.equalsIgnoreCase(local))
                    throw new IOException("Upload of " + path + " did not verify: the server's " + theirs + " is " + text + ", ours " + local);
                return;
            }
            // The reply text is added only when it is non-empty.
            if (code == 403 || code == 401) throw new DriveError(5, "Upload refused: " + path + (text.equals("") ? "" : " (" + snippet(text) + ")"));
            if (code == 404) throw new DriveError(2, "Upload refused, folder not found: " + path);
            throw new IOException("Upload of " + path + " failed: HTTP " + code + " " + snippet(text));
        }
    }

    // --- Mutations ---

    @Override
    public void rename(String from, String to, boolean overwrite) throws IOException {
        // mutate_lock covers both the command and the stat that follows a refusal, so no other
        // mutation runs between them.
        synchronized (mutate_lock) {
            // Both names are full paths sent with path "/"; an empty decoded response means
            // success.
            String result = decode(responseOf(command("command=rename&path=" + enc("/") + "&name1=" + enc(from)
                    + "&name2=" + enc(to) + "&overwrite=" + overwrite, true)));
            if (result.trim().equals("")) return;
            // A refused rename without overwrite onto an existing target is reported as "exists".
            if (!overwrite && stat(to) != null) throw new DriveError(6, "rename " + from + " to " + to + ": the target exists");
            // Any other refusal gets classify()'s code, or 5 when no keyword matches.
            throw classify("rename " + from + " to " + to, result, 5);
        }
    }

    @Override
    public void delete(String path) throws IOException {
        // Success is an empty decoded response; any text is classified, with 5 as the fallback
        // code.
        synchronized (mutate_lock) {
            String result = decode(responseOf(command("command=delete&names=" + enc(path), true)));
            if (result.trim().equals("")) return;
            throw classify("delete " + path, result, 5);
        }
    }

    @Override
    public void mkdir(String path) throws IOException {
        // Success is an empty decoded response; any text is classified, with 5 as the fallback
        // code.
        synchronized (mutate_lock) {
            String result = decode(responseOf(command("command=makedir&path=" + enc(path), true)));
            if (result.trim().equals("")) return;
            throw classify("mkdir " + path, result, 5);
        }
    }

    /** Sets the modification time in whole seconds with the mdtm command. If the time read back differs, the gap (rounded to whole quarter hours
        when it is within two seconds of one) is added to tz_delta and the time is sent again. */
    @Override
    public void setModified(String path, long modified) throws IOException {
        synchronized (mutate_lock) {
            // Truncated to whole seconds: 1234567 ms becomes 1234000.
            long want = modified / 1000 * 1000;
            // The first send already applies the offset learned so far; tz_delta is shared by all
            // paths.
            sendMdtm(path, want + tz_delta);
            RemoteItem item = stat(path);
            if (item == null) return;
            // A positive diff means the server shows an earlier time than the one wanted.
            long diff = want - item.modified / 1000 * 1000;
            // A gap under one second counts as correct, and nothing is sent again.
            if (Math.abs(diff) < 1000) return;
            // A diff of 3,600,500 ms rounds to 4 quarter hours, 3,600,000; that is 500 ms off,
            // under 2000, so delta is 3,600,000. A diff of 1,234,000 rounds to one quarter hour
            // and is 334,000 off, so the raw diff is used.
            long quarter_hours = Math.round(diff / 900000.0);
            long delta = Math.abs(diff - quarter_hours * 900000) < 2000 ? quarter_hours * 900000 : diff;
            // Added to the existing offset rather than replacing it, because the first send
            // already carried the old offset.
            tz_delta += delta;
            // One correction per call; the result is not read back again.
            sendMdtm(path, want + tz_delta);
        }
    }

    void sendMdtm(String path, long when) throws IOException {
        // A new formatter per call, since SimpleDateFormat instances are not thread-safe; the date
        // goes out in UTC as 14 digits.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String result = decode(responseOf(command("command=mdtm&path=" + enc(path) + "&date=" + sdf.format(new Date(when)), true)));
        if (result.trim().equals("")) return;
        throw classify("set modified time of " + path, result, 5);
    }

    /** Quota from getQuota on "/" as the larger and the smaller of its one or two numbers; null when the answer is not numeric or is negative. */
    @Override
    public long[] quota() throws IOException {
        // The answer is "a:b" or a single number. "40:100" and "100:40" both give {100, 40}, "50"
        // gives {50, 50}, and "-1" or an empty answer gives null.
        String text = command("command=getQuota&path=" + enc("/"), false).trim();
        String[] parts = text.split(":");
        try {
            long a = Long.parseLong(parts[0].trim());
            long b = parts.length > 1 ? Long.parseLong(parts[1].trim()) : a;
            if (a < 0 || b < 0) return null;
            return new long[] { Math.max(a, b), Math.min(a, b) };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Cheap authenticated round trip. */
    @Override
    public void ping() throws IOException {
        // Any answer that holds a response element passes; its contents are not checked.
        String text = command("command=getTime", false);
        if (between(text, "<response>", "</response>") == null)
            throw new IOException("Unexpected answer to getTime: " + snippet(text));
    }

    // --- Transport ---

    /** Sends one command and returns its raw text answer. A dead session is re-logged-in and the command re-sent once; "logout" never
        re-logs-in (it would defeat itself). */
    String command(String body, boolean mutating) throws IOException {
        for (int attempt = 0; attempt < 2; attempt++) {
            // Read on each attempt, so the retry uses the session that relogin() installed.
            String auth = crush_auth;
            if (auth.equals("")) throw new OfflineException("Not logged in");
            HttpRequest req = HttpRequest.newBuilder(URI.create(base + "WebInterface/function/"))
                    .timeout(Duration.ofMillis(cfg.timeout_ms))
                    .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    .header("Cookie", "CrushAuth=" + auth)
                    .POST(HttpRequest.BodyPublishers.ofString(body + "&c2f=" + enc(c2f)))
                    .build();
            HttpResponse<byte[]> resp = send(req, cfg.timeout_ms);
            String text = text(resp);
            // Expiry is tested before the status code, so a 401 or a login redirect leads to a
            // re-login instead of an error.
            if (expired(resp, text, auth)) {
                if (attempt == 0 && !body.startsWith("command=logout")) { relogin(auth); continue; }
                throw new DriveError(5, "The server refused the session.");
            }
            // Only 5xx fails here; other statuses come back as text for the caller to read. The
            // message names the command up to its first '&', at most 40 characters:
            // "command=getQuota&path=%2F" gives "command=getQuota".
            if (resp.statusCode() >= 500)
                throw new IOException("Server error HTTP " + resp.statusCode() + " for " + body.substring(0, Math.min(body.indexOf('&') < 0 ? body.length() : body.indexOf('&'), 40)));
            return text;
        }
        throw new IOException("unreachable");
    }

    /** True when the response shows the session is gone rather than an error: a 401, a new CrushAuth cookie on a non-success answer, a redirect
        without a Location or to a login or web interface page, or a c2f refusal. */
    boolean expired(HttpResponse<byte[]> resp, String text, String sent_auth) {
        int code = resp.statusCode();
        if (code == 401) return true;
        String fresh = cookie(resp, "CrushAuth");
        // A new, different session cookie counts only on status 300 or above, so a 2xx that sets a
        // new cookie is not taken as expiry.
        if (fresh != null && sent_auth != null && !fresh.equals(sent_auth) && code >= 300) return true;
        if (code == 301 || code == 302 || code == 303 || code == 307) {
            String loc = resp.headers().firstValue("Location").orElse("");
            // A redirect without a Location, or one whose target contains "login" or
            // "webinterface" in any case, means the session is gone; other redirects do not.
            return loc.equals("") || loc.toLowerCase().indexOf("login") >= 0 || loc.toLowerCase().indexOf("webinterface") >= 0;
        }
        // The text is null for downloads, which skips this check.
        if (text != null && text.indexOf("FAILURE:Access Denied. (c2f)") >= 0) return true;
        return false;
    }

    /** Collects at most cap bytes; a larger answer fails outright rather than being truncated. */
    static final class CappedBytes implements HttpResponse.BodySubscriber<byte[]> {
        final CompletableFuture<byte[]> result = new CompletableFuture<byte[]>();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final long cap;
        Flow.Subscription sub;

        CappedBytes(long cap) { this.cap = cap; }

        @Override public CompletionStage<byte[]> getBody() { return result; }

        @Override
        public void onSubscribe(Flow.Subscription s) {
            sub = s;
            // Unbounded demand; the cap is enforced per buffer in onNext rather than through
            // backpressure.
            s.request(Long.MAX_VALUE);
        }

        @Override
        public void onNext(List<ByteBuffer> items) {
            // After a cap failure, buffers still arriving are dropped.
            if (result.isDone()) return;
            for (ByteBuffer b : items) {
                // Checked in long before copying. With a 1 MiB cap, 1,000,000 bytes held and a
                // 100,000-byte buffer, the sum of 1,100,000 exceeds 1,048,576 and fails.
                if (out.size() + (long) b.remaining() > cap) {
                    sub.cancel();
                    // The cap is shown in whole MB, so send()'s cap reads as 65 MB.
                    result.completeExceptionally(new IOException("The server's answer is larger than " + (cap / 1024 / 1024) + " MB"));
                    return;
                }
                byte[] a = new byte[b.remaining()];
                b.get(a);
                out.write(a, 0, a.length);
            }
        }

        @Override public void onError(Throwable t) { result.completeExceptionally(t); }
        /**
         * After an onNext failure the future is already done, so complete() has no effect.
         */
        @Override public void onComplete() { result.complete(out.toByteArray()); }
    }

    /** Runs a request with a hard deadline of the budget plus one second; no answer by then counts as offline. */
    HttpResponse<byte[]> send(HttpRequest req, long budget_ms) throws IOException {
        // The body cap is MAX_RESPONSE plus 1 MiB, so a full 64 MiB range fits.
        CompletableFuture<HttpResponse<byte[]>> future = http.sendAsync(req, info -> new CappedBytes(MAX_RESPONSE + 1024 * 1024L));
        try {
            // The deadline is the budget plus one second: a 30000 ms budget waits up to 31000 ms.
            return future.get(budget_ms + 1000, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
            // The message gives whole seconds, rounded down.
            throw new OfflineException("No answer from " + host + " within " + (budget_ms / 1000) + "s");
        } catch (InterruptedException e) {
            future.cancel(true);
            throw new IOException("Interrupted");
        } catch (ExecutionException e) {
            // The failure is named by method and raw path, such as "POST /WebInterface/function/".
            throw wrap(req.method() + " " + req.uri().getRawPath(), e.getCause());
        }
    }

    /** Maps transport failures: refused certificates and failed handshakes become refusals, and anything meaning the server cannot be reached
        becomes an OfflineException. */
    IOException wrap(String what, Throwable t) {
        // Errors that are already classified pass through unchanged.
        if (t instanceof DriveError) return (DriveError) t;
        // A refused certificate may be wrapped several levels deep.
        for (Throwable root = t; root != null; root = root.getCause())
            if (root instanceof CertPinException || root instanceof CertificateException)
                return new DriveError(5, "The server's certificate was refused: " + root.getMessage(), t);
        // Tested after the cause chain, so a handshake that failed on a refused certificate gets
        // the certificate message.
        if (t instanceof SSLHandshakeException)
            return new DriveError(5, "TLS handshake with " + host + " failed: " + t.getMessage(), t);
        if (t instanceof HttpConnectTimeoutException || t instanceof HttpTimeoutException || t instanceof ConnectException
                || t instanceof UnknownHostException || t instanceof NoRouteToHostException || t instanceof UnresolvedAddressException)
            return new OfflineException(what + ": " + t, t);
        // Unwraps the body supplier's UncheckedIOException and maps its cause.
        if (t instanceof UncheckedIOException) return wrap(what, t.getCause());
        // Any other IOException, including CappedBytes' size failure, counts as offline.
        if (t instanceof IOException) return new OfflineException(what + ": " + t, t);
        // Failures that are not I/O stay plain IOException.
        return new IOException(what + ": " + t, t);
    }

    // --- Error classification ---

    /** Gives a refused operation its errno by matching the server's free-form words (lower-cased): a missing path, an existing target, a full
        disk, a refusal and a folder that is not empty; anything else gets the fallback. */
    static IOException classify(String what, String message, int fallback) {
        String m = message == null ? "" : message.trim();
        String l = m.toLowerCase();
        int errno = fallback;
        // The not-found words are tested before "exist", because "does not exist" contains it. The
        // chain stops at the first match: "Item already exists" gives 6, "No such file" gives 2,
        // "Quota exceeded" gives 10, and "Directory not empty" gives 11.
        if (l.indexOf("not found") >= 0 || l.indexOf("does not exist") >= 0 || l.indexOf("no such") >= 0 || l.indexOf("rnfr-bad") >= 0) errno = 2;
        else if (l.indexOf("exist") >= 0) errno = 6;
        else if (l.indexOf("quota") >= 0 || l.indexOf("space") >= 0) errno = 10;
        else if (l.indexOf("denied") >= 0 || l.indexOf("not allowed") >= 0 || l.indexOf("permission") >= 0 || l.indexOf("access") >= 0 || l.startsWith("error:")) errno = 5;
        else if (l.indexOf("not empty") >= 0) errno = 11;
        // An empty message is reported as "refused".
        return new DriveError(errno, what + ": " + (m.equals("") ? "refused" : m));
    }

    /** The part of a command answer between <response>...</response> (the whole text when there are no tags). */
    static String responseOf(String text) {
        String r = between(text, "<response>", "</response>");
        return r == null ? text : r;
    }

    // --- Stat format parsing ---

    /** Parses one stat_dmz line of ';'-separated key=value pairs with URL-encoded values; null when it has neither a name nor a type. */
    static RemoteItem parseStat(String line) {
        line = line.trim();
        // At least one ';' and one '=' are required, so a single pair without ';' is rejected.
        if (line.equals("") || line.indexOf(';') < 0 || line.indexOf('=') < 0) return null;
        Properties p = new Properties();
        String[] items = line.split(";");
        for (int x = 0; x < items.length; x++) {
            int eq = items[x].indexOf('=');
            // Pairs without '=' or with an empty key are skipped; a value may contain '=', since
            // only the first one splits.
            if (eq <= 0) continue;
            p.put(items[x].substring(0, eq).trim(), decode(items[x].substring(eq + 1)));
        }
        if (!p.containsKey("name") && !p.containsKey("type")) return null;
        // The type defaults to FILE; only DIR, in any case, gives a directory.
        boolean dir = p.getProperty("type", "FILE").equalsIgnoreCase("DIR");
        // "name=a%20b;type=DIR;size=0;modified=5000" gives a directory named "a b" with modified
        // 5000 and created 0.
        return new RemoteItem(p.getProperty("name", ""), dir, num(p.getProperty("size")), num(p.getProperty("modified")), num(p.getProperty("created")));
    }

    static long num(String s) {
        // A missing or non-numeric value gives 0.
        try { return s == null ? 0 : Long.parseLong(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    static String decode(String s) {
        if (s == null) return "";
        try {
            // A '%' followed by a space, or at the very end, would be a malformed escape, so that
            // text is returned as is.
            if (s.indexOf("% ") >= 0 || s.endsWith("%")) return s;
            // '+' is escaped first so it stays literal: "a+b%20c" decodes to "a+b c".
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            // Any other decoding failure returns the input unchanged.
            return s;
        }
    }

    static String enc(String s) {
        // URLEncoder writes spaces as '+', and a literal '+' has already become %2B, so the
        // replace touches only spaces: "my file+1" becomes "my%20file%2B1".
        try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Encodes a path for the request URL: each non-empty segment is percent-encoded (including '*') and the segments are joined with '/'. */
    static String encPath(String path) {
        // Empty segments from leading, trailing or doubled slashes are dropped, and the result is
        // relative to base: "/a b//c*" gives "a%20b/c%2A".
        String[] parts = path.split("/");
        StringBuilder sb = new StringBuilder();
        for (int x = 0; x < parts.length; x++) {
            if (parts[x].equals("")) continue;
            if (sb.length() > 0) sb.append('/');
            // URLEncoder leaves '*' alone, so it is escaped here.
            sb.append(enc(parts[x]).replace("*", "%2A"));
        }
        return sb.toString();
    }

    static String last(String path) {
        // Returns the text after the last slash: "/dir/f.txt" gives "f.txt", a path with no slash
        // comes back whole, and a trailing '/' gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Returns the text between the first a and the first b after it, or null when either is
     * missing; nested or repeated tags are not matched.
     */
    static String between(String text, String a, String b) {
        int i = text.indexOf(a);
        if (i < 0) return null;
        int j = text.indexOf(b, i + a.length());
        if (j < 0) return null;
        return text.substring(i + a.length(), j);
    }

    static String text(HttpResponse<byte[]> resp) {
        // Any failure becomes an empty string.
        try { return new String(resp.body(), "UTF-8"); } catch (Exception e) { return ""; }
    }

    static String snippet(String s) {
        // Line breaks become spaces, and the text is cut to 200 characters plus "...", so messages
        // stay on one line.
        s = s.replace('\r', ' ').replace('\n', ' ').trim();
        return s.length() > 200 ? s.substring(0, 200) + "..." : s;
    }

    static String cookie(HttpResponse<byte[]> resp, String name) {
        // Reads only the part of each Set-Cookie before its first ';' and returns the first
        // non-empty value for name. An emptied cookie such as "name=; Path=/" is skipped, and null
        // comes back when none qualifies.
        List<String> values = resp.headers().allValues("Set-Cookie");
        for (int x = 0; x < values.size(); x++) {
            String v = values.get(x);
            String first = v.indexOf(';') >= 0 ? v.substring(0, v.indexOf(';')) : v;
            int eq = first.indexOf('=');
            if (eq <= 0 || !first.substring(0, eq).trim().equals(name)) continue;
            String value = first.substring(eq + 1).trim();
            if (!value.equals("")) return value;
        }
        return null;
    }

    static String rfc1123(long when) {
        // HTTP-date in GMT, with Locale.US for English day and month names; a new formatter per
        // call, because uploads can run at the same time.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date(when));
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Two lower-case hex digits per byte, with & 0xff stopping sign extension: {0x0a, 0xff}
        // gives "0aff".
        for (int x = 0; x < b.length; x++) sb.append(String.format("%02x", b[x] & 0xff));
        return sb.toString();
    }

    /** Feeds every byte that is transmitted into the client checksum on the way out, and records progress for the stall watchdog. */
    static class ProgressStream extends FilterInputStream {
        final MessageDigest md;
        final AtomicLong progress;
        final AtomicLong sent;

        ProgressStream(InputStream in, MessageDigest md, AtomicLong progress, AtomicLong sent) {
            super(in);
            this.md = md;
            this.progress = progress;
            this.sent = sent;
        }

        @Override
        public int read() throws IOException {
            int i = in.read();
            // Only real bytes are counted; the -1 at end of stream leaves the digest and counters
            // alone.
            if (i >= 0) { md.update((byte) i); sent.incrementAndGet(); progress.set(System.currentTimeMillis()); }
            return i;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int i = in.read(b, off, len);
            // Updates only on a positive count, so 0 and -1 change nothing.
            if (i > 0) { md.update(b, off, i); sent.addAndGet(i); progress.set(System.currentTimeMillis()); }
            return i;
        }
    }

    // --- TLS ---

    /** Key managers for the configured client certificate, a password-less JKS or PKCS12 store; null when none is set or the file is missing. */
    static KeyManager[] keyManagers(String path) throws Exception {
        // A missing file is treated as having no client certificate, not as an error.
        if (path == null || path.equals("") || !new File(path).exists()) return null;
        // The store type comes from the extension: ".jks" in any case gives JKS, and anything else
        // PKCS12.
        KeyStore ks = Fips.keyStore(path.toLowerCase().endsWith(".jks") ? "JKS" : "PKCS12");
        FileInputStream in = new FileInputStream(FipsKeyStores.path(path));
        // The stream is closed even when load fails.
        try { ks.load(in, new char[0]); } finally { in.close(); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key entries use the same empty password as the store.
        kmf.init(ks, new char[0]);
        return kmf.getKeyManagers();
    }

    /** Server certificate checks: any certificate is accepted when validation is off; with pinning on, the chain is verified or pinned per host
        in the crushclient pin scope; otherwise the JVM trust manager decides. */
    X509TrustManager trustManager() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(Fips.trustAnchors());
        X509ExtendedTrustManager found = null;
        TrustManager[] tms = tmf.getTrustManagers();
        // If the factory returns several X509ExtendedTrustManagers, the last one is kept.
        for (int x = 0; x < tms.length; x++)
            if (tms[x] instanceof X509ExtendedTrustManager) found = (X509ExtendedTrustManager) tms[x];
        final X509ExtendedTrustManager jvm = found;
        // The settings are copied into finals when the client is built, so the trust rules stay
        // fixed for this instance.
        final boolean accept_all = !cfg.validate_cert;
        final boolean pin = cfg.pin_cert;
        return new X509ExtendedTrustManager() {
            // Order matters: validation off accepts at once; otherwise pinning, when on, replaces
            // the JVM check instead of adding to it.
            void check(X509Certificate[] chain, String auth_type, SSLEngine engine) throws CertificateException {
                if (accept_all) return;
                if (pin) {
                    try {
                        CertPinStore.verifyOrPinChain(PIN_SCOPE, host, null, true, chain, auth_type);
                    } catch (IOException e) {
                        // A pin-store IOException becomes a CertificateException, so the handshake
                        // fails and wrap() reports a refused certificate.
                        throw new CertificateException(e.getMessage(), e);
                    }
                    return;
                }
                if (jvm == null) throw new CertificateException("No JVM trust manager");
                jvm.checkServerTrusted(chain, auth_type, engine);
            }
            @Override public void checkServerTrusted(X509Certificate[] chain, String auth_type, SSLEngine engine) throws CertificateException { check(chain, auth_type, engine); }
            // Socket-based checks run the same logic with a null engine.
            @Override public void checkServerTrusted(X509Certificate[] chain, String auth_type, Socket socket) throws CertificateException { check(chain, auth_type, null); }
            @Override public void checkServerTrusted(X509Certificate[] chain, String auth_type) throws CertificateException { check(chain, auth_type, null); }
            // All three client checks refuse, because this manager only judges servers.
            @Override public void checkClientTrusted(X509Certificate[] chain, String auth_type, SSLEngine engine) throws CertificateException { throw new CertificateException("not a server"); }
            @Override public void checkClientTrusted(X509Certificate[] chain, String auth_type, Socket socket) throws CertificateException { throw new CertificateException("not a server"); }
            @Override public void checkClientTrusted(X509Certificate[] chain, String auth_type) throws CertificateException { throw new CertificateException("not a server"); }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
    }
}
