package com.branevik.utils.compress.archivers.sevenz;

/** How the content of a 7z being written is compressed. */
public enum SevenZMethod {
	COPY, LZMA, LZMA2, DEFLATE, DEFLATE64, BZIP2
}
