package branevik.server.ssh.synergy;

import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.policy.FileSystemPolicy;
import com.sshtools.common.sftp.SftpSubsystem;
import com.sshtools.common.ssh.ChannelOpenException;
import com.sshtools.common.ssh.SessionChannel;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.UnsupportedChannelException;
import com.sshtools.server.DefaultServerChannelFactory;
import com.sshtools.server.SshServerContext;
import com.sshtools.synergy.ssh.ChannelNG;

import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.server.ServerSessionSSH;

import java.io.IOException;

/**
 * Channel factory for Synergy connections: creates the session and tunnel
 * channels and the SFTP subsystem, and registers the in-process SCP command.
 */
public class SSHSynergyChannelFactory extends DefaultServerChannelFactory {
    public SSHSynergyChannelFactory() {
        // SCP exec commands ("scp -t/-f") are handled in-process.
        supportedCommands().add(new SSHSynergyScpCommand.Factory());
    }

    // Session and tunnel channels use the variants from SSHSynergyCloseReply,
    // which do not hang waiting for a close reply that never comes.
    @Override
    protected ChannelNG<SshServerContext> createSessionChannel(SshConnection con) throws UnsupportedChannelException, PermissionDeniedException, ChannelOpenException {
        return new SSHSynergyCloseReply.Session(con);
    }

    @Override
    protected ChannelNG<SshServerContext> createLocalForwardingChannel(SshConnection con) {
        return new SSHSynergyCloseReply.Tunnel(con);
    }

    @Override
    protected SftpSubsystem createSftpSubsystem(SessionChannel channel) throws UnsupportedChannelException, PermissionDeniedException {
        SshConnection con = channel.getConnection();
        // Drop any cached file factory so the subsystem is built with a fresh one.
        con.removeProperty("cachedFileFactory");
        // Set before init() so the protocol is already recorded on the connection while the
        // subsystem is built.
        con.setProperty("crush_ssh_protocol", "sftp");
        // Apply the user's charset to the file system policy before init().
        try {
            // The session is found by connection UUID and may be absent. In that case the policy
            // keeps its current charset.
            SessionCrush thisSession = (SessionCrush) ServerSessionSSH.sessionLookup.get(con.getUUID());
            // An empty char_encoding leaves the policy's charset unchanged. Any failure here is
            // only logged, and the subsystem is still created.
            if (thisSession != null && !thisSession.SG("char_encoding").equals("")) {
                con.getContext().getPolicy(FileSystemPolicy.class)
                    .setSFTPCharsetEncoding(thisSession.SG("char_encoding"));
                }
        } catch (Throwable t) {
            Log.log("SSH_SERVER", 1, t);
            }
        SSHSynergySftpSubsystem sftp = new SSHSynergySftpSubsystem();
        try {
            sftp.init(channel, con.getContext());
        } catch (IOException e) {
            Log.log("SSH_SERVER", 1, e);
            // An init() failure refuses the channel request instead of returning a half-built
            // subsystem.
            throw new UnsupportedChannelException(e.getMessage());
        } finally {
            // Removed on both success and failure, so a factory cached during init() never
            // outlives this call.
            con.removeProperty("cachedFileFactory");
        }
        return sftp;
    }
}
