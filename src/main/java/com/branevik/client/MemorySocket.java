package com.branevik.client;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketOption;
import java.net.SocketTimeoutException;
import java.net.StandardSocketOptions;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An in-memory {@link Socket} backed by a pair of linked, byte-for-byte ring buffers instead of a TCP connection to
 * localhost.
 *
 * <p>Creating a MemorySocket pair simulates a loopback connection to localhost while having only a small
 * amount of overhead. Blocking waiters wait on {@link Condition}s of a {@link ReentrantLock} and are woken with
 * signalAll().</p>
 *
 */
public class MemorySocket extends Socket {

/**
 * The per-direction maximum buffer size used by {@link #newPair()} and {@link #newAcceptedPair(int)}, in bytes.
 * {@link Buffer} starts a new direction at {@link #INITIAL_BUFFER_SIZE} and doubles on demand up to its capacity, so
 * the full ceiling only costs memory when a transfer actually outpaces its reader. Override the default (ceiling) with
 * the system property {@code crushmft.mem_socket_buffer}.
 */
	public static final int DEFAULT_BUFFER_SIZE = Integer.getInteger("crushmft.mem_socket_buffer", Math.min(1024 * 1024, largestOrdinaryArray()));
	private static int largest_ordinary_array;

/** The largest byte[] the GC can satisfy from its ordinary allocation path, in bytes, capped at 1 MiB. */
	public static int largestOrdinaryArray() {
		// Zero means not yet computed. Racing threads at worst each compute the same value and
		// store it.
		if (largest_ordinary_array == 0)
			largest_ordinary_array = workOutLargestOrdinaryArray();
		return largest_ordinary_array;
	}

/** Detect how large we can allocate in memory.  */
	private static int workOutLargestOrdinaryArray() {
		try {
			java.util.List gcs = ManagementFactory.getGarbageCollectorMXBeans();
			boolean g1 = false;
			for (int x = 0; x < gcs.size(); x++) {
				// Only the G1 collector's beans carry this name prefix. Any other collector keeps
				// the 1 MiB default.
				if (((GarbageCollectorMXBean) gcs.get(x)).getName().startsWith("G1 "))
					g1 = true;
			}
			if (!g1)
				return 1024 * 1024;
			com.sun.management.HotSpotDiagnosticMXBean hs = ManagementFactory.getPlatformMXBean(com.sun.management.HotSpotDiagnosticMXBean.class);
			long region = Long.parseLong(hs.getVMOption("G1HeapRegionSize").getValue());
			if (region <= 0)
				return 1024 * 1024;
			// G1 allocates an object of half a region or more as humongous, outside its ordinary
			// path, so the array is kept 64 bytes under half a region. A 1 MiB region gives 524288
			// - 64 = 524224 bytes; a 4 MiB region gives 2097088, which is capped to 1048576.
			return (int) Math.min(1024 * 1024, region / 2 - 64);
		} catch (Throwable t) {
		}
		// Any failure, such as a JVM without the HotSpot diagnostic bean or the option, lands on
		// the 1 MiB default.
		return 1024 * 1024;
	}

/**
 * The writer-side buffer a new direction starts at, in bytes. {@link MemorySocket.Buffer} doubles it as
 * demand warrants up to the full capacity. Override the default with the system property
 * {@code crushmft.mem_socket_buffer_initial}.
 */
	public static final int INITIAL_BUFFER_SIZE = Integer.getInteger("crushmft.mem_socket_buffer_initial", 128 * 1024);

	/** Hands out pseudo "port" numbers for sockets that have no real listening port. */
	private static final AtomicInteger PORT_COUNTER = new AtomicInteger(1);

	/** The buffer this end reads from. */
	private final Buffer readSide;

	/** The buffer this end writes to. */
	private final Buffer writeSide;

	/** This end's stream over {@link #readSide}. */
	private final InputStream in;

	/** This end's stream over {@link #writeSide}. */
	private final OutputStream out;

	/** This end's port. */
	private final int localPort;

	/** The far end's port. */
	private final int remotePort;

	/** The timeout (ms) applied to reads, or 0 to block indefinitely. */
	private volatile int soTimeout = 0;

	/** Whether this socket has been closed. */
	private volatile boolean closed = false;

	/** A callback run by the reading thread after each successful read; at most one may be set. */
	private volatile Runnable readListener = null;

	/** A caller-assigned token. */
	private volatile Object attachment = null;

/**
 * Create a connected pair of MemorySockets, each buffering up to {@link #DEFAULT_BUFFER_SIZE} bytes per direction.
 * The first socket is the "server" end and the second the "client" end, though the pipe is symmetric.
 *
 * @return the two connected endpoints.
 */
public static MemorySocket[] newPair() {
	return newPair(DEFAULT_BUFFER_SIZE);
}

/**
 * Create a connected pair of MemorySockets whose buffering is capped at a given number of bytes in
 * each direction.
 *
 * @param bufferSize the per-direction maximum number of buffered bytes.
 * @return the two connected endpoints.
 */
public static MemorySocket[] newPair(final int bufferSize) {
	return newPair(bufferSize, bufferSize);
}

/**
 * Create a connected pair of MemorySockets with an independent cap for each direction.
 *
 * @param oneToTwoSize the maximum number of buffered bytes sent from socket one to socket two.
 * @param twoToOneSize the maximum number of buffered bytes sent from socket two to socket one.
 * @return the two connected endpoints.
 */
public static MemorySocket[] newPair(int oneToTwoSize, int twoToOneSize) {
	return newPair(oneToTwoSize, twoToOneSize, INITIAL_BUFFER_SIZE);
}

/**
 * Create a connected pair of MemorySockets with an independent cap for each direction, and {@code initialSize} as the
 * starting buffer size. This is so that the starting buffer size can be set to something different from the maximum size.
 *
 * @param oneToTwoSize the maximum number of buffered bytes sent from socket one to socket two.
 * @param twoToOneSize the maximum number of buffered bytes sent from socket two to socket one.
 * @param initialSize the starting size of each direction's buffer.
 * @return the two connected endpoints.
 */
public static MemorySocket[] newPair(int oneToTwoSize, int twoToOneSize, int initialSize) {
	// A maxSize of 0 would give zero-length storage that is always full and never able to grow, so
	// a writer would wait forever; at least one byte is kept.
	if (oneToTwoSize < 1)
		oneToTwoSize = 1;
	if (twoToOneSize < 1)
		twoToOneSize = 1;

	final Buffer oneToTwo = new Buffer(oneToTwoSize, initialSize);
	final Buffer twoToOne = new Buffer(twoToOneSize, initialSize);
	final int port1 = nextPort();
	final int port2 = nextPort();

	// The wiring is crosswise: each socket reads the buffer the other one writes, so bytes written
	// on one end come out of the other.
	final MemorySocket sock1 = new MemorySocket(twoToOne, oneToTwo, port1, port2);
	final MemorySocket sock2 = new MemorySocket(oneToTwo, twoToOne, port2, port1);
	return new MemorySocket[] { sock1, sock2 };
}

/**
 * Create a connected pair of MemorySockets that model a single accepted connection on a listener: the first socket's
 * local port is {@code listenerPort} and its remote port a fresh pseudo port from {@link #nextPort()}; the second
 * socket is the mirror image.
 *
 * @param listenerPort the TCP port this pair is reported to belong to, i.e. the listener it was "accepted" on.
 * @return the two connected endpoints.
 */
public static MemorySocket[] newAcceptedPair(final int listenerPort) {
	final Buffer oneToTwo = new Buffer(DEFAULT_BUFFER_SIZE);
	final Buffer twoToOne = new Buffer(DEFAULT_BUFFER_SIZE);
	final int peer = nextPort();
	return new MemorySocket[] { new MemorySocket(twoToOne, oneToTwo, listenerPort, peer), new MemorySocket(oneToTwo, twoToOne, peer, listenerPort) };
}

public static int nextPort() {
	// Masking to 16 bits keeps the number in port range even after the counter wraps negative. A
	// counter value of 65536 masks to 0 and is skipped, yielding 1. Numbers repeat every 65535
	// calls, so they are not unique across many pairs.
	int p = PORT_COUNTER.getAndIncrement() & 0xFFFF;
	if (p == 0) // skip zero so the socket never appears to use port 0/unbound.
		p = PORT_COUNTER.getAndIncrement() & 0xFFFF;
	return p;
}

private MemorySocket(final Buffer readSide, final Buffer writeSide, final int localPort, final int remotePort) {
	this.readSide = readSide;
	this.writeSide = writeSide;
	this.localPort = localPort;
	this.remotePort = remotePort;
	this.in = new BufferInputStream();
	this.out = new BufferOutputStream();
}

@Override
public InputStream getInputStream() throws IOException {
	if (closed)
		throw new SocketException("Socket closed");
	return in;
}

/**
 * Register a callback that is told whenever this socket has read bytes off its buffer. At most one listener is kept; a
 * subsequent call replaces the previous one.
 * <p>
 * The callback runs on this socket's reading thread after a successful read and is expected to hand off promptly.
 * Exceptions thrown by it are discarded so they do not disrupt the read already delivered. Pass {@code null} to clear
 * the current listener.</p>
 *
 * @param r the listener callback, or {@code null} to clear.
 */
public void setReadListener(final Runnable r) {
	this.readListener = r;
}

private void tellReadListener() {
	// The volatile field is read once, so a concurrent clear between the null check and run()
	// cannot lose the callback. It runs after Buffer.read has released its lock.
	final Runnable r = this.readListener;
	if (r == null)
		return;
	try {
		r.run();
	} catch (Throwable ignore) {
		// Never disrupt the read just completed.
	}
}

@Override
public OutputStream getOutputStream() throws IOException {
	if (closed)
		throw new SocketException("Socket closed");
	return out;
}

/** Fully close the socket; both directions. Further reads and writes fail. */
@Override
public void close() {
	if (closed)
		return;
	closed = true;
	// Closing the writer first lets the peer drain what was already sent and then see -1. Closing
	// the reader discards unread bytes and makes the peer's further writes fail with "Broken
	// pipe".
	writeSide.closeWriter();
	readSide.closeReader();
}

@Override
public void shutdownOutput() {
	// Unlike close(), this leaves closed false, so the streams stay obtainable and reading
	// continues.
	writeSide.closeWriter();
}

@Override
public void shutdownInput() {
	readSide.closeReader();
}

@Override
public boolean isOutputShutdown() {
	return writeSide.isWriterClosed();
}

@Override
public boolean isInputShutdown() {
	return readSide.isReaderClosed();
}

/**
 * Whether the far end has finished writing: {@code true} once it has shut down or closed its output. Once this is
 * {@code true} and every byte already sent has been read, a blocking {@link #getInputStream() read} returns
 * {@code -1} at end of stream rather than blocking, so a reader waiting on its own thread can ask this instead of
 * tying that thread up on a read it can never have an answer to.
 */
public boolean isPeerOutputShutdown() {
	return readSide.isWriterClosed();
}

/** Attach an arbitrary owner token; a later call replaces it. */
public void attach(final Object owner) {
	this.attachment = owner;
}

/** @return the token set by {@link #attach(Object)}, or {@code null} if not set. */
public Object attachment() {
	return attachment;
}

@Override
public boolean isClosed() {
	return closed;
}

@Override
public boolean isConnected() {
	return true;
}

@Override
public boolean isBound() {
	return true;
}

/** @param timeout the read timeout in milliseconds; {@code 0} means block indefinitely. */
@Override
public void setSoTimeout(int timeout) {
	// A negative timeout is treated as 0, which blocks indefinitely.
	this.soTimeout = (timeout < 0) ? 0 : timeout;
}

@Override
public int getSoTimeout() {
	return soTimeout;
}

// A fixed loopback address. Never leaves the process; satisfies callers that inspect the peer address.
final static InetAddress LOOPBACK_V4 = loopbackV4();

private static InetAddress loopbackV4() {
	try {
		return InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
	} catch (Exception e) {
		return InetAddress.getLoopbackAddress(); // never triggered, this is just to overcome the exception.
	}
}

@Override
public InetAddress getInetAddress() {
	return LOOPBACK_V4;
}

@Override
public InetAddress getLocalAddress() {
	return LOOPBACK_V4;
}

@Override
public int getPort() {
	return remotePort;
}

@Override
public int getLocalPort() {
	return localPort;
}

@Override
public SocketAddress getRemoteSocketAddress() {
	return new InetSocketAddress(LOOPBACK_V4, remotePort);
}

@Override
public SocketAddress getLocalSocketAddress() {
	return new InetSocketAddress(LOOPBACK_V4, localPort);
}

/** The send-side buffer capacity; the maximum number of bytes a write may have in flight. */
@Override
public int getSendBufferSize() {
	return writeSide.capacity();
}

/** The receive-side buffer capacity; the buffer the peer's writer fills before it blocks. */
@Override
public int getReceiveBufferSize() {
	return readSide.capacity();
}

/**
 * Set how much room must open in this socket's write buffer before a read on the far end wakes the blocked writer.
 * One byte by default: the writer is woken for the smallest relief. A larger value lets the writer sleep until there
 * is more room to do its work.
 */
public void setWriteWakeRoom(final int bytes) {
	// This applies to writeSide because reads on the far end consume this socket's write buffer,
	// and those reads decide when to wake its writer.
	this.writeSide.wakeRoom = bytes < 1 ? 1 : bytes;
}

// Accepted and ignored: MemorySocket has no Nagle algorithm, coalescing, or kernel buffers to tune. These exist only so
// code written against a real Socket runs unchanged. Memory pipes have no system configuration here.

@Override
public void setTcpNoDelay(boolean on) {
}

@Override
public boolean getTcpNoDelay() {
	return true;
}

@Override
public void setKeepAlive(boolean on) {
}

@Override
public boolean getKeepAlive() {
	return false;
}

@Override
public void setSoLinger(boolean on, int linger) {
}

@Override
public int getSoLinger() {
	return -1;
}

/**
 * Accepted and ignored: the buffer capacities are fixed at pair creation. {@link #getSendBufferSize()} still reports
 * the real capacity.
 */
@Override
public void setSendBufferSize(int size) {
}

@Override
public void setReceiveBufferSize(int size) {
}

@Override
public void setReuseAddress(boolean on) {
}

@Override
public boolean getReuseAddress() {
	return true;
}

@Override
public void setTrafficClass(int tc) {
}

@Override
public int getTrafficClass() {
	return 0;
}

@Override
public void setOOBInline(boolean on) {
}

@Override
public boolean getOOBInline() {
	return false;
}

@Override
public <T> Socket setOption(SocketOption<T> name, T value) throws IOException {
	return this;
}

@Override
@SuppressWarnings("unchecked")
public <T> T getOption(SocketOption<T> name) throws IOException {
	if (name == StandardSocketOptions.SO_RCVBUF)
		return (T) Integer.valueOf(readSide.capacity());
	if (name == StandardSocketOptions.SO_SNDBUF)
		return (T) Integer.valueOf(writeSide.capacity());
	if (name == StandardSocketOptions.TCP_NODELAY)
		return (T) Boolean.TRUE;
	if (name == StandardSocketOptions.SO_KEEPALIVE)
		return (T) Boolean.FALSE;
	if (name == StandardSocketOptions.SO_REUSEADDR)
		return (T) Boolean.TRUE;
	// Options outside SUPPORTED_OPTIONS throw, while setOption accepts and ignores any option.
	throw new UnsupportedOperationException("'" + name + "' not supported on a MemorySocket.");
}

@Override
public java.util.Set<SocketOption<?>> supportedOptions() {
	return SUPPORTED_OPTIONS;
}

private static final java.util.Set<SocketOption<?>> SUPPORTED_OPTIONS = Collections.unmodifiableSet(
		new HashSet<SocketOption<?>>(Arrays.asList(StandardSocketOptions.SO_RCVBUF, StandardSocketOptions.SO_SNDBUF, StandardSocketOptions.TCP_NODELAY, StandardSocketOptions.SO_KEEPALIVE, StandardSocketOptions.SO_REUSEADDR)));

@Override
public void sendUrgentData(int data) throws IOException {
	throw new SocketException("Urgent data not supported on a MemorySocket.");
}

// A MemorySocket is already connected and its address is fixed, so binding and connecting it are
// meaningless: each reports the problem with a SocketException rather than silently changing nothing.

@Override
public void connect(SocketAddress endpoint) throws IOException {
	throw new SocketException("MemorySocket is already connected.");
}

@Override
public void connect(SocketAddress endpoint, int timeout) throws IOException {
	throw new SocketException("MemorySocket is already connected.");
}

@Override
public void bind(SocketAddress bindpoint) throws IOException {
	throw new SocketException("MemorySocket cannot be bound.");
}

@Override
public String toString() {
	return "MemorySocket[local=" + localPort + ",remote=" + remotePort + (closed ? ",closed" : "") + "]";
}

/** Reads from the {@link #readSide} buffer. */
private class BufferInputStream extends InputStream {
	// A reusable one-byte scratch for single-byte reads.
	private final byte[] one = new byte[1];

	@Override
	public int read() throws IOException {
		final int n = readSide.read(one, 0, 1, soTimeout);
		// At end of stream Buffer.read returns -1, and no listener is told.
		if (n <= 0)
			return -1;
		tellReadListener();
		return one[0] & 0xFF;
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		// Returning early matters here because Buffer.read would block while empty even for zero
		// bytes.
		if (len == 0)
			return 0; // per InputStream contract, without blocking.
		final int n = readSide.read(b, off, len, soTimeout);
		if (n > 0)
			tellReadListener();
		return n;
	}

	@Override
	public int available() throws IOException {
		return readSide.available();
	}

	/** Closes the whole socket. */
	@Override
	public void close() {
		MemorySocket.this.close();
	}
}

/** Writes into the {@link #writeSide} buffer, blocking while it is full. */
private class BufferOutputStream extends OutputStream {
	private final byte[] one = new byte[1];

	@Override
	public void write(final int b) throws IOException {
		one[0] = (byte)b;
		writeSide.write(one, 0, 1);
	}

	@Override
	public void write(final byte[] b, final int off, final int len) throws IOException {
		writeSide.write(b, off, len);
	}

	@Override
	public void flush() {
		// no-op: bytes become readable the instant they are written.
	}

	/** Closes the whole socket. */
	@Override
	public void close() {
		MemorySocket.this.close();
	}
}

/**
 * A bounded byte ring buffer with a reading and a writing end, each blocking until the opposing end signals it that
 * it can continue.
 *
 * <p>It uses a {@link ReentrantLock} and {@link Condition}s to guard its state and to wait.</p>
 */
private static class Buffer {
	/** The storage buffer, indexed modulo its length; {@link #NO_BYTES} once the direction is fully closed. */
	// It begins at the initial size and doubles toward maxSize on demand.
	private byte[] buf;

	/** The most it may buffer, set at creation as the writer-side capacity; {@link #grow()} doubles toward it. */
	private final int maxSize;

	/** Guards all fields and backs the condition queues below. */
	private final ReentrantLock lock = new ReentrantLock();

	/** Signalled when data arrives or the writer closes, so blocked {@link #read} calls can re-check. */
	private final Condition notEmpty = lock.newCondition();

	/** Signalled when space frees or the reader closes, so a blocked {@link #write} can re-check. */
	private final Condition notFull = lock.newCondition();

	/** Index of the next byte to read. */
	private int head = 0;

	/** Number of readable bytes currently buffered. */
	private int count = 0;

	/** Whether the writing end has been closed (pipe reads will be -1, once buffer is empty). */
	private boolean writerClosed = false;

	/** Whether the reading end has been closed (future reads will fail). */
	private boolean readerClosed = false;

	/**
	 * The free room a read must leave before it wakes a writer waiting for space.
	 * With the default of 1, the writer is woken on every read.
	 */
	private volatile int wakeRoom = 1;

	Buffer(final int maxSize) {
		this(maxSize, INITIAL_BUFFER_SIZE);
	}

	Buffer(final int maxSize, final int initialSize) {
		this.maxSize = maxSize;
		int initial = initialSize < 1 ? 1 : initialSize;
		this.buf = new byte[maxSize < initial ? maxSize : initial]; // Create initial buffer.
	}

	/** @return the most this buffer may hold. */
	int capacity() {
		return maxSize;
	}

	/** Double the allotment, up to {@link #maxSize}. Only when {@code count == buf.length < maxSize} */
	private void grow() {
		int newSize = buf.length * 2;
		// Sizes double from the initial size, so 128 KiB becomes 256, 512 and then 1024 KiB. A
		// negative product means the doubling overflowed int and is clamped to maxSize.
		if (newSize > maxSize || newSize < 0) // went over or prevent int-overflow.
			newSize = maxSize;

		byte[] grown = new byte[newSize];
		// This unrolls the ring so the oldest byte lands at index 0. With length 8, head 6 and
		// count 8: bytes 6..7 go to 0..1, then bytes 0..5 go to 2..7, and head is reset to 0.
		final int firstChunk = Math.min(buf.length - head, count); // first chunk after oldest
		System.arraycopy(buf, head, grown, 0, firstChunk);
		if (count > firstChunk) // wrapped piece
			System.arraycopy(buf, 0, grown, firstChunk, count - firstChunk);
		buf = grown;
		head = 0;
	}

    /** Drop storage once no more bytes can move, so a finished large pipe frees straight back to the GC. */
	private void releaseIfDone() {
		if (readerClosed || (writerClosed && count == 0)) {
			buf = NO_BYTES;
			head = 0;
			count = 0;
		}
	}

	/**
	 * Read up to {@code len} bytes into {@code b}, blocking until at least one byte is available, the writer has
	 * closed, or {@code timeoutMs} expires.
	 *
	 * @param timeoutMs the maximum time to block in milliseconds, or {@code 0} to block indefinitely.
	 * @return the number of bytes read, or -1 at end of stream (writer closed and buffer drained).
	 * @throws SocketException if the reading end was closed.
	 * @throws SocketTimeoutException if {@code timeoutMs} elapses with no data.
	 */
	int read(final byte[] b, final int off, final int len, final int timeoutMs) throws IOException {
		lock.lock();
		// The deadline is computed once, before the loop, so spurious wakeups spend one shared
		// budget instead of restarting it. The multiplication is done in long because 3000 ms is
		// 3,000,000,000 ns, which overflows an int.
		long waitNanos = (timeoutMs > 0) ? timeoutMs * 1_000_000L : 0L;
		try {
			while (count == 0) {
				if (readerClosed)
					throw new SocketException("Socket closed");
				if (writerClosed)
					return -1; // drained and the peer has gone: end of stream.
				if (timeoutMs > 0) {
					if (waitNanos <= 0L)
						throw new SocketTimeoutException("Read timed out");
					waitNanos = awaitNanos(notEmpty, waitNanos, 0);
				} else
					await(notEmpty, 0);
			}

			final int n = Math.min(len, count);
			final int firstChunk = Math.min(buf.length - head, n); // contiguous bytes from head
			System.arraycopy(buf, head, b, off, firstChunk);
			if (n > firstChunk) // wrapped remainder from index 0
				System.arraycopy(buf, 0, b, off + firstChunk, n - firstChunk);
			head = (head + n) % buf.length;
			count -= n;
			final int ring = buf.length;
			releaseIfDone();
			// The buffer length is read before releaseIfDone(), which may swap in the empty array.
			// Taking the min of wakeRoom and the ring means a wake room larger than the ring still
			// wakes the writer once the ring drains. For example, with a 1 MiB ring and a 64 KiB
			// wake room, a blocked writer sleeps until at least 65536 bytes are free.
			if (ring - count >= Math.min(wakeRoom, ring)) // only worth waking for enough room
				notFull.signalAll(); // signal not full, so we can write;
			return n;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Write {@code len} bytes from {@code b}, blocking whenever the buffer is full until the reader has consumed
	 * enough to make room. Waits indefinitely; this matches {@link Socket}'s blocking-write semantics without a socket
	 * timeout.
	 *
	 * @throws SocketException if the writing end was closed.
	 * @throws IOException if the reading end was closed (broken pipe).
	 */
	void write(final byte[] b, final int off, final int len) throws IOException {
		// This count is handed to await() so an interrupt reports bytesTransferred. Reads always
		// pass 0.
		int written = 0; // bytes already stored in this call; reported if we are interrupted mid-write so a caller can resume.
		lock.lock();
		try {
			int remaining = len;
			int pos = off;
			while (remaining > 0) {
				// Below maxSize the writer grows the ring instead of waiting, so it only blocks
				// once the buffer is at full capacity. A released buffer has length 0 and count 0,
				// so it always looks full here; it is only released after one end has closed, so
				// the checks below throw instead of waiting on it.
				while (count == buf.length) { // full
					if (writerClosed)
						throw new SocketException("Socket closed");
					if (readerClosed)
						throw new IOException("Broken pipe");
					if (buf.length < maxSize)
						grow();
					else
						// Full at capacity: wait for the reader to free room.
						await(notFull, written);
				}

				// These checks repeat because the loop above is skipped whenever there is room. A
				// zero-length write never reaches them and returns without checking either flag.
				if (writerClosed)
					throw new SocketException("Socket closed");
				if (readerClosed)
					throw new IOException("Broken pipe");

				final int n = Math.min(buf.length - count, remaining);
				// The first free slot follows the readable bytes. With length 8, head 5, count 2
				// and n 3, tail is 7: one byte goes to index 7 and two go to 0..1.
				final int tail = (head + count) % buf.length;
				final int firstChunk = Math.min(buf.length - tail, n);
				System.arraycopy(b, pos, buf, tail, firstChunk);
				if (n > firstChunk) // wrapped remainder from index 0
					System.arraycopy(b, pos + firstChunk, buf, 0, n - firstChunk);
				count += n;
				pos += n;
				remaining -= n;
				written += n;
				notEmpty.signalAll(); // signal a reader that it can read now.
			}
		} finally {
			lock.unlock();
		}
	}

	/** @return the number of bytes currently buffered and readable, or 0 once the reading end is closed. */
	int available() {
		lock.lock();
		try {
			return readerClosed ? 0 : count;
		} finally {
			lock.unlock();
		}
	}

	/** Mark the writing end closed, releasing readers so they see end-of-stream once drained. */
	void closeWriter() {
		lock.lock();
		try {
			// Waking notFull as well releases a writer blocked on this same buffer, which then
			// throws "Socket closed".
			writerClosed = true;
			releaseIfDone(); // frees storage at once if nothing is left to read
			notEmpty.signalAll();
			notFull.signalAll();
		} finally {
			lock.unlock();
		}
	}

	/** Mark the reading end closed, releasing blocked writers and clearing buffered data. */
	void closeReader() {
		lock.lock();
		try {
			readerClosed = true;
			// Clearing count lets releaseIfDone() free the storage at once. The signals make a
			// blocked reader throw "Socket closed" and a blocked writer throw "Broken pipe".
			count = 0;
			head = 0;
			releaseIfDone();
			notEmpty.signalAll();
			notFull.signalAll();
		} finally {
			lock.unlock();
		}
	}

	/** @return whether the writing end has been closed. */
	boolean isWriterClosed() {
		lock.lock();
		try {
			return writerClosed;
		} finally {
			lock.unlock();
		}
	}

	/** @return whether the reading end has been closed. */
	boolean isReaderClosed() {
		lock.lock();
		try {
			return readerClosed;
		} finally {
			lock.unlock();
		}
	}

	/** {@link Condition#await()} that remaps thread interruption to an {@link InterruptedIOException}. */
	private void await(final Condition c, final int bytesTransferred) throws IOException {
		try {
			c.await();
		} catch (InterruptedException e) {
			// The interrupt flag is restored before throwing so callers further up still see the
			// thread as interrupted.
			Thread.currentThread().interrupt();
			throw interrupted(bytesTransferred);
		}
	}

	/** {@link Condition#awaitNanos(long)} that remaps interruption to an {@link InterruptedIOException}. */
	private long awaitNanos(final Condition c, final long nanos, final int bytesTransferred) throws IOException {
		try {
			return c.awaitNanos(nanos);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw interrupted(bytesTransferred);
		}
	}

	/** Builds an {@link InterruptedIOException} reporting how far an interrupted write got. */
	private static InterruptedIOException interrupted(final int bytesTransferred) {
		final InterruptedIOException e = new InterruptedIOException("Interrupted while waiting on a MemorySocket.");
		e.bytesTransferred = bytesTransferred;
		return e;
	}

	/** Storage a released direction points at in place of {@code null}. */
	private static final byte[] NO_BYTES = new byte[0];
}
}
