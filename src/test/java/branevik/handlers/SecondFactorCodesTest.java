/*
 * Tests second-factor codes in three ways. Mailed and text-message codes go to a GreenMail SMTP
 * server on loopback through a ServerStatus built from a copy of the default settings. Sends are
 * limited per owner. Authenticator-app codes are checked against a local RFC 6238 calculation and
 * refused when used again.
 */
package branevik.handlers;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import branevik.server.ServerStatus;
import jakarta.mail.internet.MimeMessage;

public class SecondFactorCodesTest {
    /** The code an authenticator app shows now for the key (RFC 6238, SHA-1, 30 s, six digits). */
    static String appShows(byte[] key) throws Exception {
        // The counter is the number of whole 30 s steps since the epoch, put through HMAC-SHA1 as
        // 8 big-endian bytes. The low 4 bits of the last byte pick an offset from 0 to 15. The
        // four bytes from there, with the top bit cleared, are taken mod 1000000 and zero-padded,
        // so 1234567890 gives 567890.
        Mac m = Mac.getInstance("HmacSHA1");
        m.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] h = m.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
        int o = h[h.length - 1] & 15;
        return String.format("%06d", (((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff)) % 1000000);
    }

    @Test
    public void codesGoByMailAndByTextMessage() throws Exception {
        // Port 0 with dynamicPort lets the mail server choose a free port, read back for
        // smtp_server.
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        try {
            Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
            settings.put("server_list", new Vector());
            settings.put("smtp_server", "127.0.0.1:" + smtp.getSmtp().getPort());
            settings.put("smtp_from", "server@example.com");
            // The settings object is changed again further down and channel is expected to follow,
            // so the object passed here stays the one that is read.
            new ServerStatus(false, settings);
            Properties alice = new Properties();
            alice.put("email", "alice@example.com");
            alice.put("phone", "+1 (555) 010-4477");
            assertTrue(SecondFactorCodes.emailReady(null));
            assertFalse(SecondFactorCodes.smsReady(null), "no text gateway yet");
            assertEquals("email", SecondFactorCodes.channel(alice));
            // The mask keeps the first letter of the local part and the whole domain.
            assertEquals("a***@example.com", SecondFactorCodes.masked("email", alice));

            String code = SecondFactorCodes.newCode();
            SecondFactorCodes.send(SecondFactorCodes.channel(alice), alice, code, null, null);
            // {phone} is filled with the phone number's digits and leading plus, so "+1 (555)
            // 010-4477" gives +15550104477 in the second recipient.
            settings.put("twofactor_sms_gateway", "{phone}@sms.example.net");
            settings.put("twofactor_code_delivery", "sms");
            assertEquals("sms", SecondFactorCodes.channel(alice));
            // The text-message mask keeps only the last three digits.
            assertEquals("*******477", SecondFactorCodes.masked("sms", alice));
            SecondFactorCodes.send("sms", alice, code, null, null);

            // Waits up to 10 s for both messages; they are read in sending order, mail first.
            assertTrue(smtp.waitForIncomingEmail(10000, 2));
            MimeMessage[] got = smtp.getReceivedMessages();
            assertEquals("alice@example.com", got[0].getAllRecipients()[0].toString());
            assertEquals("+15550104477@sms.example.net", got[1].getAllRecipients()[0].toString());
            for (MimeMessage m : got)
                assertTrue(m.getContent().toString().contains("code is " + code + ". It is good for 5 minutes"), m.getContent().toString());
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void sendingIsLimitedPerOwner() {
        // An owner no other test uses, so earlier sends do not count against it.
        String owner = "limits@MainUsers";
        assertTrue(SecondFactorCodes.maySend(owner, false));
        // An immediate resend is refused, and resendAfter reports a positive wait.
        assertFalse(SecondFactorCodes.maySend(owner, true), "a resend straight after");
        assertTrue(SecondFactorCodes.resendAfter(owner) > 0);
        // Starts at 1 because the first send already counted, so MAX_PER_WINDOW sends in all are
        // allowed and the next one is refused.
        for (int x = 1; x < SecondFactorCodes.MAX_PER_WINDOW; x++)
            assertTrue(SecondFactorCodes.maySend(owner, false));
        assertFalse(SecondFactorCodes.maySend(owner, false), "too many in the window");
    }

    @Test
    public void anAppCodeIsTakenOnce() throws Exception {
        byte[] key = new byte[20];
        new java.security.SecureRandom().nextBytes(key);
        String secret = com.branevik.client.Common.encodeBase32(key);
        String now = appShows(key);
        // The code one above the current one, wrapping 999999 to 000000, is not accepted.
        assertFalse(SecondFactorCodes.appCode(secret, String.format("%06d", (Integer.parseInt(now) + 1) % 1000000), "alice@MainUsers"));
        assertTrue(SecondFactorCodes.appCode(secret, now, "alice@MainUsers"));
        // Once taken, the same code is refused for that owner.
        assertFalse(SecondFactorCodes.appCode(secret, now, "alice@MainUsers"), "the same code again");
        // A code with letters in it is refused.
        assertFalse(SecondFactorCodes.appCode(secret, "12ab56", "bob@MainUsers"));
    }
}
