package com.branevik.utils.compress.compressors.xz;

import java.io.IOException;
import java.io.InputStream;

/** Reads an xz stream; commons-compress and xz do the work. matches(sig, len) tells an xz header. */
public class XZCompressorInputStream extends org.apache.commons.compress.compressors.xz.XZCompressorInputStream {
	public XZCompressorInputStream(InputStream in) throws IOException {
		super(in);
	}
}
