package net.garnolia.client.transport;

/** What carries the SMB2 messages: direct TCP (port 445) or a QUIC stream (SMB over QUIC). */
public enum SmbTransportType {
    TCP,
    QUIC
}
