package com.branevik.client.scan;

/**
 * One running scan: the uploaded bytes are written in, and finish
 * returns the verdict.
 */
public interface ScanSession {

	/** Forward plaintext bytes; throws when the scan rejects */
	void write(byte[] b, int off, int len) throws ScanRejectedException;

	/**
	 * The verdict when the engine has given one before the upload is done.
	 * Null means not decided yet.
	 */
	ScanVerdict early();

	/** Close the scan, read the verdict, return it. */
	ScanVerdict finish();

	/** cleanup only, never a verdict */
	void abort();
}
