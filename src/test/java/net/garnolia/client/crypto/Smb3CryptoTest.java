/*
 * Tests SMB signing and AEAD encryption built on derived keys. The first test feeds the same
 * negotiate and setup bytes into a client hash and into a copy taken after negotiate, shows that
 * both ends derive the same signing key, then signs an echo request for each dialect and checks
 * that a changed command fails verification. The second test derives keys for each preferred
 * cipher, seals a message, and checks that it opens only while the associated data is unchanged.
 */
package net.garnolia.client.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import net.garnolia.client.smb2.Smb2Command;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.smb2.Smb2EchoRequest;

public class Smb3CryptoTest {

    @Test
    public void signedMessageVerifiesAndAChangeBreaksIt() {
        PreauthIntegrity client = new PreauthIntegrity();
        byte[] negotiate = "negotiate".getBytes();
        client.update(negotiate, 0, negotiate.length);
        // Copying after the negotiate update gives the server the same running state, so both
        // hashes see identical input from here on.
        PreauthIntegrity server = client.copy();
        byte[] setup = "session setup".getBytes();
        client.update(setup, 0, setup.length);
        server.update(setup, 0, setup.length);
        byte[] sessionKey = Crypto.random(16);
        // The session key is passed for both key arguments; the last argument takes a cipher id,
        // the same position the second test fills from Smb3Ciphers.preferred().
        Smb3Keys c = Smb3Keys.derive(Smb2Dialect.SMB_3_1_1, sessionKey, sessionKey, client.value(), 2);
        Smb3Keys s = Smb3Keys.derive(Smb2Dialect.SMB_3_1_1, sessionKey, sessionKey, server.value(), 2);
        assertArrayEquals(c.signingKey, s.signingKey);

        for (Smb2Dialect d : new Smb2Dialect[] {Smb2Dialect.SMB_2_1, Smb2Dialect.SMB_3_0, Smb2Dialect.SMB_3_1_1}) {
            Smb3Keys k = Smb3Keys.derive(d, sessionKey, sessionKey, client.value(), 0);
            // The encoded echo request is padded with zeros to 68 bytes, a 64-byte header followed
            // by four more bytes.
            byte[] msg = Arrays.copyOf(new Smb2EchoRequest().encode().array(), 68);
            Smb2Signing.sign(d, k.signingKey, msg, 0, msg.length);
            // sign must set the value 8 in byte 16 of the message itself, not only write a
            // signature.
            assertEquals(8, msg[16] & 8, "the SIGNED flag is set");
            assertTrue(Smb2Signing.verify(d, k.signingKey, msg, 0, msg.length));
            // Byte 12 holds the command, and replacing it with LOGOFF after signing must break
            // verification.
            msg[12] = (byte) Smb2Command.LOGOFF;
            assertFalse(Smb2Signing.verify(d, k.signingKey, msg, 0, msg.length));
        }
    }

    @Test
    public void encryptedMessageOpensOnlyWithItsKeyAndHeader() throws GeneralSecurityException {
        byte[] sessionKey = Crypto.random(16);
        for (int id : Smb3Ciphers.preferred()) {
            Smb3Keys k = Smb3Keys.derive(Smb2Dialect.SMB_3_1_1, sessionKey, sessionKey, new byte[64], id);
            // Cipher ids 3 and above get 32-byte keys, and lower ids get 16-byte keys.
            assertEquals(id >= 3 ? 32 : 16, k.encryptionKey.length);
            // The encryption and decryption keys must differ.
            assertFalse(Arrays.equals(k.encryptionKey, k.decryptionKey));
            AeadCipher cipher = Smb3Ciphers.forId(id);
            // The nonce is a 7 followed by zeros, sized to the cipher's own nonce length.
            byte[] nonce = Arrays.copyOf(new byte[] {7}, cipher.nonceLength());
            byte[] aad = new byte[32];
            byte[] plain = "an SMB2 message".getBytes();
            byte[] tag = new byte[16];
            byte[] sealed = cipher.encrypt(k.encryptionKey, nonce, aad, plain, 0, plain.length, tag);
            assertFalse(Arrays.equals(plain, sealed));
            assertArrayEquals(plain, cipher.decrypt(k.encryptionKey, nonce, aad, sealed, 0, sealed.length, tag));
            // Changing one byte of the associated data must make decryption throw.
            aad[31] = 1;
            assertThrows(GeneralSecurityException.class,
                () -> cipher.decrypt(k.encryptionKey, nonce, aad, sealed, 0, sealed.length, tag));
        }
    }
}
