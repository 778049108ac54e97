package com.branevik.as2core.as4.msh;

import java.util.UUID;

/**
 * The SOAP 1.2 envelope text around this node's messages. {@link #open()} declares every prefix the
 * writers use, so the header blocks written between open and close need no declarations of their own.
 */
final class Envelopes {

    private Envelopes() {}

    /** A fresh document-unique id, e.g. "msg-3f2c…"; the prefix keeps it an NCName. */
    static String id(String prefix) {
        return prefix + "-" + UUID.randomUUID();
    }

    /** The Envelope start tag and the open Header. */
    static String open() {
        return "<S12:Envelope xmlns:S12=\"http://www.w3.org/2003/05/soap-envelope\""
            + " xmlns:eb=\"http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/\""
            + " xmlns:ebbp=\"http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0\""
            + " xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\""
            + " xmlns:wsse11=\"http://docs.oasis-open.org/wss/oasis-wss-wssecurity-secext-1.1.xsd\""
            + " xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\""
            + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\""
            + " xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\""
            + " xmlns:xenc11=\"http://www.w3.org/2009/xmlenc11#\">"
            + "<S12:Header>";
    }

    /** Closes the Header and writes the empty Body with its wsu:Id, then closes the Envelope. */
    static String close(String bodyId) {
        return "</S12:Header><S12:Body wsu:Id=\"" + bodyId + "\"/></S12:Envelope>";
    }
}
