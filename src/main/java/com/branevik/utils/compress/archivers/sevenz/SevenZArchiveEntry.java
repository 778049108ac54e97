package com.branevik.utils.compress.archivers.sevenz;

/** A 7z entry, handed on to commons-compress. */
public class SevenZArchiveEntry extends org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry {
}
