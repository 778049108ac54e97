package com.branevik.as2core.server;

import com.branevik.as2core.http.HttpHeaders;

import java.io.IOException;

/** Takes the receipts (MDNs) that partners post back for the messages we sent them. */
public interface ReceiptHandler {

	/** Files one receipt and returns the HTTP status to answer with. */
	int receipt(HttpHeaders headers, byte[] body, String remoteAddress) throws IOException;
}
