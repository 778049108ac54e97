package com.branevik.utils.compress.archivers.tar;

import java.io.OutputStream;

/** Writes a tar to a stream; commons-compress does the work. */
public class TarArchiveOutputStream extends org.apache.commons.compress.archivers.tar.TarArchiveOutputStream {
	public TarArchiveOutputStream(OutputStream out) {
		super(out);
	}
}
