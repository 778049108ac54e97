package branevik.server;

import branevik.tls.acme.AcmeChallenges;
import com.branevik.client.As2Msg;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsException;

import branevik.server.metrics.PrometheusExporter;
import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.handlers.SharedSession;
import branevik.handlers.WebTransfer;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.rbac.RbacSelf;
import branevik.rbac.TokenLogin;
import branevik.server.http3.Http3Ports;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

/**
 * One connection to an HTTP(S) or WebDAV port: its requests, one after another while the client
 * keeps the connection. A request carries its session in the CrushAuth cookie (the web sessions
 * are kept in SharedSession "branevik.sessions" by their id), or logs in for itself with Basic
 * authorization; the commands of the web interface go to ServerSessionAJAX, and the other paths
 * are the user's files (GET and HEAD download with ranges, PUT uploads) or the web interface's
 * own files.
 */
public class ServerSessionHTTP implements Runnable {
	static final int MAX_LINE = 65536;
	static final int MAX_HEADERS = 200;
	/** How long a kept connection waits for its next request. */
	static final int KEEP_ALIVE_MS = 60000;
	static long last_sweep = 0;

	public Socket sock = null;
	public SessionCrush thisSession = null;
	public Properties server_item = null;
	/** The body of the request being handled (it ends where the body ends), and the reply stream. */
	public InputStream original_is = null;
	public OutputStream original_os = null;
	/** The request line, then the header lines as they came. */
	public Vector headers = new Vector();
	/** The headers by their upper-case names. */
	public Properties headerLookup = new Properties();
	public ServerSessionAJAX ssa = null;
	/** Set when the connection closes after this request. */
	public boolean done = false;
	public long http_len_max = 0;
	public boolean chunked = false;
	public boolean head_request = false;
	public boolean request_http11 = true;
	/** The session cookie goes out with this reply, or is taken back. */
	public boolean writeCookieAuth = false;
	public boolean deleteCookieAuth = false;
	/** The CrushAuth cookie of the request, "" without one. */
	public String request_crushauth = "";
	/** The path prefix a reverse proxy puts before this server's paths ("/" for none). */
	public String proxy = "/";
	public boolean from_dmz = false;
	public boolean from_h3 = false;
	/** Header lines a hook holds back to write with its own reply; null when none are. */
	public StringBuilder held_headers = null;
	/** Lines written of the current reply. */
	public int response_part = 0;
	public String hostString = "";
	public String connection_ip = "";
	/** The connection no longer counts for its address (QuickConnect.remove_ip_count was called). */
	public boolean ip_slot_released = false;
	/** The App Gateway: the app session this connection counts for, the app of the forward running,
	 * the status its answer had, whether it is a page the browser navigates to, no log of it, and a
	 * forward through the DMZ to the inside. */
	public String gateway_session_key = null;
	public branevik.gateway.GatewayApp gateway_app = null;
	public int gateway_status = 0;
	public boolean gateway_navigation = false;
	public boolean gateway_quiet = false;
	public boolean gateway_relay = false;
	InputStream raw_is = null;
	/** The session of the connection itself, used while a request brings none. */
	SessionCrush own_session = null;
	/** The Authorization that logged own_session in. */
	String basic_auth = "";
	/** An S3 request's line, its signature check, and the headers its download answers with. */
	public String s3_request_line = null;
	public S3Auth.Result s3_auth = null;
	public List<String> s3_download_headers = null;

	public ServerSessionHTTP(Socket sock, int user_number, String user_ip, int listen_port, String listen_ip, String listen_ip_port, Properties server_item) {
		this.sock = sock;
		this.server_item = server_item;
		connection_ip = user_ip;
		own_session = new SessionCrush(sock, user_number, user_ip, listen_port, listen_ip, listen_ip_port, server_item);
		thisSession = own_session;
	}

	public void run() {
		try {
			raw_is = new BufferedInputStream(sock.getInputStream());
			original_os = new BufferedOutputStream(sock.getOutputStream());
			sock.setSoTimeout(KEEP_ALIVE_MS);
			// the port's own HTTP/3 proxy names the client in X-Forwarded-For
			from_h3 = Http3Ports.isTrustedProxyConnection(sock);
			while (!done && readRequest()) {
				if (from_h3 && !headerLookup.getProperty("X-FORWARDED-FOR", "").equals(""))
					own_session.uiPUT("user_ip", headerLookup.getProperty("X-FORWARDED-FOR").split(",")[0].trim());
				try {
					VFS.backend_failed.remove();
					handle();
				} catch (Exception e) {
					// the connection's own failures end it; a back end's refused login is answered
					if (e instanceof IOException && VFS.backend_failed.get() == null)
						throw e;
					Log.log("HTTP_SERVER", 1, e);
					done = true;
					if (response_part == 0)
						reply(500, "Internal Server Error", "text/plain", ("" + e.getMessage()).getBytes("UTF8"));
				}
				original_os.flush();
				if (!request_http11 && !headerLookup.getProperty("CONNECTION", "").equalsIgnoreCase("keep-alive") || headerLookup.getProperty("CONNECTION", "").equalsIgnoreCase("close"))
					done = true;
				if (!done && !drain())
					done = true;
			}
		} catch (Exception e) {
			Log.log("HTTP_SERVER", 2, e);
		} finally {
			try {
				sock.close();
			} catch (Exception e) {
			}
			// a session that logged in for this connection alone ends with it, or after the work it started in the background
			if (own_session.uiBG("user_logged_in") && SharedSession.find("branevik.sessions").get(own_session.getId()) != own_session)
				ServerSessionAJAX.endAfterWork(own_session, 0);
			GatewayHook.closed(this);
			if (!ip_slot_released)
				QuickConnect.remove_ip_count(connection_ip);
		}
	}

	/** Reads the request line and headers; false at the end of the connection. */
	boolean readRequest() throws Exception {
		headers.clear();
		headerLookup.clear();
		http_len_max = 0;
		chunked = false;
		head_request = false;
		writeCookieAuth = false;
		deleteCookieAuth = false;
		held_headers = null;
		response_part = 0;
		request_crushauth = "";
		ssa = null;
		thisSession = own_session;
		String line = readLine(raw_is);
		while (line != null && line.equals(""))
			line = readLine(raw_is);
		if (line == null)
			return false;
		headers.addElement(line);
		request_http11 = line.endsWith("HTTP/1.1");
		while ((line = readLine(raw_is)) != null && !line.equals("")) {
			if (headers.size() > MAX_HEADERS)
				throw new IOException("Too many headers.");
			headers.addElement(line);
			if (line.indexOf(":") <= 0)
				continue;
			String name = line.substring(0, line.indexOf(":")).trim().toUpperCase();
			String value = line.substring(line.indexOf(":") + 1).trim();
			if (headerLookup.containsKey(name))
				value = headerLookup.getProperty(name) + (name.equals("COOKIE") ? "; " : ", ") + value;
			headerLookup.put(name, value);
		}
		if (line == null)
			return false;
		hostString = headerLookup.getProperty("HOST", "");
		chunked = headerLookup.getProperty("TRANSFER-ENCODING", "").toLowerCase().indexOf("chunked") >= 0;
		try {
			http_len_max = chunked ? 0 : Long.parseLong(headerLookup.getProperty("CONTENT-LENGTH", "0").trim());
		} catch (NumberFormatException e) {
			throw new IOException("Bad Content-Length.");
		}
		original_is = chunked ? new ChunkedInputStream(raw_is) : http_len_max > 0 ? new BoundedInputStream(raw_is, http_len_max) : raw_is;
		return true;
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (line.size() >= MAX_LINE)
				throw new IOException("Header line too long.");
			line.write(c);
		}
		if (c < 0 && line.size() == 0)
			return null;
		String s = new String(line.toByteArray(), "UTF8");
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	/** Reads what is left of the request's body (at most 1 MB), so the next request starts clean. */
	boolean drain() throws IOException {
		if (original_is == raw_is)
			return true;
		byte[] b = new byte[8192];
		long total = 0;
		int n;
		while ((n = original_is.read(b)) >= 0 && total < 1024 * 1024)
			total += n;
		return n < 0;
	}

	/** The request's session (its cookie), then its route. */
	void handle() throws Exception {
		headers.setElementAt(SamlEndpoints.rewriteAcs(headers.elementAt(0).toString()), 0);
		String[] parts = headers.elementAt(0).toString().split(" ");
		String method = parts[0].toUpperCase();
		String target = parts.length > 1 ? parts[1] : "/";
		head_request = method.equals("HEAD");
		String query = target.indexOf("?") >= 0 ? target.substring(target.indexOf("?") + 1) : "";
		String path = Common.url_decode(target.indexOf("?") >= 0 ? target.substring(0, target.indexOf("?")) : target);
		if (!path.startsWith("/"))
			path = "/" + path;
		if (path.startsWith("/.well-known/acme-challenge/")) {
			String answer = AcmeChallenges.httpAnswer(path.substring("/.well-known/acme-challenge/".length()));
			reply(answer == null ? 404 : 200, answer == null ? "Not Found" : "OK", "text/plain", (answer == null ? "" : answer).getBytes("UTF8"));
			return;
		}
		// a job engine's link through the web port, before any login
		if (path.equals("/JOBLINK/") && headerLookup.getProperty("UPGRADE", "").equalsIgnoreCase("websocket")) {
			done = true;
			sock.setSoTimeout(0);
			JobHost.webLink(raw_is, original_os, headerLookup.getProperty("SEC-WEBSOCKET-KEY", ""), connection_ip);
			return;
		}
		sessionFromCookie();
		if (com.branevik.client.Common.dmz_mode && !request_crushauth.equals("") && SharedSession.find("branevik.sessions").get(request_crushauth) == null && hop())
			return;
		if (As4Hook.handle(this) || As2V2Hook.handle(this) || SamlEndpoints.handle(this))
			return;
		// the App Gateway's hosts and its sign-in endpoints
		if (GatewayHook.handle(this, hostString.replaceAll(":[0-9]+$", "")))
			return;
		// a CrushOIDC issuer's discovery document and keys
		if ((path.endsWith("/.well-known/openid-configuration") || path.endsWith("/discovery/keys")) && oidcIssuer(target))
			return;
		if (S3Auth.signed(headerLookup, query)) {
			s3();
			return;
		}
		if (ApiHttpBridge.matches(headers.elementAt(0).toString(), proxy)) {
			ApiHttpBridge.handle(this, headers.elementAt(0).toString(), "_" + thisSession.uiSG("user_number"), hostString);
			return;
		}
		if (path.equals("/metrics") && (method.equals("GET") || method.equals("HEAD"))) {
			String[] refused = PrometheusExporter.allowed(connection_ip, headerLookup.getProperty("AUTHORIZATION", ""));
			if (refused != null)
				reply(Integer.parseInt(refused[0].substring(0, 3)), refused[0].substring(4), "text/plain", refused[1].getBytes("UTF8"));
			else
				reply(200, "OK", PrometheusExporter.CONTENT_TYPE, PrometheusExporter.render().getBytes("UTF8"));
			return;
		}
		if (path.equals("/WebInterface/function/") || path.equals("/WebInterface/function")) {
			ajax(method, query);
			return;
		}
		// a sign-in by the address's u and p: a login token, or the SSO_SAML login an /acs post is rewritten to
		if (path.equals("/") && (query.startsWith("u=") || query.indexOf("&u=") >= 0)) {
			ajax(method, query + "&command=login");
			return;
		}
		if (path.startsWith("/WebInterface/")) {
			webInterfaceFile(path);
			return;
		}
		if (!loginCheckHeaderAuth()) {
			if (HttpKerberos.offered(server_item))
				held("WWW-Authenticate: Negotiate");
			held("WWW-Authenticate: Basic realm=\"" + Common.productName() + "\"");
			if ((method.equals("GET") || method.equals("HEAD")) && headerLookup.getProperty("ACCEPT", "").indexOf("text/html") >= 0 && !headerLookup.containsKey("AUTHORIZATION")) {
				held("Location: " + proxy + "WebInterface/login.html");
				reply(302, "Found", "text/plain", new byte[0]);
			} else
				reply(401, "Unauthorized", "text/plain", "Not logged in.".getBytes("UTF8"));
			return;
		}
		thisSession.active();
		String line = headers.elementAt(0).toString();
		if (headerLookup.getProperty("UPGRADE", "").equalsIgnoreCase("websocket") && (line.indexOf("/U/") >= 0 || line.indexOf("/UM/") >= 0 || line.indexOf("/DOWNLOAD/") >= 0))
			new WebSocket(this).handleWebSockets(line);
		else if (method.equals("POST") && (path.startsWith("/UF/") || path.startsWith("/UP/")))
			webUpload(path.split("/", -1));
		else if (method.equals("POST") && headerLookup.containsKey("AS2-FROM") && headerLookup.containsKey("AS2-TO"))
			as2(thisSession.getStandardizedDir(path));
		else if (method.equals("GET") || method.equals("HEAD"))
			download(thisSession.getStandardizedDir(path), null);
		else if (method.equals("PUT"))
			upload(thisSession.getStandardizedDir(path));
		else if (method.equals("OPTIONS")) {
			held("Allow: GET, HEAD, PUT, POST, OPTIONS, PROPFIND, MKCOL, DELETE, MOVE");
			held("DAV: 1");
			reply(200, "OK", "text/plain", new byte[0]);
		} else if (method.equals("PROPFIND"))
			propfind(path);
		else if (method.equals("MKCOL"))
			davAnswer(thisSession.do_MKD(false, thisSession.getStandardizedDir(path)), 201, 405);
		else if (method.equals("DELETE"))
			davAnswer(thisSession.do_DELE(true, thisSession.getStandardizedDir(path)), 204, 405);
		else if (method.equals("MOVE"))
			move(path);
		else
			reply(405, "Method Not Allowed", "text/plain", new byte[0]);
	}

	/** Answers an OIDC issuer's discovery path when an issuer is published on this port; false when none is. */
	boolean oidcIssuer(String target) throws Exception {
		Properties config = (Properties) server_item.clone();
		config.put("header", headers.elementAt(0).toString());
		config.put("request_path", target);
		config.put("proxy", proxy);
		Properties user_info = new Properties();
		user_info.put("bind_ip_config", server_item.getProperty("ip", ""));
		user_info.put("bind_port", server_item.getProperty("port", ""));
		config.put("user_info", user_info);
		String r = OIDCServer.handle_http_OIDC_Server_request(config);
		if (r.equals(""))
			return false;
		held("Access-Control-Allow-Origin: *");
		reply(200, "OK", "application/json", r.getBytes("UTF8"));
		return true;
	}

	/**
	 * Forwards this request to url (an App Gateway upstream, the session's node of the cluster for a
	 * hop, checking verify_names, or the inside through the DMZ for a relay) and the answer back;
	 * gateway_status gets its code. A forward that fails before an answer went out is answered by
	 * the App Gateway's error page.
	 */
	public void doReverseProxy(String url, boolean hop, String[] verify_names) throws Exception {
		Socket up = null;
		try {
			com.branevik.client.VRL vrl = new com.branevik.client.VRL(url);
			up = gateway_relay ? GatewayRelay.openForProxy(server_item) : gateway_app != null ? branevik.gateway.GatewayUpstream.open(gateway_app, url)
					: branevik.handlers.CertPins.sessionHopSocket(vrl, hop ? verify_names : null);
			String[] line = headers.elementAt(0).toString().split(" ");
			String target = line.length > 1 ? line[1] : "/";
			String base = vrl.getPath() == null || vrl.getPath().equals("") ? "/" : vrl.getPath();
			boolean upgrade = !headerLookup.getProperty("UPGRADE", "").equals("");
			StringBuilder h = new StringBuilder(line[0] + " " + (base.endsWith("/") && target.startsWith("/") ? base + target.substring(1) : base + target) + " HTTP/1.1\r\n");
			for (int x = 1; x < headers.size(); x++) {
				String l = headers.elementAt(x).toString();
				String n = l.indexOf(':') > 0 ? l.substring(0, l.indexOf(':')).trim().toUpperCase() : "";
				if (!n.equals("CONNECTION") && !n.equals("KEEP-ALIVE") && !n.equals("PROXY-CONNECTION") && !n.equals("TRANSFER-ENCODING") && !n.equals("CONTENT-LENGTH"))
					h.append(l).append("\r\n");
			}
			h.append(upgrade ? "Connection: Upgrade\r\n" : "Connection: close\r\n");
			if (chunked)
				h.append("Transfer-Encoding: chunked\r\n");
			else if (http_len_max > 0)
				h.append("Content-Length: ").append(http_len_max).append("\r\n");
			h.append("\r\n");
			OutputStream uo = new BufferedOutputStream(up.getOutputStream());
			uo.write(h.toString().getBytes("UTF8"));
			byte[] b = new byte[65536];
			int n;
			while ((chunked || http_len_max > 0) && (n = original_is.read(b)) > 0) {
				if (chunked)
					uo.write((Integer.toHexString(n) + "\r\n").getBytes("UTF8"));
				uo.write(b, 0, n);
				if (chunked)
					uo.write("\r\n".getBytes("UTF8"));
			}
			if (chunked)
				uo.write("0\r\n\r\n".getBytes("UTF8"));
			uo.flush();
			InputStream ui = new BufferedInputStream(up.getInputStream());
			String status = readLine(ui);
			// an interim 100 Continue is not passed on
			while (status != null && status.matches("HTTP/1\\.[01] 100( .*)?")) {
				String l;
				while ((l = readLine(ui)) != null && !l.equals(""))
					;
				status = readLine(ui);
			}
			if (status == null || status.split(" ").length < 2)
				throw new IOException("the upstream closed without an answer");
			gateway_status = Integer.parseInt(status.split(" ")[1].trim());
			StringBuilder out = new StringBuilder(status).append("\r\n");
			long len = -1;
			boolean up_chunked = false;
			String l;
			while ((l = readLine(ui)) != null && !l.equals("")) {
				String name = l.indexOf(':') > 0 ? l.substring(0, l.indexOf(':')).trim().toUpperCase() : "";
				String value = l.substring(l.indexOf(':') + 1).trim();
				if (name.equals("CONNECTION") || name.equals("KEEP-ALIVE"))
					continue;
				if (name.equals("CONTENT-LENGTH"))
					len = Long.parseLong(value);
				if (name.equals("TRANSFER-ENCODING"))
					up_chunked = value.toLowerCase().indexOf("chunked") >= 0;
				if (name.equals("SET-COOKIE") && gateway_app != null && (l = GatewayHook.responseCookie(gateway_app, l)) == null)
					continue;
				out.append(l).append("\r\n");
			}
			boolean switching = gateway_status == 101;
			boolean bodyless = head_request || gateway_status == 204 || gateway_status == 304 || gateway_status / 100 == 1;
			if (switching)
				out.append("Connection: Upgrade\r\n");
			else if (!bodyless && len < 0 && !up_chunked) {
				out.append("Connection: close\r\n");
				done = true;
			}
			out.append("\r\n");
			response_part++;
			original_os.write(out.toString().getBytes("UTF8"));
			if (switching) {
				// both ways until either side closes
				final Socket u = up;
				Thread t = new Thread(() -> {
					try {
						raw_is.transferTo(u.getOutputStream());
					} catch (IOException e) {
					}
					try {
						u.shutdownOutput();
					} catch (IOException e) {
					}
				}, "Gateway upgrade " + connection_ip);
				t.setDaemon(true);
				t.start();
				original_os.flush();
				while ((n = ui.read(b)) >= 0) {
					original_os.write(b, 0, n);
					original_os.flush();
				}
				done = true;
			} else if (!bodyless && up_chunked) {
				// the chunks pass as they are
				while ((l = readLine(ui)) != null) {
					original_os.write((l + "\r\n").getBytes("UTF8"));
					long size = Long.parseLong((l.indexOf(';') >= 0 ? l.substring(0, l.indexOf(';')) : l).trim(), 16);
					if (size == 0) {
						while ((l = readLine(ui)) != null && !l.equals(""))
							original_os.write((l + "\r\n").getBytes("UTF8"));
						original_os.write("\r\n".getBytes("UTF8"));
						break;
					}
					for (long left = size; left > 0 && (n = ui.read(b, 0, (int) Math.min(b.length, left))) > 0; left -= n)
						original_os.write(b, 0, n);
					readLine(ui);
					original_os.write("\r\n".getBytes("UTF8"));
				}
			} else if (!bodyless) {
				for (long left = len; (len < 0 || left > 0) && (n = ui.read(b, 0, len < 0 ? b.length : (int) Math.min(b.length, left))) >= 0; left -= n)
					original_os.write(b, 0, n);
			}
			original_os.flush();
		} catch (Exception e) {
			if (response_part == 0 && GatewayHook.upstreamFailed(this, e))
				return;
			throw e;
		} finally {
			if (up != null)
				try {
					up.close();
				} catch (Exception e) {
				}
		}
	}

	/** A WebDAV change's answer: done_code when it was done, else the code of what the command refused. */
	void davAnswer(String refusal, int done_code, int exists_code) throws Exception {
		if (refusal.equals(""))
			reply(done_code, done_code == 201 ? "Created" : "No Content", "text/plain", new byte[0]);
		else if (refusal.indexOf("parent not found") >= 0)
			reply(409, "Conflict", "text/plain", refusal.getBytes("UTF8"));
		else if (refusal.indexOf("not found") >= 0)
			reply(404, "Not Found", "text/plain", refusal.getBytes("UTF8"));
		else if (refusal.indexOf("exists") >= 0)
			reply(exists_code, exists_code == 405 ? "Method Not Allowed" : "Precondition Failed", "text/plain", refusal.getBytes("UTF8"));
		else
			reply(403, "Forbidden", "text/plain", refusal.getBytes("UTF8"));
	}

	/** WebDAV MOVE to the path of the Destination header; Overwrite F keeps an item already there. */
	void move(String path) throws Exception {
		String to = headerLookup.getProperty("DESTINATION", "");
		if (to.indexOf("://") >= 0)
			to = to.indexOf("/", to.indexOf("://") + 3) < 0 ? "/" : to.substring(to.indexOf("/", to.indexOf("://") + 3));
		String from = thisSession.getStandardizedDir(path);
		to = thisSession.getStandardizedDir(Common.url_decode(to));
		boolean existed = thisSession.uVFS.get_item(to) != null;
		String r = thisSession.do_RNFR(from);
		if (r.equals(""))
			r = thisSession.do_RNTO(!headerLookup.getProperty("OVERWRITE", "T").equalsIgnoreCase("F"), from, to);
		davAnswer(r, existed ? 204 : 201, 412);
	}

	/** WebDAV PROPFIND: the item, and with Depth 1 the items of the folder, as a multistatus. */
	void propfind(String path) throws Exception {
		String dir = thisSession.getStandardizedDir(path);
		Properties item = thisSession.uVFS.get_item(dir);
		if (item == null && !dir.equals(thisSession.SG("root_dir"))) {
			reply(404, "Not Found", "text/plain", "Not found.".getBytes("UTF8"));
			return;
		}
		boolean root = dir.equals(thisSession.SG("root_dir"));
		// LIST is asked as getXMLListing asks it, and at the root a token's own limits still hold
		boolean listed = thisSession.check_access_privs(dir, "LIST") || root && TokenLogin.dataPlane(thisSession, "/", "LIST") == null;
		if (item != null && !LIST_handler.checkName(item, thisSession, true, true) && !root || !listed) {
			reply(403, "Forbidden", "text/plain", "Access denied.".getBytes("UTF8"));
			return;
		}
		boolean folder = item == null || item.getProperty("type", "").equalsIgnoreCase("DIR");
		String href = encodePath(path + (folder && !path.endsWith("/") ? "/" : ""));
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<D:multistatus xmlns:D=\"DAV:\">\r\n");
		sb.append(davItem(href, item));
		if (folder && !headerLookup.getProperty("DEPTH", "1").equals("0")) {
			Vector list = thisSession.uVFS.getListing(new Vector(), dir);
			for (int x = 0; x < list.size(); x++) {
				Properties p = (Properties) list.elementAt(x);
				if (LIST_handler.checkName(p, thisSession, true, true))
					sb.append(davItem(href + Common.url_encode(SessionCrush.listName(p)) + (p.getProperty("type", "").equalsIgnoreCase("DIR") ? "/" : ""), p));
			}
		}
		sb.append("</D:multistatus>\r\n");
		reply(207, "Multi-Status", "application/xml; charset=utf-8", sb.toString().getBytes("UTF8"));
	}

	/** Each name of the path URL-encoded, its slashes kept. */
	static String encodePath(String path) {
		String[] parts = path.split("/", -1);
		String s = "";
		for (int x = 0; x < parts.length; x++)
			s += (x == 0 ? "" : "/") + Common.url_encode(parts[x]);
		return s;
	}

	static String davItem(String href, Properties item) {
		boolean folder = item == null || item.getProperty("type", "").equalsIgnoreCase("DIR");
		return "<D:response><D:href>" + href + "</D:href><D:propstat><D:prop><D:displayname>" + ServerSessionAJAX.xml(item == null ? "" : SessionCrush.listName(item)) + "</D:displayname><D:resourcetype>" + (folder ? "<D:collection/>" : "") + "</D:resourcetype>" + (folder ? "" : "<D:getcontentlength>" + item.getProperty("size", "0") + "</D:getcontentlength>") + "<D:getlastmodified>" + httpDate(item == null ? System.currentTimeMillis() : Long.parseLong(item.getProperty("modified", "0"))) + "</D:getlastmodified></D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\r\n";
	}

	/** The value of the request's cookie name (the last one sent), null when it sends none. */
	String cookie(String name) {
		String[] cookies = headerLookup.getProperty("COOKIE", "").split(";");
		String value = null;
		for (int x = 0; x < cookies.length; x++)
			if (cookies[x].trim().startsWith(name + "="))
				value = cookies[x].trim().substring(name.length() + 1);
		return value;
	}

	/** Takes the web session the CrushAuth cookie names, while it is logged in, not kicked and not timed out. */
	void sessionFromCookie() {
		String auth = cookie("CrushAuth");
		if (auth != null)
			request_crushauth = auth;
		sweep();
		SharedSession sessions = SharedSession.find("branevik.sessions");
		SessionCrush s = request_crushauth.equals("") ? null : SessionCrush.of(sessions.get(request_crushauth));
		// a sign-in waiting for its second factor serves no request but its login
		if (PendingSignins.has(request_crushauth))
			s = null;
		if (s != null && expired(s)) {
			sessions.remove(request_crushauth);
			s.do_kill(null);
			s = null;
		}
		if (s != null && s.uiBG("user_logged_in")) {
			thisSession = s;
			s.active();
			s.uiPUT("header_host", hostString);
		}
	}

	/**
	 * On a DMZ, a request whose session another DMZ holds is served there (DMZ6Server.webHome),
	 * through the server behind them, with the rest of the connection; false when none holds it.
	 */
	boolean hop() throws Exception {
		branevik.server.daemon.DMZ6Route.Hop h = branevik.server.daemon.DMZ6Server.webHome(request_crushauth);
		if (h == null)
			return false;
		Socket to;
		try {
			to = branevik.server.daemon.DMZ6Server.openHop(h, server_item, connection_ip, sock.getPort());
		} catch (IOException e) {
			branevik.server.daemon.DMZ6Server.webForget(request_crushauth);
			return false;
		}
		done = true;
		sock.setSoTimeout(0);
		StringBuffer head = new StringBuffer();
		for (int x = 0; x < headers.size(); x++)
			head.append(headers.elementAt(x)).append("\r\n");
		to.getOutputStream().write((head + "\r\n").getBytes("UTF8"));
		com.branevik.client.Common.streamCopier(sock, to, raw_is, to.getOutputStream(), true, true, true);
		com.branevik.client.Common.streamCopier(sock, to, to.getInputStream(), sock.getOutputStream(), false, true, true);
		// a DMZ that no longer answers for it is looked for again next time
		if (!branevik.server.daemon.DMZ6Server.hopAnswered(h))
			branevik.server.daemon.DMZ6Server.webForget(request_crushauth);
		return true;
	}

	static boolean expired(SessionCrush s) {
		long timeout = ServerStatus.LG("http_session_timeout") * 60000L;
		return !s.uiBG("user_logged_in") || s.uiBG("kicked") || timeout > 0 && System.currentTimeMillis() - s.uiLG("last_activity") > timeout;
	}

	/** At most once a minute, ends the web sessions that timed out. */
	static void sweep() {
		synchronized (ServerSessionHTTP.class) {
			if (System.currentTimeMillis() - last_sweep < 60000)
				return;
			last_sweep = System.currentTimeMillis();
		}
		SharedSession sessions = SharedSession.find("branevik.sessions");
		Object[] keys = sessions.keySet().toArray();
		for (int x = 0; x < keys.length; x++) {
			SessionCrush s = SessionCrush.of(sessions.get(keys[x]));
			if (s != null && !PendingSignins.has(keys[x].toString()) && expired(s)) {
				sessions.remove(keys[x]);
				s.do_kill(null);
			}
		}
	}

	/** Keeps a logged in session under its id for the requests that bring its cookie, which this reply sets. */
	public void registerSession(SessionCrush s) {
		SharedSession.find("branevik.sessions").put(s.getId(), s);
		thisSession = s;
		s.uiPUT("header_host", hostString);
		s.uiPUT("header_user-agent", headerLookup.getProperty("USER-AGENT", ""));
		s.uiPUT("header_x-crushmft-checksum", headerLookup.getProperty("X-CRUSHMFT-CHECKSUM", ""));
		if (branevik.fips.FipsChecksums.announced(s))
			held("X-CrushMFT-Checksum: " + com.branevik.utils.fips.Fips.checksumAlgorithm(branevik.fips.FipsChecksums.transferAlgorithm(s)));
		writeCookieAuth = true;
	}

	/**
	 * Logs the connection's session in with the request's Basic authorization, or with the
	 * account of its Kerberos ticket (Negotiate) on a listener that takes them; a session logged
	 * in that way serves only the requests that bring the same authorization. Answers whether a
	 * user is logged in.
	 */
	public boolean loginCheckHeaderAuth() throws Exception {
		String auth = headerLookup.getProperty("AUTHORIZATION", "").trim();
		// an AS2 partner may log in with AS2-To user-_-password
		if (auth.equals("") && headerLookup.getProperty("AS2-TO", "").indexOf("-_-") > 0)
			auth = "AS2-To " + headerLookup.getProperty("AS2-TO").trim();
		if (thisSession.uiBG("user_logged_in") && (thisSession != own_session || !own_session.uiBG("authorization_header")))
			return true;
		String token = TokenLogin.presented(headerLookup);
		boolean[] kinds = TokenLogin.requestKinds(headers.elementAt(0).toString().split(" ").length > 1 ? headers.elementAt(0).toString().split(" ")[1] : "/", proxy);
		if (own_session.uiBG("user_logged_in"))
			return auth.equals(basic_auth) && TokenLogin.recheck(own_session, token, kinds[0], kinds[1], connection_ip) == null;
		String user = null, pass = "";
		Properties t = null;
		if (token != null) {
			// an access token signs in as the account that issued it
			try {
				t = TokenLogin.check(own_session, token, kinds[0], kinds[1]);
			} catch (Exception e) {
				return false;
			}
			user = t.getProperty("issuer_name", "");
		} else if (auth.toLowerCase().startsWith("basic ")) {
			String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), "UTF8");
			if (pair.indexOf(":") < 0)
				return false;
			user = pair.substring(0, pair.indexOf(":"));
			pass = pair.substring(pair.indexOf(":") + 1);
		} else if (auth.startsWith("AS2-To ")) {
			String to = auth.substring(7).replace("\"", "");
			user = to.substring(0, to.indexOf("-_-"));
			pass = to.substring(to.indexOf("-_-") + 3);
		} else if (HttpKerberos.isNegotiate(auth) && HttpKerberos.enabled(server_item)) {
			HttpKerberos.Outcome o;
			try {
				o = HttpKerberos.forListener(server_item).accept(auth);
			} catch (Exception e) {
				HttpKerberos.logOncePerMinute("refused " + server_item.getProperty("port", ""), "HTTP Kerberos sign-in refused on port " + server_item.getProperty("port", "") + ": " + e.getMessage());
				return false;
			}
			if (o.answer != null)
				held("WWW-Authenticate: Negotiate " + o.answer);
			if (o.account == null || HttpKerberos.templateOnly(own_session.group(), o.account)) {
				Log.log("HTTP_SERVER", 0, "Kerberos sign-in from " + connection_ip + " refused: " + (o.account == null ? o.refusal : o.account + " has no account of its own"));
				return false;
			}
			user = o.account;
		}
		if (user == null || ServerSessionAJAX.login(this, own_session, user, pass, true, !auth.toLowerCase().startsWith("basic ") && !auth.startsWith("AS2-To ")) != null)
			return false;
		if (t != null) {
			own_session.rbac_token = t;
			if (TokenLogin.started(own_session, t) != null) {
				own_session.do_kill(null);
				return false;
			}
			RbacSelf.applyAtLogin(own_session);
		}
		basic_auth = auth;
		return true;
	}

	/**
	 * An S3 request (signed with AWS4-HMAC-SHA256): the connection's session logs in as the user
	 * of the access key (user~password) once its signature is right, then ServerSessionS3 answers.
	 * A wrong signature logs the connection's session out.
	 */
	void s3() throws Exception {
		s3_request_line = headers.elementAt(0).toString();
		s3_auth = S3Auth.check(new S3Request(s3_request_line, headerLookup, ""));
		String key = "S3 " + s3_auth.user + "~" + s3_auth.pass;
		if (!s3_auth.ok) {
			own_session.uiPUT("user_logged_in", "false");
			basic_auth = "";
		} else if (!own_session.uiBG("user_logged_in") || !basic_auth.equals(key)) {
			basic_auth = ServerSessionAJAX.login(this, own_session, s3_auth.user, s3_auth.pass, true, false) == null ? key : "";
		}
		thisSession = own_session;
		ssa = new ServerSessionAJAX(this);
		new ServerSessionS3(this).process(new Vector(), hostString);
	}

	/** Small files of the html5 uploader: POST /UF/<upload_id>/<size> for one file, /UP/<pack_id>/<total size> for a pack. */
	void webUpload(String[] part) throws Exception {
		WebUploads.handleRequest(this, Common.url_decode(part[2]), part[1].substring(1), part.length > 3 ? part[3] : "", ServerSessionAJAX.boundary(headerLookup.getProperty("CONTENT-TYPE", "")), Common.makeBoundary(6));
	}

	/** Logs a client in by its address or host; no listener setting does that in this build. */
	public void applyAutoHostHttp(String domain) {
	}

	/** The Host the request was made to. */
	public String requestAuthority() {
		return headerLookup.getProperty("HOST", "").trim();
	}

	/** The length of the request's body, -1 when it is chunked. */
	public long getRequestContentLength() {
		return chunked ? -1 : http_len_max;
	}

	/** The parameters of the query and, for a form, of the body: names decoded, values as they came. */
	void ajax(String method, String query) throws Exception {
		Properties request = new Properties();
		addParams(request, query);
		String type = headerLookup.getProperty("CONTENT-TYPE", "").toLowerCase();
		if (method.equals("POST") && type.startsWith("multipart/form-data"))
			ServerSessionAJAX.readMultipart(request, original_is, headerLookup.getProperty("CONTENT-TYPE", ""));
		else if (method.equals("POST") && (http_len_max > 0 || chunked)) {
			if (http_len_max > 10 * 1024 * 1024)
				throw new IOException("The form is too large.");
			byte[] form = original_is.readNBytes(10 * 1024 * 1024 + 1);
			if (form.length > 10 * 1024 * 1024)
				throw new IOException("The form is too large.");
			addParams(request, new String(form, "UTF8"));
		}
		ssa = new ServerSessionAJAX(this);
		ssa.processItems(request, new Vector(), Common.makeBoundary(6));
	}

	static void addParams(Properties request, String s) {
		String[] pairs = s.split("&");
		for (int x = 0; x < pairs.length; x++) {
			if (pairs[x].equals(""))
				continue;
			int eq = pairs[x].indexOf("=");
			String name = Common.url_decode((eq < 0 ? pairs[x] : pairs[x].substring(0, eq)).replace('+', ' '));
			request.put(name, eq < 0 ? "" : pairs[x].substring(eq + 1).replace("+", "%20"));
		}
	}

	/** A file of the web interface (System property crushmft.web), its pages with their bundles applied. */
	void webInterfaceFile(String path) throws Exception {
		path = Common.dots(path);
		File f = new File(System.getProperty("crushmft.web", "./") + path.substring(1));
		if (path.endsWith("/"))
			f = new File(f, "index.html");
		// the folder's file, else the page this build ships in the jar (/assets/WebInterface/)
		InputStream in = f.isFile() || !path.startsWith("/WebInterface/") ? null : ServerSessionHTTP.class.getResourceAsStream("/assets" + path + (path.endsWith("/") ? "index.html" : ""));
		if (!path.startsWith("/WebInterface/") || !f.isFile() && in == null) {
			reply(404, "Not Found", "text/plain", "Not found.".getBytes("UTF8"));
			return;
		}
		byte[] b = in == null ? Files.readAllBytes(f.toPath()) : in.readAllBytes();
		if (in != null)
			in.close();
		if (f.getName().toLowerCase().endsWith(".html"))
			b = WebBundles.apply(new String(b, "UTF8"), path).getBytes("UTF8");
		// a signed-in admin is told when this build is getting old
		if (f.getName().toLowerCase().endsWith(".html") && thisSession != null && thisSession.uiBG("user_logged_in") && branevik.handlers.StaleBuild.warn(thisSession.SG("site")))
			b = branevik.handlers.StaleBuild.addToPage(new String(b, "UTF8")).getBytes("UTF8");
		reply(200, "OK", contentType(f.getName()), b);
	}

	static String contentType(String name) {
		com.branevik.client.Common.updateMimes();
		String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')).toUpperCase() : "";
		String m = com.branevik.client.Common.mimes.getProperty(ext, "");
		if (m.equals(""))
			m = java.net.URLConnection.guessContentTypeFromName(name);
		return m == null ? "application/octet-stream" : m;
	}

	/** The file at path, or the bytes of the Range asked for, as type (by its name when null), with the S3 headers of an S3 download. */
	void download(String path, String type) throws Exception {
		Properties item = thisSession.uVFS.get_item(path);
		if (item == null || item.getProperty("type", "").equalsIgnoreCase("DIR")) {
			reply(404, "Not Found", "text/plain", "Not found.".getBytes("UTF8"));
			return;
		}
		if (!thisSession.check_access_privs(path, "RETR", item)) {
			reply(403, "Forbidden", "text/plain", "Access denied.".getBytes("UTF8"));
			return;
		}
		long size = Long.parseLong(item.getProperty("size", "0"));
		long[] range = range(headerLookup.getProperty("RANGE", ""), size);
		if (range == null) {
			held("Content-Range: bytes */" + size);
			reply(416, "Range Not Satisfiable", "text/plain", new byte[0]);
			return;
		}
		boolean partial = range[0] > 0 || range[1] < size;
		write_command_http(request_http11 ? "HTTP/1.1 " + (partial ? "206 Partial Content" : "200 OK") : "HTTP/1.0 " + (partial ? "206 Partial Content" : "200 OK"));
		write_command_http("Content-Type: " + (type == null ? contentType(item.getProperty("name", "")) : type));
		write_command_http("Accept-Ranges: bytes");
		if (s3_download_headers == null)
			write_command_http("Last-Modified: " + httpDate(Long.parseLong(item.getProperty("modified", "0"))));
		else
			for (int x = 0; x < s3_download_headers.size(); x++)
				write_command_http(s3_download_headers.get(x));
		if (partial)
			write_command_http("Content-Range: bytes " + range[0] + "-" + (range[1] - 1) + "/" + size);
		write_standard_headers();
		write_command_http("Content-Length: " + (range[1] - range[0]));
		write_command_http("");
		if (head_request)
			return;
		Properties result = getRetrInputStream(thisSession, path, range[0], new Properties());
		InputStream in = (InputStream) result.remove("in");
		RETR_handler retr = (RETR_handler) result.remove("retr");
		try {
			byte[] b = new byte[65536];
			long left = range[1] - range[0];
			int n = 0;
			while (left > 0 && (n = in.read(b, 0, (int) Math.min(b.length, left))) >= 0) {
				original_os.write(b, 0, n);
				left -= n;
			}
			if (left > 0) {
				done = true;
				Log.log("HTTP_SERVER", 0, "Download of " + path + " ended early: " + retr.stop_message);
			}
		} finally {
			in.close();
		}
	}

	/** The request's Range header as an entry of ranges (at index); download() serves it. */
	public void setRange(Properties range, int index, Vector ranges) {
		range.put("range", headerLookup.getProperty("RANGE", ""));
		ranges.insertElementAt(range, index);
	}

	/** Makes the folder of path the session's current one. */
	public void cd(String path) {
		thisSession.uiPUT("current_dir", Common.all_but_last(path));
	}

	/** {start, end + 1} of the single range asked for (the whole file without one), null when it can not be served. */
	static long[] range(String header, long size) {
		if (!header.toLowerCase().startsWith("bytes=") || header.indexOf(",") >= 0)
			return new long[] { 0, size };
		String[] r = header.substring(6).trim().split("-", -1);
		try {
			long start = r[0].trim().equals("") ? Math.max(0, size - Long.parseLong(r[1].trim())) : Long.parseLong(r[0].trim());
			long end = r[0].trim().equals("") || r[1].trim().equals("") ? size : Math.min(size, Long.parseLong(r[1].trim()) + 1);
			return start >= size && size > 0 || start > end ? null : new long[] { start, end };
		} catch (NumberFormatException e) {
			return new long[] { 0, size };
		}
	}

	/** Stores the request's body at path; the reply is 201 with the MD5 of what was stored. */
	void upload(String path) throws Exception {
		if (path.endsWith("/")) {
			reply(400, "Bad Request", "text/plain", "A file name is needed.".getBytes("UTF8"));
			return;
		}
		if (!chunked && !headerLookup.containsKey("CONTENT-LENGTH")) {
			done = true;
			reply(411, "Length Required", "text/plain", new byte[0]);
			return;
		}
		Properties result;
		try {
			result = getStorOutputStream(thisSession, path, 0, false, new Properties(), chunked ? -1 : http_len_max);
		} catch (Exception e) {
			done = true;
			reply(403, "Forbidden", "text/plain", ("" + e.getMessage()).getBytes("UTF8"));
			return;
		}
		OutputStream out = (OutputStream) result.remove("out");
		STOR_handler stor = (STOR_handler) result.remove("stor");
		Properties active = (Properties) result.get("active");
		try {
			byte[] b = new byte[65536];
			int n;
			while (original_is != raw_is && (n = original_is.read(b)) >= 0 && !stor.inError)
				out.write(b, 0, n);
			out.close();
			while (!active.getProperty("active", "").equals("false"))
				Thread.sleep(10);
			if (stor.inError) {
				done = true;
				reply(stor.stop_message.indexOf("Quota") >= 0 ? 507 : 500, stor.stop_message.indexOf("Quota") >= 0 ? "Insufficient Storage" : "Internal Server Error", "text/plain", stor.stop_message.getBytes("UTF8"));
			} else
				reply(201, "Created", "text/plain", stor.getLastMd5Path(path).getBytes("UTF8"));
		} finally {
			try {
				out.close();
			} catch (Exception e) {
			}
			stor.freeStor();
		}
	}

	/** An AS2 v1 message or receipt posted to path, an AS2 licence given and FIPS mode not refusing v1. */
	void as2(String path) throws Exception {
		if (!Licensing.has(Feature.AS2)) {
			done = true;
			held("Retry-After: 300");
			reply(503, "Service Unavailable", "text/plain", (Licensing.refused(Feature.AS2, "an incoming AS2 message") + "\r\n").getBytes("UTF8"));
			return;
		}
		if (Fips.on()) {
			try {
				Fips.refuse("port.as2.v1", "a message from AS2 ID " + headerSafe(headerLookup.getProperty("AS2-FROM")) + " to " + headerSafe(headerLookup.getProperty("AS2-TO")));
			} catch (FipsException e) {
				done = true;
				reply(403, "Forbidden", "text/plain", (e.getMessage() + "\r\n").getBytes("UTF8"));
				return;
			}
		}
		as2Receive(path);
	}

	/**
	 * The v1 receive into the folder path. A receipt for a message this server sent is kept as
	 * <message id>.mdn and handed to the task waiting for it (As2Msg.mdnResponses). A message is
	 * decrypted with the user's as2EncryptKeyAlias, its signature checked with the partner's
	 * certificate at as2SignKeyAlias (unless the sign keystore's path says no_validate), its files
	 * stored, and its receipt kept as <receipt id>.out.mdn and answered in the reply or posted to the
	 * address it asks for.
	 */
	void as2Receive(String path) throws Exception {
		String dir = path.endsWith("/") ? path : path + "/";
		byte[] body = original_is.readAllBytes();
		Properties as2Info = new Properties();
		com.branevik.as2core.http.HttpHeaders h = new com.branevik.as2core.http.HttpHeaders();
		for (Enumeration e = headerLookup.keys(); e.hasMoreElements();) {
			String k = e.nextElement().toString();
			as2Info.put(k.toLowerCase(), headerLookup.getProperty(k));
			h.set(k, headerLookup.getProperty(k));
		}
		thisSession.uiPUT("as2-from", as2Info.getProperty("as2-from"));
		thisSession.uiPUT("as2-to", as2Info.getProperty("as2-to"));
		Properties user = thisSession.user == null ? new Properties() : thisSession.user;
		String sign_path = user.getProperty("as2SignKeystorePath", "");
		java.security.cert.X509Certificate partner = null;
		if (!sign_path.equals("") && sign_path.indexOf("no_validate") < 0)
			partner = (java.security.cert.X509Certificate) As2Msg.keyStore(user.getProperty("as2SignKeystoreFormat", "PKCS12"), sign_path, as2Pass(user, "as2SignKeystorePassword")).getCertificate(user.getProperty("as2SignKeyAlias", ""));
		if (as2Info.getProperty("content-type", "").toLowerCase().indexOf("disposition-notification") >= 0 || as2Info.getProperty("subject", "").toUpperCase().indexOf("DISPOSITION NOTIFICATION") >= 0 || as2Info.getProperty("subject", "").toUpperCase().indexOf("DELIVERY NOTIFICATION") >= 0) {
			Properties mdnInfo = new Properties();
			As2Msg.readMdn(h, body, partner, mdnInfo);
			String oid = mdnInfo.getProperty("original-message-id", "");
			String name = idFileName(oid) + ".mdn";
			store(dir + name, body);
			Properties mdn_item = new Properties();
			Properties item = thisSession.uVFS.get_item(dir + name);
			mdn_item.put("url", item == null ? "" : item.getProperty("url", ""));
			mdn_item.put("name", name);
			mdn_item.put("the_file_name", name);
			mdn_item.put("size", "" + body.length);
			Properties as2info = new Properties();
			as2info.put("mdnInfo", mdnInfo);
			as2info.put("mdn_item", mdn_item);
			As2Msg.mdnResponses.put(oid, as2info);
			// the job engines hand it to a task of theirs waiting for it
			if (com.branevik.job.JobBroker.orch != null)
				com.branevik.job.JobBroker.orch.signal("as2.mdn", com.branevik.job.link.Values.of("message_id", oid, "as2info", com.branevik.job.svc.Svc.plain(as2info)));
			synchronized (com.branevik.client.Common.System2) {
				if (!(com.branevik.client.Common.System2.get("branevik.as2_async_mdn") instanceof Properties))
					com.branevik.client.Common.System2.put("branevik.as2_async_mdn", new Properties());
				((Properties) com.branevik.client.Common.System2.get("branevik.as2_async_mdn")).put(oid, mdnInfo);
			}
			As2V1Usage.received(this, as2Info, null, dir, true, false);
			Log.log("AS2_SERVER", 0, "AS2 receipt for " + oid + " from " + headerSafe(as2Info.getProperty("as2-from")) + ": " + mdnInfo.getProperty("disposition", ""));
			reply(200, "OK", "text/plain", new byte[0]);
			return;
		}
		java.security.PrivateKey key = null;
		java.security.cert.X509Certificate cert = null;
		if (!user.getProperty("as2EncryptKeystorePath", "").equals("")) {
			String pass = as2Pass(user, "as2EncryptKeystorePassword");
			java.security.KeyStore ks = As2Msg.keyStore(user.getProperty("as2EncryptKeystoreFormat", "PKCS12"), user.getProperty("as2EncryptKeystorePath"), pass);
			key = (java.security.PrivateKey) ks.getKey(user.getProperty("as2EncryptKeyAlias", ""), pass.toCharArray());
			cert = (java.security.cert.X509Certificate) ks.getCertificate(user.getProperty("as2EncryptKeyAlias", ""));
		}
		Properties info = new Properties();
		Vector payloads = new Vector();
		com.branevik.as2core.as2.Mdn.Built mdn = As2Msg.receive(as2Info, body, key, cert, partner, info, payloads);
		for (int x = 0; x < payloads.size() && !info.containsKey("as2_error"); x++) {
			Properties p = (Properties) payloads.elementAt(x);
			String name = p.getProperty("name", "").equals("") ? idFileName(as2Info.getProperty("message-id", "")) + (x == 0 ? "" : "_" + x) : p.getProperty("name");
			store(dir + name, (byte[]) p.get("data"));
		}
		As2V1Usage.received(this, as2Info, info, dir, false, info.containsKey("as2_error"));
		As2V2Hook.shadow(this, headers, body, as2Info, info, user, payloads, false, info.containsKey("as2_error"), info.containsKey("as2_error") ? "receive" : "", null);
		Log.log("AS2_SERVER", 0, "AS2 message " + headerSafe(as2Info.getProperty("message-id", "")) + " from " + headerSafe(as2Info.getProperty("as2-from")) + ": " + (info.containsKey("as2_error") ? "refused, " + info.getProperty("as2_error") : payloads.size() + " file(s) stored in " + dir));
		if (mdn == null) {
			reply(200, "OK", "text/plain", new byte[0]);
			return;
		}
		String head = new String(mdn.headers().toBytes(), "ISO-8859-1");
		ByteArrayOutputStream kept = new ByteArrayOutputStream();
		kept.write((head + "\r\n").getBytes("ISO-8859-1"));
		kept.write(mdn.body());
		store(dir + idFileName(mdn.messageId()) + ".out.mdn", kept.toByteArray());
		final String url = as2Info.getProperty("receipt-delivery-option", "");
		if (!url.equals("")) {
			reply(200, "OK", "text/plain", new byte[0]);
			final com.branevik.as2core.as2.Mdn.Built receipt = mdn;
			com.branevik.client.Worker.startWorker(new Runnable() {
				public void run() {
					try {
						As2Msg.postMdn(url, receipt);
					} catch (Exception e) {
						Log.log("AS2_SERVER", 0, "AS2 receipt to " + new com.branevik.client.VRL(url).safe() + " not sent: " + e.getMessage());
					}
				}
			}, "AS2 receipt");
			return;
		}
		String[] lines = head.split("\r\n");
		for (int x = 0; x < lines.length; x++)
			if (lines[x].indexOf(':') > 0 && !lines[x].toLowerCase().startsWith("content-type:"))
				held(lines[x]);
		reply(200, "OK", mdn.headers().get("Content-Type"), mdn.body());
	}

	/** A keystore password of the user's AS2 settings, as the user's version stores it. */
	static String as2Pass(Properties user, String key) throws Exception {
		String pass = user.getProperty(key, "");
		if (user.getProperty("userVersion", "4").equals("4") || user.getProperty("userVersion", "4").equals("5"))
			pass = ServerStatus.thisObj.common_code.encode_pass(pass, "DES", "");
		return com.branevik.client.Common.encryptDecrypt(pass, false);
	}

	/** A file name made of a message id: what is not a letter, digit or one of -_@.+= becomes _. */
	static String idFileName(String id) {
		String name = id == null ? "" : id.replaceAll("[^A-Za-z0-9\\-_@.+=]", "_");
		while (name.startsWith("."))
			name = "_" + name.substring(1);
		return name.equals("") ? "as2" : name;
	}

	/** Stores data at path in the session's VFS. */
	void store(String path, byte[] data) throws Exception {
		Properties result = getStorOutputStream(thisSession, path, 0, false, new Properties(), data.length);
		OutputStream out = (OutputStream) result.remove("out");
		STOR_handler stor = (STOR_handler) result.remove("stor");
		Properties active = (Properties) result.get("active");
		try {
			out.write(data);
			out.close();
			while (!active.getProperty("active", "").equals("false"))
				Thread.sleep(10);
			if (stor.inError)
				throw new IOException(stor.stop_message);
		} finally {
			stor.freeStor();
		}
	}

	/**
	 * Starts the upload of path in the session's VFS, refused when the user may not write there:
	 * the stream to write to ("out"), its STOR_handler ("stor") and its state ("active", false
	 * once the upload ended). The caller closes out, waits for active and frees the handler.
	 */
	public static Properties getStorOutputStream(SessionCrush s, String path, long start_loc, boolean random_access, Properties metaInfo, long size) throws Exception {
		String refusal = s.invalidNameRefusal(path, true);
		if (refusal != null)
			throw new Exception(refusal);
		Properties item = s.uVFS.get_item_parent(path);
		if (item == null || !s.check_access_privs(path, start_loc > 0 ? "APPE" : "STOR", item) || !s.filter_check("U", Common.last(path)))
			throw new Exception("Access denied: " + path);
		STOR_handler stor = s.stor_files_pool_free.size() > 0 ? (STOR_handler) s.stor_files_pool_free.remove(0) : new STOR_handler();
		s.stor_files_pool_used.addElement(stor);
		s.uiPUT("file_length", "" + size);
		Socket data = stor.start(s, path, start_loc);
		Properties result = new Properties();
		result.put("out", data.getOutputStream());
		result.put("stor", stor);
		result.put("active", stor.active2);
		return result;
	}

	/**
	 * getStorOutputStream for an upload that holds one of the session's lanes to its back end
	 * (WebUploads.acquireLane, or null for none): its handler keeps the lane until the upload ends.
	 */
	public static Properties getStorOutputStreamInLane(SessionCrush s, String path, long start_loc, boolean random_access, Properties metaInfo, long size, long reserved, Object lane) throws Exception {
		Properties result;
		try {
			result = getStorOutputStream(s, path, start_loc, random_access, metaInfo, size);
		} catch (Exception e) {
			WebUploads.releaseLane(lane);
			throw e;
		}
		((STOR_handler) result.get("stor")).lane = lane;
		return result;
	}

	/**
	 * A chunk of a chunked html5 upload (key is the transfer's id, then ~ and the chunk's number):
	 * the chunks are written to the transfer's stream ("out") in their order, one that comes early
	 * waits in the transfer for those before it. Without a transfer, the session's open upload of
	 * that id in html5_transfers, null when there is none.
	 */
	public WebTransfer processUploadSegment(WebTransfer lock, String key, int chunk_num, int size, ByteArrayOutputStream data, boolean last) throws Exception {
		if (lock == null) {
			Object t = ServerStatus.siPG("html5_transfers").get(thisSession.getId() + "_" + key.split("~")[0]);
			return t instanceof WebTransfer && ((WebTransfer) t).getDirection().equals("upload") ? (WebTransfer) t : null;
		}
		synchronized (lock) {
			if (lock.getVal("status", "").startsWith("ERROR:"))
				throw new IOException(lock.getVal("status", ""));
			lock.putChunk("" + chunk_num, data.toByteArray());
			OutputStream out = (OutputStream) lock.getObj("out");
			int next = Integer.parseInt(lock.getVal("next_chunk", "1"));
			for (Properties chunk; (chunk = lock.removeChunk("" + next)) != null; next++)
				out.write((byte[]) chunk.get("data"));
			lock.putObj("next_chunk", "" + next);
		}
		return lock;
	}

	/**
	 * A chunk of a chunked html5 download (key is the transfer's id, then ~ and the chunk's number)
	 * from the chunks the transfer has read: its bytes, the transfer itself once the number is past
	 * its last chunk, or a String while the chunk is not read yet.
	 */
	public Object parseDownloadSegment(String key, boolean websocket, boolean wait, WebTransfer lock) throws Exception {
		String chunk_num = key.substring(key.lastIndexOf("~") + 1);
		if (lock.getVal("status", "").startsWith("ERROR:"))
			throw new IOException(lock.getVal("status", ""));
		Properties chunk = lock.getChunk(chunk_num);
		if (chunk != null)
			return chunk.get("data");
		if (lock.hasObj("total_chunks") && Integer.parseInt(chunk_num) > Integer.parseInt(lock.getVal("total_chunks")))
			return lock;
		return "Chunk " + chunk_num + " is not read yet.";
	}

	/** Starts the download of path from the session's VFS at start_loc: "in", its RETR_handler "retr" and its state "active". */
	public static Properties getRetrInputStream(SessionCrush s, String path, long start_loc, Properties metaInfo) throws Exception {
		Properties item = s.uVFS.get_item(path);
		if (item == null || !s.check_access_privs(path, "RETR", item) || !s.filter_check("D", Common.last(path)))
			throw new Exception("Access denied: " + path);
		RETR_handler retr = s.retr_files_pool_free.size() > 0 ? (RETR_handler) s.retr_files_pool_free.remove(0) : new RETR_handler();
		s.retr_files_pool_used.addElement(retr);
		Socket data = retr.start(s, path, start_loc);
		Properties result = new Properties();
		result.put("in", data.getInputStream());
		result.put("retr", retr);
		result.put("active", retr.active2);
		return result;
	}

	/** A whole reply: status, the header lines held for it, the standard headers, the body (not for HEAD). */
	public void reply(int code, String reason, String type, byte[] body) throws Exception {
		write_command_http((request_http11 ? "HTTP/1.1 " : "HTTP/1.0 ") + code + " " + reason);
		write_command_http("Content-Type: " + type);
		write_standard_headers();
		write_command_http("Content-Length: " + body.length);
		if (done)
			write_command_http("Connection: close");
		write_command_http("");
		if (!head_request)
			original_os.write(body);
		original_os.flush();
	}

	/** A header line for the next reply. */
	void held(String line) {
		if (held_headers == null)
			held_headers = new StringBuilder();
		held_headers.append(headerSafe(line)).append("\r\n");
	}

	public void write_command_http(String s) throws Exception {
		original_os.write((s + "\r\n").getBytes("UTF8"));
		response_part++;
		// the empty line ends a head, which goes out at once: a 100 Continue or a WebSocket's 101 has no body after it
		if (s.equals(""))
			original_os.flush();
	}

	public void write_command_raw(String s) throws Exception {
		original_os.write(s.getBytes("UTF8"));
	}

	/**
	 * The headers every reply has: its date, the header lines held for it, the HTTP/3 offer of a
	 * port that runs an HTTP/3 proxy, the http_header1 to 20 settings, and the session cookie when
	 * it is set or taken back.
	 */
	public void write_standard_headers() throws Exception {
		write_command_http("Date: " + httpDate(System.currentTimeMillis()));
		if (held_headers != null)
			write_command_raw(held_headers.toString());
		held_headers = null;
		if (!from_h3 && Http3Ports.advertise(server_item, sock.getLocalPort()))
			write_command_http("Alt-Svc: h3=\":" + sock.getLocalPort() + "\"; ma=86400");
		for (int x = 1; x <= 20; x++)
			if (!ServerStatus.SG("http_header" + x).trim().equals(""))
				write_command_http(headerSafe(ServerStatus.change_vars_to_values_static(ServerStatus.SG("http_header" + x).trim(), null, null, null)));
		String secure = sock instanceof SSLSocket || server_item.getProperty("serverType", "").toUpperCase().endsWith("S") ? "; Secure" : "";
		String same_site = ServerStatus.SG("http_same_site").equals("") ? "Lax" : ServerStatus.SG("http_same_site");
		if (writeCookieAuth) {
			write_command_http("Set-Cookie: CrushAuth=" + thisSession.getId() + "; path=/; HttpOnly; SameSite=" + same_site + secure);
			write_command_http("Set-Cookie: " + branevik.handlers.C2FToken.COOKIE + "=" + branevik.handlers.C2FToken.get(thisSession) + "; path=/; SameSite=" + same_site + secure);
		} else if (deleteCookieAuth)
			write_command_http("Set-Cookie: CrushAuth=; path=/; expires=Thu, 01 Jan 1970 00:00:00 GMT; HttpOnly" + secure);
	}

	/** The header text with its line breaks taken out, so it stays one header. */
	public static String headerSafe(String s) {
		return s == null ? "" : s.replace("\r", "").replace("\n", "");
	}

	static String httpDate(long time) {
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(time), ZoneOffset.UTC));
	}

	/** A body of a known length: it ends after its bytes. */
	static class BoundedInputStream extends FilterInputStream {
		long left;

		BoundedInputStream(InputStream in, long len) {
			super(in);
			left = len;
		}

		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (left <= 0)
				return -1;
			int n = in.read(b, off, (int) Math.min(len, left));
			if (n < 0)
				throw new IOException("The body ended early.");
			left -= n;
			return n;
		}

		public int available() throws IOException {
			return (int) Math.min(left, in.available());
		}

		public void close() {
		}
	}

	/** A chunked body: the chunks' bytes, ending at the last chunk (its trailers read and dropped). */
	static class ChunkedInputStream extends FilterInputStream {
		long left = 0;
		boolean ended = false;

		ChunkedInputStream(InputStream in) {
			super(in);
		}

		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (ended)
				return -1;
			if (left == 0) {
				String size = readLine(in);
				if (size == null)
					throw new IOException("The chunked body ended early.");
				if (size.indexOf(";") >= 0)
					size = size.substring(0, size.indexOf(";"));
				left = Long.parseLong(size.trim(), 16);
				if (left == 0) {
					String trailer;
					while ((trailer = readLine(in)) != null && !trailer.equals(""))
						;
					ended = true;
					return -1;
				}
			}
			int n = in.read(b, off, (int) Math.min(len, left));
			if (n < 0)
				throw new IOException("The chunked body ended early.");
			left -= n;
			if (left == 0)
				readLine(in);
			return n;
		}

		public int available() throws IOException {
			return ended ? 0 : (int) Math.min(left, in.available());
		}

		public void close() {
		}
	}
}
