package branevik.tls.acme;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.SSLKeyManager;
import branevik.handlers.SharedSessionReplicated;
import branevik.server.daemon.DMZServerCommon;
import branevik.tls.TlsKeyManager;

import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

// The ACME proofs held by this server: the http-01 tokens and the tls-alpn-01 certificates
// (each name its own ssl context, answered by that name's challenge certificate).
// A proof is shared across the cluster: it is told to the other servers and to the DMZs.

public class AcmeChallenges
{
	/**
	 * Ten minutes in milliseconds. A proof put now is answered until now + 600000.
	 */
	static final long TTL = 600000L;

	public static final String ACTION = "branevik.acme.challenge";

	public static final String ALPN = "acme-tls/1";

	static final ConcurrentHashMap<String, Object[]> http = new ConcurrentHashMap<String, Object[]>(); // token => {answer,expires}

	static final ConcurrentHashMap<String, Object[]> alpn = new ConcurrentHashMap<String, Object[]>(); // name => {expires,sslcontext}
	static java.util.Timer timer = null;

	static
	{
		// Expired proofs are cleared away every minute.
		try
		{
			// This is a daemon thread, so the sweep never keeps the JVM running. The first sweep
			// runs a minute after the class loads.
			timer = new java.util.Timer("ACME proofs", true);
			timer.schedule(new java.util.TimerTask(){
				public void run()
				{
					long now = System.currentTimeMillis();
					Enumeration<String> e = http.keys();
					while(e.hasMoreElements())
					{
						String k = e.nextElement();
						Object[] v = http.get(k);
						if(v != null && now > ((Long)v[1]).longValue())
							http.remove(k);
					}
					// This is called for its sweep of expired alpn proofs, and its result is not
					// needed here.
					alpnPending();
				}
			}, 60000, 60000);
		}
		catch(Throwable e)
		{
		}
	}

	/** The key-authorization answer for an http-01 token, or null. */
	public static String httpAnswer(String token)
	{
		// Only base64url token characters, 1 to 256 of them, are looked up. Anything else, null
		// included, answers null.
		if(token == null || !token.matches("[A-Za-z0-9_\\-]{1,256}"))
			return null;

		Object[] v = http.get(token);
		if(v == null)
			return null;

		// An expired token is also dropped when it is read, so it is never answered between timer
		// sweeps.
		if(System.currentTimeMillis() > ((Long)v[1]).longValue())
		{
			http.remove(token);
			return null;
		}

		return (String)v[0];
	}

	/** Are any unexpired alpn-01 proofs held right now? */
	public static boolean alpnPending()
	{
		if(alpn.isEmpty())
			return false;

		long now = System.currentTimeMillis();
		Enumeration<String> e = alpn.keys();
		while(e.hasMoreElements()) // expired by its own stamp, not by the timer alone
		{
			String k = e.nextElement();
			Object[] v = alpn.get(k);
			// removeAlpn also drops the key manager's entry for the name.
			if(v != null && now > ((Long)v[0]).longValue())
				removeAlpn(k);
		}
		return !alpn.isEmpty();
	}

	/** The ssl-context for an sni-name with a proof held, else null. */
	public static SSLContext alpnContext(String name)
	{
		if(name == null)
			return null;

		// Keys are stored lowercase, so whatever case the client sent still matches.
		Object[] v = alpn.get(name.toLowerCase());
		return v == null ? null : (SSLContext)v[1];
	}

	/** On this socket: hand the handshake to the addressed name's challenge certificate when the
	 *  challenger shows acme-tls/1 among the ALPNs, nothing otherwise. */
	public static void selector(SSLSocket s)
	{
		// With no proofs held no selector is set at all, and normal handshakes are left as they
		// were.
		if(!alpnPending())
			return;

		s.setHandshakeApplicationProtocolSelector((sock, offered) -> {
			if(offered != null && offered.contains(ALPN))
			{
				String host = null;
				try
				{
					SSLSession hs = sock.getHandshakeSession();
					// Only host_name entries count. When there are several, the last one wins.
					if(hs instanceof ExtendedSSLSession)
					for(SNIServerName n : ((ExtendedSSLSession)hs).getRequestedServerNames())
					if(n instanceof SNIHostName)
						host = ((SNIHostName)n).getAsciiName().toLowerCase();
				}
				catch(Exception e)
				{
				}

				if(host != null && alpn.containsKey(host))
				{
					// let the key manager present this name's challenge certificate on the socket
					TlsKeyManager.challengeSocket(sock, host);
					return ALPN;
				}
			}
			// An empty string means no application protocol is indicated and the handshake goes
			// on. Null would abort it.
			return "";
		});
	}

	public static void putHttp(String token, String keyAuthorization)
	{
		http.put(token, new Object[]{keyAuthorization, Long.valueOf(System.currentTimeMillis() + TTL)});
	}

	public static void removeHttp(String token)
	{
		http.remove(token);
	}

	public static void putAlpn(String name, String keyAuthorization) throws Exception
	{
		// Lowercase, to match the lookups in alpnContext and selector.
		name = name.toLowerCase();
		java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
		g.initialize(2048, com.branevik.utils.fips.Fips.on() ? com.branevik.utils.fips.Fips.random() : new java.security.SecureRandom());
		java.security.KeyPair kp = g.generateKeyPair();

		// The challenge certificate carries the SHA-256 of the UTF-8 key authorization.
		byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(keyAuthorization.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		X509Certificate cert = SSLKeyManager.createTlsAlpn01Certificate(kp, name, digest);
		java.security.PrivateKey key = kp.getPrivate();

		// the key manager's challenge entry for this name
		TlsKeyManager.challenges.put(name, new Object[]{key, new X509Certificate[]{cert}});

		// A context that always presents the challenge certificate.
		javax.net.ssl.KeyManager km = new javax.net.ssl.X509ExtendedKeyManager(){
			// Only an RSA key type gets an alias, since the challenge key pair is RSA.
			public String chooseServerAlias(String kt, java.security.Principal[] ci, java.net.Socket s)
			{ return kt.equals("RSA") ? "challenge" : null; }
			public String chooseEngineServerAlias(String kt, java.security.Principal[] ci, javax.net.ssl.SSLEngine e)
			{ return kt.equals("RSA") ? "challenge" : null; }
			public java.security.cert.X509Certificate[] getCertificateChain(String a)
			{ return new X509Certificate[]{cert}; }
			public java.security.PrivateKey getPrivateKey(String a)
			{ return key; }
			public String[] getServerAliases(String kt, java.security.Principal[] ci)
			{ return new String[]{"challenge"}; }
			public String chooseClientAlias(String[] kt, java.security.Principal[] ci, java.net.Socket s)
			{ return null; }
			public String[] getClientAliases(String kt, java.security.Principal[] ci)
			{ return null; }
		};
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(new javax.net.ssl.KeyManager[]{km}, null, null);

		// The name becomes visible only after the key manager's entry is in place, so selector
		// never finds a name whose certificate is not yet there.
		alpn.put(name, new Object[]{Long.valueOf(System.currentTimeMillis() + TTL), ctx});
	}

	public static void removeAlpn(String name)
	{
		name = name.toLowerCase();
		// The alpn entry is removed before the key manager's entry, the reverse of putAlpn's
		// order.
		alpn.remove(name);
		TlsKeyManager.challenges.remove(name);
	}

	/** At the client hello: the addressed name's context when it offers acme-tls/1 and the name
	 *  has a proof held, null otherwise (the normal context then). */
	public static SSLContext forClientHello(java.util.Vector names, java.util.Vector protocols)
	{
		if(protocols == null || !protocols.contains(ALPN) || names == null)
			return null;
		for(int x = 0; x < names.size(); x++)
		{
			String s = names.elementAt(x).toString();
			// Only entries of the form "0:name" are taken. The rest is trimmed and matched without
			// regard to case, and the first name with a proof wins.
			if(s.startsWith("0:"))
			{
				SSLContext c = alpnContext(s.substring(2).trim());
				if(c != null)
					return c;
			}
		}
		return null;
	}

	/** Tell this server, then the rest of the cluster, then the DMZs. Returns per-server outcomes. */
	public static Vector<String[]> publish(Properties p, int wait_ms)
	{
		Vector<String[]> out = new Vector<String[]>();

		// The local outcome always comes first and does not depend on the cluster or the DMZs.
		String r = receive(p);
		out.addElement(new String[]{"this server", r});

		try
		{
			if(SharedSessionReplicated.send_queues.size() > 0)
			{
				// A copy, so the caller's properties never gain need_response or command.
				Properties val = (Properties)p.clone();
				val.put("need_response", "true");
				SharedSessionReplicated.send(Common.makeBoundary(), ACTION, "info", val);
				// the replies come back asynchronously: wait for them up to wait_ms
				long until = System.currentTimeMillis() + wait_ms;
				// "0" means no count has arrived yet, polled every 100 ms. A negative count is
				// read as no answer.
				while(val.getProperty("response_num", "0").equals("0") && System.currentTimeMillis() < until)
					Thread.sleep(100);
				int n = Integer.parseInt(val.getProperty("response_num", "0"));
				out.addElement(new String[]{"the other servers of the cluster", n > 0 ? "ok" : (n < 0 ? "did not answer" : "did not answer in time")});
			}
		}
		catch(Throwable t)
		{
			out.addElement(new String[]{"the other servers of the cluster", "could not be told: " + t});
		}

		Properties names = (Properties)com.branevik.client.Common.System2.get("branevik.dmz.dmzInstanceNames");
		if(names != null)
		for(Object o : names.keySet())
		{
			String dmz = o.toString();
			try
			{
				Properties req = (Properties)p.clone();
				req.put("command", "acmeChallenge");
				String id = Common.makeBoundary();
				DMZServerCommon.sendCommand(dmz, req, "", "RUN:INSTANCE_ACTION", id);
				// The reply wait is in whole seconds, at least 1: 2500 ms gives 2 and 500 ms gives
				// 1. Each DMZ is waited on in turn, so the total can reach that many seconds times
				// the DMZ count.
				Properties reply = DMZServerCommon.getReply(id, Math.max(1, wait_ms / 1000));
				Object d = reply == null ? null : reply.get("data");
				out.addElement(new String[]{"DMZ " + dmz, d == null ? "did not answer (a DMZ of an older build?)" : d.toString()});
			}
			catch(Throwable t)
			{
				out.addElement(new String[]{"DMZ " + dmz, "could not be told: " + t.getMessage()});
			}
		}
		return out;
	}

	/** A told proof lands here, any node alike. */
	public static String receive(Properties p)
	{
		try
		{
			// A missing action means add.
			boolean add = p.getProperty("action", "add").equals("add");
			if(p.getProperty("kind", "").equals("http"))
			{
				if(add)
					putHttp(p.getProperty("token", ""), p.getProperty("value", ""));
				else
					removeHttp(p.getProperty("token", ""));
			}
			else if(p.getProperty("kind", "").equals("alpn"))
			{
				if(add)
					putAlpn(p.getProperty("name", ""), p.getProperty("value", ""));
				else
					removeAlpn(p.getProperty("name", ""));
			}
			else
				return "unknown proof";

			Log.log("SERVER", 1, "ACME: proof " + (add ? "held" : "dropped") + " (" + p.getProperty("kind") + " " + p.getProperty("name", "") + ").");
			return "ok";
		}
		catch(Throwable t)
		{
			Log.log("SERVER", 0, "ACME: a proof could not be held here: " + t);
			return "could not hold it: " + t.getMessage();
		}
	}

	/** A DMZ's runner command. */
	public static Object instanceAction(Properties req)
	{
		return receive(req);
	}

	public static void stop()
	{
		if(timer != null)
			timer.cancel();
	}
}
