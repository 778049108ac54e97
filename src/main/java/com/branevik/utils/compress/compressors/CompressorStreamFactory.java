package com.branevik.utils.compress.compressors;

import com.branevik.utils.compress.compressors.lzma.LzmaMemory;

import org.apache.commons.compress.compressors.CompressorInputStream;

import java.io.InputStream;

/**
 * Opens compressed streams by name (gz, bzip2, xz, lzma, pack200, z) and detects the name from a
 * stream's first bytes; commons-compress and xz do the work. LZMA and XZ decoding keep within the
 * memory limit given in KiB.
 */
public class CompressorStreamFactory extends org.apache.commons.compress.compressors.CompressorStreamFactory {
	public CompressorStreamFactory() {
		super();
	}

	public CompressorStreamFactory(boolean decompressUntilEof, int memoryLimitKb) {
		super(decompressUntilEof, memoryLimitKb);
	}

	/** A decoding stream; a memory limit reached, now or while reading, is a LzmaMemory.MemoryLimitException. */
	@Override
	public CompressorInputStream createCompressorInputStream(String name, InputStream in) throws CompressorException {
		try {
			return LzmaMemory.limited(super.createCompressorInputStream(name, in));
		} catch (org.apache.commons.compress.compressors.CompressorException e) {
			throw new CompressorException(e.getMessage(), LzmaMemory.limit(e.getCause()));
		}
	}
}
