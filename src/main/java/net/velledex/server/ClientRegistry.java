package net.velledex.server;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.velledex.proto.ClientOwner;
import net.velledex.proto.SessionId;
import net.velledex.rpc.auth.RpcPrincipal;
import net.velledex.server.vfs.NfsAuthenticator;
import net.velledex.server.vfs.NfsFileSystem;
import net.velledex.util.Bytes;
import net.velledex.util.NfsLog;

/**
 * The registry of NFSv4.1 clients and sessions, keyed by the client id issued by EXCHANGE_ID and
 * by the session id, with each use checked against the RPC caller.
 */
final class ClientRegistry {

    private final Nfs4ServerConfig config;
    private final NfsAuthenticator authenticator;
    private final Map<Long, ClientRecord> byId = new ConcurrentHashMap<>();
    private final Map<Bytes.Key, ClientRecord> byOwner = new ConcurrentHashMap<>();
    private final Map<SessionId, ServerSession> sessions = new ConcurrentHashMap<>();

    ClientRegistry(Nfs4ServerConfig config, NfsAuthenticator authenticator) {
        this.config = config;
        this.authenticator = authenticator;
    }

    /**
     * The result of EXCHANGE_ID: the client record, and whether that client is already confirmed.
     */
    record ExchangeResult(ClientRecord client, boolean confirmed) {}

    /**
     * Handles EXCHANGE_ID: reuses the existing record for a retry, rejects an owner id held by
     * another live client, and otherwise assigns a new client id.
     */
    synchronized ExchangeResult exchangeId(ClientOwner owner, RpcPrincipal principal) throws NfsStatusException {
        Bytes.Key ownerKey = new Bytes.Key(owner.ownerId());
        ClientRecord existing = byOwner.get(ownerKey);

        if (existing != null) {
            boolean sameOwner = existing.isOwnedBy(principal);
            if (sameOwner && existing.owner().verifier().equals(owner.verifier())) {
                //same caller and verifier: a retry, answered with the existing record
                existing.touch();
                return new ExchangeResult(existing, existing.isConfirmed());
            }
            if (!sameOwner && existing.isConfirmed() && !existing.isExpired(config.leaseMillis(), System.currentTimeMillis())) {
                //the owner id is in use, and the client that holds it is still alive
                throw new NfsStatusException(10017,
                        "client owner id is already in use by " + existing.principal().displayName());
            }
        }
        NfsFileSystem filesystem = authenticate(principal);
        //the previous holder is removed: either the client restarted with a new verifier, or
        //the record was unconfirmed or expired
        if (existing != null) {
            if (existing.isOwnedBy(principal)) {
                NfsLog.info("client %s restarted (new verifier); releasing its previous state", existing);
            } else {
                NfsLog.info("client owner id of the unused record %s taken over by %s",
                        existing, principal.displayName());
            }
            removeClient(existing);
        }

        long clientId = newClientId();
        ClientRecord record = new ClientRecord(clientId, owner, principal, filesystem,
                config.filehandleCacheSize(), config.rootHandle());
        byId.put(clientId, record);
        byOwner.put(ownerKey, record);
        NfsLog.debug("EXCHANGE_ID created %s", record);
        return new ExchangeResult(record, false);
    }

    private long newClientId() {
        long id;
        do {
            id = ByteBuffer.wrap(Bytes.random(8)).getLong();
        } while (id == 0 || byId.containsKey(id));
        return id;
    }

    /**
     * Asks the authenticator for the file system the principal may use.
     */
    private NfsFileSystem authenticate(RpcPrincipal principal) throws NfsStatusException {
        NfsFileSystem filesystem;
        try {
            filesystem = authenticator.authenticate(principal);
        } catch (IOException e) {
            throw new NfsStatusException(10008,
                    "could not authorise " + principal.displayName() + ": " + e.getMessage(), e);
        }
        if (filesystem == null) {
            throw new NfsStatusException(13,
                    principal.displayName() + " is not permitted to use this export");
        }
        return filesystem;
    }

    /**
     * The view into the file system which is to serve the caller.
     *
     * <p>Unless the authenticator's answers are cacheable, the caller is authenticated anew on
     * every call.
     *
     * @param client the client the request was made against
     * @param caller the party making the request
     * @return the view serving that caller
     * @throws NfsStatusException if the caller may not use the export
     */
    ClientRecord.View viewFor(ClientRecord client, RpcPrincipal caller) throws NfsStatusException {
        String identity = ClientRecord.identityOf(caller);
        boolean cacheable = authenticator.isCacheable();
        //a known view is looked up without the lock first
        if (cacheable) {
            ClientRecord.View known = client.viewOf(identity);
            if (known != null) {
                return known;
            }
        }
        //otherwise made under the client's lock, so that two requests of one caller do not each
        //make a view
        synchronized (client.viewLock()) {
            if (cacheable) {
                ClientRecord.View known = client.viewOf(identity);
                if (known != null) {
                    return known;
                }
            }
            return client.bind(identity, authenticate(caller));
        }
    }

    ClientRecord client(long clientId) {
        return byId.get(clientId);
    }

    /**
     * Returns the client to which an operation refers.
     *
     * @param clientId the client id presented by the operation
     * @return the client record
     * @throws NfsStatusException if no such client exists
     */
    ClientRecord requireClient(long clientId) throws NfsStatusException {
        ClientRecord record = byId.get(clientId);
        if (record == null) {
            throw new NfsStatusException(10022, "no client with id " + Long.toHexString(clientId));
        }
        return record;
    }

    void addSession(ServerSession session) {
        sessions.put(session.id(), session);
        session.client().addSession(session);
    }

    ServerSession session(SessionId id) {
        return sessions.get(id);
    }

    /**
     * Returns the session to which a session-relative operation refers.
     *
     * @param id the session id presented by the operation
     * @return the session
     * @throws NfsStatusException if no such session exists or the session was destroyed
     */
    ServerSession requireSession(SessionId id) throws NfsStatusException {
        ServerSession session = sessions.get(id);
        if (session == null) {
            throw new NfsStatusException(10052, "no session " + id);
        }
        if (session.isDestroyed()) {
            throw new NfsStatusException(10078, "session " + id + " has been destroyed");
        }
        return session;
    }

    /**
     * Returns the session on behalf of a caller its client admits - see
     * {@link ClientRecord#admits}.
     *
     * @param id     the session id presented by the operation
     * @param caller the party making the request
     * @return the session
     * @throws NfsStatusException if there is no such session, or its client does not admit the
     *                            caller
     */
    ServerSession sessionFor(SessionId id, RpcPrincipal caller) throws NfsStatusException {
        ServerSession session = requireSession(id);
        if (!session.client().admits(caller)) {
            NfsLog.debug("refusing %s the use of session %s, which belongs to %s",
                    caller.displayName(), id, session.client());
            //reported as if the session did not exist
            throw new NfsStatusException(10052, "no session " + id);
        }
        return session;
    }

    /**
     * Destroys a session; only the caller that created its client may.
     *
     * @param id     the session to destroy
     * @param caller the party making the request
     * @throws NfsStatusException the session does not exist, or belongs to another party
     */
    void destroySession(SessionId id, RpcPrincipal caller) throws NfsStatusException {
        ServerSession session = sessions.get(id);
        if (session == null) {
            throw new NfsStatusException(10052, "no session " + id);
        }
        if (!session.client().isOwnedBy(caller)) {
            throw new NfsStatusException(10082,
                    caller.displayName() + " did not create session " + id);
        }
        sessions.remove(id);
        session.client().removeSession(id);
        session.destroy();
        NfsLog.debug("destroyed session %s", id);
    }

    /**
     * Removes a client that has no sessions left; only the caller that created it may.
     *
     * @param clientId the id to remove
     * @param caller   the party making the request
     * @throws NfsStatusException the client does not exist, belongs to another party, or still
     *                            has sessions
     */
    void destroyClient(long clientId, RpcPrincipal caller) throws NfsStatusException {
        ClientRecord record = requireClient(clientId);
        if (!record.isOwnedBy(caller)) {
            throw new NfsStatusException(10082,
                    caller.displayName() + " did not create clientid " + Long.toHexString(clientId));
        }
        if (!record.hasNoSessions()) {
            throw new NfsStatusException(10074,
                    "clientid " + Long.toHexString(clientId) + " still has " + record.sessionCount() + " sessions");
        }
        removeClient(record);
    }

    private void removeClient(ClientRecord record) {
        byId.remove(record.clientId());
        byOwner.remove(new Bytes.Key(record.owner().ownerId()), record);
        //drop the client's sessions from the registry
        for (Map.Entry<SessionId, ServerSession> e : sessions.entrySet()) {
            if (e.getValue().client() == record) {
                sessions.remove(e.getKey());
            }
        }
        record.release();
    }

    /**
     * Removes the clients whose lease has lapsed.
     */
    synchronized int expireStaleClients(long leaseMillis) {
        long now = System.currentTimeMillis();
        List<ClientRecord> dead = new ArrayList<>();
        for (ClientRecord record : byId.values()) {
            if (record.isExpired(leaseMillis, now)) {
                dead.add(record);
            }
        }
        int removed = 0;
        for (ClientRecord record : dead) {
            //a client renewed since the scan above keeps its state
            if (!record.isExpired(leaseMillis, System.currentTimeMillis())) {
                continue;
            }
            NfsLog.info("lease expired for %s; releasing its state", record);
            removeClient(record);
            removed++;
        }
        return removed;
    }

    int clientCount() {
        return byId.size();
    }

    int sessionCount() {
        return sessions.size();
    }

    void shutdown() {
        for (ClientRecord record : new ArrayList<>(byId.values())) {
            removeClient(record);
        }
        byId.clear();
        byOwner.clear();
        sessions.clear();
    }
}
