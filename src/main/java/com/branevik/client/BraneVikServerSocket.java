package com.branevik.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * A server socket that carries the name of what it listens for, so it reads in logs and thread
 * names as more than a port.
 */
public class BraneVikServerSocket extends ServerSocket {
	String name = "";

	public BraneVikServerSocket(int port, int backlog, InetAddress bind, String name) throws IOException {
		super(port, backlog, bind);
		this.name = name;
	}

	public String toString() {
		return name + ":" + super.toString();
	}
}
