package com.branevik.utils.fips;

import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.Common;
import branevik.handlers.PBKDF2WithHmacSHA256;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FipsOnTest {

	/** The pack the build made, unpacked as in an install: plugins/lib/ under the folder. */
	static File pack(Path folder) throws Exception {
		File built = new File(System.getProperty("fips.pack", "target/fips-pack"));
		assertTrue(new File(built, "CrushFipsBc.jar").isFile(), "the build makes the FIPS pack in " + built);
		File lib = folder.resolve("plugins/lib").toFile();
		lib.mkdirs();
		for (File f : built.listFiles())
			Files.copy(f.toPath(), new File(lib, f.getName()).toPath());
		return lib;
	}

	static List<Map<String, String>> modules() throws Exception {
		return Fips.readTsv(Fips.class.getResourceAsStream("/assets/fips/modules.tsv"));
	}

	/** A JVM started with the launch parameter in the folder; its exit code, then what it printed. */
	static Object[] run(Path folder, String main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "-Dcrushmft.fips=true", "-Dcrushmft.home=" + folder + "/", main));
		cmd.addAll(List.of(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(folder.toFile()).redirectErrorStream(true).redirectOutput(folder.resolve("out.txt").toFile());
		Process p = pb.start();
		assertTrue(p.waitFor(120, TimeUnit.SECONDS), "the FIPS JVM ended");
		return new Object[] { p.exitValue(), new String(Files.readAllBytes(folder.resolve("out.txt")), StandardCharsets.UTF_8) };
	}

	/** FIPS mode started on the pack of the served jars: the module first, approved-only, refusing what is not approved. */
	@Test
	public void fipsModeOnThePack(@TempDir Path tmp) throws Exception {
		pack(tmp);
		Object[] r = run(tmp, FipsOnMain.class.getName());
		String out = (String) r[1];
		assertEquals(0, r[0], out);
		assertTrue(out.contains("on true first BCFIPS then BCJSSE"), out);
		assertTrue(out.contains("module md5 refused"), out);
		assertTrue(out.contains("3des refused"), out);
		assertTrue(out.contains("refused snmp.auth"), out);
		assertTrue(out.contains("checksum SHA-256 BCFIPS"), out);
		assertTrue(out.contains("keystore BCFKS BCFIPS"), out);
		assertTrue(out.contains("tls BCJSSE"), out);
		assertTrue(out.contains("anchors true BCFKS"), out);
		// RFC 3414's localized SHA-1 key (A.2.2) of a 16-byte password for the engine 00..02, as SnmpTrap works it out itself
		assertTrue(out.contains("snmp 6cf870833de6231824ceafe38b7c719c61664091"), out);
		assertTrue(out.contains("md5 900150983cd24fb0d6963f7d28e17f72"), out);
		assertTrue(out.contains("approved-only mode"), out);
	}

	/** The program's start with the launch parameter and a pack short of a jar: it ends with 78 before any mode runs. */
	@Test
	public void brokenPackHalts(@TempDir Path tmp) throws Exception {
		new File(pack(tmp), "bctls-fips-2.1.25.jar").delete();
		Object[] r = run(tmp, "BraneVik", "-?");
		assertEquals(78, r[0], (String) r[1]);
		assertTrue(((String) r[1]).contains("has no bctls-fips-2.1.25.jar") && !((String) r[1]).contains("-FIPS_CHECK"), (String) r[1]);
	}

	/** A pack that is not the one FIPS mode knows is refused before anything of it is loaded. */
	@Test
	public void packIsChecked(@TempDir Path tmp) throws Exception {
		File bad = pack(tmp);
		List<Map<String, String>> jars = Fips.checkPack(bad, modules());
		assertEquals("true", jars.get(0).get("pinned"));
		assertEquals("false", jars.get(jars.size() - 1).get("pinned"));
		// the general Bouncy Castle jar beside the pack, in plugins/
		assertEquals(new ArrayList<String>(), Fips.otherBouncyCastle(bad));
		File general = new File(org.bouncycastle.jce.provider.BouncyCastleProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Files.copy(general.toPath(), tmp.resolve("plugins").resolve(general.getName()));
		assertEquals(1, Fips.otherBouncyCastle(bad).size());
		try (FileOutputStream out = new FileOutputStream(new File(bad, "bctls-fips-2.1.25.jar"), true)) {
			out.write(0);
		}
		FipsException e = assertThrows(FipsException.class, () -> Fips.checkPack(bad, modules()));
		assertTrue(e.getMessage().contains("bctls-fips-2.1.25.jar") && e.getMessage().contains("SHA-256"), e.getMessage());
		new File(bad, "bcpkix-fips-2.1.13.jar").delete();
		assertThrows(FipsException.class, () -> Fips.checkPack(bad, modules()));
	}

	/** The server in the folder: with the launch parameter or not, its prefs.XML's ports on loopback. */
	static Process server(Path folder, boolean fips, String option) throws Exception {
		List<String> cmd = List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "-Dcrushmft.fips=" + fips, "-Dcrushmft.home=" + folder + "/", "-Dcrushmft.sharedsession.port=" + freePort(), "BraneVik", option);
		return new ProcessBuilder(cmd).directory(folder.toFile()).redirectErrorStream(true).redirectOutput(folder.resolve("server.txt").toFile()).start();
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The answer to a login on the HTTP port, once the server answers. */
	static String login(int port, String user, String pass) throws Exception {
		for (int x = 0; x < 300; x++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				s.setSoTimeout(30000);
				byte[] b = ("command=login&username=" + user + "&password=" + pass).getBytes("UTF8");
				s.getOutputStream().write(("POST /WebInterface/function/ HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: " + b.length + "\r\n\r\n").getBytes("UTF8"));
				s.getOutputStream().write(b);
				return new String(s.getInputStream().readAllBytes(), "UTF8");
			} catch (java.net.ConnectException e) {
				Thread.sleep(100);
			}
		}
		return "";
	}

	/** The subject of the certificate the TLS port serves. */
	static String served(int port) throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new javax.net.ssl.TrustManager[] { new com.branevik.client.TrustManagerCustom() }, null);
		try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", port)) {
			s.startHandshake();
			return ((X509Certificate) s.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
		}
	}

	static void quit(Path folder, Process p) throws Exception {
		Files.write(folder.resolve("crushmft_quit"), new byte[0]);
		if (!p.waitFor(60, TimeUnit.SECONDS))
			p.destroyForcibly();
	}

	/**
	 * FIPS mode's HTTPS port serves this server's own certificate that -FIPS_PREPARE wrote
	 * (config/fips/builtin.bcfks), and does not start before it is there; a password shorter than
	 * the module takes is refused at login, with the reason in the log.
	 */
	@Test
	public void fipsServerServesItsOwnCertificateAndRefusesShortPasswords(@TempDir Path tmp) throws Exception {
		pack(tmp);
		int http = freePort(), https = freePort();
		Vector list = new Vector();
		for (String[] port : new String[][] { { "HTTP", "" + http }, { "HTTPS", "" + https } }) {
			Properties item = new Properties();
			item.put("serverType", port[0]);
			item.put("ip", "127.0.0.1");
			item.put("port", port[1]);
			item.put("linkedServer", "MainUsers");
			list.addElement(item);
		}
		Properties prefs = new Properties();
		prefs.put("server_list", list);
		Common.writeXMLObject(tmp + "/prefs.XML", prefs, "server_prefs");
		Properties user = new Properties();
		user.put("username", "shorty");
		user.put("password", PBKDF2WithHmacSHA256.buildhash("short-pw1"));
		user.put("site", "(CONNECT)");
		tmp.resolve("users/MainUsers/shorty").toFile().mkdirs();
		Common.writeXMLObject(tmp + "/users/MainUsers/shorty/user.XML", user, "user");

		Process p = server(tmp, true, "-d");
		try {
			assertTrue(login(http, "shorty", "short-pw1").contains("<response>failure</response>"));
			assertThrows(java.io.IOException.class, () -> served(https));
		} finally {
			quit(tmp, p);
		}
		String log = new String(Files.readAllBytes(tmp.resolve("logs/server.log")), StandardCharsets.UTF_8);
		assertTrue(log.contains("password must be at least 112 bits"), log);
		assertTrue(log.contains("fips/builtin.bcfks"), log);

		p = server(tmp, false, "-FIPS_PREPARE");
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), new String(Files.readAllBytes(tmp.resolve("server.txt")), StandardCharsets.UTF_8));
		p = server(tmp, true, "-d");
		try {
			login(http, "shorty", "short-pw1");
			assertTrue(served(https).contains("this server's own certificate for FIPS mode"));
		} finally {
			quit(tmp, p);
		}
	}
}
