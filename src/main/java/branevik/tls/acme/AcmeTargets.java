package branevik.tls.acme;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.server.ServerStatus;
import branevik.tls.TlsCertificates;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * Where this server answers a proof: its HTTP ports for http-01, its HTTPS ports for tls-alpn-01,
 * and the DMZs linked to it; and its own test of a proof put in place.
 */
public class AcmeTargets {

	/** The enabled ports of this server that answer the challenge. */
	static Vector<Properties> ports(String challenge) {
		Vector<Properties> out = new Vector<Properties>();
		String type = challenge.equals("http-01") ? "HTTP" : "HTTPS";
		Vector list = ServerStatus.VG("server_list");
		for (int x = 0; list != null && x < list.size(); x++) {
			Properties it = (Properties) list.elementAt(x);
			if (it.getProperty("serverType", "").equalsIgnoreCase(type) && it.getProperty("enabled", "true").equals("true")) {
				Properties p = (Properties) it.clone();
				p.put("index", "" + x);
				out.addElement(p);
			}
		}
		return out;
	}

	/** The ports as the dialog shows them. */
	public static JSONArray json(String challenge) {
		JSONArray a = new JSONArray();
		Vector<Properties> v = ports(challenge);
		for (int x = 0; x < v.size(); x++) {
			Properties p = v.elementAt(x);
			JSONObject o = new JSONObject();
			o.put("index", Long.valueOf(p.getProperty("index")));
			o.put("ip", p.getProperty("ip", ""));
			o.put("port", p.getProperty("port", ""));
			o.put("words", TlsCertificates.portWords(p.getProperty("serverType", "").toUpperCase(), p.getProperty("ip", ""), p.getProperty("port", "")));
			a.add(o);
		}
		return a;
	}

	/** {what answers, where}: this server's ports, then each DMZ. */
	public static Vector<String[]> places(String challenge) {
		Vector<String[]> out = new Vector<String[]>();
		Vector<Properties> v = ports(challenge);
		for (int x = 0; x < v.size(); x++)
			out.addElement(new String[] {TlsCertificates.portWords(v.elementAt(x).getProperty("serverType", "").toUpperCase(), v.elementAt(x).getProperty("ip", ""), v.elementAt(x).getProperty("port", "")), ""});
		Properties names = (Properties) com.branevik.client.Common.System2.get("branevik.dmz.dmzInstanceNames");
		if (names != null)
			for (Object o : names.keySet())
				out.addElement(new String[] {"its ports", "DMZ " + o});
		return out;
	}

	/** Where the internet's port must reach, in words. */
	public static String words(String challenge) {
		Vector<String[]> v = places(challenge);
		String s = "";
		for (int x = 0; x < v.size(); x++)
			s += (s.equals("") ? "" : " or ") + v.elementAt(x)[0] + (v.elementAt(x)[1].equals("") ? " of this server" : " of " + v.elementAt(x)[1]);
		return s.equals("") ? "this server" : s;
	}

	static String host(Properties p) {
		String ip = p.getProperty("ip", "");
		return ip.equals("") || ip.equals("0.0.0.0") || ip.equalsIgnoreCase("lookup") || ip.equals("::") ? "127.0.0.1" : ip;
	}

	/** This server fetches the probe proof from its own first port: null when it answered right, else why not. */
	public static String selfTest(String challenge, String token) {
		Vector<Properties> v = ports(challenge);
		if (v.isEmpty())
			return "no port";
		Properties p = v.elementAt(0);
		String where = host(p) + ":" + p.getProperty("port", "");
		try {
			if (challenge.equals("http-01")) {
				HttpURLConnection h = (HttpURLConnection) new URL("http://" + where + "/.well-known/acme-challenge/" + token).openConnection(Proxy.NO_PROXY);
				h.setConnectTimeout(5000);
				h.setReadTimeout(10000);
				h.setInstanceFollowRedirects(false);
				int code = h.getResponseCode();
				if (code != 200)
					return "HTTP " + code + " from " + where;
				InputStream in = h.getInputStream();
				String got;
				try {
					got = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
				} finally {
					in.close();
				}
				return got.equals("probe." + token) ? null : "the answer from " + where + " was not the proof";
			}
			// tls-alpn-01: the handshake for the probe's name must choose acme-tls/1.
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new javax.net.ssl.TrustManager[] {new com.branevik.client.TrustManagerCustom()}, null);
			SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(host(p), Integer.parseInt(p.getProperty("port", "443")));
			try {
				s.setSoTimeout(10000);
				SSLParameters sp = s.getSSLParameters();
				sp.setServerNames(java.util.Collections.singletonList(new SNIHostName(token + ".acme.invalid")));
				sp.setApplicationProtocols(new String[] {AcmeChallenges.ALPN});
				s.setSSLParameters(sp);
				s.startHandshake();
				return AcmeChallenges.ALPN.equals(s.getApplicationProtocol()) ? null : where + " did not answer with acme-tls/1";
			} finally {
				s.close();
			}
		} catch (Exception e) {
			return where + ": " + e;
		}
	}
}
