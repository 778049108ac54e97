package com.branevik.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

/**
 * A file the server itself names: its prefs, jobs, logs and key stores.
 */
public class File_S extends File {
	public File_S(String path) {
		super(path);
	}

	public File_S(File f) {
		super(f.getPath());
	}

	/** The folder above, a File_S too. */
	public File_S getParentFile() {
		String p = getParent();
		return p == null ? null : new File_S(p);
	}

	/** The files of the folder as File_S, which callers take them as; null when it cannot be read. */
	public File_S[] listFiles() {
		String[] names = list();
		if (names == null)
			return null;
		File_S[] out = new File_S[names.length];
		for (int x = 0; x < names.length; x++)
			out[x] = new File_S(new File(this, names[x]));
		return out;
	}

	/**
	 * Like listFiles, but a folder that cannot be read throws the reason (NoSuchFileException,
	 * NotDirectoryException, AccessDeniedException ...) instead of returning null.
	 */
	public File[] listFiles2() throws IOException {
		return listFiles2(this);
	}

	static File[] listFiles2(File dir) throws IOException {
		Vector found = new Vector();
		DirectoryStream<Path> ds = Files.newDirectoryStream(dir.toPath());
		try {
			for (Path p : ds)
				found.addElement(p.toFile());
		} finally {
			ds.close();
		}
		return (File[]) found.toArray(new File[found.size()]);
	}
}
