package com.branevik.client;

import java.io.File;

/**
 * A file handed between the server and its jobs: a folder listing entry, a mail attachment, an XML
 * file being written.
 */
public class File_B extends File {
	public File_B(String path) {
		super(path);
	}

	public File_B(File f) {
		super(f.getPath());
	}
}
