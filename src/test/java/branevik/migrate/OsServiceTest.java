/*
 * Drives OsService over a simulated machine: an init.d script naming the data folder and an empty
 * rc2.d start link, with the runner replaced by a recorder that answers exit code 0. find locates
 * the service by the folder written into the script and reads it as started at boot. The json/of
 * round trip shows the saved record alone carries what restore needs to give the boot start back.
 * The three static fields are saved first and put back in finally, so other tests run against the
 * real machine.
 */
package branevik.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class OsServiceTest {

	/** The old server's init script, found by its folder: stopped, set to start by hand, and from the switch's record given its boot start back and started; no command reaches the machine */
	@Test
	public void aServiceStartedAtBootIsSetToStartByHandAndGivenBack(@TempDir File dir) throws Exception {
		File data = new File(dir, "BraneVik"), init = new File(dir, "etc/init.d");
		data.mkdirs();
		init.mkdirs();
		new File(dir, "etc/rc2.d").mkdirs();
		File script = new File(init, "branevik");
		Files.write(script.toPath(), ("#!/bin/sh\nCRUSH_DIR=\"" + data.getPath() + "/\"\n").getBytes("UTF8"));
		// An empty S20 link in rc2.d is enough for start_before to read as auto.
		Files.write(new File(dir, "etc/rc2.d/S20branevik").toPath(), new byte[0]);
		Vector<String> ran = new Vector<>();
		OsService.Runner runner = OsService.runner;
		File[] units = OsService.unit_folders;
		File folder = OsService.init_folder;
		OsService.runner = cmd -> {
			ran.add(String.join(" ", cmd));
			OsService.Result r = new OsService.Result();
			r.code = 0;
			return r;
		};
		// With no unit folders the init script is the only kind of service find can see.
		OsService.unit_folders = new File[0];
		OsService.init_folder = init;
		try {
			OsService s = OsService.find(data, null, new String[0]);
			assertEquals("init", s.kind);
			assertEquals("auto", s.start_before);
			assertNull(s.stop());
			assertNull(s.setManual());
			OsService back = OsService.of(s.json());
			assertNull(back.restore());
			assertNull(back.start());
			// A second restore adds no command: the expected list holds a single enable.
			assertNull(back.restore());
			assertEquals(Arrays.asList("/bin/sh " + script.getPath() + " stop", "update-rc.d branevik disable", "update-rc.d branevik enable", "/bin/sh " + script.getPath() + " start"), ran);
		} finally {
			OsService.runner = runner;
			OsService.unit_folders = units;
			OsService.init_folder = folder;
		}
	}
}
