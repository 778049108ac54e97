package branevik.server;

import com.branevik.client.Worker;

import branevik.handlers.C2FToken;
import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.UserTools;
import branevik.handlers.WebTransfer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.Vector;

/**
 * One WebSocket upgrade of an HTTP session, for an upload, a download, or the multiplexed upload
 * socket. The static fields are shared by all connections.
 */
public class WebSocket {
	// Largest slice read from the socket at a time, also the slack allowed above the upload chunk size.
	static final int PIECE_SIZE = 65536;
	// Bytes of message buffered inside the server, across ALL the WebSocket connections together.
	static long inflight_bytes = 0L;
	/**
	 * Guards inflight_bytes and the `charged` field of every WebSocket together.
	 */
	static final Object inflight_lock = new Object();
	// The sockets opened on each session, checked before a socket is admitted, see LG("ws_max_sockets_per_session").
	static final java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.atomic.AtomicInteger> session_sockets = new java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.atomic.AtomicInteger>();
	// An answer is only written from here while the client keeps reading. If it stops, its answers
	// wait in the memory of the server, so its socket is closed instead of letting that grow alone.
	static final int MAX_OUTBOUND_QUEUE = 1000;

	/**
	 * Cuts a string so that UTF8 bytes no longer than 125 remain, a control frame payload has at most 125 bytes.
	 */
	static byte[] clip125(String s) throws Exception {
		byte[] b = s.getBytes("UTF8");
		// Drops whole characters from the end until the UTF8 form fits. An empty string returns
		// empty.
		while (b.length > 125 && s.length() > 0) {
			s = s.substring(0, s.length() - 1);
			b = s.getBytes("UTF8");
		}
		return b;
	}

	/**
	 * Message buffer that grows in bounded steps, so the bytes it reserves follow the bytes that arrive.
	 */
	static class MessageBuffer extends ByteArrayOutputStream {
		int capacity() {
			return buf.length;
		}
		/**
		 * Buffer size for the bytes that are about to arrive: when it does not fit, it doubles up to STEP,
		 * but never reserves more than the `unconfirmed` bytes the frame still announces.
		 */
		int capacityFor(int len, long unconfirmed) {
			// Kept in long so count plus len cannot wrap before the cap below.
			long need = count + (long) len;
			if (need <= buf.length)
				return buf.length;
			// Growth adds the current size, at least 4096 bytes and at most STEP. For example, a 2
			// MB full buffer taking a 64 KB piece grows to 3 MB, while a fresh 32 byte buffer
			// taking the same piece grows straight to 64 KB because `need` wins.
			long grown = buf.length + Math.min(Math.max(buf.length, 4096), STEP);
			// Never reserves past what the frame still announces (`need + unconfirmed`), so a
			// short message does not get a whole STEP. Never less than `need`, so the write always
			// fits.
			long next = Math.max(need, Math.min(grown, need + unconfirmed));
			// Kept at 2147483639 so the result stays a valid int array length even for a huge
			// announced frame.
			return (int) Math.min(next, 2147483639L);
		}
		void grow(int capacity) {
			if (capacity > buf.length)
				buf = java.util.Arrays.copyOf(buf, capacity);
		}
		/**
		 * The most one growth step adds, 1 MB.
		 */
		static final int STEP = 1048576;
	}
	ServerSessionHTTP parent_http = null;
	// The newest PONG payload the client asked for and that was not yet written.
	// Both the reader of the session thread and the writer of the outbound thread use this WebSocket,
	// and a write can wait for seconds in a slow network.
	final java.util.concurrent.atomic.AtomicReference<byte[]> pending_pong = new java.util.concurrent.atomic.AtomicReference<byte[]>();
	Vector outbound_queue = null;
	String transfer_key = null;
	WebTransfer transfer_lock = null;
	String transfer_direction = "";
	// True once the WebSocket is closed and its socket must not be replied on anymore.
	boolean closed = false;
	long last_chunk_resend_check = 0L;
	int web_sock_num = 0;
	public long ws_download_ack_timeout = 20000;
	public long ws_old_timeout_secs = 60;
	// Largest WebSocket message the endpoint will accept, computed in admit().
	long max_message = 125;
	/**
	 * Bytes of inflight_bytes this socket holds, changed only under inflight_lock.
	 * release(charged) gives all of them back.
	 */
	long charged = 0L;
	/**
	 * Set once admit() takes a transfer slot, so leave() gives back exactly what was taken.
	 */
	boolean admitted_transfer = false;
	String admitted_session = null;

	public WebSocket(ServerSessionHTTP parent_http) {
		this.parent_http = parent_http;
		ws_download_ack_timeout = ServerStatus.LG("ws_download_ack_timeout");
		ws_old_timeout_secs = ServerStatus.LG("ws_old_timeout_secs");
	}

	public void handleWebSockets(String request_header) throws Exception {
		if (request_header.indexOf("/UM/") >= 0 && request_header.toUpperCase().startsWith("GET ")) {
			handleMuxSocket();
			return;
		}
		if (request_header.indexOf("/U/") >= 0) {
			transfer_key = Common.url_decode(request_header.substring(request_header.indexOf("/U/") + "/U/".length(), request_header.lastIndexOf(" ")));
			transfer_lock = parent_http.processUploadSegment(null, transfer_key, 0, 0, null, false);
			transfer_direction = "upload";
		} else if (request_header.indexOf("/DOWNLOAD/") >= 0) {
			transfer_direction = "download";
			transfer_key = Common.url_decode(request_header.substring(request_header.indexOf("/DOWNLOAD/") + "/DOWNLOAD/".length(), request_header.lastIndexOf(" ")));
		}
		if (transfer_direction.equals("download")) {
			Properties html5_transfers = ServerStatus.siPG("html5_transfers");
			// Waits for the download to be opened: 200 tries, sleeping 0, 1, … 99 ms and then 100
			// ms each, about 15 seconds in all, before giving up.
			for (int x = 0; x < 200; x++) {
				if (transfer_lock != null) {
					break;
				}
				// Only the part of the key before "~" names the open transfer.
				transfer_lock = (WebTransfer) html5_transfers.get(parent_http.thisSession.getId() + "_" + transfer_key.split("~")[0]);
				if (transfer_lock != null) {
					break;
				}
				Thread.sleep(x < 100 ? x : 100);
			}
			if (transfer_lock == null) {
				throw new Exception("No open file found for transfer_id:" + transfer_key);
			}
			if (transfer_lock.getVal("status", "").startsWith("ERROR:")) {
				throw new Exception(transfer_lock.getVal("status", ""));
			}
			transfer_lock.claim();
		}
		// Buffered from here on, so every frame writer must flush for the client to see its bytes.
		parent_http.original_os = new BufferedOutputStream(parent_http.original_os);
		if (transfer_key.indexOf("~") >= 0) {
			transfer_key = transfer_key.substring(0, transfer_key.indexOf("~")).trim();
		}

		// The accept value is the SHA-1 of the client key plus the fixed GUID the WebSocket
		// handshake defines, in Base64.
		String websocket_key = Common.getSHA1Base64(new ByteArrayInputStream((parent_http.headerLookup.getProperty("SEC-WEBSOCKET-KEY").trim() + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("UTF8")));
		parent_http.write_command_http("HTTP/1.1 101 Switching Protocols");
		parent_http.write_command_http("Upgrade: websocket");
		parent_http.write_command_http("Connection: Upgrade");
		parent_http.write_command_http("Sec-WebSocket-Accept: " + websocket_key);
		parent_http.write_command_http("");
		parent_http.done = true;

		try {
			// With no transfer, the socket is closed right after the upgrade by the finally block.
			// leave() then has nothing to give back.
			if(transfer_lock == null)
				return;
			String refused = admit();
			if (refused != null) {
				Log.log("HTTP_SERVER", 0, parent_http.sock + ":WebSocket refused:transfer_key=" + transfer_key + ":" + refused);
				writeWebSocketClose(1008, refused);
				return;
			}

			// One outbound queue is shared by all sockets of the transfer. web_sock_num counts the
			// sockets ever opened on it and only feeds thread names.
			synchronized (transfer_lock) {
				if (transfer_lock.getObj("outbound_queue") == null) {
					transfer_lock.putObj("outbound_queue", new Vector());
				}
				outbound_queue = (Vector) transfer_lock.getObj("outbound_queue");

				web_sock_num = Integer.parseInt(transfer_lock.getVal("web_sock_num", "" + web_sock_num));
				web_sock_num++;
				transfer_lock.putObj("web_sock_num", "" + web_sock_num);
			}

			startupOutboundProcessor();
			if (transfer_direction.equals("download")) {
				startDownloadPusher();
			}
			Thread.currentThread().setName(Thread.currentThread().getName() + ":processIncomingPackets");
			processIncomingPackets();
		} finally {
			// Slots go back before the close frame is written, so a failing write cannot keep them
			// taken.
			leave();
			if (!closed) {
				writeWebSocketClose();
			}
		}
	}

	/**
	 * Admits the WebSocket against the limits of the transfer and of the session, returns the refusal
	 * reason, or null when the socket is admitted. Also computes the message size the endpoint accepts.
	 */
	String admit() {
		Properties limits = sessionLimits();
		boolean upload = transfer_direction.equals("upload");

		if (upload) {
			// Never below 1 MB, whatever ws_max_message_mb says.
			double mb = Math.max(ServerStatus.LG("ws_max_message_mb"), 1L);
			mb = Math.max(mb, limitNumber(limits.getProperty("upload_MaxChunkSizeInMB", "")));
			mb = Math.max(mb, limitNumber(limits.getProperty("upload_StartChunkSizeInMB", "")));
			mb = Math.max(mb, limitNumber(limits.getProperty("WSUploadDefaultChunkSize", "")));
			// Most a message can be, anything bigger is refused.
			mb = Math.min(mb, 1024.0);
			// The message limit is the largest chunk setting in MB, at most 1024, plus one
			// PIECE_SIZE of slack. For example, a 5 MB chunk gives 5 * 1048576 + 65536 = 5308416
			// bytes.
			max_message = (long) Math.ceil(mb * 1024.0 * 1024.0) + PIECE_SIZE;
		} else {
			// Downloads only ever receive a 4 byte chunk number ack.
			max_message = 125;
		}

		double requests = limitNumber(limits.getProperty(upload ? "WSUploadMaxRequests" : "WSDownloadMaxRequests", ""));
		// The configured number is capped at 1000, and values below 1 fall back to 10.
		int per_transfer = (int) Math.min(requests > 0 ? requests : 10, 1000);
		if (per_transfer < 1)
			per_transfer = 10;
		// Allows two sockets per request plus one spare pair. For example, WSUploadMaxRequests 10
		// gives (10 + 1) * 2 = 22 sockets for the transfer, and an unset or unusable value counts
		// as 10.
		per_transfer = (per_transfer + 1) * 2;
		synchronized (transfer_lock) {
			int live = Integer.parseInt(transfer_lock.getVal("ws_live_sockets", "0"));
			if (live >= per_transfer)
				return "too many sockets for this transfer:" + live + " open, " + per_transfer + " allowed";
			// The transfer slot is taken before the session check. A session refusal still returns
			// it through leave(), because admitted_transfer is already true.
			transfer_lock.putObj("ws_live_sockets", "" + (live + 1));
			admitted_transfer = true;
		}

		// The session count goes up even when the socket is then refused. leave() in the finally
		// of the caller takes it back down.
		admitted_session = parent_http.thisSession.getId();
		final int[] live = new int[1];
		session_sockets.compute(admitted_session, (k, v) -> {
			if (v == null)
				v = new java.util.concurrent.atomic.AtomicInteger();
			live[0] = v.incrementAndGet();
			return v;
		});
		long per_session = ServerStatus.LG("ws_max_sockets_per_session");
		if (per_session > 0 && live[0] > per_session)
			return "too many sockets for this session:" + (live[0] - 1) + " open, " + per_session + " allowed";
		return null;
	}

	// The multiplexed upload socket, only this many may be open for one session.
	static final java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.atomic.AtomicInteger> mux_sockets = new java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.atomic.AtomicInteger>();
	static final int MAX_MUX_SOCKETS = 16;
	// The largest header a file message may announce, the rest is file data.
	static final int MAX_MUX_HEADER = 64 * 1024;
	String mux_session = null;

	/**
	 * The multiplexed upload socket, `GET /UM/` with a WebSocket Upgrade, many small uploads on one
	 * keep-alive socket, see muxFile().
	 */
	void handleMuxSocket() throws Exception {
		transfer_key = "mux";
		transfer_direction = "mux";
		parent_http.original_os = new BufferedOutputStream(parent_http.original_os);

		String websocket_key = Common.getSHA1Base64(new ByteArrayInputStream((parent_http.headerLookup.getProperty("SEC-WEBSOCKET-KEY").trim() + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("UTF8")));
		parent_http.write_command_http("HTTP/1.1 101 Switching Protocols");
		parent_http.write_command_http("Upgrade: websocket");
		parent_http.write_command_http("Connection: Upgrade");
		parent_http.write_command_http("Sec-WebSocket-Accept: " + websocket_key);
		parent_http.write_command_http("");
		parent_http.done = true;

		try {
			String refused = null;
			// The multiplexed socket needs html5_upload_mux on and a small file limit above 0.
			if (ServerStatus.BG("html5_upload_mux") && WebUploads.smallLimit() > 0) {
				mux_session = parent_http.thisSession.getId();
				final int[] live = new int[1];
				mux_sockets.compute(mux_session, (k, v) -> {
					if (v == null) {
						v = new java.util.concurrent.atomic.AtomicInteger();
					}
					live[0] = v.incrementAndGet();
					return v;
				});
				admitted_session = mux_session;
				final int[] all = new int[1];
				session_sockets.compute(admitted_session, (k, v) -> {
					if (v == null)
						v = new java.util.concurrent.atomic.AtomicInteger();
					all[0] = v.incrementAndGet();
					return v;
				});
				long per_session = ServerStatus.LG("ws_max_sockets_per_session");
				if (live[0] > MAX_MUX_SOCKETS)
					refused = "too many upload sockets for this session:" + (live[0] - 1) + " open, " + MAX_MUX_SOCKETS + " allowed";
				else if (per_session > 0 && all[0] > per_session)
					refused = "too many sockets for this session:" + (all[0] - 1) + " open, " + per_session + " allowed";
			} else {
				refused = "the multiplexed upload socket is off (html5_upload_mux)";
			}
			if (refused != null) {
				Log.log("HTTP_SERVER", 1, parent_http.sock + ":WebSocket refused:/UM/:" + refused);
				writeMuxClose(1008, refused);
				return;
			}
			Thread.currentThread().setName(Thread.currentThread().getName() + ":processMuxUploads");
			processMuxPackets();
		} finally {
			if (mux_session != null) {
				// The entry is removed when its count reaches 0, so the map only holds sessions
				// with open sockets.
				mux_sockets.computeIfPresent(mux_session, (k, v) -> v.decrementAndGet() <= 0 ? null : v);
			}
			mux_session = null;
			leave();
			if (!closed)
				writeMuxClose(1000, "");
		}
	}

	/**
	 * Reads the messages of the multiplexed upload socket. The first message is the access token
	 * (c2f=...), every message after it is one small file: a 4 byte header length, the header, then
	 * the file bytes. Each file is answered with one text message.
	 */
	void processMuxPackets() throws Exception {
		parent_http.original_is.mark(0);
		long max = WebUploads.smallLimit() + 4 + MAX_MUX_HEADER;
		String c2f = null;
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		int message_opcode = 0;
		boolean fragmented = false;
		try {
			while (!closed) {
				byte[] head = new byte[2];
				if (com.branevik.client.Common.readFully(parent_http.original_is, head) < 0)
					return;
				int fin = ((head[0] & 0x80) == 0x80) ? 1 : 0;
				int opcode = head[0] & 0x0f;
				int mask = ((head[1] & 0x80) == 0x80) ? 1 : 0;
				long payload_len = head[1] & 0x7f;
				if (payload_len == 126) {
					byte[] b = new byte[2];
					if (com.branevik.client.Common.readFully(parent_http.original_is, b) < 0)
						return;
					payload_len = ((b[0] & 0xff) << 8) | (b[1] & 0xff);
				} else if (payload_len == 127) {
					byte[] b = new byte[8];
					if (com.branevik.client.Common.readFully(parent_http.original_is, b) < 0)
						return;
					payload_len = java.nio.ByteBuffer.wrap(b).getLong();
				}
				boolean control = opcode >= 0x8;
				String protocol_error = null;
				if (mask == 0)
					protocol_error = "unmasked frame";
				else if (payload_len < 0)
					protocol_error = "bad payload length";
				else if ((opcode > 0x2 && opcode < 0x8) || opcode > 0xa)
					protocol_error = "reserved opcode " + opcode;
				else if (control && (fin == 0 || payload_len > 125))
					protocol_error = "control frame over 125 bytes or fragmented";
				else if (!control && opcode == 0x0 && !fragmented)
					protocol_error = "continuation without a message";
				else if (!control && opcode != 0x0 && fragmented)
					protocol_error = "new message inside a fragmented one";
				if (protocol_error != null) {
					writeMuxClose(1002, protocol_error);
					return;
				}
				// Until the token arrives, a message may be at most 4096 bytes. After that, it may
				// hold one small file plus its 4 byte length and header.
				if (!control && message.size() + payload_len > (c2f == null ? 4096 : max)) {
					Log.log("HTTP_SERVER", 0, parent_http.sock + ":WebSocket upload message too big:/UM/:" + (message.size() + payload_len) + " allowed=" + (c2f == null ? 4096 : max));
					writeMuxClose(1009, "message too big");
					return;
				}
				// Client frames are masked.
				byte[] masking_key = new byte[4];
				if (com.branevik.client.Common.readFully(parent_http.original_is, masking_key) < 0)
					return;
				// Reserved before the payload is read. The finally below gives it back after every
				// message.
				if (!control && payload_len > 0 && !reserve(payload_len)) {
					writeMuxClose(1013, "server busy, try again");
					return;
				}
				// A control frame gets its own buffer, so a ping between fragments does not mix
				// into the file message.
				ByteArrayOutputStream target = control ? new ByteArrayOutputStream() : message;
				byte[] piece = new byte[(int) Math.max(1, Math.min(PIECE_SIZE, payload_len))];
				long left = payload_len;
				int key_pos = 0;
				boolean ended = false;
				while (left > 0) {
					int n = parent_http.original_is.read(piece, 0, (int) Math.min(piece.length, left));
					if (n < 0) {
						ended = true;
						break;
					}
					for (int x = 0; x < n; x++) {
						piece[x] ^= masking_key[(key_pos++) & 3];
					}
					target.write(piece, 0, n);
					left -= n;
				}
				if (ended) {
					return;
				}
				if (opcode == 0x8) {
					writeMuxClose(1000, "");
					return;
				}
				if (opcode == 0x9) {
					// No outbound thread runs here, so pings are answered at once. writeMuxFrame
					// keeps the frame whole.
					writeMuxFrame(0x8a, target.toByteArray());
					continue;
				}
				if (opcode == 0xa) {
					continue;
				}
				if (opcode != 0x0) {
					message_opcode = opcode;
				}
				fragmented = fin == 0;
				if (fragmented) {
					continue;
				}

				byte[] data = message.toByteArray();
				message = new ByteArrayOutputStream();
				try {
					if (c2f == null) {
						// The first message is the access token, "c2f=" followed by the token.
						String first = message_opcode == 0x1 ? new String(data, "UTF8").trim() : "";
						String presented = first.startsWith("c2f=") ? first.substring(4) : "";
						// A session begun with a real Authorization header is exempt.
						if (ServerStatus.BG("csrf") && parent_http.thisSession.user_info.getProperty("authorization_header", "false").equals("false") && !C2FToken.accepts(parent_http.thisSession, presented, ServerStatus.SG("csrf_legacy_users"))) {
							// Counts as a failed command of the session.
							parent_http.thisSession.uiVG("failed_commands").addElement("" + System.currentTimeMillis());
							Log.log("HTTP_SERVER", 0, parent_http.sock + ":WebSocket upload socket refused, its first message was not the session's token:/UM/");
							writeMuxClose(1008, "the first message must be the session's token");
							return;
						}
						c2f = presented;
						// The client waits for "OK" before sending files.
						writeMuxFrame(0x81, "OK".getBytes("UTF8"));
						continue;
					}
					// Every file message needs at least the 4 byte header length.
					if (message_opcode != 0x2 || data.length < 4) {
						writeMuxClose(1003, "a file message is binary");
						return;
					}
					int header_len = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
					// A negative value (top bit set), a header over MAX_MUX_HEADER, or one longer
					// than the message is refused. For example, 4 + 10 + 100 bytes with header_len
					// 10 leaves a 100 byte file.
					if (header_len < 0 || header_len > MAX_MUX_HEADER || 4 + header_len > data.length) {
						writeMuxClose(1009, "header too big");
						return;
					}
					String header = new String(data, 4, header_len, "UTF8");
					byte[] file = new byte[data.length - 4 - header_len];
					System.arraycopy(data, 4 + header_len, file, 0, file.length);
					// Drops the whole message before muxFile, so only the file copy stays
					// referenced.
					data = null;
					String answer = WebUploads.muxFile(parent_http, c2f, header, file, "_" + Common.makeBoundary(3));
					writeMuxFrame(0x81, answer.getBytes("UTF8"));
				} finally {
					// Gives back this message's reservation whether the file succeeded or not.
					release(charged);
				}
			}
		} finally {
			release(charged);
		}
	}

	/**
	 * Writes one unmasked frame to the client, reused for the multiplexed uploads.
	 */
	void writeMuxFrame(int first_byte, byte[] payload) throws Exception {
		int len = payload.length;
		java.nio.ByteBuffer head;
		if (len < 126) {
			head = java.nio.ByteBuffer.allocate(2).put((byte) first_byte).put((byte) len);
		} else if (len <= 65535) {
			// putShort stores the low 16 bits, so lengths from 32768 to 65535 still go out as the
			// right unsigned bytes.
			head = java.nio.ByteBuffer.allocate(4).put((byte) first_byte).put((byte) 126).putShort((short) len);
		} else {
			head = java.nio.ByteBuffer.allocate(10).put((byte) first_byte).put((byte) 127).putLong(len);
		}
		// The frame header and payload are written together, never interleaved with another frame.
		synchronized (parent_http.original_os) {
			parent_http.original_os.write(head.array());
			parent_http.original_os.write(payload);
			parent_http.original_os.flush();
		}
	}

	void writeMuxClose(int code, String reason) {
		if (closed)
			return;
		// Set before writing, so a second call, or a failed write, never sends another close
		// frame.
		closed = true;
		try {
			byte[] r = clip125(reason);
			// clip125 allows 125 bytes, but only 123 of them fit beside the 2 byte code. For
			// example, a 125 byte reason gives a 125 byte payload with 123 reason bytes.
			byte[] payload = new byte[Math.min(125, 2 + r.length)];
			payload[0] = (byte) (code >> 8);
			payload[1] = (byte) code;
			System.arraycopy(r, 0, payload, 2, payload.length - 2);
			writeMuxFrame(0x88, payload);
		} catch (Exception e) {
			Log.log("HTTP_SERVER", 2, e);
		}
	}

	/**
	 * Gives the slots of this WebSocket back to the transfer and to the session, once, on every way out.
	 */
	void leave() {
		if (admitted_transfer) {
			admitted_transfer = false;
			synchronized (transfer_lock) {
				int live = Integer.parseInt(transfer_lock.getVal("ws_live_sockets", "1"));
				transfer_lock.putObj("ws_live_sockets", "" + Math.max(live - 1, 0));
			}
		}
		if (admitted_session != null) {
			session_sockets.computeIfPresent(admitted_session, (k, v) -> v.decrementAndGet() <= 0 ? null : v);
			admitted_session = null;
		}
	}

	static final String[] LIMIT_KEYS = { "upload_MaxChunkSizeInMB", "upload_StartChunkSizeInMB", "WSUploadDefaultChunkSize", "WSUploadMaxRequests", "WSDownloadMaxRequests" };

	/**
	 * The limit keys from a list of user customizations, the most generous value wins.
	 */
	public static Properties limitCustomizations(Vector customizations) {
		Properties limits = new Properties();
		if (customizations == null)
			return limits;
		// Entries that are not Properties are skipped.
		for (int x = 0; x < customizations.size(); x++) {
			if (!(customizations.elementAt(x) instanceof Properties)) {
				continue;
			}
			Properties p = (Properties) customizations.elementAt(x);
			addLimit(limits, p.getProperty("key", ""), p.getProperty("value", ""));
		}
		return limits;
	}

	static void addLimit(Properties limits, String key, String value) {
		boolean limit_key = false;
		for (int x = 0; x < LIMIT_KEYS.length; x++) {
			if (LIMIT_KEYS[x].equals(key)) {
				limit_key = true;
			}
		}
		if (!limit_key) {
			return;
		}
		double d = limitNumber(value);
		// The larger value wins. It is stored as a double string, for example "5" becomes "5.0".
		if (d > limitNumber(limits.getProperty(key))) {
			limits.put(key, "" + d);
		}
	}

	/**
	 * Parses a positive finite limit, anything else is 0.
	 */
	static double limitNumber(String value) {
		try {
			double d = Double.parseDouble(value.trim());
			// Unparseable, NaN, infinite, zero or negative values all become 0, which means unset.
			return d > 0 && !Double.isInfinite(d) ? d : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The limits that apply to this session: the session's own, the user's customizations,
	 * else those of the default user.
	 */
	Properties sessionLimits() {
		Properties limits = new Properties();
		Object given = parent_http.thisSession.get("ws_limit_customizations");
		if (given instanceof Properties) {
			Properties p = (Properties) given;
			for (int x = 0; x < LIMIT_KEYS.length; x++) {
				addLimit(limits, LIMIT_KEYS[x], p.getProperty(LIMIT_KEYS[x], ""));
			}
		}
		Vector own = null;
		if (parent_http.thisSession.user != null && parent_http.thisSession.user.get("web_customizations") instanceof Vector) {
			own = (Vector) parent_http.thisSession.user.get("web_customizations");
		}
		// The default user is consulted only when neither the session nor the user gives limits.
		if (own == null && !(given instanceof Properties)) {
			try {
				Properties default_user = UserTools.ut.getUser(parent_http.thisSession.uiSG("listen_ip_port"), "default", false);
				if (default_user != null && default_user.get("web_customizations") instanceof Vector) {
					own = (Vector) default_user.get("web_customizations");
				}
			} catch (Exception e) {
				Log.log("HTTP_SERVER", 1, e);
			}
		}

		Properties custom_limits = limitCustomizations(own);
		for (int x = 0; x < LIMIT_KEYS.length; x++) {
			addLimit(limits, LIMIT_KEYS[x], custom_limits.getProperty(LIMIT_KEYS[x], ""));
		}
		return limits;
	}

	/**
	 * Reserves this many bytes from the cap shared by all WebSocket connections, waits for what it does
	 * not fit into and returns false when it does not fit within ws_inflight_wait_secs.
	 */
	boolean reserve(long n) throws InterruptedException {
		long max = ServerStatus.LG("ws_max_inflight_mb") * 1024L * 1024L;
		if (max <= 0) {
			// With ws_max_inflight_mb at 0 or below, the cap is a quarter of the largest heap the
			// JVM may use.
			max = Runtime.getRuntime().maxMemory() / 4;
		}
		long deadline = System.currentTimeMillis() + 1000L * ServerStatus.LG("ws_inflight_wait_secs");
		boolean warned = false;
		synchronized (inflight_lock) {
			// Waits only while other sockets hold bytes they will give back, a socket alone always goes through.
			while (inflight_bytes + n > max && inflight_bytes - charged > 0) {
				long wait = deadline - System.currentTimeMillis();
				if (wait <= 0) {
					return false;
				}
				if (!warned) {
					warned = true;
					Log.log("HTTP_SERVER", 1, "WARNING!  Slowing incoming WebSocket upload, the server wide buffer is full:" + parent_http.sock + ":in flight=" + com.branevik.client.Common.format_bytes_short(inflight_bytes) + " of " + com.branevik.client.Common.format_bytes_short(max) + " (ws_max_inflight_mb)");
				}
				// Waits at most a second at a time, then checks the deadline again. release() also
				// wakes it early with notifyAll.
				inflight_lock.wait(Math.min(wait, 1000));
			}
			inflight_bytes += n;
			charged += n;
			return true;
		}
	}

	/**
	 * Returns bytes back to the cap shared by all WebSocket connections.
	 */
	void release(long n) {
		if (n <= 0) {
			return;
		}
		synchronized (inflight_lock) {
			// Never give back more than this socket holds.
			n = Math.min(n, charged);
			inflight_bytes -= n;
			charged -= n;
			// Wakes every socket waiting in reserve() so they check again against the smaller
			// total.
			inflight_lock.notifyAll();
		}
	}

	public void startupOutboundProcessor() throws Exception {
		Worker.startWorker(new Runnable() {
			public void run() {
				String thread_name = Thread.currentThread().getName();
				int delay = 1;
				while (!parent_http.sock.isClosed() && !closed) {
					try {
						Thread.currentThread().setName(thread_name + ":pending_pong=" + (pending_pong.get() == null ? 0 : 1) + ":outbound_queue=" + outbound_queue.size() + ":delay=" + delay + ":web_sock_num=" + web_sock_num + "/" + transfer_lock.getVal("web_sock_num"));
						// A PONG the reader set aside goes out first.
						if (writePendingPong()) {
							delay = 1;
						}

						while (outbound_queue.size() > 0 && !closed) {
							Properties p = null;
							synchronized (outbound_queue) {
								if (outbound_queue.size() > 0) {
									p = (Properties) outbound_queue.remove(0);
								}
							}
							if (p != null) {
								writePacket(p);
							}
							// A PONG may go out between any two queued packets, so it never waits
							// behind a long download.
							writePendingPong();
							delay = 1;
						}
						parent_http.original_os.flush();
					} catch (Exception e) {
						Log.log("HTTP_SERVER", 1, "WebSocket Error:" + e);
						Log.log("HTTP_SERVER", 1, e);
						// After an error, the socket is closed, which ends this loop.
						try {
							writeWebSocketClose();
						} catch (Exception e1) {
							Log.log("HTTP_SERVER", 1, e1);
						}
						try {
							parent_http.sock.close();
						} catch (Exception e1) {
						}
					}
					try {
						// When idle, the pause grows by 1 ms per pass up to 100 ms. Any write
						// resets it to 1.
						Thread.sleep(delay++);
						if (delay > 100) {
							delay = 100;
						}
					} catch (Exception e) {
					}
				}
			}
		}, Thread.currentThread().getName() + ":WebSocketOutboundWriter");
	}

	/**
	 * Writes the newest PONG payload the reader set aside, returns false when there is none.
	 * Only the outbound thread calls this, it is the single writer of this socket.
	 */
	boolean writePendingPong() throws Exception {
		if (closed) {
			return false;
		}
		byte[] pong = pending_pong.getAndSet(null);
		if (pong == null) {
			return false;
		}

		byte[] frame = new byte[2 + pong.length];
		frame[0] = (byte) 0x8a;
		// A single length byte is enough, because the reader only accepts pings of at most 125
		// bytes.
		frame[1] = (byte) pong.length;
		System.arraycopy(pong, 0, frame, 2, pong.length);
		if (Log.log("HTTP_SERVER", 2, "")) {
			Log.log("HTTP_SERVER", 2, parent_http.sock + ":Writing WebSocket PONG:" + "payload_len=" + pong.length + ":" + (pong.length < 10 ? (new String(pong)) : ""));
		}
		parent_http.original_os.write(frame);
		return true;
	}

	public void writePacket(Properties p) throws Exception {
		if (p.containsKey("chunk_num")) {
			writeChunkPacket(p);
			return;
		}
		byte[] msg = (byte[]) p.get("msg");
		byte[] payload = (byte[]) p.get("payload");
		if (Log.log("HTTP_SERVER", 2, "")) {
			Log.log("HTTP_SERVER", 2, parent_http.sock + ":Writing WebSocket message:" + String.format("%8s", Integer.toBinaryString(msg[0] & 0xFF)).replace(' ', '0') + "_" + String.format("%8s", Integer.toBinaryString(msg[1] & 0xFF)).replace(' ', '0') + ":" + "payload_len=" + (payload == null ? 0 : payload.length) + ":" + (payload != null && payload.length < 10 ? (new String(payload)) : "") + ":retry=" + p.getProperty("retry"));
		}
		synchronized (parent_http.original_os) {
			parent_http.original_os.write(msg);
			if (payload != null) {
				parent_http.original_os.write(payload);
			}
		}
	}

	/**
	 * Streams one download piece to the client, read as the socket writes it.
	 */
	void writeChunkPacket(Properties p) throws Exception {
		int chunk_num = Integer.parseInt(p.getProperty("chunk_num"));
		// transfer_lock is already claim()ed, only this chunk is committed.
		WebTransfer.ChunkWrite w = transfer_lock.beginWrite("" + chunk_num, parent_http.sock);
		if (w == null) {
			// Nothing to send for this chunk.
			return;
		}

		try {
			if (Log.log("HTTP_SERVER", 2, "")) {
				Log.log("HTTP_SERVER", 2, parent_http.sock + ":Writing WebSocket download chunk:" + "chunk_num=" + chunk_num + ":" + "payload_len=" + (w.b.length + 8) + ":retry=" + p.getProperty("retry"));
			}
			// The frame header is followed by the 4 byte chunk number and the 4 byte chunk length.
			long len = w.b.length + 8;
			java.nio.ByteBuffer head;
			if (len < 126) {
				head = java.nio.ByteBuffer.allocate(10).put((byte) 0x82).put((byte) len);
			} else if (len <= 65535) {
				head = java.nio.ByteBuffer.allocate(12).put((byte) 0x82).put((byte) 126).putShort((short) len);
			} else {
				head = java.nio.ByteBuffer.allocate(18).put((byte) 0x82).put((byte) 127).putLong(len);
			}
			// For example, a 1000 byte chunk gives len 1008: header 0x82, 126, 0x03F0, then the
			// chunk number and 1000, 12 bytes in all.
			head.putInt(chunk_num).putInt(w.b.length);
			// The frame header and body are written together, never interleaved with another frame.
			synchronized (parent_http.original_os) {
				parent_http.original_os.write(head.array());
				parent_http.original_os.write(w.b);
			}
		} finally {
			// The chunk is always handed back, even when the write fails.
			transfer_lock.endWrite(w);
		}
	}

	public void processIncomingPackets() throws Exception {
		String thread_name = Thread.currentThread().getName();
		boolean upload = transfer_direction.equals("upload");
		parent_http.original_is.mark(0);
		MessageBuffer baos = new MessageBuffer();
		byte[] chunk_head = new byte[4];
		int chunk_head_len = 0;
		boolean fragmented = false;
		try {
		while (!closed) {
			Thread.currentThread().setName(thread_name + ":transfer_direction=" + transfer_direction + ":pending_pong=" + (pending_pong.get() == null ? 0 : 1) + ":outbound_queue=" + outbound_queue.size() + ":web_sock_num=" + web_sock_num + "/" + transfer_lock.getVal("web_sock_num"));
			byte[] fin_rsv123_opcode = new byte[1];
			byte[] mask_payload = new byte[1];
			int read_result = 0;
			read_result = com.branevik.client.Common.readFully(parent_http.original_is, fin_rsv123_opcode);
			if (read_result < 0) {
				return;
			}
			int fin = ((fin_rsv123_opcode[0] & 0x80) == 0x80) ? 1 : 0;
			int opcode = fin_rsv123_opcode[0] & 0x0F;
			read_result = com.branevik.client.Common.readFully(parent_http.original_is, mask_payload);
			if (read_result < 0) {
				return;
			}
			int mask = ((mask_payload[0] & 0x80) == 0x80) ? 1 : 0;
			long payload_len = mask_payload[0] & 0x7F;

			if (payload_len == 126) {
				byte[] b = new byte[2];
				read_result = com.branevik.client.Common.readFully(parent_http.original_is, b);
				if (read_result < 0) {
					return;
				}
				payload_len = ((b[0] & 0xff) << 8) | (b[1] & 0xff);
			} else if (payload_len == 127) {
				byte[] b = new byte[8];
				read_result = com.branevik.client.Common.readFully(parent_http.original_is, b);
				if (read_result < 0) {
					return;
				}
				payload_len = java.nio.ByteBuffer.wrap(b).getLong();
			}
			if (Log.log("HTTP_SERVER", 2, "")) {
				Log.log("HTTP_SERVER", 2, parent_http.sock + ":Read WebSocket message:" + String.format("%8s", Integer.toBinaryString(fin_rsv123_opcode[0] & 0xFF)).replace(' ', '0') + ":opcode=" + opcode + ":fin=" + fin + ":" + "payload_len=" + payload_len);
			}
			boolean control = opcode >= 0x8;
			String protocol_error = null;
			if (mask == 0) {
				// Only supporting masked for now.
				protocol_error = "unmasked frame";
			} else if (payload_len < 0) {
				// Guard the rest of the headers against a bad length of the client.
				protocol_error = "bad payload length";
			} else if ((opcode > 0x2 && opcode < 0x8) || opcode > 0xa) {
				protocol_error = "reserved opcode " + opcode;
			} else if (control && (fin == 0 || payload_len > 125)) {
				protocol_error = "control frame over 125 bytes or fragmented";
			} else if (!control && opcode == 0x0 && !fragmented) {
				protocol_error = "continuation without a message";
			} else if (!control && opcode != 0x0 && fragmented) {
				protocol_error = "new message inside a fragmented one";
			}
			if (protocol_error != null) {
				Log.log("HTTP_SERVER", 1, parent_http.sock + ":WebSocket protocol error:transfer_key=" + transfer_key + ":" + protocol_error);
				writeWebSocketClose(1002, protocol_error);
				return;
			}
			// Checked against the size the frame announces, before its bytes are read.
			if (!control && chunk_head_len + baos.size() + payload_len > max_message) {
				Log.log("HTTP_SERVER", 0, parent_http.sock + ":WebSocket message too big:transfer_key=" + transfer_key + ":announced=" + (chunk_head_len + baos.size() + payload_len) + " allowed=" + max_message);
				writeWebSocketClose(1009, "message too big");
				return;
			}
			byte[] masking_key = new byte[4];
			read_result = com.branevik.client.Common.readFully(parent_http.original_is, masking_key);
			if (read_result < 0) {
				return;
			}

			// Control messages are small, they skip the buffered data of the transfer.
			ByteArrayOutputStream control_payload = control ? new ByteArrayOutputStream() : null;
			// The piece is at most one PIECE_SIZE, and it is empty for a zero length frame, which
			// the loop below then skips.
			byte[] piece = new byte[(int) Math.min(PIECE_SIZE, payload_len)];
			long left = payload_len;
			int key_pos = 0;
			boolean ended = false;
			while (left > 0) {
					int want = (int) Math.min(piece.length, left);
					// Message bytes wait in memory until the message ends. Buffer growth is reserved from the
					// SERVER WIDE cap shared by all the WebSockets, only the new part is asked for.
					int capacity = control ? 0 : baos.capacityFor(want, left - want);
					// Only growth beyond the current capacity is reserved. release(charged) at the
					// end of the message gives it all back.
					if (!control && capacity > baos.capacity()) {
						if (!reserve(capacity - baos.capacity())) {
							Log.log("HTTP_SERVER", 0, parent_http.sock + ":WebSocket closed, the server wide buffer stayed full for ws_inflight_wait_secs:transfer_key=" + transfer_key);
							writeWebSocketClose(1013, "server busy, try again");
							ended = true;
							break;
						}
						baos.grow(capacity);
					}

					int n = parent_http.original_is.read(piece, 0, want);
					if (n < 0) {
						ended = true;
						break;
					}

					// key_pos runs on across pieces, so the 4 byte mask stays aligned for the
					// whole frame.
					for (int x = 0; x < n; x++) {
						piece[x] ^= masking_key[(key_pos++) & 3];
					}
					if (control) {
						control_payload.write(piece, 0, n);
					} else {
						int off = 0;
						// Upload messages start with a 4 byte chunk number, which may be split
						// across pieces or fragments. It is stripped into chunk_head, so baos
						// holds only the file bytes.
						while (upload && chunk_head_len < 4 && off < n) {
							chunk_head[chunk_head_len++] = piece[off++];
						}
						baos.write(piece, off, n - off);
					}
					left -= n;
			}
			if (ended) {
				return;
			}

			// A client close is answered with a close frame, and then reading stops.
			if (opcode == 0x8) {
				writeWebSocketClose();
				closed = true;
				return;
			}

			if (opcode == 0x9) {
				// PING from the client, the outbound thread writes the PONG.
				byte[] pong = control_payload.toByteArray();
				if (Log.log("HTTP_SERVER", 2, "")) {
					Log.log("HTTP_SERVER", 2, parent_http.sock + ":PING/PONG WebSocket:" + String.format("%8s", Integer.toBinaryString(138)).replace(' ', '0') + "_" + String.format("%8s", Integer.toBinaryString(pong.length)).replace(' ', '0') + ":pong_msg=" + new String(pong));
				}
				// Coalesce: only the latest ping gets ponged.
				pending_pong.set(pong);
				continue;
			}
			else if (control) {
				// PONG
				continue;
			}
			// Control frames were handled above, so pings between fragments leave the message
			// being assembled untouched.
			fragmented = fin == 0;
			if (fragmented) {
				// More parts of this message to come.
				continue;
			}

			if (upload) {
				// A piece from the client comes with a 4 byte chunk number.
				int chunk_num = chunk_head_len < 4 ? 0 : ((chunk_head[0] & 0xff) << 24) | ((chunk_head[1] & 0xff) << 16) | ((chunk_head[2] & 0xff) << 8) | (chunk_head[3] & 0xff);
				// Checked before this message's answer is queued, so the shared queue never grows
				// past MAX_OUTBOUND_QUEUE from uploads.
				if (outbound_queue.size() >= MAX_OUTBOUND_QUEUE) {
					// 1000 application answers still not read by the client, stop accepting more
					Log.log("HTTP_SERVER", 0, parent_http.sock + ":WebSocket closed, the client does not read its answers:transfer_key=" + transfer_key + ":queued=" + outbound_queue.size());
					closed = true;
					// The client does not read, so the socket is closed without a close frame.
					try {
						parent_http.sock.close();
					} catch (Exception ee) {
					}
					// closed is set, so the finally writes no close frame either.
					return;
				}
				// A reply without a chunk number could not be matched to its piece by the client.
				if (chunk_head_len < 4) {
					Log.log("HTTP_SERVER", 1, parent_http.sock + ":WebSocket upload message shorter than its 4 byte chunk number ignored:transfer_key=" + transfer_key);
				} else {
					if (Log.log("HTTP_SERVER", 2, "")) {
						Log.log("HTTP_SERVER", 2, parent_http.sock + ":Processing WebSocket Upload:transfer_key=" + transfer_key + ":chunk_num=" + chunk_num + ":chunk_size=" + baos.size());
					}
					boolean failed = false;
					try {
						// A message holding only its chunk number stores nothing, yet is still
						// answered with that chunk number.
						if (baos.size() > 0) {
							parent_http.processUploadSegment(transfer_lock, transfer_key + "~" + chunk_num + "", chunk_num, baos.size(), baos, false);
						}
					} catch (Exception e) {
						failed = true;
						Log.log("HTTP_SERVER", 1, "WebSocket Error:" + e);
						Log.log("HTTP_SERVER", 1, e);
						Properties p = new Properties();
						// clip125 keeps the text within 125 bytes, so the one byte length in
						// msg[1] holds it.
						byte[] data = clip125("ERROR:" + e);
						p.put("payload", data);
						byte[] msg = new byte[2];
						msg[0] = (byte) 0x81;
						msg[1] = (byte) data.length;
						p.put("msg", msg);
						outbound_queue.addElement(p);
						// This socket is then closed, its close frame carries the reason too.
						writeWebSocketClose(1011, "ERROR:" + e);
						return;
					}
					if (!failed) {
						Properties p = new Properties();
						// The answer is the chunk number as decimal text. For example, chunk 7 is
						// answered "7".
						byte[] data = ("" + chunk_num).getBytes("UTF8");
						p.put("payload", data);
						byte[] msg = new byte[2];
						msg[0] = (byte) 0x81;
						msg[1] = (byte) data.length;
						p.put("msg", msg);
						outbound_queue.addElement(p);
					}
				}
			} else if (baos.size() >= 4) {
				byte[] b = baos.toByteArray();
				// A download ack is the 4 byte big endian chunk number. Any bytes after it are
				// ignored.
				int chunk_num = ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
				transfer_lock.ackDownload("" + chunk_num);
				if (Log.log("HTTP_SERVER", 2, "")) {
					Log.log("HTTP_SERVER", 2, parent_http.sock + ":WebSocket Download...Acknowledged:transfer_key=" + transfer_key + ":chunk_num=" + chunk_num + ":websocket_chunk_num=" + transfer_lock.getObj("websocket_chunk_num") + ":total_chunks=" + transfer_lock.getVal("total_chunks"));
				}
			}
			// A fresh buffer after each message drops its memory together with the charge given
			// back below.
			baos = new MessageBuffer();
			chunk_head_len = 0;
			release(charged);
		}
		} finally {
			release(charged);
		}
	}

	public void startDownloadPusher() throws Exception {
		Worker.startWorker(new Runnable() {
			public void run() {
				synchronized (transfer_lock) {
					// The chunk counter is shared by every socket of the transfer and is set only
					// once.
					if (transfer_lock.getObj("websocket_chunk_num") == null) {
						transfer_lock.putObj("websocket_chunk_num", "0");
					}
				}
				// Set to 0 so the first getNextChunkNum() scans for unacked chunks at once.
				last_chunk_resend_check = 0L;
				int chunk_num = 0;
				int delay = 0;
				String thread_name = Thread.currentThread().getName();
				while (transfer_lock.getVal("blockDownloads", "false").equals("false") && !closed) {
					try {
						chunk_num = getNextChunkNum();
						// A negative number asks for a resend of that chunk.
						boolean retry = chunk_num < 0;
						if (retry) {
							chunk_num *= -1;
						}
						if (chunk_num == 0 && !transfer_lock.getVal("status", "").startsWith("ERROR:")) {
							if (delay > 1000) {
								if (Log.log("HTTP_SERVER", 2, "")) {
									Log.log("HTTP_SERVER", 2, parent_http.sock + ":Retrying WebSocket Download...no data available:transfer_key=" + transfer_key + ":chunk_num=" + chunk_num + ":websocket_chunk_num=" + transfer_lock.getObj("websocket_chunk_num") + ":total_chunks=" + transfer_lock.getVal("total_chunks"));
								}
							}
							// While no chunk is ready, the pause grows by 100 ms each pass up to 5
							// seconds. A successful read resets it.
							Thread.sleep(delay);
							delay += 100;
							if (delay > 5000) {
								delay = 5000;
							}
							continue;
						}
						Thread.currentThread().setName(thread_name + ":chunk_num=" + (chunk_num) + ":web_sock_num=" + web_sock_num + "/" + transfer_lock.getVal("web_sock_num"));
						Object o = null;
						try {
							o = parent_http.parseDownloadSegment(transfer_key + "~" + (chunk_num) + "", true, true, transfer_lock);
							delay = 0;
						} catch (Exception e) {
							Log.log("HTTP_SERVER", 1, "WebSocket Error:" + e);
							Log.log("HTTP_SERVER", 1, e);
							o = e;
						}
						if (o instanceof WebTransfer) {
							int chunk_num_tmp = chunk_num;
							if (transfer_lock.hasObj("total_chunks")) {
								chunk_num_tmp = Integer.parseInt(transfer_lock.getVal("total_chunks"));
							}
							if (transfer_lock.hasObj("total_chunks") && (chunk_num) > Integer.parseInt(transfer_lock.getVal("total_chunks"))) {
								// finished reading the file chunks, need last chunk to be 0 when no data left to read from the file.
								queueWebSocketChunkBytePacket(chunk_num, new byte[0], false);
							}
							if (Log.log("HTTP_SERVER", 2, "")) {
								Log.log("HTTP_SERVER", 2, parent_http.sock + ":Processing WebSocket Download Completed:transfer_key=" + transfer_key + ":chunk_num=" + chunk_num);
							}
							String chunks_list = "";
							for (int x = 0; x <= (chunk_num_tmp); x++) {
								Properties chunk = transfer_lock.getChunk("" + x);
								if (chunk != null && System.currentTimeMillis() - Long.parseLong(chunk.getProperty("time")) > ws_download_ack_timeout) {
									chunks_list += x + ",";
								}
							}
							if (!chunks_list.equals("") && Log.log("HTTP_SERVER", 2, "")) {
								Log.log("HTTP_SERVER", 2, parent_http.sock + ":Processing WebSocket Download PENDING 10sec ACK LIST END:transfer_key=" + transfer_key + ":pending_chunk_num_ack=" + chunks_list + ":chunk_num=" + chunk_num + ":total_chunks=" + transfer_lock.getVal("total_chunks"));
							}
							// Ends only when no sent chunk has waited longer than
							// ws_download_ack_timeout for its ack. Otherwise it checks again every
							// second.
							if (chunks_list.equals("")) {
								return;
							} else {
								Thread.sleep(1000);
								continue;
							}
						} else if (o instanceof Exception) {
							Log.log("HTTP_SERVER", 0, parent_http.sock + ":Processing WebSocket Download Error:transfer_key=" + transfer_key + ":chunk_num=" + chunk_num + ":Error=" + o + ":total_chunks=" + transfer_lock.getVal("total_chunks"));
							String reason_text = (o instanceof Exception && ((Exception) o).getMessage() != null) ? ((Exception) o).getMessage() : "" + o;
							String s = reason_text.startsWith("ERROR:") ? reason_text : "ERROR:" + reason_text;
							// The reason goes in a close frame, with the 2 byte code it must fit 125 bytes.
							byte[] reason = s.getBytes("UTF8");
							while (reason.length > 123 && s.length() > 0) {
								s = s.substring(0, s.length() - 1);
								reason = s.getBytes("UTF8");
							}
							byte[] msg = new byte[4 + reason.length];
							msg[0] = (byte) 0x88;
							msg[1] = (byte) (2 + reason.length);
							// Status code 0x03f3, that is 1011, then the error text.
							msg[2] = (byte) 0x03;
							msg[3] = (byte) 0xf3;
							System.arraycopy(reason, 0, msg, 4, reason.length);
							try {
								closed = true;
								synchronized (parent_http.original_os) {
									parent_http.original_os.write(msg);
									parent_http.original_os.flush();
								}
							} catch (Exception e) {
								Log.log("HTTP_SERVER", 1, "WebSocket Error:" + e);
								Log.log("HTTP_SERVER", 1, e);
							}
							// Stops the download loop of every socket of this transfer, not only
							// this one.
							transfer_lock.putObj("blockDownloads", "true");
							return;
						} else if (o instanceof String) {
							if (Log.log("HTTP_SERVER", 2, "")) {
								Log.log("HTTP_SERVER", 2, parent_http.sock + ":Retrying WebSocket Download Warning:transfer_key=" + transfer_key + ":chunk_num=" + chunk_num + ":Error=" + o + ":total_chunks=" + transfer_lock.getVal("total_chunks"));
							}
							Thread.sleep(delay);
							delay += 100;
							if (delay > 5000) {
								delay = 5000;
							}
							continue;
						} else if (o instanceof byte[]) {
							queueWebSocketChunkBytePacket(chunk_num, (byte[]) o, retry);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.log("HTTP_SERVER", 1, "WebSocket Error:" + e);
						Log.log("HTTP_SERVER", 1, e);
					}
				}
			}
		}, Thread.currentThread().getName() + ":WebSocketDownloadChunkGenerator");
	}

	public int getNextChunkNum() throws Exception {
		int chunk_num = 0;
		int old_count = 0;
		String chunks_list = "";
		// Read outside the lock, so the scan below may see a slightly older counter.
		int chunk_num_tmp = Integer.parseInt(transfer_lock.getObj("websocket_chunk_num").toString());

		synchronized (transfer_lock) {
			// Unacked chunks are scanned once per ws_download_ack_timeout. For example, with 20000
			// ms and 60 s, a chunk unacked for 25 s is only listed, and at 61 s it is resent.
			if (System.currentTimeMillis() - last_chunk_resend_check > ws_download_ack_timeout) {
				for (int x = 0; x <= (chunk_num_tmp); x++) {
					Properties chunk = transfer_lock.getChunk("" + x);
					if (chunk != null && System.currentTimeMillis() - Long.parseLong(chunk.getProperty("time")) > ws_download_ack_timeout) {
						chunks_list += x + ",";
					}
					if (chunk != null && System.currentTimeMillis() - Long.parseLong(chunk.getProperty("time")) > (1000 * ws_old_timeout_secs)) {
						// Only the first old chunk is resent in one pass.
						if (old_count++ == 0) {
							chunk_num = x;
							// The timestamp is renewed, so the same chunk is not resent before
							// another ws_old_timeout_secs.
							chunk.put("time", "" + System.currentTimeMillis());
						}
					}
				}
				if (old_count <= 1) {
					// With several old chunks the next pass runs at once, otherwise after another ws_download_ack_timeout.
					if (System.currentTimeMillis() - last_chunk_resend_check > ws_download_ack_timeout) {
						last_chunk_resend_check = System.currentTimeMillis();
					}
				}
			}
		}

		if (chunk_num != 0) {
			if (Log.log("HTTP_SERVER", 2, "")) {
				Log.log("HTTP_SERVER", 2, parent_http.sock + ":Processing WebSocket Download RETRY SEND:transfer_key=" + transfer_key + ":retry_chunk_num=" + chunk_num + ":total_chunks=" + transfer_lock.getVal("total_chunks"));
			}
		}
		if (old_count > 0 && !chunks_list.equals("")) {
			if (Log.log("HTTP_SERVER", 2, "")) {
				Log.log("HTTP_SERVER", 2, parent_http.sock + ":Processing WebSocket Download PENDING 10sec ACK LIST:transfer_key=" + transfer_key + ":pending_chunk_num_ack=" + chunks_list + ":chunk_num=" + chunk_num_tmp + ":total_chunks=" + transfer_lock.getVal("total_chunks"));
			}
		}

		synchronized (transfer_lock) {
			if (chunk_num == 0) {
				chunk_num = Integer.parseInt(transfer_lock.getObj("websocket_chunk_num").toString());
				chunk_num++;
				// A number past total_chunks tells the caller the file is done.
				if (transfer_lock.hasObj("total_chunks") && (chunk_num) > Integer.parseInt(transfer_lock.getVal("total_chunks"))) {
					// finished reading the file chunks, need last chunk to be 0 when no data left to read from the file.
					return chunk_num;
				}
				// The counter only moves onto a chunk that is already read, so it never runs ahead
				// of the data. 0 means nothing is ready yet.
				if (!transfer_lock.hasChunk("" + chunk_num)) {
					return 0;
				}
				transfer_lock.putObj("websocket_chunk_num", "" + chunk_num);
			}
		}
		if (old_count > 0) {
			// Negative number if chunk retry is needed.
			return chunk_num * -1;
		}
		return chunk_num;
	}

	// Queues one download chunk for the outbound writer.
	public void queueWebSocketChunkBytePacket(int chunk_num, byte[] b, boolean retry) {
		if (Log.log("HTTP_SERVER", 2, "")) {
			Log.log("HTTP_SERVER", 2, parent_http.sock + ":Processing WebSocket Download:SENDING:transfer_key=" + transfer_key + ":chunk_num=" + chunk_num + ":chunk_size=" + (b.length + 8) + ":retry=" + retry);
		}
		Properties p = new Properties();
		if (b.length > 0) {
			// The chunk bytes are read when the chunk is written, see writeChunkPacket().
			p.put("chunk_num", "" + chunk_num);
			p.put("retry", "" + retry);
			if (retry) {
				// Resent chunks go to the front of the queue, ahead of new ones.
				outbound_queue.insertElementAt(p, 0);
			} else {
				outbound_queue.addElement(p);
			}
			return;
		}
		// An empty chunk marks the end, its whole frame is built here.
		byte[] msg = new byte[2];
		msg[0] = (byte) 0x82;

		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.putInt(chunk_num);
		buffer.putInt(b.length);
		byte[] data = new byte[b.length + 8];

		System.arraycopy(buffer.array(), 0, data, 0, 8);
		System.arraycopy(b, 0, data, 8, b.length);

		// The end marker is 8 bytes (chunk number and length 0), so it always takes the one byte
		// form: 0x82, 8.
		if (data.length < 126) {
			msg[1] = (byte) data.length;
		} else if (data.length < 65535) {
			buffer = ByteBuffer.allocate(2);
			buffer.putShort((short) ((data.length)));
			byte[] btmp = buffer.array();
			msg = new byte[] { msg[0], (byte) 126, btmp[0], btmp[1] };
		} else {
			buffer = ByteBuffer.allocate(8);
			buffer.putLong((long) data.length);
			byte[] btmp = buffer.array();
			msg = new byte[] { msg[0], (byte) 127, btmp[0], btmp[1], btmp[2], btmp[3], btmp[4], btmp[5], btmp[6], btmp[7] };
		}
		p.put("payload", data);
		p.put("msg", msg);
		p.put("retry", "false");
		if (retry) {
			try {
				p.put("retry", "true");
				outbound_queue.insertElementAt(p, 0);
				return;
			} catch (Exception e) {
				Log.log("SERVER", 1, e);
			}
		}
		outbound_queue.addElement(p);
	}

	public void writeWebSocketClose() throws Exception {
		// Set before writing, so nothing replies on this socket afterwards even when the write
		// throws.
		closed = true;
		byte[] msg = new byte[2];
		msg[0] = (byte) 0x88;// Close packet.
		msg[1] = (byte) 0;
		synchronized (parent_http.original_os) {
			parent_http.original_os.write(msg);
			parent_http.original_os.flush();
		}
		if (Log.log("HTTP_SERVER", 2, "")) {
			Log.log("HTTP_SERVER", 2, parent_http.sock + ":Closing WebSocket:" + String.format("%8s", Integer.toBinaryString(msg[0] & 0xFF)).replace(' ', '0') + "_" + String.format("%8s", Integer.toBinaryString(msg[1] & 0xFF)).replace(' ', '0'));
		}
	}

	/**
	 * Closes the WebSocket with a status code and a reason the client can show.
	 */
	public void writeWebSocketClose(int code, String reason) throws Exception {
		closed = true;
		byte[] r = reason.getBytes("UTF8");
		// The control frame payload only fits 125 bytes.
		while (r.length > 123 && reason.length() > 0) {
			reason = reason.substring(0, reason.length() - 1);
			r = reason.getBytes("UTF8");
		}
		byte[] msg = new byte[4 + r.length];
		msg[0] = (byte) 0x88;// Close packet.
		// At most 2 + 123 = 125, so the length fits the 7 bit field.
		msg[1] = (byte) (2 + r.length);
		// The code goes out big endian. For example, 1009 becomes 0x03, 0xF1.
		msg[2] = (byte) (code >> 8);
		msg[3] = (byte) code;
		System.arraycopy(r, 0, msg, 4, r.length);
		synchronized (parent_http.original_os) {
			parent_http.original_os.write(msg);
			parent_http.original_os.flush();
		}
		if (Log.log("HTTP_SERVER", 2, "")) {
			Log.log("HTTP_SERVER", 2, parent_http.sock + ":Closing WebSocket:code=" + code + ":" + reason);
		}
	}
}
