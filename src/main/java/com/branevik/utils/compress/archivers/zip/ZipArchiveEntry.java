/*
 * A zip entry typed as this program's ArchiveEntry, built by commons-compress.
 */
package com.branevik.utils.compress.archivers.zip;

import com.branevik.utils.compress.archivers.ArchiveEntry;

import java.util.zip.ZipException;

/** A zip entry, handed on to commons-compress. */
public class ZipArchiveEntry extends org.apache.commons.compress.archivers.zip.ZipArchiveEntry implements ArchiveEntry {
	public ZipArchiveEntry(String name) {
		super(name);
	}

	/**
	 * ZipArchiveInputStream wraps each commons-compress entry it reads through this constructor.
	 */
	ZipArchiveEntry(org.apache.commons.compress.archivers.zip.ZipArchiveEntry entry) throws ZipException {
		super(entry);
	}
}
