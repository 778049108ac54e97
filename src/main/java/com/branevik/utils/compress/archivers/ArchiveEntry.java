package com.branevik.utils.compress.archivers;

/** An entry of an archive being read (zip, tar): its name, size, date and whether it is a folder. */
public interface ArchiveEntry extends org.apache.commons.compress.archivers.ArchiveEntry {
}
