/*
 * Packs payloads into the MIME file of one AS4 message. Each payload is streamed into its own part
 * file, in one of two orders: gzip and then encryption under one shared content key, or gzip and
 * then a digesting tee. Its digest is kept in a map keyed by Content-ID, in payload order. When
 * the P-Mode signs, the signature covers the ebMS header, the SOAP Body and those stored digests,
 * so every body must be processed before the signature is written. The envelope and the part files
 * are then written as bare SOAP or as multipart/related. The references in the written signature
 * are read back for the result.
 */
package com.branevik.as2core.as4.msh;

import com.branevik.as2core.as4.As4Limits;
import com.branevik.as2core.as4.ebms.Ebms;
import com.branevik.as2core.as4.ebms.EbmsReader;
import com.branevik.as2core.as4.ebms.EbmsWriter;
import com.branevik.as2core.as4.pmode.PMode;
import com.branevik.as2core.as4.wss.Encryptor;
import com.branevik.as2core.as4.wss.KeyRef;
import com.branevik.as2core.as4.wss.Signer;
import com.branevik.as2core.as4.xml.SecureXml;
import com.branevik.as2core.as4.xml.XmlOut;
import com.branevik.as2core.mime.MimeHeaders;
import com.branevik.as2core.mime.MultipartWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.SecretKey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Turns payloads into the MIME bytes of an AS4 message: the bodies are
 * compressed, then encrypted, each while its digest is taken; where the
 * P-Mode signs, the one signature is laid over the envelope headers and
 * over those digests; then the MIME envelope is written. Everything
 * streams — a body is read, transformed, written, and digested in one
 * pass.
 */
public final class As4Packager {
    private As4Packager() {}

    /**
     * One ds:Reference read back from the written signature: its URI, the DigestMethod Algorithm
     * and the DigestValue decoded from Base64.
     */
    public record SignedRef(String uri, String digestUri, byte[] digestValue) {}

    /**
     * The length is the size of the written file; signedReferences is empty when the P-Mode does
     * not sign.
     */
    public record Packaged(String messageId, String conversationId, Path file,
        String contentType, long length, boolean signed, List<SignedRef> signedReferences) {
        public Packaged {
            // List.copyOf gives an unmodifiable list and throws on a null list or a null element.
            signedReferences = List.copyOf(signedReferences);
        }
    }

    /**
     * Builds one AS4 message. A missing conversation id starts one.
     * The bodies are spooled to {@code dir} and deleted again; the message
     * written there as {@code message.mime} is the caller's to delete.
     */
    public static Packaged pack(As4Parties.Station station, As4Parties.Partner partner,
                                List<As4Parties.OutPayload> payloads, String conversationId,
                                List<Ebms.Property> extraMessageProperties, Path dir) throws IOException {
        PMode pm = partner.pmode();
        PMode.Security sec = pm.security();
        String messageId = EbmsWriter.newMessageId(station.host());
        // A null or empty id gets a fresh value from the same generator as message ids.
        String conversation = conversationId == null || conversationId.isEmpty()
            ? EbmsWriter.newMessageId(station.host()) : conversationId;
        // One content key is created per message and shared by every payload; none is made when
        // not encrypting.
        SecretKey cek = sec.encrypt() ? Encryptor.newKey(sec.cipher()) : null;
        if (sec.encrypt() && partner.encryptionCertificate() == null) {
            throw new IOException("the P-Mode encrypts but the partner has no encryption certificate");
        }

        // pass one of the body: compress, encrypt, digest.
        Map<String, byte[]> digests = new LinkedHashMap<>();
        Map<String, Path> partFiles = new LinkedHashMap<>();
        List<Ebms.PartInfo> parts = new ArrayList<>();
        int n = 0;
        for (As4Parties.OutPayload p : payloads) {
            // Part files are named by position, not by Content-ID, so a Content-ID never has to be
            // a valid file name.
            Path f = dir.resolve("part-" + (n++) + ".bin");
            // The digest uses the P-Mode's digest algorithm. Without encryption it sees exactly
            // the bytes written to the file; with encryption it is handed to the encrypting
            // stream.
            MessageDigest md = newDigest(sec);
            try (OutputStream file = Files.newOutputStream(f)) {
                OutputStream sink = sec.encrypt() ? Encryptor.outputStream(file, cek, List.of(md))
                    : digesting(file, md);
                // the PartProperties carry the cleartext type even when
                // the body that is sent is encrypted.
                OutputStream top = pm.compress() ? new GZIPOutputStream(sink, 64 * 1024) : sink;
                try (InputStream in = p.source().open()) {
                    in.transferTo(top);
                }
                // Closing the top stream writes the gzip trailer and ends the encrypting stream
                // before the digest is read at the next step. The digesting wrapper ignores close,
                // so the file itself is closed once, by the try block.
                top.close();
            }
            digests.put(p.cid(), md.digest());
            partFiles.put(p.cid(), f);

            List<Ebms.Property> props = new ArrayList<>();
            props.add(new Ebms.Property("MimeType", null, p.mimeType()));
            if (p.characterSet() != null) props.add(new Ebms.Property("CharacterSet", null, p.characterSet()));
            if (pm.compress()) props.add(new Ebms.Property("CompressionType", null, "application/gzip"));
            props.addAll(p.extraProperties());
            // The href "cid:" plus the Content-ID matches the Content-ID header that the part gets
            // in the MIME body.
            parts.add(new Ebms.PartInfo("cid:" + p.cid(), props));
        }

        // The P-Mode's own message properties come first, then the extra ones; a null extra list
        // adds nothing.
        List<Ebms.Property> props = new ArrayList<>(pm.messageProperties());
        if (extraMessageProperties != null) props.addAll(extraMessageProperties);
        Ebms.UserMessage um = new Ebms.UserMessage(pm.mpc(),
            new Ebms.MessageInfo(EbmsWriter.now(), messageId, null),
            new Ebms.Party(pm.ourParty(), pm.ourRole()),
            new Ebms.Party(pm.theirParty(), pm.theirRole()),
            new Ebms.Collaboration(pm.agreement(), pm.agreementType(), null,
                pm.serviceType(), pm.service(), pm.action(), conversation),
            props, parts);

        // These wsu:Id values tie the signature to the Messaging element and to the Body written
        // by Envelopes.close(bodyId).
        String messagingId = Envelopes.id("msg");
        String bodyId = Envelopes.id("body");
        XmlOut m = new XmlOut();
        m.start("eb:Messaging")
         .attr("S12:mustUnderstand", "true")
         .attr("wsu:Id", messagingId);
        EbmsWriter.userMessage(m, um);
        m.end();
        // The Messaging XML is serialized once and reused in both the provisional and the final
        // envelope, so the signed element is the one that is sent.
        String messaging = m.toString();

        // the security header: a token, the encrypted keys, the one signature.
        String security = "";
        List<SignedRef> signed = new ArrayList<>();
        // Without signing or encryption the security header stays the empty string and the
        // envelope carries none.
        if (sec.sign() || sec.encrypt()) {
            XmlOut s = new XmlOut();
            s.start("wsse:Security").attr("S12:mustUnderstand", "true");

            if (sec.encrypt()) {
                String tokenId = Envelopes.id("X509");
                // The partner's certificate is embedded as a token only in the BST style; other
                // styles refer to it through the token id alone.
                if (sec.style() == KeyRef.Style.BST) {
                    KeyRef.writeToken(s, tokenId, partner.encryptionCertificate());
                }
                String keyId = Envelopes.id("EK");
                // One EncryptedData id per payload is made before the EncryptedKey, so the key can
                // list them; the loop below hands them out in the same payload order.
                List<String> dataIds = new ArrayList<>();
                for (int i = 0; i < payloads.size(); i++) {
                    dataIds.add(Envelopes.id("ED"));
                }
                Encryptor.writeEncryptedKey(s, keyId, cek, partner.encryptionCertificate(),
                    sec.style(), tokenId, Envelopes.id("STR"), sec.oaepDigest(), dataIds);
                int i = 0;
                for (As4Parties.OutPayload p : payloads) {
                    Encryptor.writeEncryptedData(s, dataIds.get(i++), keyId, p.cid(),
                        sec.cipher(), pm.compress() ? "application/gzip" : p.mimeType());
                }
            }

            if (sec.sign()) {
                // the signed references: the ebMS header and the Body of the
                // envelope as it will be sent, then every payload's digest.
                As4Limits l = As4Limits.defaults();
                // The envelope is parsed without its security header, under the default limits, to
                // get DOM nodes for Messaging and Body to sign. The final envelope places the
                // header before those same strings.
                EbmsReader.SoapEnvelope provisional = EbmsReader.read(
                    SecureXml.parse(
                        (Envelopes.open() + messaging + Envelopes.close(bodyId))
                            .getBytes(StandardCharsets.UTF_8), l.maxXmlDepth(), l.maxXmlElements()), l);
                List<Signer.Target> targets = new ArrayList<>();
                targets.add(Signer.Target.element(messagingId, provisional.messagingElement()));
                targets.add(Signer.Target.element(bodyId, provisional.body()));
                // Attachment targets reuse the digests from pass one, keyed by the bare
                // Content-ID.
                for (Map.Entry<String, byte[]> d : digests.entrySet()) {
                    targets.add(Signer.Target.attachment(d.getKey(), d.getValue()));
                }
                // The signing token gets its own id and carries the station's signing certificate,
                // not the partner's.
                String tokenId = Envelopes.id("X509");
                if (sec.style() == KeyRef.Style.BST) {
                    KeyRef.writeToken(s, tokenId, station.signingCertificate());
                }
                XmlOut sig = new XmlOut();
                Signer.writeSignature(sig, Envelopes.id("SIG"), targets, sec.signatureMethod(),
                    sec.digest(), station.signingKey(), station.signingCertificate(),
                    sec.style(), tokenId, Envelopes.id("KI"), Envelopes.id("STR"));
                String sigXml = sig.toString();
                s.raw(sigXml);
                // The signature is parsed back so the caller learns each reference URI and digest
                // actually signed.
                signed.addAll(references(sigXml));
            }
            s.end();
            security = s.toString();
        }

        // Final order: envelope start, security header, Messaging, then the Body close carrying
        // bodyId.
        byte[] envelope = (Envelopes.open() + security + messaging + Envelopes.close(bodyId))
            .getBytes(StandardCharsets.UTF_8);

        // pass two writes the MIME body; the content-type value (the
        // boundary) is what the caller's headers carry.
        Path file = dir.resolve("message.mime");
        // The root part's Content-ID comes from the message id and is named by the start parameter
        // of the content type.
        String rootCid = "root." + messageId;
        String boundary = MultipartWriter.newBoundary();
        String contentType;
        // With no payloads the envelope alone is the message, sent as application/soap+xml.
        if (payloads.isEmpty()) {
            Files.write(file, envelope);
            contentType = "application/soap+xml; charset=UTF-8";
        } else {
            try (OutputStream out = Files.newOutputStream(file)) {
                MultipartWriter w = new MultipartWriter(out, boundary);
                MimeHeaders root = new MimeHeaders()
                    .add("Content-Type", "application/soap+xml; charset=UTF-8")
                    .add("Content-Transfer-Encoding", "binary")
                    .add("Content-ID", "<" + rootCid + ">");
                try (OutputStream o = w.startPart(root)) {
                    o.write(envelope);
                }
                for (As4Parties.OutPayload p : payloads) {
                    // For example, with compression on and encryption off the part is labelled
                    // application/gzip; encryption always gives application/octet-stream.
                    String ct = sec.encrypt() ? "application/octet-stream"
                        : pm.compress() ? "application/gzip" : p.mimeType();
                    MimeHeaders h = new MimeHeaders()
                        .add("Content-Type", ct)
                        .add("Content-Transfer-Encoding", "binary")
                        .add("Content-ID", "<" + p.cid() + ">");
                    try (OutputStream o = w.startPart(h)) {
                        Files.copy(partFiles.get(p.cid()), o);
                    }
                }
                // The multipart is finished before the file stream closes, so the closing boundary
                // is in the file.
                w.finish();
            }
            contentType = "multipart/related; boundary=\"" + boundary + "\""
                + "; type=\"application/soap+xml\"; start=\"<" + rootCid + ">\"; start-info=\"application/soap+xml\"";
        }
        // the per-part files are in the message now.
        for (Path f : partFiles.values()) Files.deleteIfExists(f);
        return new Packaged(messageId, conversation, file, contentType, Files.size(file),
            sec.sign(), signed);
    }

    /**
     * Any failure to get the algorithm, such as an unknown JCA name, surfaces as an IOException.
     */
    private static MessageDigest newDigest(PMode.Security sec) throws IOException {
        try {
            return MessageDigest.getInstance(sec.digest().alg().jcaName());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Tees every byte into the digest and then into out. close is a no-op, so the caller keeps
     * ownership of out; flush is not passed through.
     */
    private static OutputStream digesting(OutputStream out, MessageDigest md) {
        return new OutputStream() {
            @Override public void write(int b) throws IOException {
                md.update((byte) b);
                out.write(b);
            }

            @Override public void write(byte[] b, int off, int len) throws IOException {
                md.update(b, off, len);
                out.write(b, off, len);
            }

            @Override public void close() {}
        };
    }

    /**
     * The fragment is wrapped in an element declaring the wsse, wsu and ds prefixes so it parses
     * on its own. Each ds:Reference is read in document order, using its first DigestMethod and
     * DigestValue descendants; a missing URI attribute reads as the empty string.
     */
    private static List<SignedRef> references(String signatureXml) throws IOException {
        As4Limits l = As4Limits.defaults();
        String wrapped = "<w xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\""
            + " xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\""
            + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">" + signatureXml + "</w>";
        Document d = SecureXml
            .parse(wrapped.getBytes(StandardCharsets.UTF_8), l.maxXmlDepth(), l.maxXmlElements());
        List<SignedRef> out = new ArrayList<>();
        NodeList refs = d.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Reference");
        for (int i = 0; i < refs.getLength(); i++) {
            Element r = (Element) refs.item(i);
            Element dm = (Element) r
                .getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "DigestMethod").item(0);
            Element dv = (Element) r
                .getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "DigestValue").item(0);
            out.add(new SignedRef(r.getAttribute("URI"), dm.getAttribute("Algorithm"),
                Base64.getDecoder().decode(dv.getTextContent().trim())));
        }
        return out;
    }
}
