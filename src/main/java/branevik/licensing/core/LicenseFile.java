package branevik.licensing.core;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** A license as a file: the envelope's bytes in base64 between armour lines. */
public final class LicenseFile {

    public static final String LABEL = "CRUSHMFT LICENSE";

    public final String text;       // the file as served, armoured
    public final Envelope envelope;

    LicenseFile(String text, Envelope envelope) {
        this.text = text;
        this.envelope = envelope;
    }

    /** Parses an armoured license file. Throws on a file it cannot take apart; the signatures are
     *  not checked here (that is LicenseVerifier). */
    public static LicenseFile parse(String text) throws LicenseException {
        byte[] bytes = unarmour(LABEL, text);
        Envelope envelope = Envelope.parse(bytes);
        // The decoded bytes are armoured again rather than kept as given, so text is always in one
        // form: whitespace, CRLF and any text outside the armour lines are dropped.
        return new LicenseFile(armour(LABEL, bytes), envelope);
    }

    /** The file holding this envelope, armoured. */
    public static LicenseFile of(Envelope envelope) {
        return new LicenseFile(armour(LABEL, envelope.bytes()), envelope);
    }

    // ---- the armour ------------------------------------------------------------------------------

    public static String armour(String label, byte[] bytes) {
        String b64 = Base64.getEncoder().encodeToString(bytes);
        StringBuilder sb = new StringBuilder("-----BEGIN ").append(label).append("-----\n");
        // Lines of 76 base64 characters; a 100-character body gives lines of 76 and 24.
        for (int i = 0; i < b64.length(); i += 76) sb.append(b64, i, Math.min(b64.length(), i + 76)).append('\n');
        return sb.append("-----END ").append(label).append("-----\n").toString();
    }

    public static byte[] unarmour(String label, String text) throws LicenseException {
        if (text == null)
            throw new LicenseException("format", "There is no text.");
        String begin = "-----BEGIN " + label + "-----", end = "-----END " + label + "-----";
        int a = text.indexOf(begin);
        if (a < 0) throw new LicenseException("format", "There is no " + begin + " line.");
        // The END line is looked for only after BEGIN, so an END that comes earlier does not
        // count.
        int b = text.indexOf(end, a + begin.length());
        if (b < 0) throw new LicenseException("format", "There is no " + end + " line.");
        StringBuilder b64 = new StringBuilder();
        // Only space, tab, CR and LF are stripped; any other stray character makes the decode
        // fail.
        for (char c : text.substring(a + begin.length(), b).toCharArray())
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n') b64.append(c);
        try {
            byte[] bytes = Base64.getDecoder().decode(b64.toString());
            // An empty body decodes to no bytes; it is rethrown so that it gives the same "not
            // base64" error as bad text.
            if (bytes.length == 0)
                throw new IllegalArgumentException("empty");
            return bytes;
        }
        catch (IllegalArgumentException e) {
            throw new LicenseException("format", "The text between the " + label + " lines is not base64.");
        }
    }

    /** The file as served, armoured. */
    public String toString() {
        return text;
    }

    /** The bytes before armour: the envelope's JSON. */
    public String envelopeJson() {
        return new String(envelope.bytes(), StandardCharsets.UTF_8);
    }
}
