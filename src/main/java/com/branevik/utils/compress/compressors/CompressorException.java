package com.branevik.utils.compress.compressors;

/** A compressed stream that could not be opened; the cause says why. */
public class CompressorException extends org.apache.commons.compress.compressors.CompressorException {
	public CompressorException(String message, Throwable cause) {
		super(message, cause);
	}
}
