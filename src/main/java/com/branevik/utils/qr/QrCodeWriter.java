package com.branevik.utils.qr;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.QRCodeWriter;

/** Encodes text as a QR code (ZXing does the encoding). */
public class QrCodeWriter {
	/** The code's modules, scaled to fill width by height with its quiet zone. */
	public QrBitMatrix encode(String text, int width, int height) throws WriterException {
		return new QrBitMatrix(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height));
	}
}
