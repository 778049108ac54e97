package branevik.server.as4;

import com.branevik.as2core.as4.msh.As4Receiver;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.server.QuickConnect;
import branevik.server.STOR_handler;
import branevik.server.ServerSessionHTTP;
import branevik.server.as2v2.As2V2Delivery;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Properties;
import java.util.Vector;

/*
  Hands one received AS4 message to a BraneVik service under the partner's
  delivery user. Each payload is stored through the normal upload machinery,
  so the same path rules, permissions and filters apply as for an ordinary
  file upload.
*/
final class As4Delivery {

    static final String PROTOCOL = "HTTPS";
    /**
     * Ten minutes (600000 ms), the figure quoted in the timeout message of upload.
     */
    static final long STOR_WAIT_MS = 600000L;
    /**
     * Up to 1000 candidates are tried: the proposed name, then name_1 to name_999.
     */
    static final int MAX_UNIQUE = 999;

    private As4Delivery() {
    }

    /** Stores every payload of the message and returns one descriptor
     *  (path, name, size, url) per stored file. */
    static Vector deliver(As4Receiver.Received received, Properties partner, String ip)
            throws Exception {
        String linked = partner.getProperty("delivery_group", "MainUsers").trim();
        String user = partner.getProperty("delivery_user", "").trim();
        if (user.equals("")) {
            throw new IOException("partner " + partner.getProperty("id", "") +
                    " has no delivery user");
        }
        // The delivery user is checked before any session exists, so a misconfigured partner fails
        // without a login attempt.
        Vector problems = As2V2Delivery.checkDeliveryUser(linked, user);
        if (!problems.isEmpty()) {
            throw new IOException(problems.elementAt(0).toString());
        }
        // One session serves every payload of the message and is torn down in the finally block,
        // even when a later payload fails.
        SessionCrush session = open(linked, user, ip);
        Vector stored = new Vector();
        try {
            for (As4Receiver.Payload payload : received.payloads()) {
                String path = store(session, received, payload, partner);
                Properties descriptor = new Properties();
                descriptor.put("path", path);
                descriptor.put("name", Common.last(path));
                descriptor.put("size", "" + payload.size());
                // The file is already stored here, so a failed URL lookup only leaves the url
                // empty and never fails the delivery.
                try {
                    Properties item = session.uVFS.get_item(path);
                    descriptor.put("url", item == null ? "" : item.getProperty("url", ""));
                } catch (Exception ignored) {
                    descriptor.put("url", "");
                }
                stored.addElement(descriptor);
            }
        } finally {
            teardown(session);
        }
        return stored;
    }

    /** One logged-in session of the delivery user on the linked service,
     *  created with a placeholder server item. */
    static SessionCrush open(String linked, String name, String ip) throws IOException {
        Properties serverItem = new Properties();
        serverItem.put("serverType", PROTOCOL);
        serverItem.put("linkedServer", linked);
        serverItem.put("ip", "127.0.0.1");
        serverItem.put("port", "0");
        SessionCrush session = new SessionCrush(null, QuickConnect.getUserLoginNum(), ip, 0,
                "0.0.0.0", linked, serverItem);
        // Cleared only on the successful return, so every failed login path still releases the
        // session in the finally block.
        boolean opened = false;
        try {
            session.uiPUT("user_name", name);
            boolean ok = session.verify_user(name, Common.makeBoundary(), true, false);
            if (!ok || session.user == null || session.uVFS == null) {
                throw new IOException("the delivery user could not be loaded");
            }
            // Refuse a login that resolved to another account or to the
            // "template" record.
            if (!Common.usernameMatches(name, session.resolved_account)
                    || "template".equalsIgnoreCase(session.user.getProperty("username", ""))) {
                throw new IOException("the delivery user resolved to another account");
            }
            if (session.uiBG("password_expired")) {
                throw new IOException("the delivery user's password has expired");
            }
            // Work on a copy of the user properties and keep uploads as
            // single files (no zip-stream uploads).
            session.user = (Properties) session.user.clone();
            session.user.put("allow_zipstream", "false");
            session.setupRootDir(null, false);
            opened = true;
            return session;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("the delivery user could not be loaded: " + e.getClass().getName());
        } finally {
            if (!opened) {
                teardown(session);
            }
        }
    }

    /** Releases the session at its end. Best effort: every step is isolated. */
    static void teardown(SessionCrush session) {
        if (session == null) {
            return;
        }
        try {
            session.uiPUT("didDisconnect", "true");
        } catch (Throwable ignore) {
        }
        try {
            session.recordActivityEnd();
        } catch (Throwable ignore) {
        }
        try {
            session.setVFS(null);
        } catch (Throwable ignore) {
        }
    }

    /** Stores a single payload. Access privileges and upload filters are checked. */
    static String store(SessionCrush session, As4Receiver.Received received,
            As4Receiver.Payload payload, Properties partner) throws Exception {
        // Root the path at the delivery user's own virtual root.
        String root = session.SG("root_dir");
        // An unset root becomes "/", and a trailing '/' is ensured so the delivery path can be
        // appended after its own leading '/'.
        if (root == null || root.equals("")) {
            root = "/";
        }
        if (!root.endsWith("/")) {
            root = root + "/";
        }
        String name = fileName(payload, partner);
        Properties macros = new Properties();
        macros.put("partner", partner.getProperty("id", ""));
        macros.put("as4_partner", partner.getProperty("id", ""));
        LocalDateTime now = LocalDateTime.now();
        macros.put("yyyy", String.format("%04d", now.getYear()));
        macros.put("MM", String.format("%02d", now.getMonthValue()));
        macros.put("dd", String.format("%02d", now.getDayOfMonth()));
        macros.put("HH", String.format("%02d", now.getHour()));
        macros.put("filename", name);
        String path = partner.getProperty("delivery_path", "/").trim();
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        path = expandPath(path, macros);
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        // No ':' is allowed anywhere in the destination folder.
        String destination = (root + path.substring(1)).replace(':', '_');
        // The folder is taken from the canonical path, so the folder that is created and searched
        // is the one the file really lands in.
        destination = STOR_handler.canonical_upload_path(destination + name);
        String folder = Common.all_but_last(destination);
        // Make sure the destination folder exists; the VFS is checked rather
        // than trusting the result of do_MKD.
        if (session.uVFS.get_item(folder) == null) {
            // The VFS is reset before the second lookup so the new folder is not hidden by a
            // cached miss.
            String mkdirResult = session.do_MKD(true, folder);
            session.uVFS.reset();
            if (session.uVFS.get_item(folder) == null) {
                throw new IOException("cannot create the folder " + folder + " (" + mkdirResult + ")");
            }
        }
        // Find a free file name: the proposed one, then name_1 ... name_999.
        String stored = null;
        // Numbered names come from the canonical file name, for example "report.pdf" becomes
        // "report_1.pdf" and then "report_2.pdf".
        for (int i = 0; i <= MAX_UNIQUE && stored == null; i++) {
            String candidate = (i == 0) ? destination :
                    STOR_handler.canonical_upload_path(folder + numbered(Common.last(destination), i));
            if (session.uVFS.get_item(candidate) == null) {
                stored = candidate;
            }
        }
        if (stored == null) {
            throw new IOException("no free name for " + destination + " (tried _1 to _" + MAX_UNIQUE + ")");
        }
        // Access and filters are checked against the name actually chosen, which may carry a _n
        // suffix.
        String legalName = Common.last(stored);
        if (session.check_access_privs(stored, "STOR")
                && session.filter_check("U", legalName)
                && session.filter_check("F", legalName)) {
            upload(session, received, payload, stored);
            Log.log("AS4", 1, "delivered: partner=" + partner.getProperty("id", "") +
                    " message=" + received.message().info().messageId() +
                    " user=" + session.uiSG("user_name") + " path=" + stored +
                    " size=" + payload.size());
            return stored;
        }
        throw new IOException("no permission to upload " + stored);
    }

    /** Macros a partner can put in the delivery path, and nothing else. */
    static final String[] PATH_VARS = { "partner", "as4_partner", "filename",
        "yyyy", "MM", "dd", "HH" };

    /** Expands {name} macros from the known value set (each value made safe),
     *  and passes literal text through a filter: control characters, '%' and
     *  ':' become '_', '\' becomes '/', and empty, '.' and '..' folders are
     *  dropped. Unknown {placeholders} are taken literally. */
    static String expandPath(String template, Properties macros) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            if (c == '{') {
                // Without a closing '}' the name is null, so the '{' is copied as literal text.
                int close = template.indexOf('}', i);
                String name = (close > i) ? template.substring(i + 1, close) : null;
                boolean known = false;
                for (String v : PATH_VARS) {
                    if (v.equals(name)) {
                        known = true;
                    }
                }
                if (known) {
                    // Values pass through safe, so a macro can never add a '/' or form a "." or
                    // ".." folder. For example, "/in/{partner}/{x}" with partner "a:b" gives
                    // "/in/a_b/{x}/".
                    sb.append(safe(macros.getProperty(name, "")));
                    i = close + 1;
                    continue;
                }
            }
            if (c < 0x20 || c == 0x7f || c == '%' || c == ':') {
                sb.append('_');
            } else if (c == '\\') {
                sb.append('/');
            } else {
                sb.append(c);
            }
            i++;
        }
        StringBuilder out = new StringBuilder("/");
        // Dropping "." and ".." segments means the template cannot climb above the root it is
        // appended to, and the result always starts and ends with '/'.
        for (String part : sb.toString().split("/")) {
            if (!part.equals("") && !part.equals(".") && !part.equals("..")) {
                out.append(part).append('/');
            }
        }
        return out.toString();
    }

    static String safe(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; value != null && i < value.length(); i++) {
            char c = value.charAt(i);
            sb.append((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '_' || c == '-' ? c : '_');
        }
        String result = sb.toString();
        // An empty or missing value still yields the folder "_" rather than collapsing the path.
        if (result.equals("")) {
            return "_";
        }
        // A value of only dots, such as "..", becomes "__".
        if (result.replace(".", "").equals("")) {
            return result.replace('.', '_');
        }
        return result;
    }

    /** The file name the message proposes: an optional configured MIME part
     *  property (e.g. "FileName"), else the MIME part id, stripped of any
     *  directory components (a hostile sender must not escape the root). */
    static String fileName(As4Receiver.Payload payload, Properties partner) {
        String wanted = partner.getProperty("filename_property", "").trim();
        String name = null;
        if (!wanted.equals("")) {
            name = payload.partInfo().property(wanted);
        }
        // An empty or blank configured property falls back to the MIME part id.
        if (name == null || name.trim().equals("")) {
            name = payload.cid();
        }
        // Only the last segment is kept, so "a\b/../x.txt" becomes "x.txt".
        name = name.replace('\\', '/');
        if (name.indexOf('/') >= 0) {
            name = name.substring(name.lastIndexOf('/') + 1);
        }
        StringBuilder clean = new StringBuilder();
        // At most 200 characters are kept; trimming happens after the cut.
        for (int i = 0; i < name.length() && clean.length() < 200; i++) {
            char c = name.charAt(i);
            if (c < 0x20 || "<>:\"|?*".indexOf(c) >= 0) {
                clean.append('_');
            } else {
                clean.append(c);
            }
        }
        String result = clean.toString().trim();
        // A name that cleans to nothing, "." or ".." is replaced by "payload".
        if (result.equals("") || result.equals(".") || result.equals("..")) {
            result = "payload";
        }
        return result;
    }

    /** "report.pdf" + 1 -> "report_1.pdf"; "report" + 1 -> "report_1". */
    static String numbered(String name, int n) {
        int dot = name.lastIndexOf('.');
        // A leading dot is not an extension, so ".profile" becomes ".profile_1". "a.tar.gz"
        // becomes "a.tar_1.gz".
        if (dot > 0) {
            return name.substring(0, dot) + "_" + n + name.substring(dot);
        }
        return name + "_" + n;
    }

    /** Drives the session through the normal STOR machinery. The call blocks
     *  until the upload finishes. */
    static void upload(SessionCrush session, As4Receiver.Received received,
            As4Receiver.Payload payload, String path) throws Exception {
        Properties linkedRequest = new Properties();
        linkedRequest.put("as4_message_id", received.message().info().messageId());
        linkedRequest.put("as4_partner", received.partner().id());
        linkedRequest.put("as4_cid", payload.cid());
        if (payload.mimeType() != null) {
            linkedRequest.put("as4_mime_type", payload.mimeType());
        }
        // Publish the declared size and the target path before the upload starts.
        session.uiPUT("file_length", "" + payload.size());
        session.uiPUT("current_dir", path);
        Properties in = ServerSessionHTTP.getStorOutputStream(session, path, 0L, false,
                linkedRequest, payload.size());
        // The stream and worker are removed from the result; "active" stays and is polled below.
        OutputStream target = (OutputStream) in.remove("out");
        STOR_handler worker = (STOR_handler) in.remove("stor");
        Properties active = (Properties) in.get("active");
        String readError = null;
        try {
            // A worker already in error gets no bytes, but its stream is still closed and awaited.
            if (!worker.inError) {
                session.uVFS.reset();
                try (InputStream source = Files.newInputStream(payload.file())) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = source.read(buffer)) >= 0) {
                        target.write(buffer, 0, read);
                    }
                } catch (IOException e) {
                    // A read failure marks the worker as failed, so the check after the wait
                    // reports it.
                    worker.inError = true;
                    readError = e.getMessage();
                }
            }
            // Close the stream, then wait for the STOR worker to finish.
            close(target);
            long deadline = System.currentTimeMillis() + STOR_WAIT_MS;
            // The worker sets "active" to "false" when it finishes; until then this polls every 20
            // ms.
            while (!"false".equals(active.getProperty("active", ""))) {
                if (System.currentTimeMillis() > deadline) {
                    worker.kill();
                    throw new IOException("the upload of " + path + " did not finish within 10 minutes");
                }
                Thread.sleep(20);
            }
            // Report a failure of the worker or of reading the payload.
            if (worker.inError || (worker.stop_message != null && !worker.stop_message.equals(""))) {
                String causeText = (worker.stop_message != null && !worker.stop_message.equals(""))
                        ? worker.stop_message : readError;
                throw new IOException("the upload of " + path + " failed" +
                        ((causeText == null || causeText.equals("")) ? "" : ": " + causeText));
            }
            // Refresh the VFS so the new file is visible.
            session.uVFS.reset();
        } finally {
            // Be sure not to leak the stream in case of error.
            // Closing twice is harmless.
            close(target);
            // freeStor runs on every path, including the timeout after kill.
            worker.freeStor();
        }
    }

    static void close(OutputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Throwable ignore) {
        }
    }
}
