package com.branevik.utils.qr;

import com.google.zxing.common.BitMatrix;

/** The dark and light modules of an encoded QR code. */
public class QrBitMatrix {
	private final BitMatrix bits;

	QrBitMatrix(BitMatrix bits) {
		this.bits = bits;
	}

	public int getWidth() {
		return bits.getWidth();
	}

	public int getHeight() {
		return bits.getHeight();
	}

	/** True for a dark module at x, y. */
	public boolean get(int x, int y) {
		return bits.get(x, y);
	}
}
