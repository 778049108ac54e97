package com.branevik.utils.fips;

import java.util.Map;

/**
 * The FIPS mode of the machine at the other end of a link (a DMZ, a job engine, a runner, an orchestrator, a cluster member). Both
 * ends must be in the same mode: a link between one in FIPS mode and one not is refused at both ends.
 */
public class FipsPeer {

	/** What a hello or status record carries about this JVM. */
	public static Object field() {
		return Boolean.valueOf(Fips.on());
	}

	/** Whether the field a peer sent says FIPS mode: true, 1, yes, or a FIPS block of a status record. */
	public static boolean on(Object field) {
		if (field == null)
			return false;
		if (field instanceof Boolean)
			return (Boolean) field;
		if (field instanceof Number)
			return ((Number) field).longValue() != 0;
		if (field instanceof Map)
			return true;
		String s = String.valueOf(field).trim();
		return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes");
	}

	/**
	 * Null when both ends are in the same mode, else why the link is refused: who names the peer, role says what this JVM is to it
	 * (server, DMZ, job engine, orchestrator).
	 */
	public static String refusal(boolean peerOn, String who, String role) {
		boolean on = Fips.on();
		if (on == peerOn)
			return null;
		String why = on ? "this " + role + " runs in FIPS mode and " + who + " does not" : who + " runs in FIPS mode and this " + role + " does not";
		FipsRestriction r = Fips.row("links.peer");
		Fips.inForce("links.peer", why);
		return "FIPS mode: " + why + ": the link is refused. " + (r == null ? "Start both with -Dcrushmft.fips=true, or both without it." : r.reason);
	}

	/** Crypto objects since the start that a JDK provider made in place of the module (the watch); it stays 0. */
	public static long watchCount() {
		return Fips.watch.get();
	}
}
