package branevik.server;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Properties;

// The bytes of an aws-chunked body: chunks of "size[;chunk-signature=sig]" CRLF
// bytes CRLF, the last one of size 0, then trailer lines (x-amz-checksum-*)
// ending with an empty line. Signed, each chunk's signature is checked against
// the one before it, the first against the request's, and a trailer signature
// against the last chunk's; a wrong one ends the stream with an IOException
// whose message starts with SignatureDoesNotMatch.
public class S3ChunkedInputStream extends FilterInputStream {
	static final String EMPTY_SHA256 = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";
	S3Auth.Result auth;
	boolean signed;
	String previous;
	String chunk_signature = "";
	MessageDigest chunk_hash = null;
	long left = 0;
	boolean ended = false;
	public Properties trailers = new Properties();

	public S3ChunkedInputStream(InputStream in, S3Auth.Result auth, boolean signed) {
		super(in);
		this.auth = auth;
		this.signed = signed;
		previous = auth == null ? "" : auth.signature;
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (ended || left == 0 && !nextChunk()) {
			return -1;
		}
		int n = in.read(b, off, (int) Math.min(len, left));
		if (n < 0) {
			throw new IOException("The aws-chunked body ended early.");
		}
		left -= n;
		chunk_hash.update(b, off, n);
		if (left == 0) {
			ServerSessionHTTP.readLine(in); // the CRLF after the chunk's bytes
			checkChunk();
		}
		return n;
	}

	// Reads the next chunk's size line; false at the last chunk, after its trailers.
	boolean nextChunk() throws IOException {
		String line = ServerSessionHTTP.readLine(in);
		if (line == null) {
			throw new IOException("The aws-chunked body ended early.");
		}
		String size = line.indexOf(';') >= 0 ? line.substring(0, line.indexOf(';')) : line;
		chunk_signature = line.indexOf(";chunk-signature=") >= 0 ? line.substring(line.indexOf(";chunk-signature=") + ";chunk-signature=".length()).trim() : "";
		try {
			left = Long.parseLong(size.trim(), 16);
			chunk_hash = MessageDigest.getInstance("SHA-256");
		} catch (Exception e) {
			throw new IOException("A bad aws-chunked size line: " + line);
		}
		if (left > 0) {
			return true;
		}
		checkChunk();
		StringBuilder canonical = new StringBuilder();
		String trailer;
		while ((trailer = ServerSessionHTTP.readLine(in)) != null && !trailer.equals("")) {
			String name = trailer.substring(0, Math.max(0, trailer.indexOf(':'))).trim().toLowerCase();
			String value = trailer.substring(trailer.indexOf(':') + 1).trim();
			if (name.equals("x-amz-trailer-signature")) {
				if (signed && !value.equals(sign("AWS4-HMAC-SHA256-TRAILER", sha256(canonical.toString())))) {
					throw new IOException("SignatureDoesNotMatch: the trailer's signature is wrong.");
				}
			} else {
				trailers.put(name, value);
				canonical.append(name).append(":").append(value).append("\n");
			}
		}
		ended = true;
		return false;
	}

	void checkChunk() throws IOException {
		if (!signed) {
			return;
		}
		String expected = sign("AWS4-HMAC-SHA256-PAYLOAD", EMPTY_SHA256 + "\n" + S3Checksum.hex(chunk_hash.digest()));
		if (!expected.equals(chunk_signature)) {
			throw new IOException("SignatureDoesNotMatch: a chunk's signature is wrong.");
		}
		previous = chunk_signature;
	}

	String sign(String kind, String hashes) throws IOException {
		try {
			return S3Checksum.hex(S3Auth.hmac(auth.signing_key, kind + "\n" + auth.amz_date + "\n" + auth.scope + "\n" + previous + "\n" + hashes));
		} catch (Exception e) {
			throw new IOException("SignatureDoesNotMatch: " + e);
		}
	}

	static String sha256(String s) throws IOException {
		try {
			return S3Auth.sha256(s);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public int available() throws IOException {
		return ended ? 0 : (int) Math.min(left, in.available());
	}

	public void close() {
	}
}
