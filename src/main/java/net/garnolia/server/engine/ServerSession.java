package net.garnolia.server.engine;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.garnolia.client.crypto.AeadCipher;
import net.garnolia.client.crypto.Crypto;
import net.garnolia.client.crypto.PreauthIntegrity;
import net.garnolia.client.crypto.Smb3Ciphers;
import net.garnolia.client.crypto.Smb3Keys;
import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.smb2.Smb2SessionSetupResponse;
import net.garnolia.server.SmbServerConfig;
import net.garnolia.server.SmbServerException;
import net.garnolia.server.auth.SmbPrincipal;

/**
 * One SMB2 session on a connection: mid-handshake until {@link #establish} gives it its principal
 * and keys, then the owner of its trees and its open handles.
 */
public final class ServerSession {

    private final ServerConnection connection;
    private final long sessionId;
    private final Smb2Dialect dialect;
    private final SmbServerConfig config;

    private volatile PreauthIntegrity preauth;
    private volatile boolean clientSigningRequired;

    private volatile boolean established;
    private volatile SmbPrincipal principal;
    private volatile byte[] sessionKey;
    private volatile Smb3Keys keys;
    private volatile AeadCipher cipher;
    private volatile boolean signingRequired;
    private volatile boolean encryptData;
    private final AtomicLong nonce = new AtomicLong(1);
    private volatile long lastUsed = System.currentTimeMillis();

    private final Map<Integer, ServerTree> trees = new ConcurrentHashMap<>();
    private final AtomicInteger nextTreeId = new AtomicInteger(1);
    private final Handles handles = new Handles();
    private volatile boolean closed;

    public ServerSession(ServerConnection connection, long sessionId, Smb2Dialect dialect, SmbServerConfig config) {
        this.connection = connection;
        this.sessionId = sessionId;
        this.dialect = dialect;
        this.config = config;
    }

    public long sessionId() {
        return sessionId;
    }

    /** The SMB 3.1.1 preauth chain of this handshake, or null. */
    public PreauthIntegrity preauth() {
        return preauth;
    }

    public void preauth(PreauthIntegrity chain) {
        this.preauth = chain;
    }

    public void clientSigningRequired(boolean required) {
        this.clientSigningRequired = required;
    }

    public boolean clientSigningRequired() {
        return clientSigningRequired;
    }

    /**
     * Completes the handshake.
     *
     * @param sessionKey    the 16-byte session key, null for a guest or anonymous logon
     * @param keys          the derived keys, null with no session key
     * @param cipherId      the cipher to seal with, 0 for none
     * @param verifyInbound whether every request must be signed
     * @param encrypt       whether every message is sealed
     */
    public void establish(SmbPrincipal principal, byte[] sessionKey, Smb3Keys keys, int cipherId,
            boolean verifyInbound, boolean encrypt) {
        this.principal = principal;
        this.sessionKey = sessionKey;
        this.keys = keys;
        this.cipher = cipherId == 0 ? null : Smb3Ciphers.forId(cipherId);
        this.signingRequired = verifyInbound;
        this.encryptData = encrypt;
        this.preauth = null;
        this.established = true;
    }

    public boolean isEstablished() {
        return established && !closed;
    }

    public SmbPrincipal principal() {
        return principal;
    }

    /** The key messages are signed with: the derived signing key on SMB 3, the session key before. */
    public byte[] signingKey() {
        if (sessionKey == null) {
            return null;
        }
        return dialect != null && dialect.isSmb3() && keys != null ? keys.signingKey : sessionKey;
    }

    public boolean signingRequired() {
        return signingRequired;
    }

    /** Whether every message of the session is sealed. */
    public boolean encryptData() {
        return encryptData;
    }

    public boolean canEncrypt() {
        return cipher != null && keys != null && keys.encryptionKey != null && keys.decryptionKey != null;
    }

    public AeadCipher cipher() {
        return cipher;
    }

    /** The key the client seals with. */
    public byte[] inboundKey() {
        return keys == null ? null : keys.encryptionKey;
    }

    /** The key the server seals with. */
    public byte[] outboundKey() {
        return keys == null ? null : keys.decryptionKey;
    }

    /** The nonce counter of the next sealed response. */
    public long nextNonce() {
        return nonce.getAndIncrement();
    }

    /** The SessionFlags of the final SESSION_SETUP response. */
    public int sessionFlags() {
        SmbPrincipal p = principal;
        int flags = 0;
        if (p != null && p.isGuest()) {
            flags |= Smb2SessionSetupResponse.FLAG_IS_GUEST;
        }
        if (p != null && p.isAnonymous()) {
            flags |= Smb2SessionSetupResponse.FLAG_IS_NULL;
        }
        if (encryptData) {
            flags |= Smb2SessionSetupResponse.FLAG_ENCRYPT_DATA;
        }
        return flags;
    }

    public void touch() {
        lastUsed = System.currentTimeMillis();
    }

    public ServerTree tree(int treeId) {
        return trees.get(treeId);
    }

    public boolean treeLimitReached() {
        return trees.size() >= config.maxTreesPerSession();
    }

    /** A fresh TreeId, or 0 when the session may connect no more trees. */
    public int reserveTreeId() {
        return treeLimitReached() ? 0 : nextTreeId.getAndIncrement();
    }

    /** Adds a connected tree; false when the session closed meanwhile. */
    public synchronized boolean addTree(int treeId, ServerTree tree) {
        if (closed) {
            return false;
        }
        trees.put(treeId, tree);
        return true;
    }

    /** Disconnects a tree, closing its handles and its file system. */
    public void removeTree(int treeId) {
        ServerTree t = trees.remove(treeId);
        if (t != null) {
            t.close();
        }
    }

    public Handles handles() {
        return handles;
    }

    /** Logs the session off: every tree and every handle is closed. */
    public void close() {
        synchronized (this) {
            closed = true;
        }
        for (Integer id : new ArrayList<>(trees.keySet())) {
            removeTree(id);
        }
        handles.closeAll();
    }

    @Override
    public String toString() {
        return "ServerSession[0x" + Long.toHexString(sessionId) + " "
            + (established ? String.valueOf(principal) : "authenticating")
            + " trees=" + trees.size() + " handles=" + handles.size() + "]";
    }

    /** The open handles of the session by FileId. */
    public final class Handles {

        private final Map<String, OpenHandle> open = new ConcurrentHashMap<>();
        private final AtomicLong persistent = new AtomicLong(1);

        private String key(byte[] fileId) {
            return fileId == null ? "" : new String(fileId, StandardCharsets.ISO_8859_1);
        }

        /** The live handle with this FileId, or null. */
        public OpenHandle get(byte[] fileId) {
            OpenHandle h = open.get(key(fileId));
            return h == null || h.isClosed() ? null : h;
        }

        /** Opens a handle on {@code file}, refused past the session's open-file limit. */
        OpenHandle add(ServerTree tree, net.garnolia.server.share.SmbOpenFile file, String path, boolean directory,
                int access) throws SmbServerException {
            if (open.size() >= config.maxOpenFilesPerSession()) {
                file.close();
                throw new SmbServerException(NtStatus.TOO_MANY_OPENED_FILES,
                    "session 0x" + Long.toHexString(sessionId) + " already has " + open.size() + " files open");
            }
            byte[] id = new byte[16];
            long p = persistent.getAndIncrement();
            for (int i = 0; i < 8; i++) {
                id[i] = (byte) (p >>> (8 * i));
            }
            System.arraycopy(Crypto.random(8), 0, id, 8, 8);
            OpenHandle h = new OpenHandle(id, tree, file, path, directory, access);
            open.put(key(id), h);
            return h;
        }

        /** Closes and forgets a handle. */
        void remove(OpenHandle h) {
            open.remove(key(h.fileId()));
            h.close();
        }

        /** Closes every handle of one tree, returning how many there were. */
        public int closeTree(int treeId) {
            int n = 0;
            for (OpenHandle h : new ArrayList<>(open.values())) {
                if (h.tree().treeId() == treeId) {
                    remove(h);
                    n++;
                }
            }
            return n;
        }

        public List<OpenHandle> all() {
            return new ArrayList<>(open.values());
        }

        int size() {
            return open.size();
        }

        void closeAll() {
            for (OpenHandle h : new ArrayList<>(open.values())) {
                remove(h);
            }
        }
    }
}
