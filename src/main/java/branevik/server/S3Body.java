package branevik.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// An S3 request's body spooled to a local file (plain, chunked or
// aws-chunked), with its MD5 and the x-amz-checksum-* the client named, each
// checked against what the client declared (Content-MD5, x-amz-content-sha256,
// the checksum header or trailer, x-amz-decoded-content-length).
public class S3Body {
	public int status = 200;
	public String error_code = "";
	public String error_message = "";
	public long size = 0;
	public String md5_hex = "";
	public String checksum_alg = "";
	public String checksum_b64 = "";

	public boolean ok() {
		return error_code.equals("");
	}

	S3Body refuse(int status, String code, String message) {
		this.status = status;
		error_code = code;
		error_message = message;
		return this;
	}

	// The length of the object the body carries: x-amz-decoded-content-length of an
	// aws-chunked body, else Content-Length (0 for a chunked body); -1 when it does not parse.
	public static long declaredLength(ServerSessionHTTP h, S3Request r) {
		if (isAwsChunked(r) && !r.header("X-AMZ-DECODED-CONTENT-LENGTH").equals("")) {
			try {
				return Long.parseLong(r.header("X-AMZ-DECODED-CONTENT-LENGTH"));
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return h.http_len_max;
	}

	public static boolean isAwsChunked(S3Request r) {
		return r.header("CONTENT-ENCODING").toLowerCase().indexOf("aws-chunked") >= 0 || r.header("X-AMZ-CONTENT-SHA256").toUpperCase().startsWith("STREAMING-");
	}

	// Reads the body into f, refused past cap bytes. A refusal before the end of
	// the body ends the connection after the answer.
	public static S3Body spool(ServerSessionHTTP h, S3Request r, File f, long cap) throws Exception {
		S3Body b = new S3Body();
		String alg = S3Checksum.normalize(r.header("X-AMZ-SDK-CHECKSUM-ALGORITHM"));
		String trailer = r.header("X-AMZ-TRAILER").toLowerCase();
		if (trailer.startsWith("x-amz-checksum-")) {
			alg = S3Checksum.normalize(trailer.substring("x-amz-checksum-".length()));
		}
		for (int x = 0; x < S3Checksum.ALGORITHMS.length && alg.equals(""); x++) {
			if (r.hasHeader("X-AMZ-CHECKSUM-" + S3Checksum.ALGORITHMS[x])) {
				alg = S3Checksum.ALGORITHMS[x];
			}
		}
		b.checksum_alg = alg;
		S3Checksum md5 = S3Checksum.create("MD5");
		S3Checksum checksum = alg.equals("") ? null : S3Checksum.create(alg);
		String payload = r.header("X-AMZ-CONTENT-SHA256").toLowerCase();
		// Only a hex hash is a signed payload; UNSIGNED-PAYLOAD and STREAMING-* are not.
		S3Checksum sha256 = payload.matches("[0-9a-f]{64}") ? S3Checksum.create("SHA256") : null;
		InputStream in = h.original_is;
		S3ChunkedInputStream chunks = null;
		if (isAwsChunked(r)) {
			in = chunks = new S3ChunkedInputStream(h.original_is, h.s3_auth, payload.startsWith("streaming-aws4-hmac-sha256-payload"));
		}
		OutputStream out = new FileOutputStream(f);
		try {
			byte[] buf = new byte[262144];
			int n;
			while ((n = in.read(buf)) >= 0) {
				b.size += n;
				if (b.size > cap) {
					h.done = true;
					return b.refuse(400, "EntityTooLarge", "Your proposed upload exceeds the maximum allowed size.");
				}
				out.write(buf, 0, n);
				md5.update(buf, 0, n);
				if (checksum != null) {
					checksum.update(buf, 0, n);
				}
				if (sha256 != null) {
					sha256.update(buf, 0, n);
				}
			}
		} catch (IOException e) {
			h.done = true;
			if (("" + e.getMessage()).startsWith("SignatureDoesNotMatch")) {
				return b.refuse(403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided. Check your key and signing method.");
			}
			return b.refuse(400, "IncompleteBody", "You did not provide the number of bytes specified by the Content-Length HTTP header.");
		} finally {
			out.close();
		}
		if (chunks != null && !r.header("X-AMZ-DECODED-CONTENT-LENGTH").equals("") && b.size != declaredLength(h, r)) {
			return b.refuse(400, "IncompleteBody", "You did not provide the number of bytes specified by the x-amz-decoded-content-length header.");
		}
		b.md5_hex = S3Checksum.hex(md5.digest());
		if (!r.header("CONTENT-MD5").equals("") && !r.header("CONTENT-MD5").equals(md5.base64())) {
			return b.refuse(400, "BadDigest", "The Content-MD5 you specified did not match what we received.");
		}
		if (sha256 != null && !S3Checksum.hex(sha256.digest()).equals(payload)) {
			return b.refuse(400, "XAmzContentSHA256Mismatch", "The provided 'x-amz-content-sha256' header does not match what was computed.");
		}
		if (checksum != null) {
			b.checksum_b64 = checksum.base64();
			String want = r.header("X-AMZ-CHECKSUM-" + alg);
			if (want.equals("") && chunks != null) {
				want = chunks.trailers.getProperty("x-amz-checksum-" + alg.toLowerCase(), "");
			}
			if (!want.equals("") && !want.equals(b.checksum_b64)) {
				return b.refuse(400, "BadDigest", "The " + alg + " you specified did not match the calculated checksum.");
			}
		}
		return b;
	}
}
