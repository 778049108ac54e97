package SAMLSSO;

import branevik.handlers.Log;
import branevik.handlers.PluginTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the SAMLSSO plug-in, a SAML 2.0 service provider of its own that is not rebuilt
 * here. For SamlEndpoints it gives the provider's metadata (metadataXml) and the sign-in's start
 * (loginPage: a redirect to the identity provider carrying an AuthnRequest); at the login that an
 * /acs post is rewritten to (run, action login, username SSO_SAML<subname>) it reads the posted
 * SAMLResponse: signed by the identity provider's certificate, for this provider, in its time and
 * taken once, its NameID is the user signed in. Settings: saml_assertion_subname, saml_base_url
 * (the server's address in the browser), saml_entity_id, saml_idp_url (the identity provider's
 * sign-in address), saml_idp_certificate (PEM or base64). A server lists it in plugins with
 * pluginName SAMLSSO.
 */
public class Start {
	static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion", SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol", DS = "http://www.w3.org/2000/09/xmldsig#";
	static final long SKEW = 60000L, REQUEST_LIFE = 600000L;

	/** AuthnRequest ids sent, and assertion ids taken, to when they are forgotten */
	static final ConcurrentHashMap<String, Long> requests = new ConcurrentHashMap<String, Long>(), taken = new ConcurrentHashMap<String, Long>();

	Properties settings = new Properties();

	public void setSettings(Properties p) {
		settings = p;
	}

	String sub() {
		return settings.getProperty("saml_assertion_subname", "");
	}

	String base() {
		return settings.getProperty("saml_base_url", "").replaceAll("/+$", "") + "/.crushmft/saml/" + (sub().equals("") ? "" : sub() + "/");
	}

	String entityId() {
		return settings.getProperty("saml_entity_id", "").equals("") ? base() + "metadata" : settings.getProperty("saml_entity_id");
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String instant(long t) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(t));
	}

	/** The service provider's metadata: its entity id and its assertion consumer address (POST). */
	public String metadataXml(Properties args) {
		return "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + esc(entityId()) + "\"><md:SPSSODescriptor AuthnRequestsSigned=\"false\" WantAssertionsSigned=\"true\" protocolSupportEnumeration=\"" + SAMLP + "\">"
				+ "<md:NameIDFormat>urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified</md:NameIDFormat><md:AssertionConsumerService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" Location=\"" + esc(base() + "acs") + "\" index=\"0\" isDefault=\"true\"/></md:SPSSODescriptor></md:EntityDescriptor>";
	}

	/** A redirect (status 302, location) to the identity provider with an AuthnRequest (Redirect binding), path as the RelayState. */
	public Properties loginPage(Properties args) throws Exception {
		String idp = settings.getProperty("saml_idp_url", "");
		if (idp.equals(""))
			throw new Exception("no identity provider address (saml_idp_url) is set");
		byte[] b = new byte[20];
		new SecureRandom().nextBytes(b);
		String id = "_" + java.util.HexFormat.of().formatHex(b);
		long now = System.currentTimeMillis();
		requests.values().removeIf(t -> t < now);
		requests.put(id, now + REQUEST_LIFE);
		String xml = "<samlp:AuthnRequest xmlns:samlp=\"" + SAMLP + "\" xmlns:saml=\"" + SAML + "\" ID=\"" + id + "\" Version=\"2.0\" IssueInstant=\"" + instant(now) + "\" Destination=\"" + esc(idp)
				+ "\" ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" AssertionConsumerServiceURL=\"" + esc(base() + "acs") + "\"><saml:Issuer>" + esc(entityId()) + "</saml:Issuer></samlp:AuthnRequest>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
			d.write(xml.getBytes("UTF-8"));
		}
		Properties r = new Properties();
		r.put("status", "302");
		r.put("location", idp + (idp.indexOf('?') < 0 ? "?" : "&") + "SAMLRequest=" + URLEncoder.encode(Base64.getEncoder().encodeToString(out.toByteArray()), "UTF-8")
				+ (args.getProperty("path", "").equals("") ? "" : "&RelayState=" + URLEncoder.encode(args.getProperty("path"), "UTF-8")));
		return r;
	}

	/** The login of SSO_SAML<subname> with a SAMLResponse the identity provider signed: authenticated as its NameID. */
	public Object run(Properties info) throws Exception {
		if (!info.getProperty("username", "").equalsIgnoreCase("SSO_SAML" + sub()) || !PluginTools.checkPortAndUserGroupOnLoginAction(settings, info))
			return info;
		Properties request = (Properties) info.get("request");
		String user = subject(request == null ? "" : request.getProperty("SAMLResponse", ""));
		info.put("username", user);
		info.put("authenticated", "true");
		Log.log("LOGIN", 0, "SAML: " + user + " signed in through " + settings.getProperty("saml_idp_url", "the identity provider") + ".");
		return info;
	}

	/** The NameID of the response's one assertion, once its signature, audience, recipient, times and request are right; else throws why. */
	String subject(String response) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		f.setExpandEntityReferences(false);
		Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getMimeDecoder().decode(response)));
		Element r = d.getDocumentElement();
		NodeList assertions = d.getElementsByTagNameNS(SAML, "Assertion");
		if (!SAMLP.equals(r.getNamespaceURI()) || !r.getLocalName().equals("Response") || assertions.getLength() != 1 || assertions.item(0).getParentNode() != r)
			throw new Exception("not a response with one plain assertion");
		Element a = (Element) assertions.item(0);
		Element status = (Element) r.getElementsByTagNameNS(SAMLP, "StatusCode").item(0);
		if (status == null || !status.getAttribute("Value").equals("urn:oasis:names:tc:SAML:2.0:status:Success"))
			throw new Exception("the identity provider did not sign the user in");
		r.setIdAttribute("ID", true);
		a.setIdAttribute("ID", true);
		// the assertion, or the response around it, signed with the identity provider's key
		String cert = settings.getProperty("saml_idp_certificate", "").replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(cert)));
		boolean signed = false;
		NodeList sigs = d.getElementsByTagNameNS(DS, "Signature");
		for (int x = 0; x < sigs.getLength() && !signed; x++) {
			Element sig = (Element) sigs.item(x), over = (Element) sig.getParentNode();
			if (over != a && over != r)
				continue;
			DOMValidateContext v = new DOMValidateContext(c.getPublicKey(), sig);
			v.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
			XMLSignature s = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(v);
			boolean whole = s.getSignedInfo().getReferences().size() == 1 && ((Reference) s.getSignedInfo().getReferences().get(0)).getURI().equals("#" + over.getAttribute("ID"));
			signed = whole && s.validate(v);
		}
		if (!signed)
			throw new Exception("the assertion is not signed by the identity provider's certificate");
		long now = System.currentTimeMillis();
		Element conditions = (Element) a.getElementsByTagNameNS(SAML, "Conditions").item(0), data = (Element) a.getElementsByTagNameNS(SAML, "SubjectConfirmationData").item(0);
		if (conditions == null || data == null || before(now, conditions.getAttribute("NotBefore")) || after(now, conditions.getAttribute("NotOnOrAfter")) || after(now, data.getAttribute("NotOnOrAfter")))
			throw new Exception("the assertion is not in its time");
		boolean ours = false;
		NodeList audiences = conditions.getElementsByTagNameNS(SAML, "Audience");
		for (int x = 0; x < audiences.getLength(); x++)
			ours |= audiences.item(x).getTextContent().trim().equals(entityId());
		if (!ours || !data.getAttribute("Recipient").equals("") && !data.getAttribute("Recipient").equals(base() + "acs"))
			throw new Exception("the assertion is for another service provider");
		String inResponseTo = data.getAttribute("InResponseTo");
		if (!inResponseTo.equals("") && requests.remove(inResponseTo) == null)
			throw new Exception("the response answers no request of this server");
		taken.values().removeIf(t -> t < now);
		if (taken.putIfAbsent(a.getAttribute("ID"), now + 24 * 3600000L) != null)
			throw new Exception("the assertion was used already");
		Element name = (Element) a.getElementsByTagNameNS(SAML, "NameID").item(0);
		if (name == null || name.getTextContent().trim().equals(""))
			throw new Exception("the assertion names no user");
		return name.getTextContent().trim();
	}

	static boolean before(long now, String t) throws Exception {
		return !t.equals("") && now + SKEW < java.time.Instant.parse(t).toEpochMilli();
	}

	static boolean after(long now, String t) throws Exception {
		return !t.equals("") && now - SKEW >= java.time.Instant.parse(t).toEpochMilli();
	}
}
