package net.updatestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Stand-in for the update server (update_url), for the tests and tries of the updater. It listens on
 * 127.0.0.1 and serves a folder: latest-release.txt, latest-build.txt, objects/<sha256>, deltas/ and
 * bundles/; anything else is 404. make() fills the folder with one version made for the try: one file
 * under objects/ and a manifest signed by a release key vouched for by a root key made here and now,
 * which no build knows. The program therefore refuses the manifest, and that refusal is the result.
 */
public class UpdateServerStub {
	final HttpServer server;
	final File folder;

	public UpdateServerStub(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	void serve(HttpExchange x) throws IOException {
		String p = x.getRequestURI().getPath().replaceFirst("^/+", "");
		File f = new File(folder, p);
		boolean ok = p.matches("(latest-(release|build)\\.txt|changelog\\.html|(objects|deltas|bundles)/[A-Za-z0-9._/+-]+)") && !p.contains("..") && f.isFile();
		byte[] b = ok ? Files.readAllBytes(f.toPath()) : "not here".getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(ok ? 200 : 404, b.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(b);
		}
	}

	/** One version of product/major made for the try: its file and its manifest, signed under a root made here */
	public static void make(File folder, String product, int major, String version) throws Exception {
		byte[] jar = ("the release " + version + " made for a try\n").getBytes(StandardCharsets.UTF_8);
		String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar));
		new File(folder, "objects").mkdirs();
		Files.write(new File(folder, "objects/" + sha).toPath(), jar);
		KeyPairGenerator g = KeyPairGenerator.getInstance("Ed25519");
		KeyPair root = g.generateKeyPair(), release = g.generateKeyPair();
		String pub = Base64.getEncoder().encodeToString(release.getPublic().getEncoded());
		String from = LocalDate.now().minusDays(1).toString(), to = LocalDate.now().plusYears(1).toString();
		String body = "branevik-release\t1\nproduct\t" + product + "\nmajor\t" + major + "\nversion\t" + version
				+ "\nsigned_at\t" + LocalDate.now() + "T00:00:00Z\nmin_java\t21\nfile\t" + sha + "\t" + jar.length + "\tjar\tplugins/tryout.jar\n";
		String keyLines = "key\ttry-release\nkey_public\t" + pub + "\nkey_valid\t" + from + "\t" + to + "\n";
		String text = body + "--signature--\n" + keyLines + "root\ttry-root\nroot_sig\t" + sign(root.getPrivate(), keyLines)
				+ "\nsig\t" + sign(release.getPrivate(), body) + "\n";
		Files.write(new File(folder, "latest-release.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(folder, "latest-build.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String sign(PrivateKey k, String text) throws Exception {
		Signature s = Signature.getInstance("Ed25519");
		s.initSign(k);
		s.update(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(s.sign());
	}

	/** java -cp BraneVik.jar net.updatestub.UpdateServerStub <folder> [port] [version] */
	public static void main(String[] args) throws Exception {
		File folder = new File(args.length > 0 ? args[0] : "update_stub");
		folder.mkdirs();
		make(folder, "CrushMFT", 27, args.length > 2 ? args[2] : "27.99.0");
		UpdateServerStub s = new UpdateServerStub(folder, args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("Update server stand-in at " + s.url() + " serving " + folder.getAbsolutePath());
	}
}
