package net.garnolia.server.engine;

import net.garnolia.client.util.SmbLog;
import net.garnolia.server.share.SmbFileSystem;
import net.garnolia.server.share.SmbShareDef;

/**
 * A tree connection: one share and its {@link SmbFileSystem}, owned by the session that connected
 * it.
 */
public final class ServerTree {

  private static final SmbLog LOG = SmbLog.of(ServerTree.class);

  private final ServerSession session;
  private final int treeId;
  private final SmbShareDef share;
  private final SmbFileSystem fileSystem;
  /**
   * Wall-clock milliseconds at construction.
   */
  private final long connectedAt = System.currentTimeMillis();

  /**
   * The field is volatile, so a close on one thread is visible to isClosed on others.
   */
  private volatile boolean closed;

  public ServerTree(
      final ServerSession session,
      final int treeId,
      final SmbShareDef share,
      final SmbFileSystem fileSystem) {
    // The three collaborators must be non-null. treeId is taken as given.
    if (session == null) throw new IllegalArgumentException("session == null");
    if (share == null) throw new IllegalArgumentException("share == null");
    if (fileSystem == null) throw new IllegalArgumentException("fileSystem == null");
    this.session = session;
    this.treeId = treeId;
    this.share = share;
    this.fileSystem = fileSystem;
  }

  public ServerSession session() { return session; }

  /** The {@code TreeId} that names this tree. */
  public int treeId() { return treeId; }

  public SmbShareDef share() { return share; }

  public String shareName() { return share.name(); }

  public SmbFileSystem fileSystem() { return fileSystem; }

  /** Whether the share is read-only. */
  public boolean readOnly() { return share.readOnly(); }

  /** Whether this tree's traffic must be encrypted. */
  public boolean encryptionRequired() { return share.encryptionRequired(); }

  public int shareType() { return share.shareType(); }

  public long connectedAt() { return connectedAt; }

  public boolean isClosed() { return closed; }

  // ============================================================ rights model

  /**
   * The {@code ShareFlags} bits reported for this tree: {@code SMB2_SHAREFLAG_ENCRYPT_DATA} when the
   * share requires encryption, nothing else.
   */
  public int shareFlags() {
    int flags = 0;
    // Only the encryption bit is ever set; otherwise the flags are 0.
    if (encryptionRequired()) flags |= 0x8000; // SMB2_SHAREFLAG_ENCRYPT_DATA
    return flags;
  }

  /**
   * The {@code MaximalAccess} this tree grants: read access always, and write and delete access
   * unless the share is read-only. The access-control rights are never granted.
   */
  public int maximalAccess() {
    // READ_CONTROL | SYNCHRONIZE | FILE_READ_DATA | FILE_READ_EA | FILE_EXECUTE | FILE_READ_ATTRIBUTES
    int read = 0x001200A9;
    // A read-only share grants exactly 0x001200A9, with no write or delete rights.
    if (readOnly()) {
      return read;
    }
    // write data, append, write EA and write attributes; DELETE; FILE_DELETE_CHILD
    return read | 0x00120116 | 0x00010000 | 0x00000040;
  }

  /**
   * Releases the tree: closes every open handle belonging to it and closes the
   * {@link SmbFileSystem}.
   *
   * <p>Idempotent. A file system that fails to close is logged rather than rethrown.
   */
  public void close() {
    if (closed) return;
    closed = true;

    // Handles are released before the file system closes, so they close against a live backend.
    final int discarded = session.handles().closeTree(treeId);
    if (discarded > 0) {
      LOG.debug(
          "tree {0} on session 0x{1} released {2} open handle(s)",
          treeId, Long.toHexString(session.sessionId()), discarded);
    }

    // Only a RuntimeException is caught here. The tree stays marked closed either way, so a second
    // close does not retry the file system.
    try {
      fileSystem.close();
    } catch (final RuntimeException e) {
      LOG.warn("closing the file system of share " + share.name() + " failed", e);
    }
  }

  @Override
  public String toString() {
    return "ServerTree[tid=" + treeId + ' ' + share.name()
        + (readOnly() ? " readOnly" : "")
        + (encryptionRequired() ? " encrypted" : "")
        + (closed ? " closed" : "")
        + ']';
  }
}
