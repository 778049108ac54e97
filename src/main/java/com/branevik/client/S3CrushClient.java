package com.branevik.client;

import java.util.Vector;

/** The S3 client under the name the tasks use for it (for the instance metadata, and their S3 logins). */
public class S3CrushClient extends S3Client {
	public S3CrushClient(String url, String header, Vector log) {
		super(url, header, log);
	}

	/** Deletes with the url's keys and no login first (the items a Find listed as deleted). */
	public boolean delete2(String path) throws Exception {
		VRL vrl = new VRL(url);
		access_key = vrl.getUsername();
		secret_key = vrl.getPassword();
		if (vrl.getHost().matches("s3[.-]([a-z0-9-]+)\\.amazonaws\\.com"))
			region = vrl.getHost().substring(3, vrl.getHost().indexOf(".amazonaws.com"));
		region = config.getProperty("s3_region", region);
		return delete(path);
	}
}
