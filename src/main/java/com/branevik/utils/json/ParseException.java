package com.branevik.utils.json;

/**
 * Thrown by JSONValue.parseWithException and parseStrict for text that is not JSON.
 */
public class ParseException extends Exception {

	public ParseException(int position, String message) {
		super(message + " at position " + position);
	}
}
