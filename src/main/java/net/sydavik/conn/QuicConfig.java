/*
 * Holds mutable endpoint settings behind chaining setters and turns them into the transport
 * parameters the endpoint announces and the congestion controller each connection gets. Defaults
 * are 1200-byte datagrams, a 30 s idle timeout, a 16 MiB connection window and 1 MiB per stream,
 * 100 bidirectional and 3 unidirectional streams, a 25 ms maximum ACK delay, ACK delay exponent 3
 * and 8-byte local connection ids.
 */
package net.sydavik.conn;

import net.sydavik.recovery.LossDetection;
import net.sydavik.tls.TlsConfig;
import net.sydavik.tls.TransportParameters;

/** Settings of one endpoint's connections: TLS, limits granted to the peer, timers. */
public final class QuicConfig {

    private TlsConfig tls = new TlsConfig();
    private int maxDatagramSize = 1200;
    private long idleTimeoutMs = 30_000;
    private long initialMaxData = 16L * 1024 * 1024;
    private long initialMaxStreamData = 1024 * 1024;
    private long initialMaxStreamsBidi = 100;
    private long initialMaxStreamsUni = 3;
    private long maxAckDelayMs = 25;
    /**
     * ACK delays are sent in units of 2^3 = 8 microseconds; e.g. a 25 ms delay is encoded as 3125.
     */
    private int ackDelayExponent = 3;
    /**
     * The server also passes this length when parsing datagrams, because short-header packets
     * carry no destination id length.
     */
    private int localConnectionIdLength = 8;
    private boolean disableActiveMigration;

    public QuicConfig tls(TlsConfig tls) {
        this.tls = tls;
        return this;
    }

    public TlsConfig tls() {
        return tls;
    }

    public QuicConfig idleTimeoutMs(long idleTimeoutMs) {
        this.idleTimeoutMs = idleTimeoutMs;
        return this;
    }

    public long idleTimeoutMs() {
        return idleTimeoutMs;
    }

    /** The connection-wide receive window. */
    public QuicConfig initialMaxData(long bytes) {
        this.initialMaxData = bytes;
        return this;
    }

    public long initialMaxData() {
        return initialMaxData;
    }

    /** The receive window of each stream. */
    public QuicConfig initialMaxStreamData(long bytes) {
        this.initialMaxStreamData = bytes;
        return this;
    }

    public long initialMaxStreamData() {
        return initialMaxStreamData;
    }

    public QuicConfig initialMaxStreamsBidi(long streams) {
        this.initialMaxStreamsBidi = streams;
        return this;
    }

    public long initialMaxStreamsBidi() {
        return initialMaxStreamsBidi;
    }

    public QuicConfig initialMaxStreamsUni(long streams) {
        this.initialMaxStreamsUni = streams;
        return this;
    }

    public long initialMaxStreamsUni() {
        return initialMaxStreamsUni;
    }

    /** Asks the peer to keep to the address the connection began on (RFC 9000 §9). */
    public QuicConfig disableActiveMigration(boolean disable) {
        this.disableActiveMigration = disable;
        return this;
    }

    public int maxDatagramSize() {
        return maxDatagramSize;
    }

    public long maxAckDelayMs() {
        return maxAckDelayMs;
    }

    public int ackDelayExponent() {
        return ackDelayExponent;
    }

    public int localConnectionIdLength() {
        return localConnectionIdLength;
    }

    /**
     * Each call gives a new controller sized by the datagram size, so connections do not share
     * congestion state.
     */
    public LossDetection.Congestion newCongestionControl() {
        return new LossDetection.Congestion(maxDatagramSize);
    }

    /** What this endpoint announces; the connection adds its connection ids. */
    public TransportParameters toTransportParameters() {
        // The one per-stream window is announced for all three stream kinds: local bidirectional,
        // remote bidirectional and unidirectional.
        return new TransportParameters()
                .maxIdleTimeoutMs(idleTimeoutMs)
                .initialMaxData(initialMaxData)
                .initialMaxStreamDataBidiLocal(initialMaxStreamData)
                .initialMaxStreamDataBidiRemote(initialMaxStreamData)
                .initialMaxStreamDataUni(initialMaxStreamData)
                .initialMaxStreamsBidi(initialMaxStreamsBidi)
                .initialMaxStreamsUni(initialMaxStreamsUni)
                .ackDelayExponent(ackDelayExponent)
                .maxAckDelayMs(maxAckDelayMs)
                .disableActiveMigration(disableActiveMigration);
    }
}
