package com.branevik.as2core.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A request body: its length (-1 when unknown, which makes the upload chunked) and a fresh stream per open.
 */
public interface BodySource {

	long length() throws IOException;

	InputStream open() throws IOException;

	static BodySource of(Path file) {
		return new BodySource() {
			public long length() throws IOException {
				return Files.size(file);
			}

			public InputStream open() throws IOException {
				return Files.newInputStream(file);
			}
		};
	}

	static BodySource of(byte[] data) {
		return new BodySource() {
			public long length() {
				return data.length;
			}

			public InputStream open() {
				return new ByteArrayInputStream(data);
			}
		};
	}
}
