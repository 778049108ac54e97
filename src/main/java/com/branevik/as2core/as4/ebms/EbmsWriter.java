/*
 * Writes ebMS header elements through an XmlOut writer: user messages, signed and unsigned
 * Receipts, Error signals and pull requests. Each public renderer opens its outer element, writes
 * MessageInfo through the shared messageInfo helper, then its own children, and closes each start
 * with a matching end so the writer's nesting returns to where it began. The output is child order
 * exactly as the calls run, so reordering statements reorders the XML. The signed Receipt embeds
 * DOM references after exclusive canonicalization rather than rebuilding them element by element.
 */
package com.branevik.as2core.as4.ebms;

import com.branevik.as2core.as4.xml.ExcC14n;
import com.branevik.as2core.as4.xml.XmlOut;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Renders the parsed model back to the ebMS header elements that get signed and sent.
 *
 * <p>Only the messages this node originates are rendered here.
 */
public final class EbmsWriter {

    private EbmsWriter() {}

    /** Mints a unique MessageId; the domain is stripped to letters, digits, dots and dashes. */
    public static String newMessageId(String domain) {
        // Every character outside letters, digits, dot and dash is removed; for example "ex
        // ample.org/x" becomes "example.orgx", and a null domain or one stripped to nothing falls
        // back to the fixed default domain.
        String d = domain == null ? "" : domain.replaceAll("[^A-Za-z0-9.\\-]", "");
        return UUID.randomUUID() + "@" + (d.isEmpty() ? "as4.crushmft" : d);
    }

    /** The Timestamp, in UTC, truncated to milliseconds. */
    public static String now() {
        // Instant.toString gives ISO-8601 in UTC with a trailing Z, so 12:00:00.123456789Z is
        // written as 12:00:00.123Z after truncation.
        return Instant.now().truncatedTo(java.time.temporal.ChronoUnit.MILLIS).toString();
    }

    /**
     * Shared by every renderer here; RefToMessageId is written only when present, so a null
     * reference leaves the element out entirely.
     */
    public static void messageInfo(XmlOut x, Ebms.MessageInfo i) {
        x.start("eb:MessageInfo");
        x.element("eb:Timestamp", i.timestamp());
        x.element("eb:MessageId", i.messageId());
        if (i.refToMessageId() != null) x.element("eb:RefToMessageId", i.refToMessageId());
        x.end();
    }

    public static void userMessage(XmlOut x, Ebms.UserMessage m) {
        // Children follow a fixed sequence: MessageInfo, PartyInfo, CollaborationInfo, then the
        // optional MessageProperties and PayloadInfo.
        x.start("eb:UserMessage").attr("mpc", m.mpc());
        messageInfo(x, m.info());
        x.start("eb:PartyInfo");
        party(x, "eb:From", m.from());
        party(x, "eb:To", m.to());
        x.end();
        x.start("eb:CollaborationInfo");
        Ebms.Collaboration c = m.collaboration();
        if (c.agreementRef() != null) {
            x.start("eb:AgreementRef")
                    .attr("type", c.agreementType())
                    .attr("pmode", c.agreementPmode())
                    .text(c.agreementRef())
                    .end();
        }
        x.start("eb:Service").attr("type", c.serviceType()).text(c.service()).end();
        x.element("eb:Action", c.action());
        x.element("eb:ConversationId", c.conversationId());
        x.end();
        // Empty property or part lists omit the wrapper element instead of writing an empty one.
        if (!m.properties().isEmpty()) {
            x.start("eb:MessageProperties");
            properties(x, m.properties());
            x.end();
        }
        if (!m.parts().isEmpty()) {
            x.start("eb:PayloadInfo");
            // Each part gets its own PartInfo, and PartProperties appears only when that part has
            // properties.
            for (Ebms.PartInfo p : m.parts()) {
                x.start("eb:PartInfo").attr("href", p.href());
                if (!p.properties().isEmpty()) {
                    x.start("eb:PartProperties");
                    properties(x, p.properties());
                    x.end();
                }
                x.end();
            }
            x.end();
        }
        x.end();
    }

    /**
     * Writes every PartyId in list order before the single Role.
     */
    private static void party(XmlOut x, String qname, Ebms.Party p) {
        x.start(qname);
        for (Ebms.PartyId id : p.ids()) {
            x.start("eb:PartyId").attr("type", id.type()).text(id.value()).end();
        }
        x.element("eb:Role", p.role());
        x.end();
    }

    /**
     * Each property is one element carrying name and type attributes with the value as text.
     */
    private static void properties(XmlOut x, List<Ebms.Property> props) {
        for (Ebms.Property p : props) {
            x.start("eb:Property").attr("name", p.name()).attr("type", p.type()).text(p.value()).end();
        }
    }

    // ----- signal messages this node originates -------------

    /**
     * A signed Receipt. Each {@code ebbp:MessagePartNRInformation} carries one of the
     * given {@code dsig:Reference} elements in exclusive canonical form.
     *
     * @param references one per signed URI
     */
    public static void receiptNr(XmlOut x, Ebms.MessageInfo info, List<org.w3c.dom.Element> references) {
        x.start("eb:SignalMessage");
        messageInfo(x, info);
        x.start("eb:Receipt").start("ebbp:NonRepudiationInformation");
        for (org.w3c.dom.Element r : references) {
            x.start("ebbp:MessagePartNRInformation");
            // Exclusive canonical form of the reference, with no inclusive namespace prefixes.
            x.raw(new String(ExcC14n.canonicalize(r, java.util.List.of()), StandardCharsets.UTF_8));
            x.end();
        }
        // Closes NonRepudiationInformation, Receipt and SignalMessage, the reverse of the order
        // they were opened.
        x.end().end().end();
    }

    /** An unsigned Receipt naming the parts by identifier. */
    public static void receiptIdentifiers(XmlOut x, Ebms.MessageInfo info, List<String> partIdentifiers) {
        x.start("eb:SignalMessage");
        messageInfo(x, info);
        x.start("eb:Receipt").start("ebbp:NonRepudiationInformation");
        for (String id : partIdentifiers) {
            x.start("ebbp:MessagePartNRInformation").element("ebbp:MessagePartIdentifier", id).end();
        }
        x.end().end().end();
    }

    /** One or more Errors in a single signal message. */
    public static void errors(XmlOut x, Ebms.MessageInfo info, List<Ebms.ErrorSignal> errors) {
        x.start("eb:SignalMessage");
        messageInfo(x, info);
        // All errors share the one MessageInfo; an empty list yields a SignalMessage holding only
        // MessageInfo.
        for (Ebms.ErrorSignal e : errors) {
            x.start("eb:Error")
                    .attr("category", e.category())
                    .attr("errorCode", e.errorCode())
                    .attr("origin", e.origin())
                    .attr("refToMessageInError", e.refToMessageInError())
                    .attr("severity", e.severity().wire())
                    .attr("shortDescription", e.shortDescription());
            if (e.description() != null) {
                // Description is written only when present and is always tagged as English.
                x.start("eb:Description").attr("xml:lang", "en").text(e.description()).end();
            }
            if (e.detail() != null) x.element("eb:ErrorDetail", e.detail());
            x.end();
        }
        x.end();
    }

    /** A client-pull request. */
    public static void pullRequest(XmlOut x, Ebms.MessageInfo info, String mpc) {
        x.start("eb:SignalMessage");
        messageInfo(x, info);
        // The pull request is an empty element whose only content is its mpc attribute.
        x.start("eb:PullRequest").attr("mpc", mpc).end();
        x.end();
    }
}
