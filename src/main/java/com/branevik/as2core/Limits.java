package com.branevik.as2core;

/**
 * Ceilings for reading MIME structures.
 *
 * @param maxMultipartParts the most parts one multipart body may carry
 * @param maxHeaderBytes    the most bytes of one part's header section
 */
public record Limits(int maxMultipartParts, int maxHeaderBytes) {

	private static final Limits DEFAULTS = new Limits(100, 64 * 1024);

	public Limits {
		if (maxMultipartParts <= 0) throw new IllegalArgumentException("maxMultipartParts must be positive: " + maxMultipartParts);
		if (maxHeaderBytes <= 0) throw new IllegalArgumentException("maxHeaderBytes must be positive: " + maxHeaderBytes);
	}

	public static Limits defaults() {
		return DEFAULTS;
	}

	public Limits withMaxMultipartParts(int v) {
		return new Limits(v, maxHeaderBytes);
	}
}
