package net.garnolia.server;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import net.garnolia.client.transport.QuicTransport;
import net.garnolia.client.transport.SmbTransport;
import net.garnolia.client.transport.SmbTransportType;
import net.garnolia.client.util.SmbLog;
import net.sydavik.conn.QuicConfig;
import net.sydavik.conn.QuicConnection;
import net.sydavik.conn.QuicServer;
import net.sydavik.stream.QuicStream;
import net.sydavik.tls.TlsConfig;

/**
 * SMB over QUIC (MS-SMB2 2.1): a QUIC server with the {@code smb} ALPN and the configured
 * certificate, each connection's first bidirectional stream carrying SMB2 messages framed as on
 * direct TCP. Every connection is served by the server its {@link ServerSource} hands out.
 */
public final class SmbQuicListener implements Closeable {

    private static final SmbLog LOG = SmbLog.of(SmbQuicListener.class);
    private static final byte[] POISON = new byte[0];

    /** Hands out the server of each new QUIC connection, and hears when it ends. */
    public interface ServerSource {
        /** The server that serves a connection from {@code peerAddress}, or null to refuse it. */
        SmbServer serverFor(Object peerAddress) throws Exception;

        void connectionClosed(Object peerAddress, SmbServer server);
    }

    private final SmbServer template;
    private final ServerSource source;
    private volatile QuicServer quic;

    /** {@code template} gives the configuration: port, address, certificate and limits. */
    public SmbQuicListener(SmbServer template, ServerSource source) {
        this.template = template;
        this.source = source;
    }

    public synchronized void start() throws IOException {
        SmbServerConfig c = template.config();
        if (c.quicCertificateChain() == null || c.quicPrivateKey() == null) {
            throw new IOException("SMB over QUIC needs a certificate and its private key");
        }
        TlsConfig tls = new TlsConfig().alpn(QuicTransport.ALPN).certificateChain(c.quicCertificateChain())
            .privateKey(c.quicPrivateKey());
        long window = Math.min(64L << 20, 4L * (Math.max(c.maxReadSize(), c.maxWriteSize()) + 65536L));
        QuicConfig q = new QuicConfig().tls(tls).idleTimeoutMs(c.idleTimeoutMs() > 0 ? c.idleTimeoutMs() : 120_000L)
            .initialMaxData(window).initialMaxStreamData(window).initialMaxStreamsBidi(1).initialMaxStreamsUni(0);
        InetSocketAddress bind = c.quicBindAddress() == null ? new InetSocketAddress(c.quicPort())
            : new InetSocketAddress(c.quicBindAddress(), c.quicPort());
        QuicServer s = new QuicServer(bind, q, this::accept);
        s.start("smb-quic " + c.quicPort(), true);
        quic = s;
        LOG.info("SMB over QUIC listening on UDP {0}", s.localPort());
    }

    public int port() {
        QuicServer s = quic;
        return s == null ? template.config().quicPort() : s.localPort();
    }

    public boolean isRunning() {
        QuicServer s = quic;
        return s != null && s.isRunning();
    }

    @Override
    public void close() {
        QuicServer s = quic;
        quic = null;
        if (s != null) {
            s.close();
        }
    }

    private QuicConnection.Handler accept(QuicConnection connection, InetSocketAddress peer) {
        SmbServer server;
        try {
            server = source.serverFor(peer);
        } catch (Exception e) {
            LOG.warn("no SMB server for the QUIC connection from " + peer, e);
            return null;
        }
        return server == null ? null : new Link(connection, peer, server);
    }

    /** One QUIC connection, as the transport of the SMB connection it carries. */
    private final class Link implements QuicConnection.Handler, SmbTransport {
        private final QuicConnection connection;
        private final InetSocketAddress peer;
        private final SmbServer server;
        private final LinkedBlockingQueue<byte[]> inbound = new LinkedBlockingQueue<>();
        private final AtomicBoolean closed = new AtomicBoolean();
        private volatile QuicStream stream;
        private volatile Listener listener;
        private byte[] gathered = new byte[65536];
        private int length;

        Link(QuicConnection connection, InetSocketAddress peer, SmbServer server) {
            this.connection = connection;
            this.peer = peer;
            this.server = server;
        }

        @Override
        public void onStreamOpened(QuicStream s) {
            if (stream != null) {
                return; // one stream carries the connection; others are left unread
            }
            stream = s;
            try {
                server.serve(this);
            } catch (IOException e) {
                LOG.warn("could not serve the QUIC connection from " + peer, e);
                close();
            }
        }

        @Override
        public void onStreamReadable(QuicStream s) {
            if (s != stream) {
                return;
            }
            int n;
            while ((n = s.available()) > 0) {
                if (gathered.length - length < n) {
                    gathered = Arrays.copyOf(gathered, Math.max(gathered.length * 2, length + n));
                }
                length += s.read(gathered, length, n);
            }
            int at = 0;
            while (length - at >= 4) {
                int size = (gathered[at + 1] & 0xFF) << 16 | (gathered[at + 2] & 0xFF) << 8 | gathered[at + 3] & 0xFF;
                if (gathered[at] != 0 || length - at - 4 < size) {
                    break;
                }
                inbound.add(Arrays.copyOfRange(gathered, at + 4, at + 4 + size));
                at += 4 + size;
            }
            System.arraycopy(gathered, at, gathered, 0, length - at);
            length -= at;
            if (length >= 4 && gathered[0] != 0) {
                LOG.debug("the QUIC connection from {0} sent a frame of type {1}", peer, gathered[0]);
                close();
            }
        }

        @Override
        public void onHandshakeComplete() {
        }

        @Override
        public void onClosed(long errorCode, String reason) {
            closed.set(true);
            inbound.add(POISON);
            if (listener == null) {
                source.connectionClosed(peer, server);
            }
        }

        @Override
        public void connect(Listener l) {
            listener = l;
            Thread t = new Thread(this::deliver, "smb-quic " + peer);
            t.setDaemon(true);
            t.start();
        }

        /** Hands each message to the connection off the QUIC event loop. */
        private void deliver() {
            Throwable cause = null;
            try {
                while (true) {
                    byte[] pdu = inbound.take();
                    if (pdu == POISON) {
                        break;
                    }
                    listener.onPacket(pdu);
                }
            } catch (InterruptedException e) {
                cause = e;
            } finally {
                listener.onDisconnect(cause);
                source.connectionClosed(peer, server);
            }
        }

        @Override
        public void send(byte[] pdu) throws IOException {
            send(pdu, 0, pdu.length);
        }

        @Override
        public void send(byte[] pdu, int off, int len) throws IOException {
            QuicServer s = quic;
            if (closed.get() || s == null) {
                throw new IOException("the QUIC connection from " + peer + " is closed");
            }
            byte[] frame = new byte[4 + len];
            frame[1] = (byte) (len >>> 16);
            frame[2] = (byte) (len >>> 8);
            frame[3] = (byte) len;
            System.arraycopy(pdu, off, frame, 4, len);
            s.execute(() -> {
                try {
                    stream.write(frame);
                } catch (IOException e) {
                    close();
                }
            });
        }

        @Override
        public boolean isConnected() {
            return !closed.get();
        }

        @Override
        public String host() {
            return peer.getAddress().getHostAddress();
        }

        @Override
        public int port() {
            return peer.getPort();
        }

        @Override
        public SmbTransportType transportType() {
            return SmbTransportType.QUIC;
        }

        @Override
        public InetSocketAddress remoteAddress() {
            return peer;
        }

        @Override
        public void close() {
            if (closed.compareAndSet(false, true)) {
                inbound.add(POISON);
                QuicServer s = quic;
                if (s != null) {
                    s.execute(connection::close);
                }
            }
        }
    }
}
