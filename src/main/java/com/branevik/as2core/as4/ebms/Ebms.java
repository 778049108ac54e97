package com.branevik.as2core.as4.ebms;

import com.branevik.as2core.as4.EbmsError;

import java.util.List;

import org.w3c.dom.Element;

/**
 * The ebMS 3.0 message structure, as it comes off the wire.
 *
 * <p>These are data carriers, not an object model: the parsed message consists of these plus the original DOM elements they were read from.</p>
 *
 * <p>The elements live in the core namespace, {@code http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/}.</p>
 *
 * <h2>What this layer does and does not enforce</h2>
 *
 * <p>Structure only. Correlation of receipts with user messages and P-Mode checks are not made here.</p>
 */
public final class Ebms {

  /**
   * Holder for the nested records only; it has no instances.
   */
  private Ebms() { }

  /**
   * One {@code eb:PartyId}.
   *
   * @param type  {@code eb:PartyId/@type}; {@code null} when the value is a bare URI
   * @param value the identifier
   */
  public record PartyId(String type, String value) { }

  /**
   * {@code eb:From}/{@code eb:To}.
   *
   * @param ids  the party identifiers
   * @param role the {@code eb:Role}
   */
  public record Party(List<PartyId> ids, String role) {

    /**
     * List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not show
     * here. It throws NullPointerException on a null list or a null entry, so ids must be
     * non-null.
     */
    public Party {
      ids = List.copyOf(ids);
    }

    /**
     * The first identifier.
     *
     * @return the identifier value, or an empty string when there is none
     *
     */
    public String first() {
      // EbmsReader never builds a Party without a PartyId, so the empty-string branch only matters
      // for parties built elsewhere.
      return ids.isEmpty() ? "" : ids.get(0).value();
    }
  }

  /**
   * {@code eb:Property}.
   *
   * @param name  {@code @name}
   * @param type  {@code @type}, may be {@code null}
   * @param value the property value
   */
  public record Property(String name, String type, String value) { }

  /**
   * {@code eb:MessageInfo}.
   *
   * @param timestamp       {@code eb:Timestamp} in the original lexical form
   * @param messageId       {@code eb:MessageId}
   * @param refToMessageId  {@code eb:RefToMessageId}, or {@code null}
   */
  public record MessageInfo(String timestamp, String messageId, String refToMessageId) { }

  /**
   * {@code eb:CollaborationInfo}.
   *
   * @param agreementRef    {@code eb:AgreementRef}, or {@code null}
   * @param agreementType   {@code eb:AgreementRef/@type}
   * @param agreementPmode  {@code eb:AgreementRef/@pmode}
   * @param serviceType     {@code eb:Service/@type}
   * @param service         {@code eb:Service}
   * @param action          {@code eb:Action}
   * @param conversationId  {@code eb:ConversationId}
   */
  public record Collaboration(String agreementRef, String agreementType, String agreementPmode, String serviceType, String service, String action,
      String conversationId) { }

  /**
   * {@code eb:PartInfo}.
   *
   * @param href       {@code @href}; a {@code cid:} reference into the MIME package, otherwise another reference or {@code null}
   * @param properties {@code eb:PartProperties}
   */
  public record PartInfo(String href, List<Property> properties) {

    /**
     * Same copy rule as Party: properties must be non-null and hold no null entries. An empty list
     * is allowed.
     */
    public PartInfo {
      properties = List.copyOf(properties);
    }

    /**
     * The content id, i.e. the {@code href} without its {@code cid:} scheme.
     *
     * @return the content id or {@code null} when the href is not a {@code cid:} reference
     *
     */
    public String cid() {
      // The scheme match ignores case and compares only the first four characters, so "CID:a1"
      // gives "a1" and a bare "cid:" gives an empty string.
      return href != null && href.regionMatches(true, 0, "cid:", 0, 4) ? href.substring(4) : null;
    }

    /**
     * A named property.
     *
     * @param name the property name
     *
     * @return the value or {@code null}
     *
     */
    public String property(String name) {
      // Names compare exactly and with case. With duplicate names, the first property in document
      // order wins.
      for (Property p : properties) {
        if (p.name().equals(name)) {
          return p.value();
        }
      }
      return null;
    }

    /**
     * {@code CompressionType: application/gzip}.
     *
     * @return {@code true} if the part is gzip-compressed
     *
     */
    public boolean gzip() {
      String c = property("CompressionType");
      // The value is trimmed and compared without case, so " Application/GZIP " counts as gzip.
      // Any other or absent CompressionType means not compressed.
      return c != null && c.trim().equalsIgnoreCase("application/gzip");
    }
  }

  /**
   * An {@code eb:UserMessage}.
   *
   * @param mpc        {@code @mpc}, null when the default MPC applies
   * @param info       {@code eb:MessageInfo}
   * @param from       {@code eb:From}
   * @param to         {@code eb:To}
   * @param collaboration {@code eb:CollaborationInfo}
   * @param properties {@code eb:MessageProperties}
   * @param parts      {@code eb:PayloadInfo/eb:PartInfo}
   */
  public record UserMessage(String mpc, MessageInfo info, Party from, Party to, Collaboration collaboration, List<Property> properties, List<PartInfo> parts) {

    /**
     * Both lists are copied and must be non-null. The reader passes empty lists when
     * MessageProperties or PayloadInfo is absent.
     */
    public UserMessage {
      properties = List.copyOf(properties);
      parts = List.copyOf(parts);
    }

    /**
     * @return the effective MPC, the default one when none is named
     *
     */
    public String mpcOrDefault() {
      // An empty mpc counts as absent. Since the reader trims attributes, a whitespace-only mpc
      // also ends up with the default.
      return mpc != null && !mpc.isEmpty() ? mpc : "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/defaultMPC";
    }

    /**
     * A named message property.
     *
     * @param name the property name
     *
     * @return the value or {@code null}
     *
     */
    public String property(String name) {
      // First match wins, compared exactly and with case.
      for (Property p : properties) {
        if (p.name().equals(name)) {
          return p.value();
        }
      }
      return null;
    }
  }

  /**
   * An {@code eb:Error}.
   *
   * @param errorCode         {@code @errorCode}
   * @param severity          {@code @severity}
   * @param category          {@code @category}
   * @param origin            {@code @origin}
   * @param shortDescription  {@code @shortDescription}
   * @param refToMessageInError {@code @refToMessageInError}
   * @param description       {@code eb:Description}
   * @param detail            {@code eb:ErrorDetail}
   */
  public record ErrorSignal(String errorCode, EbmsError.Severity severity, String category, String origin, String shortDescription, String refToMessageInError,
      String description, String detail) {

    /**
     * @return the known definition of {@link #errorCode()}, as {@link EbmsError#of(String)} resolves it
     *
     */
    public EbmsError known() {
      return EbmsError.of(errorCode);
    }
  }

  /**
   * The content of an {@code eb:Receipt}: the non-repudiation references and the {@code MessagePartIdentifier} values.
   *
   * @param nrReferences   the {@code ds:Reference} elements of {@code NonRepudiationInformation}
   * @param partIdentifiers the {@code MessagePartIdentifier} values
   * @param element        the {@code eb:Receipt} element
   */
  public record Receipt(List<Element> nrReferences, List<String> partIdentifiers, Element element) {

    /**
     * The lists are copied, but the DOM elements in them are shared with the source document.
     */
    public Receipt {
      nrReferences = List.copyOf(nrReferences);
      partIdentifiers = List.copyOf(partIdentifiers);
    }
  }

  /**
   * {@code eb:PullRequest}.
   *
   * @param mpc {@code @mpc}, null when absent
   */
  public record PullRequest(String mpc) { }

  /**
   * An {@code eb:SignalMessage}: {@code MessageInfo} plus exactly one of a Receipt, a PullRequest or Errors.
   *
   * @param info        {@code eb:MessageInfo}
   * @param receipt     the receipt, when this is one
   * @param errors      the errors when this is an error signal
   * @param pullRequest the pull request, when this is one
   */
  public record SignalMessage(MessageInfo info, Receipt receipt, List<ErrorSignal> errors, PullRequest pullRequest) {

    /**
     * errors is never null after construction. The reader passes an empty list for a receipt or
     * pull request, and receipt and pullRequest stay null when the signal is not of that kind.
     */
    public SignalMessage {
      errors = List.copyOf(errors);
    }
  }

  /**
   * {@code eb:Messaging}.
   *
   * @param element     the {@code eb:Messaging} element
   * @param userMessage the user message, or {@code null} for a pure signal
   * @param signals     the signal messages
   */
  public record Messaging(Element element, UserMessage userMessage, List<SignalMessage> signals) {

    /**
     * signals may be empty only when userMessage is set. EbmsReader enforces that; this
     * constructor does not.
     */
    public Messaging {
      signals = List.copyOf(signals);
    }
  }
}
