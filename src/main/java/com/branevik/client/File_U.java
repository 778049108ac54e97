package com.branevik.client;

import java.io.File;
import java.io.IOException;

/**
 * A file whose path came from a user or a job. Given a root, the path must stay inside it: a path
 * that leads out of the root, through ".." or a link, is refused with a SecurityException.
 */
public class File_U extends File {
	public File_U(String path) {
		super(path);
	}

	public File_U(String path, String root) {
		super(path);
		if (root != null && !root.equals(""))
			checkRoot(this, root);
	}

	static void checkRoot(File f, String root) {
		try {
			String r = new File(root).getCanonicalPath();
			String p = f.getCanonicalPath();
			if (!p.equals(r) && !p.startsWith(r.endsWith(File.separator) ? r : r + File.separator))
				throw new SecurityException("Access Denied: " + f.getPath() + " is outside " + root);
		} catch (IOException e) {
			throw new SecurityException("Access Denied: " + f.getPath() + " (" + e.getMessage() + ")");
		}
	}

	public File[] listFiles2() throws IOException {
		return File_S.listFiles2(this);
	}
}
