/*
 * Checks that a generated secret has 32 characters and that otpauthUri builds the expected URI
 * from a host with a port, an account containing a space, and the secret. It also checks that the
 * PNG from qrPng decodes back to that exact URI.
 */
package branevik.handlers;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class TimeBasedOneTimePasswordTest {
    @Test
    public void theQrImageCarriesTheAppsKey() throws Exception {
        String secret = TimeBasedOneTimePassword.generateSecret();
        assertEquals(32, secret.length());
        // The issuer and the label prefix are the host with its port dropped, and the space in the
        // account is percent-encoded as %20.
        String uri = TimeBasedOneTimePassword.otpauthUri("files.example.com:8443", "alice smith", secret);
        assertEquals("otpauth://totp/files.example.com:alice%20smith?secret=" + secret + "&issuer=files.example.com&algorithm=SHA1&digits=6&period=30", uri);

        // The bytes from qrPng are read by ImageIO, and the requested size of 220 must be the
        // image width.
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(TimeBasedOneTimePassword.qrPng(uri, 220).toByteArray()));
        assertEquals(220, png.getWidth());
        // The pixels are read as packed RGB ints, the form RGBLuminanceSource takes.
        int[] pixels = png.getRGB(0, 0, png.getWidth(), png.getHeight(), null, 0, png.getWidth());
        RGBLuminanceSource source = new RGBLuminanceSource(png.getWidth(), png.getHeight(), pixels);
        // PURE_BARCODE tells ZXing that the image holds only the code, so it decodes without
        // searching for it.
        assertEquals(uri, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), java.util.Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());
    }
}
