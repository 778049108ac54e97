package com.branevik.drive;

import java.io.IOException;

/** The server cannot be reached: the drive goes offline and serves what it has cached. */
public class OfflineException extends IOException {
	public OfflineException(String message) {
		super(message);
	}

	public OfflineException(String message, Throwable cause) {
		super(message, cause);
	}
}
