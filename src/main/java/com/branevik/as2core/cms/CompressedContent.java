package com.branevik.as2core.cms;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;

import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.cms.CMSCompressedDataParser;
import org.bouncycastle.cms.CMSCompressedDataStreamGenerator;
import org.bouncycastle.cms.jcajce.ZlibCompressor;
import org.bouncycastle.cms.jcajce.ZlibExpanderProvider;

/**
 * CMS CompressedData with zlib (RFC 3274; application/pkcs7-mime; smime-type=compressed-data).
 */
public final class CompressedContent {

	private CompressedContent() {
	}

	/** A stream whose bytes are written compressed to `out`; closing it ends the structure. */
	public static OutputStream compress(OutputStream out) throws As2Exception {
		try {
			return new CMSCompressedDataStreamGenerator().open(out, new ZlibCompressor());
		} catch (Exception e) {
			throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR, "the content cannot be compressed", e);
		}
	}

	/** Copies the expanded content of `in` to `out`; more than `limit` bytes fail as a bomb. */
	public static void decompress(InputStream in, long limit, OutputStream out) throws As2Exception {
		try (InputStream c = new CMSCompressedDataParser(in).getContent(new ZlibExpanderProvider(limit)).getContentStream()) {
			c.transferTo(out);
		} catch (Exception e) {
			throw new As2Exception(Failure.DECOMPRESSION_FAILED, "the content does not decompress within " + limit + " bytes", e);
		}
	}
}
