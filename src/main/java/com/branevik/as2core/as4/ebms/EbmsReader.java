/*
 * Turns a namespace-aware DOM into the SOAP 1.2 envelope parts and the Ebms records, throwing at
 * the first rule broken. read checks the envelope and header layout, gathers wsse:Security headers
 * and the single eb:Messaging, then hands that element to messaging, which sends each child to
 * userMessage or signalMessage; these descend through messageInfo, party, collaboration,
 * properties, payloadInfo, receipt and error. Every step goes through the shared helpers children,
 * text, attr, once and ebName, which enforce the no-mixed-content, text-only and at-most-once
 * rules. The methods are static and keep no state; the As4Limits value is passed down for the id
 * length, part count and receipt reference count.
 */
package com.branevik.as2core.as4.ebms;

import com.branevik.as2core.as4.As4Exception;
import com.branevik.as2core.as4.As4Limits;
import com.branevik.as2core.as4.EbmsError;
import com.branevik.as2core.as4.SoapFaultException;

import java.net.URI;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads an ebMS 3.0 message off a DOM, enforcing SOAP 1.2 and the structure's occurrence rules: SOAP 1.1 is rejected as a {@code VersionMismatch}, no
 * {@code eb:UserMessage} twice, no two {@code eb:SignalMessage} elements of the same kind, exactly one signal kind per signal, a message id at most
 * {@link As4Limits#messageIdMaxChars()} characters long, and no text mixed with elements.
 *
 * <p>It does not check correlation between messages or P-Mode rules.</p>
 */
public final class EbmsReader {

  /**
   * Holds only static methods, so it is never instantiated.
   */
  private EbmsReader() { }

  /**
   * The parsed SOAP 1.2 envelope around an ebMS message.
   *
   * @param document         the source document
   * @param envelope         {@code soap:Envelope}
   * @param header           {@code soap:Header}
   * @param body             {@code soap:Body}
   * @param messagingElement {@code eb:Messaging}
   * @param securityHeaders  the {@code wsse:Security} headers carried in the SOAP header
   * @param messaging        the parsed message
   */
  public record SoapEnvelope(Document document, Element envelope, Element header, Element body, Element messagingElement, List<Element> securityHeaders,
      Ebms.Messaging messaging) {

    public SoapEnvelope {
      // List.copyOf gives the record an unmodifiable list, so later changes to the reader's
      // working list cannot show through it.
      securityHeaders = List.copyOf(securityHeaders);
    }
  }

  /**
   * Reads the SOAP 1.2 envelope.
   *
   * @param d      the document
   * @param limits the counting limits
   *
   * @return the envelope
   *
   * @throws As4Exception a {@link SoapFaultException} for a document that is not a SOAP 1.2 envelope or an unsupported mustUnderstand header, an
   *     {@code InvalidHeader} error otherwise
   *
   */
  public static SoapEnvelope read(Document d, As4Limits limits) throws As4Exception {
    Element env = d.getDocumentElement();

    // SOAP 1.1 is tested before the general check so that a 1.1 envelope gets this specific
    // detail; both cases raise a VersionMismatch fault.
    if ("http://schemas.xmlsoap.org/soap/envelope/".equals(env.getNamespaceURI()) && "Envelope".equals(env.getLocalName())) {
      throw new SoapFaultException(SoapFaultException.Code.VERSION_MISMATCH, "SOAP 1.1 is not supported; AS4 uses SOAP 1.2");
    }

    if (!is(env, "http://www.w3.org/2003/05/soap-envelope", "Envelope")) {
      throw new SoapFaultException(SoapFaultException.Code.VERSION_MISMATCH, "the document is not a SOAP 1.2 envelope");
    }

    Element header = null;
    Element body = null;
    for (Element c : children(env)) {
      // A Header is taken only while neither Header nor Body has been seen, so a second Header or
      // a Header after the Body falls through to the error branch; for example Envelope(Body,
      // Header) fails on the Header.
      if (is(c, "http://www.w3.org/2003/05/soap-envelope", "Header") && header == null && body == null) {
        header = c;
      } else if (is(c, "http://www.w3.org/2003/05/soap-envelope", "Body") && body == null) {
        body = c;
      } else {
        throw invalid("unexpected element " + name(c) + " in the SOAP envelope");
      }
    }
    // Header is required here because eb:Messaging lives in it.
    if (header == null) {
      throw invalid("the SOAP envelope has no Header, so no eb:Messaging");
    }
    if (body == null) {
      throw invalid("the SOAP envelope has no Body");
    }

    Element messaging = null;
    List<Element> security = new ArrayList<>();
    // Only eb:Messaging and wsse:Security are understood; any other header is skipped unless it
    // demands to be understood. Security is tested before mustUnderstand, so a Security header
    // with mustUnderstand set is still accepted.
    for (Element h : children(header)) {
      if (is(h, "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", "Messaging")) {
        if (messaging != null) {
          throw invalid("more than one eb:Messaging header");
        }
        messaging = h;
      } else if (is(h, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security")) {
        security.add(h);
      } else if (mustUnderstand(h)) {
        throw new SoapFaultException(SoapFaultException.Code.MUST_UNDERSTAND, "header " + name(h) + " must be understood and is not supported");
      }
    }
    if (messaging == null) {
      throw invalid("no eb:Messaging header");
    }
    // The Messaging header must itself declare mustUnderstand as "true" or "1"; without it the
    // message is refused as InvalidHeader.
    if (!mustUnderstand(messaging)) {
      throw invalid("eb:Messaging must carry mustUnderstand=\"true\"");
    }

    // The eb:Messaging content is parsed last, so envelope and header faults are reported before
    // any fault inside the ebMS structure.
    return new SoapEnvelope(d, env, header, body, messaging, security, messaging(messaging, limits));
  }

  /**
   * Reads an {@code eb:Messaging}.
   *
   * @param m      the element
   * @param limits the counting limits
   *
   * @return the parsed message
   *
   * @throws As4Exception for any structural violation
   *
   */
  public static Ebms.Messaging messaging(Element m, As4Limits limits) throws As4Exception {
    Ebms.UserMessage user = null;
    List<Ebms.SignalMessage> signals = new ArrayList<>();
    // These flags record which signal kinds have already been seen across all SignalMessage
    // children.
    boolean receipt = false;
    boolean pull = false;
    boolean errors = false;

    for (Element c : children(m)) {
      if (is(c, "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", "UserMessage")) {
        if (user != null) {
          throw invalid("more than one eb:UserMessage");
        }
        user = userMessage(c, limits);
      } else if (is(c, "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", "SignalMessage")) {
        // The signal is parsed fully before the duplicate test, so a structural fault inside a
        // second signal is reported instead of the duplicate.
        Ebms.SignalMessage s = signalMessage(c, limits);
        // Because && binds tighter than ||, each kind is tested on its own; since signalMessage
        // guarantees one kind per signal, a Receipt then an Error passes, while a Receipt then a
        // second Receipt throws.
        if (s.receipt() != null && receipt || s.pullRequest() != null && pull || !s.errors().isEmpty() && errors) {
          throw invalid("two eb:SignalMessage elements of the same kind");
        }
        receipt |= s.receipt() != null;
        pull |= s.pullRequest() != null;
        errors |= !s.errors().isEmpty();
        signals.add(s);
      } else {
        throw invalid("unexpected element " + name(c) + " in eb:Messaging");
      }
    }
    // The order of UserMessage and signals is free; signals keep document order, but an
    // eb:Messaging with neither is refused.
    if (user == null && signals.isEmpty()) {
      throw invalid("eb:Messaging carries neither a user message nor a signal");
    }
    return new Ebms.Messaging(m, user, signals);
  }

  // eb:UserMessage; eb:MessageInfo, eb:PartyInfo and eb:CollaborationInfo are mandatory, their absence is InvalidHeader.
  private static Ebms.UserMessage userMessage(Element u, As4Limits limits) throws As4Exception {
    Ebms.MessageInfo info = null;
    Ebms.Party from = null;
    Ebms.Party to = null;
    Ebms.Collaboration collab = null;
    // Defaults are empty lists rather than null, so absent MessageProperties or PayloadInfo give
    // the record empty lists; that is why separate saw-flags detect a second occurrence instead of
    // once.
    List<Ebms.Property> props = List.of();
    List<Ebms.PartInfo> parts = List.of();
    boolean sawProps = false;
    boolean sawPayload = false;

    for (Element c : children(u)) {
      // ebName throws for any child outside the ebMS namespace, so the default branch only sees
      // ebMS elements with an unknown local name.
      switch (ebName(c)) {
        case "MessageInfo" -> {
          once(info, c);
          info = messageInfo(c, limits);
        }
        case "PartyInfo" -> {
          // from stays null until this case finishes, so it doubles as the marker for a repeated
          // eb:PartyInfo.
          once(from, c);
          Element f = null;
          Element t = null;
          for (Element p : children(c)) {
            // From and To may come in either order, each at most once; a second From fails both
            // tests and reaches the error branch.
            if (is(p, "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", "From") && f == null) {
              f = p;
            } else if (is(p, "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", "To") && t == null) {
              t = p;
            } else {
              throw invalid("unexpected element " + name(p) + " in eb:PartyInfo");
            }
          }
          if (f == null || t == null) {
            throw invalid("eb:PartyInfo needs eb:From and eb:To");
          }
          from = party(f);
          to = party(t);
        }
        case "CollaborationInfo" -> {
          once(collab, c);
          collab = collaboration(c);
        }
        case "MessageProperties" -> {
          if (sawProps) {
            throw invalid("eb:MessageProperties appears twice");
          }
          sawProps = true;
          props = properties(c);
        }
        case "PayloadInfo" -> {
          if (sawPayload) {
            throw invalid("eb:PayloadInfo appears twice");
          }
          sawPayload = true;
          parts = payloadInfo(c, limits);
        }
        default -> {
          throw invalid("unexpected element " + name(c) + " in eb:UserMessage");
        }
      }
    }
    // to is not tested because it is set in the same step as from, so a non-null from implies a
    // non-null to.
    if (info == null || from == null || collab == null) {
      throw invalid("eb:UserMessage needs eb:MessageInfo, eb:PartyInfo and eb:CollaborationInfo");
    }
    // A missing mpc stays null; UserMessage.mpcOrDefault then yields the default MPC, as it also
    // does for an empty value.
    String mpc = attr(u, "mpc");
    return new Ebms.UserMessage(mpc, info, from, to, collab, props, parts);
  }

  private static Ebms.MessageInfo messageInfo(Element mi, As4Limits limits) throws As4Exception {
    String ts = null;
    String id = null;
    String ref = null;
    // Children may come in any order; each of the three may appear once.
    for (Element c : children(mi)) {
      switch (ebName(c)) {
        case "Timestamp" -> {
          once(ts, c);
          ts = text(c);
        }
        case "MessageId" -> {
          once(id, c);
          id = text(c);
        }
        case "RefToMessageId" -> {
          once(ref, c);
          ref = text(c);
        }
        default -> {
          throw invalid("unexpected element " + name(c) + " in eb:MessageInfo");
        }
      }
    }
    if (ts == null || id == null) {
      throw invalid("eb:MessageInfo needs eb:Timestamp and eb:MessageId");
    }
    // Checks run in a fixed order: missing elements, then MessageId, then RefToMessageId, then the
    // timestamp form, so the first of these to fail decides the reported detail.
    checkMessageId(id, "eb:MessageId", limits);
    if (ref != null) {
      checkMessageId(ref, "eb:RefToMessageId", limits);
    }
    if (!dateTime(ts)) {
      throw invalid("eb:Timestamp is not an xs:dateTime");
    }
    return new Ebms.MessageInfo(ts, id, ref);
  }

  /**
   * Checks a message id value: not empty, at most {@link As4Limits#messageIdMaxChars()} characters, and only characters allowed in a message id. Used for
   * {@code eb:MessageId} and {@code eb:RefToMessageId}.
   *
   * @param id   the value
   * @param what the element name for the detail
   * @param limits the counting limits
   *
   * @throws As4Exception an {@code InvalidHeader} error
   */
  public static void checkMessageId(String id, String what, As4Limits limits) throws As4Exception {
    // The id must not be null; text() never returns null, so both callers in this class meet that.
    if (id.isEmpty()) {
      throw invalid(what + " is empty");
    }
    // The length test comes before the character scan, so an over-long id is reported by length
    // even if it also holds bad characters; with a limit of 255, a 256-character id fails here.
    if (id.length() > limits.messageIdMaxChars()) {
      throw invalid(what + " is longer than " + limits.messageIdMaxChars() + " characters");
    }
    // Every allowed character is ASCII, so char count and character count agree. The first bad
    // character throws: a space, or the angle brackets of an id written as "<abc@example>", are
    // refused.
    for (int i = 0; i < id.length(); i++) {
      char c = id.charAt(i);
      // letters, digits and the RFC 822 atext specials, plus '.', '@', '[' and ']'
      boolean ok = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "!#$%&'*+-/=?^_`{|}~.@[]".indexOf(c) >= 0;
      if (!ok) {
        throw invalid(what + " has a character that is not allowed in a message id");
      }
    }
  }

  /**
   * Reads one eb:From or eb:To. Each PartyId type may occur once; a missing type is recorded under
   * one shared key, so at most one untyped PartyId is allowed per party.
   */
  private static Ebms.Party party(Element p) throws As4Exception {
    List<Ebms.PartyId> ids = new ArrayList<>();
    Set<String> types = new HashSet<>();
    String role = null;
    for (Element c : children(p)) {
      switch (ebName(c)) {
        case "PartyId" -> {
          String type = attr(c, "type");
          String value = text(c);
          // text() trims, so a PartyId holding only whitespace counts as empty.
          if (value.isEmpty()) {
            throw invalid("an empty eb:PartyId");
          }
          // an untyped PartyId must be a URI
          if (type == null && !isUri(value)) {
            throw inconsistent("an eb:PartyId without a type must be a URI: " + clip(value));
          }
          if (!types.add(type == null ? "" : type)) {
            throw inconsistent("two eb:PartyId elements with the same type in " + name(p));
          }
          ids.add(new Ebms.PartyId(type, value));
        }
        case "Role" -> {
          once(role, c);
          role = text(c);
          if (role.isEmpty()) {
            throw invalid("an empty eb:Role");
          }
        }
        default -> {
          throw invalid("unexpected element " + name(c) + " in " + name(p));
        }
      }
    }
    // At least one PartyId and exactly one Role are required; the Role was already checked for
    // emptiness above.
    if (ids.isEmpty() || role == null) {
      throw invalid(name(p) + " needs at least one eb:PartyId and an eb:Role");
    }
    return new Ebms.Party(ids, role);
  }

  private static Ebms.Collaboration collaboration(Element ci) throws As4Exception {
    String agreement = null;
    String agreementType = null;
    String agreementPmode = null;
    String service = null;
    String serviceType = null;
    String action = null;
    String conversation = null;
    for (Element c : children(ci)) {
      switch (ebName(c)) {
        // AgreementRef is optional; its type and pmode attributes are read only when it is present
        // and otherwise stay null.
        case "AgreementRef" -> {
          once(agreement, c);
          agreement = text(c);
          agreementType = attr(c, "type");
          agreementPmode = attr(c, "pmode");
        }
        case "Service" -> {
          once(service, c);
          service = text(c);
          serviceType = attr(c, "type");
          // Emptiness is checked before the URI rule, so an empty untyped Service reports as
          // empty, not as a non-URI.
          if (service.isEmpty()) {
            throw invalid("an empty eb:Service");
          }
          if (serviceType == null && !isUri(service)) {
            throw inconsistent("an eb:Service without a type must be a URI: " + clip(service));
          }
        }
        case "Action" -> {
          once(action, c);
          action = text(c);
        }
        case "ConversationId" -> {
          once(conversation, c);
          conversation = text(c);
        }
        default -> {
          throw invalid("unexpected element " + name(c) + " in eb:CollaborationInfo");
        }
      }
    }
    if (service == null || action == null || conversation == null) {
      throw invalid("eb:CollaborationInfo needs eb:Service, eb:Action and eb:ConversationId");
    }
    // Action is checked for emptiness after the loop, because its presence is only known once all
    // children are read.
    if (action.isEmpty()) {
      throw invalid("an empty eb:Action");
    }
    // Exact comparison of the trimmed texts: the test action is refused with any other service,
    // while the test service may carry any action.
    if ("http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/test".equals(action)
        && !"http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/service".equals(service)) {
      throw inconsistent("the test action is only allowed with the test service");
    }
    return new Ebms.Collaboration(agreement, agreementType, agreementPmode, serviceType, service, action, conversation);
  }

  /**
   * Shared by eb:MessageProperties and eb:PartProperties, hence the error names the actual parent.
   * Duplicate names are kept; the property lookups in Ebms return the first match. A value may be
   * empty.
   */
  private static List<Ebms.Property> properties(Element mp) throws As4Exception {
    List<Ebms.Property> out = new ArrayList<>();
    for (Element c : children(mp)) {
      if (!is(c, "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", "Property")) {
        throw invalid("unexpected element " + name(c) + " in " + name(mp));
      }
      String n = attr(c, "name");
      if (n == null || n.isEmpty()) {
        throw invalid("an eb:Property without a name");
      }
      out.add(new Ebms.Property(n, attr(c, "type"), text(c)));
    }
    return out;
  }

  private static List<Ebms.PartInfo> payloadInfo(Element pi, As4Limits limits) throws As4Exception {
    List<Ebms.PartInfo> out = new ArrayList<>();
    Set<String> hrefs = new HashSet<>();
    for (Element c : children(pi)) {
      if (!is(c, "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", "PartInfo")) {
        throw invalid("unexpected element " + name(c) + " in eb:PayloadInfo");
      }
      // The limit is tested before adding, so maxParts elements are allowed: with maxParts 2, the
      // third PartInfo finds size 2 and throws.
      if (out.size() >= limits.maxParts()) {
        throw invalid("more than " + limits.maxParts() + " eb:PartInfo elements");
      }
      String href = attr(c, "href");
      // A missing href is recorded under one shared key, so only one PartInfo may omit it;
      // repeated hrefs raise ValueInconsistent.
      if (!hrefs.add(href == null ? "" : href)) {
        // a part may be named only once
        throw inconsistent("two eb:PartInfo elements name the same part");
      }
      List<Ebms.Property> props = List.of();
      for (Element p : children(c)) {
        switch (ebName(p)) {
          case "PartProperties" -> props = properties(p);
          // Schema and Description are accepted but not read into the record.
          case "Schema", "Description" -> { /* not evaluated */ }
          default -> {
            throw invalid("unexpected element " + name(p) + " in eb:PartInfo");
          }
        }
      }
      out.add(new Ebms.PartInfo(href, props));
    }
    return out;
  }

  private static Ebms.SignalMessage signalMessage(Element s, As4Limits limits) throws As4Exception {
    Ebms.MessageInfo info = null;
    Ebms.Receipt receipt = null;
    Ebms.PullRequest pull = null;
    List<Ebms.ErrorSignal> errors = new ArrayList<>();
    // MessageInfo, Receipt and PullRequest may appear once each; Error may repeat and every one is
    // collected.
    for (Element c : children(s)) {
      switch (ebName(c)) {
        case "MessageInfo" -> {
          once(info, c);
          info = messageInfo(c, limits);
        }
        case "Receipt" -> {
          once(receipt, c);
          receipt = receipt(c, limits);
        }
        case "PullRequest" -> {
          once(pull, c);
          pull = new Ebms.PullRequest(attr(c, "mpc"));
        }
        case "Error" -> errors.add(error(c));
        default -> {
          throw invalid("unexpected element " + name(c) + " in eb:SignalMessage");
        }
      }
    }
    if (info == null) {
      throw invalid("eb:SignalMessage needs eb:MessageInfo");
    }
    // Counts the kinds present: Receipt plus Error gives 2 and MessageInfo alone gives 0, and both
    // are refused.
    int kinds = (receipt != null ? 1 : 0) + (pull != null ? 1 : 0) + (errors.isEmpty() ? 0 : 1);
    if (kinds != 1) {
      // exactly one of receipt, pull request or errors
      throw invalid("an eb:SignalMessage must carry exactly one kind of signal");
    }
    return new Ebms.SignalMessage(info, receipt, errors, pull);
  }

  /**
   * Only NonRepudiationInformation children of the Receipt are examined; other children and
   * unknown grandchildren are skipped, though children() still refuses mixed content.
   */
  private static Ebms.Receipt receipt(Element r, As4Limits limits) throws As4Exception {
    List<Element> refs = new ArrayList<>();
    List<String> ids = new ArrayList<>();
    // NonRepudiationInformation/MessagePartNRInformation per referenced part
    for (Element c : children(r)) {
      if (is(c, "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0", "NonRepudiationInformation")) {
        for (Element part : children(c)) {
          if (is(part, "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0", "MessagePartNRInformation")) {
            for (Element x : children(part)) {
              if (is(x, "http://www.w3.org/2000/09/xmldsig#", "Reference")) {
                refs.add(x);
              } else if (is(x, "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0", "MessagePartIdentifier")) {
                ids.add(text(x));
              }
            }
          } else if (is(part, "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0", "MessagePartIdentifier")) {
            // a MessagePartIdentifier directly below NonRepudiationInformation
            ids.add(text(part));
          }
          // References and identifiers share one budget, checked after each
          // NonRepudiationInformation child: with maxReferences 3, two MessagePartNRInformation
          // each holding a Reference and an identifier reach 4 and throw.
          if (refs.size() + ids.size() > limits.maxReferences()) {
            throw invalid("the receipt names more parts than allowed");
          }
        }
      }
    }
    // The raw eb:Receipt element is kept so later code can work on the DOM itself.
    return new Ebms.Receipt(refs, ids, r);
  }

  private static Ebms.ErrorSignal error(Element e) throws As4Exception {
    // errorCode is the only mandatory attribute; the others may be null.
    String code = attr(e, "errorCode");
    if (code == null || code.isEmpty()) {
      throw invalid("an eb:Error without an errorCode");
    }
    String description = null;
    String detail = null;
    // A repeated Description or ErrorDetail overwrites the earlier one, and any other child is
    // skipped.
    for (Element c : children(e)) {
      if (is(c, "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", "Description")) {
        description = text(c);
      } else if (is(c, "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/", "ErrorDetail")) {
        detail = text(c);
      }
    }
    return new Ebms.ErrorSignal(code, EbmsError.Severity.parse(attr(e, "severity")), attr(e, "category"), attr(e, "origin"), attr(e, "shortDescription"),
        attr(e, "refToMessageInError"), description, detail);
  }

  /**
   * The element children of one element.
   *
   * <p>Mixed content — real text next to elements, not whitespace — is {@code InvalidHeader}.</p>
   *
   * @param e the element
   *
   * @return the child elements in document order
   *
   * @throws As4Exception an {@code InvalidHeader} error for mixed content
   *
   */
  public static List<Element> children(Element e) throws As4Exception {
    // Comments and processing instructions are skipped, and whitespace-only text is allowed as
    // indentation.
    List<Element> out = new ArrayList<>();
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c.getNodeType() == Node.ELEMENT_NODE) {
        out.add((Element) c);
      } else if ((c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) && !c.getNodeValue().isBlank() && hasElementChild(e)) {
        throw invalid("text mixed with elements in " + name(e));
      }
    }
    return out;
  }

  private static boolean hasElementChild(Element e) {
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c.getNodeType() == Node.ELEMENT_NODE) {
        return true;
      }
    }
    return false;
  }

  /**
   * @param e     the element
   * @param ns    the namespace URI
   * @param local the local name
   *
   * @return {@code true} iff the element has that name
   *
   */
  public static boolean is(Element e, String ns, String local) {
    // A node without a namespace yields null, which never equals ns; the DOM must be built
    // namespace-aware, or getLocalName is null and nothing matches.
    return ns.equals(e.getNamespaceURI()) && local.equals(e.getLocalName());
  }

  private static String ebName(Element e) throws As4Exception {
    // Used by the switch-based readers so that any foreign-namespace child fails as an unexpected
    // element before its local name is compared.
    if (!"http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/".equals(e.getNamespaceURI())) {
      throw invalid("unexpected element " + name(e));
    }
    return e.getLocalName();
  }

  /**
   * The value of an element that holds text only.
   *
   * @param e the element
   *
   * @return the trimmed text content
   *
   * @throws As4Exception an {@code InvalidHeader} error if the element has element children
   *
   */
  public static String text(Element e) throws As4Exception {
    // Element children make the value invalid; comments inside are allowed, and getTextContent
    // leaves them out.
    if (hasElementChild(e)) {
      throw invalid(name(e) + " must hold text only");
    }
    return e.getTextContent().trim();
  }

  /**
   * An unqualified attribute, trimmed.
   *
   * @param e    the element
   * @param name the attribute name
   *
   * @return the value or {@code null} if absent
   *
   */
  public static String attr(Element e, String name) {
    // The null namespace selects unqualified attributes only; a whitespace-only value comes back
    // as an empty string, not null.
    return e.hasAttributeNS(null, name) ? e.getAttributeNS(null, name).trim() : null;
  }

  private static boolean mustUnderstand(Element h) {
    // Only the xs:boolean true forms "true" and "1" count; anything else, including "false", means
    // the header is not mandatory.
    String v = h.getAttributeNS("http://www.w3.org/2003/05/soap-envelope", "mustUnderstand").trim();
    return v.equals("true") || v.equals("1");
  }

  private static void once(Object seen, Element c) throws As4Exception {
    // Relies on each caller keeping its variable null until the first occurrence is stored.
    if (seen != null) {
      throw invalid(name(c) + " appears twice");
    }
  }

  private static boolean isUri(String s) {
    try {
      URI u = new URI(s);
      // Any parse failure yields false, and a parsed value without a scheme, such as a relative
      // reference, is also refused.
      return u.getScheme() != null;
    } catch (Exception e) {
      return false;
    }
  }

  private static boolean dateTime(String s) {
    try {
      // Tries a form with an offset first, then one without a zone, so both a "Z" or +hh:mm suffix
      // and a zone-less timestamp pass.
      OffsetDateTime.parse(s);
      return true;
    } catch (DateTimeParseException e) {
      try {
        LocalDateTime.parse(s);
        return true;
      } catch (DateTimeParseException e2) {
        return false;
      }
    }
  }

  /**
   * @param e the element
   *
   * @return the prefixed name, for error details
   *
   */
  public static String name(Element e) {
    String p = e.getPrefix();
    // Keeps the prefix as written in the source, so details match what the sender wrote;
    // unprefixed names give the local name alone.
    return p == null || p.isEmpty() ? e.getLocalName() : p + ":" + e.getLocalName();
  }

  private static String clip(String s) {
    // Long values are cut to 80 characters plus "..." to keep error details short.
    return s.length() > 80 ? s.substring(0, 80) + "..." : s;
  }

  private static As4Exception invalid(String detail) {
    // Structural faults map to InvalidHeader.
    return new As4Exception(EbmsError.INVALID_HEADER, detail);
  }

  private static As4Exception inconsistent(String detail) {
    // Well-formed values that break a content rule map to ValueInconsistent.
    return new As4Exception(EbmsError.VALUE_INCONSISTENT, detail);
  }
}
