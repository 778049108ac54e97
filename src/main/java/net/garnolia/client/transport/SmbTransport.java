package net.garnolia.client.transport;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * The transport abstraction under an SMB connection.
 *
 * <p>A transport moves opaque PDUs: it frames outbound buffers with the 4-byte
 * transport header and reassembles inbound PDUs, but does NOT parse SMB2 headers
 * (the SMB2 layer does that). Each {@link #send} call transmits exactly one PDU.
 */
public interface SmbTransport extends Closeable {

  /**
   * Callbacks from the transport to its owner: {@link #onPacket} fires from the
   * transport's delivery thread, never from the thread that called
   * {@link #send}; packets are delivered in the order they arrived (FIFO);
   * {@link #onDisconnect} fires at most once per connection and may arrive
   * with a {@code null} cause on a clean {@link #close()}.
   */
  public interface Listener {
    /** A complete SMB PDU, without its transport header, has arrived. */
    void onPacket(byte[] pdu);

    /**
     * The connection is gone — peer shutdown, transport error, or our own close.
     *
     * @param cause the failure, or {@code null} on a clean close
     */
    void onDisconnect(Throwable cause);
  }

  /**
   * The longest PDU the 4-byte transport framing (a 1-byte type plus a 24-bit
   * big-endian length) can describe; larger {@link #send} calls are rejected
   * with {@link net.garnolia.client.SmbProtocolException} instead of emitting a
   * corrupt frame. Callers must split above this size.
   */
  int MAX_PDU_SIZE = 0xFF_FFFF;

  /**
   * Open the connection and start delivering packets to {@code listener}.
   *
   * @param listener the owner's callbacks; must not be {@code null}, and
   *                 {@link #onPacket} may arrive as soon as this method returns
   * @throws IOException when the connection cannot be established
   * @throws IllegalArgumentException when {@code listener} is {@code null}
   */
  void connect(Listener listener) throws IOException;

  /**
   * Transmit one complete PDU. Equivalent to {@code send(pdu, 0, pdu.length)}.
   *
   * @throws IOException when the transport is not connected or the write fails
   */
  void send(byte[] pdu) throws IOException;

  /**
   * Transmit one complete PDU held in {@code pdu[off, off+len)}.
   *
   * @throws IOException when the transport is not connected or the write fails
   */
  void send(byte[] pdu, int off, int len) throws IOException;

  /**
   * @return true while the transport is open and its writer is usable.
   *     This does not prove the peer is alive.
   */
  boolean isConnected();

  /** @return the host this transport connects (or connected) to */
  String host();

  /** @return the transport port */
  int port();

  /**
   * Which transport this is. Defaults to {@link SmbTransportType#TCP}, so
   * implementations that move SMB2 framing directly over a socket need not
   * override it; the QUIC transport reports {@link SmbTransportType#QUIC}.
   *
   * @return the transport type
   */
  default SmbTransportType transportType() {
    // A transport reports QUIC only by overriding this. Implementations that do not override it
    // report TCP, regardless of what they actually run on, so any code choosing behaviour by type
    // relies on the override being present.
    return SmbTransportType.TCP;
  }

  /** Local and peer socket endpoints, or {@code null} when unknown. */
  default java.net.InetSocketAddress localAddress() { return null; }

  /**
   * Both endpoint methods default to null, meaning unknown. Callers must handle null even on a
   * connected transport, since an implementation that never overrides these returns null for its
   * whole life, connected or not, and the null is not a sign of failure.
   */
  default java.net.InetSocketAddress remoteAddress() { return null; }

  /**
   * Tear down the connection. Never throws; inherited from {@link Closeable}
   * with the exception narrowed away.
   */
  @Override
  void close();
}
