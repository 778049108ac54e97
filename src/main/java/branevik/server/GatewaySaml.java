package branevik.server;

import com.branevik.utils.json.JSONObject;

import branevik.gateway.Gateway;
import branevik.gateway.GatewayApp;
import branevik.gateway.GatewaySessions;
import branevik.handlers.SessionCrush;
import branevik.rbac.Principal;
import branevik.rbac.RbacServer;
import branevik.tls.TlsEntries;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The App Gateway's SAML 2.0 identity provider: its metadata (/saml/metadata), sign-in
 * (/saml/sso, an AuthnRequest by the Redirect or POST binding, or started here for an app that
 * allows it) answered with a Response whose assertion is signed with the JDK's XML signature (and
 * encrypted for the app when it asks), and single logout (/saml/slo): the apps that got an
 * assertion in a session are its participants, signed out one after the other when the session
 * ends. The signing key is the TLS certificate gateway_saml_cert names.
 */
public class GatewaySaml {

	static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
	static final String SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";
	static final String MD = "urn:oasis:names:tc:SAML:2.0:metadata";
	static final String DS = "http://www.w3.org/2000/09/xmldsig#";
	static final String REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
	static final String POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
	static final String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";
	static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
	static final String ECDSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256";
	/** An assertion is good for five minutes */
	static final long LIFETIME_MS = 5 * 60_000L;
	static final long CHAIN_MS = 5 * 60_000L;

	/** CrushMFT session id: {app id, name id, session index} of each app that got an assertion */
	static final ConcurrentHashMap<String, Vector<String[]>> participants = new ConcurrentHashMap<>();

	/** A single logout going from app to app */
	static class Chain {
		Vector<String[]> left;
		Vector urls;
		String requester, inResponseTo, relay;
		String waiting = "";
		long created = System.currentTimeMillis();
	}

	static final ConcurrentHashMap<String, Chain> chains = new ConcurrentHashMap<>();

	public static boolean enabled() {
		return ServerStatus.SG("gateway_saml_enabled").equals("true") && Gateway.licensed() && !Gateway.loginUrl().equals("")
				&& !ServerStatus.SG("gateway_saml_cert").equals("");
	}

	public static String entityId() {
		String e = ServerStatus.SG("gateway_saml_entity_id").trim();
		return e.equals("") ? Gateway.loginUrl() + "/saml/metadata" : e;
	}

	/** The signing key and its chain */
	static Object[] key() throws Exception {
		return TlsEntries.keyEntry(ServerStatus.SG("gateway_saml_cert"));
	}

	static boolean ours(String path) {
		return path.equals("/saml/metadata") || path.equals("/saml/sso") || path.equals("/saml/slo");
	}

	public static boolean handle(ServerSessionHTTP s, String method, String path, String query) throws Exception {
		if (!ours(path))
			return false;
		if (!enabled()) {
			GatewayHook.page(s, 404, "Not Found", "Not here", "The SAML identity provider is off.", null, null);
			return true;
		}
		if (path.equals("/saml/metadata")) {
			Object[] k = key();
			GatewayHook.write(s, 200, "OK", "application/samlmetadata+xml", metadata(((X509Certificate[]) k[1])[0]), null);
			return true;
		}
		Properties q;
		try {
			q = GatewayOidc.merged(s, method, query);
		} catch (Exception e) {
			GatewayHook.page(s, 400, "Bad Request", "This sign-in link cannot be used", e.getMessage(), null, null);
			return true;
		}
		if (path.equals("/saml/sso"))
			sso(s, method, q);
		else
			slo(s, method, q, query);
		return true;
	}

	/** A SAML message of the Redirect binding (deflated) or the POST binding */
	static Document message(String b64, boolean redirect) throws Exception {
		byte[] b = Base64.getMimeDecoder().decode(b64);
		if (redirect) {
			Inflater inf = new Inflater(true);
			try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(b), inf)) {
				b = in.readNBytes(256 * 1024);
			} finally {
				inf.end();
			}
		}
		return parse(b);
	}

	static Document parse(byte[] b) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		f.setExpandEntityReferences(false);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(b));
	}

	static String text(Element parent, String ns, String name) {
		NodeList l = parent.getElementsByTagNameNS(ns, name);
		return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
	}

	static GatewayApp appOf(String entity) {
		Vector apps = Gateway.apps();
		for (int x = 0; x < apps.size(); x++) {
			GatewayApp a = (GatewayApp) apps.elementAt(x);
			if (a.saml && a.samlEntityId.equals(entity))
				return a;
		}
		return null;
	}

	static void sso(ServerSessionHTTP s, String method, Properties q) throws Exception {
		String ip = s.thisSession.uiSG("user_ip");
		GatewayApp app;
		String inResponseTo = "", acs = "", relay = q.getProperty("RelayState", "");
		String raw = q.getProperty("SAMLRequest", "");
		if (!raw.equals("")) {
			Element r;
			try {
				r = message(raw, q.getProperty("binding", method.equals("GET") ? "redirect" : "post").equals("redirect")).getDocumentElement();
			} catch (Exception e) {
				GatewayHook.page(s, 400, "Bad Request", "This sign-in link cannot be used", "The app's sign-in request does not read.", null, null);
				return;
			}
			app = r.getLocalName().equals("AuthnRequest") ? appOf(text(r, SAML, "Issuer")) : null;
			inResponseTo = r.getAttribute("ID");
			acs = r.getAttribute("AssertionConsumerServiceURL");
			if (app != null && !acs.equals("") && !app.samlAcs.contains(acs)) {
				Gateway.audit("deny", "", app.id, ip, "SAML: an assertion consumer address the app did not register");
				GatewayHook.page(s, 400, "Bad Request", "This sign-in link cannot be used", "The app sent you here with an address it did not register.", null, null);
				return;
			}
		} else {
			app = Gateway.app(q.getProperty("app", ""));
			if (app != null && !(app.saml && app.samlIdpInitiated))
				app = null;
		}
		if (app == null) {
			GatewayHook.page(s, 400, "Bad Request", "This sign-in link cannot be used", "The app that sent you here is not known to this server.", null, null);
			return;
		}
		if (acs.equals(""))
			acs = app.samlAcs.elementAt(0).toString();
		if (!app.enabled) {
			GatewayHook.page(s, 503, "Service Unavailable", app.name + " is not available", "Try again later.", null, null);
			return;
		}
		SessionCrush crush = s.thisSession;
		boolean signedIn = crush != null && crush.user != null && crush.uiBG("user_logged_in") && GatewaySessions.remainingSeconds(crush) > 0;
		// the way back here once signed in, always by the Redirect binding
		String self = "/saml/sso?" + (raw.equals("") ? "app=" + GatewayHook.enc(app.id)
				: "SAMLRequest=" + GatewayHook.enc(redirectForm(raw, q.getProperty("binding", method.equals("GET") ? "redirect" : "post").equals("redirect"))) + "&binding=redirect")
				+ (relay.equals("") ? "" : "&RelayState=" + GatewayHook.enc(relay));
		if (!signedIn) {
			GatewayHook.redirect(s, "/WebInterface/login.html?link=" + GatewayHook.enc(self) + "&app=" + GatewayHook.enc(app.id), null, 302);
			return;
		}
		String refusal = Gateway.refusal(app, crush, ip);
		if (refusal != null) {
			Gateway.audit("deny", crush.uiSG("user_name"), app.id, ip, "SAML: " + refusal);
			GatewayHook.page(s, 403, "Forbidden", "You may not use " + app.name, "Ask your administrator for access.", "Back to the portal", GatewayHook.portalLink());
			return;
		}
		if (GatewayHook.stepUp(s, app, crush, self, ip))
			return;
		String user = crush.uiSG("user_name");
		Properties rec = crush.user;
		Map<String, Vector<String>> attributes = new java.util.LinkedHashMap<>();
		for (Object line : app.samlAttributes) {
			String l = line.toString();
			String field = l.substring(0, l.indexOf('=')).trim(), name = l.substring(l.indexOf('=') + 1).trim();
			Vector<String> v = new Vector<>();
			if (field.equals("groups"))
				for (Object g : Gateway.groupsOf(RbacServer.connOf(crush), user)) v.add("" + g);
			else if (field.equals("roles"))
				v.addAll(Principal.forSession(crush).roles);
			else if (field.equals("user"))
				v.add(user);
			else if (field.equals("name")) {
				String full = (rec.getProperty("first_name", "").trim() + " " + rec.getProperty("last_name", "").trim()).trim();
				v.add(full.equals("") ? user : full);
			} else if (!rec.getProperty(field, "").equals(""))
				v.add(rec.getProperty(field));
			if (!v.isEmpty())
				attributes.put(name, v);
		}
		String sessionIndex = "_" + GatewayOidc.hex(MessageDigest.getInstance("SHA-256").digest(("saml-sid:" + crush.getId()).getBytes("UTF-8"))).substring(0, 32);
		String nameId = nameId(app, user, rec);
		Object[] k = key();
		String xml = response(app, nameId, attributes, inResponseTo, acs, sessionIndex, (PrivateKey) k[0], ((X509Certificate[]) k[1])[0]);
		if (!app.samlSlo.equals("")) {
			Vector<String[]> v = participants.computeIfAbsent(crush.getId(), x -> new Vector<>());
			synchronized (v) {
				boolean there = false;
				for (String[] p : v) there |= p[0].equals(app.id);
				if (!there) v.add(new String[] { app.id, nameId, sessionIndex });
			}
		}
		crush.active();
		Gateway.audit("start", user, app.id, ip, "SAML sign-in");
		post(s, acs, "SAMLResponse", Base64.getEncoder().encodeToString(xml.getBytes("UTF-8")), relay);
	}

	/** The request as the Redirect binding carries it */
	static String redirectForm(String raw, boolean redirect) throws Exception {
		return redirect ? raw : deflate(Base64.getMimeDecoder().decode(raw));
	}

	static String deflate(byte[] b) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Deflater def = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		try (DeflaterOutputStream d = new DeflaterOutputStream(out, def)) {
			d.write(b);
		} finally {
			def.end();
		}
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	/** persistent: an opaque id of the user for this app alone; email; unspecified: the user name */
	static String nameId(GatewayApp app, String user, Properties rec) throws Exception {
		if (app.samlNameId.equals("email") && !rec.getProperty("email", "").equals(""))
			return rec.getProperty("email");
		if (app.samlNameId.equals("unspecified"))
			return user;
		String id = rec.getProperty("user_id", "");
		return GatewayOidc.hex(MessageDigest.getInstance("SHA-256").digest(("saml-persistent:" + app.id + ":" + (id.equals("") ? user : id)).getBytes("UTF-8")));
	}

	static String format(GatewayApp app) {
		return app.samlNameId.equals("email") ? "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress"
				: app.samlNameId.equals("unspecified") ? "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified" : "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent";
	}

	static String instant(long t) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(t));
	}

	static String newId() {
		byte[] b = new byte[20];
		GatewayOidc.random.nextBytes(b);
		return "_" + GatewayOidc.hex(b);
	}

	static Element add(Document d, Element parent, String ns, String name, String text) {
		Element e = d.createElementNS(ns, (ns.equals(SAMLP) ? "samlp:" : ns.equals(MD) ? "md:" : "saml:") + name);
		if (text != null)
			e.setTextContent(text);
		parent.appendChild(e);
		return e;
	}

	/** The signed Response for the app's assertion consumer address acs */
	static String response(GatewayApp app, String nameId, Map<String, Vector<String>> attributes, String inResponseTo, String acs, String sessionIndex, PrivateKey key, X509Certificate cert) throws Exception {
		long now = System.currentTimeMillis();
		Document d = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().newDocument();
		Element r = d.createElementNS(SAMLP, "samlp:Response");
		d.appendChild(r);
		r.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:saml", SAML);
		r.setAttribute("ID", newId());
		r.setIdAttribute("ID", true);
		r.setAttribute("Version", "2.0");
		r.setAttribute("IssueInstant", instant(now));
		r.setAttribute("Destination", acs);
		if (!inResponseTo.equals(""))
			r.setAttribute("InResponseTo", inResponseTo);
		add(d, r, SAML, "Issuer", entityId());
		add(d, add(d, r, SAMLP, "Status", null), SAMLP, "StatusCode", null).setAttribute("Value", SUCCESS);
		Element a = add(d, r, SAML, "Assertion", null);
		a.setAttribute("ID", newId());
		a.setIdAttribute("ID", true);
		a.setAttribute("Version", "2.0");
		a.setAttribute("IssueInstant", instant(now));
		add(d, a, SAML, "Issuer", entityId());
		Element subject = add(d, a, SAML, "Subject", null);
		Element n = add(d, subject, SAML, "NameID", nameId);
		n.setAttribute("Format", format(app));
		n.setAttribute("SPNameQualifier", app.samlEntityId);
		Element sc = add(d, subject, SAML, "SubjectConfirmation", null);
		sc.setAttribute("Method", "urn:oasis:names:tc:SAML:2.0:cm:bearer");
		Element scd = add(d, sc, SAML, "SubjectConfirmationData", null);
		if (!inResponseTo.equals(""))
			scd.setAttribute("InResponseTo", inResponseTo);
		scd.setAttribute("NotOnOrAfter", instant(now + LIFETIME_MS));
		scd.setAttribute("Recipient", acs);
		Element c = add(d, a, SAML, "Conditions", null);
		c.setAttribute("NotBefore", instant(now - 60_000L));
		c.setAttribute("NotOnOrAfter", instant(now + LIFETIME_MS));
		add(d, add(d, c, SAML, "AudienceRestriction", null), SAML, "Audience", app.samlEntityId);
		Element as = add(d, a, SAML, "AuthnStatement", null);
		as.setAttribute("AuthnInstant", instant(now));
		as.setAttribute("SessionIndex", sessionIndex);
		add(d, add(d, as, SAML, "AuthnContext", null), SAML, "AuthnContextClassRef", "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
		if (!attributes.isEmpty()) {
			Element st = add(d, a, SAML, "AttributeStatement", null);
			for (Map.Entry<String, Vector<String>> e : attributes.entrySet()) {
				Element at = add(d, st, SAML, "Attribute", null);
				at.setAttribute("Name", e.getKey());
				at.setAttribute("NameFormat", "urn:oasis:names:tc:SAML:2.0:attrname-format:basic");
				for (String v : e.getValue())
					add(d, at, SAML, "AttributeValue", v);
			}
		}
		sign(a, key, cert);
		if (!app.samlEncrypt.equals("off"))
			encrypt(d, a, app);
		if (app.samlSignResponse)
			sign(r, key, cert);
		return xml(d);
	}

	/** An enveloped signature of element (over its ID), placed after its Issuer */
	static void sign(Element e, PrivateKey key, X509Certificate cert) throws Exception {
		XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
		Vector<Transform> t = new Vector<>();
		t.add(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
		t.add(f.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
		Reference ref = f.newReference("#" + e.getAttribute("ID"), f.newDigestMethod(DigestMethod.SHA256, null), t, null, null);
		SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				f.newSignatureMethod(key.getAlgorithm().equals("EC") ? ECDSA_SHA256 : RSA_SHA256, null), Collections.singletonList(ref));
		KeyInfoFactory kf = f.getKeyInfoFactory();
		DOMSignContext ctx = new DOMSignContext(key, e);
		Node issuer = e.getElementsByTagNameNS(SAML, "Issuer").item(0);
		if (issuer != null && issuer.getNextSibling() != null)
			ctx.setNextSibling(issuer.getNextSibling());
		ctx.setDefaultNamespacePrefix("ds");
		f.newXMLSignature(si, kf.newKeyInfo(Collections.singletonList(kf.newX509Data(Collections.singletonList(cert))))).sign(ctx);
	}

	/** The assertion encrypted for the app's encryption certificate (XML Encryption, the key by RSA-OAEP) */
	static void encrypt(Document d, Element assertion, GatewayApp app) throws Exception {
		org.apache.xml.security.Init.init();
		X509Certificate to = certificate(app.samlSpEncCert);
		KeyGenerator g = KeyGenerator.getInstance("AES");
		g.init(256);
		SecretKey k = g.generateKey();
		XMLCipher kc = XMLCipher.getInstance(XMLCipher.RSA_OAEP);
		kc.init(XMLCipher.WRAP_MODE, to.getPublicKey());
		EncryptedKey ek = kc.encryptKey(d, k);
		XMLCipher c = XMLCipher.getInstance(app.samlEncrypt.equals("aes256-gcm") ? XMLCipher.AES_256_GCM : XMLCipher.AES_256);
		c.init(XMLCipher.ENCRYPT_MODE, k);
		EncryptedData ed = c.getEncryptedData();
		org.apache.xml.security.keys.KeyInfo ki = new org.apache.xml.security.keys.KeyInfo(d);
		ki.add(ek);
		ed.setKeyInfo(ki);
		Element wrap = d.createElementNS(SAML, "saml:EncryptedAssertion");
		assertion.getParentNode().insertBefore(wrap, assertion);
		wrap.appendChild(assertion);
		// the assertion's place in the wrapper goes to its EncryptedData
		c.doFinal(d, assertion, false);
	}

	/** A certificate given as PEM or as base64 DER */
	static X509Certificate certificate(String text) throws Exception {
		String b = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(b)));
	}

	static String xml(Document d) throws Exception {
		javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(d), new StreamResult(w));
		return w.toString();
	}

	/** A page that posts name=value (and the RelayState) to the address */
	static void post(ServerSessionHTTP s, String to, String name, String value, String relay) throws Exception {
		String script = "document.forms[0].submit();";
		String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(script.getBytes("UTF-8")));
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Signing in</title></head><body><form method=\"post\" action=\"" + Gateway.esc(to) + "\">"
				+ "<input type=\"hidden\" name=\"" + name + "\" value=\"" + Gateway.esc(value) + "\">"
				+ (relay.equals("") ? "" : "<input type=\"hidden\" name=\"RelayState\" value=\"" + Gateway.esc(relay) + "\">")
				+ "<noscript><button type=\"submit\">Continue</button></noscript></form><script>" + script + "</script></body></html>";
		int slash = to.indexOf('/', to.indexOf("://") + 3);
		Vector extra = new Vector();
		extra.addElement("Content-Security-Policy: default-src 'none'; script-src 'sha256-" + hash + "'; form-action " + (slash < 0 ? to : to.substring(0, slash)) + "; base-uri 'none'; frame-ancestors 'none'");
		GatewayHook.write(s, 200, "OK", "text/html", html, extra);
	}

	/** The IdP's metadata */
	static String metadata(X509Certificate cert) throws Exception {
		Document d = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().newDocument();
		Element e = d.createElementNS(MD, "md:EntityDescriptor");
		d.appendChild(e);
		e.setAttribute("entityID", entityId());
		Element idp = add(d, e, MD, "IDPSSODescriptor", null);
		idp.setAttribute("protocolSupportEnumeration", SAMLP);
		Element kd = add(d, idp, MD, "KeyDescriptor", null);
		kd.setAttribute("use", "signing");
		Element ki = d.createElementNS(DS, "ds:KeyInfo");
		kd.appendChild(ki);
		Element xd = d.createElementNS(DS, "ds:X509Data");
		ki.appendChild(xd);
		Element xc = d.createElementNS(DS, "ds:X509Certificate");
		xc.setTextContent(Base64.getEncoder().encodeToString(cert.getEncoded()));
		xd.appendChild(xc);
		for (String b : new String[] { REDIRECT, POST }) {
			Element l = add(d, idp, MD, "SingleLogoutService", null);
			l.setAttribute("Binding", b);
			l.setAttribute("Location", Gateway.loginUrl() + "/saml/slo");
		}
		for (String f : new String[] { "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent", "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified" })
			add(d, idp, MD, "NameIDFormat", f);
		for (String b : new String[] { REDIRECT, POST }) {
			Element l = add(d, idp, MD, "SingleSignOnService", null);
			l.setAttribute("Binding", b);
			l.setAttribute("Location", Gateway.loginUrl() + "/saml/sso");
		}
		return xml(d);
	}

	/** An app's fields from its SP metadata */
	public static JSONObject readMetadata(byte[] data) throws Exception {
		Element e = parse(data).getDocumentElement();
		if (!MD.equals(e.getNamespaceURI()) || !e.getLocalName().equals("EntityDescriptor"))
			throw new Exception("it is not the metadata of one entity (an md:EntityDescriptor)");
		NodeList sps = e.getElementsByTagNameNS(MD, "SPSSODescriptor");
		if (sps.getLength() == 0)
			throw new Exception("it describes no service provider (md:SPSSODescriptor)");
		Element sp = (Element) sps.item(0);
		JSONObject o = new JSONObject();
		o.put("saml_entity_id", e.getAttribute("entityID"));
		Vector<String> acs = new Vector<>();
		NodeList l = sp.getElementsByTagNameNS(MD, "AssertionConsumerService");
		for (int x = 0; x < l.getLength(); x++) {
			Element a = (Element) l.item(x);
			if (a.getAttribute("Binding").equals(POST) && !acs.contains(a.getAttribute("Location")))
				acs.add(a.getAttribute("Location"));
		}
		o.put("saml_acs", String.join("\n", acs));
		l = sp.getElementsByTagNameNS(MD, "SingleLogoutService");
		String slo = "";
		for (int x = 0; x < l.getLength() && slo.equals(""); x++)
			if (((Element) l.item(x)).getAttribute("Binding").equals(REDIRECT))
				slo = ((Element) l.item(x)).getAttribute("Location");
		o.put("saml_slo", slo);
		l = sp.getElementsByTagNameNS(MD, "KeyDescriptor");
		for (int x = 0; x < l.getLength(); x++) {
			Element k = (Element) l.item(x);
			String cert = text(k, DS, "X509Certificate").replaceAll("\\s", "");
			if (cert.equals(""))
				continue;
			certificate(cert);
			String use = k.getAttribute("use");
			if (!use.equals("encryption") && !o.containsKey("saml_sp_cert"))
				o.put("saml_sp_cert", cert);
			if (!use.equals("signing") && !o.containsKey("saml_sp_enc_cert"))
				o.put("saml_sp_enc_cert", cert);
		}
		String f = text(sp, MD, "NameIDFormat");
		o.put("saml_name_id", f.endsWith(":emailAddress") ? "email" : f.endsWith(":unspecified") ? "unspecified" : "persistent");
		return o;
	}

	/** The session's participants, taken: they are signed out once */
	public static Vector takeParticipants(String sid) {
		Vector v = sid == null ? null : participants.remove(sid);
		return v == null ? new Vector() : v;
	}

	/** Signs the participants out one after the other, then the sign-out page with the other apps' addresses */
	public static void startChain(ServerSessionHTTP s, Vector saml, Vector urls) throws Exception {
		Chain c = new Chain();
		c.left = new Vector<String[]>(saml);
		c.urls = urls;
		next(s, c);
	}

	static void next(ServerSessionHTTP s, Chain c) throws Exception {
		while (!c.left.isEmpty()) {
			String[] p = c.left.remove(0);
			GatewayApp app = Gateway.app(p[0]);
			if (app == null || app.samlSlo.equals(""))
				continue;
			Document d = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().newDocument();
			Element r = d.createElementNS(SAMLP, "samlp:LogoutRequest");
			d.appendChild(r);
			r.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:saml", SAML);
			c.waiting = newId();
			r.setAttribute("ID", c.waiting);
			r.setAttribute("Version", "2.0");
			r.setAttribute("IssueInstant", instant(System.currentTimeMillis()));
			r.setAttribute("Destination", app.samlSlo);
			add(d, r, SAML, "Issuer", entityId());
			Element n = add(d, r, SAML, "NameID", p[1]);
			n.setAttribute("Format", format(app));
			n.setAttribute("SPNameQualifier", app.samlEntityId);
			add(d, r, SAMLP, "SessionIndex", p[2]);
			String h = GatewayOidc.value(18);
			chains.put(h, c);
			GatewayHook.redirect(s, signedRedirect(app.samlSlo, "SAMLRequest", deflate(xml(d).getBytes("UTF-8")), h), null, 302);
			return;
		}
		if (c.requester != null) {
			GatewayApp app = Gateway.app(c.requester);
			if (app != null && !app.samlSlo.equals("")) {
				Document d = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().newDocument();
				Element r = d.createElementNS(SAMLP, "samlp:LogoutResponse");
				d.appendChild(r);
				r.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:saml", SAML);
				r.setAttribute("ID", newId());
				r.setAttribute("Version", "2.0");
				r.setAttribute("IssueInstant", instant(System.currentTimeMillis()));
				r.setAttribute("Destination", app.samlSlo);
				r.setAttribute("InResponseTo", c.inResponseTo);
				add(d, r, SAML, "Issuer", entityId());
				add(d, add(d, r, SAMLP, "Status", null), SAMLP, "StatusCode", null).setAttribute("Value", SUCCESS);
				GatewayHook.redirect(s, signedRedirect(app.samlSlo, "SAMLResponse", deflate(xml(d).getBytes("UTF-8")), c.relay), null, 302);
				return;
			}
		}
		GatewayHook.signedOut(s, c.urls);
	}

	/** The Redirect binding's address with its query signature */
	static String signedRedirect(String to, String name, String value, String relay) throws Exception {
		Object[] k = key();
		PrivateKey key = (PrivateKey) k[0];
		boolean ec = key.getAlgorithm().equals("EC");
		String q = name + "=" + GatewayHook.enc(value) + (relay.equals("") ? "" : "&RelayState=" + GatewayHook.enc(relay)) + "&SigAlg=" + GatewayHook.enc(ec ? ECDSA_SHA256 : RSA_SHA256);
		Signature sig = Signature.getInstance(ec ? "SHA256withECDSA" : "SHA256withRSA");
		sig.initSign(key);
		sig.update(q.getBytes("UTF-8"));
		return to + (to.indexOf('?') >= 0 ? "&" : "?") + q + "&Signature=" + GatewayHook.enc(Base64.getEncoder().encodeToString(sig.sign()));
	}

	/** A LogoutRequest of an app (the session ends, the other participants follow), or an app's LogoutResponse in a chain */
	static void slo(ServerSessionHTTP s, String method, Properties q, String query) throws Exception {
		String ip = s.thisSession.uiSG("user_ip");
		boolean redirect = method.equals("GET");
		if (!q.getProperty("SAMLResponse", "").equals("")) {
			Chain c = chains.remove(q.getProperty("RelayState", ""));
			if (c == null || System.currentTimeMillis() - c.created > CHAIN_MS) {
				GatewayHook.signedOut(s, new Vector());
				return;
			}
			next(s, c);
			return;
		}
		Element r;
		try {
			r = message(q.getProperty("SAMLRequest", ""), redirect).getDocumentElement();
		} catch (Exception e) {
			GatewayHook.page(s, 400, "Bad Request", "This sign-out link cannot be used", "The app's sign-out request does not read.", null, null);
			return;
		}
		GatewayApp app = r.getLocalName().equals("LogoutRequest") ? appOf(text(r, SAML, "Issuer")) : null;
		if (app == null) {
			GatewayHook.page(s, 400, "Bad Request", "This sign-out link cannot be used", "The app that sent you here is not known to this server.", null, null);
			return;
		}
		// An app with a signing certificate signs its request, so no other site ends the session in its name
		if (!app.samlSpCert.equals("") && !signedBy(app, r, redirect, query)) {
			Gateway.audit("deny", "", app.id, ip, "SAML: a logout request the app did not sign");
			GatewayHook.page(s, 400, "Bad Request", "This sign-out link cannot be used", "The app's sign-out request is not signed with its certificate.", null, null);
			return;
		}
		Chain c = new Chain();
		c.requester = app.id;
		c.inResponseTo = r.getAttribute("ID");
		c.relay = q.getProperty("RelayState", "");
		c.left = new Vector<String[]>();
		c.urls = new Vector();
		SessionCrush crush = s.thisSession;
		if (crush != null && crush.user != null && crush.uiBG("user_logged_in")) {
			String sid = crush.getId();
			c.urls = GatewayHook.signoutUrls(sid);
			for (Object p : takeParticipants(sid))
				if (!((String[]) p)[0].equals(app.id))
					c.left.add((String[]) p);
			Gateway.audit("end", crush.uiSG("user_name"), app.id, ip, "SAML single logout");
			GatewayHook.endCrushSession(sid);
		}
		next(s, c);
	}

	/** Whether the app's signing certificate signed the request: the query's SAMLRequest, RelayState and SigAlg as sent (Redirect binding), or the request itself (POST binding) */
	static boolean signedBy(GatewayApp app, Element r, boolean redirect, String query) {
		try {
			PublicKey k = certificate(app.samlSpCert).getPublicKey();
			if (!redirect) {
				Node sig = r.getFirstChild();
				while (sig != null && !(DS.equals(sig.getNamespaceURI()) && "Signature".equals(sig.getLocalName())))
					sig = sig.getNextSibling();
				r.setIdAttribute("ID", true);
				DOMValidateContext ctx = new DOMValidateContext(k, sig);
				XMLSignature x = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
				// the one reference is the request itself
				return x.getSignedInfo().getReferences().size() == 1 && ((Reference) x.getSignedInfo().getReferences().get(0)).getURI().equals("#" + r.getAttribute("ID")) && x.validate(ctx);
			}
			String[] names = { "SAMLRequest=", "RelayState=", "SigAlg=", "Signature=" }, part = new String[4];
			for (String p : query.split("&"))
				for (int x = 0; x < names.length; x++)
					if (part[x] == null && p.startsWith(names[x]))
						part[x] = p;
			// ...#rsa-sha256 is SHA256withRSA, ...#ecdsa-sha256 SHA256withECDSA
			String alg = URLDecoder.decode(part[2].substring(names[2].length()), "UTF-8");
			alg = alg.substring(alg.indexOf('#') + 1);
			Signature v = Signature.getInstance(alg.substring(alg.indexOf('-') + 1).toUpperCase() + "with" + alg.substring(0, alg.indexOf('-')).toUpperCase());
			v.initVerify(k);
			v.update((part[0] + (part[1] == null ? "" : "&" + part[1]) + "&" + part[2]).getBytes("UTF-8"));
			return v.verify(Base64.getMimeDecoder().decode(URLDecoder.decode(part[3].substring(names[3].length()), "UTF-8")));
		} catch (Exception e) {
			return false;
		}
	}

	/** Drops finished chains and the participants of sessions that are gone */
	public static void sweep() {
		long now = System.currentTimeMillis();
		chains.values().removeIf(c -> now - c.created > CHAIN_MS);
		for (String sid : new Vector<String>(participants.keySet()))
			if (GatewaySessions.crushSession(sid) == null)
				participants.remove(sid);
	}

	/** The identity provider's settings and addresses for the Identity card */
	public static JSONObject describe() {
		JSONObject o = new JSONObject();
		o.put("saml_enabled", ServerStatus.SG("gateway_saml_enabled").equals("true"));
		o.put("saml_cert", ServerStatus.SG("gateway_saml_cert"));
		o.put("saml_entity_id", ServerStatus.SG("gateway_saml_entity_id"));
		String base = Gateway.loginUrl();
		o.put("saml_entity", base.equals("") ? "" : entityId());
		o.put("saml_metadata_url", base.equals("") ? "" : base + "/saml/metadata");
		o.put("saml_sso_url", base.equals("") ? "" : base + "/saml/sso");
		o.put("saml_slo_url", base.equals("") ? "" : base + "/saml/slo");
		if (!ServerStatus.SG("gateway_saml_cert").equals(""))
			try {
				X509Certificate c = ((X509Certificate[]) key()[1])[0];
				o.put("saml_certificate", "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(c.getEncoded()) + "\n-----END CERTIFICATE-----");
				o.put("saml_not_after", instant(c.getNotAfter().getTime()));
			} catch (Exception e) {
				o.put("saml_error", "" + e.getMessage());
			}
		return o;
	}
}
