package com.branevik.client;

import java.security.MessageDigest;
import java.security.SecureRandom;

/** An enrolment code: the ticket that lets one node trust another.

    The code carries a secret and is meant to travel: by paper, by
    messenger, read to another person's ear. It is printable,
    upper-cased, with dashes, and self-checking - a typo dies here
    instead of becoming a broken enrolment.

    No filesystem, no socket, no thread of its own: only Strings and
    arrays of bytes.

    The binary layout of the code is 32 bytes: the secret (16) and
    the "pin prefix" of the node that issued it (16). */
public final class EnrolCode {

    /** Header of every code. A code that does not start with this is
        not an enrolment code at all. */
    public static final String PREFIX = "CFE1";

    /** Length of the opaque secret, in bytes. */
    public static final int SECRET = 16;

    /** Length of the prefix of the pin of the node that issues the
        code, in bytes. */
    public static final int PIN_PREFIX = 16;

    /** Alphabet: 32 symbols in upper case, without the lookalikes
        I/L/O and without U. */
    static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

    /** Characters of the encoded 32 bytes. */
    static final int BODY = 52;

    /** Check characters: a positional sum mod 1021. */
    static final int CHECK = 2;

    static final SecureRandom RANDOM = new SecureRandom();

    final byte[] secret;
    final byte[] pin_prefix;

    /**
     * Stores the arrays without copying. Every caller passes arrays no one else holds, and the
     * accessors hand out clones.
     */
    EnrolCode(byte[] secret, byte[] pin_prefix) {
        this.secret = secret;
        this.pin_prefix = pin_prefix;
    }


    /** Create a code of the node that issues with a random secret.
        @param issuer_pin the full pin of the issuer. */
    public static EnrolCode make(byte[] issuer_pin) {
        if (issuer_pin == null || issuer_pin.length < PIN_PREFIX)
            throw new IllegalArgumentException("a code needs the issuer's pin");
        byte[] s = new byte[SECRET];
        RANDOM.nextBytes(s);
        byte[] p = new byte[PIN_PREFIX];
        System.arraycopy(issuer_pin, 0, p, 0, PIN_PREFIX);
        return new EnrolCode(s, p);
    }


    /** Wrap an existing secret. */
    public static EnrolCode of(byte[] secret, byte[] issuer_pin) {
        if (secret == null || secret.length != SECRET)
            throw new IllegalArgumentException("a code's secret is " + SECRET + " bytes");
        byte[] p = new byte[PIN_PREFIX];
        System.arraycopy(issuer_pin, 0, p, 0, PIN_PREFIX);
        return new EnrolCode(secret.clone(), p);
    }


    public byte[] secret() { return secret.clone(); }

    /** The pin fragment of the node that issued the code. */
    public byte[] pinPrefix() { return pin_prefix.clone(); }

    /** True if the given pin starts with the pin prefix that issued
        the code. */
    public boolean issuedBy(byte[] pin) {
        // Only the first PIN_PREFIX bytes are compared, so a full pin matches. A short or null pin
        // is a non-match, not an error.
        if (pin == null || pin.length < PIN_PREFIX) return false;
        byte[] p = new byte[PIN_PREFIX];
        System.arraycopy(pin, 0, p, 0, PIN_PREFIX);
        return MessageDigest.isEqual(p, pin_prefix);
    }


    /** The identity, in a form fit to be read to another person's ear:
        the first 8 bytes of the pin prefix in hex, in dash-separated
        groups of four digits. */
    public String issuerFingerprint() {
        StringBuilder sb = new StringBuilder(19);
        for (int x = 0; x < 8; x++) {
            if (x > 0 && x % 2 == 0) sb.append('-');
            // Character.forDigit returns lower-case letters, and the mask drops the sign extension
            // of negative bytes. Eight bytes give 16 digits and three dashes, 19 characters.
            sb.append(Character.toUpperCase(Character.forDigit((pin_prefix[x] >> 4) & 0xf, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(pin_prefix[x] & 0xf, 16)));
        }
        return sb.toString();
    }


    /** The code as text: PREFIX, then body + check in groups of six. */
    public String text() {
        byte[] all = new byte[SECRET + PIN_PREFIX];
        System.arraycopy(secret, 0, all, 0, SECRET);
        System.arraycopy(pin_prefix, 0, all, SECRET, PIN_PREFIX);
        String body = encode(all);              // BODY characters
        body = body + check(body);              // + CHECK characters
        StringBuilder sb = new StringBuilder(PREFIX);
        // 54 characters make nine groups of six, so the text is 4 + 9 * 7 = 67 characters long.
        for (int x = 0; x < body.length(); x = x + 6)
            sb.append('-').append(body, x, Math.min(body.length(), x + 6));
        return sb.toString();
    }


    /** Read a code from text as it was typed: it ignores whitespace and
        dashes, undoes look-alike confusions (I/L -> 1 and O -> 0) and
        verifies the check. Anything odd dies with an explanatory
        message meant for whoever typed the code.

        @param text the code as typed. */
    public static EnrolCode parse(String text) {
        if (text == null) throw new IllegalArgumentException("No code was given.");
        StringBuilder sb = new StringBuilder(text.length());
        for (int x = 0; x < text.length(); x++) {
            // Upper-casing first lets lower-case input through and makes the i/l/o repairs below
            // apply to it too.
            char c = Character.toUpperCase(text.charAt(x));
            if (c == ' ' || c == '-' || c == '\t' || c == '\r' || c == '\n') continue;
            sb.append(c);
        }
        String s = sb.toString();
        if (!s.startsWith(PREFIX))
            throw new IllegalArgumentException("This is not an enrolment code: it does not start with " + PREFIX + ".");
        // Look-alike repair happens only after this point, so the header must be typed as is;
        // "CFEI" is refused.
        s = s.substring(PREFIX.length());
        if (s.length() != BODY + CHECK)
            throw new IllegalArgumentException("The code is not complete: it has " + s.length()
                    + " of " + (BODY + CHECK) + " characters after " + PREFIX + ".");
        StringBuilder clean = new StringBuilder(s.length());
        for (int x = 0; x < s.length(); x++) {
            char c = s.charAt(x);
            if (c == 'I' || c == 'L') c = '1';
            else if (c == 'O') c = '0';
            if (ALPHABET.indexOf(c) < 0)
                throw new IllegalArgumentException("The code was mistyped: '" + s.charAt(x)
                        + "' cannot be part of a code.");
            clean.append(c);
        }
        // The check is computed on the repaired characters, so a look-alike fixed above does not
        // count as a typo.
        if (!check(clean.substring(0, BODY)).equals(clean.substring(BODY)))
            throw new IllegalArgumentException("The code was mistyped.");
        byte[] all = decode(clean.substring(0, BODY));
        if (all == null) throw new IllegalArgumentException("The code was mistyped.");
        byte[] secret = new byte[SECRET];
        byte[] prefix = new byte[PIN_PREFIX];
        System.arraycopy(all, 0, secret, 0, SECRET);
        System.arraycopy(all, SECRET, prefix, 0, PIN_PREFIX);
        return new EnrolCode(secret, prefix);
    }


    static String encode(byte[] b) {
        StringBuilder sb = new StringBuilder(BODY);
        int bits = 0;
        int have = 0;
        for (int x = 0; x < b.length; x++) {
            bits = (bits << 8) | (b[x] & 0xff);
            have = have + 8;
            while (have >= 5) {
                sb.append(ALPHABET.charAt((bits >> (have - 5)) & 0x1f));
                have = have - 5;
            }
            // Keeps only the bits not yet emitted, fewer than 5, so the int never grows past 12
            // bits however long the input.
            bits = bits & ((1 << have) - 1);
        }
        // 32 bytes are 256 bits: 51 full characters plus one last bit. That bit is padded with
        // four zero bits into a 52nd character, which is why BODY is 52.
        if (have > 0) sb.append(ALPHABET.charAt((bits << (5 - have)) & 0x1f));
        return sb.toString();
    }


    /** The inverse of {@link #encode}: null if the body does not decode
        to exactly 32 bytes with a zero tail. */
    static byte[] decode(String s) {
        byte[] out = new byte[SECRET + PIN_PREFIX];
        int bits = 0;
        int have = 0;
        int n = 0;
        for (int x = 0; x < s.length(); x++) {
            bits = (bits << 5) | ALPHABET.indexOf(s.charAt(x));
            have = have + 5;
            if (have >= 8) {
                // With BODY characters at most 32 bytes come out, so this only stops a longer
                // input.
                if (n >= out.length) return null;
                out[n++] = (byte) ((bits >> (have - 8)) & 0xff);
                have = have - 8;
            }
            // As in encode, fewer than 8 pending bits remain, so the shift cannot overflow.
            bits = bits & ((1 << have) - 1);
        }
        // 52 characters carry 260 bits, four more than 32 bytes. Those leftover bits must be zero,
        // so a body that passes the check can still be refused here.
        return (n == out.length && bits == 0) ? out : null;
    }


    /** The two characters of the check: a positional sum mod 1021
        (a prime), which catches any single substitution. */
    static String check(String body) {
        int sum = 0;
        for (int x = 0; x < body.length(); x++)
            sum = (sum + (x + 1) * ALPHABET.indexOf(body.charAt(x))) % 1021;
        // The sum is at most 1020, below 32 * 32, so it fits in two 5-bit characters. Example:
        // body "01" gives 1*0 + 2*1 = 2, check "02".
        return "" + ALPHABET.charAt((sum >> 5) & 0x1f) + ALPHABET.charAt(sum & 0x1f);
    }


    /** Compact representation, safe to print in logs: it shows only
        the fingerprint, not the secret. */
    @Override
    public String toString() {
        return "enrolment code of the node " + issuerFingerprint();
    }
}
