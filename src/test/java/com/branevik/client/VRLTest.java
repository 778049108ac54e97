package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class VRLTest {
	@Test
	public void localUrlsNameTheSamePathWhateverTheSlashes() {
		assertEquals("/tmp/a b", new VRL("file://tmp/a b").getPath());
		assertEquals("/tmp/a b", new VRL("file:/tmp/a b").getPath());
		assertEquals("/tmp/a b", new VRL("FILE:///tmp/a b").getPath());
		assertEquals("//server/share/x", new VRL("file:////server/share/x").getPath());
		assertEquals("C:/keys/a.jks", new VRL("file://C:/keys/a.jks").getPath());
		assertEquals("./keys/a.jks", new VRL("./keys/a.jks").getPath());
		assertEquals("file:///", Common.getBaseUrl("file://tmp/a/b.txt"));
		assertEquals("file://tmp/x", VRL.twoSlashes("file:///tmp/x"));
		assertEquals("file:////srv/x", VRL.twoSlashes("file://////srv/x"));
	}

	@Test
	public void userPasswordHostAndPathAreReadApart() {
		VRL v = new VRL("ftp://us%40er:p%3Aa%2Fss@host.example:2121/dir/f.txt?timeout=5&x=a%20b");
		assertEquals("us@er", v.getUsername());
		assertEquals("p:a/ss", v.getPassword());
		assertEquals("host.example", v.getHost());
		assertEquals(2121, v.getPort());
		assertEquals("/dir/f.txt", v.getPath());
		assertEquals("f.txt", v.getName());
		assertEquals("5", v.getConfig().getProperty("timeout"));
		assertEquals("a b", v.getConfig().getProperty("x"));
		assertFalse(v.safe().contains("p%3Aa"));
		assertEquals("ftp://us%40er:p%3Aa%2Fss@host.example:2121/", Common.getBaseUrl(v.toString()));
		assertEquals("ftp://host.example:2121/", Common.getBaseUrl(v.toString(), false));

		// a raw '@' in the password, an '@' in the path, and an older DES password holding '/'
		VRL raw = new VRL("ftp://u:p@ss@h/x");
		assertEquals("p@ss", raw.getPassword());
		assertEquals("h", raw.getHost());
		VRL at = new VRL("sftp://h/a@b/c");
		assertEquals("h", at.getHost());
		assertEquals("/a@b/c", at.getPath());
		assertEquals("", at.getUsername());
		assertEquals(22, at.getPort());
		VRL des = new VRL("sftp://bob:DES:ab/cd+ef==@h2/p");
		assertEquals("bob", des.getUsername());
		assertEquals("h2", des.getHost());
		assertEquals("/p", des.getPath());
		VRL v6 = new VRL("sftp://[::1]:2222/x");
		assertEquals("::1", v6.getHost());
		assertEquals(2222, v6.getPort());
		assertEquals("sftp://[::1]:2222/", Common.getBaseUrl(v6.toString()));
	}

	@Test
	public void encodingKeepsCredentialsWhole() throws Exception {
		String s = "a:b@c/d%e f?#";
		assertEquals(s, VRL.vrlDecode(VRL.vrlEncode(s)));
		assertEquals("100%", VRL.vrlDecode("100%"));
		assertEquals("ftp://u:p%40ss%25@host/x", VRL.vrlEncodeRepair("ftp://u:p@ss%@host/x"));
		assertEquals("ftp://u:p%41@host/x", VRL.vrlEncodeRepair("ftp://u:p%41@host/x"));
		assertEquals("not {a} url @ all", VRL.vrlEncodeRepair("not {a} url @ all"));
		// a password stored DES:<encrypted> is read in the clear
		VRL v = new VRL("ftp://u:" + VRL.vrlEncode("DES:" + Common.encryptDecrypt("s3cret/@", true)) + "@h/");
		assertEquals("s3cret/@", v.getPassword());
	}

	@Test
	public void aDesPasswordWithATildeOrUnderscoreIsReadInTheClear() throws Exception {
		String enc = Common.encryptDecrypt("s3cret", true);
		assertEquals("s3cret", new VRL("sftp://u:DES~" + enc + "@h/").getPassword());
		assertEquals("s3cret", new VRL("sftp://u:DES_" + enc + "@h/").getPassword());
	}

	@TempDir
	Path tmp;

	@Test
	public void aConnectionProfileGivesItsUrlAndSettings() throws Exception {
		String users = tmp.toFile().getAbsolutePath() + "/";
		new File(users + "ConnectionProfiles/prof/VFS").mkdirs();
		Properties item = new Properties();
		item.put("url", Common.encryptDecrypt("ftp://pu:pp@ph:21/base/", true));
		item.put("encrypted", "true");
		item.put("timeout", "7");
		Vector v = new Vector();
		v.addElement(item);
		assertEquals("", Common.writeXMLObject(users + "ConnectionProfiles/prof/VFS/server", v, "VFS"));
		String old = System.getProperty("crushmft.users");
		System.setProperty("crushmft.users", users);
		try {
			VRL p = new VRL("{connect_start}prof{connect_end}sub/f.txt");
			assertEquals("ftp://pu:pp@ph:21/base/sub/f.txt", p.toString());
			assertEquals("/base/sub/f.txt", p.getPath());
			assertEquals("pp", p.getPassword());
			assertEquals("7", p.getConfig().getProperty("timeout"));
			assertEquals("{connect_start}prof{connect_end}sub/f.txt", p.getOriginalUrl());
			assertEquals(0, VRL.loadConnectionProfile("missing", false).size());
		} finally {
			if (old == null)
				System.clearProperty("crushmft.users");
			else
				System.setProperty("crushmft.users", old);
		}
	}
}
