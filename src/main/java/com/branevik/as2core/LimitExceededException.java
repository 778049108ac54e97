package com.branevik.as2core;

/**
 * A configured resource limit was reached; {@link #limitName()} names the setting.
 */
public class LimitExceededException extends As2Exception {
	private static final long serialVersionUID = 1L;

	private final String limitName;

	public LimitExceededException(String limitName, long limit) {
		super(Failure.UNEXPECTED_PROCESSING_ERROR, limitName + " exceeded: the limit is " + limit);
		this.limitName = limitName;
	}

	public String limitName() {
		return limitName;
	}
}
