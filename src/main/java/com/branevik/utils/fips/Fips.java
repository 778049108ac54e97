package com.branevik.utils.fips;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * FIPS 140-3 mode of this JVM: the validated module (the FIPS pack's jars, loaded in a class loader of their own), the catalog of
 * what it turns off or sets, and the few crypto calls the program makes through here so that they come from the module.
 *
 * FIPS mode is off unless FipsBoot started the module: then every call here answers as the JDK does, refuse() returns and
 * inForce() notes nothing.
 */
public class Fips {

	/** The bridge class the pack's CrushFipsBc.jar holds. */
	public static final String BRIDGE = "com.branevik.utils.fips.bc.BcFipsModule";

	/** The rows a partner's RSA PKCS#1 v1.5 key wrap falls under: read when fips_allow_rsa_pkcs1_v15_receive is on. */
	static final Set<String> RSA15_RECEIVE = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("as2.keytransport.in", "cms.keytransport.in", "saml.keytransport.in", "pgp.decrypt.rsa")));

	/** The JDK providers whose algorithms the module answers in FIPS mode: they are taken out of the list. */
	static final String[] LEFT_OUT = { "SunRsaSign", "SunEC", "SunJCE", "SunPKCS11", "SunMSCAPI", "Apple" };

	static volatile FipsModule module = null;
	static Provider provider = null;
	static Provider jsse = null;
	static File pack = null;
	static Map<String, String> module_row = new LinkedHashMap<String, String>();
	static boolean approved = false;
	static boolean module_native = false;
	static long start_ms = 0;
	static final List<String> left_out = new ArrayList<String>();
	static final AtomicLong watch = new AtomicLong();
	static final Map<String, FipsRestriction> catalog = new LinkedHashMap<String, FipsRestriction>();
	static volatile BooleanSupplier rsa15 = () -> false;
	static final ThreadLocal<Boolean> judging = ThreadLocal.withInitial(() -> Boolean.FALSE);
	static SecureRandom random = null;
	static KeyStore anchors = null;
	static final Map<String, Provider> preparing = new LinkedHashMap<String, Provider>();

	/** True once the module runs in this JVM, and inside judge(). */
	public static boolean on() {
		return module != null || judging.get();
	}

	/** True when the launch parameter -Dcrushmft.fips asks for FIPS mode: set, and neither blank nor false. */
	public static boolean requested() {
		String v = System.getProperty("crushmft.fips");
		return v != null && !v.trim().equals("") && !v.trim().equalsIgnoreCase("false");
	}

	/** A process started with the launch parameter must have started the module; who names the process for the message. */
	public static void requireStarted(String who) {
		if (requested() && module == null)
			throw new FipsException("FIPS mode can not start: " + who + " was started with -Dcrushmft.fips=" + System.getProperty("crushmft.fips") + " but not through the start that runs the module (java -jar with the program's jar).");
	}

	// --------- the catalog ---------

	/** Takes the catalog's rows; only FIPS mode (or judge) holds one. */
	public static void catalog(Collection<FipsRestriction> rows) {
		if (!on())
			throw new FipsException("FIPS mode is off: it holds no catalog.");
		synchronized (catalog) {
			catalog.clear();
			for (FipsRestriction r : rows)
				catalog.put(r.id, r);
		}
	}

	public static FipsRestriction row(String id) {
		synchronized (catalog) {
			return catalog.get(id);
		}
	}

	public static Collection<FipsRestriction> rows() {
		synchronized (catalog) {
			return new ArrayList<FipsRestriction>(catalog.values());
		}
	}

	/** Notes that a catalog row is in force here, with what it met. Nothing is noted when FIPS mode is off. */
	public static void inForce(String id, String detail) {
		if (module == null)
			return;
		FipsRestriction r = row(id);
		if (r != null)
			r.met(detail);
	}

	/** Whether what the row is about may run: always with FIPS off; in FIPS mode unless the row turns it off. */
	public static boolean allowed(String id) {
		if (!on())
			return true;
		if (RSA15_RECEIVE.contains(id) && rsa15.getAsBoolean())
			return true;
		FipsRestriction r = row(id);
		// A row the catalog does not hold is refused: the catalog decides, not its absence.
		return r != null && !r.effect.equals("off");
	}

	public static void refuse(String id) {
		refuse(id, null);
	}

	/** Returns with FIPS off, else throws the row's refusal; about says what was refused. */
	public static void refuse(String id, String about) {
		if (!on())
			return;
		if (RSA15_RECEIVE.contains(id) && rsa15.getAsBoolean()) {
			inForce(id, (about == null ? "" : about + ": ") + "read, as the preference fips_allow_rsa_pkcs1_v15_receive allows");
			return;
		}
		FipsRestriction r = row(id);
		String why = r == null ? "refused (" + id + ")" : r.title + ": " + r.reason + (r.instead.equals("") ? "" : " Instead: " + r.instead);
		throw new FipsException(id, "FIPS mode" + (about == null || about.equals("") ? "" : ", " + about) + ": " + why);
	}

	/** Runs a rule as FIPS mode would, in this thread only: on() is true inside, and refusals are thrown, not noted. */
	public static <T> T judge(Callable<T> rule) throws Exception {
		boolean was = judging.get();
		judging.set(Boolean.TRUE);
		try {
			return rule.call();
		} finally {
			judging.set(was);
		}
	}

	public static Set<String> rsa15ReceiveRows() {
		return RSA15_RECEIVE;
	}

	/** Where the preference fips_allow_rsa_pkcs1_v15_receive is read from, at each use. */
	public static void rsa15ReceiveSource(BooleanSupplier source) {
		rsa15 = source;
	}

	// --------- the crypto calls ---------

	/** A key store of the type; in FIPS mode the module's, and BCFKS for the types it does not read (their BCFKS copies are read). */
	public static KeyStore keyStore(String type) throws KeyStoreException {
		if (module == null)
			return KeyStore.getInstance(type);
		String t = type == null ? "" : type.trim();
		if (provider.getService("KeyStore", t) == null)
			t = "BCFKS";
		return KeyStore.getInstance(t, provider);
	}

	public static synchronized SecureRandom random() {
		if (random == null) {
			try {
				random = module == null ? new SecureRandom() : SecureRandom.getInstance("DEFAULT", provider);
			} catch (NoSuchAlgorithmException e) {
				throw new FipsException("FIPS mode: the module has no random generator: " + e);
			}
		}
		return random;
	}

	/** MD5 where someone else's format calls for it: the JDK's, or in FIPS mode this program's own (the module has none). */
	public static MessageDigest md5() {
		if (module == null) {
			try {
				return MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				// a JDK without MD5: ours
			}
		}
		return new Md5();
	}

	/** The digest of a transfer's checksum: hash_algorithm as stored, or what FIPS mode uses in its place. */
	public static MessageDigest checksum(String alg) throws NoSuchAlgorithmException {
		String a = checksumAlgorithm(alg);
		if (a.equals("MD5"))
			return md5();
		if (module == null)
			return MessageDigest.getInstance(a);
		return MessageDigest.getInstance(a, provider);
	}

	/** The checksum algorithm for a stored hash_algorithm (empty is MD5); in FIPS mode SHA-256 for all but SHA-2 and SHA-3. */
	public static String checksumAlgorithm(String stored) {
		String a = stored == null ? "" : stored.trim().toUpperCase();
		if (a.equals(""))
			a = "MD5";
		if (a.matches("SHA(1|224|256|384|512)"))
			a = "SHA-" + a.substring(3);
		if (!on())
			return a;
		return a.matches("SHA-(224|256|384|512)|SHA3-(224|256|384|512)") ? a : "SHA-256";
	}

	/** The algorithm a hex checksum was made with, by its length; null for text that is none. */
	public static String checksumAlgorithmOf(String text) {
		if (text == null || !text.trim().matches("[0-9a-fA-F]+"))
			return null;
		switch (text.trim().length()) {
		case 32:
			return "MD5";
		case 40:
			return "SHA-1";
		case 64:
			return "SHA-256";
		case 96:
			return "SHA-384";
		case 128:
			return "SHA-512";
		}
		return null;
	}

	/**
	 * The trust anchors for TrustManagerFactory.init: null (the JDK's) with FIPS off; in FIPS mode the certificates of the JDK's
	 * trust store (or javax.net.ssl.trustStore) in a BCFKS store of the module.
	 */
	public static synchronized KeyStore trustAnchors() throws KeyStoreException {
		if (module == null)
			return null;
		if (anchors != null)
			return anchors;
		String path = System.getProperty("javax.net.ssl.trustStore", System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts");
		try {
			byte[] b = Files.readAllBytes(new File(path).toPath());
			KeyStore out = KeyStore.getInstance("BCFKS", provider);
			out.load(null, null);
			String kind = FipsKeyStores.sniff(b);
			List<Certificate> certs = new ArrayList<Certificate>();
			if (kind.equals("JKS")) {
				certs.addAll(FipsKeyStores.jksCertificates(new ByteArrayInputStream(b)));
			} else {
				// the certificates of a PKCS#12 trust store are read with its password when one is set: they may be encrypted
				KeyStore in = kind.equals("BCFKS") ? KeyStore.getInstance("BCFKS", provider) : KeyStore.getInstance("PKCS12");
				String pass = System.getProperty("javax.net.ssl.trustStorePassword");
				in.load(new ByteArrayInputStream(b), pass != null ? pass.toCharArray() : null);
				for (String a : Collections.list(in.aliases()))
					if (in.isCertificateEntry(a))
						certs.add(in.getCertificate(a));
			}
			for (int x = 0; x < certs.size(); x++)
				out.setCertificateEntry("anchor" + x, certs.get(x));
			anchors = out;
			return out;
		} catch (KeyStoreException e) {
			throw e;
		} catch (Exception e) {
			throw new KeyStoreException("FIPS mode: the trust store " + path + " could not be read: " + e, e);
		}
	}

	/** The command of a child JVM: in FIPS mode it gets the launch parameter and the pack, so it starts the module too. */
	public static List<String> childCommand(List<String> cmd) {
		if (module == null || cmd.isEmpty())
			return cmd;
		List<String> add = new ArrayList<String>();
		add.add("-Dcrushmft.fips=" + System.getProperty("crushmft.fips", "true"));
		add.add("-Dcrushmft.fips.pack=" + pack.getAbsolutePath());
		if (FipsTls.tls12only())
			add.add("-Dcrushmft.fips.tls12only=true");
		for (int x = add.size() - 1; x >= 0; x--) {
			String name = add.get(x).substring(0, add.get(x).indexOf('=') + 1);
			boolean there = false;
			for (String c : cmd)
				if (c.startsWith(name))
					there = true;
			// right after the java executable, among the JVM options
			if (!there)
				cmd.add(1, add.get(x));
		}
		return cmd;
	}

	// --------- status ---------

	/** The module and what FIPS mode does here, as text values. */
	public static Map<String, Object> status() {
		Map<String, Object> s = new LinkedHashMap<String, Object>();
		if (module == null) {
			s.put("mode", "off");
			return s;
		}
		s.put("mode", "on");
		s.put("module_name", module_row.getOrDefault("name", provider.getName()));
		s.put("module_version", module_row.getOrDefault("version", provider.getVersionStr()));
		s.put("provider", provider.getName() + " " + provider.getVersionStr());
		s.put("certificate", module_row.getOrDefault("certificate", ""));
		s.put("standard", module_row.getOrDefault("standard", "FIPS 140-3"));
		s.put("approved_only", String.valueOf(approved));
		s.put("java", System.getProperty("java.version"));
		s.put("java_listed", String.valueOf(javaListed()));
		s.put("tls12only", String.valueOf(FipsTls.tls12only()));
		s.put("tls", String.join(",", FipsTls.protocolsInForce()));
		s.put("module_native", String.valueOf(module_native));
		s.put("rsa15_receive", String.valueOf(rsa15.getAsBoolean()));
		s.put("watch_not_module", String.valueOf(watch.get()));
		s.put("watch_left_out", String.valueOf(left_out.size()));
		s.put("left_out", String.join(",", left_out));
		int in_force = 0;
		for (FipsRestriction r : rows())
			if (r.in_force_count > 0)
				in_force++;
		s.put("catalog_rows", String.valueOf(rows().size()));
		s.put("in_force_count", String.valueOf(in_force));
		s.put("start_ms", String.valueOf(start_ms));
		s.put("ssh_dh_min", String.valueOf(FipsSsh.dhBits(0)));
		s.put("ssh_rsa_min", "2048");
		s.put("pack", pack.getPath());
		return s;
	}

	/** What the start prints. */
	public static List<String> statusLines() {
		List<String> l = new ArrayList<String>();
		if (module == null) {
			l.add("FIPS mode: off.");
			return l;
		}
		Map<String, Object> s = status();
		l.add("FIPS mode: on. The module " + s.get("module_name") + " " + s.get("module_version") + " (" + s.get("provider") + ", " + s.get("standard") + (s.get("certificate").equals("") ? "" : " certificate " + s.get("certificate")) + ") runs " + (approved ? "in approved-only mode" : "NOT in approved-only mode") + (module_native ? " with its native code" : "") + ", started in " + start_ms + " ms from " + pack.getAbsolutePath() + ".");
		l.add("FIPS mode: Java " + s.get("java") + (javaListed() ? " is listed on the module's certificate." : " is not listed on the module's certificate (listed: " + module_row.getOrDefault("java_listed", "") + "); the module runs on it unmodified."));
		l.add("FIPS mode: TLS " + s.get("tls") + " through " + jsse.getName() + "; " + s.get("catalog_rows") + " catalog rows; the JDK's " + (left_out.isEmpty() ? "providers stay behind the module" : String.join(", ", left_out) + " left out") + ".");
		return l;
	}

	static boolean javaListed() {
		for (String v : module_row.getOrDefault("java_listed", "").split(","))
			if (v.trim().equals(String.valueOf(Runtime.version().feature())))
				return true;
		return false;
	}

	// --------- the pack ---------

	public static FipsModule module() {
		return module;
	}

	/** Where the FIPS pack's jars are: -Dcrushmft.fips.pack, else plugins/lib/ of the install. */
	public static File packDir() {
		String p = System.getProperty("crushmft.fips.pack", "");
		if (!p.equals(""))
			return new File(p);
		String home = System.getProperty("crushmft.home", "./");
		return new File(home + (home.endsWith("/") || home.endsWith("\\") ? "" : "/") + "plugins/lib");
	}

	/** Starts the module from the pack, once per JVM: in approved-only mode, first in the provider list, with its TLS provider after it. */
	public static synchronized void start(File pack, List<Map<String, String>> modules, File nativeDir) throws Exception {
		if (module != null)
			return;
		String v = System.getProperty("crushmft.fips", "true").trim();
		if (!v.equalsIgnoreCase("true"))
			throw new FipsException("FIPS mode can not start: -Dcrushmft.fips=" + v + " is neither true nor false.");
		long t = System.currentTimeMillis();
		List<Map<String, String>> jars = checkPack(pack, modules);
		List<String> other = otherBouncyCastle(pack);
		if (!other.isEmpty())
			throw new FipsException("FIPS mode can not start: " + String.join(", ", other) + " hold" + (other.size() == 1 ? "s" : "") + " Bouncy Castle classes that are not the module. Take " + (other.size() == 1 ? "it" : "them") + " out of plugins/lib/ and plugins/.");
		System.setProperty("org.bouncycastle.fips.approved_only", "true");
		if (nativeDir != null && (nativeDir.isDirectory() || nativeDir.mkdirs()))
			System.setProperty("org.bouncycastle.native.loader.install_dir", nativeDir.getAbsolutePath());
		if (FipsTls.tls12only()) {
			System.setProperty("jdk.tls.client.protocols", "TLSv1.2");
			System.setProperty("jdk.tls.server.protocols", "TLSv1.2");
		}
		ClassLoader cl = loader(pack, jars, "branevik-fips");
		FipsModule m = bridge(cl);
		Provider p = m.provider();
		Class<?> registrar = cl.loadClass("org.bouncycastle.crypto.CryptoServicesRegistrar");
		approved = (Boolean) registrar.getMethod("isInApprovedOnlyMode").invoke(null);
		if (!approved)
			throw new FipsException("FIPS mode can not start: the module " + p.getName() + " is not in approved-only mode.");
		try {
			Object services = registrar.getMethod("getNativeServices").invoke(null);
			module_native = (Boolean) services.getClass().getMethod("isInstalled").invoke(services);
		} catch (Throwable e) {
			module_native = false;
		}
		Provider j = (Provider) cl.loadClass("org.bouncycastle.jsse.provider.BouncyCastleJsseProvider").getConstructor(boolean.class, Provider.class).newInstance(true, p);
		Security.insertProviderAt(p, 1);
		Security.insertProviderAt(j, 2);
		for (String n : LEFT_OUT) {
			if (Security.getProvider(n) != null) {
				Security.removeProvider(n);
				left_out.add(n);
			}
		}
		// The JDK's SUN stays for what the module does not do (MD5 for UUIDs, its key store types), under the watch.
		Provider sun = Security.getProvider("SUN");
		if (sun != null) {
			int at = Arrays.asList(Security.getProviders()).indexOf(sun);
			Security.removeProvider("SUN");
			Security.insertProviderAt(new Watched(sun), at + 1);
		}
		for (Map<String, String> r : modules)
			if ("module".equals(r.get("role")))
				module_row = r;
		provider = p;
		jsse = j;
		Fips.pack = pack;
		random = null;
		start_ms = System.currentTimeMillis() - t;
		module = m;
	}

	/** The module in general mode, for this process only, to write and read BCFKS stores while FIPS mode is off. */
	public static synchronized Provider preparingProvider(File pack, List<Map<String, String>> modules) throws Exception {
		if (module != null)
			return provider;
		String k = pack.getCanonicalPath();
		if (!preparing.containsKey(k))
			preparing.put(k, bridge(loader(pack, checkPack(pack, modules), "branevik-fips-prepare")).provider());
		return preparing.get(k);
	}

	static ClassLoader loader(File pack, List<Map<String, String>> jars, String name) throws Exception {
		URL[] urls = new URL[jars.size()];
		for (int x = 0; x < jars.size(); x++)
			urls[x] = new File(pack, jars.get(x).get("file")).toURI().toURL();
		return new PackLoader(name, urls);
	}

	static FipsModule bridge(ClassLoader cl) throws Exception {
		Class<?> c;
		try {
			c = cl.loadClass(BRIDGE);
		} catch (ClassNotFoundException e) {
			throw new FipsException("FIPS mode can not start: the FIPS pack has no bridge " + BRIDGE + " (CrushFipsBc.jar).");
		}
		if (!FipsModule.class.isAssignableFrom(c))
			throw new FipsException("FIPS mode can not start: CrushFipsBc.jar is not built against this program (" + BRIDGE + " is not a FipsModule here).");
		return (FipsModule) c.getConstructor().newInstance();
	}

	/**
	 * The pack's jars against the list of known ones: each must be there, and a listed SHA-256 must match. Gives each jar's file,
	 * role, pinned (true when its SHA-256 is listed) and sha256.
	 */
	public static List<Map<String, String>> checkPack(File pack, List<Map<String, String>> modules) {
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		for (Map<String, String> m : modules) {
			String file = m.getOrDefault("file", "").trim();
			if (file.equals(""))
				continue;
			File f = new File(pack, file);
			if (!f.isFile())
				throw new FipsException("FIPS mode can not start: the FIPS pack in " + pack.getPath() + " has no " + file + " (" + m.getOrDefault("role", "") + "). Unpack the FIPS pack of this version there.");
			String sha;
			try {
				sha = hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath())));
			} catch (Exception e) {
				throw new FipsException("FIPS mode can not start: " + f.getPath() + " could not be read: " + e);
			}
			String pinned = m.getOrDefault("sha256", "").trim();
			if (!pinned.equals("") && !pinned.equalsIgnoreCase(sha))
				throw new FipsException("FIPS mode can not start: " + f.getPath() + " is not the jar FIPS mode knows: its SHA-256 is " + sha + ", the list of known module jars says " + pinned.toLowerCase() + ".");
			Map<String, String> j = new LinkedHashMap<String, String>();
			j.put("file", file);
			j.put("role", m.getOrDefault("role", ""));
			j.put("pinned", String.valueOf(!pinned.equals("")));
			j.put("sha256", sha);
			l.add(j);
		}
		if (l.isEmpty())
			throw new FipsException("FIPS mode can not start: the list of known module jars names no jar.");
		return l;
	}

	/** The jars of the old layout, in fips/ under the pack folder. */
	public static List<String> oldPackJars(File pack) {
		List<String> l = new ArrayList<String>();
		File[] f = new File(pack, "fips").listFiles();
		if (f != null)
			for (File x : f)
				if (x.isFile() && x.getName().toLowerCase().endsWith(".jar"))
					l.add(x.getName());
		Collections.sort(l);
		return l;
	}

	/** The jars in the pack folder and the one above it (plugins/lib/ and plugins/) that hold Bouncy Castle classes and are not the pack's. */
	public static List<String> otherBouncyCastle(File pack) {
		Set<String> known = new HashSet<String>();
		try (InputStream in = Fips.class.getResourceAsStream("/assets/fips/modules.tsv")) {
			for (Map<String, String> m : readTsv(in))
				known.add(m.getOrDefault("file", "").trim());
		} catch (Exception e) {
			// no list: every Bouncy Castle jar is another's
		}
		List<String> l = new ArrayList<String>();
		for (File dir : new File[] { pack, pack.getAbsoluteFile().getParentFile() }) {
			File[] f = dir == null ? null : dir.listFiles();
			if (f == null)
				continue;
			Arrays.sort(f);
			for (File x : f) {
				if (!x.isFile() || !x.getName().toLowerCase().endsWith(".jar") || (dir == pack && known.contains(x.getName())))
					continue;
				try (ZipFile z = new ZipFile(x)) {
					for (ZipEntry e : Collections.list(z.entries())) {
						if (e.getName().startsWith("org/bouncycastle/")) {
							l.add(x.getPath());
							break;
						}
					}
				} catch (Exception e) {
					// not a jar that can be read: nothing of it is loaded
				}
			}
		}
		return l;
	}

	/** The operating system's own FIPS mode, in words. */
	public static String osFipsFlag() {
		File f = new File("/proc/sys/crypto/fips_enabled");
		try {
			if (f.isFile()) {
				String v = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
				return (v.equals("1") ? "on" : "off") + " (" + f.getPath() + " is " + v + ")";
			}
		} catch (Exception e) {
			// unreadable: not known
		}
		return "not known on " + System.getProperty("os.name");
	}

	/** A tab-separated table whose first line names the columns; blank lines are passed over. */
	public static List<Map<String, String>> readTsv(InputStream in) throws Exception {
		if (in == null)
			throw new FipsException("FIPS mode: a table the program reads is missing from its jar.");
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String head = r.readLine();
		if (head == null)
			return l;
		String[] cols = head.split("\t", -1);
		String line;
		while ((line = r.readLine()) != null) {
			if (line.trim().equals(""))
				continue;
			String[] v = line.split("\t", -1);
			Map<String, String> m = new LinkedHashMap<String, String>();
			for (int x = 0; x < cols.length; x++)
				m.put(cols[x].trim(), x < v.length ? v[x] : "");
			l.add(m);
		}
		return l;
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	/**
	 * The pack's own class loader: Bouncy Castle and the bridge come from the pack only, never from the program's class path (which
	 * carries the general Bouncy Castle jars); everything else from the program.
	 */
	static class PackLoader extends URLClassLoader {

		PackLoader(String name, URL[] urls) {
			super(name, urls, Fips.class.getClassLoader());
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (!name.startsWith("org.bouncycastle.") && !name.startsWith("com.branevik.utils.fips.bc."))
				return super.loadClass(name, resolve);
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				if (c == null)
					c = findClass(name);
				if (resolve)
					resolveClass(c);
				return c;
			}
		}

		@Override
		public URL getResource(String name) {
			URL u = findResource(name);
			return u != null ? u : super.getResource(name);
		}
	}

	/** A JDK provider behind the module: its services as they are, each crypto object it makes counted by the watch. */
	static class Watched extends Provider {
		static final Set<String> CRYPTO = new HashSet<String>(Arrays.asList("MessageDigest", "Signature", "Cipher", "Mac", "KeyAgreement", "KeyPairGenerator", "KeyGenerator", "SecretKeyFactory", "SecureRandom", "KeyFactory"));

		Watched(Provider p) {
			super(p.getName(), p.getVersionStr(), p.getInfo() + " (behind FIPS mode's module, watched)");
			for (Provider.Service s : p.getServices()) {
				List<String> aliases = new ArrayList<String>();
				Map<String, String> attributes = new LinkedHashMap<String, String>();
				for (Object k : p.keySet()) {
					String key = String.valueOf(k);
					if (key.startsWith("Alg.Alias." + s.getType() + ".") && s.getAlgorithm().equals(p.getProperty(key)))
						aliases.add(key.substring(("Alg.Alias." + s.getType() + ".").length()));
					else if (key.startsWith(s.getType() + "." + s.getAlgorithm() + " "))
						attributes.put(key.substring(key.indexOf(' ') + 1), p.getProperty(key));
				}
				putService(new Provider.Service(this, s.getType(), s.getAlgorithm(), s.getClassName(), aliases, attributes) {
					@Override
					public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
						if (CRYPTO.contains(getType()))
							watch.incrementAndGet();
						return s.newInstance(parameter);
					}

					@Override
					public boolean supportsParameter(Object parameter) {
						return s.supportsParameter(parameter);
					}
				});
			}
		}
	}

	/** MD5 (RFC 1321) of this program's own: a checksum someone else's format names, never a security function. */
	public static final class Md5 extends MessageDigest implements Cloneable {
		static final int[] S = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };
		static final int[] K = new int[64];
		static {
			for (int x = 0; x < 64; x++)
				K[x] = (int) (long) StrictMath.floor(StrictMath.abs(StrictMath.sin(x + 1)) * 4294967296.0);
		}
		int[] h = new int[4];
		byte[] buf = new byte[64];
		int n = 0;
		long count = 0;

		public Md5() {
			super("MD5");
			engineReset();
		}

		@Override
		protected void engineReset() {
			h = new int[] { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
			n = 0;
			count = 0;
		}

		@Override
		protected void engineUpdate(byte b) {
			buf[n++] = b;
			count++;
			if (n == 64) {
				block(buf, 0);
				n = 0;
			}
		}

		@Override
		protected void engineUpdate(byte[] b, int off, int len) {
			while (len > 0) {
				if (n == 0 && len >= 64) {
					block(b, off);
					off += 64;
					len -= 64;
					count += 64;
					continue;
				}
				int k = Math.min(64 - n, len);
				System.arraycopy(b, off, buf, n, k);
				n += k;
				off += k;
				len -= k;
				count += k;
				if (n == 64) {
					block(buf, 0);
					n = 0;
				}
			}
		}

		@Override
		protected byte[] engineDigest() {
			long bits = count * 8;
			engineUpdate((byte) 0x80);
			while (n != 56)
				engineUpdate((byte) 0);
			for (int x = 0; x < 8; x++)
				engineUpdate((byte) (bits >>> (8 * x)));
			byte[] out = new byte[16];
			for (int x = 0; x < 16; x++)
				out[x] = (byte) (h[x / 4] >>> (8 * (x % 4)));
			engineReset();
			return out;
		}

		void block(byte[] b, int off) {
			int[] w = new int[16];
			for (int x = 0; x < 16; x++)
				w[x] = (b[off + 4 * x] & 0xff) | (b[off + 4 * x + 1] & 0xff) << 8 | (b[off + 4 * x + 2] & 0xff) << 16 | (b[off + 4 * x + 3] & 0xff) << 24;
			int a = h[0], bb = h[1], c = h[2], d = h[3];
			for (int x = 0; x < 64; x++) {
				int f, g;
				if (x < 16) {
					f = (bb & c) | (~bb & d);
					g = x;
				} else if (x < 32) {
					f = (d & bb) | (~d & c);
					g = (5 * x + 1) & 15;
				} else if (x < 48) {
					f = bb ^ c ^ d;
					g = (3 * x + 5) & 15;
				} else {
					f = c ^ (bb | ~d);
					g = (7 * x) & 15;
				}
				int t = d;
				d = c;
				c = bb;
				bb = bb + Integer.rotateLeft(a + f + K[x] + w[g], S[(x >> 4) * 4 + (x & 3)]);
				a = t;
			}
			h[0] += a;
			h[1] += bb;
			h[2] += c;
			h[3] += d;
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			Md5 m = (Md5) super.clone();
			m.h = h.clone();
			m.buf = buf.clone();
			return m;
		}
	}
}
