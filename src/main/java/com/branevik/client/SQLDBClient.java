/*
 * Maps a virtual file tree onto JDBC tables: a stores row points at a root item, items rows link
 * to their parents and hold UTF-8 name bytes, and chunks rows hold fixed-size slices of file
 * content. Login validates settings, loads or reuses a driver, detects the SQL dialect, reads or
 * creates the store, then runs cleanup. Each later tree operation opens its own connection, locks
 * the store row, resolves paths from the root and commits. Uploads hold a lease token on the item
 * and stream through SQLOutput, which commits one chunk at a time. Downloads stream through
 * SQLInput, which rejects chunks once the item's content revision changes. Deletes and overwrites
 * first detach an item, then reclaim its subtree and chunks in small committed steps that SQLDB
 * CLEANUP can resume.
 */
package com.branevik.client;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;

/**
 * Tree-based transactional database backend. Every item has a stable, generated
 * identifier; names are stored as UTF-8 bytes.
 */
public class SQLDBClient extends GenericClient {
	/**
	 * Written into newly created stores rows; readStore rejects a row holding any other version.
	 */
	private static final int SCHEMA_VERSION = 1;
	/**
	 * sharedDriver refuses to create a new handle once this many distinct driver-name and JAR
	 * combinations are cached; the shown code never removes entries.
	 */
	private static final int MAX_DRIVER_HANDLES = 64;
	/**
	 * Process-wide cache shared by all clients, keyed by the length-prefixed driver name plus
	 * canonical JAR paths, and guarded by synchronizing on the map itself.
	 */
	private static final TreeMap<String, DriverHandle> DRIVER_HANDLES = new TreeMap<String, DriverHandle>();
	/**
	 * Column list shared by load, child and list; item() reads these columns by name.
	 */
	private static final String COLUMNS = "item_id,store_id,parent_id,name_key,item_type,size_bytes,created_ms,modified_ms,chunk_size,content_revision,writer_token,lease_until,deleted";
	/**
	 * Open upload and download streams of this client; each stream removes itself when closed, and
	 * close() closes whatever remains.
	 */
	private final Set<Closeable> transfers = Collections.synchronizedSet(new HashSet<Closeable>());
	/**
	 * UTC calendar for binding and reading timestamps; it is cloned for each use because Calendar
	 * instances are mutable.
	 */
	private final Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	/**
	 * mountPath is prefixed to every client path; authorityUrl is the URL up to and including the
	 * first slash after the scheme, used to build item URLs.
	 */
	private String mountPath, authorityUrl, jdbcUrl, store, rootId, prefix, dialect;
	/**
	 * Validated at login: chunk size in bytes, lease and query timeout in seconds, and the row cap
	 * for each cleanup batch.
	 */
	private int chunkSize, leaseSeconds, queryTimeout, cleanupBatch;
	private Driver driver;
	private Properties jdbcProperties;
	/**
	 * closing stops close() from re-entering itself while streams are being closed.
	 */
	private boolean loggedIn, closing;

	public SQLDBClient(String url, String header, Vector log) {
		super(header, log);
		this.url = url;
		VRL vrl = new VRL(url);
		// normalize throws IllegalArgumentException when the URL path climbs above its root with
		// "..".
		mountPath = normalize(vrl.getPath());
		int start = url.indexOf("://");
		int slash = start < 0 ? -1 : url.indexOf('/', start + 3);
		authorityUrl = slash < 0 ? url + "/" : url.substring(0, slash + 1);
	}

	/**
	 * Builds a SHA-256 hex key from the sqldb_ settings, keyvault_profile and URL identity, so two
	 * items with the same effective settings get the same key. Any failure becomes
	 * IllegalArgumentException.
	 */
	public static String connectionKey(Properties item) {
		try {
			Properties merged = new Properties();
			Properties nested = (item.get("vItem") instanceof Properties ? (Properties) item.get("vItem") : new Properties());
			// The item's own url wins; the nested vItem url is the fallback.
			String address = item.getProperty("url", nested.getProperty("url", ""));
			String nestedAddress = nested.getProperty("url", "");
			// Later putAll calls override earlier ones, so precedence rises from nested URL config
			// to effective URL config, nested properties, then the item's own properties.
			if (!nestedAddress.equals(""))
				merged.putAll(new VRL(nestedAddress).getConfig());
			VRL effectiveUrl = new VRL(address);
			merged.putAll(effectiveUrl.getConfig());
			merged.putAll(nested);
			merged.putAll(item);
			// A TreeMap sorts the keys, so the digest does not depend on the iteration order of
			// Properties.
			TreeMap<String, String> settings = new TreeMap<String, String>();
			for (Object k : merged.keySet()) {
				String key = k.toString();
				if (key.toLowerCase(Locale.US).startsWith("sqldb_") || key.equals("keyvault_profile"))
					settings.put(key, merged.get(k).toString());
			}
			settings.put("identity_protocol", effectiveUrl.getProtocol());
			settings.put("identity_host", effectiveUrl.getHost() == null ? "" : effectiveUrl.getHost());
			settings.put("identity_port", Integer.toString(effectiveUrl.getPort()));
			settings.put("identity_user", effectiveUrl.getUsername());
			settings.put("identity_password", effectiveUrl.getPassword());
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			for (Map.Entry<String, String> e : settings.entrySet()) {
				// Each key and value is hashed as "<byte length>:<bytes>", so ("ab","c") and
				// ("a","bc") give different digests. Example: the key sqldb_store contributes
				// "11:sqldb_store".
				byte[] k = e.getKey().getBytes(StandardCharsets.UTF_8), v = e.getValue().getBytes(StandardCharsets.UTF_8);
				digest.update(Integer.toString(k.length).getBytes(StandardCharsets.US_ASCII));
				digest.update((byte) ':');
				digest.update(k);
				digest.update(Integer.toString(v.length).getBytes(StandardCharsets.US_ASCII));
				digest.update((byte) ':');
				digest.update(v);
			}
			StringBuilder result = new StringBuilder();
			// Each byte is masked to 0..255 and printed as two lowercase hex digits, giving a
			// 64-character key.
			for (byte b : digest.digest())
				result.append(String.format(Locale.US, "%02x", b & 255));
			return result.toString();
		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to identify SQLDB connection settings", e);
		}
	}

	/**
	 * Calls logout first so no state from an earlier login survives. The order of the later steps
	 * matters: dialect detection needs a working connection, and loggedIn must be set before
	 * cleanup because open() refuses calls otherwise.
	 */
	public String login2(String username, String password, String clientid) throws Exception {
		logout();
		jdbcUrl = config.getProperty("sqldb_jdbc_url", "").trim();
		if (!jdbcUrl.startsWith("jdbc:"))
			throw new IOException("sqldb_jdbc_url must be a JDBC URL");
		store = config.getProperty("sqldb_store", "default");
		prefix = config.getProperty("sqldb_table_prefix", "sqldb_");
		// The store name is bound as a parameter, but it must still be 1 to 128 characters from
		// this set.
		if (!store.matches("[a-z0-9_.-]{1,128}"))
			throw new IOException("Invalid sqldb_store; use 1-128 lowercase ASCII letters, digits, '.', '_' or '-'");
		// The prefix is concatenated into every table name, so it must start with a lowercase
		// letter and contain at most 16 identifier characters.
		if (!prefix.matches("[a-z][a-z0-9_]{0,15}"))
			throw new IOException("Invalid sqldb_table_prefix; use 1-16 lowercase SQL identifier characters");
		// Each setting falls back to its default when absent and fails login when it is unparsable
		// or out of range; chunks default to 1 MiB within 64 KiB to 8 MiB.
		chunkSize = integerSetting("sqldb_chunk_size", 1048576, 65536, 8388608);
		leaseSeconds = integerSetting("sqldb_lease_seconds", 300, 1, 86400);
		queryTimeout = integerSetting("sqldb_query_timeout", 60, 1, 86400);
		cleanupBatch = integerSetting("sqldb_cleanup_batch", 128, 1, 1000);
		jdbcProperties = new Properties();
		// Each sqldb_property_X becomes JDBC property X. user and password are rejected here so
		// that credentials come only from the login arguments.
		for (String key : config.stringPropertyNames()) {
			if (!key.startsWith("sqldb_property_"))
				continue;
			String property = key.substring("sqldb_property_".length());
			if (property.equalsIgnoreCase("user") || property.equalsIgnoreCase("password"))
				throw new IOException("JDBC credentials must be supplied through SQLDB login");
			jdbcProperties.setProperty(property, config.getProperty(key));
		}
		jdbcProperties.setProperty("user", username);
		jdbcProperties.setProperty("password", password);
		config.put("username", username);
		config.put("password", password);
		config.put("clientid", clientid == null ? "" : clientid);

		try {
			String driverName = config.getProperty("sqldb_driver", "").trim(), driverFiles = config.getProperty("sqldb_driver_file", "").trim();
			// A driver JAR is useless without a class name to load from it.
			if (!driverFiles.equals("") && driverName.equals(""))
				throw new IOException("sqldb_driver is required with sqldb_driver_file");
			// With no sqldb_driver, driver stays null and connect() goes through DriverManager.
			if (!driverName.equals(""))
				driver = sharedDriver(driverName, driverFiles).driver;
			try (Connection c = connect()) {
				String product = c.getMetaData().getDatabaseProductName().toLowerCase(Locale.US);
				dialect = config.getProperty("sqldb_dialect", "").toLowerCase(Locale.US);
				if (dialect.equals(""))
					dialect = product.contains("postgres") ? "postgresql" : product.contains("oracle") ? "oracle" : product.contains("mysql") || product.contains("mariadb") ? "mysql" : product.equals("h2") ? "h2" : "";
				if (dialect.equals("mariadb"))
					dialect = "mysql";
				if (!Arrays.asList(new String[] { "mysql", "postgresql", "oracle", "h2" }).contains(dialect))
					throw new IOException("Unsupported SQLDB database; configure a supported sqldb_dialect");
			}
			initializeStore();
			loggedIn = true;
			// Reclaims items that earlier sessions detached but did not finish removing.
			doCommand("SQLDB CLEANUP");
			return "SQLDB connected";
		} catch (Exception e) {
			try {
				logout();
			} catch (Exception closeError) {
				e.addSuppressed(closeError);
			}
			if (e instanceof SQLException)
				throw sqlError("login (apply the SQLDB schema before connecting)", (SQLException) e);
			throw e;
		}
	}

	/**
	 * Pairs a driver instance with the loader that defined it; the loader is null when the driver
	 * came from this class's own loader.
	 */
	private static final class DriverHandle {
		final Driver driver;
		final URLClassLoader loader;
		DriverHandle(Driver driver, URLClassLoader loader) {
			this.driver = driver;
			this.loader = loader;
		}
	}

	private static DriverHandle sharedDriver(String driverName, String driverFiles) throws Exception {
		// Every component is written as "length:text", so different splits of the same characters
		// into name and paths give different keys.
		StringBuilder key = new StringBuilder().append(driverName.length()).append(':').append(driverName);
		List<URL> urls = new ArrayList<URL>();
		if (!driverFiles.equals(""))
			for (String path : driverFiles.split(";", -1)) {
				if (path.trim().equals(""))
					throw new IOException("sqldb_driver_file contains an empty JAR path");
				// Canonical paths let different spellings of the same JAR share a cache entry.
				File file = new File(path.trim()).getCanonicalFile();
				if (!file.isFile())
					throw new IOException("sqldb_driver_file must identify existing driver JAR files");
				String canonical = file.getPath();
				key.append(canonical.length()).append(':').append(canonical);
				urls.add(file.toURI().toURL());
			}
		synchronized (DRIVER_HANDLES) {
			DriverHandle existing = DRIVER_HANDLES.get(key.toString());
			if (existing != null)
				return existing;
			// The limit is checked only when a new handle would be created; cached hits are always
			// returned.
			if (DRIVER_HANDLES.size() >= MAX_DRIVER_HANDLES)
				throw new IOException("SQLDB driver definition limit reached; restart the server before loading another driver");
			URLClassLoader loader = urls.isEmpty() ? null : new URLClassLoader(urls.toArray(new URL[urls.size()]), SQLDBClient.class.getClassLoader());
			try {
				ClassLoader source = loader == null ? SQLDBClient.class.getClassLoader() : loader;
				// The class is loaded without initializing it and then instantiated through its
				// no-argument constructor.
				Class<? extends Driver> type = Class.forName(driverName, false, source).asSubclass(Driver.class);
				DriverHandle handle = new DriverHandle(type.getDeclaredConstructor().newInstance(), loader);
				DRIVER_HANDLES.put(key.toString(), handle);
				return handle;
			} catch (Exception | LinkageError e) {
				if (loader != null)
					try { loader.close(); } catch (IOException closeError) { }
				throw e;
			}
		}
	}

	/**
	 * Example: sqldb_lease_seconds "0" is outside 1..86400 and "abc" fails parsing; both end in
	 * the same range message.
	 */
	private int integerSetting(String key, int fallback, int min, int max) throws IOException {
		try {
			int value = Integer.parseInt(config.getProperty(key, Integer.toString(fallback)));
			if (value >= min && value <= max)
				return value;
		} catch (NumberFormatException e) {
		}
		throw new IOException(key + " must be between " + min + " and " + max);
	}

	/**
	 * Every connection uses READ_COMMITTED with autocommit off, so each operation must commit
	 * explicitly. The proxy's close rolls back first, so any work left uncommitted when a
	 * try-with-resources block exits is discarded.
	 */
	private Connection connect() throws SQLException, IOException {
		Connection c = null;
		try {
			c = driver == null ? DriverManager.getConnection(jdbcUrl, jdbcProperties) : driver.connect(jdbcUrl, jdbcProperties);
			// Driver.connect returns null for a URL it does not handle, instead of throwing.
			if (c == null)
				throw new IOException("SQLDB JDBC driver does not accept the configured URL");
			c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			c.setAutoCommit(false);
			final Connection physical = c;
			return (Connection) Proxy.newProxyInstance(SQLDBClient.class.getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
				if (method.getName().equals("close")) {
					try {
						// Rollback runs only on an open connection, and the finally block closes
						// the physical connection even when the rollback throws.
						if (!physical.isClosed())
							physical.rollback();
					} finally {
						physical.close();
					}
					return null;
				}
				try {
					return method.invoke(physical, args);
				} catch (InvocationTargetException e2) {
					// Unwrapping lets callers see the driver's own SQLException rather than a
					// reflection wrapper.
					throw e2.getCause();
				}
			});
		} catch (SQLException | IOException e) {
			// If setup fails after the physical connection opened, it is closed here because no
			// proxy will own it.
			if (c != null)
				try { c.close(); } catch (SQLException closeError) { }
			if (e instanceof SQLException)
				throw sqlError("connection", (SQLException) e);
			throw e;
		}
	}

	private Connection open() throws SQLException, IOException {
		if (!loggedIn)
			throw new IOException("SQLDB client is not logged in");
		return connect();
	}

	/**
	 * Binds each value by its Java type: null as a VARCHAR null (for example the root's parent
	 * id), byte arrays, longs, ints, timestamps in UTC, and anything else as its string form. The
	 * statement is closed when binding fails.
	 */
	private PreparedStatement statement(Connection c, String sql, Object... values) throws SQLException {
		PreparedStatement p = c.prepareStatement(sql);
		try {
			p.setQueryTimeout(queryTimeout);
			for (int i = 0; i < values.length; i++) {
				Object value = values[i];
				if (value == null)
					p.setNull(i + 1, java.sql.Types.VARCHAR);
				else if (value instanceof byte[])
					p.setBytes(i + 1, (byte[]) value);
				else if (value instanceof Long)
					p.setLong(i + 1, ((Long) value).longValue());
				else if (value instanceof Integer)
					p.setInt(i + 1, ((Integer) value).intValue());
				else if (value instanceof Timestamp)
					p.setTimestamp(i + 1, (Timestamp) value, (Calendar) utc.clone());
				else
					p.setString(i + 1, value.toString());
			}
			return p;
		} catch (SQLException e) {
			p.close();
			throw e;
		}
	}

	private int update(Connection c, String sql, Object... values) throws SQLException {
		try (PreparedStatement p = statement(c, sql, values)) {
			return p.executeUpdate();
		}
	}

	/**
	 * Lease decisions use the database clock rather than the JVM clock, so clients on different
	 * hosts compare against one clock. The last query serves the h2 dialect.
	 */
	private Timestamp databaseTime(Connection c) throws SQLException {
		String clock = dialect.equals("oracle") ? "SELECT SYS_EXTRACT_UTC(SYSTIMESTAMP) FROM DUAL" : dialect.equals("postgresql") ? "SELECT clock_timestamp() AT TIME ZONE 'UTC'" : dialect.equals("mysql") ? "SELECT UTC_TIMESTAMP(3)" : "SELECT CURRENT_TIMESTAMP AT TIME ZONE 'UTC'";
		try (PreparedStatement p = statement(c, clock); ResultSet r = p.executeQuery()) {
			if (!r.next())
				throw new SQLException("Database did not return its clock");
			return r.getTimestamp(1, (Calendar) utc.clone());
		}
	}

	/**
	 * 32 lowercase hex characters from a random UUID, used for item ids, the root and upload
	 * tokens.
	 */
	private static String id() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * Reuses an existing store row, or inserts the store row and its root item in one transaction.
	 * A concurrent login that inserts first causes an integrity violation (SQLState class "23");
	 * this rolls back and adopts the winner's root.
	 */
	private void initializeStore() throws Exception {
		try (Connection c = connect()) {
			if (readStore(c)) {
				c.commit();
				return;
			}
			String candidate = id();
			try {
				update(c, "INSERT INTO " + prefix + "stores (store_id,root_id,schema_version) VALUES (?,?,?)", store, candidate, Integer.valueOf(SCHEMA_VERSION));
				// The root item has no parent and the name "/".
				insertItem(c, candidate, null, "/", true);
				c.commit();
				// rootId is set only after the commit succeeds.
				rootId = candidate;
			} catch (SQLException e) {
				c.rollback();
				// Errors other than integrity violations are not races and are rethrown.
				if (e.getSQLState() == null || !e.getSQLState().startsWith("23"))
					throw e;
				if (!readStore(c))
					throw e;
				c.commit();
			}
		}
	}

	/**
	 * Returns false when the store has no row, and sets rootId when it does.
	 */
	private boolean readStore(Connection c) throws Exception {
		try (PreparedStatement p = statement(c, "SELECT root_id,schema_version FROM " + prefix + "stores WHERE store_id=?", store); ResultSet r = p.executeQuery()) {
			if (!r.next())
				return false;
			if (r.getInt(2) != SCHEMA_VERSION)
				throw new IOException("Unsupported SQLDB schema version");
			rootId = r.getString(1);
			return true;
		}
	}

	/**
	 * FOR UPDATE on the store row serializes operations on the same store until commit or close.
	 * The check also fails when the root id differs from the one read at login.
	 */
	private void lockStore(Connection c) throws SQLException, IOException {
		try (PreparedStatement p = statement(c, "SELECT root_id FROM " + prefix + "stores WHERE store_id=? FOR UPDATE", store); ResultSet r = p.executeQuery()) {
			if (!r.next() || !rootId.equals(r.getString(1)))
				throw new IOException("SQLDB store root changed");
		}
	}

	/**
	 * In-memory copy of one items row: type "D" is a directory and anything else a file; deleted
	 * is 0 for live rows; token and lease are null without an uploader.
	 */
	private static final class Item {
		String id, parent, name, type, token;
		long size, created, modified, revision;
		int chunk, deleted;
		Timestamp lease;
		boolean directory() { return type.equals("D"); }
	}

	private Item item(ResultSet r) throws SQLException {
		Item n = new Item();
		n.id = r.getString("item_id");
		n.parent = r.getString("parent_id");
		// Names are stored as raw UTF-8 bytes and decoded here.
		n.name = new String(r.getBytes("name_key"), StandardCharsets.UTF_8);
		n.type = r.getString("item_type");
		n.size = r.getLong("size_bytes");
		n.created = r.getLong("created_ms");
		n.modified = r.getLong("modified_ms");
		n.chunk = r.getInt("chunk_size");
		n.revision = r.getLong("content_revision");
		n.token = r.getString("writer_token");
		n.lease = r.getTimestamp("lease_until", (Calendar) utc.clone());
		n.deleted = r.getInt("deleted");
		return n;
	}

	/**
	 * With lock set, the row stays locked until commit. Returns null when no row exists; deleted
	 * rows are still returned.
	 */
	private Item load(Connection c, String itemId, boolean lock) throws SQLException {
		try (PreparedStatement p = statement(c, "SELECT " + COLUMNS + " FROM " + prefix + "items WHERE item_id=? AND store_id=?" + (lock ? " FOR UPDATE" : ""), itemId, store); ResultSet r = p.executeQuery()) {
			return r.next() ? item(r) : null;
		}
	}

	/**
	 * Only live children match, and names compare as exact UTF-8 bytes, so case or normalization
	 * variants are distinct names.
	 */
	private Item child(Connection c, String parent, String name) throws SQLException {
		try (PreparedStatement p = statement(c, "SELECT " + COLUMNS + " FROM " + prefix + "items WHERE store_id=? AND parent_id=? AND name_key=? AND deleted=0", store, parent, name.getBytes(StandardCharsets.UTF_8)); ResultSet r = p.executeQuery()) {
			return r.next() ? item(r) : null;
		}
	}

	/**
	 * Example: "a\\b/./c/../d" becomes "/a/b/d", while ".." at the top throws. Empty input means
	 * the root.
	 */
	private static String normalize(String path) {
		if (path == null || path.equals(""))
			return "/";
		java.util.List<String> parts = new java.util.ArrayList<String>();
		for (String part : path.replace('\\', '/').split("/", -1)) {
			if (part.equals("") || part.equals("."))
				continue;
			if (part.equals("..")) {
				if (parts.isEmpty())
					throw new IllegalArgumentException("SQLDB path escapes its root");
				parts.remove(parts.size() - 1);
				continue;
			}
			// Rejects components containing NUL, CR or LF, longer than 255 code points or longer
			// than 1024 UTF-8 bytes.
			if (part.indexOf(0) >= 0 || part.indexOf(13) >= 0 || part.indexOf(10) >= 0 || part.codePointCount(0, part.length()) > 255 || part.getBytes(StandardCharsets.UTF_8).length > 1024)
				throw new IllegalArgumentException("Invalid SQLDB filename");
			// UTF-8 encoding replaces unpaired surrogates, so a failed round trip marks a name
			// that cannot be stored exactly.
			if (!part.equals(new String(part.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8)))
				throw new IllegalArgumentException("Invalid SQLDB Unicode filename");
			parts.add(part);
		}
		return "/" + String.join("/", parts);
	}

	/**
	 * Example: mountPath "/data" with "x/y" gives "/data/x/y", and with "" gives "/data".
	 * Normalization errors become IOException.
	 */
	private String path(String relative) throws IOException {
		try {
			String safe = normalize(relative);
			return mountPath.equals("/") ? safe : mountPath + (safe.equals("/") ? "" : safe);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Examples: "/a/b" gives "/a"; "/a" and "/" both give "/".
	 */
	private static String parentPath(String path) {
		int slash = path.lastIndexOf('/');
		return slash <= 0 ? "/" : path.substring(0, slash);
	}

	/**
	 * Example: "/a/b" gives "b".
	 */
	private static String lastName(String path) { return path.substring(path.lastIndexOf('/') + 1); }

	/** Walks the path from the store root; returns null when a component is missing or not a folder. */
	private Item resolve(Connection c, String path) throws SQLException, IOException {
		Item n = load(c, rootId, false);
		if (n == null || n.deleted != 0)
			throw new IOException("SQLDB root item is missing");
		if (path.equals("/"))
			return n;
		// The path is already normalized, so dropping the leading slash leaves its components;
		// reaching a file before the last component ends the walk with null.
		for (String name : path.substring(1).split("/")) {
			if (!n.directory())
				return null;
			n = child(c, n.id, name);
			if (n == null)
				return null;
		}
		return n;
	}

	/**
	 * New rows start with size 0 and revision 0 and take both timestamps from the JVM clock. Files
	 * record the current chunk size, so later changes to sqldb_chunk_size do not affect existing
	 * files. The row is reloaded to return it.
	 */
	private Item insertItem(Connection c, String itemId, String parent, String name, boolean directory) throws SQLException {
		long now = System.currentTimeMillis();
		update(c, "INSERT INTO " + prefix + "items (item_id,store_id,parent_id,name_key,item_type,size_bytes,created_ms,modified_ms,chunk_size,content_revision,deleted) VALUES (?,?,?,?,?,?,?,?,?,?,0)", itemId, store, parent, name.getBytes(StandardCharsets.UTF_8), directory ? "D" : "F", Long.valueOf(0), Long.valueOf(now), Long.valueOf(now), Integer.valueOf(directory ? 0 : chunkSize), Long.valueOf(0));
		return load(c, itemId, false);
	}

	private Properties properties(Item n, String absolute) {
		Properties p = new Properties();
		p.setProperty("name", n.name);
		p.setProperty("type", n.directory() ? "DIR" : "FILE");
		p.setProperty("permissions", n.directory() ? "drwxrwxrwx" : "-rwxrwxrwx");
		// Directories report a size of 1, and permissions are fixed strings.
		p.setProperty("size", n.directory() ? "1" : Long.toString(n.size));
		p.setProperty("protocol", "sqldb");
		p.setProperty("owner", "user");
		p.setProperty("group", "group");
		p.setProperty("link", "false");
		p.setProperty("num_items", "1");
		// Example: "/a/b" gives "/a/", and "/a" gives "/".
		p.setProperty("root_dir", parentPath(absolute) + (parentPath(absolute).equals("/") ? "" : "/"));
		p.setProperty("path", absolute);
		StringBuilder encoded = new StringBuilder();
		// Percent-encodes each UTF-8 byte outside the unreserved set, keeping '/'. Example: "/a b"
		// becomes "/a%20b".
		for (byte b : absolute.getBytes(StandardCharsets.UTF_8)) {
			int v = b & 255;
			if (v == '/' || (v >= 'a' && v <= 'z') || (v >= 'A' && v <= 'Z') || (v >= '0' && v <= '9') || v == '-' || v == '_' || v == '.' || v == '~')
				encoded.append((char) v);
			else
				encoded.append(String.format(Locale.US, "%%%02X", Integer.valueOf(v)));
		}
		// The leading slash is dropped because authorityUrl already ends with one; directories
		// other than the root get a trailing slash.
		p.setProperty("url", authorityUrl + encoded.substring(1) + (n.directory() && !absolute.equals("/") ? "/" : ""));
		setFileDateInfo(p, new Date(n.modified));
		p.setProperty("created", Long.toString(n.created));
		return p;
	}

	@SuppressWarnings("unchecked")
	public Properties stat(String relative) throws Exception {
		String absolute = path(relative);
		try (Connection c = open()) {
			lockStore(c);
			Item n = resolve(c, absolute);
			Properties result = n == null ? null : properties(n, absolute);
			c.commit();
			return result;
		} catch (SQLException e) {
			throw sqlError("stat", e);
		}
	}

	@SuppressWarnings("unchecked")
	public Vector list(String relative, Vector list) throws Exception {
		if (list == null)
			list = new Vector();
		String absolute = path(relative);
		try (Connection c = open()) {
			lockStore(c);
			Item n = resolve(c, absolute);
			if (n == null)
				throw new FileNotFoundException("SQLDB listing item does not exist");
			if (!n.directory())
				list.addElement(properties(n, absolute));
			else {
				try (PreparedStatement p = statement(c, "SELECT " + COLUMNS + " FROM " + prefix + "items WHERE store_id=? AND parent_id=? AND deleted=0 ORDER BY name_key", store, n.id); ResultSet r = p.executeQuery()) {
					while (r.next()) {
						Item ch = item(r);
						list.addElement(properties(ch, (absolute.equals("/") ? "" : absolute) + "/" + ch.name));
					}
				}
			}
			c.commit();
			return list;
		} catch (SQLException e) {
			throw sqlError("list", e);
		}
	}

	public boolean makedir(String relative) throws Exception { return mkdir(relative, false); }
	public boolean makedirs(String relative) throws Exception { return mkdir(relative, true); }

	/**
	 * Walks from the root and creates missing directories. With parents false, only the last
	 * component may be created. It returns false when a component is a file, and true when the
	 * directory already exists.
	 */
	private boolean mkdir(String relative, boolean parents) throws Exception {
		String absolute = path(relative);
		try (Connection c = open()) {
			lockStore(c);
			Item n = load(c, rootId, false);
			if (!absolute.equals("/")) {
				String[] parts = absolute.substring(1).split("/");
				for (int i = 0; i < parts.length; i++) {
					Item next = child(c, n.id, parts[i]);
					if (next == null) {
						if (!parents && i != parts.length - 1)
							return false;
						next = insertItem(c, id(), n.id, parts[i], true);
					}
					if (!next.directory())
						return false;
					n = next;
				}
			}
			c.commit();
			return true;
		} catch (SQLException e) {
			throw sqlError("mkdir", e);
		}
	}

	/**
	 * Sets modified_ms to the given value, and returns false when the path does not resolve.
	 */
	public boolean mdtm(String relative, long modified) throws Exception {
		try (Connection c = open()) {
			lockStore(c);
			Item n = resolve(c, path(relative));
			if (n == null)
				return false;
			update(c, "UPDATE " + prefix + "items SET modified_ms=? WHERE item_id=?", Long.valueOf(modified), n.id);
			c.commit();
			return true;
		} catch (SQLException e) {
			throw sqlError("mdtm", e);
		}
	}

	/**
	 * Matches any row with that parent, whatever its deleted flag. One row is enough to answer.
	 */
	private boolean hasChildren(Connection c, String itemId) throws SQLException {
		try (PreparedStatement p = statement(c, "SELECT item_id FROM " + prefix + "items WHERE store_id=? AND parent_id=?", store, itemId)) {
			p.setMaxRows(1);
			try (ResultSet r = p.executeQuery()) { return r.next(); }
		}
	}

	/**
	 * The lease must end strictly after the database time, so a token left by an expired upload
	 * does not count as a writer.
	 */
	private boolean liveWriter(Item n, Timestamp now) { return n.token != null && n.lease != null && n.lease.after(now); }

	/**
	 * Unlinks the item and marks it deleted. Setting the name to its own id frees the old name,
	 * clearing the lease ends ownership, and the revision bump makes open downloads fail on their
	 * next chunk.
	 */
	private void detach(Connection c, Item n) throws SQLException {
		update(c, "UPDATE " + prefix + "items SET parent_id=NULL,name_key=?,deleted=1,writer_token=NULL,lease_until=NULL,content_revision=content_revision+1 WHERE item_id=?", n.id.getBytes(StandardCharsets.US_ASCII), n.id);
	}

	/**
	 * Refuses the mount root, a missing source, a missing destination parent, moving into its own
	 * subtree, and, when the destination exists, no overwrite, a type mismatch or a non-empty
	 * folder. An overwritten destination is detached in the same transaction and reclaimed after
	 * commit.
	 */
	public boolean rename(String from, String to, boolean overwrite) throws Exception {
		String source = path(from), destination = path(to);
		if (source.equals(mountPath) || destination.equals(mountPath))
			return false;
		String garbage = null;
		try (Connection c = open()) {
			lockStore(c);
			Item n = resolve(c, source);
			if (n == null || n.id.equals(rootId))
				return false;
			if (source.equals(destination)) {
				c.commit();
				return true;
			}
			Item parent = resolve(c, parentPath(destination));
			if (parent == null || !parent.directory())
				return false;
			// Walks from the destination parent up to the root. Example: renaming /a to /a/b/c
			// finds /a among the ancestors of /a/b and refuses.
			for (Item a = parent; a != null; a = a.parent == null ? null : load(c, a.parent, false))
				if (a.id.equals(n.id))
					return false;
			Item existing = resolve(c, destination);
			if (existing != null) {
				if (!overwrite || existing.id.equals(rootId) || existing.directory() != n.directory() || (existing.directory() && hasChildren(c, existing.id)))
					return false;
				// Reloaded under a row lock so the lease check sees the current uploader.
				existing = load(c, existing.id, true);
				if (liveWriter(existing, databaseTime(c)))
					throw new IOException("SQLDB destination is being uploaded");
				detach(c, existing);
				garbage = existing.id;
			}
			update(c, "UPDATE " + prefix + "items SET parent_id=?,name_key=? WHERE item_id=?", parent.id, lastName(destination).getBytes(StandardCharsets.UTF_8), n.id);
			c.commit();
		} catch (SQLException e) {
			throw sqlError("rename", e);
		}
		// Reclaim runs after the commit, so the rename stands even if reclaiming fails; cleanup
		// picks up leftovers later.
		if (garbage != null)
			reclaim(garbage);
		return true;
	}

	public boolean delete(String relative) throws Exception {
		if (path(relative).equals(mountPath))
			return false;
		String itemId;
		try (Connection c = open()) {
			lockStore(c);
			Item n = resolve(c, path(relative));
			if (n == null || n.id.equals(rootId))
				return false;
			// sqldb_recursive_delete wins, then file_recurse_delete, and the default is false.
			boolean recursive = config.getProperty("sqldb_recursive_delete", config.getProperty("file_recurse_delete", "false")).equalsIgnoreCase("true");
			if (n.directory() && !recursive && hasChildren(c, n.id))
				return false;
			// The row lock makes the lease check and the detach atomic with respect to uploads
			// that take the same lock.
			n = load(c, n.id, true);
			if (liveWriter(n, databaseTime(c)))
				throw new IOException("SQLDB item is being uploaded");
			itemId = n.id;
			detach(c, n);
			c.commit();
		} catch (SQLException e) {
			throw sqlError("delete", e);
		}
		reclaim(itemId);
		return true;
	}

	/**
	 * Removes a detached subtree depth-first with an explicit stack, one transaction per step.
	 * Each step marks the top item deleted, descends into one remaining child if there is one, or
	 * else deletes up to cleanupBatch chunks. The row itself is removed only on a pass that finds
	 * no chunks. Example: 300 chunks with batch 128 take passes of 128, 128 and 44, then a fourth
	 * pass deletes the row.
	 */
	private void reclaim(String detached) throws Exception {
		java.util.List<String> stack = new java.util.ArrayList<String>();
		stack.add(detached);
		while (!stack.isEmpty()) {
			String current = stack.get(stack.size() - 1);
			try (Connection c = open()) {
				lockStore(c);
				Item n = load(c, current, true);
				// The row is already gone, for example removed by another client's cleanup, so it
				// is popped.
				if (n == null) {
					c.commit();
					stack.remove(stack.size() - 1);
					continue;
				}
				// Children of a detached folder still have deleted=0; marking them deleted hides
				// them and clears any lease.
				if (n.deleted == 0)
					update(c, "UPDATE " + prefix + "items SET deleted=1,writer_token=NULL,lease_until=NULL,content_revision=content_revision+1 WHERE item_id=?", n.id);
				String child = null;
				try (PreparedStatement p = statement(c, "SELECT item_id FROM " + prefix + "items WHERE store_id=? AND parent_id=?", store, current)) {
					p.setMaxRows(1);
					try (ResultSet r = p.executeQuery()) { if (r.next()) child = r.getString(1); }
				}
				if (child != null) {
					// Committing records the progress made on this item before descending into the
					// child.
					c.commit();
					stack.add(child);
					continue;
				}
				java.util.List<Long> chunks = chunkIndices(c, current, 0);
				for (Long index : chunks)
					update(c, "DELETE FROM " + prefix + "chunks WHERE item_id=? AND chunk_index=?", current, index);
				if (chunks.isEmpty()) {
					update(c, "DELETE FROM " + prefix + "items WHERE item_id=?", current);
					stack.remove(stack.size() - 1);
				}
				c.commit();
			} catch (SQLException e) {
				throw sqlError("chunk reclamation; retry SQLDB CLEANUP", e);
			}
		}
	}

	/**
	 * Only "SQLDB CLEANUP", trimmed and ignoring case, does anything; other commands return "". It
	 * repeatedly finds one detached item (deleted with no parent, as detach leaves it) and
	 * reclaims it until none remain.
	 */
	public String doCommand(String command) throws Exception {
		if (!command.trim().equalsIgnoreCase("SQLDB CLEANUP"))
			return "";
		while (true) {
			String garbage = null;
			try (Connection c = open(); PreparedStatement p = statement(c, "SELECT item_id FROM " + prefix + "items WHERE store_id=? AND deleted=1 AND parent_id IS NULL", store)) {
				p.setMaxRows(1);
				try (ResultSet r = p.executeQuery()) { if (r.next()) garbage = r.getString(1); }
				c.commit();
			} catch (SQLException e) {
				throw sqlError("cleanup", e);
			}
			if (garbage == null)
				return "SQLDB cleanup complete";
			reclaim(garbage);
		}
	}

	@SuppressWarnings("unchecked")
	private java.util.List<Long> chunkIndices(Connection c, String itemId, long first) throws SQLException {
		java.util.List<Long> result = new java.util.ArrayList<Long>();
		try (PreparedStatement p = statement(c, "SELECT chunk_index FROM " + prefix + "chunks WHERE item_id=? AND chunk_index>=? ORDER BY chunk_index", itemId, Long.valueOf(first))) {
			p.setMaxRows(cleanupBatch);
			try (ResultSet r = p.executeQuery()) { while (r.next()) result.add(Long.valueOf(r.getLong(1))); }
		}
		return result;
	}

	/**
	 * Under a row lock, requires the item to be live, the token to match and the lease to be
	 * unexpired by the database clock, then extends the lease. Example: with 300 seconds,
	 * lease_until becomes database time plus 300000 ms. The caller must commit.
	 */
	private Item writer(Connection c, String itemId, String token) throws SQLException, IOException {
		Item n = load(c, itemId, true);
		Timestamp now = databaseTime(c);
		if (n == null || n.deleted != 0 || !token.equals(n.token) || !liveWriter(n, now))
			throw new IOException("SQLDB upload ownership expired or changed; stat the file before resuming");
		update(c, "UPDATE " + prefix + "items SET lease_until=? WHERE item_id=?", new Timestamp(now.getTime() + leaseSeconds * 1000L), itemId);
		return n;
	}

	/**
	 * A missing row is an error, because every chunk below the committed size must exist.
	 */
	private byte[] readChunk(Connection c, String itemId, long index, int expected) throws SQLException, IOException {
		try (PreparedStatement p = statement(c, "SELECT chunk_length,chunk_data FROM " + prefix + "chunks WHERE item_id=? AND chunk_index=?", itemId, Long.valueOf(index)); ResultSet r = p.executeQuery()) {
			if (!r.next())
				throw new IOException("SQLDB file has a missing committed chunk");
			return readBytes(r, 1, 2, expected);
		}
	}

	/**
	 * Reads the first expected bytes, then drains the rest of the stored length, and requires the
	 * stream to end exactly there. Lengths above 8 MiB, the largest chunk size, are rejected.
	 */
	private byte[] readBytes(ResultSet r, int lengthColumn, int dataColumn, int expected) throws SQLException, IOException {
		int length = r.getInt(lengthColumn);
		if (length < expected || length > 8388608)
			throw new IOException("SQLDB committed chunk length is invalid");
		byte[] bytes = new byte[expected];
		try (InputStream input = r.getBinaryStream(dataColumn)) {
			if (input == null)
				throw new IOException("SQLDB chunk data is null");
			int offset = 0;
			while (offset < expected) {
				int count = input.read(bytes, offset, expected - offset);
				if (count < 0)
					throw new IOException("SQLDB chunk data is shorter than its committed length");
				offset += count;
			}
			int remaining = length - expected;
			// Surplus bytes are drained through a buffer of at most 16 KiB.
			byte[] discard = remaining == 0 ? null : new byte[Math.min(16384, remaining)];
			while (remaining > 0) {
				int count = input.read(discard, 0, Math.min(discard.length, remaining));
				if (count < 0)
					throw new IOException("SQLDB chunk data is shorter than its stored length");
				remaining -= count;
			}
			if (input.read() != -1)
				throw new IOException("SQLDB chunk data is longer than its stored length");
			return bytes;
		}
	}

	/**
	 * Replaces a chunk by deleting and inserting it, storing only the first length bytes of the
	 * buffer. Any statement warning is treated as a failure. The caller commits.
	 */
	private void saveChunk(Connection c, String itemId, long index, byte[] bytes, int length) throws SQLException {
		update(c, "DELETE FROM " + prefix + "chunks WHERE item_id=? AND chunk_index=?", itemId, Long.valueOf(index));
		try (PreparedStatement p = statement(c, "INSERT INTO " + prefix + "chunks (item_id,chunk_index,chunk_length,chunk_data) VALUES (?,?,?,?)", itemId, Long.valueOf(index), Integer.valueOf(length))) {
			p.setBinaryStream(4, new ByteArrayInputStream(bytes, 0, length), length);
			p.executeUpdate();
			if (p.getWarnings() != null)
				throw new SQLException("SQLDB chunk write produced a database warning");
		}
	}

	/**
	 * Negative offsets count as 0. A missing file is created in an existing folder. The lease is
	 * taken under a row lock, and with truncate the size becomes min(startPos, size). Example with
	 * 1 MiB chunks, truncating a 3 MB file at 1500000: the size becomes 1500000 and chunk 1 is
	 * rewritten keeping 451424 bytes. After commit, the stream owns the connection.
	 */
	protected OutputStream upload3(String relative, long startPos, boolean truncate, boolean binary) throws Exception {
		if (startPos < 0)
			startPos = 0;
		String absolute = path(relative);
		Connection c = open();
		SQLOutput stream = null;
		String token = id(), itemId = null;
		try {
			lockStore(c);
			Item n = resolve(c, absolute);
			if (n == null) {
				Item parent = resolve(c, parentPath(absolute));
				if (parent == null || !parent.directory())
					throw new FileNotFoundException("SQLDB upload parent folder does not exist");
				n = insertItem(c, id(), parent.id, lastName(absolute), false);
			}
			if (n.directory())
				throw new IOException("Cannot upload to a SQLDB folder");
			n = load(c, n.id, true);
			Timestamp now = databaseTime(c);
			if (liveWriter(n, now))
				throw new IOException("SQLDB file already has an active uploader");
			itemId = n.id;
			// Without truncate the size is unchanged, so writes at startPos overwrite content in
			// place.
			long size = truncate ? Math.min(startPos, n.size) : n.size;
			if (truncate && size > 0 && size % n.chunk != 0) {
				int keep = (int) (size % n.chunk);
				byte[] tail = readChunk(c, n.id, size / n.chunk, keep);
				saveChunk(c, n.id, size / n.chunk, tail, keep);
			}
			// The revision bump makes downloads already in progress fail on their next chunk.
			update(c, "UPDATE " + prefix + "items SET writer_token=?,lease_until=?,size_bytes=?,content_revision=content_revision+1,modified_ms=? WHERE item_id=?", token, new Timestamp(now.getTime() + leaseSeconds * 1000L), Long.valueOf(size), Long.valueOf(System.currentTimeMillis()), n.id);
			c.commit();
			// The stream starts at startPos or at the end of the file, whichever is lower; zeroTo
			// then fills any gap up to startPos.
			stream = new SQLOutput(c, n.id, token, n.chunk, size, Math.min(startPos, size));
			stream.trimGarbage();
			stream.zeroTo(startPos);
			transfers.add(stream);
			out = stream;
			return stream;
		} catch (Exception e) {
			// Before a stream exists, the token is released and the connection closed here. Once
			// the stream exists, its close does both.
			try { c.rollback(); } catch (SQLException rollback) { }
			if (stream != null) {
				stream.failed = true;
				try { stream.close(); } catch (Exception closeError) { }
			} else {
				if (itemId != null)
					try { release(c, itemId, token); } catch (Exception releaseError) { }
				try { c.close(); } catch (SQLException closeError) { }
			}
			if (e instanceof SQLException)
				throw sqlError("open upload", (SQLException) e);
			throw e;
		}
	}

	/**
	 * Clears the lease only while the token still matches, so a newer uploader's lease is left
	 * alone. Commits immediately.
	 */
	private void release(Connection c, String itemId, String token) throws SQLException {
		update(c, "UPDATE " + prefix + "items SET writer_token=NULL,lease_until=NULL WHERE item_id=? AND writer_token=?", itemId, token);
		c.commit();
	}

	/**
	 * Buffers one chunk, identified by bufferedIndex, and persists it on reaching a chunk
	 * boundary, on moving to another chunk, or on flush. Each persist is its own committed
	 * transaction, so a failure loses only the unpersisted buffer. The connection belongs to this
	 * stream alone.
	 */
	private final class SQLOutput extends OutputStream {
		private final Connection c;
		private final String itemId, token;
		private final int chunk;
		private final byte[] buffer;
		/**
		 * size is the committed size as last known; bufferedIndex -1 means no chunk is loaded.
		 */
		private long size, position, bufferedIndex = -1;
		private int bufferedLength;
		private boolean dirty, failed, closed;
		private long renewedAt = System.nanoTime();

		SQLOutput(Connection c, String itemId, String token, int chunk, long size, long position) {
			this.c = c; this.itemId = itemId; this.token = token; this.chunk = chunk; this.size = size; this.position = position;
			buffer = new byte[chunk];
		}
		private void check() throws IOException { if (closed || failed) throw new IOException("SQLDB upload is closed or failed"); }
		/**
		 * Marks the stream failed so later writes are refused, rolls back the open transaction and
		 * converts the error to IOException.
		 */
		private IOException fail(Exception e) {
			failed = true;
			try { c.rollback(); } catch (SQLException rollback) { }
			return e instanceof SQLException ? sqlError("upload; stat the file before resuming", (SQLException) e) : e instanceof IOException ? (IOException) e : new IOException(e);
		}

		void trimGarbage() throws IOException {
			// First chunk index that lies wholly beyond the size. Example with 1048576-byte
			// chunks: size 1500000 gives 2, and size 2097152 also gives 2.
			long first = size / chunk + (size % chunk == 0 ? 0 : 1);
			try {
				while (true) {
					writer(c, itemId, token);
					java.util.List<Long> indices = chunkIndices(c, itemId, first);
					for (Long index : indices)
						update(c, "DELETE FROM " + prefix + "chunks WHERE item_id=? AND chunk_index=?", itemId, index);
					c.commit();
					// A batch shorter than cleanupBatch means no chunks remain. Each batch
					// re-checks the lease and commits.
					if (indices.size() < cleanupBatch)
						return;
				}
			} catch (Exception e) { throw fail(e); }
		}

		void zeroTo(long target) throws IOException {
			// A target inside the file only moves the position.
			if (target <= size) { position = target; return; }
			position = size;
			// Example: size 100, target 70000 and 1 MiB chunks write 65536 zeros, then 4364, then
			// flush.
			byte[] zeros = new byte[Math.min(chunk, 65536)];
			while (position < target)
				write(zeros, 0, (int) Math.min(zeros.length, target - position));
			flush();
		}

		private void renewIfNeeded() throws Exception {
			// Renews once a third of the lease has passed since the last renewal; with 300
			// seconds, that is after 100 seconds.
			if ((System.nanoTime() - renewedAt) > (leaseSeconds * 1000000000L / 3)) {
				writer(c, itemId, token);
				c.commit();
				renewedAt = System.nanoTime();
			}
		}

		/**
		 * Moving to another chunk persists a dirty buffer first. The buffer is zeroed so gaps read
		 * as zeros, and committed bytes are loaded only when the chunk starts below the size.
		 */
		private void loadBuffer() throws Exception {
			long index = position / chunk;
			if (bufferedIndex == index)
				return;
			if (dirty)
				persist();
			Arrays.fill(buffer, (byte) 0);
			bufferedLength = 0;
			long base = index * chunk;
			if (base < size) {
				writer(c, itemId, token);
				// Example: size 1500000 with 1048576-byte chunks loads 451424 bytes for chunk 1.
				int length = (int) Math.min(chunk, size - base);
				byte[] existing = readChunk(c, itemId, index, length);
				System.arraycopy(existing, 0, buffer, 0, length);
				bufferedLength = length;
				c.commit();
			}
			bufferedIndex = index;
		}

		public void write(int value) throws IOException { write(new byte[] { (byte) value }, 0, 1); }
		public void write(byte[] bytes, int offset, int length) throws IOException {
			if (bytes == null) throw new NullPointerException();
			// Rejects ranges outside the array using subtraction, so offset + length cannot
			// overflow.
			if (offset < 0 || length < 0 || offset > bytes.length - length) throw new IndexOutOfBoundsException();
			check();
			if (position > Long.MAX_VALUE - length) throw new IOException("SQLDB file exceeds signed 64-bit offsets");
			try {
				renewIfNeeded();
				while (length > 0) {
					loadBuffer();
					int within = (int) (position % chunk);
					int count = Math.min(length, chunk - within);
					System.arraycopy(bytes, offset, buffer, within, count);
					position += count; offset += count; length -= count;
					// bufferedLength grows only to the highest byte written, so overwriting the
					// middle of a chunk keeps its tail.
					bufferedLength = Math.max(bufferedLength, within + count);
					dirty = true;
					// A write that ends exactly on a chunk boundary commits that chunk at once.
					if (position % chunk == 0)
						persist();
				}
			} catch (Exception e) { throw fail(e); }
		}

		/**
		 * The lease check, chunk write and size update share one transaction, so a chunk commits
		 * only while this token holds the lease. The size only grows, so writing inside existing
		 * content keeps it.
		 */
		private void persist() throws Exception {
			if (!dirty)
				return;
			Item n = writer(c, itemId, token);
			saveChunk(c, itemId, bufferedIndex, buffer, bufferedLength);
			long nextSize = Math.max(n.size, position);
			update(c, "UPDATE " + prefix + "items SET size_bytes=?,modified_ms=?,content_revision=content_revision+1 WHERE item_id=?", Long.valueOf(nextSize), Long.valueOf(System.currentTimeMillis()), itemId);
			c.commit();
			size = nextSize; dirty = false; renewedAt = System.nanoTime();
		}

		/**
		 * With nothing buffered it still renews the lease, so periodic flushes keep an idle upload
		 * alive.
		 */
		public void flush() throws IOException {
			check();
			try {
				if (dirty)
					persist();
				else {
					writer(c, itemId, token);
					c.commit();
					renewedAt = System.nanoTime();
				}
			} catch (Exception e) { throw fail(e); }
		}

		/**
		 * Flushes unless the stream failed, then rolls back, releases the token and closes the
		 * connection. The first error is thrown; a failed stream throws even when every step
		 * succeeds.
		 */
		public void close() throws IOException {
			if (closed) return;
			IOException error = null;
			try {
				if (!failed)
					flush();
			} catch (IOException e) {
				error = e;
			}
			try {
				c.rollback();
				release(c, itemId, token);
			} catch (SQLException e) {
				if (error == null)
					error = sqlError("release upload", e);
			}
			try {
				c.close();
			} catch (SQLException e) {
				if (error == null)
					error = sqlError("close upload", e);
			}
			closed = true;
			transfers.remove(this);
			if (error != null)
				throw error;
			if (failed)
				throw new IOException("SQLDB upload failed; only previously committed chunks were retained");
		}
	}

	/**
	 * Refuses folders and files with an unexpired lease. A token left by an expired upload is
	 * cleared and the revision bumped, and the local copy is incremented to match so the snapshot
	 * fits the committed row.
	 */
	protected InputStream download3(String relative, long startPos, long endPos, boolean binary) throws Exception {
		Connection c = open();
		try {
			lockStore(c);
			Item n = resolve(c, path(relative));
			if (n == null)
				throw new FileNotFoundException("SQLDB download item does not exist");
			if (n.directory())
				throw new IOException("Cannot download a SQLDB folder");
			n = load(c, n.id, true);
			if (liveWriter(n, databaseTime(c)))
				throw new IOException("SQLDB file is being uploaded");
			if (n.token != null) {
				update(c, "UPDATE " + prefix + "items SET writer_token=NULL,lease_until=NULL,content_revision=content_revision+1 WHERE item_id=?", n.id);
				n.revision++;
			}
			c.commit();
			// Negative start offsets count as 0.
			SQLInput stream = new SQLInput(c, n, Math.max(0, startPos), endPos);
			transfers.add(stream);
			in = stream;
			return stream;
		} catch (Exception e) {
			try { c.close(); } catch (SQLException closeError) { }
			if (e instanceof SQLException)
				throw sqlError("open download", (SQLException) e);
			throw e;
		}
	}

	/**
	 * Reads chunk by chunk against a snapshot of the item. Each query also requires the item to be
	 * live and at the snapshot revision, so an upload, truncate, overwrite or delete makes the
	 * next chunk fetch fail.
	 */
	private final class SQLInput extends InputStream {
		private final Connection c;
		private final Item snapshot;
		private final long end;
		private long position, bufferedIndex = -1;
		private byte[] buffer;
		private boolean closed, eof;

		SQLInput(Connection c, Item snapshot, long start, long end) {
			// An end of 0 or less means the snapshot size, and both bounds are clamped to it.
			// Example: size 1000, start 1200 and end 0 give an immediately empty stream.
			this.c = c; this.snapshot = snapshot; position = Math.min(start, snapshot.size); this.end = end <= 0 ? snapshot.size : Math.min(end, snapshot.size);
		}
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 255;
		}
		public int read(byte[] bytes, int offset, int length) throws IOException {
			if (bytes == null) throw new NullPointerException();
			if (offset < 0 || length < 0 || offset > bytes.length - length) throw new IndexOutOfBoundsException();
			if (length == 0) return 0;
			// EOF is checked before closed, so reads after the stream closes itself at the end
			// still return -1.
			if (eof) return -1;
			if (closed) throw new IOException("SQLDB download is closed");
			try {
				if (position >= end) {
					eof = true;
					close();
					return -1;
				}
				long index = position / snapshot.chunk;
				if (bufferedIndex != index) {
					try (PreparedStatement p = statement(c, "SELECT ch.chunk_length,ch.chunk_data FROM " + prefix + "chunks ch JOIN " + prefix + "items it ON it.item_id=ch.item_id WHERE ch.item_id=? AND ch.chunk_index=? AND it.store_id=? AND it.deleted=0 AND it.content_revision=?", snapshot.id, Long.valueOf(index), store, Long.valueOf(snapshot.revision)); ResultSet r = p.executeQuery()) {
						if (!r.next())
							throw new IOException("SQLDB file changed, was deleted, or has a missing chunk during download");
						// Expected chunk length: for example, chunk 1 of a 1500000-byte file with
						// 1 MiB chunks is 451424 bytes.
						buffer = readBytes(r, 1, 2, (int) Math.min(snapshot.chunk, snapshot.size - index * snapshot.chunk));
					}
					c.commit();
					bufferedIndex = index;
				}
				int within = (int) (position % snapshot.chunk);
				// The count is bounded by the request, the rest of the buffer and the end offset.
				int count = (int) Math.min(Math.min(length, buffer.length - within), end - position);
				System.arraycopy(buffer, within, bytes, offset, count);
				position += count;
				return count;
			} catch (Exception e) {
				try { close(); } catch (IOException closeError) { }
				throw e instanceof SQLException ? sqlError("download", (SQLException) e) : e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}
		public long skip(long count) throws IOException {
			if (closed && !eof)
				throw new IOException("SQLDB download is closed");
			// Skip only moves the position, clamped to the remaining range; the next read fetches
			// whichever chunk it lands in.
			long actual = Math.min(Math.max(0, count), Math.max(0, end - position));
			position += actual;
			return actual;
		}
		/**
		 * Reports the remaining range capped at Integer.MAX_VALUE, not the bytes already buffered.
		 */
		public int available() { return (int) Math.min(Integer.MAX_VALUE, Math.max(0, end - position)); }
		public void close() throws IOException {
			if (closed) return;
			closed = true;
			buffer = null;
			transfers.remove(this);
			// Closing the proxy connection rolls back before the physical close.
			try { c.close(); } catch (SQLException e) { throw sqlError("close download", e); }
		}
	}

	/**
	 * Closes in and out, then every tracked transfer. The first error is thrown and later ones are
	 * attached as suppressed. The set is copied under its lock because each stream's close removes
	 * it from the set.
	 */
	public void close() throws Exception {
		if (closing) return;
		closing = true;
		Exception error = null;
		try {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				error = e;
			} finally {
				in = null;
			}
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
				if (error == null) error = e;
				else error.addSuppressed(e);
			} finally {
				out = null;
			}
			java.util.List<Closeable> pending;
			synchronized (transfers) {
				pending = new java.util.ArrayList<Closeable>(transfers);
			}
			for (Closeable transfer : pending) {
				try {
					transfer.close();
				} catch (Exception e) {
					if (error == null) error = e;
					else error.addSuppressed(e);
				}
			}
			// Clears the inherited stream fields.
			in3 = null;
			out3 = null;
			pending_buffer_bytes = 0;
		} finally {
			closing = false;
		}
		if (error != null)
			throw error;
	}

	/**
	 * Closes streams, then drops the login state even if closing failed, and rethrows the close
	 * error afterwards. The driver handle stays in the shared cache.
	 */
	public void logout() throws Exception {
		Exception error = null;
		try {
			close();
		} catch (Exception e) {
			error = e;
		}
		loggedIn = false;
		driver = null;
		if (jdbcProperties != null)
			jdbcProperties.clear();
		if (error != null)
			throw error;
	}
	public void freeCache() { logQueue = new Vector(); }

	/**
	 * The message carries only the operation, SQLState and vendor code; the SQLException is not
	 * attached as a cause.
	 */
	private static IOException sqlError(String operation, SQLException e) { return new IOException("SQLDB " + operation + " failed (SQLState " + e.getSQLState() + ", code " + e.getErrorCode() + ")"); }
}
