/*
 * Drives one agent15 client or server engine in QUIC mode. receiveCryptoData buffers CRYPTO bytes
 * per encryption level, cuts them into whole handshake messages and hands each to the parser,
 * while the sender callbacks queue agent15's output per level for pollCryptoToSend. The Status
 * callbacks turn newly known secrets into Handler.onSecrets calls, and the peer's extensions into
 * the ALPN choice and decoded transport parameters. An error raised inside a callback is kept in
 * failure and rethrown by process after the parser returns, so the caller gets the original
 * QuicException. A client must call startHandshake first; a server waits for the ClientHello.
 */
package net.sydavik.tls;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.sydavik.QuicException;
import net.sydavik.TransportError;
import net.sydavik.packet.EncryptionLevel;
import net.sydavik.util.ByteReader;
import net.sydavik.util.ByteWriter;
import net.sydavik.util.Bytes;
import tech.kwik.agent15.NewSessionTicket;
import tech.kwik.agent15.ProtectionKeysType;
import tech.kwik.agent15.TlsConstants;
import tech.kwik.agent15.TlsProtocolException;
import tech.kwik.agent15.alert.ErrorAlert;
import tech.kwik.agent15.alert.MissingExtensionAlert;
import tech.kwik.agent15.alert.NoApplicationProtocolAlert;
import tech.kwik.agent15.engine.ClientMessageSender;
import tech.kwik.agent15.engine.DefaultHostnameVerifier;
import tech.kwik.agent15.engine.ServerMessageSender;
import tech.kwik.agent15.engine.TlsMessageParser;
import tech.kwik.agent15.engine.TlsStatusEventHandler;
import tech.kwik.agent15.engine.impl.TlsClientEngineImpl;
import tech.kwik.agent15.engine.impl.TlsServerEngineImpl;
import tech.kwik.agent15.extension.ApplicationLayerProtocolNegotiationExtension;
import tech.kwik.agent15.extension.Extension;
import tech.kwik.agent15.extension.UnknownExtension;
import tech.kwik.agent15.handshake.CertificateMessage;
import tech.kwik.agent15.handshake.CertificateVerifyMessage;
import tech.kwik.agent15.handshake.ClientHello;
import tech.kwik.agent15.handshake.EncryptedExtensions;
import tech.kwik.agent15.handshake.FinishedMessage;
import tech.kwik.agent15.handshake.NewSessionTicketMessage;
import tech.kwik.agent15.handshake.ServerHello;

/**
 * The TLS 1.3 handshake in QUIC mode (RFC 9001 §4): handshake messages travel in CRYPTO frames
 * at the encryption level they belong to, and the traffic secrets go to the packet protection
 * instead of a record layer. The handshake itself is agent15's; this class feeds it the
 * reassembled CRYPTO data, collects what it sends by level, carries the transport parameters
 * extension and selects ALPN.
 */
public final class TlsEngine {

    /** What the connection learns from the handshake. */
    public interface Handler {
        /**
         * The read secret opens what the peer sends and the write secret protects what this side
         * sends, so a server's read secret is the client's traffic secret and a client's is the
         * server's.
         */
        void onSecrets(EncryptionLevel level, byte[] readSecret, byte[] writeSecret, CipherSuite cipher);

        /**
         * May throw to reject the parameters; the engine carries that exception out of agent15 and
         * rethrows it from receiveCryptoData.
         */
        void onPeerTransportParameters(TransportParameters parameters) throws QuicException;

        void onAlpnSelected(String protocol);

        /**
         * Not called when the peer sent no transport parameters; the handshake then fails with
         * TRANSPORT_PARAMETER_ERROR instead.
         */
        void onHandshakeComplete();
    }

    /**
     * The suites a client offers or a server accepts.
     */
    private static final List<TlsConstants.CipherSuite> CIPHERS = List.of(
            TlsConstants.CipherSuite.TLS_AES_128_GCM_SHA256, TlsConstants.CipherSuite.TLS_AES_256_GCM_SHA384);

    private final boolean isServer;
    private final TlsConfig config;
    private final TransportParameters local;
    private final Handler handler;
    /**
     * Reassembly buffer per level, created on the first CRYPTO frame seen at that level.
     */
    private final Map<EncryptionLevel, CryptoStream> incoming = new EnumMap<>(EncryptionLevel.class);
    /**
     * Pending output per level; pollCryptoToSend removes the whole writer, so later messages start
     * a fresh buffer.
     */
    private final Map<EncryptionLevel, ByteWriter> outgoing = new EnumMap<>(EncryptionLevel.class);
    private final TlsMessageParser parser = new TlsMessageParser();
    /**
     * Exactly one of client and server is non-null, chosen by isServer in the constructor.
     */
    private final TlsClientEngineImpl client;
    private final TlsServerEngineImpl server;
    /**
     * Null until the peer's extensions have been processed.
     */
    private String selectedAlpn;
    /**
     * Set when the peer's transport parameter extension reaches the decoder; handshakeFinished
     * fails the handshake if it is still false.
     */
    private boolean peerParametersSeen;
    /**
     * process checks for server application secrets after every message, so this flag keeps them
     * from being announced twice.
     */
    private boolean applicationSecretsInstalled;
    /** An error raised inside one of agent15's callbacks, rethrown once it returns. */
    private QuicException failure;

    public TlsEngine(boolean isServer, TlsConfig config, TransportParameters local, Handler handler,
            SecureRandom random) {
        this.isServer = isServer;
        this.config = config;
        this.local = local;
        this.handler = handler;
        Status status = new Status();
        if (isServer) {
            config.requireServerCredentials();
            client = null;
            server = new TlsServerEngineImpl(config.certificateChain(), config.privateKey(),
                    signatureSchemes(config.privateKey()), new ServerSender(), status, null);
            server.addSupportedCiphers(CIPHERS);
        } else {
            config.requireClientCredentials();
            server = null;
            client = new TlsClientEngineImpl(new ClientSender(), status);
            client.setServerName(config.serverName());
            client.addSupportedCiphers(CIPHERS);
            client.add(new ApplicationLayerProtocolNegotiationExtension(config.alpnProtocols()));
            // The client sends its parameters in the ClientHello; a server adds its own only after
            // reading the client's extensions.
            client.add(new TransportParametersExtension(local.encode()));
            client.setTrustManager(new PeerTrust());
            if (!config.verifyPeerCertificate()) {
                client.setHostnameVerifier((name, certificate) -> true);
            } else {
                client.setHostnameVerifier(new DefaultHostnameVerifier());
            }
        }
    }

    /** The schemes a server can sign CertificateVerify with, by its key. */
    private static List<TlsConstants.SignatureScheme> signatureSchemes(PrivateKey key) {
        // Curve size comes from the bit length of the group order: 256 or less picks the secp256r1
        // scheme, up to 384 the secp384r1 one, anything larger secp521r1.
        if (key instanceof ECPrivateKey ec) {
            int bits = ec.getParams().getOrder().bitLength();
            return List.of(bits <= 256 ? TlsConstants.SignatureScheme.ecdsa_secp256r1_sha256
                    : bits <= 384 ? TlsConstants.SignatureScheme.ecdsa_secp384r1_sha384
                    : TlsConstants.SignatureScheme.ecdsa_secp521r1_sha512);
        }
        // Any key that is not an EC key is offered the three RSA-PSS schemes.
        return List.of(TlsConstants.SignatureScheme.rsa_pss_rsae_sha256,
                TlsConstants.SignatureScheme.rsa_pss_rsae_sha384, TlsConstants.SignatureScheme.rsa_pss_rsae_sha512);
    }

    /** Sends the ClientHello (clients only). */
    public void startHandshake() throws QuicException {
        // Falls back to x25519 when no agent15 group has the configured value; if several matched,
        // the last one would win.
        TlsConstants.NamedGroup group = TlsConstants.NamedGroup.x25519;
        for (TlsConstants.NamedGroup candidate : TlsConstants.NamedGroup.values()) {
            if (candidate.value == config.preferredGroup()) {
                group = candidate;
            }
        }
        try {
            client.startHandshake(group, TlsClientEngineImpl.AVAILABLE_SIGNATURES);
        } catch (IOException | RuntimeException e) {
            // Checked and runtime failures alike become INTERNAL_ERROR, since nothing from the
            // peer is involved yet.
            throw new QuicException(TransportError.INTERNAL_ERROR, "cannot start the TLS handshake: " + e);
        }
    }

    public String selectedAlpn() {
        return selectedAlpn;
    }

    /** Takes a CRYPTO frame and runs every handshake message it completes. */
    public void receiveCryptoData(EncryptionLevel level, long offset, byte[] data) throws QuicException {
        CryptoStream stream = incoming.computeIfAbsent(level, l -> new CryptoStream());
        stream.receive(offset, data);
        // A handshake message starts with a one-byte type and a 24-bit length, so four bytes are
        // needed before its full size is known.
        while (stream.available() >= 4) {
            ByteReader header = stream.reader();
            header.u8();
            // Example: a header of 0x02 0x00 0x00 0x5a gives 4 + 90 = 94 bytes, the header
            // included.
            int length = 4 + header.u24();
            // An incomplete message waits for more CRYPTO frames; its buffered bytes stay
            // unconsumed.
            if (stream.available() < length) {
                break;
            }
            byte[] message = stream.reader().bytes(length);
            // The message is removed before processing, so it is gone from the stream even if
            // processing throws.
            stream.consume(length);
            process(level, message);
        }
    }

    private void process(EncryptionLevel level, byte[] message) throws QuicException {
        // Tells the parser the level a message arrived at: INITIAL maps to None, HANDSHAKE to
        // Handshake, any other level to Application.
        ProtectionKeysType keys = level == EncryptionLevel.INITIAL ? ProtectionKeysType.None
                : level == EncryptionLevel.HANDSHAKE ? ProtectionKeysType.Handshake : ProtectionKeysType.Application;
        try {
            parser.parseAndProcessHandshakeMessage(ByteBuffer.wrap(message),
                    isServer ? server : client, keys);
        } catch (ErrorAlert e) {
            // A failure recorded by a callback wins over the alert it triggered; otherwise the
            // code is CRYPTO_ERROR's plus the alert value, e.g. no_application_protocol (120) adds
            // 120.
            throw failure != null ? failure
                    : new QuicException(TransportError.CRYPTO_ERROR.code() + (e.alertDescription().value & 0xFF),
                            "TLS alert " + e.alertDescription() + ": " + e.getMessage());
        } catch (TlsProtocolException | IOException | RuntimeException e) {
            // Non-alert errors add 80, the TLS internal_error alert value, to CRYPTO_ERROR's code.
            throw failure != null ? failure
                    : new QuicException(TransportError.CRYPTO_ERROR.code() + 80, "TLS handshake failed: " + e);
        }
        // Callbacks can record a failure without throwing, as handshakeFinished does, so it is
        // checked even after a clean return.
        if (failure != null) {
            throw failure;
        }
        // A server knows the application secrets once it has answered the ClientHello (0.5-RTT).
        if (isServer && !applicationSecretsInstalled && server.getServerApplicationTrafficSecret() != null) {
            applicationSecretsInstalled = true;
            // Read is the client's application secret and write the server's, matching the
            // server's direction.
            handler.onSecrets(EncryptionLevel.ONE_RTT, server.getClientApplicationTrafficSecret(),
                    server.getServerApplicationTrafficSecret(), cipher());
        }
    }

    private CipherSuite cipher() {
        return CipherSuite.valueOf((isServer ? server.getSelectedCipher() : client.getSelectedCipher()).name());
    }

    public boolean hasCryptoToSend(EncryptionLevel level) {
        ByteWriter out = outgoing.get(level);
        // True once a message has been queued at this level and not yet polled.
        return out != null && out.position() > 0;
    }

    /** The handshake bytes produced at this level since the last call. */
    public byte[] pollCryptoToSend(EncryptionLevel level) {
        // Removing the writer both returns and clears the pending bytes; a level with nothing
        // pending yields an empty array.
        ByteWriter out = outgoing.remove(level);
        return out == null ? Bytes.EMPTY : out.toByteArray();
    }

    private void queue(EncryptionLevel level, byte[] message) {
        // Messages at one level are appended back to back; 1024 is only the starting capacity.
        outgoing.computeIfAbsent(level, l -> new ByteWriter(1024)).bytes(message);
    }

    /** The peer's extensions: its transport parameters, and on a server the ALPN choice. */
    private void onExtensions(List<Extension> extensions) throws TlsProtocolException {
        byte[] parameters = null;
        List<String> alpn = null;
        for (Extension extension : extensions) {
            if (extension instanceof UnknownExtension unknown && unknown.getType() == TransportParameters.EXTENSION_TYPE) {
                // agent15 keeps the extension's type and length in front of its data.
                parameters = Bytes.slice(unknown.getData(), 4, unknown.getData().length - 4);
            } else if (extension instanceof ApplicationLayerProtocolNegotiationExtension protocols) {
                alpn = protocols.getProtocols();
            }
        }
        // Both roles require the peer's ALPN extension; without it the handshake fails with
        // no_application_protocol.
        if (alpn == null) {
            throw new NoApplicationProtocolAlert();
        }
        if (isServer) {
            // Server preference decides: with server list [h3, hq] and client list [hq, h3], the
            // loop picks h3 and later matches leave it unchanged.
            for (String protocol : config.alpnProtocols()) {
                if (selectedAlpn == null && alpn.contains(protocol)) {
                    selectedAlpn = protocol;
                }
            }
            if (selectedAlpn == null) {
                throw new NoApplicationProtocolAlert(alpn);
            }
            // The ALPN answer and this server's own transport parameters are attached only after a
            // protocol has been agreed.
            server.setSelectedApplicationLayerProtocol(selectedAlpn);
            server.addServerExtensions(new ApplicationLayerProtocolNegotiationExtension(selectedAlpn));
            server.addServerExtensions(new TransportParametersExtension(local.encode()));
        } else {
            // A client takes the first protocol the server lists.
            selectedAlpn = alpn.get(0);
        }
        // ALPN is reported before the transport parameters are looked at, so the handler sees it
        // even if they later fail.
        handler.onAlpnSelected(selectedAlpn);
        if (parameters == null) {
            throw new MissingExtensionAlert("quic_transport_parameters");
        }
        try {
            // Set before decoding, so a malformed extension still counts as received; the decode
            // error then fails the handshake through the catch below.
            peerParametersSeen = true;
            handler.onPeerTransportParameters(TransportParameters.decode(parameters));
        } catch (QuicException e) {
            // Kept for process to rethrow with its own error code; agent15 only sees a
            // TlsProtocolException.
            failure = e;
            throw new TlsProtocolException(e.getMessage());
        }
    }

    private final class Status implements TlsStatusEventHandler {
        public void earlySecretsKnown() {
        }

        public void handshakeSecretsKnown() {
            if (isServer) {
                // Same read-then-write order as for ONE_RTT: the server reads with the client's
                // handshake secret, the client with the server's.
                handler.onSecrets(EncryptionLevel.HANDSHAKE, server.getClientHandshakeTrafficSecret(),
                        server.getServerHandshakeTrafficSecret(), cipher());
            } else {
                handler.onSecrets(EncryptionLevel.HANDSHAKE, client.getServerHandshakeTrafficSecret(),
                        client.getClientHandshakeTrafficSecret(), cipher());
            }
        }

        public void handshakeFinished() {
            // A client learns its application secrets only here; a server announces its own
            // earlier from process.
            if (!isServer) {
                handler.onSecrets(EncryptionLevel.ONE_RTT, client.getServerApplicationTrafficSecret(),
                        client.getClientApplicationTrafficSecret(), cipher());
            }
            if (!peerParametersSeen) {
                // Stored rather than thrown, because process rethrows failure once the parser
                // returns.
                failure = new QuicException(TransportError.TRANSPORT_PARAMETER_ERROR, "no transport parameters");
                return;
            }
            handler.onHandshakeComplete();
        }

        public void newSessionTicketReceived(NewSessionTicket ticket) {
        }

        public void extensionsReceived(List<Extension> extensions) throws TlsProtocolException {
            onExtensions(extensions);
        }

        /**
         * 0-RTT data is always refused.
         */
        public boolean isEarlyDataAccepted() {
            return false;
        }
    }

    /**
     * The ClientHello goes at INITIAL; Certificate, CertificateVerify and Finished at HANDSHAKE.
     */
    private final class ClientSender implements ClientMessageSender {
        public void send(ClientHello message) {
            queue(EncryptionLevel.INITIAL, message.getBytes());
        }

        public void send(FinishedMessage message) {
            queue(EncryptionLevel.HANDSHAKE, message.getBytes());
        }

        public void send(CertificateMessage message) {
            queue(EncryptionLevel.HANDSHAKE, message.getBytes());
        }

        public void send(CertificateVerifyMessage message) {
            queue(EncryptionLevel.HANDSHAKE, message.getBytes());
        }
    }

    /**
     * ServerHello goes at INITIAL, the rest of the first flight at HANDSHAKE, and session tickets
     * at ONE_RTT.
     */
    private final class ServerSender implements ServerMessageSender {
        public void send(ServerHello message) {
            queue(EncryptionLevel.INITIAL, message.getBytes());
        }

        public void send(EncryptedExtensions message) {
            queue(EncryptionLevel.HANDSHAKE, message.getBytes());
        }

        public void send(CertificateMessage message) {
            queue(EncryptionLevel.HANDSHAKE, message.getBytes());
        }

        public void send(CertificateVerifyMessage message) {
            queue(EncryptionLevel.HANDSHAKE, message.getBytes());
        }

        public void send(FinishedMessage message) {
            queue(EncryptionLevel.HANDSHAKE, message.getBytes());
        }

        public void send(NewSessionTicketMessage message) {
            queue(EncryptionLevel.ONE_RTT, message.getBytes());
        }
    }

    /** The quic_transport_parameters extension as this endpoint sends it. */
    private static final class TransportParametersExtension extends Extension {
        /**
         * Encoded parameters, without the extension's type and length header.
         */
        private final byte[] data;

        TransportParametersExtension(byte[] data) {
            this.data = data;
        }

        public byte[] getBytes() {
            // Prepends type 0x39 and a two-byte length; 20 bytes of parameters give 00 39 00 14
            // followed by the data.
            return new ByteWriter(4 + data.length).u16(TransportParameters.EXTENSION_TYPE).u16(data.length)
                    .bytes(data).toByteArray();
        }
    }

    /**
     * The server's chain is checked against the configured roots (or the JDK's) unless
     * verification is off; the extra check of {@link TlsConfig} runs either way.
     */
    private final class PeerTrust implements X509TrustManager {
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (config.verifyPeerCertificate()) {
                try {
                    TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
                    factory.init(config.trustStore());
                    for (TrustManager manager : factory.getTrustManagers()) {
                        if (manager instanceof X509TrustManager x509) {
                            // Every X509 trust manager from the factory must accept the chain; a
                            // null auth type is passed as UNKNOWN.
                            x509.checkServerTrusted(chain, authType == null ? "UNKNOWN" : authType);
                        }
                    }
                } catch (NoSuchAlgorithmException | KeyStoreException e) {
                    // Factory setup errors are reported as certificate failures, so the handshake
                    // rejects the peer.
                    throw new CertificateException("no trust store: " + e, e);
                }
            }
            if (config.peerCertificateCheck() != null) {
                // Receives the chain as a list together with the configured server name, and can
                // throw to reject the peer.
                config.peerCertificateCheck().check(List.of(chain), config.serverName());
            }
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Only the client role installs this manager, so every client-certificate check is
            // refused.
            throw new CertificateException("client certificates are not accepted");
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
