package com.branevik.xml;

/**
 * The running totals of one XML document being read, so the limits in parseElement apply to the
 * whole document and not to each element alone.
 */
public class XmlReadContext {
	public long currentBase64Bytes = 0;
	public long currentTextBytes = 0;
	public long globalNodeCount = 0;
}
