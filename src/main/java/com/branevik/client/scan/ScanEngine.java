package com.branevik.client.scan;

import java.io.IOException;
import java.util.Properties;

/**
 * One upstream scanner (clamd, an ICAP server, ...). A session is opened
 * per upload.
 */
public interface ScanEngine {

	String name();

	String type();

	/** opens a scan session for one upload */
	ScanSession open(ScanContext ctx) throws IOException;

	/** whether the engine is usable */
	boolean isUp();

	/** marks the engine as down for the given reason */
	void markDown(String reason);

	/** the engine's settings as properties */
	Properties describe();

	/** what this engine's answers are built against */
	String signatureTag();

	/** point-in-time health detail */
	Properties status();

	void close();
}
