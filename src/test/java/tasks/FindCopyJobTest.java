package tasks;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sshtools.common.files.direct.NioFileFactory;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.server.InMemoryPasswordAuthenticator;
import com.sshtools.server.SshServer;

public class FindCopyJobTest {

	/** A job of a Find of a folder's files and a Copy of them to another folder. */
	@Test
	public void findAndCopyBetweenFolders(@TempDir Path home) throws Exception {
		Path in = Files.createDirectories(home.resolve("in"));
		Path out = Files.createDirectories(home.resolve("out"));
		Files.write(in.resolve("one.txt"), "one".getBytes());
		Files.write(in.resolve("two.txt"), "two two".getBytes());
		Properties info = JobRuns.run(home, "findcopy", new Vector(),
				JobRuns.task("1", "Find", "2", "findUrl", "file://" + in.toAbsolutePath() + "/", "findFilter", "*", "depth", "1"),
				JobRuns.task("2", "Copy", null, "destPath", "file://" + out.toAbsolutePath() + "/{name}", "threads", "1"));
		assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
		assertTrue(Files.exists(out.resolve("one.txt")), JobRuns.log(info));
		assertEquals("one", new String(Files.readAllBytes(out.resolve("one.txt"))));
		assertEquals("two two", new String(Files.readAllBytes(out.resolve("two.txt"))));
		assertTrue(Files.exists(in.resolve("one.txt")));
	}

	/** A Find on an SFTP server with its user and password in the find url, and a Copy of the found files, which signs in as that user. */
	@Test
	public void findAndCopyFromAnSftpServer(@TempDir Path home) throws Exception {
		System.setProperty("crushmft.config", home + "/");
		Path in = Files.createDirectories(home.resolve("sftproot/in"));
		Path out = Files.createDirectories(home.resolve("out"));
		Files.write(in.resolve("one.txt"), "one".getBytes());
		SshServer server = new SshServer("127.0.0.1", 0);
		server.addHostKey(SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519));
		server.addAuthenticator(new InMemoryPasswordAuthenticator().addUser("sftpuser", "secret".toCharArray()));
		server.setFileFactory(con -> NioFileFactory.NioFileFactoryBuilder.create().withHome(home.resolve("sftproot").toFile()).withoutSandbox().build());
		server.start();
		try {
			Properties info = JobRuns.run(home, "sftpcopy", new Vector(),
					JobRuns.task("1", "Find", "2", "findUrl", "sftp://sftpuser:secret@127.0.0.1:" + server.getPort() + in.toAbsolutePath() + "/", "findFilter", "*", "depth", "1"),
					JobRuns.task("2", "Copy", null, "destPath", "file://" + out.toAbsolutePath() + "/{name}", "threads", "1"));
			assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
			assertEquals("one", new String(Files.readAllBytes(out.resolve("one.txt"))), JobRuns.log(info));
		} finally {
			server.close();
			System.clearProperty("crushmft.config");
		}
	}

	/** A Copy that waits for its file to stop changing gives up once the wait passes its timeout, and copies nothing. */
	@Test
	public void copyOfAFileStillGrowingTimesOut(@TempDir Path home) throws Exception {
		Path out = Files.createDirectories(home.resolve("out"));
		final Path f = Files.write(home.resolve("grow.txt"), "a".getBytes());
		Thread writer = new Thread(() -> {
			try {
				for (int x = 0; x < 40; x++) {
					Files.write(f, "a".getBytes(), java.nio.file.StandardOpenOption.APPEND);
					Thread.sleep(100);
				}
			} catch (Exception e) {
			}
		});
		writer.start();
		Vector items = new Vector();
		items.addElement(JobRuns.item(f.toFile()));
		Properties info = JobRuns.run(home, "copygrowing", items,
				JobRuns.task("1", "Copy", null, "destPath", "file://" + out.toAbsolutePath() + "/{name}", "threads", "1", "changed", "1", "changedTimeout", "1"));
		writer.join();
		assertNotEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
		assertFalse(Files.exists(out.resolve("grow.txt")), JobRuns.log(info));
	}
}
