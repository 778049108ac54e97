package branevik.server;

import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The search index of the running server finds a word inside a .docx, a .pdf and an .eml file the admin uploaded. */
public class SearchIndexTest {
	@TempDir
	static File dir;
	static int http;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		settings.put("search_file_contents_also", "true");
		settings.put("search_index_path", dir.getPath() + "/search/");
		Vector list = new Vector();
		list.addElement(ServerSessionHTTPTest.port("HTTP", http = ServerSessionHTTPTest.freePort()));
		settings.put("server_list", list);
		new ServerStatus(false, settings);
		ServerSessionS3Test.admin(dir);
		// indexing is switched on once the admin is there: a walk before it would find no index user and stand for an hour
		ServerStatus.server_settings.put("search_index_usernames", "admin");
		for (int x = 0; x < 100 && !((Properties) list.elementAt(0)).getProperty("running", "").equals("true"); x++)
			Thread.sleep(50);
	}

	@AfterAll
	static void stop() {
		ServerStatus.thisObj.stop_this_server(0);
	}

	static String send(byte[] request) throws Exception {
		try (Socket s = new Socket("127.0.0.1", http)) {
			s.setSoTimeout(10000);
			s.getOutputStream().write(request);
			return new String(s.getInputStream().readAllBytes(), "UTF8");
		}
	}

	static void put(String name, byte[] b) throws Exception {
		String auth = "Authorization: Basic " + Base64.getEncoder().encodeToString("admin:secret1".getBytes()) + "\r\n";
		ByteArrayOutputStream req = new ByteArrayOutputStream();
		req.write(("PUT /home/" + name + " HTTP/1.1\r\nHost: x\r\n" + auth + "Content-Length: " + b.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF8"));
		req.write(b);
		assertTrue(send(req.toByteArray()).startsWith("HTTP/1.1 201"), name);
	}

	@Test
	public void wordsInsideUploadedFilesAreFound() throws Exception {
		ByteArrayOutputStream docx = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(docx)) {
			z.putNextEntry(new ZipEntry("word/document.xml"));
			z.write("<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body><w:p><w:r><w:t>an invoice zanzibarite</w:t></w:r></w:p></w:body></w:document>".getBytes("UTF8"));
		}
		put("letter.docx", docx.toByteArray());
		String text = "BT /F1 12 Tf 72 720 Td (a note marsupialite) Tj ET";
		put("note.pdf", ("%PDF-1.4\n1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n"
				+ "3 0 obj\n<< /Type /Page /Parent 2 0 R /Contents 4 0 R >>\nendobj\n4 0 obj\n<< /Length " + text.length() + " >>\nstream\n" + text
				+ "\nendstream\nendobj\ntrailer\n<< /Root 1 0 R >>\n%%EOF\n").getBytes("ISO-8859-1"));
		put("mail.eml", "From: a@example.com\r\nSubject: Delivery\r\nContent-Type: text/plain\r\n\r\nthe pallet of tungstenite\r\n".getBytes("UTF8"));
		String r = send(ServerSessionHTTPTest.post("POST /WebInterface/function/ HTTP/1.1\r\nHost: x\r\nConnection: close\r\n", "command=login&username=admin&password=secret1").getBytes("UTF8"));
		String head = "POST /WebInterface/function/ HTTP/1.1\r\nHost: x\r\nConnection: close\r\nCookie: CrushAuth=" + r.replaceAll("(?s).*Set-Cookie: CrushAuth=([^;]*);.*", "$1") + "\r\n";
		String c2f = r.replaceAll("(?s).*<c2f>(.*)</c2f>.*", "$1");
		String[][] words = { { "zanzibarite", "letter.docx" }, { "marsupialite", "note.pdf" }, { "tungstenite", "mail.eml" } };
		for (String[] w : words) {
			String found = "";
			for (int x = 0; x < 300 && !(found.contains("\"name\":\"" + w[1] + "\"") && found.contains("\"db\":\"true\"") && found.split("\"name\"").length == 2); x++, Thread.sleep(200))
				found = send(ServerSessionHTTPTest.post(head, "command=search&path=/&keyword=" + w[0] + "&c2f=" + c2f).getBytes("UTF8"));
			assertTrue(found.contains("\"name\":\"" + w[1] + "\"") && found.split("\"name\"").length == 2, w[0] + ": " + found);
		}
		// the path the answers name the folder by finds the same
		String found = send(ServerSessionHTTPTest.post(head, "command=search&path=/home/&keyword=zanzibarite&c2f=" + c2f).getBytes("UTF8"));
		assertTrue(found.contains("\"name\":\"letter.docx\""), found);
		// two spaces between the words give no empty word that every name contains
		found = send(ServerSessionHTTPTest.post(head, "command=search&path=/&keyword=zanzibarite%20%20qqqq&c2f=" + c2f).getBytes("UTF8"));
		assertTrue(found.contains("\"name\":\"letter.docx\"") && found.split("\"name\"").length == 2, found);
	}
}
