package com.branevik.utils.compress.archivers.zip;

import java.io.IOException;
import java.io.InputStream;

/** Reads a zip as a stream, entry by entry; commons-compress does the work. */
public class ZipArchiveInputStream extends org.apache.commons.compress.archivers.zip.ZipArchiveInputStream {
	public ZipArchiveInputStream(InputStream in, String encoding, boolean useUnicodeExtraFields, boolean allowStoredEntriesWithDataDescriptor) {
		super(in, encoding, useUnicodeExtraFields, allowStoredEntriesWithDataDescriptor);
	}

	/** The next entry, or null at the end; its data is read from this stream. */
	@Override
	public ZipArchiveEntry getNextEntry() throws IOException {
		org.apache.commons.compress.archivers.zip.ZipArchiveEntry e = super.getNextZipEntry();
		return e == null ? null : new ZipArchiveEntry(e);
	}
}
