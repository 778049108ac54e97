package net.licensestub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the license service (activation, check-in, trial, release, time and revocations),
 * for the tests and tries of the server's licensing on this machine. It refuses every call: each
 * answer is HTTP 403 with {"error":"refused","message":...}, so no license, status or time ever
 * comes from it. The server's license_url setting points the license client at it:
 * http://127.0.0.1:&lt;port&gt;/license-api/v1/
 */
public class LicenseServiceStub {
	public static final String PATH = "/license-api/v1/";
	final HttpServer server;
	public volatile int calls = 0;

	public LicenseServiceStub(String bind, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(bind), port), 50);
		server.createContext("/", x -> {
			calls++;
			// The request is read to its end so the client sees the answer, not a reset.
			try (InputStream in = x.getRequestBody()) {
				in.readAllBytes();
			}
			String path = x.getRequestURI().getPath();
			String call = path.startsWith(PATH) ? path.substring(PATH.length()) : path;
			byte[] b = ("{\"error\":\"refused\",\"message\":\"The license service stand-in on this machine refuses every call ("
				+ x.getRequestMethod() + " " + call.replaceAll("[^A-Za-z0-9/_.-]", "") + "): it grants no license.\"}").getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().set("Content-Type", "application/json");
			x.sendResponseHeaders(403, b.length);
			try (OutputStream out = x.getResponseBody()) {
				out.write(b);
			}
		});
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The address the license_url setting takes. */
	public String url() {
		return "http://127.0.0.1:" + getPort() + PATH;
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		LicenseServiceStub s = new LicenseServiceStub("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 0);
		s.start();
		System.out.println("License service stand-in (refuses every call) at " + s.url());
	}
}
