package com.branevik.utils.compress.archivers.sevenz;

import java.util.Date;

/** A 7z entry, handed on to commons-compress. */
public class SevenZArchiveEntry extends org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry {
	/** The entry's date, in milliseconds. */
	public void setLastModifiedTime(long millis) {
		setLastModifiedDate(new Date(millis));
	}
}
