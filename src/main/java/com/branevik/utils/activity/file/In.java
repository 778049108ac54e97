package com.branevik.utils.activity.file;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** reads plain values from one record: big-endian fixed width values, varints and strings.
 * every read is bounds checked, because records come off disk and may be truncated. */
public final class In {
	public final byte[] b;
	public int pos;
	public final int end;

	public In(byte[] b) {
		this(b, 0, b.length);
	}

	public In(byte[] b, int off, int len) {
		this.b = b;
		this.pos = off;
		// end is exclusive: valid bytes are b[pos] up to b[end - 1].
		this.end = off + len;
	}

	void need(int n) throws IOException {
		/* compare by subtraction so a corrupted huge length cant wrap the position and read old bytes */
		if (n < 0 || n > end - pos) {
			throw new EOFException("short record");
		}
	}

	public boolean more() {
		return pos < end;
	}

	public int read() throws IOException {
		need(1);
		return b[pos++] & 0xff;
	}

	public int readShort() throws IOException {
		need(2);
		int v = ((b[pos] & 0xff) << 8) | (b[pos + 1] & 0xff);
		pos += 2;
		return v;
	}

	public int readInt() throws IOException {
		need(4);
		int v = ((b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
		pos += 4;
		return v;
	}

	public long readLong() throws IOException {
		// Each half is masked so a negative low int does not fill the upper 32 bits; a low half of
		// -1 reads as 0xffffffff.
		long hi = readInt() & 0xffffffffL;
		long lo = readInt() & 0xffffffffL;
		return (hi << 32) | lo;
	}

	/** hard cap of 64 bits so a damaged varint that never ends cannot spin this loop forever */
	public long varint() throws IOException {
		long v = 0;
		// At most 10 bytes are read (shifts 0, 7, ..., 63); the tenth byte adds only its lowest
		// bit.
		for (int shift = 0; shift < 64; shift += 7) {
			int x = read();
			v |= (long) (x & 0x7f) << shift;
			if ((x & 0x80) == 0) {
				return v;
			}
		}
		throw new IOException("bad varint");
	}

	public int varintInt() throws IOException {
		long v = varint();
		// Also rejects the negative longs a ten byte varint can produce.
		if (v < 0 || v > Integer.MAX_VALUE) {
			throw new IOException("varint out of range: " + v);
		}
		return (int) v;
	}

	public long zvarint() throws IOException {
		long v = varint();
		// Zigzag decoding: 0 gives 0, 1 gives -1, 2 gives 1, 3 gives -2.
		return (v >>> 1) ^ -(v & 1);
	}

	public String string() throws IOException {
		int n = varintInt();
		need(n);
		// Malformed UTF-8 is replaced by the String constructor and does not throw.
		String s = new String(b, pos, n, StandardCharsets.UTF_8);
		pos += n;
		return s;
	}

	/** advances past n bytes, failing if the record is shorter */
	public void skip(int n) throws IOException {
		need(n);
		pos += n;
	}
}
