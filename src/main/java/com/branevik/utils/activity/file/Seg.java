package com.branevik.utils.activity.file;

import com.branevik.utils.activity.Col;
import com.branevik.utils.activity.Schema;

import java.io.IOException;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** the frozen segment format: its constants, and column chunks that are each sealed with a crc and
 * deflated when that pays. */
public final class Seg {
	public static final byte[] MAGIC = { 'C', 'A', 'S', '1' };
	public static final int HEADER = 16;
	public static final int TRAILER = 20;
	public static final int FORMAT = 1;
	/** rows per block */
	public static final int BLOCK_ROWS = 16384;
	/** a minute past this row count splits into several files */
	public static final int MAX_FILE_ROWS = 1 << 22;
	/** hard cap on the entries of a dictionary within one file */
	public static final int MAX_DICT = 1000000;

	/* column encodings */
	public static final int CONST = 0;
	public static final int DELTA = 1;
	public static final int VAR = 2;
	public static final int DICT = 3;
	public static final int CONST_DICT = 4;
	public static final int TEXT = 5;
	public static final int MAP = 6;
	public static final int NULL = 7;

	/** encoding flag for a column that has a dictionary */
	public static final int DICTIONARY = 0x20;
	/** chunk flag: the stored data is deflated */
	public static final int F_DEFLATED = 1;
	/** chunk flag: a null bitset is present */
	public static final int F_NULLS = 2;

	/** true for the id and time columns */
	static boolean delta(Col c) {
		return c == Schema.TS || c == Schema.ID || c == Schema.START || c == Schema.END
				|| c == Schema.LOGIN_TS || c == Schema.SESSION || c == Schema.TRANSFER;
	}

	private Seg() { }

	/** compresses a chunk when it pays, appends it to out as: encoding, flags, raw len, stored len, bytes, a crc. */
	static void chunk(int encoding, int flags, Buf raw, int deflateLevel, Buf out, Deflater def) {
		byte[] stored = raw.b;
		int storedLen = raw.len;
		// A level of 0 turns deflate off. Chunks of 64 bytes or less are always stored raw.
		if (deflateLevel > 0 && raw.len > 64) {
			def.reset();
			def.setLevel(deflateLevel);
			def.setInput(raw.b, 0, raw.len);
			def.finish();
			// Starts at raw.len + 64 and doubles whenever deflate fills the buffer.
			byte[] tmp = new byte[raw.len + 64];
			int n = 0;
			while (!def.finished()) {
				if (n == tmp.length) {
					tmp = Arrays.copyOf(tmp, tmp.length * 2);
				}
				n += def.deflate(tmp, n, tmp.length - n);
			}
			// Deflate is kept only if it saves at least 10%; a 1000 byte chunk must shrink to 900
			// or less.
			if (n <= raw.len * 0.9) {
				stored = tmp;
				storedLen = n;
				flags |= F_DEFLATED;
			}
		}
		out.write(encoding);
		out.write(flags);
		// The raw length is written even when stored raw; the two lengths are then equal.
		out.varint(raw.len);
		out.varint(storedLen);
		out.write(stored, 0, storedLen);
		// The crc covers the stored bytes, so it can be checked before inflating.
		out.writeInt(Codec.crc(stored, 0, storedLen));
	}

	/** one read chunk: its encoding, flags and raw (decoded) bytes */
	static final class Chunk {
		int encoding;
		int flags;
		byte[] raw;
		int rawLen;
	}

	/** reads one chunk at b[off], verifies its crc and inflates when flagged. the caller supplies an
	 * inflater, reused across chunks. uncompressed bytes are copied out of b */
	static Chunk readChunk(byte[] b, int off, int len, Inflater inf) throws IOException {
		In in = new In(b, off, len);
		Chunk c = new Chunk();
		c.encoding = in.read();
		c.flags = in.read();
		int rawLen = in.varintInt();
		int storedLen = in.varintInt();
		int start = in.pos;
		// Checks that the stored bytes and the crc fit in the record before anything is read from
		// them.
		in.skip(storedLen);
		int crc = in.readInt();
		// The crc is checked before any inflate, so damaged input never reaches the inflater.
		if (Codec.crc(b, start, storedLen) != crc) {
			throw new IOException("damaged chunk (CRC)");
		}
		c.rawLen = rawLen;
		if ((c.flags & F_DEFLATED) != 0) {
			c.raw = new byte[rawLen];
			inf.reset();
			inf.setInput(b, start, storedLen);
			int got = 0;
			try {
				while (got < rawLen && !inf.finished()) {
					int n = inf.inflate(c.raw, got, rawLen - got);
					// With no progress and no more input possible, stop; the length check below
					// then reports the damage.
					if (n == 0 && (inf.needsInput() || inf.needsDictionary())) {
						break;
					}
					got += n;
				}
				if (got != rawLen) {
					throw new IOException("damaged chunk (short inflate)");
				}
			} catch (DataFormatException e) {
				// Wrapped so callers deal with IOException only.
				throw new IOException("damaged chunk: " + e);
			}
		} else {
			c.raw = new byte[rawLen];
			System.arraycopy(b, start, c.raw, 0, rawLen);
		}
		return c;
	}
}
