package branevik.handlers;

import com.branevik.utils.qr.QrBitMatrix;
import com.branevik.utils.qr.QrCodeWriter;

import branevik.server.ServerStatus;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

public class TimeBasedOneTimePassword {

	/**
	 * Generates a random secret key for a user.
	 * 
	 * @return random secret key in the Base32 encoding
	 */
	public static String generateSecret() {
		// 20 bytes is 160 bits, which encodes to 32 Base32 characters at 5 bits each.
		byte[] buffer = new byte[20];
		Common.rn.nextBytes(buffer);
		return com.branevik.client.Common.encodeBase32(buffer);
	}

	/**
	 * Generates the QR code PNG for the otpauth uri of this user.
	 * 
	 * @param hostString host the issuer is taken from
	 * @param username   user the code is for
	 * @param secret     secret key
	 * @return PNG image data
	 * @throws Exception
	 */
	public static ByteArrayOutputStream generateQrCode(String hostString, String username, String secret) throws Exception {
		return qrPng(otpauthUri(hostString, username, secret), 200);
	}

	/**
	 * The issuer the authenticator apps show: the totp_issuer setting, else the host without its port, else the product name.
	 */
	public static String issuer(String hostString) {
		String name = ServerStatus.SG("totp_issuer").trim();
		if (!name.equals("")) return name;
		String h = hostString == null ? "" : hostString.trim();
		// A bracketed IPv6 host keeps only what is between the brackets, so any port after them is
		// dropped.
		if (h.startsWith("[")) {
			int end = h.indexOf(']');
			if (end > 0) h = h.substring(1, end);
		} else if (h.indexOf(':') >= 0 && h.indexOf(':') == h.lastIndexOf(':')) {
			h = h.substring(0, h.indexOf(':'));
		}
		return h.equals("") ? Common.productName() : h;
	}

	/**
	 * The otpauth uri the authenticator apps read from the QR code; algorithm and period come from the server settings, digits are 6.
	 */
	public static String otpauthUri(String hostString, String username, String secret) {
		String issuer = issuer(hostString);
		String alg = ServerStatus.SG("totp_hash_algorithm").trim();
		if (alg.equals("")) alg = "SHA1";
		// The issuer is both the label prefix and the issuer parameter. Digits are always 6.
		return "otpauth://totp/" + enc(issuer) + ":" + enc(username) + "?secret=" + secret + "&issuer=" + enc(issuer) + "&algorithm=" + alg + "&digits=6&period=" + getPeriod();		
	}

	/**
	 * URL encodes a uri part, with spaces as %20.
	 */
	static String enc(String s) {
		try {
			// URLEncoder form-encodes a space as '+', which an otpauth label would show as a
			// literal plus.
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch(Exception e) {
			return s;
		}
	}

	/**
	 * Renders the secret for typing it in rather than scanning.
	 * 
	 * The spaces between groups of four are just for the reader, the apps ignore them.
	 */
	public static String grouped(String secret) {
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < secret.length(); x++) {
			// Inserts a space before every fourth character, e.g. a 32-character secret becomes 8
			// groups.
			if (x > 0 && x % 4 == 0) sb.append(' ');
			sb.append(secret.charAt(x));
		}
		return sb.toString();
	}

	/**
	 * Renders the text as a QR code PNG.
	 */
	public static ByteArrayOutputStream qrPng(String text, int size) throws Exception {
		QrBitMatrix bitMatrix = new QrCodeWriter().encode(text, size, size);
		ByteArrayOutputStream pngOutputStream = new ByteArrayOutputStream();
		int width = bitMatrix.getWidth();
		int height = bitMatrix.getHeight();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
		int onColor = 0xFF000000; // black
		int offColor = 0xFFFFFFFF; // white
		for (int x = 0; x < width; x++) {
			for (int xx = 0; xx < height; xx++) {
				image.setRGB(x, xx, bitMatrix.get(x, xx) ? onColor : offColor);
			}
		}
		ImageIO.write(image, "PNG", pngOutputStream);
		return pngOutputStream;
	}

	/**
	 * The code refresh period in seconds from the totp_refresh_period setting, at most 300, 30 when unset or invalid.
	 */
	public static int getPeriod() {
		int period = 30;
		try {
			period = Integer.parseInt(ServerStatus.SG("totp_refresh_period"));
			// Only an upper cap is applied, e.g. 600 becomes 300.
			if (period > 60 * 5) {
				period = 60 * 5;
			}
		} catch(Exception e) {
			// An unset or non-numeric setting lands here and keeps the default of 30.
			Log.log("SERVER", 1, e);
		}
		return period;
	}
}
