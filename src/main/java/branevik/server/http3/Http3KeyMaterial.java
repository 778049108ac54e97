/*
 * Loads the TLS certificate chain and private key that a port's HTTP/3 listener presents. load
 * takes the keystore path and passwords from the port's properties or the global settings. It
 * reads the keystore from a cached byte copy, a remote location through a client, or a local file,
 * and falls back to the bundled builtin store when that is allowed. It then builds an
 * X509KeyManager and picks one entry: a P-256 EC key first, otherwise RSA. Instances are fixed
 * after construction, and callers use isAcmeChallenge and sameChain to inspect and compare loaded
 * material.
 */
package branevik.server.http3;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import branevik.handlers.SSLKeyManager;
import branevik.server.ServerStatus;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

/** The certificate/key material for a port's HTTP/3 listener, loaded from the port's keystore. */
public final class Http3KeyMaterial {
	/**
	 * Chain as given by the key manager; isAcmeChallenge and isP256 read index 0 as the leaf
	 * certificate.
	 */
	public final X509Certificate[] chain;
	public final PrivateKey	key;
	/** Where the material came from, for the startup log line. */
	public final String	source;
	
	/**
	 * Only load builds instances, so every object holds a non-empty chain and a non-null key.
	 */
	private Http3KeyMaterial(X509Certificate[] chain, PrivateKey key, String source) {
		this.chain=chain;
		this.key=key;
		this.source=source;
	}
	
	/**
	 * Loads the port's custom keystore when set, otherwise the global one. The
	 * builtin certificate is used when configured, and outside DMZ mode also
	 * when the keystore can't be loaded.
	 */
	public static Http3KeyMaterial load(Properties server_item) throws Exception {
	    // The global cert_path and passwords are the defaults, and a non-empty customKeystore
	    // replaces all three together, so its passwords are used even when left blank.
	    String keystore=SSLKeyManager.keyStoreForPort(ServerStatus.SG("cert_path"));
	    String globalKeystoreCertPass=ServerStatus.SG("globalKeystoreCertPass");
	    String globalKeystorePass=ServerStatus.SG("globalKeystorePass");
	    
	    if(!server_item.getProperty("customKeystore", "").equals("")) {
	      keystore=SSLKeyManager.keyStoreForPort(server_item.getProperty("customKeystore"));
	      globalKeystoreCertPass=server_item.getProperty("customKeystoreCertPass", "");
	      globalKeystorePass=server_item.getProperty("customKeystorePass", "");
	    }
	    // Falling back to the builtin certificate is not allowed in DMZ mode unless it is configured.
	    boolean allowBuiltin=!Common.dmz_mode || keystore.equalsIgnoreCase("builtin");
	    
	    branevik.handlers.Common common_code=ServerStatus.thisObj.common_code;
	    // The format is guessed from a case-insensitive substring anywhere in the path, for
	    // example "C:/certs/site.p12" gives pkcs12; every other path is read as JKS.
	    String keystoreFormat="JKS";
	    if(keystore.toUpperCase().indexOf("PKCS12")>=0 || keystore.toUpperCase().indexOf("PFX")>=0 || keystore.toUpperCase().indexOf("P12")>=0)
	      keystoreFormat="pkcs12";
	    KeyStore ks=KeyStore.getInstance(keystoreFormat);
	    // Only the exact lowercase "builtin" loads the bundled asset here.
	    if(keystore.equals("builtin")) {
	    	loadBuiltin(ks);
	    } else if(Common.System2.containsKey("branevik.keystores."+keystore.toUpperCase().replace('\\', '/'))) {
	    	Properties p=(Properties)Common.System2.get("branevik.keystores."+keystore.toUpperCase().replace('\\', '/'));
	    	ks.load(new ByteArrayInputStream((byte[])p.get("bytes")), common_code.decode_pass(globalKeystorePass).toCharArray());
	    } else if(!keystore.equals("") && (keystore.toUpperCase().startsWith("FILE://") || !(new VRL(keystore)).getProtocol().equalsIgnoreCase("FILE"))) {
	    	InputStream in=null;
	    	VRL vrl=new VRL(keystore);
	    	GenericClient c=null;
	    	try {
		    	// The client logs in with the username and password held in the VRL itself before
		    	// downloading the path.
		    	c=branevik.handlers.Common.getClient(branevik.handlers.Common.getBaseUrl(vrl.toString()), "SSL Key store load", new Vector());
		        if(vrl.getConfig()!=null && vrl.getConfig().size()>0)
		          c.setConfigObj(vrl.getConfig());
		        c.login(vrl.getUsername(), vrl.getPassword(), null);
		        in=c.download(vrl.getPath(), 0L, -1L, true, true);
		        ks.load(in, common_code.decode_pass(globalKeystorePass).toCharArray());
	    	} catch(Exception e) {
	    		// When fallback is allowed, the builtin store is loaded into the same KeyStore and
	    		// keystore becomes "builtin", so the later steps skip trimming and use the builtin
	    		// password.
	    		if(!allowBuiltin)
	    			throw e;
	    		Http3Ports.log(0, "HTTP/3 couldn't load keystore "+vrl.getPath()+" and uses the builtin certificate instead, as the port's TCP side does: "+e);
	    		loadBuiltin(ks);
	    		keystore="builtin";
	    	} finally {
		      // The nested finally makes logout run even if closing the stream throws, and logout
		      // errors are swallowed so they can't hide the real result.
		      try {
		        if(in!=null)
		          in.close();
		      } finally {
		        if(c!=null)
		          try { c.logout(); } catch(Exception e2) {}
		      }
	    	}
	    } else {
	    	InputStream in=null;
	    	try {
		    	in=new FileInputStream(new File_S(keystore));
		        ks.load(in, common_code.decode_pass(globalKeystorePass).toCharArray());
	    	} catch(Exception e) {
	    		if(!allowBuiltin)
	    			throw e;
	    		Http3Ports.log(0, "HTTP/3 couldn't load keystore "+keystore+" and uses the builtin certificate instead, as the port's TCP side does: "+e);
	    		loadBuiltin(ks);
	    		keystore="builtin";
	    	} finally {
		      if(in!=null)
		        in.close();
	    	}
	    }
	    
	    // Trim the served chains of a configured keystore before choosing an entry.
	    if (!keystore.equals("builtin")) {
	      // Trimming runs only on configured keystores, after loading and before the key manager
	      // is built, so the chosen entry comes from the trimmed store.
	      SSLKeyManager.trimServedChains(ks, keystore, common_code.decode_pass(globalKeystoreCertPass).toCharArray(), common_code.decode_pass(globalKeystorePass).toCharArray());
	    }
	    KeyManagerFactory kmf=KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
	    if(keystore.equals("builtin")) {
	    	kmf.init(ks, "branevik".toCharArray());
	    } else {
	      try{
	    	  // The certificate password is tried first; if init fails with it, the store password
	    	  // is used, which covers keys protected by the same password as the store.
	    	  kmf.init(ks, common_code.decode_pass(globalKeystoreCertPass).toCharArray());
	      }catch(Exception e){
	    	  kmf.init(ks, common_code.decode_pass(globalKeystorePass).toCharArray());
	      }
	    }
	    X509KeyManager km=null;
	    KeyManager kms[]=kmf.getKeyManagers();
	    // The first X509KeyManager found is used and any others are ignored.
	    for(int x=0;x<kms.length && km==null;x++)
	    	if (kms[x] instanceof X509KeyManager)
	          km=(X509KeyManager)kms[x];
	    if(km==null)
	      throw new Exception("keystore "+safe(keystore)+" gave no X.509 key manager");
	    
	    String alias;
	    // An EC entry is only used when its key is on P-256; otherwise the RSA
	    // entry is preferred, and the EC entry is kept only when there is none.
	    if((alias=km.chooseServerAlias("EC", null, null))!=null && !isP256(km.getCertificateChain(alias))) {
	    	String skipped=alias;
	    	if((alias=km.chooseServerAlias("RSA", null, null))!=null)
	    		Http3Ports.log(0, "HTTP/3 cannot sign with the EC key in "+safe(keystore)+" entry \""+skipped+"\" (not P-256), which TCP clients are shown; it uses the RSA entry \""+alias+"\" instead.");
	    	else
	    		alias=skipped;
	    }
	    // Reached only when the keystore offers no EC server alias at all.
	    if(alias==null)
	      alias=km.chooseServerAlias("RSA", null, null);
	    if(alias==null)
	      throw new Exception("keystore "+safe(keystore)+" holds no RSA or EC server key");
	    
	    X509Certificate[] chain=km.getCertificateChain(alias);
	    PrivateKey key=km.getPrivateKey(alias);
	    if(chain==null || chain.length==0 || key==null)
	      throw new Exception("keystore "+safe(keystore)+" entry \""+alias+"\" has no usable certificate chain and private key");
	    // The source text is built with safe(), like the error messages above.
	    return new Http3KeyMaterial(chain, key, safe(keystore)+" entry \""+alias+"\"");
	}
	
	/** OID of the id-pe-acmeIdentifier extension carried by tls-alpn-01 challenge certificates. */
	private static final String ACME_IDENTIFIER_OID="1.3.6.1.5.5.7.1.31";
	
	/** True when the leaf certificate carries the id-pe-acmeIdentifier extension. */
	public boolean isAcmeChallenge() {
		try {
			// Any failure, such as an empty chain, counts as not a challenge.
			return chain[0].getExtensionValue(ACME_IDENTIFIER_OID)!=null;
		} catch (Throwable t) {
			return false;
		}
	}
	
	public boolean sameChain(Http3KeyMaterial other) {
		// Chains match only when they have the same length and each certificate's encoding is
		// byte-equal in the same order; a null other or an encoding failure counts as different.
		if(other==null || other.chain.length!=chain.length)
			return false;
		try {
			for(int x=0;x<chain.length;x++)
				if(!Arrays.equals(chain[x].getEncoded(), other.chain[x].getEncoded()))
					return false;
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
	
	/**
	 * True when the leaf's public key is on the NIST P-256 curve, judged by
	 * comparing the curve's field prime and order. Anything that can't be
	 * checked counts as not P-256.
	 */
	private static boolean isP256(X509Certificate[] chain) {
		try {
			if(chain==null || chain.length==0 || !(chain[0].getPublicKey() instanceof ECPublicKey))
				return false;
			ECParameterSpec params=((ECPublicKey)chain[0].getPublicKey()).getParams();
			// Only prime-field curves pass, and only the field prime and group order are compared.
			return params.getCurve().getField() instanceof ECFieldFp
					&& ((ECFieldFp)params.getCurve().getField()).getP().equals(P256_PRIME)
					&& params.getOrder().equals(P256_ORDER);
		} catch (Throwable t) {
			return false;
		}
	}
	
	private static final BigInteger P256_PRIME=new BigInteger("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16);
	private static final BigInteger P256_ORDER=new BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16);
	
	private static void loadBuiltin(KeyStore ks) throws Exception {
		// If the resource is absent, getResource returns null and openStream throws
		// NullPointerException, which load passes on.
		InputStream in=branevik.handlers.Common.class.getResource("/assets/builtin").openStream();
		try {
			ks.load(in, "branevik".toCharArray());
		} finally {
			in.close();
		}
	}
	
	private static String safe(String keystore) {
		// Any keystore text that VRL can't handle is reported with a generic phrase, so building
		// an error message can't itself fail.
		if(keystore.equals("builtin"))
			return "the builtin keystore";
		try {
			return (new VRL(keystore)).safe();
		} catch (Throwable t) {
			return "the configured keystore";
		}
	}
}
