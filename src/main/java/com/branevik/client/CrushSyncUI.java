package com.branevik.client;

/**
 * Stand-in: the sync program. The first commit holds none of its logic, only the service wrapper
 * that starts it and keeps pong fresh; this keeps the process up and answers nothing more.
 */
public class CrushSyncUI {
	public static boolean ignore_quit = false;
	public static long pong = System.currentTimeMillis();

	public static void main(String[] args) {
		Common.log("SYNC", 0, "CrushSync has no sync logic in this build; the service stays up.");
	}
}
