package com.branevik.utils.compress.archivers.zip;

import java.io.OutputStream;

/** Writes a zip to a stream; commons-compress does the work. */
public class ZipArchiveOutputStream extends org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream {
	public ZipArchiveOutputStream(OutputStream out) {
		super(out);
	}

	public void setUseZip64(Zip64Mode mode) {
		super.setUseZip64(org.apache.commons.compress.archivers.zip.Zip64Mode.valueOf(mode.name()));
	}
}
