package com.branevik.utils.asn1;

/** One DER element read from its bytes: its tag, its content and, when it is constructed, its
 *  children. */
public class Asn1 {
	private final int tag;
	private final byte[] content;
	private java.util.Vector<Asn1> children = null;

	private Asn1(int tag, byte[] content) {
		this.tag = tag;
		this.content = content;
	}

	/** The first element of the bytes. */
	public static Asn1 parse(byte[] der) throws java.io.IOException {
		int[] at = { 0 };
		return next(der, at, der.length);
	}

	static Asn1 next(byte[] b, int[] at, int end) throws java.io.IOException {
		if (at[0] + 2 > end)
			throw new java.io.IOException("ASN.1: the element is cut short");
		int tag = b[at[0]++] & 0xff;
		if ((tag & 0x1f) == 0x1f)
			throw new java.io.IOException("ASN.1: tags above 30 are not read");
		int len = b[at[0]++] & 0xff;
		if (len > 0x7f) {
			int n = len & 0x7f;
			if (n == 0 || n > 4 || at[0] + n > end)
				throw new java.io.IOException("ASN.1: a length that is not DER");
			len = 0;
			for (int x = 0; x < n; x++)
				len = (len << 8) | (b[at[0]++] & 0xff);
		}
		if (len < 0 || len > end - at[0])
			throw new java.io.IOException("ASN.1: the element is longer than its bytes");
		byte[] c = new byte[len];
		System.arraycopy(b, at[0], c, 0, len);
		at[0] += len;
		return new Asn1(tag, c);
	}

	/** The content bytes, without the tag and the length. */
	public byte[] content() {
		return content;
	}

	/** The content of an OCTET STRING. */
	public byte[] octets() throws java.io.IOException {
		if (tag != 0x04)
			throw new java.io.IOException("ASN.1: not an OCTET STRING");
		return content;
	}

	/** Whether it is the context-specific tag [n]. */
	public boolean isContext(int n) {
		return (tag & 0xc0) == 0x80 && (tag & 0x1f) == n;
	}

	/** The number of elements inside a constructed element (none inside a primitive one). */
	public int count() throws java.io.IOException {
		return children().size();
	}

	public Asn1 child(int x) throws java.io.IOException {
		return children().elementAt(x);
	}

	java.util.Vector<Asn1> children() throws java.io.IOException {
		if (children == null) {
			java.util.Vector<Asn1> v = new java.util.Vector<Asn1>();
			if ((tag & 0x20) != 0) {
				int[] at = { 0 };
				while (at[0] < content.length)
					v.addElement(next(content, at, content.length));
			}
			children = v;
		}
		return children;
	}
}
