/*
 * Builds outgoing ebMS signal envelopes as UTF-8 bytes: receipts, pull requests and error signals.
 * Each builder writes an eb:Messaging header with XmlOut and a fresh MessageInfo, then either
 * wraps it unsigned between Envelopes.open and Envelopes.close or hands it to signed. signed first
 * assembles an unsigned draft envelope and parses it back, so the Signer can reference the
 * Messaging and Body elements by their wsu:Id. It then rebuilds the envelope with a wsse:Security
 * header placed before Messaging. error alone builds an unsigned envelope whose Body may carry a
 * SOAP 1.2 fault, and httpStatus gives the matching HTTP status.
 */
package com.branevik.as2core.as4.msh;

import com.branevik.as2core.as4.As4Exception;
import com.branevik.as2core.as4.As4Limits;
import com.branevik.as2core.as4.EbmsError;
import com.branevik.as2core.as4.SoapFaultException;
import com.branevik.as2core.as4.ebms.Ebms;
import com.branevik.as2core.as4.ebms.EbmsReader;
import com.branevik.as2core.as4.ebms.EbmsWriter;
import com.branevik.as2core.as4.pmode.PMode;
import com.branevik.as2core.as4.wss.KeyRef;
import com.branevik.as2core.as4.wss.Signer;
import com.branevik.as2core.as4.xml.SecureXml;
import com.branevik.as2core.as4.xml.XmlOut;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Builds the SOAP Envelopes of our own signals: signed receipts, signal
 * messages and errors. Receipts are signed with the station's signing
 * material.
 */
public final class SignalBuilder {

    /**
     * Only static builders live here, so no instances are created.
     */
    private SignalBuilder() {}

    /** A signal envelope and the ebMS message id it was sent with. */
    public record Signal(String messageId, byte[] envelope) {}

    /** A signed receipt carrying the given non-repudiation references. */
    public static byte[] signedReceipt(As4Parties.Station station, PMode.Security sec,
                                       String refToMessageId, List<Element> references)
            throws IOException {
        XmlOut messaging = new XmlOut();
        // The wsu:Id lets the signature reference this Messaging element; signed receives the same
        // id to build its target.
        String messagingId = Envelopes.id("msg");
        messaging.start("eb:Messaging").attr("S12:mustUnderstand", "true")
                .attr("wsu:Id", messagingId);
        // The receipt carries the given reference elements, and the new message info refers back
        // to refToMessageId.
        EbmsWriter.receiptNr(messaging, info(station, refToMessageId), references);
        messaging.end();
        return signed(station, sec, messaging.toString(), messagingId);
    }

    /**
     * A receipt listing the given part identifiers. When signing is off it
     * returns an unsigned receipt message.
     */
    public static byte[] partReceipt(As4Parties.Station station, PMode.Security sec,
                                     String refToMessageId, List<String> partIdentifiers)
            throws IOException {
        XmlOut messaging = new XmlOut();
        String messagingId = Envelopes.id("msg");
        messaging.start("eb:Messaging").attr("S12:mustUnderstand", "true")
                .attr("wsu:Id", messagingId);
        EbmsWriter.receiptIdentifiers(messaging, info(station, refToMessageId), partIdentifiers);
        messaging.end();
        // This is the unsigned path: with no security values or with signing off, the Messaging
        // header goes straight into an envelope closed with a fresh body id, and its wsu:Id is
        // left unused.
        if (sec == null || !sec.sign()) {
            String body = Envelopes.id("body");
            return (Envelopes.open() + messaging + Envelopes.close(body))
                    .getBytes(StandardCharsets.UTF_8);
        }
        return signed(station, sec, messaging.toString(), messagingId);
    }

    /**
     * A signed pull request. The request message id is returned to correlate
     * the response; the default MPC is left out of the request.
     */
    public static Signal pullRequest(As4Parties.Station station, PMode.Security sec, String mpc)
            throws IOException {
        XmlOut messaging = new XmlOut();
        String messagingId = Envelopes.id("msg");
        // The message info is built once, so the id returned in Signal is the same one written
        // into the request; refTo is null because a pull request answers no message.
        Ebms.MessageInfo info = info(station, null);
        messaging.start("eb:Messaging").attr("S12:mustUnderstand", "true")
                .attr("wsu:Id", messagingId);
        // Passing null omits the MPC. A null, empty or standard default MPC value is treated the
        // same way, so the request only names a non-default partition.
        EbmsWriter.pullRequest(messaging, info,
                mpc == null || mpc.isEmpty()
                        || mpc.equals("http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/defaultMPC")
                        ? null : mpc);
        messaging.end();
        return new Signal(info.messageId(), signed(station, sec, messaging.toString(), messagingId));
    }

    /** A signed error signal, optionally referencing the failing message. */
    public static byte[] signedError(As4Parties.Station station, PMode.Security sec,
                                     As4Exception e, String refToMessageId)
            throws IOException {
        EbmsError err = e.error();
        // An explicit refToMessageId takes precedence over the one carried by the exception; if
        // both are null the signal references no message.
        String ref = refToMessageId != null ? refToMessageId : e.refToMessageId();
        // The description comes from describe rather than the short description, and an empty
        // detail is passed as null.
        Ebms.ErrorSignal signal = new Ebms.ErrorSignal(err.code(), err.severity(), err.category(),
                err.origin(), err.shortDescription(), ref, describe(err),
                e.detail().isEmpty() ? null : e.detail());
        XmlOut messaging = new XmlOut();
        String messagingId = Envelopes.id("msg");
        messaging.start("eb:Messaging").attr("S12:mustUnderstand", "true")
                .attr("wsu:Id", messagingId);
        // The same ref is used both as the message info's reference and as the error's own
        // reference.
        EbmsWriter.errors(messaging, info(station, ref), List.of(signal));
        messaging.end();
        return signed(station, sec, messaging.toString(), messagingId);
    }

    /**
     * An unsigned SOAP 1.2 Envelope carrying the ebMS error signal, with a SOAP
     * fault in the Body for failures.
     */
    public static byte[] error(As4Parties.Station station, As4Exception e, String refToMessageId) {
        EbmsError err = e.error();
        // The reference is chosen the same way as in signedError.
        String ref = refToMessageId != null ? refToMessageId : e.refToMessageId();
        Ebms.ErrorSignal signal = new Ebms.ErrorSignal(err.code(), err.severity(), err.category(),
                err.origin(), err.shortDescription(), ref, describe(err),
                e.detail().isEmpty() ? null : e.detail());

        XmlOut messaging = new XmlOut();
        // No wsu:Id is written because this envelope is never signed.
        messaging.start("eb:Messaging").attr("S12:mustUnderstand", "true");
        // The message info is built inline instead of through info so that a null station is
        // accepted; the message id is then generated with a null host.
        EbmsWriter.errors(messaging,
                new Ebms.MessageInfo(EbmsWriter.now(), EbmsWriter.newMessageId(
                        station == null ? null : station.host()), ref), List.of(signal));
        messaging.end();

        // The Header close and Body open are written by hand here instead of with Envelopes.close,
        // so the fault can be placed inside the Body.
        StringBuilder xml = new StringBuilder(Envelopes.open()).append(messaging)
                .append("</S12:Header><S12:Body>");
        // Only FAILURE severity gets a fault; any other severity leaves the Body empty.
        if (err.severity() == EbmsError.Severity.FAILURE) {
            // A SOAP 1.2 fault; the fault code follows the error kind.
            String code = e instanceof SoapFaultException sf ? sf.code().local()
                    : sender(err) ? "Sender" : "Receiver";
            // A SoapFaultException supplies its own code's local name; otherwise sender chooses,
            // for example DELIVERY_FAILURE gives S12:Receiver and INVALID_HEADER gives S12:Sender.
            XmlOut fault = new XmlOut();
            fault.start("S12:Fault")
                    .start("S12:Code").element("S12:Value", "S12:" + code);
            // Only faults derived from an ebMS error get a Subcode, whose value is eb: followed by
            // the error's short description.
            if (!(e instanceof SoapFaultException)) {
                fault.start("S12:Subcode").element("S12:Value",
                        "eb:" + err.shortDescription()).end();
            }
            // This end closes S12:Code. The Reason text is the error code, a space and the short
            // description, and the end at the next step closes S12:Fault.
            fault.end()
                    .start("S12:Reason").start("S12:Text").attr("xml:lang", "en")
                    .text(err.code() + " " + err.shortDescription()).end().end();
            fault.end();
            xml.append(fault);
        }
        xml.append("</S12:Body></S12:Envelope>");
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The HTTP status an ebMS error is mapped to. */
    public static int httpStatus(EbmsError e) {
        // FAILURE maps to 500, in line with the SOAP fault that error writes; any other severity
        // maps to 200.
        return e.severity() == EbmsError.Severity.FAILURE ? 500 : 200;
    }

    /** True for errors attributed to the message sender (SOAP Sender fault). */
    private static boolean sender(EbmsError e) {
        // Four error kinds count as receiver-side, and every other constant falls to the default
        // and is blamed on the sender.
        return switch (e) {
            case CONNECTION_FAILURE, DELIVERY_FAILURE, DYSFUNCTIONAL_RELIABILITY, OTHER -> false;
            default -> true;
        };
    }

    /**
     * Gives a fuller sentence for the listed security and packaging errors and falls back to the
     * short description for all others; both error builders put it into the signal's description.
     */
    private static String describe(EbmsError e) {
        // A human-readable description of the actual problem.
        return switch (e) {
            case FAILED_AUTHENTICATION -> "The signature of the message could not be validated.";
            case FAILED_DECRYPTION -> "The message could not be decrypted.";
            case POLICY_NONCOMPLIANCE -> "The message does not meet the security policy agreed for this exchange.";
            case PMODE_MISMATCH -> "The message does not match an agreement (P-Mode) of this receiver.";
            case INVALID_HEADER -> "The ebMS header is not valid.";
            case MIME_INCONSISTENCY -> "The MIME structure of the message is not valid.";
            case EXTERNAL_PAYLOAD_ERROR -> "A payload named in the header is not in the message.";
            case DECOMPRESSION_FAILURE -> "A payload could not be decompressed.";
            default -> e.shortDescription();
        };
    }

    /**
     * Each call makes a new timestamp and a message id built from the station host.
     */
    private static Ebms.MessageInfo info(As4Parties.Station station, String refTo) {
        return new Ebms.MessageInfo(EbmsWriter.now(), EbmsWriter.newMessageId(station.host()), refTo);
    }

    /** Sign the Messaging element and the Body; BST = X509 token. */
    private static byte[] signed(As4Parties.Station station, PMode.Security sec,
                                 String messaging, String messagingId) throws IOException {
        // The body id must be the same in the parsed draft and the final envelope, because the
        // signature references it.
        String bodyId = Envelopes.id("body");
        As4Limits limits = As4Limits.defaults();
        // Parses a draft envelope under the default XML depth and element limits to get DOM nodes
        // for Messaging and Body; the final bytes are rebuilt from the same messaging string and
        // body id.
        EbmsReader.SoapEnvelope parsed = EbmsReader.read(SecureXml.parse(
                (Envelopes.open() + messaging + Envelopes.close(bodyId))
                        .getBytes(StandardCharsets.UTF_8), limits.maxXmlDepth(),
                limits.maxXmlElements()), limits);

        List<Signer.Target> targets = new ArrayList<>();
        // Both the Messaging header and the Body are signed, each referenced by its own id.
        targets.add(Signer.Target.element(messagingId, parsed.messagingElement()));
        targets.add(Signer.Target.element(bodyId, parsed.body()));

        XmlOut header = new XmlOut();
        header.start("wsse:Security").attr("S12:mustUnderstand", "true");
        // The token id is generated and passed to the signer whatever the key reference style is.
        String bst = Envelopes.id("X509");
        // Only the BST style writes the signing certificate into the header as a token.
        if (sec.style() == KeyRef.Style.BST) {
            KeyRef.writeToken(header, bst, station.signingCertificate());
        }
        XmlOut sig = new XmlOut();
        // Fresh ids are generated for the Signature, the key info and the security token
        // reference.
        Signer.writeSignature(sig, Envelopes.id("SIG"), targets, sec.signatureMethod(), sec.digest(),
                station.signingKey(), station.signingCertificate(), sec.style(), bst,
                Envelopes.id("KI"), Envelopes.id("STR"));
        // The signature goes after any token inside wsse:Security.
        header.raw(sig.toString());
        header.end();

        // The Security header comes before Messaging inside the SOAP Header.
        return (Envelopes.open() + header + messaging + Envelopes.close(bodyId))
                .getBytes(StandardCharsets.UTF_8);
    }
}
