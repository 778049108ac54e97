package com.branevik.job.items;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The form of a block of items on disk. The items are written as tagged values, deflated, and
 * sealed with AES-GCM under the run's key; the nonce is the space's epoch and the block's sequence
 * number, so no two blocks of one key share it.
 * <p>
 * A block of flat items (Properties holding only text) also gives a reference snapshot: the item
 * and its keys and values as they were. While the snapshot still matches, the block has not
 * changed and need not be written again.
 */
final class ItemCodec {
	static final byte NULL = 0, STRING = 1, PROPERTIES = 2, VECTOR = 3, JAVA = 4;
	static final int MAGIC = 0x49424c31; // "IBL1"
	/** magic, epoch, seq, raw length, count */
	static final int HEAD = 4 + 4 + 8 + 4 + 4;

	/** A block written out, before it is sealed. */
	static final class Raw {
		byte[] data;
		int length;
		long hash;
		long files;
		long bytes;
		int count;
	}

	/** A sealed block opened again: the deflated items, their length once inflated, and their count. */
	static final class Opened {
		byte[] payload;
		int raw_len;
		int count;
	}

	static Raw encode(Object[] items, int count) throws IOException {
		return encode(items, count, null);
	}

	/**
	 * @param refs filled with the snapshot of each flat item, null for the others; may be null
	 */
	static Raw encode(Object[] items, int count, Object[][] refs) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(count * 256 + 16);
		DataOutputStream out = new DataOutputStream(baos);
		Raw raw = new Raw();
		for (int x = 0; x < count; x++) {
			Object o = items[x];
			Object[] snap = snapshot(o);
			write(out, o);
			if (refs != null)
				refs[x] = snap;
			long[] t = ItemList.itemTotals(o);
			raw.files += t[0];
			raw.bytes += t[1];
		}
		out.flush();
		raw.data = baos.toByteArray();
		raw.length = raw.data.length;
		raw.count = count;
		try {
			raw.hash = ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(raw.data)).getLong();
		} catch (Exception e) {
			throw new IOException(e.toString(), e);
		}
		return raw;
	}

	static void write(DataOutputStream out, Object o) throws IOException {
		if (o == null) {
			out.writeByte(NULL);
		} else if (o instanceof String) {
			byte[] b = ((String) o).getBytes(StandardCharsets.UTF_8);
			out.writeByte(STRING);
			out.writeInt(b.length);
			out.write(b);
		} else if (o.getClass() == Properties.class) {
			Object[] entries;
			// Tasks may write into an item while its block is stored.
			synchronized (o) {
				entries = ((Properties) o).entrySet().toArray();
			}
			out.writeByte(PROPERTIES);
			out.writeInt(entries.length);
			for (int x = 0; x < entries.length; x++) {
				java.util.Map.Entry e = (java.util.Map.Entry) entries[x];
				write(out, e.getKey());
				write(out, e.getValue());
			}
		} else if (o instanceof Vector) {
			Object[] elements = ((Vector) o).toArray();
			out.writeByte(VECTOR);
			out.writeInt(elements.length);
			for (int x = 0; x < elements.length; x++)
				write(out, elements[x]);
		} else {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(b);
			oos.writeObject(o);
			oos.close();
			out.writeByte(JAVA);
			out.writeInt(b.size());
			b.writeTo(out);
		}
	}

	static Object[] decode(byte[] payload, int raw_len, int count) throws IOException {
		return decode(payload, raw_len, count, null);
	}

	/**
	 * @param refs set true for each flat item, whose snapshot refs() can take; may be null
	 */
	static Object[] decode(byte[] payload, int raw_len, int count, boolean[] refs) throws IOException {
		byte[] data = new byte[raw_len];
		Inflater inf = new Inflater();
		try {
			inf.setInput(payload);
			int n = 0;
			while (n < raw_len && !inf.finished()) {
				int got = inf.inflate(data, n, raw_len - n);
				if (got == 0 && (inf.needsInput() || inf.needsDictionary()))
					break;
				n += got;
			}
			if (n != raw_len)
				throw new IOException("Item block inflates to " + n + " bytes, expected " + raw_len);
		} catch (DataFormatException e) {
			throw new IOException("Item block does not inflate: " + e.getMessage(), e);
		} finally {
			inf.end();
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		Object[] items = new Object[count];
		for (int x = 0; x < count; x++) {
			items[x] = read(in);
			if (refs != null)
				refs[x] = flat(items[x]);
		}
		return items;
	}

	static Object read(DataInputStream in) throws IOException {
		int tag = in.readByte();
		if (tag == NULL)
			return null;
		if (tag == STRING) {
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			return new String(b, StandardCharsets.UTF_8);
		}
		if (tag == PROPERTIES) {
			int n = in.readInt();
			Properties p = new Properties();
			for (int x = 0; x < n; x++) {
				Object k = read(in);
				Object v = read(in);
				if (k != null && v != null)
					p.put(k, v);
			}
			return p;
		}
		if (tag == VECTOR) {
			int n = in.readInt();
			Vector v = new Vector(n);
			for (int x = 0; x < n; x++)
				v.addElement(read(in));
			return v;
		}
		if (tag == JAVA) {
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			// Only blocks this run sealed get here: open() checked them under the run's key.
			try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b))) {
				return ois.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException("Item block holds an unknown class: " + e.getMessage(), e);
			}
		}
		throw new IOException("Item block holds an unknown tag " + tag);
	}

	/** A Properties holding text only. */
	static boolean flat(Object o) {
		if (o == null || o.getClass() != Properties.class)
			return false;
		synchronized (o) {
			for (Enumeration e = ((Properties) o).elements(); e.hasMoreElements();) {
				if (!(e.nextElement() instanceof String))
					return false;
			}
		}
		return true;
	}

	/** The item followed by its keys and values, or null when the item is not flat. */
	static Object[] snapshot(Object o) {
		if (!flat(o))
			return null;
		Object[] entries;
		synchronized (o) {
			entries = ((Properties) o).entrySet().toArray();
		}
		Object[] snap = new Object[1 + entries.length * 2];
		snap[0] = o;
		for (int x = 0; x < entries.length; x++) {
			snap[1 + x * 2] = ((java.util.Map.Entry) entries[x]).getKey();
			snap[2 + x * 2] = ((java.util.Map.Entry) entries[x]).getValue();
		}
		return snap;
	}

	/** The snapshots of the items decode() marked flat. */
	static Object[][] refs(Object[] items, int count, boolean[] refs) {
		Object[][] r = new Object[count][];
		for (int x = 0; x < count; x++) {
			if (refs[x])
				r[x] = snapshot(items[x]);
		}
		return r;
	}

	/**
	 * True when every item is the very one of the snapshot and holds the very same keys and
	 * values; any item without a snapshot gives false.
	 */
	static boolean same(Object[] items, int count, Object[][] refs) {
		if (refs == null || refs.length < count)
			return false;
		for (int x = 0; x < count; x++) {
			Object[] snap = refs[x];
			if (snap == null || snap[0] != items[x])
				return false;
			Properties p = (Properties) items[x];
			synchronized (p) {
				if (p.size() != (snap.length - 1) / 2)
					return false;
				for (int i = 1; i < snap.length; i += 2) {
					if (p.get(snap[i]) != snap[i + 1])
						return false;
				}
			}
		}
		return true;
	}

	static byte[] seal(Raw raw, byte[] key, int epoch, long seq) throws IOException {
		Deflater def = new Deflater(Deflater.BEST_SPEED);
		ByteArrayOutputStream packed = new ByteArrayOutputStream(raw.length / 2 + 64);
		try {
			def.setInput(raw.data, 0, raw.length);
			def.finish();
			byte[] buf = new byte[65536];
			while (!def.finished())
				packed.write(buf, 0, def.deflate(buf));
		} finally {
			def.end();
		}
		ByteBuffer head = ByteBuffer.allocate(HEAD);
		head.putInt(MAGIC).putInt(epoch).putLong(seq).putInt(raw.length).putInt(raw.count);
		try {
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, head.array(), 4, 12));
			c.updateAAD(head.array());
			byte[] sealed = c.doFinal(packed.toByteArray());
			byte[] b = new byte[HEAD + sealed.length];
			System.arraycopy(head.array(), 0, b, 0, HEAD);
			System.arraycopy(sealed, 0, b, HEAD, sealed.length);
			return b;
		} catch (Exception e) {
			throw new IOException("Item block could not be sealed: " + e, e);
		}
	}

	static Opened open(byte[] b, int off, int len, byte[] key) throws IOException {
		if (len < HEAD + 16)
			throw new IOException("Item block is too short (" + len + " bytes)");
		ByteBuffer head = ByteBuffer.wrap(b, off, HEAD);
		if (head.getInt() != MAGIC)
			throw new IOException("Not an item block");
		head.getInt();
		head.getLong();
		Opened o = new Opened();
		o.raw_len = head.getInt();
		o.count = head.getInt();
		try {
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, b, off + 4, 12));
			c.updateAAD(b, off, HEAD);
			o.payload = c.doFinal(b, off + HEAD, len - HEAD);
		} catch (Exception e) {
			throw new IOException("Item block does not open with the run's key: " + e, e);
		}
		if (o.raw_len < 0 || o.count < 0)
			throw new IOException("Item block has a bad head");
		return o;
	}
}
