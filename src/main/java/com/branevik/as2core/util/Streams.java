package com.branevik.as2core.util;

import java.io.Closeable;
import java.io.IOException;

/** Stream helpers. */
public final class Streams {

	private Streams() {
	}

	/** Closes, ignoring a null and any failure to close. */
	public static void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException ignored) {
			// nothing more can be done with a stream that will not close
		}
	}
}
