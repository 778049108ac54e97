package branevik.server.daemon;

import java.net.Socket;

/**
 * What a DMZ v6 session hands up to the side that owns it: the command messages of channel 0,
 * the channels the other side opens, and a reset of the whole session.
 */
public interface DMZ6Handler {
	/** One whole command message read off the command channel. */
	public void onControl(byte[] b);

	/** The other side opened a channel: spec names what it is for, local is this side's end of it. */
	public void onChannel(String spec, Socket local, DMZ6Channel channel);

	/** The session can not go on as it was (its command channel closed, or the other side restarted). */
	public void onSessionReset(String why);
}
