/*
 * Wraps another channel factory and checks each channel open before passing it on: it counts the
 * connection's open channels of the requested kind and refuses the request once the configured
 * limit is reached. createChannel reads the limits from the connection's SSHSynergyConfig, and no
 * limit applies when there is none. openChannels walks the connection protocol's list of active
 * channels. refuse logs once per kind for each connection, using a connection property as the
 * flag, and then always throws. Commands and subsystems go straight to the wrapped factory.
 */
package branevik.server.ssh.synergy;

import com.sshtools.common.command.ExecutableCommand;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.ssh.ChannelOpenException;
import com.sshtools.common.ssh.SessionChannel;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.Subsystem;
import com.sshtools.common.ssh.UnsupportedChannelException;
import com.sshtools.common.ssh.components.ComponentFactory;
import com.sshtools.server.SessionChannelNG;
import com.sshtools.server.SshServerContext;
import com.sshtools.synergy.ssh.ChannelFactory;
import com.sshtools.synergy.ssh.ChannelNG;
import com.sshtools.synergy.ssh.Connection;
import com.sshtools.synergy.ssh.ConnectionProtocol;
import com.sshtools.synergy.ssh.ForwardingChannel;

import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.server.ServerSessionSSH;

import java.util.List;
import java.util.Map;

/**
 * Enforces the per-connection limits on session channels (max_channels) and
 * on port-forwarding tunnel channels (max_tunnel_channels).
 *
 * It is a delegating decorator wrapped around another channel factory, so the
 * limit holds whichever concrete factory is in place.
 */
public class SSHSynergyChannelLimits implements ChannelFactory<SshServerContext> {
/**
 * The wrapped factory that receives every call once the limit checks pass; it is set only by the
 * constructor.
 */
ChannelFactory<SshServerContext> factory = null;

public SSHSynergyChannelLimits( ChannelFactory<SshServerContext> factory) {
    this.factory = factory;
}

@Override
public ChannelNG<SshServerContext> createChannel( String type, SshConnection con) throws UnsupportedChannelException, PermissionDeniedException, ChannelOpenException {
    SSHSynergyConfig config = SSHSynergyConfig.of(con);
    if (config != null) {
        // The count is taken before the new channel exists, hence >=: with max_channels 3 and
        // three sessions open, the fourth request is refused, because refuse always throws and
        // factory.createChannel is never reached.
        if (type.equals("session") && openChannels(con, SessionChannelNG.class) >= config.max_channels)
            refuse(con, config, "session", "max_channels", config.max_channels);
        // Tunnels are counted as any open ForwardingChannel on the connection, but only
        // "direct-tcpip" requests are checked against that count.
        if (type.equals("direct-tcpip") && openChannels(con, ForwardingChannel.class) >= config.max_tunnel_channels)
            refuse(con, config, "tunnel", "max_tunnel_channels", config.max_tunnel_channels);
    }
    return factory.createChannel(type, con);
}

@Override
public ComponentFactory<ExecutableCommand> supportedCommands() {
    return factory.supportedCommands();
}

@Override
public Subsystem createSubsystem( String name, SessionChannel session) throws UnsupportedChannelException, PermissionDeniedException {
    return factory.createSubsystem(name, session);
}

@Override
public ExecutableCommand executeCommand( SessionChannel session, String[] args, Map<String, String> environment) throws PermissionDeniedException, UnsupportedChannelException {
    return factory.executeCommand(session, args, environment);
}

/**
 * Returns 0 when the connection is not a synergy Connection or has no protocol yet, so such
 * connections pass every limit; otherwise it counts the active channels that are instances of type
 * and not closed.
 */
static int openChannels(SshConnection con, Class type) {
    if (!(con instanceof Connection))
        return 0;
    ConnectionProtocol protocol = ((Connection)con).getConnectionProtocol();
    if (protocol == null)
        return 0;
    List channels = protocol.getActiveChannels();
    int count = 0;
    for (int x = 0; x < channels.size(); x++)
        if (type.isInstance(channels.get(x)) && !((ChannelNG)channels.get(x)).isClosed())
            count++;
    return count;
}

static void refuse(SshConnection con, SSHSynergyConfig config, String kind, String setting, int limit) throws ChannelOpenException {
    // One key per kind, such as "branevik.channel_limit_logged.session", so session and tunnel
    // refusals are logged separately; a later refusal on the same connection skips the log but
    // still throws.
    String key = "branevik.channel_limit_logged." + kind;
    // Log only the first refusal of each kind per connection.
    if (!con.containsProperty(key)) {
        con.setProperty(key, "true");
        String ip = con.getRemoteIPAddress();
        // When a session is registered under the connection UUID, its user_ip value replaces the
        // transport's remote address in the log line.
        SessionCrush thisSession = (SessionCrush) ServerSessionSSH.sessionLookup.get(con.getUUID());
        if (thisSession != null)
            ip = thisSession.uiSG("user_ip");
        Log.log("SERVER", 0, "SFTP port " + config.server_item.getProperty("port", "") + ": " + con.getUsername() + " from " + ip + " has " + limit + " " + kind + " channels open on one connection, the most " + setting + " allows. Refusing more.");
        }
    // In the SSH connection protocol, open-failure reason 4 is SSH_OPEN_RESOURCE_SHORTAGE.
    throw new ChannelOpenException("Too many " + kind + " channels open on this connection.", 4);
    }
}
