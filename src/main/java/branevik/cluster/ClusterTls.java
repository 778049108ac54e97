package branevik.cluster;

import com.branevik.client.CertPinStore;
import com.branevik.client.Common;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsTls;

import branevik.fips.FipsPrepare;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;

public class ClusterTls
{
	/** the server name a dialling node asks for, so that the far end answers with its node
	    certificate rather than the builtin one */
	public static final String NODE_NAME = "node.branevik.cluster";

	/** longest a cluster connection may take to complete the TLS handshake */
	public static final int HANDSHAKE_MS = 30000;

	/** key manager alias of the node's own certificate */
	static final String NODE = "node";
	/** key manager alias of the builtin certificate */
	static final String BUILTIN = "builtin";

	/** thrown when the far end does not answer as a cluster node */
	public static class NotANode extends IOException
	{
		private static final long serialVersionUID = 1L;

		public NotANode(String msg)
		{
			super(msg);
		}
	}

	/** the context built for this node's identity, rebuilt when the node's pin changes */
	static SSLContext own_context = null;
	static String own_pin = "";

	/** the builtin certificate, presented to a handshake that does not ask for the cluster's name */
	static boolean builtin_loaded = false;
	static PrivateKey builtin_key = null;
	static X509Certificate[] builtin_chain = null;

	static synchronized void loadBuiltin()
	{
		if(Fips.on())
		{
			// under FIPS this server's own keystore stands in for the builtin one
			fipsStandIn();
			return;
		}
		if(builtin_loaded)
			return;
		builtin_loaded = true;
		try
		{
			InputStream in = Common.class.getResourceAsStream("/assets/builtin");
			if(in == null)
				return;
			KeyStore ks = KeyStore.getInstance("JKS");
			try{ks.load(in, "branevik".toCharArray());}
			finally{in.close();}
			Enumeration aliases = ks.aliases();
			while(aliases.hasMoreElements())
			{
				String alias = aliases.nextElement().toString();
				if(!ks.isKeyEntry(alias))
					continue;
				Key k = ks.getKey(alias, "branevik".toCharArray());
				Certificate[] chain = ks.getCertificateChain(alias);
				if(!(k instanceof PrivateKey) || chain == null || chain.length == 0 || !(chain[0] instanceof X509Certificate))
					continue;
				X509Certificate[] x = new X509Certificate[chain.length];
				for(int i = 0; i < chain.length; i++)
					x[i] = (X509Certificate)chain[i];
				builtin_key = (PrivateKey)k;
				builtin_chain = x;
				break;
			}
		}
		catch(Exception e)
		{
			Common.log("SERVER", 1, "Cluster: the builtin keystore could not be loaded, callers without a node identity get no certificate: " + e);
		}
	}

	/** under FIPS, loads the key and chain from this server's own keystore (made by -FIPS_PREPARE)
	    in place of the builtin one, trying at most once every HANDSHAKE_MS while none is loaded */
	static long fips_builtin_tried = 0;

	static void fipsStandIn()
	{
		if(builtin_key != null || System.currentTimeMillis() - fips_builtin_tried < HANDSHAKE_MS)
			return;
		fips_builtin_tried = System.currentTimeMillis();
		String own = FipsPrepare.builtinStore();
		try
		{
			String pass = new java.io.File(own).exists() ? FipsPrepare.builtinPassword() : null;
			if(pass == null)
			{
				Fips.inForce("port.tls.builtin", "the cluster's port gives callers without a node identity no certificate: " + own
					+ (new java.io.File(own).exists() ? " can not be opened without this server's own key for stored secrets" : " (made by -FIPS_PREPARE) is not there"));
				return;
			}
			KeyStore ks = Fips.keyStore("BCFKS");
			try(InputStream in = new java.io.FileInputStream(own)){ks.load(in, pass.toCharArray());}
			Enumeration aliases = ks.aliases();
			while(aliases.hasMoreElements())
			{
				String alias = aliases.nextElement().toString();
				if(!ks.isKeyEntry(alias))
					continue;
				Key k = ks.getKey(alias, pass.toCharArray());
				Certificate[] chain = ks.getCertificateChain(alias);
				if(!(k instanceof PrivateKey) || chain == null || chain.length == 0 || !(chain[0] instanceof X509Certificate))
					continue;
				X509Certificate[] x = new X509Certificate[chain.length];
				for(int i = 0; i < chain.length; i++)
					x[i] = (X509Certificate)chain[i];
				builtin_chain = x;
				builtin_key = (PrivateKey)k;
				break;
			}
			// builtin_key/builtin_chain here are this server's own certificate's, not the built-in one's
			Fips.inForce("port.tls.builtin", "the cluster's port gives callers without a node identity this server's own certificate, " + own + ", in place of the built-in one");
		}
		catch(Exception e)
		{
			Common.log("SERVER", 0, "Cluster: FIPS mode: " + own + " could not be read, callers without a node identity get no certificate: " + e);
		}
	}

	/** whether a negotiated protocol is one a node link accepts: TLS 1.3, and TLS 1.2 as well under FIPS */
	static boolean nodeProtocol(String protocol)
	{
		if("TLSv1.3".equals(protocol))
			return true;
		return Fips.on() && "TLSv1.2".equals(protocol);
	}

	/** what to offer on a connection this end dials: TLS 1.3 only off FIPS, and under FIPS the
	    protocols FipsTls has in force */
	static String[] dialProtocols()
	{
		if(!Fips.on())
			return new String[]{"TLSv1.3"};
		List protocols = FipsTls.protocolsInForce();
		if(FipsTls.tls12only())
			Fips.inForce("port.tls.version", "the cluster's and DMZ's links run TLS 1.2 (-Dcrushmft.fips.tls12only=true)");
		return (String[])protocols.toArray(new String[0]);
	}

	/** the node's own TLS context, built once and kept up to date with the node's pin */
	public static synchronized SSLContext context() throws IOException
	{
		NodeIdentity me = NodeIdentity.get();
		if(me == null)
			throw new IOException("this node has no identity (" + NodeIdentity.problem() + ")");
		if(own_context == null || !me.pin.equals(own_pin))
		{
			own_context = context(me);
			own_pin = me.pin;
		}
		return own_context;
	}

	/** an SSLContext presenting the node's certificate (or the builtin one) and accepting any
	    certificate chain; the peer's certificate is checked by the callers instead */
	public static SSLContext context(NodeIdentity me) throws IOException
	{
		loadBuiltin();
		try
		{
			SSLContext c = SSLContext.getInstance("TLS");
			c.init(new KeyManager[]{new Keys(me)}, new TrustManager[]{new AnyChain()}, new SecureRandom());
			return c;
		}
		catch(GeneralSecurityException e)
		{
			throw new IOException("no TLS context for the node identity: " + e);
		}
	}

	/** a TLS server socket speaking with the node's certificate, asking for but not requiring a
	    client certificate */
	public static SSLServerSocket serverSocket(String bind_ip, int port, int backlog, String tls_versions) throws IOException
	{
		return serverSocket(context(), bind_ip, port, backlog, tls_versions);
	}
	public static SSLServerSocket serverSocket(SSLContext c, String bind_ip, int port, int backlog, String tls_versions) throws IOException
	{
		SSLServerSocket ss = (SSLServerSocket)c.getServerSocketFactory().createServerSocket(port, backlog, (bind_ip == null || bind_ip.equals("") ? null : InetAddress.getByName(bind_ip)));
		ss.setWantClientAuth(true);
		Common.configureSSLTLSSocket(ss, tls_versions);
		// TLS 1.3 joins whatever the configured versions enabled, unless FIPS holds the links to TLS 1.2
		List enabled = new ArrayList(Arrays.asList(ss.getEnabledProtocols()));
		if(!enabled.contains("TLSv1.3") && Arrays.asList(ss.getSupportedProtocols()).contains("TLSv1.3") && (!Fips.on() || !FipsTls.tls12only()))
		{
			enabled.add("TLSv1.3");
			ss.setEnabledProtocols((String[])enabled.toArray(new String[0]));
		}
		ss.setWantClientAuth(true);
		return ss;
	}

	/** dials the address and completes the TLS handshake, naming NODE_NAME so that the far end
	    answers with its node certificate */
	public static SSLSocket dial(String host, int port, int timeout_ms) throws IOException
	{
		return dial(context(), host, port, timeout_ms);
	}
	public static SSLSocket dial(SSLContext c, String host, int port, int timeout_ms) throws IOException
	{
		Socket plain = new Socket();
		try
		{
			plain.connect(new InetSocketAddress(host, port), timeout_ms);
			return wrapConnected(c, plain, host, port);
		}
		catch(IOException e)
		{
			close(plain);
			throw e;
		}
	}

	/** completes a TLS handshake on an already connected socket, naming NODE_NAME and insisting
	    that the far end presents a certificate other than the builtin one */
	public static SSLSocket wrapConnected(Socket plain, String host, int port) throws IOException
	{
		return wrapConnected(context(), plain, host, port);
	}
	public static SSLSocket wrapConnected(SSLContext c, Socket plain, String host, int port) throws IOException
	{
		SSLSocket s = null;
		try
		{
			// auto-closed: closing the TLS socket closes the plain one too
			s = (SSLSocket)c.getSocketFactory().createSocket(plain, host, port, true);
			s.setUseClientMode(true);
			javax.net.ssl.SSLParameters p = s.getSSLParameters();
			p.setServerNames(Collections.singletonList(new javax.net.ssl.SNIHostName(NODE_NAME)));
			p.setProtocols(dialProtocols());
			s.setSSLParameters(p);
			try{handshake(s);}
			catch(SSLException e)
			{
				// a handshake that fails here is taken to mean the far end is not a node
				throw new NotANode(host + ":" + port + " did not complete a " + (Fips.on() ? String.join(" or ", dialProtocols()) : "TLS 1.3") + " handshake as a node (" + e.getMessage() + ")");
			}
			X509Certificate leaf = peerCertificate(s);
			if(leaf == null)
				throw new NotANode(host + ":" + port + " sent no certificate");
			if(isBuiltin(leaf))
				throw new NotANode(host + ":" + port + " answered with the builtin certificate: it has no node identity");
			return s;
		}
		catch(IOException e)
		{
			close((s == null ? plain : s));
			throw e;
		}
	}

	/** wraps an accepted socket as the server end of a TLS connection, reading the bytes already
	    consumed from it first */
	public static SSLSocket wrapAccepted(Socket plain, InputStream consumed) throws IOException
	{
		return wrapAccepted(context(), plain, consumed);
	}
	public static SSLSocket wrapAccepted(SSLContext c, Socket plain, InputStream consumed) throws IOException
	{
		SSLSocket s = (SSLSocket)c.getSocketFactory().createSocket(plain, consumed, true);
		s.setUseClientMode(false);
		s.setWantClientAuth(true);
		return s;
	}

	/** sockets whose handshake has already completed */
	static final java.util.Map handshaken = Collections.synchronizedMap(new java.util.WeakHashMap());

	/** completes the handshake once per socket, bounded by HANDSHAKE_MS; the timeout the socket
	    had is put back afterwards */
	public static void handshake(SSLSocket s) throws IOException
	{
		if(handshaken.containsKey(s))
			return;
		int timeout = s.getSoTimeout();
		if(timeout <= 0 || timeout > HANDSHAKE_MS)
			s.setSoTimeout(HANDSHAKE_MS);
		try
		{
			if(Fips.on())
			{
				// under FIPS the session is read instead of starting the handshake; a null suite
				// means the handshake did not complete
				javax.net.ssl.SSLSession session = s.getSession();
				if(session == null || session.getCipherSuite() == null || session.getCipherSuite().equals("SSL_NULL_WITH_NULL_NULL"))
					throw new SSLException("the TLS handshake did not complete");
			}
			else
				s.startHandshake();
			handshaken.put(s, Boolean.TRUE);
		}
		finally
		{
			// put back whatever was there
			try{s.setSoTimeout(timeout);}catch(IOException e){}
		}
	}

	/** the certificate a peer presented to this handshake, null if it presented none */
	public static X509Certificate peerCertificate(SSLSocket s)
	{
		try
		{
			Certificate[] certs = s.getSession().getPeerCertificates();
			if(certs == null || certs.length == 0 || !(certs[0] instanceof X509Certificate))
				return null;
			return (X509Certificate)certs[0];
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/** the certificate this end presented to the peer in this handshake */
	public static X509Certificate localCertificate(SSLSocket s)
	{
		try
		{
			Certificate[] certs = s.getSession().getLocalCertificates();
			if(certs == null || certs.length == 0 || !(certs[0] instanceof X509Certificate))
				return null;
			return (X509Certificate)certs[0];
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/** true if this is a builtin certificate, either one CertPinStore knows or the one loaded here */
	public static boolean isBuiltin(X509Certificate cert)
	{
		if(cert == null)
			return false;
		if(CertPinStore.isBuiltin(cert))
			return true;
		loadBuiltin();
		return builtin_chain != null && Arrays.equals(builtin_chain[0].getPublicKey().getEncoded(), cert.getPublicKey().getEncoded());
	}

	static void close(java.net.Socket s)
	{
		try{if(s != null)s.close();}catch(IOException e){}
	}

	/** presents the node certificate to a handshake that names the cluster and the builtin to one
	    that does not */
	static class Keys extends X509ExtendedKeyManager
	{
		final NodeIdentity me;

		Keys(NodeIdentity me)
		{
			this.me = me;
		}

		static boolean asksForNode(javax.net.ssl.SSLSession handshake)
		{
			if(!(handshake instanceof javax.net.ssl.ExtendedSSLSession))
				return false;
			List names = ((javax.net.ssl.ExtendedSSLSession)handshake).getRequestedServerNames();
			for(int x = 0; names != null && x < names.size(); x++)
			{
				Object n = names.get(x);
				if(n instanceof javax.net.ssl.SNIHostName && ((javax.net.ssl.SNIHostName)n).getAsciiName().equalsIgnoreCase(NODE_NAME))
					return true;
			}
			return false;
		}

		String serverAlias(String key_type, javax.net.ssl.SSLSession handshake)
		{
			if(key_type == null)
				return null;
			if(Fips.on())
			{
				if(asksForNode(handshake))
					return isEc(key_type) ? "node" : null;
				// the stand-in key may be named by its algorithm alone or as the suffix of the key type
				loadBuiltin();
				if(builtin_key == null)
					return null;
				String alg = builtin_key.getAlgorithm();
				return (key_type.equals(alg) || key_type.endsWith("_" + alg) || (alg.equals("EC") && isEc(key_type)) ? "builtin" : null);
			}
			if(asksForNode(handshake))
				return key_type.startsWith("EC") ? "node" : null;
			if(builtin_key == null)
				return null;
			return key_type.equals(builtin_key.getAlgorithm()) ? "builtin" : null;
		}

		/** the key type names taken to mean an EC key */
		static boolean isEc(String key_type)
		{
			return key_type.equals("EC") || key_type.startsWith("EC/") || key_type.equals("ECDSA") || key_type.equals("ECDHE_ECDSA");
		}

		/** as a client, presents the node certificate whenever an EC key type is asked for */
		static String clientAlias(String[] key_types)
		{
			for(int x = 0; key_types != null && x < key_types.length; x++)
				if(key_types[x] != null && key_types[x].startsWith("EC"))
					return "node";
			return null;
		}

		public String chooseServerAlias(String key_type, Principal[] issuers, Socket socket)
		{
			return serverAlias(key_type, (socket instanceof SSLSocket ? ((SSLSocket)socket).getHandshakeSession() : null));
		}
		public String chooseEngineServerAlias(String key_type, Principal[] issuers, javax.net.ssl.SSLEngine engine)
		{
			return serverAlias(key_type, (engine == null ? null : engine.getHandshakeSession()));
		}
		public String chooseClientAlias(String[] key_types, Principal[] issuers, Socket socket)
		{
			return clientAlias(key_types);
		}
		public String chooseEngineClientAlias(String[] key_types, Principal[] issuers, javax.net.ssl.SSLEngine engine)
		{
			return clientAlias(key_types);
		}

		public String[] getClientAliases(String key_type, Principal[] issuers)
		{
			return (key_type != null && key_type.startsWith("EC") ? new String[]{"node"} : null);
		}
		public String[] getServerAliases(String key_type, Principal[] issuers)
		{
			if(key_type == null)
				return null;
			if(key_type.startsWith("EC"))
				return new String[]{"node"};
			if(builtin_key != null && key_type.equals(builtin_key.getAlgorithm()))
				return new String[]{"builtin"};
			return null;
		}

		public X509Certificate[] getCertificateChain(String alias)
		{
			if("node".equals(alias))
				return new X509Certificate[]{me.cert};
			if("builtin".equals(alias))
				return builtin_chain;
			return null;
		}
		public PrivateKey getPrivateKey(String alias)
		{
			if("node".equals(alias))
				return me.key;
			if("builtin".equals(alias))
				return builtin_key;
			return null;
		}
	}

	/** trusts any certificate chain; the peer's certificate is checked by the callers instead */
	static class AnyChain extends X509ExtendedTrustManager
	{
		public void checkClientTrusted(X509Certificate[] chain, String auth_type){}
		public void checkServerTrusted(X509Certificate[] chain, String auth_type){}
		public void checkClientTrusted(X509Certificate[] chain, String auth_type, Socket socket){}
		public void checkServerTrusted(X509Certificate[] chain, String auth_type, Socket socket){}
		public void checkClientTrusted(X509Certificate[] chain, String auth_type, javax.net.ssl.SSLEngine engine){}
		public void checkServerTrusted(X509Certificate[] chain, String auth_type, javax.net.ssl.SSLEngine engine){}
		public X509Certificate[] getAcceptedIssuers()
		{
			return new X509Certificate[0];
		}
	}
}
