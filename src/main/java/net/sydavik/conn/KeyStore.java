package net.sydavik.conn;

import java.util.EnumMap;
import java.util.Map;

import net.sydavik.crypto.PacketKeys;
import net.sydavik.packet.ConnectionId;
import net.sydavik.packet.EncryptionLevel;
import net.sydavik.tls.CipherSuite;

/**
 * The packet protection keys of one connection by encryption level, with the 1-RTT key phases
 * (RFC 9001 §5, §6).
 */
final class KeyStore {

    /** RFC 9001 §5.2: the QUIC version 1 initial salt. */
    private static final byte[] INITIAL_SALT = {
        (byte) 0x38, (byte) 0x76, (byte) 0x2c, (byte) 0xf7, (byte) 0xf5, (byte) 0x59, (byte) 0x34,
        (byte) 0xb3, (byte) 0x4d, (byte) 0x17, (byte) 0x9a, (byte) 0xe6, (byte) 0xa4, (byte) 0xc8,
        (byte) 0x0c, (byte) 0xad, (byte) 0xcc, (byte) 0xbb, (byte) 0x7f, (byte) 0x0a};

    private final boolean isServer;
    private final Map<EncryptionLevel, PacketKeys> read = new EnumMap<>(EncryptionLevel.class);
    private final Map<EncryptionLevel, PacketKeys> write = new EnumMap<>(EncryptionLevel.class);
    private boolean keyPhase;
    /** The peer's keys of the phase before the current one, kept for reordered packets. */
    private PacketKeys previousRead;
    private PacketKeys nextRead;

    KeyStore(boolean isServer) {
        this.isServer = isServer;
    }

    void installInitialKeys(ConnectionId originalDestination) {
        CipherSuite suite = CipherSuite.TLS_AES_128_GCM_SHA256;
        byte[] initial = PacketKeys.extract(suite, INITIAL_SALT, originalDestination.bytes());
        byte[] client = PacketKeys.expandLabel(suite, initial, "client in", 32);
        byte[] server = PacketKeys.expandLabel(suite, initial, "server in", 32);
        read.put(EncryptionLevel.INITIAL, PacketKeys.derive(suite, isServer ? client : server));
        write.put(EncryptionLevel.INITIAL, PacketKeys.derive(suite, isServer ? server : client));
    }

    void installSecrets(EncryptionLevel level, byte[] readSecret, byte[] writeSecret, CipherSuite cipher) {
        read.put(level, PacketKeys.derive(cipher, readSecret));
        write.put(level, PacketKeys.derive(cipher, writeSecret));
        if (level == EncryptionLevel.ONE_RTT) {
            nextRead = read.get(level).nextGeneration();
        }
    }

    PacketKeys readKeys(EncryptionLevel level) {
        return read.get(level);
    }

    PacketKeys writeKeys(EncryptionLevel level) {
        return write.get(level);
    }

    boolean hasWriteKeys(EncryptionLevel level) {
        return write.containsKey(level);
    }

    void discard(EncryptionLevel level) {
        read.remove(level);
        write.remove(level);
    }

    boolean currentKeyPhase() {
        return keyPhase;
    }

    /** The 1-RTT keys for a packet of this phase: the current ones, or those of the update. */
    PacketKeys readKeysForPhase(boolean phase) {
        if (phase == keyPhase) {
            return read.get(EncryptionLevel.ONE_RTT);
        }
        return previousRead != null ? previousRead : nextRead;
    }

    /**
     * The peer moved to the next key phase: follow it (RFC 9001 §6.2). A packet of the old phase
     * that arrives late, while its keys are still kept, does not start another update.
     */
    void onPeerKeyUpdate() {
        if (previousRead != null || nextRead == null) {
            return;
        }
        previousRead = read.get(EncryptionLevel.ONE_RTT);
        read.put(EncryptionLevel.ONE_RTT, nextRead);
        nextRead = nextRead.nextGeneration();
        write.put(EncryptionLevel.ONE_RTT, write.get(EncryptionLevel.ONE_RTT).nextGeneration());
        keyPhase = !keyPhase;
    }

    /** A packet of the current phase arrived: the old phase's keys are no longer needed. */
    void onPacketReceivedInCurrentPhase() {
        previousRead = null;
    }
}
