package com.branevik.as2core.as4.msh;

import com.branevik.as2core.as4.ebms.Ebms;
import com.branevik.as2core.as4.pmode.PMode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The parties to a transfer: this station, and the one on the other end
 * of a P-Mode.
 */
public final class As4Parties {
    private As4Parties() {}

    /** This station: who it says it is, how it signs, how it opens. */
    public record Station(
        String host,
        PrivateKey signingKey,
        X509Certificate signingCertificate,
        PrivateKey decryptionKey,
        X509Certificate decryptionCertificate
    ) {}

    /** The other end: a P-Mode, and the certificates to trust it by. */
    public record Partner(
        String id,
        PMode pmode,
        List<X509Certificate> signingCertificates,
        X509Certificate encryptionCertificate
    ) {
        public Partner {
            // The list is copied; a null list or a null certificate throws NullPointerException.
            signingCertificates = List.copyOf(signingCertificates);
        }
    }

    /**
     * Supplies a body for a sender to read, from a file or from bytes in
     * memory; each open starts the body anew.
     */
    public interface Source {
        /**
         * Each call returns a new stream from the start of the body; the caller closes it.
         */
        InputStream open() throws IOException;

        static Source of(Path file) {
            // The file is opened at each open() call, not when the Source is made.
            return () -> Files.newInputStream(file);
        }

        static Source of(byte[] data) {
            // The array is not copied, so changes made before open() show in the body.
            return () -> new ByteArrayInputStream(data);
        }
    }

    /**
     * One payload to put in an outgoing message.
     *
     * @param characterSet the CharacterSet PartProperty, or null for none
     * @param extraProperties further PartProperties, for example a file name
     */
    public record OutPayload(
        String cid,
        String mimeType,
        String characterSet,
        Source source,
        List<Ebms.Property> extraProperties
    ) {
        public OutPayload {
            // The cid is written as <cid> in Content-ID and as cid:… in PartInfo. It must be
            // non-empty and hold no angle bracket or space.
            if (cid == null || cid.isEmpty() || cid.indexOf('<') >= 0 || cid.indexOf('>') >= 0 || cid.indexOf(' ') >= 0) {
                throw new IllegalArgumentException("a Content-ID needs RFC 2392 characters: " + cid);
            }
            // A null list becomes an empty one.
            extraProperties = extraProperties == null ? List.of() : List.copyOf(extraProperties);
        }
    }
}
