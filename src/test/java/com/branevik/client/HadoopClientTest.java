package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import net.webhdfsstub.WebHdfsStub;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HadoopClient against the WebHDFS stand-in (stubs/) on 127.0.0.1. */
public class HadoopClientTest {
	@TempDir
	Path tmp;
	WebHdfsStub hdfs;

	@BeforeEach
	void start() throws Exception {
		Files.createDirectories(tmp.resolve("hdfs"));
		hdfs = new WebHdfsStub(tmp.resolve("hdfs").toFile(), 0);
	}

	@AfterEach
	void stop() {
		hdfs.stop();
	}

	@Test
	public void copiesATreeToHdfsAndBack() throws Exception {
		CopyRoundTrip.run("hadoop://alice@127.0.0.1:" + hdfs.port() + "/up/", tmp);
		assertTrue(tmp.resolve("hdfs/up/sub/b.bin").toFile().isFile());
	}

	/** Ranges read through the data node's redirect, renames, and the name node's refusals said in the errors. */
	@Test
	public void rangesRenamesAndRefusals() throws Exception {
		String url = "hadoop://127.0.0.1:" + hdfs.port() + "/";
		Exception refused = assertThrows(Exception.class, () -> Common.getClient(url, "t", null).login("", "", ""));
		assertTrue(refused.getMessage().contains("SecurityException: Anonymous requests are disallowed"), refused.getMessage());
		GenericClient c = Common.getClient(url, "test", new Vector());
		c.login("alice", "", "");
		OutputStream out = c.upload("/a b.txt", 0, true, true);
		out.write("hello world".getBytes());
		out.close();
		assertEquals("world", new String(c.download("/a b.txt", 6, -1, true).readAllBytes()));
		assertEquals("hello", new String(c.download("/a b.txt", 0, 5, true).readAllBytes()));
		assertEquals("alice", c.stat("/a b.txt").getProperty("owner"));
		assertNull(c.stat("/none.txt"));
		assertTrue(c.makedirs("/d/e/"));
		assertTrue(c.rename("/a b.txt", "/d/e/c.txt", false));
		assertEquals("11", c.stat("/d/e/c.txt").getProperty("size"));
		assertTrue(c.delete("/d/"));
		assertNull(c.stat("/d/"));
		assertThrows(java.io.FileNotFoundException.class, () -> c.download("/none.txt", 0, -1, true));
		c.logout();
	}
}
