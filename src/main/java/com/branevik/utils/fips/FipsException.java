package com.branevik.utils.fips;

/**
 * A refusal of FIPS mode, or a module that can not start. Unchecked, so it passes through any call site; the message is the text a
 * user is shown, and id() names the catalog row it refuses under (null when it is no row's).
 */
public class FipsException extends RuntimeException {

	final String id;

	public FipsException(String msg) {
		this(null, msg);
	}

	public FipsException(String id, String msg) {
		super(msg);
		this.id = id;
	}

	public FipsException(String msg, Throwable cause) {
		super(msg, cause);
		this.id = null;
	}

	/** The catalog row, or null. */
	public String id() {
		return id;
	}
}
