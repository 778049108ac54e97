package com.branevik.content;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

public class ContentTextTest {

	static byte[] resource(String name) throws Exception {
		return ContentTextTest.class.getResourceAsStream("/content/" + name).readAllBytes();
	}

	static ContentText.Result read(byte[] b, String name) {
		return ContentText.read(b, name, ContentText.Limits.DEFAULT);
	}

	/** A word inside a .docx, a .pdf and an .eml (its HTML body and its attached .docx) is read out for search. */
	@Test
	public void officePdfAndMailText() throws Exception {
		assertTrue(read(resource("memo.docx"), "memo.docx").text().contains("zephyrine shipment"));
		assertTrue(read(resource("memo.pdf"), "memo.pdf").text().contains("zephyrine shipment"));

		String eml = "From: =?UTF-8?Q?J=C3=B6rg_Lind?= <jorg@example.com>\r\n"
				+ "To: \"Lee, Ann\" <ann@example.com>, bob@example.com (Bob)\r\n"
				+ "Subject: =?UTF-8?B?UmVwb3J0IGbDvHI=?= March\r\n"
				+ "MIME-Version: 1.0\r\n"
				+ "Content-Type: multipart/mixed; boundary=\"outer\"\r\n\r\n"
				+ "--outer\r\nContent-Type: multipart/alternative; boundary=\"alt\"\r\n\r\n"
				+ "--alt\r\nContent-Type: text/plain\r\n\r\nplain rendering\r\n"
				+ "--alt\r\nContent-Type: text/html; charset=utf-8\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n"
				+ "<html><head><style>p { color: red }</style></head><body><p>Caf=C3=A9 &amp; the wom=\r\nbat&#233;</p><script>hiddenscript()</script></body></html>\r\n"
				+ "--alt--\r\n"
				+ "--outer\r\nContent-Type: application/vnd.openxmlformats-officedocument.wordprocessingml.document; name=memo.docx\r\n"
				+ "Content-Disposition: attachment; filename=\"memo.docx\"\r\nContent-Transfer-Encoding: base64\r\n\r\n"
				+ Base64.getMimeEncoder().encodeToString(resource("memo.docx")) + "\r\n--outer--\r\n";
		ContentText.Result r = read(eml.getBytes("UTF8"), "mail.eml");
		assertEquals("email", r.kind(), r.problem());
		String t = r.text();
		assertTrue(t.startsWith("Report für March\nJörg Lind jorg@example.com \nLee, Ann ann@example.com Bob bob@example.com \n"), t);
		assertTrue(t.contains("Café & the wombaté"), t);
		assertTrue(t.contains("memo.docx\nQuarterly memo"), t);
		assertFalse(t.contains("plain rendering") || t.contains("hiddenscript") || t.contains("color"), t);

		// an HTML rendering with its pictures (multipart/related) wins over the plain one
		eml = "From: ann@example.com\r\nTo: bob@example.com\r\nSubject: Logo\r\nMIME-Version: 1.0\r\n"
				+ "Content-Type: multipart/alternative; boundary=\"alt\"\r\n\r\n"
				+ "--alt\r\nContent-Type: text/plain\r\n\r\nplain rendering\r\n"
				+ "--alt\r\nContent-Type: multipart/related; boundary=\"rel\"\r\n\r\n"
				+ "--rel\r\nContent-Type: text/html\r\n\r\n<html><body><p>html rendering</p></body></html>\r\n"
				+ "--rel\r\nContent-Type: image/gif\r\nContent-ID: <logo>\r\nContent-Transfer-Encoding: base64\r\n\r\nR0lGODlhAQABAAAAACw=\r\n--rel--\r\n--alt--\r\n";
		r = read(eml.getBytes("UTF8"), "logo.eml");
		assertTrue(r.text().contains("html rendering") && !r.text().contains("plain rendering"), r.text());
	}

	/** UTF-8 text whose last character was cut keeps the characters before it, and a lone CJK character finds the word it ends. */
	@Test
	public void cutUtf8TextAndCjkSearch() throws Exception {
		byte[] b = "Grüße vom Café€".getBytes("UTF8");
		assertTrue(read(java.util.Arrays.copyOf(b, b.length - 1), "note.txt").text().startsWith("Grüße vom Café"));
		assertTrue(Words.matchesAll(Words.of("東京", Words.MAX_WORDS), Words.query("京")));
	}

	/** Elapsed minutes are not wrapped at an hour, and each fractional-second placeholder shows its own digit. */
	@Test
	public void elapsedMinutesAndFractionalSeconds() {
		assertEquals("75:30", XlsxReader.number("0.0524305555555556", "[mm]:ss", false));
		assertEquals("00:00.34", XlsxReader.number("0.0000039351851852", "mm:ss.00", false));
	}

	/** Word 97 text through its piece table, Excel 97 cells by sheet and row. */
	@Test
	public void legacyWordAndExcel() throws Exception {
		ContentText.Result doc = read(resource("memo.doc"), "memo.doc");
		assertEquals("doc", doc.kind(), doc.problem());
		assertTrue(doc.text().contains("The zephyrine shipment arrives on Friday.\nalpha\tbeta"), doc.text());
		ContentText.Result xls = read(resource("sheet.xls"), "sheet.xls");
		assertEquals("xls", xls.kind(), xls.problem());
		assertEquals("sheet\nRegion\tAmount\nNorthwind\t42\nquokkaland\t7.5", xls.text());
	}

	/** A package part that declares entities is refused, so no outside file is read into the text. */
	@Test
	public void doctypeInOfficeXmlIsRefused() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry("word/document.xml"));
			z.write(("<?xml version=\"1.0\"?><!DOCTYPE d [<!ENTITY x SYSTEM \"file:///etc/hostname\">]>"
					+ "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body><w:p><w:r><w:t>&x;</w:t></w:r></w:p></w:body></w:document>").getBytes("UTF8"));
		}
		ContentText.Result r = read(b.toByteArray(), "x.docx");
		assertEquals("", r.text());
		assertNotNull(r.problem());
	}
}
