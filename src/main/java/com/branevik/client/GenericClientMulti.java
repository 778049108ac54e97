package com.branevik.client;

import java.util.Vector;

/**
 * A client that spreads its transfers over several connections of its own, so a task does not
 * keep it for the next item.
 */
public abstract class GenericClientMulti extends GenericClient {
	public GenericClientMulti(String header, Vector log) {
		super(header, log);
	}
}
