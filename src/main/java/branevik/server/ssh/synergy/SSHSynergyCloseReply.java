package branevik.server.ssh.synergy;

import com.sshtools.common.ssh.SshConnection;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.UnsupportedSession;
import com.sshtools.synergy.ssh.LocalForwardingChannel;

/**
 * Session and tunnel channels that keep reporting themselves open while a
 * close has been sent but the peer's close reply has not yet arrived, as long
 * as the call comes from ConnectionProtocol.processChannelClose.
 */
final class SSHSynergyCloseReply {
private SSHSynergyCloseReply() {
    }

/**
 * True only after a close was sent, before the peer's reply arrives, and only when called from
 * processChannelClose. If that call sits deeper than 8 frames, this returns false.
 */
static boolean awaitingReply(boolean close_sent, boolean close_received) {
    if (!close_sent || close_received)
        return false;
    // Only the first few stack frames are checked for the close handler.
    return StackWalker.getInstance().walk(frames -> frames.limit(8)
        .anyMatch(f -> f.getMethodName().equals("processChannelClose") && f.getClassName().equals("com.sshtools.synergy.ssh.ConnectionProtocol")));
    }

/**
 * The session channel, tracking sent and received channel closes.
 */
static class Session extends UnsupportedSession {
    /**
     * volatile makes flags set in the close callbacks visible to isOpen() calls made on other
     * threads.
     */
    volatile boolean close_sent = false;
    volatile boolean close_received = false;

    Session(SshConnection con) {
        super(con);
    }

    @Override
    protected void onChannelClosing() {
        // Set before super runs, so isOpen() already sees the sent close during the base handling.
        close_sent = true;
        super.onChannelClosing();
    }

    @Override
    protected void onRemoteClose() {
        close_received = true;
        super.onRemoteClose();
    }

    @Override
    protected boolean isOpen() {
        // The stack walk runs only when super reports the channel closed.
        return super.isOpen() || awaitingReply(close_sent, close_received);
    }
    }

/**
 * The tunnel (direct-tcpip) channel, tracking sent and received channel closes.
 */
static class Tunnel extends LocalForwardingChannel<SshServerContext> {
    volatile boolean close_sent = false;
    volatile boolean close_received = false;

    Tunnel(SshConnection con) {
        super("direct-tcpip", con);
    }

    @Override
    protected void onChannelClosing() {
        // Set before super, as in Session.
        close_sent = true;
        super.onChannelClosing();
    }

    @Override
    protected void onRemoteClose() {
        close_received = true;
        super.onRemoteClose();
    }

    @Override
    protected boolean isOpen() {
        // Same rule as Session.isOpen().
        return super.isOpen() || awaitingReply(close_sent, close_received);
    }
    }
}
