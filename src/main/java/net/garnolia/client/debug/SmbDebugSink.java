package net.garnolia.client.debug;

/**
 * Receives the lines of the SMB debugging trace.
 */
@FunctionalInterface
public interface SmbDebugSink
{
	/**
	 * Receives one line of the debugging trace per call.
	 */
	void line ( String text ) ;
}
