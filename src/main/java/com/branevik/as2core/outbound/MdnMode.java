package com.branevik.as2core.outbound;

/** How a sender asks for its receipt: none, in the HTTP response, or posted back later to a URL. */
public enum MdnMode {
	NONE, SYNC, ASYNC
}
