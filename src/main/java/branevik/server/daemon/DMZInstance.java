package branevik.server.daemon;

import java.util.Properties;

/**
 * A DMZ port of the internal server as the rest of the server sees it: its name, the state of its
 * link, and the command messages it carries to its DMZ (see {@link DMZBus}).
 */
public interface DMZInstance {
	/** The port's server_item_name, the name the DMZBus knows it by. */
	public String instanceName();

	/** The link's counters: version, and for version 6 its session, links_up and channels. */
	public Properties info();

	/** Sends one command message to the DMZ. */
	public void sendControl(Properties p) throws Exception;

	/** A message could not be sent: the port starts its link again. */
	public void noteSendError(Exception e);
}
