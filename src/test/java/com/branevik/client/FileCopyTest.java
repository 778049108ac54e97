package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A small tree copied from one file:// url to another through Common.getClient and GenericClient. */
public class FileCopyTest {
	@TempDir
	Path tmp;

	static void copyTree(GenericClient src, String from, GenericClient dest, String to) throws Exception {
		dest.makedir(to);
		Vector list = src.list(from, new Vector());
		for (int x = 0; x < list.size(); x++) {
			Properties p = (Properties) list.elementAt(x);
			String name = p.getProperty("name");
			if (p.getProperty("type").equals("DIR")) {
				copyTree(src, from + name + "/", dest, to + name + "/");
				continue;
			}
			InputStream in = src.download(from + name, 0, -1, true);
			OutputStream out = dest.upload(to + name, 0, true, true);
			Common.copyStreams(in, out, true, true);
			dest.mdtm(to + name, Long.parseLong(p.getProperty("modified")));
		}
	}

	@Test
	public void copiesATreeBetweenFileUrls() throws Exception {
		File src = tmp.resolve("src").toFile();
		new File(src, "sub/deeper").mkdirs();
		Files.write(new File(src, "a.txt").toPath(), "first file".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(src, "sub/b.bin").toPath(), new byte[] { 0, 1, 2, (byte) 255 });
		Files.write(new File(src, "sub/deeper/c.txt").toPath(), new byte[0]);
		new File(src, "sub/deeper/c.txt").setLastModified(1500000000000L);

		VRL from = new VRL("file:/" + src.getAbsolutePath().replace('\\', '/') + "/");
		VRL to = new VRL("file:/" + tmp.resolve("dest").toFile().getAbsolutePath().replace('\\', '/') + "/");
		GenericClient c1 = Common.getClient(Common.getBaseUrl(from.toString()), "test", new Vector());
		GenericClient c2 = Common.getClient(Common.getBaseUrl(to.toString()), "test", new Vector());
		c1.login(from.getUsername(), from.getPassword(), "");
		c2.login(to.getUsername(), to.getPassword(), "");
		copyTree(c1, from.getPath(), c2, to.getPath());
		c1.logout();
		c2.logout();

		File dest = tmp.resolve("dest").toFile();
		assertEquals("first file", new String(Files.readAllBytes(new File(dest, "a.txt").toPath()), StandardCharsets.UTF_8));
		assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255 }, Files.readAllBytes(new File(dest, "sub/b.bin").toPath()));
		assertEquals(0, new File(dest, "sub/deeper/c.txt").length());
		assertEquals(1500000000000L, new File(dest, "sub/deeper/c.txt").lastModified());
		assertEquals(2, dest.list().length);
	}
}
