package com.branevik.client.scan;

import java.util.Locale;
import java.util.Properties;

/**
 * What a scan request knows about the upload.
 */
public class ScanContext {

	/** The path of the upload */
	public String path = "";
	/** the session's user */
	public String user = "";
	public String client_ip = "";
	public String server_ip = "";
	/** FTP, SFTP, WEBDAV, ... */
	public String protocol = "";
	/** bytes the client declared, -1 when unknown */
	public long size_hint = -1;
	public boolean fresh = false;

	public ScanContext() {
	}

	public ScanContext(String path) {
		this.path = (path == null ? "" : path);
	}

	/** built from session properties when given, else from the path alone */
	public static ScanContext from(Object props, String path) {
		ScanContext c = new ScanContext(path);
		if (props instanceof Properties) {
			Properties p = (Properties) props;
			c.user = p.getProperty("user_name", "");
			c.client_ip = p.getProperty("user_ip", "");
			c.server_ip = p.getProperty("server_ip", "");
			c.protocol = p.getProperty("protocol", "");
			// A "path" property overrides the argument. Missing properties keep the defaults.
			c.path = p.getProperty("path", c.path);
			try {
				// A size that is not a number leaves size_hint at -1.
				c.size_hint = Long.parseLong(p.getProperty("size", "-1"));
			} catch (NumberFormatException e) {
			}
		}
		return c;
	}

	/** the path's extension, lowercase, "" when none */
	public String extension() {
		String name = path;
		int slash = name.lastIndexOf('/');
		if (slash >= 0) name = name.substring(slash + 1);
		int dot = name.lastIndexOf('.');
		// Only the last segment after '/' is used, and dot > 0 means ".profile" has no extension.
		// "a/b.tar.gz" gives "gz".
		return (dot > 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "");
	}
}
