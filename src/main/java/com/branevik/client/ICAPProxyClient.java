package com.branevik.client;

import com.branevik.client.scan.IcapEngine;
import com.branevik.client.scan.ScanContext;
import com.branevik.client.scan.ScanRejectedException;
import com.branevik.client.scan.ScanSession;
import com.branevik.client.scan.ScanVerdict;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * An upload passed through an ICAP scan on its way: each byte goes to the ICAP service and on to
 * the real output. Close ends the scan; a verdict other than clean is thrown as a
 * ScanRejectedException. The service is set by the client's icap_ settings (icap_url, or
 * icap_host, icap_port and icap_service, and the engine's other settings under icap_); engines are
 * kept per setting so that their connections are reused.
 */
public class ICAPProxyClient extends OutputStream {
	static final Properties engines = new Properties();
	final IcapEngine engine;
	final ScanSession session;
	OutputStream real_out = null;
	ScanVerdict verdict = null;
	boolean prefix_only = false;
	boolean closed = false;

	ICAPProxyClient(IcapEngine engine, ScanSession session, OutputStream real_out) {
		this.engine = engine;
		this.session = session;
		this.real_out = real_out;
	}

	/** A scan of an upload to path with the client's ICAP settings, or null when it has none. */
	public static ICAPProxyClient fromConfig(GenericClient c, String path, OutputStream real_out) throws IOException {
		Properties cfg = new Properties();
		for (Enumeration e = c.getConfig().keys(); e.hasMoreElements();) {
			String k = e.nextElement().toString();
			if (k.startsWith("icap_") && !k.equals("icap_scanning") && c.getConfig().get(k) instanceof String)
				cfg.put(k.substring(5), c.getConfig().get(k));
		}
		if (cfg.getProperty("url", "").trim().equals("") && cfg.getProperty("host", "").trim().equals(""))
			return null;
		IcapEngine engine;
		synchronized (engines) {
			engine = (IcapEngine) engines.get(cfg.toString());
			if (engine == null) {
				engine = new IcapEngine(cfg);
				engines.put(cfg.toString(), engine);
			}
		}
		return new ICAPProxyClient(engine, engine.open(ScanContext.from(c.getConfig("scan_context"), path)), real_out);
	}

	public void setRealOut(OutputStream out) {
		real_out = out;
	}

	public String getEngine() {
		return engine.name();
	}

	/** The verdict once the scan is closed, or the one the service gave early; null while none is known. */
	public ScanVerdict getVerdict() {
		return verdict != null ? verdict : session.early();
	}

	/** True when the service decided on the first part of the file only (its preview). */
	public boolean scannedPrefixOnly() {
		return prefix_only;
	}

	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		ScanVerdict early = session.early();
		// Bytes after an early clean answer reach no scanner.
		if (early != null && early.isClean() && len > 0)
			prefix_only = true;
		session.write(b, off, len);
		if (real_out != null)
			real_out.write(b, off, len);
	}

	public void flush() throws IOException {
		if (real_out != null)
			real_out.flush();
	}

	public void close() throws IOException {
		if (closed)
			return;
		closed = true;
		try {
			verdict = session.finish();
		} finally {
			if (real_out != null)
				real_out.close();
		}
		if (!verdict.isClean())
			throw new ScanRejectedException(verdict);
	}

	/** Drops the scan without a verdict. */
	public void abort() {
		closed = true;
		session.abort();
	}
}
