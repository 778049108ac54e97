package com.branevik.client.scan;

import com.branevik.client.ICAPProxyClient;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ScanSession over ICAP: bytes are handed to the ICAPProxyClient, whose
 * own output is discarded. When the service scanned a prefix only, the
 * ScanTicket is marked so.
 */
public class IcapSession implements ScanSession {

	final ICAPProxyClient c;
	ScanTicket ticket = null;

	public IcapSession(ICAPProxyClient c) {
		this.c = c;
		// The client's forwarded output is thrown away, and only its verdict is used.
		c.setRealOut(OutputStream.nullOutputStream());
	}

	public IcapSession ticket(ScanTicket t) {
		this.ticket = t;
		return this;
	}

	@Override
	public void write(byte[] b, int off, int len) throws ScanRejectedException {
		try {
			c.write(b, off, len);
		} catch (ScanRejectedException e) {
			throw e;
		} catch (IOException e) {
			throw new ScanRejectedException(ScanVerdict.error(c.getEngine(), e.toString()), e);
		}
	}

	@Override
	public ScanVerdict early() {
		return c.getVerdict();
	}

	@Override
	public ScanVerdict finish() {
		try {
			c.close();
			ScanVerdict v = c.getVerdict();
			// Checked after close, once the answer has been read.
			if (ticket != null && c.scannedPrefixOnly()) ticket.prefix_only = true;
			// A missing verdict becomes an error, so finish never returns null.
			return (v == null ? ScanVerdict.error(c.getEngine(), "no answer") : v);
		} catch (ScanRejectedException e) {
			return e.verdict;
		} catch (IOException e) {
			return ScanVerdict.error(c.getEngine(), e.toString());
		}
	}

	@Override
	public void abort() {
		c.abort();
	}
}
