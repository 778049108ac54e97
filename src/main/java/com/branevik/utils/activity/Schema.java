/*
 * Builds a fixed registry of columns and streams during class initialization, and each entry can
 * be looked up by numeric code or by name. Columns are registered first through c(). Then s()
 * builds each stream from the COMMON columns followed by its own extras, and streams reuse the
 * same Col objects. Lookups use arrays indexed by code and insertion-ordered maps keyed by name,
 * so definition order is also listing order. Static fields initialize in textual order, so the
 * registries must be declared above the first c() or s() call, and COMMON above the first s()
 * call.
 */
package com.branevik.utils.activity;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of the column and stream definitions: codes, names and types.
 * Each stream uses the common columns plus its own subset.
 */
public final class Schema {

	/** Every column, by code. Index 0 unused. */
	static final Col[] BY_CODE = new Col[256];
	/**
	 * Insertion-ordered, so cols() lists columns in definition order, which here is also ascending
	 * code order from 1 to 118.
	 */
	static final Map<String, Col> BY_NAME = new LinkedHashMap<>();

	/**
	 * Registers one column in both lookups. A reused code or name throws, and because this runs in
	 * static initialization the failure shows up as ExceptionInInitializerError on first use of
	 * Schema.
	 */
	private static Col c(int code, String name, char type, String flags) {
		// Both the code and the name must be new: c(2, "ts", ...) fails on the name even though
		// slot 2 is free. A code of 256 or more throws ArrayIndexOutOfBoundsException right here,
		// before any registration.
		if (BY_CODE[code] != null || BY_NAME.containsKey(name))
			throw new IllegalStateException("column " + code + " " + name + " defined twice");
		Col col = new Col(code, name, type, flags);
		// Both lookups are written only after the check passes, so a rejected definition leaves
		// them unchanged.
		BY_CODE[code] = col;
		BY_NAME.put(name, col);
		return col;
	}

	// ============ common columns — present in EVERY stream ============
	public static final Col TS = c(1, "ts", 'L', "");
	public static final Col ID = c(2, "id", 'L', "");
	public static final Col NODE = c(3, "node", 'S', "");
	public static final Col ACTION = c(4, "action", 'S', "");
	public static final Col OUTCOME = c(5, "outcome", 'S', "");
	public static final Col USER = c(6, "user", 'S', "c");
	public static final Col CONN_GROUP = c(7, "conn_group", 'S', "c");
	public static final Col IP = c(8, "ip", 'S', "");
	public static final Col COUNTRY = c(9, "country", 'S', "");
	public static final Col PROTOCOL = c(10, "protocol", 'S', "");
	public static final Col LISTENER = c(11, "listener", 'S', "");
	public static final Col BIND_PORT = c(12, "bind_port", 'L', "");
	public static final Col SESSION = c(13, "session", 'L', "");
	public static final Col REASON = c(14, "reason", 'T', "");
	public static final Col PORT = c(15, "port", 'L', "x");
	public static final Col MESSAGE = c(16, "message", 'T', "x");
	public static final Col SEVERITY = c(17, "severity", 'L', "x");
	/**
	 * Code 18 closes the common block, yet COMMON lists it before PORT, MESSAGE and SEVERITY, so a
	 * stream's column order is not its code order.
	 */
	public static final Col TRUNCATED = c(18, "truncated", 'L', "");

	// ============ auth stream ============
	public static final Col USER_TRIED = c(19, "user_tried", 'T', "nc");
	public static final Col AUTH_METHOD = c(20, "auth_method", 'S', "");
	public static final Col MFA = c(21, "mfa", 'S', "");
	public static final Col CLIENT = c(22, "client", 'S', "");
	public static final Col TLS = c(23, "tls", 'S', "");
	public static final Col CIPHER = c(24, "cipher", 'S', "");
	public static final Col KEX = c(25, "kex", 'S', "");
	public static final Col MAC = c(26, "mac", 'S', "");
	public static final Col INITIATOR = c(27, "initiator", 'S', "");
	public static final Col LOGIN_TS = c(28, "login_ts", 'L', "");
	/**
	 * Defined once here but also appended to the file, job and jobstep streams, which share this
	 * Col instance; a second c() call with this name would be rejected.
	 */
	public static final Col DURATION_MS = c(29, "duration_ms", 'L', "");
	public static final Col BYTES_IN = c(30, "bytes_in", 'L', "");
	public static final Col BYTES_OUT = c(31, "bytes_out", 'L', "");
	public static final Col FILES_IN = c(32, "files_in", 'L', "");
	public static final Col FILES_OUT = c(33, "files_out", 'L', "");
	public static final Col END_REASON = c(34, "end_reason", 'S', "");
	public static final Col DIR = c(35, "dir", 'T', "n");
	public static final Col NAME = c(36, "name", 'T', "nc");

	// ============ file stream ============
	public static final Col EXT = c(37, "ext", 'S', "c");
	public static final Col DIR1 = c(38, "dir1", 'S', "c");
	public static final Col DIR2 = c(39, "dir2", 'S', "c");
	public static final Col BYTES = c(40, "bytes", 'L', "");
	public static final Col SPEED_BPS = c(41, "speed_bps", 'L', "");
	public static final Col START = c(42, "start", 'L', "");
	public static final Col END = c(43, "end", 'L', "");
	public static final Col RESUME = c(44, "resume", 'L', "");
	public static final Col MD5 = c(45, "md5", 'T', "n");
	public static final Col TRANSFER = c(46, "transfer", 'L', "");
	public static final Col ITEM_TYPE = c(47, "item_type", 'S', "");
	public static final Col COMMAND = c(48, "command", 'S', "");
	public static final Col URL = c(49, "url", 'T', "");
	public static final Col BACKEND = c(50, "backend", 'S', "");
	/** rename source location — dir/name above hold the destination */
	public static final Col SRC_DIR = c(51, "src_dir", 'T', "");
	public static final Col SRC_NAME = c(52, "src_name", 'T', "");
	public static final Col RENAME_TYPE = c(53, "rename_type", 'S', "");
	public static final Col JOB = c(54, "job", 'S', "c");
	public static final Col JOB_ID = c(55, "job_id", 'S', "");
	public static final Col TASK = c(56, "task", 'S', "");
	public static final Col FORM = c(57, "form", 'M', "");

	// ============ form stream ============
	public static final Col FIELDS = c(58, "fields", 'M', "");

	// ============ job stream ============
	public static final Col TRIGGER = c(59, "trigger", 'S', "");
	public static final Col TRIGGER_USER = c(60, "trigger_user", 'S', "c");
	public static final Col STATUS = c(61, "status", 'S', "");
	public static final Col ITEMS_IN = c(62, "items_in", 'L', "");
	public static final Col ITEMS_OUT = c(63, "items_out", 'L', "");
	public static final Col ERRORS = c(64, "errors", 'L', "");

	// ============ jobstep stream ============
	public static final Col TASK_TYPE = c(65, "task_type", 'S', "");
	public static final Col ITEMS = c(66, "items", 'L', "");
	public static final Col REMOTE_SCHEME = c(67, "remote_scheme", 'S', "");
	public static final Col REMOTE_HOST = c(68, "remote_host", 'S', "");

	// ============ share stream ============
	public static final Col SHARE_ID = c(69, "share_id", 'S', "");
	public static final Col KIND = c(70, "kind", 'S', "");
	public static final Col RECIPIENT = c(71, "recipient", 'S', "c");
	public static final Col RECIPIENTS = c(72, "recipients", 'T', "");
	public static final Col EXPIRES = c(73, "expires", 'L', "");
	public static final Col HAS_PASSWORD = c(74, "has_password", 'L', "");

	// ============ admin stream ============
	public static final Col TARGET = c(75, "target", 'T', "");
	public static final Col CHANGES = c(76, "changes", 'M', "");

	// ============ security stream ============
	public static final Col BAN_MINUTES = c(77, "ban_minutes", 'L', "");

	// ============ server stream ============
	public static final Col VERSION = c(78, "version", 'S', "");
	public static final Col DETAIL = c(79, "detail", 'T', "");

	// ============ sample stream ============
	public static final Col SESSIONS = c(80, "sessions", 'L', "");
	public static final Col TRANSFERS = c(81, "transfers", 'L', "");
	public static final Col IN_BPS = c(82, "in_bps", 'L', "");
	public static final Col OUT_BPS = c(83, "out_bps", 'L', "");
	public static final Col HEAP_USED = c(84, "heap_used", 'L', "");
	public static final Col HEAP_MAX = c(85, "heap_max", 'L', "");
	public static final Col THREADS = c(86, "threads", 'L', "");
	public static final Col CPU_PCT = c(87, "cpu_pct", 'L', "");
	public static final Col OPEN_FILES = c(88, "open_files", 'L', "");
	public static final Col DISK_FREE = c(89, "disk_free", 'L', "");
	public static final Col QUEUED = c(90, "queued", 'L', "");
	public static final Col DROPPED = c(91, "dropped", 'L', "");
	public static final Col JOBS_RUNNING = c(92, "jobs_running", 'L', "");

	// ============ as2 stream ============
	/** AS2 partner */
	public static final Col PARTNER = c(93, "partner", 'S', "c");
	public static final Col MESSAGE_ID = c(94, "message_id", 'T', "n");
	public static final Col MDN = c(95, "mdn", 'S', "");
	public static final Col MIC_OK = c(96, "mic_ok", 'L', "");

	// ============ sla stream ============
	public static final Col EXPECTATION = c(97, "expectation", 'S', "");
	public static final Col DUE = c(98, "due", 'L', "");
	public static final Col FIRST_TS = c(99, "first_ts", 'L', "");
	public static final Col COUNT = c(100, "count", 'L', "");

	// ============ snap_user stream ============
	public static final Col ENABLED = c(101, "enabled", 'L', "");
	public static final Col LAST_LOGIN = c(102, "last_login", 'L', "");
	public static final Col CREATED = c(103, "created", 'L', "");
	public static final Col PASSWORD_CHANGED = c(104, "password_changed", 'L', "");
	public static final Col KEY_COUNT = c(105, "key_count", 'L', "");
	public static final Col GROUPS = c(106, "groups", 'T', "");
	public static final Col ROLES = c(107, "roles", 'T', "");
	public static final Col HOME = c(108, "home", 'T', "");
	public static final Col QUOTA_BYTES = c(109, "quota_bytes", 'L', "");
	public static final Col USED_BYTES = c(110, "used_bytes", 'L', "");

	// ============ snap_access stream ============
	public static final Col PRIVS = c(111, "privs", 'S', "");
	public static final Col SOURCE = c(112, "source", 'S', "");

	// ============ snap_storage stream ============
	public static final Col DEPTH = c(113, "depth", 'L', "");
	public static final Col FILES = c(114, "files", 'L', "");
	public static final Col DIRS = c(115, "dirs", 'L', "");

	// ============ sample and ports streams ============
	public static final Col SESSIONS_PEAK = c(116, "sessions_peak", 'L', "");
	/**
	 * Registered after the snapshot columns yet used by the sample and ports streams; a column's
	 * code position says nothing about which streams use it.
	 */
	public static final Col CONNECTIONS = c(117, "connections", 'L', "");
	public static final Col REFUSED = c(118, "refused", 'L', "");

	// ============ snap_share stream ============
	// SHARE_ID, DIR, NAME, EXPIRES, HAS_PASSWORD, RECIPIENTS shared with above

	// ============ stream definitions — every stream carries the common columns ============
	static final Col[] COMMON = { TS, ID, NODE, ACTION, OUTCOME, USER, CONN_GROUP, IP, COUNTRY, PROTOCOL, LISTENER, BIND_PORT, SESSION, REASON, TRUNCATED, PORT, MESSAGE, SEVERITY };

	/**
	 * Stream lookup by code. As with BY_CODE, slot 0 is never filled; codes 1 to 17 are used.
	 */
	static final Stream[] STREAM_BY_CODE = new Stream[256];
	/**
	 * Insertion-ordered, so streams() returns streams in definition order, auth (code 1) first.
	 */
	static final Map<String, Stream> STREAM_BY_NAME = new LinkedHashMap<>();

	/**
	 * Builds a stream's column list as COMMON followed by extra in the given order, then registers
	 * the stream by code and name. A reused code or name throws, just as in c().
	 */
	private static Stream s(int code, String name, Col... extra) {
		if (STREAM_BY_CODE[code] != null || STREAM_BY_NAME.containsKey(name))
			throw new IllegalStateException("stream " + code + " " + name + " defined twice");
		// A fresh list per stream, so appending extras never touches COMMON. For example, the file
		// stream ends up with 18 common plus 24 extra columns, 42 in all.
		java.util.List<Col> cols = new java.util.ArrayList<>(java.util.Arrays.asList(COMMON));
		cols.addAll(java.util.Arrays.asList(extra));
		// Stream wraps the list as unmodifiable and sets its has[] flag for each column code, so
		// every column code must be below 256 there as well.
		Stream st = new Stream(code, name, cols);
		STREAM_BY_CODE[code] = st;
		STREAM_BY_NAME.put(name, st);
		return st;
	}

	/**
	 * 18 common plus 16 extra columns gives 34; DURATION_MS here is the same object the file
	 * stream uses.
	 */
	public static final Stream AUTH = s(1, "auth",
			USER_TRIED, AUTH_METHOD, MFA, CLIENT, TLS, CIPHER, KEX, MAC, INITIATOR,
			LOGIN_TS, DURATION_MS, BYTES_IN, BYTES_OUT, FILES_IN, FILES_OUT, END_REASON);

	public static final Stream FILE = s(2, "file",
			DIR, NAME, EXT, DIR1, DIR2, BYTES, SPEED_BPS, START, END, DURATION_MS, RESUME,
			MD5, TRANSFER, ITEM_TYPE, COMMAND, URL, BACKEND, SRC_DIR, SRC_NAME, RENAME_TYPE,
			JOB, JOB_ID, TASK, FORM);

	/**
	 * Its extras TRANSFER, DIR, NAME and BYTES are the same Col objects the file stream lists, so
	 * both streams report the same codes for them.
	 */
	public static final Stream FORM_STREAM = s(3, "form",
			TRANSFER, DIR, NAME, BYTES, FIELDS);

	public static final Stream JOB_STREAM = s(4, "job",
			JOB, JOB_ID, TRIGGER, TRIGGER_USER, STATUS, START, END, DURATION_MS,
			ITEMS_IN, ITEMS_OUT, BYTES, ERRORS);

	public static final Stream JOBSTEP = s(5, "jobstep",
			JOB, JOB_ID, TASK, TASK_TYPE, START, END, DURATION_MS, ITEMS, BYTES,
			REMOTE_SCHEME, REMOTE_HOST);

	public static final Stream SHARE = s(6, "share",
			SHARE_ID, KIND, RECIPIENT, RECIPIENTS, DIR, NAME,
			EXPIRES, HAS_PASSWORD, BYTES, URL);

	public static final Stream ADMIN = s(7, "admin",
			COMMAND, TARGET, CHANGES);

	public static final Stream SECURITY = s(8, "security",
			KIND, TARGET, BAN_MINUTES, COMMAND);

	public static final Stream SERVER = s(9, "server",
			VERSION, DETAIL);

	public static final Stream SAMPLE = s(10, "sample",
			SESSIONS, TRANSFERS, IN_BPS, OUT_BPS, HEAP_USED, HEAP_MAX, THREADS,
			CPU_PCT, OPEN_FILES, DISK_FREE, QUEUED, DROPPED, JOBS_RUNNING, SESSIONS_PEAK,
			CONNECTIONS, REFUSED);

	public static final Stream AS2 = s(11, "as2",
			PARTNER, MESSAGE_ID, MDN, MIC_OK, BYTES);

	public static final Stream SLA = s(12, "sla",
			EXPECTATION, DUE, STATUS, FIRST_TS, COUNT, BYTES);

	/**
	 * Names starting with snap_ make Stream.isSnapshot() true for this stream and the next three,
	 * codes 13 to 16.
	 */
	public static final Stream SNAP_USER = s(13, "snap_user",
			ENABLED, EXPIRES, LAST_LOGIN, CREATED, PASSWORD_CHANGED, MFA, KEY_COUNT,
			GROUPS, ROLES, HOME, QUOTA_BYTES, USED_BYTES);

	public static final Stream SNAP_ACCESS = s(14, "snap_access",
			DIR, PRIVS, SOURCE);

	public static final Stream SNAP_STORAGE = s(15, "snap_storage",
			DIR, DEPTH, BYTES, FILES, DIRS);

	public static final Stream SNAP_SHARE = s(16, "snap_share",
			SHARE_ID, DIR, NAME, EXPIRES, HAS_PASSWORD, RECIPIENTS);

	/**
	 * Shares SESSIONS, SESSIONS_PEAK, CONNECTIONS and REFUSED with SAMPLE, so has() on either
	 * stream is true for those four codes.
	 */
	public static final Stream PORTS = s(17, "ports",
			SESSIONS, SESSIONS_PEAK, CONNECTIONS, REFUSED);

	/**
	 * A read-only subset of five streams in this fixed order; job, sample and the snap_ streams
	 * are not in it. Wrapping Arrays.asList in unmodifiableList makes add, remove and set all
	 * throw.
	 */
	public static final List<Stream> ACTIVITY = Collections.unmodifiableList(Arrays.asList(AUTH, FILE, SHARE, ADMIN, SECURITY));

	/**
	 * Every member is static; the private constructor keeps Schema from being instantiated.
	 */
	private Schema() {}

	public static Col col(int code) {
		// Out-of-range codes give null instead of throwing, and so do unfilled slots: col(0) and
		// col(200) both return null.
		return code >= 0 && code < 256 ? BY_CODE[code] : null;
	}

	public static Col col(String name) {
		// Unknown names return null. Names match exactly and case-sensitively, so "TS" finds
		// nothing while "ts" finds the timestamp column.
		return BY_NAME.get(name);
	}

	public static Stream stream(int code) {
		// Same bounds rule as col(int): stream(0), stream(18) and stream(-1) all return null.
		return code >= 0 && code < 256 ? STREAM_BY_CODE[code] : null;
	}

	public static Stream stream(String name) {
		return STREAM_BY_NAME.get(name);
	}

	public static java.util.List<Stream> streams() {
		// Returns a new list copied from the map, so callers may change it without touching the
		// registry. Order is definition order, auth first and ports last.
		return new java.util.ArrayList<>(STREAM_BY_NAME.values());
	}

	public static java.util.List<Col> cols() {
		// Same copying rule as streams(), here over all 118 columns in code order.
		return new java.util.ArrayList<>(BY_NAME.values());
	}
}
