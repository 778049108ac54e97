/*
 * Streams each received payload file through a scan session when upload scanning is on, and
 * reports every verdict through MalwareScanning. The method returns null for a clean payload and a
 * refusal message for one the scanner rejects. It throws when the scanner reports an error.
 */
package branevik.server.as2v2;

import com.branevik.as2core.inbound.ReceivedPayload;
import com.branevik.as2core.server.PayloadCheck;
import com.branevik.client.scan.ScanContext;
import com.branevik.client.scan.ScanRejectedException;
import com.branevik.client.scan.ScanSession;
import com.branevik.client.scan.ScanTicket;
import com.branevik.client.scan.ScanVerdict;
import com.branevik.client.scan.Scanners;

import branevik.handlers.MalwareScanning;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

/** Malware checking of each AS2 v2 payload through {@link Scanners}, when upload scanning is on. */
public class As2V2Scan implements PayloadCheck {

	public String check(ReceivedPayload p) throws Exception {
		if (p == null || !Scanners.uploadsOn())
			return null;
		long start = System.currentTimeMillis();
		// The path is virtual, under /as2v2/, and uses "payload" when the file has no name.
		String path = "/as2v2/" + (p.fileName() == null ? "payload" : p.fileName());
		ScanContext ctx = new ScanContext(path);
		ctx.protocol = "AS2";
		ctx.user = "AS2 v2";
		ctx.client_ip = "";
		ctx.size_hint = p.size();
		ScanVerdict v;
		ScanSession s = Scanners.open(ctx);
		try (InputStream in = Files.newInputStream(p.file())) {
			// The file is fed to the scanner in 64 KiB pieces.
			byte[] b = new byte[65536];
			for (int n; (n = in.read(b)) >= 0;)
				s.write(b, 0, n);
			v = s.finish();
		} catch (ScanRejectedException e) {
			s.abort();
			v = e.verdict;
		} catch (IOException e) {
			// A read failure aborts the session and passes the error on.
			s.abort();
			throw e;
		}
		Properties info = new Properties();
		info.put("user_name", "AS2 v2");
		info.put("protocol", "AS2");
		info.put("path", path);
		ScanTicket t = new ScanTicket();
		t.setVerdict(v);
		t.scanned_bytes = p.size();
		// The outcome is recorded for every verdict, before the method decides what to return.
		MalwareScanning.outcome(t, info, v.isClean(), System.currentTimeMillis() - start, null, null);
		if (v.isClean())
			return null;
		// An "error" verdict throws instead of refusing, so the caller sees a failure rather than
		// a malware finding.
		if (v.kind.equals("error"))
			throw new IOException(v.userMessage());
		As2V2Log.log(1, "malware scanning refused " + As2V2Log.clean(path) + ": " + v);
		return v.userMessage();
	}
}
