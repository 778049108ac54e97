package branevik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import branevik.gateway.GatewayApp;
import branevik.gateway.GatewaySessions;
import branevik.handlers.SessionCrush;
import branevik.handlers.SharedSession;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GatewaySamlTest {

	static X509Certificate selfSigned(KeyPair k) throws Exception {
		long now = System.currentTimeMillis();
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name("CN=idp.test"), BigInteger.ONE,
				new Date(now - 60000), new Date(now + 86400000), new X500Name("CN=idp.test"), k.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(k.getPrivate())));
	}

	static boolean verifies(Document d, X509Certificate cert) throws Exception {
		Element a = (Element) d.getElementsByTagNameNS(GatewaySaml.SAML, "Assertion").item(0);
		a.setIdAttribute("ID", true);
		Element sig = (Element) a.getElementsByTagNameNS(GatewaySaml.DS, "Signature").item(0);
		XMLSignature s = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(new DOMValidateContext(cert.getPublicKey(), sig));
		return s.validate(new DOMValidateContext(cert.getPublicKey(), sig));
	}

	/** The assertion of a sign-in verifies with the IdP's certificate, and no longer once it is changed */
	@Test
	public void theSignedAssertionVerifies() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair k = g.generateKeyPair();
		X509Certificate cert = selfSigned(k);
		Properties p = new Properties();
		p.put("id", "wiki");
		p.put("saml", "true");
		p.put("saml_entity_id", "https://wiki.test/sp");
		p.put("saml_acs", "https://wiki.test/acs");
		GatewayApp app = new GatewayApp(p);
		Map<String, Vector<String>> attributes = new LinkedHashMap<>();
		Vector<String> mail = new Vector<>();
		mail.add("ann@example.test");
		attributes.put("email", mail);
		String xml = GatewaySaml.response(app, "ann-id", attributes, "_req1", "https://wiki.test/acs", "_s1", k.getPrivate(), cert);
		Document d = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		assertEquals("_req1", d.getDocumentElement().getAttribute("InResponseTo"));
		assertEquals("https://wiki.test/sp", d.getElementsByTagNameNS(GatewaySaml.SAML, "Audience").item(0).getTextContent());
		assertTrue(verifies(d, cert));
		d.getElementsByTagNameNS(GatewaySaml.SAML, "NameID").item(0).setTextContent("root");
		assertFalse(verifies(d, cert));
	}

	/** A logout request by the POST binding is the app's when its certificate signed it, and no longer once it is changed */
	@Test
	public void aPostedLogoutRequestIsCheckedWithTheAppsCertificate() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair k = g.generateKeyPair();
		X509Certificate cert = selfSigned(k);
		Properties p = new Properties();
		p.put("id", "wiki");
		p.put("saml", "true");
		p.put("saml_entity_id", "https://wiki.test/sp");
		p.put("saml_acs", "https://wiki.test/acs");
		p.put("saml_sp_cert", java.util.Base64.getEncoder().encodeToString(cert.getEncoded()));
		GatewayApp app = new GatewayApp(p);
		String xml = "<samlp:LogoutRequest xmlns:samlp=\"" + GatewaySaml.SAMLP + "\" xmlns:saml=\"" + GatewaySaml.SAML + "\" ID=\"_lr1\" Version=\"2.0\"><saml:Issuer>https://wiki.test/sp</saml:Issuer><saml:NameID>ann</saml:NameID></samlp:LogoutRequest>";
		assertFalse(GatewaySaml.signedBy(app, GatewaySaml.parse(xml.getBytes(StandardCharsets.UTF_8)).getDocumentElement(), false, ""));
		Document d = GatewaySaml.parse(xml.getBytes(StandardCharsets.UTF_8));
		d.getDocumentElement().setIdAttribute("ID", true);
		GatewaySaml.sign(d.getDocumentElement(), k.getPrivate(), cert);
		String signed = GatewaySaml.xml(d);
		assertTrue(GatewaySaml.signedBy(app, GatewaySaml.parse(signed.getBytes(StandardCharsets.UTF_8)).getDocumentElement(), false, ""));
		assertFalse(GatewaySaml.signedBy(app, GatewaySaml.parse(signed.replace(">ann<", ">root<").getBytes(StandardCharsets.UTF_8)).getDocumentElement(), false, ""));
	}

	/** A session idle 31 minutes is signed out under a 30 minute server timeout, though its account allows 45 */
	@Test
	public void anAccountsLongerIdleTimeDoesNotOutliveTheServerTimeout() throws Exception {
		Object timeout = ServerStatus.server_settings.get("http_session_timeout");
		ServerStatus.server_settings.put("http_session_timeout", "30");
		try {
			Properties item = new Properties();
			item.put("serverType", "HTTP");
			SessionCrush s = new SessionCrush(null, 1, "127.0.0.1", 0, "127.0.0.1", "127.0.0.1_0", item);
			s.user = new Properties();
			s.user.put("max_idle_time", "45");
			s.user_info.put("user_logged_in", "true");
			s.user_info.put("last_activity", "" + (System.currentTimeMillis() - 31 * 60 * 1000L));
			SharedSession.find("branevik.sessions").put("idle31", s);
			assertNull(GatewaySessions.crushSession("idle31"));
		} finally {
			SharedSession.find("branevik.sessions").remove("idle31");
			if (timeout == null) ServerStatus.server_settings.remove("http_session_timeout");
			else ServerStatus.server_settings.put("http_session_timeout", timeout);
		}
	}
}
