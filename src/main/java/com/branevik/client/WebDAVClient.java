package com.branevik.client;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The client for webdav:// (http) and webdavs:// (https) urls: PROPFIND lists and stats, GET and
 * PUT move the bytes, MKCOL, DELETE and MOVE change the tree. The login is sent as Basic
 * authentication.
 */
public class WebDAVClient extends GenericClient {
	HttpClient http = null;
	String authorization = null;

	public WebDAVClient(String url, String header, Vector log) {
		super(header, log);
		this.url = url;
		config.put("protocol", "WEBDAV");
	}

	String base() {
		VRL vrl = new VRL(url);
		String host = vrl.getHost().indexOf(":") >= 0 ? "[" + vrl.getHost() + "]" : vrl.getHost();
		return (vrl.getProtocol().equalsIgnoreCase("webdavs") ? "https" : "http") + "://" + host + ":" + vrl.getPort();
	}

	int timeout() {
		return Integer.parseInt(config.getProperty("timeout", "30000"));
	}

	public String login2(String username, String password, String clientid) throws Exception {
		HttpClient.Builder b = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).followRedirects(HttpClient.Redirect.NEVER).connectTimeout(Duration.ofMillis(Math.min(timeout(), 30000)));
		if (config.getProperty("acceptAnyCert", "false").equals("true")) {
			b.sslContext(TrustManagerCustom.context("webdavs", new VRL(url).getHost(), null, true));
		}
		http = b.build();
		if (!username.equals(""))
			authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
		HttpResponse<byte[]> r = send("PROPFIND", "/", "0", null);
		if (r.statusCode() == 401 || r.statusCode() == 403)
			throw new IOException("WebDAV login refused: HTTP " + r.statusCode());
		if (r.statusCode() >= 400)
			throw new IOException("WebDAV server answered HTTP " + r.statusCode() + " for /");
		log("Logged in:" + base());
		return "Success";
	}

	static String encPath(String path) {
		String[] parts = path.split("/", -1);
		String s = "";
		for (int x = 0; x < parts.length; x++)
			s += (x == 0 ? "" : "/") + Common.url_encode(parts[x]);
		return s.startsWith("/") ? s : "/" + s;
	}

	HttpRequest.Builder request(String path) {
		return untimed(path).timeout(Duration.ofMillis(timeout()));
	}

	/** A request with no time limit on its answer, for an upload that may outlast the timeout. */
	HttpRequest.Builder untimed(String path) {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base() + encPath(path)));
		if (authorization != null)
			b.header("Authorization", authorization);
		return b;
	}

	HttpResponse<byte[]> send(String method, String path, String depth, String destination) throws Exception {
		HttpRequest.Builder b = request(path);
		if (depth != null) {
			b.header("Depth", depth);
			b.header("Content-Type", "application/xml; charset=utf-8");
			b.method(method, HttpRequest.BodyPublishers.ofString("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>"));
		} else
			b.method(method, HttpRequest.BodyPublishers.noBody());
		if (destination != null) {
			b.header("Destination", base() + encPath(destination));
			b.header("Overwrite", config.getProperty("dav_overwrite", "F"));
		}
		return http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/** The items of a multistatus answer, the one for the path itself first when it is there. */
	Vector parse(byte[] xml, String dir) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		NodeList responses = doc.getElementsByTagNameNS("DAV:", "response");
		Vector v = new Vector();
		for (int x = 0; x < responses.getLength(); x++) {
			Element r = (Element) responses.item(x);
			String href = text(r, "href");
			if (href.startsWith("http://") || href.startsWith("https://"))
				href = href.substring(href.indexOf("/", href.indexOf("://") + 3));
			href = Common.url_decode(href);
			boolean d = r.getElementsByTagNameNS("DAV:", "collection").getLength() > 0;
			String name = href.endsWith("/") ? href.substring(0, href.length() - 1) : href;
			name = name.substring(name.lastIndexOf("/") + 1);
			Properties p = new Properties();
			p.put("href", href);
			p.put("name", name);
			p.put("type", d ? "DIR" : "FILE");
			p.put("size", d ? "0" : text(r, "getcontentlength").equals("") ? "0" : text(r, "getcontentlength"));
			p.put("permissions", d ? "drwxrwxrwx" : "-rwxrwxrwx");
			p.put("link", "false");
			p.put("num_items", "1");
			p.put("owner", "user");
			p.put("group", "group");
			p.put("protocol", new VRL(url).getProtocol().toLowerCase());
			p.put("root_dir", dir);
			p.put("url", Common.getBaseUrl(url, false) + (dir + name).substring(1) + (d ? "/" : ""));
			Date modified = new Date(0);
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				modified = sdf.parse(text(r, "getlastmodified"));
			} catch (Exception e) {
			}
			setFileDateInfo(p, modified);
			v.addElement(p);
		}
		return v;
	}

	static String text(Element e, String name) {
		NodeList n = e.getElementsByTagNameNS("DAV:", name);
		return n.getLength() == 0 ? "" : n.item(0).getTextContent().trim();
	}

	static boolean same(String a, String b) {
		return (a.endsWith("/") ? a : a + "/").equals(b.endsWith("/") ? b : b + "/");
	}

	public Vector list(String path, Vector list) throws Exception {
		if (list == null)
			list = new Vector();
		String dir = path.endsWith("/") ? path : path + "/";
		HttpResponse<byte[]> r = send("PROPFIND", dir, "1", null);
		if (r.statusCode() != 207)
			throw new IOException("No listing of " + dir + ": HTTP " + r.statusCode());
		Vector v = parse(r.body(), dir);
		for (int x = 0; x < v.size(); x++) {
			Properties p = (Properties) v.elementAt(x);
			if (!same(p.remove("href").toString(), dir))
				list.addElement(p);
		}
		return list;
	}

	public Properties stat(String path) throws Exception {
		HttpResponse<byte[]> r = send("PROPFIND", path, "0", null);
		if (r.statusCode() == 404)
			return null;
		if (r.statusCode() != 207)
			throw new IOException("No stat of " + path + ": HTTP " + r.statusCode());
		Vector v = parse(r.body(), path.equals("/") ? "/" : Common.all_but_last(path));
		if (v.size() == 0)
			return null;
		Properties p = (Properties) v.elementAt(0);
		p.remove("href");
		return p;
	}

	protected InputStream download3(String path, long startPos, long endPos, boolean binary) throws Exception {
		HttpRequest.Builder b = request(path).GET();
		if (startPos > 0 || endPos > 0)
			b.header("Range", "bytes=" + (startPos > 0 ? startPos : 0) + "-" + (endPos > 0 ? "" + (endPos - 1) : ""));
		HttpResponse<InputStream> r = http.send(b.build(), HttpResponse.BodyHandlers.ofInputStream());
		if (r.statusCode() == 404) {
			r.body().close();
			throw new FileNotFoundException("Item not found:" + path);
		}
		if (r.statusCode() >= 300) {
			r.body().close();
			throw new IOException("Download of " + path + " failed: HTTP " + r.statusCode());
		}
		InputStream fin = r.body();
		if (r.statusCode() == 200 && startPos > 0)
			fin.skipNBytes(startPos);
		if (r.statusCode() == 200 && endPos > 0)
			fin = getLimitedInputStream(fin, startPos, endPos);
		return fin;
	}

	protected OutputStream upload3(final String path, long startPos, boolean truncate, boolean binary) throws Exception {
		if (startPos > 0)
			throw new IOException("WebDAV takes whole files only: " + path);
		final PipedInputStream pin = new PipedInputStream(1024 * 1024);
		PipedOutputStream pout = new PipedOutputStream(pin);
		HttpRequest req = untimed(path).header("Content-Type", "application/octet-stream").PUT(HttpRequest.BodyPublishers.ofInputStream(() -> pin)).build();
		final CompletableFuture<HttpResponse<String>> sent = http.sendAsync(req, HttpResponse.BodyHandlers.ofString());
		return new FilterOutputStream(pout) {
			boolean closed = false;

			public void write(byte[] b, int off, int len) throws IOException {
				if (sent.isDone())
					throw new IOException("Upload of " + path + " ended early: " + answer());
				out.write(b, off, len);
			}

			String answer() {
				try {
					HttpResponse<String> r = sent.get();
					return "HTTP " + r.statusCode() + " " + r.body();
				} catch (Exception e) {
					return "" + e;
				}
			}

			public void close() throws IOException {
				if (closed)
					return;
				closed = true;
				out.close();
				try {
					int code = sent.get(timeout(), java.util.concurrent.TimeUnit.MILLISECONDS).statusCode();
					if (code != 200 && code != 201 && code != 204)
						throw new IOException("Upload of " + path + " failed: " + answer());
				} catch (IOException e) {
					throw e;
				} catch (Exception e) {
					throw new IOException("Upload of " + path + " failed: " + e, e);
				}
			}
		};
	}

	public boolean delete(String path) throws Exception {
		int code = send("DELETE", path, null, null).statusCode();
		return code >= 200 && code < 300;
	}

	public boolean makedir(String path) throws Exception {
		return send("MKCOL", path, null, null).statusCode() == 201;
	}

	public boolean rename(String from, String to, boolean overwrite) throws Exception {
		config.put("dav_overwrite", overwrite ? "T" : "F");
		int code = send("MOVE", from, null, to).statusCode();
		return code == 201 || code == 204;
	}

	public void logout() throws Exception {
		close();
		http = null;
	}
}
