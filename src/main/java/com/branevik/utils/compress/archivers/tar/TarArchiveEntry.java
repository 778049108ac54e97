/*
 * A tar entry typed as this program's ArchiveEntry, built by commons-compress.
 */
package com.branevik.utils.compress.archivers.tar;

import com.branevik.utils.compress.archivers.ArchiveEntry;

/** A tar entry, handed on to commons-compress. */
public class TarArchiveEntry extends org.apache.commons.compress.archivers.tar.TarArchiveEntry implements ArchiveEntry {
	public TarArchiveEntry(String name) {
		super(name);
	}

	/**
	 * Used by TarArchiveInputStream to keep each read entry's link flag.
	 */
	TarArchiveEntry(String name, byte linkFlag) {
		super(name, linkFlag);
	}
}
