package com.branevik.client;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.sun.management.HotSpotDiagnosticMXBean;

/**
 * A heap dump of this process, written to ./heap_dumps/ in its folder.
 */
public class HeapDumper {

	/** Dumps the live objects and returns the file's path. */
	public String dump() throws Exception {
		File dir = new File("./heap_dumps/");
		dir.mkdirs();
		// The pid keeps dumps of two processes in one second apart.
		File f = new File(dir, System.getProperty("crushmft.hostname", "localhost") + "_" + new SimpleDateFormat("MMddyyHHmmss").format(new Date()) + "_" + ProcessHandle.current().pid() + ".hprof");
		ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(f.getCanonicalPath(), true);
		return f.getCanonicalPath();
	}
}
