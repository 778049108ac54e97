package com.branevik.as2core.asyncmdn;

import com.branevik.as2core.http.BodySource;
import com.branevik.as2core.http.Http11Client;
import com.branevik.as2core.http.HttpHeaders;
import com.branevik.as2core.http.HttpResponse;
import com.branevik.as2core.http.SocketSupplier;
import com.branevik.as2core.server.ExchangeListener;
import com.branevik.as2core.store.Spool;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Posts asynchronous receipts to the URLs partners asked for. Each receipt is a file pair in the queue
 * folder (the body and its job), so a restart goes on where it stopped; a failed post is tried again
 * later, with a doubling wait, up to the attempt limit.
 */
public final class AsyncMdnDispatcher implements Closeable {

	private final Path dir;
	private final SocketSupplier sockets;
	private final DispatchOptions options;
	private final Clock clock;
	private final ExchangeListener listener;
	private final Map<String, Properties> jobs = new ConcurrentHashMap<>();
	private final Map<String, Boolean> busy = new ConcurrentHashMap<>();
	private final List<Thread> threads = new ArrayList<>();
	private final Object wake = new Object();
	private FileChannel lockChannel;
	private FileLock lock;
	private volatile boolean closed;

	public AsyncMdnDispatcher(Path dir, SocketSupplier sockets, DispatchOptions options, Clock clock, ExchangeListener listener) {
		this.dir = dir;
		this.sockets = sockets;
		this.options = options;
		this.clock = clock;
		this.listener = listener;
	}

	/** Locks the queue folder, loads what waits in it and starts the sending threads. */
	public synchronized void start() throws IOException {
		Files.createDirectories(dir);
		Spool.restrictToOwner(dir);
		lockChannel = FileChannel.open(dir.resolve("lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
		try {
			lock = lockChannel.tryLock();
		} catch (OverlappingFileLockException e) {
			lock = null;
		}
		if (lock == null) {
			lockChannel.close();
			throw new IOException("async MDN queue locked by another process or dispatcher: " + dir);
		}
		try (Stream<Path> s = Files.list(dir)) {
			for (Path p : s.toList()) {
				String n = p.getFileName().toString();
				if (!n.endsWith(".job")) continue;
				Properties job = new Properties();
				try (InputStream in = Files.newInputStream(p)) {
					job.load(in);
				}
				jobs.put(n.substring(0, n.length() - 4), job);
			}
		}
		for (int i = 0; i < options.threads(); i++) {
			Thread t = new Thread(this::work, "AS2 async MDN " + (i + 1));
			t.setDaemon(true);
			threads.add(t);
			t.start();
		}
	}

	public DispatchOptions options() {
		return options;
	}

	/** The receipts that wait to be posted. */
	public int pending() {
		return jobs.size();
	}

	/** Queues a receipt for `uuid`'s message, to be posted to `target` (at the vetted `address`, when given). */
	public void enqueue(String uuid, URI target, InetAddress address, HttpHeaders headers, byte[] body) throws IOException {
		String id = java.util.UUID.randomUUID().toString();
		Files.write(dir.resolve(id + ".mdn"), body);
		Properties job = new Properties();
		job.put("uuid", uuid);
		job.put("uri", target.toString());
		job.put("address", address == null ? "" : address.getHostAddress());
		job.put("attempts", "0");
		job.put("next", Long.toString(clock.millis()));
		job.put("headers", new String(headers.toBytes(), java.nio.charset.StandardCharsets.ISO_8859_1));
		save(id, job);
		jobs.put(id, job);
		synchronized (wake) {
			wake.notifyAll();
		}
	}

	/** One pass: every receipt that is due is posted once. */
	public void runOnce() {
		for (String id : new ArrayList<>(jobs.keySet())) {
			if (closed) return;
			Properties job = jobs.get(id);
			if (job == null || Long.parseLong(job.getProperty("next", "0")) > clock.millis()) continue;
			if (busy.putIfAbsent(id, Boolean.TRUE) != null) continue;
			try {
				if (jobs.get(id) == job && Long.parseLong(job.getProperty("next", "0")) <= clock.millis()) attempt(id, job);
			} finally {
				busy.remove(id);
			}
		}
	}

	private void attempt(String id, Properties job) {
		boolean sent = false;
		try {
			URI uri = URI.create(job.getProperty("uri"));
			String a = job.getProperty("address", "");
			InetAddress address = a.isEmpty() ? null : InetAddress.getByName(a);
			HttpHeaders h = new HttpHeaders();
			for (String line : job.getProperty("headers", "").split("\r\n")) {
				int colon = line.indexOf(':');
				if (colon > 0) h.add(line.substring(0, colon), line.substring(colon + 1).trim());
			}
			Http11Client http = new Http11Client(Http11Client.Options.defaults().withReadTimeoutMillis(options.timeoutMillis())
					.withExpectContinue(false));
			try (Socket s = sockets.connect(uri, address, options.timeoutMillis())) {
				String target = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
				if (uri.getRawQuery() != null) target += "?" + uri.getRawQuery();
				int port = uri.getPort();
				String host = uri.getHost().indexOf(':') >= 0 && !uri.getHost().startsWith("[") ? "[" + uri.getHost() + "]" : uri.getHost();
				host += port < 0 ? "" : ":" + port;
				HttpResponse r = http.send(s, "POST", host, target, h, BodySource.of(Files.readAllBytes(dir.resolve(id + ".mdn"))));
				sent = r.status() >= 200 && r.status() < 300;
			}
		} catch (IOException | RuntimeException e) {
			sent = false;
		}
		int attempts = Integer.parseInt(job.getProperty("attempts", "0")) + 1;
		if (sent || attempts >= options.maxAttempts()) {
			jobs.remove(id);
			try {
				Files.deleteIfExists(dir.resolve(id + ".job"));
				Files.deleteIfExists(dir.resolve(id + ".mdn"));
			} catch (IOException ignored) {
				// a leftover pair is posted again after a restart
			}
			if (listener != null) listener.asyncMdn(job.getProperty("uuid"), sent);
			return;
		}
		job.put("attempts", Integer.toString(attempts));
		long wait = options.retryDelay().toMillis() << Math.min(attempts - 1, 20);
		job.put("next", Long.toString(clock.millis() + wait));
		try {
			save(id, job);
		} catch (IOException ignored) {
			// the job in memory goes on; after a restart the attempt count starts lower
		}
	}

	private void save(String id, Properties job) throws IOException {
		Path tmp = dir.resolve(id + ".job.tmp");
		try (OutputStream o = Files.newOutputStream(tmp)) {
			job.store(o, null);
		}
		Files.move(tmp, dir.resolve(id + ".job"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private void work() {
		while (!closed) {
			runOnce();
			synchronized (wake) {
				try {
					wake.wait(1000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	@Override
	public synchronized void close() throws IOException {
		closed = true;
		synchronized (wake) {
			wake.notifyAll();
		}
		for (Thread t : threads) {
			try {
				t.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (lock != null) {
			lock.release();
			lockChannel.close();
			lock = null;
		}
	}
}
