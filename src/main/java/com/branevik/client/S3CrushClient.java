package com.branevik.client;

import java.util.Vector;

/** The S3 client under the name the tasks use for it (for the instance metadata, and their S3 logins). */
public class S3CrushClient extends S3Client {
	public S3CrushClient(String url, String header, Vector log) {
		super(url, header, log);
	}
}
