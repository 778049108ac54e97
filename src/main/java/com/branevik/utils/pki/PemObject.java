package com.branevik.utils.pki;

import java.util.LinkedHashMap;
import java.util.Map;

/** One PEM block: its type (the word after BEGIN), its headers and its decoded content. */
public class PemObject {
	private final String type;
	private final Map<String, String> headers;
	private final byte[] content;

	public PemObject(String type, Map<String, String> headers, byte[] content) {
		this.type = type;
		this.headers = headers == null ? new LinkedHashMap<String, String>() : headers;
		this.content = content;
	}

	public String getType() {
		return type;
	}

	/** The headers in their order (Proc-Type, DEK-Info, ...); empty when there are none. */
	public Map<String, String> getHeaders() {
		return headers;
	}

	public byte[] getContent() {
		return content;
	}

	/** A key encrypted the OpenSSL way: Proc-Type 4,ENCRYPTED in its headers. */
	public boolean isEncrypted() {
		String p = headers.get("Proc-Type");
		return p != null && p.toUpperCase().indexOf("ENCRYPTED") >= 0;
	}
}
