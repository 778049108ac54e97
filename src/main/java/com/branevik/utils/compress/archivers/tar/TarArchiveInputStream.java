package com.branevik.utils.compress.archivers.tar;

import java.io.IOException;
import java.io.InputStream;

/** Reads a tar as a stream, entry by entry; commons-compress does the work. */
public class TarArchiveInputStream extends org.apache.commons.compress.archivers.tar.TarArchiveInputStream {
	public TarArchiveInputStream(InputStream in) {
		super(in);
	}

	/** The next entry (its name, kind, size and date), or null at the end; its data is read from this stream. */
	@Override
	public TarArchiveEntry getNextTarEntry() throws IOException {
		org.apache.commons.compress.archivers.tar.TarArchiveEntry e = super.getNextEntry();
		if (e == null)
			return null;
		TarArchiveEntry entry = new TarArchiveEntry(e.getName(), e.getLinkFlag());
		entry.setSize(e.getSize());
		entry.setModTime(e.getModTime());
		entry.setMode(e.getMode());
		return entry;
	}
}
