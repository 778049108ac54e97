package branevik.server.as4;

import com.branevik.as2core.as4.msh.As4Receiver;
import com.branevik.client.scan.ScanContext;
import com.branevik.client.scan.ScanRejectedException;
import com.branevik.client.scan.ScanSession;
import com.branevik.client.scan.ScanTicket;
import com.branevik.client.scan.ScanVerdict;
import com.branevik.client.scan.Scanners;

import branevik.handlers.Log;
import branevik.handlers.MalwareScanning;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Malware checking for AS4 payloads through {@link Scanners}.
 *
 * <p>The paths scanned are synthetic: "/{partner id}/{payload cid}".
 *
 * <p>A message passes only when every payload is clean; a refusal names the payload.
 */
final class As4Scan {
	private As4Scan() {}

	/**
	 * Scan every payload of a message. Null when clean or when upload scanning is off;
	 * otherwise the refusal explanation. Throws when a scan ended in error.
	 */
	static String refuse(As4Receiver.Received r, String ip) throws IOException {
		// A null message or scanning switched off lets everything through unchecked.
		if(r == null || !Scanners.uploadsOn()) return null;
		int index = 0;
		for(As4Receiver.Payload p : r.payloads()) {
			index++;
			long start = System.currentTimeMillis();
			String path = "/" + r.partner().id() + "/" + p.cid();
			ScanVerdict v = scan(path, r.partner().id(), ip, p);
			Properties ctx = new Properties();
			ctx.put("user_name", "AS4 " + r.partner().id());
			ctx.put("user_ip", ip == null ? "" : ip);
			ctx.put("protocol", "AS4");
			ctx.put("path", path);
			// Report the scan outcome
			ScanTicket t = new ScanTicket();
			t.setVerdict(v);
			t.scanned_bytes = p.size();
			// Every payload's outcome is reported, clean or not, before deciding.
			MalwareScanning.outcome(t, ctx, v.isClean(), System.currentTimeMillis() - start, null, null);
			if(v.isClean()) continue;
			Log.log("AS4", 1, "malware scanning refused: partner=" + r.partner().id() + " message=" + r.message().info().messageId() + " payload " + index + " '" + p.cid() + "': " + v);
			// A scan error must not count as accepted
			if(v.kind.equals("error")) throw new IOException(v.userMessage());
			// The first unclean payload ends the loop, and later payloads go unscanned. A refusal
			// in the second of three payloads ends with "(payload 2 of 3)"; a single payload gets
			// no suffix.
			return v.userMessage() + (r.payloads().size() > 1 ? " (payload " + index + " of " + r.payloads().size() + ")" : "");
		}
		return null;
	}

	/** Stream one payload through an open scan session. */
	static ScanVerdict scan(String path, String partner, String ip, As4Receiver.Payload p) throws IOException {
		ScanContext ctx = new ScanContext(path);
		ctx.protocol = "AS4";
		ctx.user = partner;
		ctx.client_ip = ip == null ? "" : ip;
		ctx.size_hint = p.size();
		ScanSession s = Scanners.open(ctx);
		try(InputStream in = Files.newInputStream(p.file())) {
			byte[] b = new byte[65536];
			for(int n; (n = in.read(b)) >= 0;) s.write(b, 0, n);
			return s.finish();
		} catch(ScanRejectedException e) {
			s.abort();
			return e.verdict;
		} catch(IOException e) {
			s.abort();
			throw e;
		}
	}
}
