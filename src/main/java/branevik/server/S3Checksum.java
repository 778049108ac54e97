package branevik.server;

import com.branevik.utils.fips.Fips;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.CRC32C;
import java.util.zip.Checksum;

// The checksums of S3's x-amz-checksum-* headers (CRC32, CRC32C, CRC64NVME,
// SHA1, SHA256) and MD5, computed over the bytes as they pass.
public class S3Checksum {
	static final String[] ALGORITHMS = { "CRC32", "CRC32C", "CRC64NVME", "SHA1", "SHA256" };
	MessageDigest md = null;
	Checksum crc = null;
	int crc_bytes = 4;
	byte[] result = null;

	public static S3Checksum create(String alg) throws Exception {
		S3Checksum c = new S3Checksum();
		if (alg.equals("MD5")) {
			c.md = Fips.md5();
		} else if (alg.equals("SHA1")) {
			c.md = MessageDigest.getInstance("SHA-1");
		} else if (alg.equals("SHA256")) {
			c.md = MessageDigest.getInstance("SHA-256");
		} else if (alg.equals("CRC32")) {
			c.crc = new CRC32();
		} else if (alg.equals("CRC32C")) {
			c.crc = new CRC32C();
		} else if (alg.equals("CRC64NVME")) {
			c.crc = new Crc64Nvme();
			c.crc_bytes = 8;
		} else {
			throw new Exception("Unknown checksum algorithm " + alg);
		}
		return c;
	}

	// The algorithm's name as this class knows it ("crc32" and "CRC-32" give
	// "CRC32"), "" when it is none of them.
	public static String normalize(String alg) {
		String a = alg == null ? "" : alg.trim().toUpperCase().replace("-", "");
		for (int x = 0; x < ALGORITHMS.length; x++) {
			if (ALGORITHMS[x].equals(a)) {
				return a;
			}
		}
		return "";
	}

	// The element of an XML answer that carries the checksum: ChecksumCRC32 and so on.
	public static String xmlName(String alg) {
		return "Checksum" + normalize(alg);
	}

	public void update(byte[] b, int off, int len) {
		if (md != null) {
			md.update(b, off, len);
		} else {
			crc.update(b, off, len);
		}
	}

	// The checksum of all bytes so far, big-endian for the CRCs; nothing can be
	// added afterwards.
	public byte[] digest() {
		if (result == null && md != null) {
			result = md.digest();
		} else if (result == null) {
			result = new byte[crc_bytes];
			long v = crc.getValue();
			for (int x = 0; x < crc_bytes; x++) {
				result[x] = (byte) (v >>> (8 * (crc_bytes - 1 - x)));
			}
		}
		return result;
	}

	public String base64() {
		return Base64.getEncoder().encodeToString(digest());
	}

	public static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int x = 0; x < b.length; x++) {
			sb.append(String.format("%02x", b[x] & 0xff));
		}
		return sb.toString();
	}

	public static byte[] unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int x = 0; x < b.length; x++) {
			b[x] = (byte) Integer.parseInt(s.substring(x * 2, x * 2 + 2), 16);
		}
		return b;
	}

	// CRC-64/NVME: reflected, polynomial 0xAD93D23594C93659, all ones in and out.
	static class Crc64Nvme implements Checksum {
		static final long[] TABLE = new long[256];
		static {
			for (int n = 0; n < 256; n++) {
				long c = n;
				for (int k = 0; k < 8; k++) {
					c = (c & 1) != 0 ? (c >>> 1) ^ 0x9A6C9329AC4BC9B5L : c >>> 1;
				}
				TABLE[n] = c;
			}
		}
		long crc = -1L;

		public void update(int b) {
			crc = TABLE[(int) ((crc ^ b) & 0xff)] ^ (crc >>> 8);
		}

		public void update(byte[] b, int off, int len) {
			for (int x = off; x < off + len; x++) {
				update(b[x]);
			}
		}

		public long getValue() {
			return ~crc;
		}

		public void reset() {
			crc = -1L;
		}
	}
}
