package branevik.watch;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Vector;

// The AI Watch transfer test: prove a partner's transfer path works by an
// actual round trip -- log in, write a small random file, read it back,
// delete it -- and report nothing on success.
public class Transfer {

	/**
	 * Returns null when the round trip succeeds, otherwise one sentence naming what failed. A null
	 * or blank address answers "no address" before any connection is tried.
	 */
	public static String test(String url, String user, String pass, String trust) {
		if (url == null || url.trim().equals(""))
			return "no address";
		long t0 = System.currentTimeMillis();
		GenericClient c = null;
		// Always holds the stage most recently begun, so a throw from any call is reported against
		// that stage.
		String step = "connect";
		String folder = "/";
		String tmp = null;
		try {
			VRL vrl = new VRL(url);
			// The temporary file goes in the URL's folder. No path means the root, and the folder
			// always ends in "/" so the file name can be appended directly.
			folder = (vrl.getPath() != null && !vrl.getPath().equals("")) ? vrl.getPath() : "/";
			if (!folder.endsWith("/"))
				folder += "/";
			c = Common.getClient(Common.getBaseUrl(url), "AI Watch", new Vector<String>());
			// The certificate is pinned unless "ca" trust is asked for, which
			// demands a trusted one.
			c.setConfig("pin_cert", trust != null && trust.equals("ca") ? "false" : "true");
			step = "log in";
			String loginResult = c.login(user, pass, "AI Watch");
			// A failed login is reported by the returned message, not by a throw.
			if (loginResult != null && loginResult.toUpperCase().indexOf("FAIL") >= 0)
				return "the test transfer could not log in: " + loginResult;
			long t1 = System.currentTimeMillis();
			// 64 KiB of random bytes, so the byte-for-byte comparison after download catches
			// truncation or altered content.
			byte[] sent = new byte[64 * 1024];
			new SecureRandom().nextBytes(sent);
			// A dot-prefixed name built from the millisecond clock in base 36, which keeps the
			// name short.
			tmp = folder + ".aiwatch-" + Long.toString(System.currentTimeMillis(), 36) + ".tmp";
			step = "upload";
			OutputStream out = c.upload(tmp, 0, true, true);
			out.write(sent);
			out.close();
			long t2 = System.currentTimeMillis();
			step = "download";
			InputStream in = c.download(tmp, 0, -1, true);
			byte[] got = in.readAllBytes();
			in.close();
			long t3 = System.currentTimeMillis();
			if (!java.util.Arrays.equals(sent, got))
				return "the test transfer downloaded " + got.length + " bytes that differ from the " + sent.length + " uploaded";
			step = "delete";
			c.delete(tmp);
			tmp = null;
			long t4 = System.currentTimeMillis();
			WatchMode.log(1, "transfer " + vrl.getProtocol() + ": login " + (t1 - t0) + " ms, upload " + (t2 - t1)
					+ " ms, download " + (t3 - t2) + " ms, delete " + (t4 - t3) + " ms");
			return null;
		} catch (Throwable t) {
			return "the test transfer failed at " + step + ": " + Outside.words(t);
		} finally {
			// Logout and close run on every exit path; their errors are swallowed so cleanup never
			// replaces the result already returned. A temporary file not yet deleted is removed first.
			try {
				if (c != null && tmp != null)
					c.delete(tmp);
			} catch (Throwable e) {
			}
			try {
				if (c != null) {
					c.logout();
					c.close();
				}
			} catch (Throwable e) {
			}
		}
	}
}
