package com.branevik.tunnel2;

/**
 * Stand-in: the tunnel program. The first commit holds none of its logic, only the service wrapper
 * that starts it on a thread of its own; this says so and returns.
 */
public class Tunnel2 {
	public static void main(String[] args) {
		com.branevik.client.Common.log("TUNNEL", 0, "Tunnel2 has no tunnel logic in this build; the service stays up.");
	}
}
