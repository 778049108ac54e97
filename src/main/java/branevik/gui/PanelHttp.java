/*
 * Runs a small HTTP/1.1 server on a random loopback port that serves the panel's static files and
 * a JSON command API. The constructor opens the socket, makes a one-time start code and a session
 * token, and starts a daemon accept thread that hands each connection to a pool of 16 threads.
 * Each connection serves one request and is then closed. A request passes a host and origin check,
 * then goes to handleApi for POST /api/... or to handleStatic for GET and HEAD. The start code,
 * carried in startUrl, can be traded once for the token, and every later API call must present
 * that token.
 */
package branevik.gui;

import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import branevik.handlers.Common;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PanelHttp
{
    /**
     * Callback the server drives: api runs a command that has passed the token check, and touched
     * is called for every request that passes the host and origin check.
     */
    public static interface Api
    {
        JSONObject api(String command, JSONObject args) throws Exception;
        void touched();
    }

    /**
     * Thrown inside handleApi to give a client-facing failure; code "no_session" maps to 401, any
     * other code to 400, and both code and message go into the JSON reply.
     */
    public static class PanelError extends Exception
    {
        private static final long serialVersionUID = 1L;
        final String code;

        public PanelError(String code, String message)
        {
            super(message);
            this.code = code;
        }
    }

    final Api api;
    final ServerSocket ss;
    final ExecutorService pool;
    final String code;
    final String token;

    /**
     * code_used is read and set under the instance lock in handleApi, so only one matching session
     * request can succeed.
     */
    volatile boolean code_used = false;
    /**
     * closed lets accept tell a deliberate shutdown, where ss.accept fails after ss.close, from a
     * real error.
     */
    volatile boolean closed = false;

    static final String ASSETS = "/assets/branevik/panel/";
    /**
     * Only these exact names are served from the web folder's crush-ui-kit/dist directory.
     */
    static final String[] KIT_FILES = {"crush-ui-kit.css", "crush-ui-kit.js",
                                       "kit-version.js"};

    public PanelHttp(final Api api) throws Exception
    {
        this.api = api;
        ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));

        code = random();
        token = random();

        // Daemon threads keep the pool from holding the JVM open; up to 16 requests run at once
        // and the rest queue.
        pool = Executors.newFixedThreadPool(16, new ThreadFactory()
        {
            public Thread newThread(Runnable r)
            {
                Thread t = new Thread(r);
                t.setName("PanelHttp");
                t.setDaemon(true);
                return t;
            }
        });

        // accept blocks, so it runs on its own daemon thread and the constructor returns once it
        // starts.
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                accept();
            }
        });
        t.setName("PanelHttp:accept");
        t.setDaemon(true);
        t.start();
    }

    /**
     * 24 random bytes are a multiple of 3, so they encode to exactly 24/3*4 = 32 URL-safe
     * characters with no padding.
     */
    static String random()
    {
        byte[] b = new byte[24];
        new SecureRandom().nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    public int port()
    {
        return ss.getLocalPort();
    }

    public String origin()
    {
        return "http://127.0.0.1:" + port();
    }

    /**
     * The code sits in the fragment, which browsers do not send in requests, so page script has to
     * read it and post it to /api/session.
     */
    public String startUrl()
    {
        return origin() + "/#" + code;
    }

    /**
     * Setting closed before closing the socket makes the accept loop exit quietly; shutdownNow
     * interrupts requests still being served.
     */
    public void close()
    {
        closed = true;
        try
        {
            ss.close();
        }
        catch(Exception e)
        {
        }
        pool.shutdownNow();
    }

    /**
     * Errors other than shutdown are logged and the loop keeps accepting.
     */
    void accept()
    {
        while(closed == false)
        {
            try
            {
                final Socket sock = ss.accept();
                pool.execute(new Runnable()
                {
                    public void run()
                    {
                        serve(sock);
                    }
                });
            }
            catch(Exception e)
            {
                if(closed == false)
                    ControlPanel.log("accept: " + e);
            }
        }
    }

    void serve(Socket sock)
    {
        try
        {
            // A 30 second read timeout stops a stalled client from holding a pool thread forever.
            sock.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();

            String request_line = readLine(in);
            if((request_line == null) || request_line.equals(""))
                return;

            Properties headers = new Properties();
            String line;
            int count = 0;
            // Stops at the blank line or after 100 stored headers; names are lowercased, a
            // repeated header keeps its last value, and lines with no colon or a leading colon are
            // skipped.
            while(((line = readLine(in)) != null) &&
                  line.equals("") == false && count++ < 100)
            {
                int colon = line.indexOf(':');
                if(colon > 0)
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }

            // Expects "METHOD PATH VERSION"; the query string is then dropped, so "/api/ping?x=1"
            // routes as "/api/ping".
            String[] parts = request_line.split(" ");
            if(parts.length < 3)
            {
                send(out, 400, "text/plain", "Bad request".getBytes("UTF8"), null);
                return;
            }

            String method = parts[0];
            String path = parts[1];
            if(path.indexOf('?') >= 0)
                path = path.substring(0, path.indexOf('?'));

            // Only accept requests addressed to this loopback listener and not sent from another origin
            if(headers.getProperty("host", "").equals("127.0.0.1:" + port()) == false ||
               headers.getProperty("origin", origin()).equals(origin()) == false)
            {
                send(out, 403, "text/plain", "Forbidden".getBytes("UTF8"), null);
                return;
            }

            // Called before routing and any token check, so 404 and 405 requests also count.
            api.touched();

            if(path.startsWith("/api/"))
            {
                if(method.equals("POST") == false)
                {
                    send(out, 405, "text/plain", "POST only".getBytes("UTF8"), null);
                    return;
                }
                // A missing or unparseable Content-Length counts as 0, giving an empty body.
                int length = 0;
                try
                {
                    length = Integer.parseInt(headers.getProperty("content-length", "0").trim());
                }
                catch(Exception e)
                {
                }
                // A negative length or one above 1 MiB (1048576 bytes) gets 413 before any body is
                // read.
                if(length < 0 || length > 1048576)
                {
                    send(out, 413, "text/plain", "Too large".getBytes("UTF8"), null);
                    return;
                }
                byte[] body = new byte[length];
                int read = 0;
                // Stops early if the stream ends, and then only the bytes actually read are
                // decoded.
                while(read < length)
                {
                    int r = in.read(body, read, length - read);
                    if(r < 0)
                        break;
                    read += r;
                }
                // The command is the rest of the path, e.g. "/api/status" gives "status".
                handleApi(out, path.substring("/api/".length()), headers, new String(body, 0, read, "UTF8"));
            }
            else
            {
                if(method.equals("GET") == false && method.equals("HEAD") == false)
                {
                    send(out, 405, "text/plain", "GET only".getBytes("UTF8"), null);
                    return;
                }
                // HEAD follows the GET route, but send is given an empty body.
                handleStatic(out, path, method.equals("HEAD"));
            }
        }
        catch(Exception e)
        {
            ControlPanel.log("request: " + e);
        }
        finally
        {
            try
            {
                sock.close();
            }
            catch(Exception e)
            {
            }
        }
    }

    void handleApi(OutputStream out, String command, Properties headers, String body) throws Exception
    {
        int status = 200;
        JSONObject reply;
        try
        {
            // A blank body means no arguments; a JSON value that is not an object fails the cast
            // and gets 400 from the ClassCastException branch.
            JSONObject args = (body.trim().equals("")) ? new JSONObject() : (JSONObject)JSONValue.parseWithException(body);

            if(command.equals("session"))
            {
                // The start code can be exchanged for the session token only once
                synchronized(this)
                {
                    // String.valueOf turns a missing code into "null", which never equals the
                    // 32-character code; after one success, every later session request gets 401
                    // even with the right code.
                    if(code_used || same(code, String.valueOf(args.get("code"))) == false)
                        throw new PanelError("no_session", "This page was not opened by " + Common.productName() + ". Close it and start " + Common.productName() + " again.");
                    code_used = true;
                }
                reply = new JSONObject();
                reply.put("token", token);
            }
            else
            {
                // bye carries the token in its JSON body, while every other command sends it in
                // the x-crushmft-panel header; an absent header gives "" and fails.
                String given = command.equals("bye") ?
                    String.valueOf(args.get("token")) :
                    headers.getProperty("x-crushmft-panel", "");
                if(same(token, given) == false)
                    throw new PanelError("no_session", "This page's session has ended. Close it and start " + Common.productName() + " again.");
                reply = api.api(command, args);
            }

            // A null reply becomes {}, and ok defaults to true only when the handler left it
            // unset, so a handler can report ok false with status 200.
            if(reply == null)
                reply = new JSONObject();
            if(reply.containsKey("ok") == false)
                reply.put("ok", Boolean.TRUE);
        }
        catch(PanelError e)
        {
            status = e.code.equals("no_session") ? 401 : 400;
            reply = new JSONObject();
            reply.put("ok", Boolean.FALSE);
            reply.put("code", e.code);
            reply.put("message", e.getMessage());
        }
        catch(ClassCastException e)
        {
            status = 400;
            reply = new JSONObject();
            reply.put("ok", Boolean.FALSE);
            reply.put("code", "bad_request");
            reply.put("message", "The request was not a JSON object.");
        }
        catch(Exception e)
        {
            // Unexpected errors are logged and sent as 500 with the message, or with toString when
            // the message is null.
            ControlPanel.log("api " + command + ": " + e);
            status = 500;
            reply = new JSONObject();
            reply.put("ok", Boolean.FALSE);
            reply.put("code", "error");
            reply.put("message", (e.getMessage() == null) ? e.toString() : e.getMessage());
        }

        // Success and failure alike go out as JSON with the chosen status.
        send(out, status, "application/json; charset=utf-8", reply.toJSONString().getBytes("UTF8"), null);
    }

    // Constant-time string comparison
    static boolean same(String a, String b)
    {
        // A null on either side counts as unequal; MessageDigest.isEqual does not stop at the
        // first differing byte.
        if((a == null) || (b == null))
            return false;
        try
        {
            return MessageDigest.isEqual(a.getBytes("UTF8"), b.getBytes("UTF8"));
        }
        catch(Exception e)
        {
            return false;
        }
    }

    void handleStatic(OutputStream out, String path, boolean head) throws Exception
    {
        byte[] b = null;
        String name = path;
        // Root and /index.html, and /panel/ names, come from bundled resources, while listed kit
        // files come from disk; any other path leaves b null and gets 404.
        if(path.equals("/") || path.equals("/index.html"))
        {
            name = "index.html";
            b = resource(name);
        }
        else if(path.startsWith("/panel/"))
        {
            name = path.substring("/panel/".length());
            // Allows only letters, digits, underscore, dot, hyphen and slash, with no ".." and no
            // leading slash, so "/panel/js/app.js" loads "js/app.js" while "/panel/../x" or
            // "/panel//x" get 404.
            if(name.matches("[A-Za-z0-9_.\\-/]+") && (name.indexOf("..") < 0) && (name.startsWith("/") == false))
                b = resource(name);
        }
        else if(path.startsWith("/WebInterface/crush-ui-kit/dist/"))
        {
            name = path.substring("/WebInterface/crush-ui-kit/dist/".length());
            for(int x = 0; x < KIT_FILES.length; x++)
            {
                if(KIT_FILES[x].equals(name))
                {
                    // Kit files are read from disk on each request, and a missing file gives 404.
                    File f = new File(ControlPanel.webFolder(), "crush-ui-kit/dist/" + name);
                    if(f.isFile())
                        b = Files.readAllBytes(f.toPath());
                }
            }
        }

        if(b == null)
        {
            send(out, 404, "text/plain", "Not found".getBytes("UTF8"), null);
            return;
        }

        Properties extra = new Properties();
        // Only HTML responses get this policy, which limits scripts, connections and framing to
        // this origin.
        if(name.endsWith(".html"))
        {
            extra.put("Content-Security-Policy",
                      "default-src 'self'; script-src 'self'; connect-src 'self'; " +
                      "img-src 'self' data:; font-src 'self' data:; " +
                      "style-src 'self' 'unsafe-inline'; " +
                      "frame-ancestors 'none'; base-uri 'none'; form-action 'none'");
        }

        // The type comes from name, so the root route is served as text/html.
        send(out, 200, contentType(name), head ? new byte[0] : b, extra);
    }

    byte[] resource(String name) throws Exception
    {
        // Names resolve under ASSETS on the classpath; a missing resource returns null, which
        // handleStatic turns into 404.
        InputStream in = PanelHttp.class.getResourceAsStream(ASSETS + name);
        if(in == null)
            return null;
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] b = new byte[32768];
            int read;
            while((read = in.read(b)) >= 0)
                baos.write(b, 0, read);
            return baos.toByteArray();
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Matches the extension in any case, and unknown extensions fall back to
     * application/octet-stream.
     */
    static String contentType(String name)
    {
        String n = name.toLowerCase();
        if(n.endsWith(".html"))
            return "text/html; charset=utf-8";
        if(n.endsWith(".js"))
            return "text/javascript; charset=utf-8";
        if(n.endsWith(".css"))
            return "text/css; charset=utf-8";
        if(n.endsWith(".svg"))
            return "image/svg+xml";
        if(n.endsWith(".png"))
            return "image/png";
        if(n.endsWith(".json"))
            return "application/json; charset=utf-8";
        return "application/octet-stream";
    }

    /**
     * Writes the status line and headers, then the body; every response has no-store, nosniff,
     * no-referrer, DENY framing and Connection: close, which matches serve closing the socket
     * after one request.
     */
    static void send(OutputStream out, int status, String type, byte[] body, Properties extra) throws Exception
    {
        StringBuffer sb = new StringBuffer();
        sb.append("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
        sb.append("Content-Type: ").append(type).append("\r\n");
        sb.append("Content-Length: ").append(body.length).append("\r\n");
        sb.append("Cache-Control: no-store\r\n");
        sb.append("X-Content-Type-Options: nosniff\r\n");
        sb.append("Referrer-Policy: no-referrer\r\n");
        sb.append("X-Frame-Options: DENY\r\n");
        if(extra != null)
        {
            for(Object k : extra.keySet())
                sb.append(k).append(": ").append(extra.getProperty(k.toString())).append("\r\n");
        }
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes("UTF8"));
        out.write(body);
        out.flush();
    }

    /**
     * Any status not listed here, such as 500, gets the reason "Error".
     */
    static String reason(int status)
    {
        switch (status)
        {
            case 200:
                return "OK";
            case 400:
                return "Bad Request";
            case 401:
                return "Unauthorized";
            case 403:
                return "Forbidden";
            case 404:
                return "Not Found";
            case 405:
                return "Method Not Allowed";
            case 413:
                return "Payload Too Large";
        }
        return "Error";
    }

    /**
     * Reads bytes up to LF and drops every CR; a line over 8192 bytes throws, which serve logs
     * before closing the socket. ISO-8859-1 maps each byte to one char.
     */
    static String readLine(InputStream in) throws Exception
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int c;
        while((c = in.read()) >= 0 && c != '\n')
        {
            if(c != '\r')
                baos.write(c);
            if(baos.size() > 8192)
                throw new Exception("Header line too long");
        }
        // null only at end of stream with nothing read, so a last line with no LF is still
        // returned.
        if(c < 0 && baos.size() == 0)
            return null;
        return baos.toString("ISO-8859-1");
    }
}
