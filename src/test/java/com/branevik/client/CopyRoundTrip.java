package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

/** A small tree copied from a local folder to a protocol client's url and back, through Common.getClient. */
class CopyRoundTrip {
	static void run(String remote, Path tmp) throws Exception {
		run(remote, tmp, true);
	}

	/** times: the peer keeps the modified times it is given. */
	static void run(String remote, Path tmp, boolean times) throws Exception {
		File src = tmp.resolve("src").toFile();
		new File(src, "sub").mkdirs();
		Files.write(new File(src, "a.txt").toPath(), "first file".getBytes(StandardCharsets.UTF_8));
		byte[] big = new byte[300000];
		for (int x = 0; x < big.length; x++)
			big[x] = (byte) (x * 31 + x / 7);
		Files.write(new File(src, "sub/b.bin").toPath(), big);
		new File(src, "sub/b.bin").setLastModified(1500000000000L);
		File back = tmp.resolve("back").toFile();
		VRL r = new VRL(remote);
		GenericClient local = Common.getClient("file:///", "test", new Vector());
		GenericClient c = Common.getClient(Common.getBaseUrl(remote), "test", new Vector());
		c.login(r.getUsername(), r.getPassword(), "");
		try {
			FileCopyTest.copyTree(local, path(src), c, r.getPath());
			FileCopyTest.copyTree(c, r.getPath(), local, path(back));
		} finally {
			c.logout();
		}
		assertEquals("first file", new String(Files.readAllBytes(new File(back, "a.txt").toPath()), StandardCharsets.UTF_8));
		assertArrayEquals(big, Files.readAllBytes(new File(back, "sub/b.bin").toPath()));
		if (times)
			assertEquals(1500000000000L / 60000, new File(back, "sub/b.bin").lastModified() / 60000);
		assertEquals(2, back.list().length);
		// the job engine's Copy task puts a local file to the same place
		java.util.Properties info = tasks.JobRuns.run(tmp.resolve("job"), "copy", new Vector(java.util.List.of(tasks.JobRuns.item(new File(src, "a.txt")))),
				tasks.JobRuns.task("1", "Copy", null, "destPath", remote + "job_{name}", "threads", "1"));
		assertEquals("completed", tasks.JobRuns.tracker(info).getProperty("status"), tasks.JobRuns.log(info));
		c = Common.getClient(Common.getBaseUrl(remote), "test", new Vector());
		c.login(r.getUsername(), r.getPassword(), "");
		try {
			assertEquals("first file", new String(c.download(r.getPath() + "job_a.txt", 0, -1, true).readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			c.logout();
		}
	}

	static String path(File f) {
		return "/" + f.getAbsolutePath().replace('\\', '/').replaceAll("^/+", "") + "/";
	}
}
