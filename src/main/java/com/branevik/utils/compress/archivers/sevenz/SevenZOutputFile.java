package com.branevik.utils.compress.archivers.sevenz;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/** Writes a 7z file on the local disk; commons-compress (and xz for LZMA) does the work. */
public class SevenZOutputFile extends org.apache.commons.compress.archivers.sevenz.SevenZOutputFile {
	public SevenZOutputFile(File f) throws IOException {
		super(f);
	}

	public void setContentCompression(SevenZMethod method) {
		super.setContentCompression(org.apache.commons.compress.archivers.sevenz.SevenZMethod.valueOf(method.name()));
	}

	/** An entry named entryName with the folder flag and date of a local file. */
	@Override
	public SevenZArchiveEntry createArchiveEntry(File f, String entryName) {
		SevenZArchiveEntry entry = new SevenZArchiveEntry();
		entry.setDirectory(f.isDirectory());
		entry.setName(entryName);
		entry.setLastModifiedDate(new Date(f.lastModified()));
		return entry;
	}
}
