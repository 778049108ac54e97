package tasks;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.client.Common;
import com.branevik.utils.kerberos.GssAcceptor;
import com.branevik.utils.kerberos.JdkGss;
import com.branevik.utils.kerberos.KerberosLogin;
import com.branevik.utils.kerberos.KerberosSettings;
import com.branevik.utils.kerberos.MitKdc;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class HttpTaskKerberosTest {

	/** An Http task with Kerberos: the host's Negotiate challenge is answered with a ticket, once, and its answer token checked. */
	@Test
	public void httpSendsAKerberosTicketWhenAsked(@TempDir Path home) throws Exception {
		Assumptions.assumeTrue(MitKdc.installed(), "krb5-kdc is installed by .ci/run");
		try (MitKdc kdc = new MitKdc(Files.createDirectories(home.resolve("kdc")), "HTTP/localhost")) {
			System.setProperty("crushmft.kerberos_krb5_conf", kdc.conf.toString());
			final KerberosLogin acceptor = KerberosLogin.get(KerberosSettings.acceptor(null, kdc.keytab.toString()));
			final Vector seen = new Vector();
			// a web server on loopback that takes Kerberos tickets
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/", x -> {
				String auth = x.getRequestHeaders().getFirst("Authorization");
				x.getRequestBody().readAllBytes();
				int code = 401;
				if (auth == null || !auth.startsWith("Negotiate "))
					x.getResponseHeaders().set("WWW-Authenticate", "Negotiate");
				else {
					try {
						GssAcceptor a = new JdkGss().acceptor(acceptor);
						byte[] answer = a.step(Base64.getMimeDecoder().decode(auth.substring("Negotiate ".length())));
						seen.addElement(a.initiatorName());
						x.getResponseHeaders().set("WWW-Authenticate", "Negotiate " + Base64.getEncoder().encodeToString(answer));
						a.dispose();
						code = 200;
					} catch (Exception e) {
						seen.addElement("" + e);
					}
				}
				seen.addElement("" + code);
				x.sendResponseHeaders(code, -1);
				x.close();
			});
			http.start();
			try {
				Vector items = new Vector();
				items.addElement(JobRuns.item(Files.write(home.resolve("a.txt"), "a".getBytes()).toFile()));
				Properties info = JobRuns.run(home, "http_kerberos", items, JobRuns.task("1", "Http", null, "destUrl", "http://127.0.0.1:" + http.getAddress().getPort() + "/hook",
						"httpMethod", "POST", "post", "file={name}", "http_auth_type", "kerberos", "http_kerberos_principal", "alice@" + MitKdc.REALM,
						"http_kerberos_password", Common.encryptDecrypt("alicepw", true), "http_kerberos_service_principal", "HTTP/localhost", "maxFiles", "100", "delay", "0"));
				assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
				assertEquals("[401, alice@" + MitKdc.REALM + ", 200]", "" + seen);
				assertTrue(JobRuns.log(info).indexOf("a ticket for HTTP/localhost as alice@" + MitKdc.REALM + " went with this request") > 0, JobRuns.log(info));
			} finally {
				http.stop(0);
			}
		} finally {
			System.clearProperty("crushmft.kerberos_krb5_conf");
			System.clearProperty("java.security.krb5.conf");
		}
	}
}
