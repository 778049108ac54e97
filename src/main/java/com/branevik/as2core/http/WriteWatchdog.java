package com.branevik.as2core.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Guards writes to a socket: a single write that stays blocked longer than the timeout closes the socket,
 * which makes the write fail. A socket read timeout does not cover writes, so a peer that stops reading
 * would otherwise hold the sender forever. A timeout of 0 guards nothing.
 */
public final class WriteWatchdog extends OutputStream {

	private static final ScheduledThreadPoolExecutor TIMER = new ScheduledThreadPoolExecutor(1, r -> {
		Thread t = new Thread(r, "as2 write watchdog");
		t.setDaemon(true);
		return t;
	});

	static {
		// a disarmed watch leaves the queue at once instead of at its next turn
		TIMER.setRemoveOnCancelPolicy(true);
	}

	private final Socket socket;
	private final OutputStream out;
	private final long timeoutNanos;
	private final ScheduledFuture<?> check;
	/** When the write in progress began, or 0 while no write is in progress. */
	private volatile long writingSince;
	private volatile boolean tripped;

	public WriteWatchdog(Socket socket, OutputStream out, int timeoutMillis) {
		this.socket = socket;
		this.out = out;
		this.timeoutNanos = timeoutMillis * 1_000_000L;
		long period = Math.max(50, timeoutMillis / 4);
		this.check = timeoutMillis <= 0 ? null : TIMER.scheduleWithFixedDelay(this::look, period, period, TimeUnit.MILLISECONDS);
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] {(byte) b}, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		writingSince = System.nanoTime() | 1;
		try {
			out.write(b, off, len);
		} finally {
			writingSince = 0;
		}
	}

	@Override
	public void flush() throws IOException {
		writingSince = System.nanoTime() | 1;
		try {
			out.flush();
		} finally {
			writingSince = 0;
		}
	}

	/** Stops watching; the socket is left as it is. */
	public void disarm() {
		if (check != null) check.cancel(false);
	}

	/** True when the watchdog closed the socket. */
	public boolean tripped() {
		return tripped;
	}

	private void look() {
		long since = writingSince;
		if (since != 0 && System.nanoTime() - since > timeoutNanos) {
			tripped = true;
			disarm();
			try {
				socket.close();
			} catch (IOException ignored) {
				// closing is all that was wanted
			}
		}
	}
}
