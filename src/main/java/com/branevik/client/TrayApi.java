package com.branevik.client;

import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Properties;

/**
 * The tray manager seen as a small web API: POST /api/&lt;command&gt;, JSON in
 * and JSON out.
 *
 * A command that dispatch() does not know is reported by returning null, and
 * is answered with an unknown_command failure.
 */
public abstract class TrayApi
    {
        /**
         * A command that cannot be carried out, with the code for the
         * reply. The message is shown to someone: it has to read like a
         * sentence, not like a stack.
         */
        static class ApiException extends Exception
            {
            final String code;

            ApiException(String code,String message)
                {
                super(message);
                this.code=code;
                }
            }

        /**
         * Run the command the request named.
         *
         * @param command   The one word in the path.
         * @param request   The JSON body; never null; empty for an empty body.
         * @return          The response, to which "ok": true is added when it
         *                  has no "ok"; or null for a command this class does
         *                  not know.
         */
        protected abstract JSONObject dispatch(String command,JSONObject request) throws Exception;

        /** Logs a command that failed. */
        protected void log (String s)
            {
            System.out.println(s);
            }

        public void handle (String path,Properties headers,InputStream in,OutputStream out) throws IOException
            {
            // Only the first segment after "api/" names the command: "api/status/x" runs status.
            String command = path.substring("api/".length());
            if (command.indexOf("/")>=0) command = command.substring(0,command.indexOf("/"));

            JSONObject reply;
            boolean bodyRead = false;
            try
                {
                // Header "0" is taken as the request line, which must begin with "POST ".
                if (!headers.getProperty("0","").toUpperCase().startsWith("POST ")) throw new ApiException("method","Use POST.");

                // requiring JSON keeps a plain form on some other page from
                // driving this service
                if (!headers.getProperty("content-type","").toLowerCase().startsWith("application/json")) throw new ApiException("content_type","Send JSON.");

                // readBody's own ApiExceptions, too_large and bad_json, are answered below like
                // the others.
                JSONObject request = readBody(headers,in);
                bodyRead = true;
                reply = dispatch(command,request);
                if (reply == null) throw new ApiException("unknown_command","Unknown command: " + command);

                // A reply that sets ok itself, even to false, is left as it is.
                if (reply.get("ok")==null) reply.put("ok",Boolean.TRUE);
                }
            catch (ApiException e)
                {
                // Every failure, like every success, goes out as 200 OK; only the ok field tells
                // them apart.
                reply = fail(e.code,e.getMessage());
                }
            catch (Throwable e)
                {
                // the command itself failed: reporting it is the reply
                log("api " + command + ": " + e);
                reply=fail("error",(e.getMessage()==null ? e.toString() : e.getMessage()));
                }

            // Encoded before the headers so that Content-Length counts bytes, not chars.
            byte [] b = reply.toJSONString().getBytes("UTF8");
            try
                {
                write(out,"HTTP/1.1 200 OK");
                write(out,"Date: " + UiFiles.date());
                write(out,"Server: CrushHTTPD");
                write(out,"Content-Type: application/json; charset=utf-8");
                write(out,"Cache-Control: no-store");
                write(out,"X-Content-Type-Options: nosniff");
                write(out,"Content-Length: " + b.length);
                write(out,"Connection: " + (bodyRead ? "Keep-Alive" : "close"));
                write(out,"");
                out.write(b);
                out.flush();
                }
            catch (IOException e)
                {
                // the page has gone
                throw new SocketTimeoutException("page gone");
                }
            }

        static JSONObject fail (String code,String message)
            {
            JSONObject o = new JSONObject();
            o.put("ok",Boolean.FALSE);
            o.put("code",code);
            o.put("message",message);
            return o;
            }

        static void write (OutputStream out,String s) throws IOException
            {
            out.write((s + "\r\n").getBytes("UTF8"));
            }

        /** Up to 1M by Content-Length; nothing here is chunked. */
        static JSONObject readBody (Properties headers,InputStream in) throws Exception
            {
            int len = 0;
            try
            	{
                // A missing or non-numeric length counts as 0, and a negative one reads nothing:
                // both give an empty object.
                len = Integer.parseInt(headers.getProperty("content-length","0").trim());
                }
            catch (Exception e)
            	{
                // no usable length: read as an empty body
                }
            // 1048576 bytes is 1 MiB.
            if (len > 1048576) throw new ApiException("too_large","The request is too large.");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte [] b = new byte [8192];
            int total = 0;
            while (total < len)
                {
                // Never reads past Content-Length, so the next request on a kept-alive connection
                // stays in the stream.
                int read = in.read(b,0,Math.min(b.length,len - total));
                // A body cut short is parsed as far as it came.
                if (read < 0) break;
                baos.write(b,0,read);
                total += read;
                }
            if (total == 0) return new JSONObject(); // an empty body, all the same

            Object o = JSONValue.parse(new String(baos.toByteArray(),"UTF8"));
            // Anything but a JSON object, an array for instance, is refused.
            if (!(o instanceof JSONObject)) throw new ApiException("bad_json","The request is not a JSON object.");
            return (JSONObject) o;
            }

        // helpers for reading requests

        static String str (JSONObject req,String key,String def)
            {
            Object o = req.get(key);
            return (o == null ? def : o.toString());
            }

        static boolean bool (JSONObject req,String key,boolean def)
            {
            Object o = req.get(key);
            if (o == null) return def;
            if (o instanceof Boolean) return ((Boolean) o).booleanValue();
            // A string counts as true only if it reads "true" in any case; "yes" or 1 give false.
            return o.toString().equalsIgnoreCase("true");
            }

        static boolean has (JSONObject req,String key)
            {
            return req.get(key) != null;
            }

        /** Trailing slash always, so other calls can be appended onto it; a
         * scheme always, so an obvious address still reaches.
         */
        static String serverUrl (String url)
            {
            url = (url == null ? "" : url.trim());
            if (url.equals("")) return "";

            if (url.indexOf("://") < 0) url = "https://" + url;
            if (!url.endsWith("/")) url += "/";

            return url;
            }

        /**
         * An error message as plain text, with a line in front that names
         * the common network failures in words.
         */
        static String friendly (String raw)
            {
            String s = plain(raw);
            String l = s.toLowerCase();

            String why = null;
            // Matched on lowercased text, and the first match wins. "java.net.ConnectException:
            // Connection refused" gets the first explanation.
            if (l.indexOf("connection refused") >= 0||l.indexOf("connectexception") >= 0) why = "Nothing answered at that address and port. Check the URL, and that the server is running.";
            else if (l.indexOf("unknownhost") >= 0||l.indexOf("nodename nor servname") >= 0||l.indexOf("name or service not known") >= 0) why = "That server name could not be found. Check the URL.";
            else if (l.indexOf("timed out") >= 0||l.indexOf("sockettimeout") >= 0) why = "The server did not answer in time.";
            else if (l.indexOf("pkix") >= 0||l.indexOf("certificate") >= 0||l.indexOf("sslhandshake") >= 0) why = "The server's certificate could not be verified.";
            else if (l.indexOf("no route to host") >= 0||l.indexOf("network is unreachable") >= 0) why = "This computer cannot reach that server's network.";

            // No explanation is put in front of an empty message.
            if (why != null&&!s.equals("")) return why + "\n(" + s + ")";
            return s;
            }

        static String plain (String s)
            {
            if (s == null) return "";

            // Order matters. Links become their href before other tags are stripped, and entities
            // are decoded only afterwards, so a decoded "<" is never taken for a tag. &amp; goes
            // last, so "&amp;lt;" ends as "&lt;".
            s = s.replaceAll("(?i)<br\\s*/?>","\n");
            s = s.replaceAll("(?i)<a\\s[^>]*href=['\"]([^'\"]*)['\"][^>]*>[^<]*</a>","$1"); // the url is the useful part
            s = s.replaceAll("<[^>]*>","");
            s = s.replace("&lt;","<").replace("&gt;",">").replace("&quot;","\"").replace("&amp;","&");
            // Carriage returns are dropped, and runs of newlines collapse to one.
            return s.replaceAll("\r","").replaceAll("\n{2,}","\n").trim();
            }
    }
