/*
 * Builds a read-only FIPS readiness report for one server folder and returns a process exit code.
 * run reads prefs.XML, builds one FipsCheck and calls check. check loads the restriction catalog
 * into rows, then runs each area check in a fixed order. Each check records into shared state
 * through fipsHit, fipsLooked, fipsAlways and fipsNotJudged, or adds to start and notes directly.
 * status folds that state into one verdict per catalog row, and text or json renders the verdicts.
 * startChecks has to run before keyStores, because reading BCFKS copies needs the module provider
 * it loads.
 */
package branevik.fips;

import com.branevik.client.CrushKeyStore;
import com.branevik.client.SFTPSynergyKeys;
import com.branevik.client.SMB1Client;
import com.branevik.client.VRL;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsException;
import com.branevik.utils.fips.FipsKerberos;
import com.branevik.utils.fips.FipsKeyStores;
import com.branevik.utils.fips.FipsModule;
import com.branevik.utils.fips.FipsRestriction;
import com.branevik.utils.fips.FipsSsh;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.openpgp.KeyRing;
import com.branevik.utils.openpgp.PgpFips;
import com.branevik.utils.openpgp.PgpKey;
import com.branevik.utils.pgp.KeyPairInformation;
import com.branevik.utils.pgp.KeyStore;
import com.sshtools.common.publickey.SshPrivateKeyFile;
import com.sshtools.common.ssh.components.SshKeyPair;

import branevik.handlers.Common;
import branevik.handlers.ConfigFolder;
import branevik.handlers.Passkeys;
import branevik.handlers.SecretKeys;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * -FIPS_CHECK: a readiness report on this server's folder. Runs without FIPS mode, reads what the folder
 * holds (prefs, users, the PGP key store, jobs, stored keys), and names per catalog row what FIPS mode
 * would refuse or change here and where (findings), and what is seen only when it arrives or is used
 * (not judged). Nothing is written.
 */
public class FipsCheck {
	/** A blocker: the server would not start, or something in use would be refused. */
	public static final String BLOCKER = "blocker";
	/** A notice: works in FIPS mode, differently (a kept setting, an unused feature). */
	public static final String NOTICE = "notice";
	/** Nothing in your folder for this row. */
	public static final String CLEAR = "clear";
	/** Refused or replaced in FIPS mode wherever it appears; nothing here to change. */
	public static final String ALWAYS = "always";
	/** Seen only when it arrives or is used. */
	public static final String NOT_JUDGED = "not_judged";

	/**
	 * How many places text() lists under one row before it summarises the rest. With 15 findings
	 * for a row, 12 are printed and "... and 3 more" follows, while json() carries all 15.
	 */
	static final int TEXT_PLACES = 12;

	/**
	 * One reported item: a catalog row id, a level, a sentence and a location. Start checks and
	 * area checks both produce these, and several can share one id.
	 */
	public static class Finding {
		/** The catalog row. */
		public final String id;
		/** BLOCKER or NOTICE, or CLEAR for a start check. */
		public final String level;
		/** What is wrong here and why it is refused. */
		public final String found;
		/** Where: file or path, user, item name. May be empty (settings) or long (many files). */
		public final String where;

		/**
		 * Null text is stored as "", so the renderers can test f.where.equals("") without a null
		 * check, and the JSON report gets "" rather than null.
		 */
		Finding(String id, String level, String found, String where) {
			this.id = id;
			this.level = level;
			this.found = found == null ? "" : found;
			this.where = where == null ? "" : where;
		}
	}
	/**
	 * Used as a plain string prefix (prefs_dir + "users/", prefs_dir + "prefs.XML"), so it has to
	 * end with a separator; the default "./" does.
	 */
	final String prefs_dir;
	/**
	 * Never null when built by run, because run returns 2 before construction when prefs.XML does
	 * not load.
	 */
	final Properties prefs;
	/**
	 * Used here only by decode(), to turn stored passwords back into text the way the server does.
	 */
	final Common common = new Common();
	/**
	 * Catalog rows by id. A LinkedHashMap keeps first-insertion order: when check() puts back the
	 * rows Fips returns, ids already present keep their place and new ids go to the end, so
	 * reports list rows in catalog order. Checks read rows.get(id).values directly, so every row
	 * id a check reads must be in the catalog.
	 */
	final Map<String, FipsRestriction> rows = new LinkedHashMap<String, FipsRestriction>();
	/**
	 * Findings about starting: the pack, bridge, Java, operating system and launch files. They are
	 * kept apart from findings, printed under Start and never consulted by status(), but
	 * blockers() and the exit code count them.
	 */
	final List<Finding> start = new ArrayList<Finding>();
	/**
	 * Findings of the area checks, in the order they were made.
	 */
	final List<Finding> findings = new ArrayList<Finding>();
	/** Rows examined: by a finding, a not_judged or always entry, or looked at with nothing found. */
	final Set<String> looked = new HashSet<String>();
	/**
	 * Row id to reason, for rows refused or replaced whatever this folder holds; a later put for
	 * the same id replaces the reason.
	 */
	final Map<String, String> always = new LinkedHashMap<String, String>();
	/**
	 * Row id to reason, for rows decided only at run time; fipsNotJudged appends further distinct
	 * reasons to the same entry.
	 */
	final Map<String, String> not_judged = new LinkedHashMap<String, String>();
	/**
	 * Free-text lines about things the check could not read or fetch; they never change a row's
	 * status.
	 */
	final List<String> notes = new ArrayList<String>();
	/**
	 * The module provider from the pack, set by startChecks. It stays null when the pack could not
	 * be loaded, and bcfks() then reports stores as not judged instead of opening them.
	 */
	Provider module = null;
	/**
	 * The PGP key store, read at most once by pgpStore(). The flag below marks the read as done
	 * even when it failed, so a missing or broken store is not retried and not noted twice.
	 */
	KeyStore pgp_store = null;
	boolean pgp_store_read = false;
	/** The preference fips_allow_rsa_pkcs1_v15_receive of this server. */
	final boolean rsa15_receive;

	FipsCheck(String prefs_dir, Properties prefs) {
		this.prefs_dir = prefs_dir;
		this.prefs = prefs;
		// The value is trimmed and compared case-insensitively, so " TRUE " counts as on. Any
		// other value, a missing key or null prefs mean off.
		rsa15_receive = prefs != null && prefs.getProperty("fips_allow_rsa_pkcs1_v15_receive", "false").trim().equalsIgnoreCase("true");
	}

	/** What the preference says, in words, for report text sentences. */
	String rsa15Said() {
		// The sentence is shaped to follow "such a message is", which is how the not-judged
		// reasons and the PGP and SAML findings use it.
		return rsa15_receive
				? "read in FIPS mode, as the preference fips_allow_rsa_pkcs1_v15_receive (on) allows"
				: "refused in FIPS mode (the default; the preference fips_allow_rsa_pkcs1_v15_receive reads them)";
	}

	/**
	 * Reviews this folder and writes the report. Must be started WITHOUT -Dcrushmft.fips=true: the check
	 * reads what FIPS mode will not read (JKS/PKCS#12 key stores, DES-encrypted secrets).
	 *
	 * @return exit code: 0 if the folder has no blockers, 1 if it has,
	 * 2 if the check could not run (no prefs.XML here, or started in FIPS mode).
	 */
	public static int run(String[] args) {
		boolean json = false;
		// Any later argument spelled json, -json or --json, in any case, selects JSON output;
		// args[0] is not examined here.
		for (int x = 1; x < args.length; x++) {
			if (args[x].equalsIgnoreCase("json") || args[x].equalsIgnoreCase("-json") || args[x].equalsIgnoreCase("--json")) {
				json = true;
			}
		}
		try {
			if (Fips.requested()) {
				System.err.println("-FIPS_CHECK runs without -Dcrushmft.fips=true: it reads what FIPS mode does not read (JKS and PKCS#12 key stores, DES secrets). Run it again without the launch parameter.");
				return 2;
			}
			// The folder comes from the crushmft.prefs system property, else the working
			// directory. It is joined by concatenation, so a property value needs a trailing
			// separator.
			String prefs_dir = System.getProperty("crushmft.prefs", "./");
			Properties prefs = (Properties) Common.readXMLObject(prefs_dir + "prefs.XML");
			if (prefs == null) {
				System.err.println("-FIPS_CHECK: no prefs.XML in " + new File(prefs_dir).getAbsolutePath() + ". Run it in the server's folder.");
				return 2;
			}
			FipsCheck c = new FipsCheck(prefs_dir, prefs);
			c.check();
			System.out.print(json ? c.json() : c.text());
			System.out.flush();
			// blockers() counts places across start and findings, so one blocker anywhere gives
			// exit code 1. Notices do not change the exit code.
			return c.blockers() > 0 ? 1 : 0;
		} catch (Throwable t) {
			// Any throwable from the checks or the rendering ends here with exit code 2. The
			// report is printed only after it has been built in full, so nothing reaches standard
			// output in that case.
			System.err.println("-FIPS_CHECK could not run: " + t);
			t.printStackTrace();
			return 2;
		}
	}

	/** A finding: the row, why it is refused where it was found, and where (path or user). */
	void fipsHit(String id, String level, String found, String where) {
		// The level of the finding decides status(): one BLOCKER finding for a row outranks any
		// number of NOTICE findings for it.
		looked.add(id);
		findings.add(new Finding(id, level, found, where));
	}

	/** Examined, nothing in the folder. */
	void fipsLooked(String... ids) {
		// A row given here shows as CLEAR unless something else is recorded for it. Calling this
		// for a row that also gets a finding or a reason changes nothing, which is why checks call
		// it first for every row they cover.
		for (String id : ids) {
			looked.add(id);
		}
	}

	/** Refused or replaced wherever it appears; reported once, with why. */
	void fipsAlways(String id, String why) {
		looked.add(id);
		// put replaces: if two calls name the same id, the later reason is the one reported.
		always.put(id, why);
	}

	/** Seen only when it arrives or is used; reported once, with why. */
	void fipsNotJudged(String id, String why) {
		looked.add(id);
		// Reasons accumulate per row. A second, different reason is appended after a space, and a
		// reason already contained in the stored text is skipped, so a check that runs once per
		// port or item does not repeat itself.
		if (!not_judged.containsKey(id)) {
			not_judged.put(id, why);
		} else if (!not_judged.get(id).contains(why)) {
			not_judged.put(id, not_judged.get(id) + " " + why);
		}
	}

	/** Runs a rule through Fips.judge. */
	static <T> T judge(Callable<T> rule) throws Exception {
		// The one entry point for rules from the Fips classes. Whatever Fips.judge does around the
		// call applies to every rule this class evaluates, including the ones refusedBy wraps.
		return Fips.judge(rule);
	}

	/** The row a rule refuses with: null when it passes or fails otherwise, "" for a refusal without a row. */
	static String refusedBy(Callable<Object> rule) {
		// There are three outcomes. A rule that returns gives null. A FipsException gives its row
		// id, or "" when it has none. Any other throwable gives null again. Callers test id !=
		// null && !id.equals(""), so a pass and an unrelated failure both produce no finding.
		try {
			judge(rule);
			return null;
		} catch (FipsException e) {
			return e.id() == null ? "" : e.id();
		} catch (Throwable t) {
			return null;
		}
	}

	int blockers() {
		// Counts places, not rows. For example, two SMB ports refused under one row count 2 here,
		// while text() reports that row as 1 blocker with "(2 places)".
		int n = 0;
		for (Finding f : start) {
			if (f.level.equals(BLOCKER)) {
				n++;
			}
		}
		for (Finding f : findings) {
			if (f.level.equals(BLOCKER)) {
				n++;
			}
		}
		return n;
	}

	// --------- the status of one catalog row, for this folder ---------

	/** A finding wins, worst level first; otherwise not_judged, always, clear or not_judged. */
	String status(String id) {
		// Worked order: a row with a NOTICE and a BLOCKER finding gives BLOCKER. A row with only
		// NOTICE findings gives NOTICE, even if it also has a not-judged reason. A row with
		// neither a finding nor an entry in any map gives NOT_JUDGED, so catalog rows no check
		// touched show as not judged with a default reason.
		boolean notice = false;
		for (Finding f : findings) {
			if (f.id.equals(id)) {
				if (f.level.equals(BLOCKER)) {
					return BLOCKER;
				}
				notice = true;
			}
		}
		if (notice) {
			return NOTICE;
		}
		// Not-judged is tested before always, so a row that has both shows as not judged.
		if (not_judged.containsKey(id)) {
			return NOT_JUDGED;
		}
		if (always.containsKey(id)) {
			return ALWAYS;
		}
		if (looked.contains(id)) {
			return CLEAR;
		}
		return NOT_JUDGED;
	}

	// --------- checks ---------

	void check() throws Exception {
		// The catalog is read first and handed to Fips, which returns its rows. The loop after
		// that puts those back over this copy, so each id ends up with the FipsRestriction Fips
		// holds.
		for (FipsRestriction r : FipsCatalog.load()) {
			rows.put(r.id, r);
		}
		// the RSA PKCS#1 v1.5 receive rule answers from this server's preference
		Fips.rsa15ReceiveSource(() -> rsa15_receive);
		// hand the catalog to Fips and take its rows back
		judge(() -> {
			Fips.catalog(rows.values());
			return null;
		});
		for (FipsRestriction r : Fips.rows()) {
			rows.put(r.id, r);
		}
		// Started before any check, and in particular before secrets() and the password decoding
		// in keyStores().
		SecretKeys.start(prefs);
		// startChecks goes first because it sets module, which bcfks() needs during keyStores().
		// The order of the remaining checks only fixes the order of findings in the report.
		startChecks();
		secrets();
		keyStores();
		ecKeys();
		ports();
		passwordSettings();
		users();
		jobs();
		pgpSettings();
		plugins();
		snmp();
		kerberos();
		links();
		everyServer();
	}

	// --------- OIDC signing keys without their public key ---------

	void ecKeys() {
		// Marked looked first, so a folder without such keys reports the row as clear.
		fipsLooked("key.ec.public");
		// Each array is {issuer folder, key file}; each key file gives one blocker.
		for (File[] f : FipsPrepare.ecKeysWithoutPublic(prefs_dir)) {
			fipsHit("key.ec.public", BLOCKER,
					"the OIDC issuer " + f[0].getName() + "'s signing key " + f[1].getName()
							+ " is stored without its public key: FIPS mode does not read it; -FIPS_PREPARE stores it with the key",
					f[1].getPath());
		}
	}

	// --------- start: the pack, the bridge, Java, the launch files ---------

	void startChecks() {
		// modules stays null when modules.tsv cannot be read. The pack and bridge checks are then
		// skipped, and the Java check finds no listed versions; the Bouncy Castle, Java, operating
		// system and launch-file checks still run.
		List<Map<String, String>> modules = null;
		try (InputStream in = FipsCheck.class.getResourceAsStream("/assets/fips/modules.tsv")) {
			modules = Fips.readTsv(in);
		} catch (Exception e) {
			start.add(new Finding("start.pack", BLOCKER, "the list of known module jars (modules.tsv) could not be read: " + e, "/assets/fips/modules.tsv"));
		}
		File pack = Fips.packDir();
		if (modules != null) {
			try {
				// Each returned map has at least "file", and "pinned" is "true" for jars whose
				// SHA-256 the list pins; two jars give for example "a.jar (SHA-256 as listed),
				// b.jar (ours, not pinned)". A throw from checkPack or from the listing ends in
				// one blocker carrying its message.
				List<Map<String, String>> jars = Fips.checkPack(pack, modules);
				StringBuilder sb = new StringBuilder();
				for (Map<String, String> j : jars) {
					sb.append(sb.length() == 0 ? "" : ", ").append(j.get("file"))
							.append("true".equals(j.get("pinned")) ? " (SHA-256 as listed)" : " (ours, not pinned)");
				}
				start.add(new Finding("start.pack", CLEAR, "the pack is the one FIPS mode knows: " + sb, pack.getPath()));
				List<String> old = Fips.oldPackJars(pack);
				if (!old.isEmpty()) {
					start.add(new Finding("start.pack", NOTICE, "the jars in " + new File(pack, "fips").getPath()
							+ " (" + String.join(", ", old) + ") are not used: the FIPS pack's jars go straight into " + pack.getPath()
							+ ", where they are; that folder can be deleted", new File(pack, "fips").getPath()));
				}
				// Loading the provider and checking the bridge have their own catch, so a failure
				// here adds its own blocker while the CLEAR pack finding above stays.
				try {
					module = Fips.preparingProvider(pack, modules);
					bridgeCheck(pack, jars);
				} catch (Throwable t) {
					start.add(new Finding("start.pack", BLOCKER, "the pack's module could not be loaded: " + t, pack.getPath()));
				}
			} catch (Throwable t) {
				start.add(new Finding("start.pack", BLOCKER, t.getMessage() + " (with the launch parameter the server ends at once with exit code 78)", pack.getPath()));
			}
		}
		// a Bouncy Castle jar that is not the module where jars are loaded from ends the server at once
		List<String> other = Fips.otherBouncyCastle(pack);
		for (String o : other) {
			start.add(new Finding("start.bouncycastle", BLOCKER,
					new File(o).getName() + " holds Bouncy Castle classes that are not the FIPS module: in FIPS mode nothing of Bouncy Castle but the pack's jars may be where CrushMFT loads jars from, and the server ends at once with exit code 78. Take it out of "
							+ new File(o).getParentFile().getName() + "/ (what needs it can not run in FIPS mode)", o));
		}
		if (other.isEmpty()) {
			start.add(new Finding("start.bouncycastle", CLEAR,
					"no jar beside the pack in plugins/lib/ or in plugins/ holds Bouncy Castle classes that are not the module", pack.getPath()));
		}
		// the Java running this check, against the versions listed on the module's certificate
		Map<String, String> row = null;
		if (modules != null) {
			// If the list has several rows with role module, the last one wins.
			for (Map<String, String> m : modules) {
				if ("module".equals(m.get("role"))) {
					row = m;
				}
			}
		}
		// java_listed is a comma list of Java feature versions. Blank parts are dropped, so "21,
		// 25," gives [21, 25], and the entries are compared with the running feature number as
		// text.
		String listed = row == null ? "" : row.getOrDefault("java_listed", "");
		List<String> l = new ArrayList<String>();
		for (String x : listed.split(",")) {
			if (!x.trim().equals("")) {
				l.add(x.trim());
			}
		}
		// feature() is the major version, so Java 25.0.1 gives 25. Below 25 is a blocker;
		// otherwise the result is a notice that says whether that number is listed.
		int feature = Runtime.version().feature();
		if (feature < 25) {
			start.add(new Finding("start.java", BLOCKER, "Java " + feature + " (" + System.getProperty("java.version")
					+ "): CrushMFT 27 needs Java 25 or later", System.getProperty("java.home")));
		} else {
			start.add(new Finding("start.java", NOTICE,
					"Java " + System.getProperty("java.version") + " (the Java running this check): "
							+ (l.contains(String.valueOf(feature)) ? "listed on the module's certificate"
									: "Java " + feature + " is not listed on the module's certificate (listed: " + String.join(", ", l)
											+ "). The module runs on it unmodified; an auditor who asks for a listed Java version will not accept it (BraneVik design 61, section 12)."),
					System.getProperty("java.home")));
		}
		start.add(new Finding("start.os", NOTICE,
				"the operating system's own FIPS mode: " + Fips.osFipsFlag() + ". FIPS mode does not need it; some auditors ask for it.",
				System.getProperty("os.name") + " " + System.getProperty("os.version")));
		launchFiles();
	}

	/**
	 * Loads the pack's jars in their own class loader and looks at the bridge's BcFipsModule: a class that
	 * is not a FipsModule here, or one that lacks methods this version asks of the module, is a blocker.
	 */
	void bridgeCheck(File pack, List<Map<String, String>> jars) {
		try {
			// One URL per jar that checkPack returned, in that order, each resolved inside the
			// pack folder.
			URL[] urls = new URL[jars.size()];
			for (int x = 0; x < jars.size(); x++) {
				urls[x] = new File(pack, jars.get(x).get("file")).toURI().toURL();
			}
			// The running class's loader is the parent, so FipsModule here is the one this code
			// uses and isAssignableFrom compares against it. Try-with-resources closes the loader
			// afterwards.
			try (URLClassLoader cl = new URLClassLoader("branevik-fips-check", urls, FipsCheck.class.getClassLoader())) {
				// false loads the class without initialising it, so no static code of the bridge
				// runs.
				Class<?> c = Class.forName("com.branevik.utils.fips.bc.BcFipsModule", false, cl);
				File where = new File(pack, "CrushFipsBc.jar");
				if (!FipsModule.class.isAssignableFrom(c)) {
					start.add(new Finding("start.bridge", BLOCKER,
							"CrushFipsBc.jar is not built against this CrushMFT.jar (com.branevik.utils.fips.bc.BcFipsModule is not a FipsModule here): the server does not start in FIPS mode (exit code 78)",
							where.getPath()));
					return;
				}
				List<String> missing = new ArrayList<String>();
				// For each default method of FipsModule, getMethod on the bridge class returns the
				// most specific implementation. If that still belongs to FipsModule, the bridge
				// has no version of its own: a default foo() that BcFipsModule does not override
				// adds "foo". Abstract methods are not tested this way.
				for (Method m : FipsModule.class.getMethods()) {
					// a default method the bridge does not override is one it lacks
					if (m.isDefault() && c.getMethod(m.getName(), m.getParameterTypes()).getDeclaringClass() == FipsModule.class) {
						missing.add(m.getName());
					}
				}
				// The SHA-256 appears only in the CLEAR sentence, and is "" when no entry for the
				// bridge jar carries it.
				String sha = "";
				for (Map<String, String> j : jars) {
					if ("CrushFipsBc.jar".equals(j.get("file"))) {
						sha = j.getOrDefault("sha256", "");
					}
				}
				if (!missing.isEmpty()) {
					start.add(new Finding("start.bridge", BLOCKER, "CrushFipsBc.jar"
							+ " is older than this CrushMFT.jar (no " + String.join(", no ", missing) + "): what needs it (PGP to ECC keys, SNMPv3 keys) is refused until the pack of this version is unpacked", where.getPath()));
				} else {
					start.add(new Finding("start.bridge", CLEAR,
							"CrushFipsBc.jar is built for this CrushMFT.jar: it has every method this version asks of the module (ours, not pinned; SHA-256 " + sha + ")", where.getPath()));
				}
			}
		} catch (Throwable t) {
			// Any failure here, such as a missing class or an unreadable jar, becomes a note and
			// not a start finding.
			notes.add("The bridge CrushFipsBc.jar could not be looked into: " + t);
		}
	}

	/**
	 * Scans the known launch files, and only their process options, never comments.
	 * -Dcrushmft.fips=true in them means the next start will be in FIPS mode.
	 */
	void launchFiles() {
		// Marked looked before the files are scanned, so with no launch file or no sslprovider
		// option the row reads clear.
		fipsLooked("provider.custom");
		// These names are relative, so they resolve against the working directory and not against
		// prefs_dir. A file that is absent is simply passed over.
		for (String name : new String[] { (Common.productName() + ".conf"),
				("service/" + Common.serviceBase() + "Service.conf"), "crushmft_init.sh",
				"BraneVik.vmoptions", "branevik.conf" }) {
			File f = new File(name);
			if (f.isFile()) {
				String text;
				try {
					// A file that cannot be read is skipped without a note.
					text = optionLines(name, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				} catch (Exception e) {
					continue;
				}
				// Captures the value up to whitespace or a quote: in JAVA_OPTS="-Xmx2g
				// -Dcrushmft.fips=true" the group is "true". Each occurrence is judged on its own,
				// so two occurrences give two findings.
				Matcher m = Pattern.compile("-D" + Pattern.quote("crushmft.fips") + "=([^\\s\"']*)").matcher(text);
				while (m.find()) {
					String v = m.group(1);
					// true gives a notice, false or an empty value gives nothing, and any other
					// value, such as "yes", gives a blocker.
					if (v.equalsIgnoreCase("true")) {
						start.add(new Finding("start.parameter", NOTICE,
								"the launch parameter -Dcrushmft.fips=true is already in this file: the next start is in FIPS mode", f.getPath()));
					} else if (!v.equalsIgnoreCase("false") && !v.equals("")) {
						start.add(new Finding("start.parameter", BLOCKER,
								"-Dcrushmft.fips=" + v + ": only true or false; with any other value the server does not start (exit code 78)", f.getPath()));
					}
				}
				// This is a plain contains test on the filtered text, so any mention of the option
				// on a kept line counts, whatever its value.
				if (text.contains("-Dcrushmft.sslprovider")) {
					fipsHit("provider.custom", BLOCKER, "-Dcrushmft.sslprovider is set: FIPS mode ignores it at start", f.getPath());
				}
			}
		}
	}

	/**
	 * The text of a launch file without its comment lines; of a .sh file only its JAVA_OPTS lines, of a
	 * .conf file only its java_params lines.
	 */
	static String optionLines(String name, String text) {
		StringBuilder sb = new StringBuilder();
		// Lines are trimmed before testing, so indented comments are dropped too. For
		// crushmft_init.sh, "export JAVA_OPTS=-Dx" is kept while "# JAVA_OPTS=..." and "java -jar
		// ..." are dropped. A .vmoptions file keeps every line that is not a comment.
		for (String line : text.split("\\r?\\n")) {
			String l = line.trim();
			if (l.startsWith("#") || l.startsWith(";") || l.startsWith("//")) {
				continue;
			}
			// matches() needs the whole line to fit, so "JAVA_OPTS = ..." and "export
			// JAVA_OPTS=..." pass while "JAVA_OPTS_EXTRA=..." does not.
			if (name.endsWith(".sh") && !l.matches("(export\\s+)?JAVA_OPTS\\s*=.*")) {
				continue;
			}
			if (name.endsWith(".conf") && !l.matches("java_params\\s*=.*")) {
				continue;
			}
			sb.append(l).append('\n');
		}
		return sb.toString();
	}

	// --------- secrets: the built-in key, DES ciphertext ---------

	void secrets() {
		// The code below tells three cases apart: "passphrase", "keyfile", and anything else
		// including "" for not set.
		String mode = SecretKeys.mode(prefs);
		File key = new File(ConfigFolder.path() + "secret.key");
		fipsLooked("secrets.builtin");
		fipsLooked("secrets.des");
		// a passphrase-protected key cannot be judged here: its passphrase is stored nowhere
		if (mode.equals("passphrase")) {
			fipsNotJudged("secrets.passphrase", "This server's key for stored secrets is under a passphrase, which is stored nowhere: FIPS mode takes one of 14 characters or more.");
		} else {
			fipsLooked("secrets.passphrase");
		}
		// Passphrase mode skips both key-file tests. In any other mode, a missing secret.key is a
		// blocker, so mode "" without the file reads "at_rest_key_mode not set, no secret.key".
		// With the file present, a mode other than keyfile, unset included, is only a notice.
		if (!mode.equals("passphrase") && !key.isFile()) {
			fipsHit("secrets.builtin", BLOCKER,
					"this server has no key of its own for stored secrets (at_rest_key_mode "
							+ (mode.equals("") ? "not set" : mode) + ", no secret.key): in FIPS mode no secret can be stored or read; -FIPS_PREPARE makes the key file",
					"prefs.XML");
		} else if (!mode.equals("passphrase") && !mode.equals("keyfile")) {
			fipsHit("secrets.builtin", NOTICE,
					"at_rest_key_mode is " + (mode.equals("") ? "not set" : mode)
							+ ": in FIPS mode secrets are written with secret.key all the same (the setting is not changed)",
					"prefs.XML");
		}
		// Compared exactly against "true", so "TRUE" does not count here.
		if (prefs.getProperty("encryption_pass_needed", "false").equals("true")) {
			fipsHit("secrets.builtin", NOTICE,
					"an old encryption password is asked for at each start (encryption_pass_needed): FIPS mode does not use it; -FIPS_PREPARE seals the secrets under the server's key (give it the password)", "prefs.XML");
		}
		// Each entry is {where, count as text, detail}; the count picks the singular only when it
		// is "1". For example, {"users/x", "3", ""} gives "3 secrets in the old DES form; ...".
		List<String[]> des = FipsPrepare.desSecrets(prefs, prefs_dir);
		for (String[] d : des) {
			fipsHit("secrets.des", BLOCKER,
					d[1] + " secret" + (d[1].equals("1") ? "" : "s") + " in the old DES form"
							+ (d[2].equals("") ? "" : " (" + d[2] + ")") + "; -FIPS_PREPARE seals them under the server's key", d[0]);
		}
		// Values under secret-holding names that did not decode are counted in static FipsPrepare
		// fields, read here after the desSecrets call. des_under_password picks which explanation
		// the blocker gives, and the places are joined with ", ".
		if (FipsPrepare.des_left > 0) {
			fipsHit("secrets.des", BLOCKER,
					FipsPrepare.des_left + " value" + (FipsPrepare.des_left == 1 ? "" : "s")
							+ " under names that hold secrets look like DES and did not open " + (FipsPrepare.des_under_password
									? "(they are under the old encryption password, which this check does not ask for: -FIPS_PREPARE asks for it)"
									: "with this server's encryption password (enter each again once the server runs)"),
					String.join(", ", FipsPrepare.des_left_where));
		}
		// Database users are assumed when externalSqlUsers is anything but "false", or when
		// user_type contains SQL in any case. For example, "MySQL" upper-cases to "MYSQL" and
		// matches.
		if (!prefs.getProperty("externalSqlUsers", "false").equals("false")
				|| prefs.getProperty("user_type", "").toUpperCase().indexOf("SQL") >= 0) {
			fipsNotJudged("secrets.des", "Users kept in a database are not read by this check: a reversible password there stays DES until it is set again.");
		}
	}

	// --------- key stores ---------

	void keyStores() {
		// All five rows are marked looked up front, so folders without stores, or with only
		// acceptable ones, show them clear.
		fipsLooked("keystore.format", "keystore.password", "keystore.sha1cert", "port.tls.keystore", "port.tls.builtin");
		boolean tls_ports = false;
		// a port that serves TLS with no custom certificate of its own serves the built-in one, which
		// FIPS mode does not read: said once, in terms of the ports that need it
		boolean builtin_named = false;
		List<String> builtin_where = new ArrayList<String>();
		// This pass over the ports only learns whether any TLS-serving port falls back to the
		// built-in certificate. Plain FTP counts alongside FTPS, matching the AUTH TLS the blocker
		// text names.
		for (Properties p : servers(prefs)) {
			String type = p.getProperty("serverType", "").toUpperCase(Locale.ROOT);
			boolean tls = type.equals("HTTPS") || type.equals("FTPS") || type.equals("FTP") || type.startsWith("WEBDAVS");
			String ks = p.getProperty("customKeystore", "").trim();
			if (tls && (ks.equals("") || ks.equals("builtin"))) {
				tls_ports = true;
			}
		}
		// Each entry is {what, path, stored store password, stored key password, kind}. Server and
		// DMZ stores are tagged "port", and the other lists bring their own fifth element, which
		// may be "task" or absent (hence the s.length > 4 tests).
		List<String[]> all = new ArrayList<String[]>(); // what, path, stored store password, stored key password, kind
		List<String[]> server_stores = FipsPrepare.stores(prefs);
		for (String[] s : server_stores) {
			all.add(new String[] { s[0], s[1], s[2], s[3], "port" });
		}
		for (String[] s : FipsPrepare.dmzStores(prefs_dir)) {
			all.add(new String[] { s[0], s[1], s[2], s[3], "port" });
		}
		all.addAll(FipsPrepare.as2Stores(prefs));
		all.addAll(FipsPrepare.taskStores(prefs, prefs_dir));
		all.addAll(FipsPrepare.pluginStores(prefs));
		all.addAll(FipsPrepare.vfsStores(prefs_dir));
		// Notes that FipsPrepare collected while listing stores become reasons for
		// keystore.format. Both static lists are cleared after use, since they are shared with
		// FipsPrepare.
		for (String n : FipsPrepare.notes) {
			fipsNotJudged("keystore.format", n);
		}
		FipsPrepare.notes.clear();
		FipsPrepare.blockers.clear();
		for (String[] s : all) {
			String what = s[0];
			String path = s[1];
			boolean port = s.length > 4 && s[4].equals("port");
			boolean task = s.length > 4 && s[4].equals("task");
			// An empty or "builtin" path is not read. A port entry is collected for the built-in
			// certificate finding, except the global SSL preference entry, which counts only when
			// some TLS port has no custom store. Entries of other kinds with no path are skipped
			// without a finding.
			if (path.equals("") || path.equals("builtin")) {
				if (port && (!what.startsWith("Preferences, Encryption, SSL") || tls_ports)) {
					builtin_named = true;
					builtin_where.add(what);
				}
				continue;
			}
			// Task stores keep passwords in the task's own encoding, so FipsPrepare.taskPassword
			// decodes them; every other store goes through decode().
			String store_pass = task ? FipsPrepare.taskPassword(s[2]) : decode(s[2]);
			String key_pass = task ? FipsPrepare.taskPassword(s[3]) : decode(s[3]);
			// For a port store, a missing or unopenable BCFKS copy is reported under
			// port.tls.keystore; for any other store, under keystore.format.
			keyStore(what, path, store_pass, key_pass, port ? "port.tls.keystore" : "keystore.format");
		}
		if (builtin_named) {
			File standin = new File(ConfigFolder.path() + "fips/builtin.bcfks");
			if (standin.isFile()) {
				fipsHit("port.tls.builtin", NOTICE,
						"the built-in certificate is named; FIPS mode serves this server's own certificate in its place",
						String.join("; ", builtin_where) + " (fips/builtin.bcfks)");
			} else {
				fipsHit("port.tls.builtin", BLOCKER,
						"the built-in certificate is named and there is no stand-in of this server's own: these TLS ports and AUTH TLS do not start in FIPS mode; -FIPS_PREPARE makes fips/builtin.bcfks (it needs the key file), or name a certificate of your own",
						String.join("; ", builtin_where));
			}
		}
	}

	/** A stored password decoded as the server decodes it; the stored value when it does not decode. */
	String decode(String s) {
		// Any throwable falls back to the raw stored text, so a password stored without encoding
		// is tried as it stands. A wrong result shows up later as a store that does not open.
		try {
			return common.decode_pass(s);
		} catch (Throwable t) {
			return s;
		}
	}

	/**
	 * One store, looked into with its stored passwords: the password length, the format, and the
	 * certificates, in the store itself when its name is the one FIPS mode reads, else in its BCFKS copy.
	 */
	void keyStore(String what, String path, String store_pass, String key_pass, String missing_row) {
		try {
			// a file:// URL is a local path
			if (path.toUpperCase().startsWith("FILE://")) {
				path = path.substring(7);
			}
			// A path with any other scheme is not fetched. The row gets a not-judged reason naming
			// the copy FIPS mode would read there.
			if (path.indexOf("://") >= 0) {
				fipsNotJudged(missing_row, what + ": " + new VRL(path).safe() + " is at a URL; FIPS mode reads " + FipsKeyStores.copyOf(path)
						+ " there, which this check does not fetch.");
				return;
			}
			File f = new File(path);
			// A missing file becomes a note, not a finding, because the store is missing with or
			// without FIPS mode.
			if (!f.isFile()) {
				notes.add(what + ": there is no file " + path + " (with or without FIPS mode).");
				return;
			}
			byte[] bytes = Files.readAllBytes(f.toPath());
			String kind = FipsKeyStores.sniff(bytes);
			String copy = FipsKeyStores.copyOf(path);
			// The length check runs for every store that is not PEM, before the format is looked
			// at, and measures the decoded store password. A 10-character password gives a blocker
			// saying 10 characters.
			if (store_pass.length() < 14 && !kind.equals("PEM")) {
				fipsHit("keystore.password", BLOCKER,
						"the store's password has " + store_pass.length() + " characters; FIPS mode needs 14 or more (and -FIPS_PREPARE does not copy it)",
						what + ": " + path);
			}
			// When copyOf returns the path itself, the file already carries the name FIPS mode
			// reads. The file is then judged as it is, and no separate copy is looked for.
			if (copy.equals(path)) {
				// already named for FIPS mode: read the store itself
				if (kind.equals("JKS") || kind.equals("JCEKS") || kind.equals("PKCS12")) {
					fipsHit("keystore.format", BLOCKER, path + " holds " + kind + " under a name FIPS mode reads as it is", what);
				} else if (kind.equals("PEM")) {
					pem(what, path, bytes);
				} else if (kind.equals("BCFKS")) {
					bcfks(what, path, bytes, store_pass, missing_row);
				} else {
					notes.add(what + ": " + path + " is not a key store this check knows.");
				}
				return;
			}
			// A JKS or PKCS#12 original is opened with the JDK so its certificate chains are
			// judged here too. A JCEKS original, or one of unknown kind, only gets the copy check
			// below.
			if (kind.equals("JKS") || kind.equals("PKCS12")) {
				jdkStore(what, path, bytes, kind, store_pass, key_pass);
			}
			File c = new File(copy);
			// The copy must sit beside the original. If it is missing, the blocker goes under
			// missing_row; if it is there, it is opened with the original's store password.
			if (!c.isFile()) {
				fipsHit(missing_row, BLOCKER, "no BCFKS copy " + copy + " beside the " + (kind.equals("") ? "key store" : (kind + " store")) + " " + path + "; -FIPS_PREPARE makes it", what);
			} else {
				bcfks(what, copy, Files.readAllBytes(c.toPath()), store_pass, missing_row);
			}
		} catch (Throwable t) {
			// Any read failure, including one from sniff or readAllBytes, becomes a note for this
			// store only.
			notes.add(what + ": " + path + " could not be read: " + t);
		}
	}

	/** A JKS or PKCS#12 store, read with the JDK. */
	void jdkStore(String what, String path, byte[] bytes, String kind, String store_pass, String key_pass) {
		try {
			// A failure to open here is a note, whereas the same failure on a BCFKS copy in
			// bcfks() is a blocker.
			java.security.KeyStore ks = java.security.KeyStore.getInstance(kind);
			ks.load(new ByteArrayInputStream(bytes), store_pass.toCharArray());
			chains(what, path, ks);
		} catch (Throwable t) {
			notes.add(what + ": " + path + " did not open with its stored password (" + t.getMessage() + ").");
		}
	}

	/** A BCFKS store, read with the module. */
	void bcfks(String what, String path, byte[] bytes, String store_pass, String missing_row) {
		if (module == null) {
			fipsNotJudged("keystore.sha1cert", what + ": " + path
					+ " is BCFKS, which only the module reads, and the pack could not be loaded.");
			return;
		}
		try {
			// The BCFKS type is requested from the pack's provider, not from any installed one.
			java.security.KeyStore ks = java.security.KeyStore.getInstance("BCFKS", module);
			ks.load(new ByteArrayInputStream(bytes), store_pass.toCharArray());
			chains(what, path, ks);
		} catch (Throwable t) {
			fipsHit(missing_row, BLOCKER, path + " does not open with the stored password (" + t.getMessage() + ")", what);
		}
	}

	/** Certificates in a PEM store (the store file can hold more than one). */
	void pem(String what, String path, byte[] bytes) {
		try {
			// generateCertificates reads every certificate in the file, so a PEM file holding a
			// chain is judged as one array.
			Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509")
					.generateCertificates(new ByteArrayInputStream(bytes));
			String weak = FipsKeyStores.weakness(certs.toArray(new Certificate[0]));
			if (weak != null) {
				fipsHit("keystore.sha1cert", BLOCKER, weak + ": FIPS mode does not offer this certificate", what + ": " + path);
			}
		} catch (Throwable t) {
			notes.add(what + ": the certificates of " + path + " could not be read: " + t.getMessage());
		}
		// an OpenSSL-encrypted private key in PEM: its key is derived with MD5
		if (new String(bytes, StandardCharsets.ISO_8859_1).contains("Proc-Type: 4,ENCRYPTED")) {
			fipsHit("keystore.format", BLOCKER,
					"an OpenSSL-encrypted private key (its key is derived with MD5); use PKCS#8 encrypted with PBES2 and a password of 14 characters or more",
					what + ": " + path);
		}
	}

	/** The certificate chain of every key entry of an opened JKS/PKCS#12/BCFKS. */
	void chains(String what, String path, java.security.KeyStore ks) throws Exception {
		// Only key entries count; trusted-certificate entries are skipped. weakness returns null
		// for an acceptable chain and a reason otherwise. Three key entries with one weak give a
		// notice; two of two weak give a blocker; a store with no key entries gives nothing.
		int keys = 0;
		int weak = 0;
		List<String> why = new ArrayList<String>();
		for (String a : Collections.list(ks.aliases())) {
			if (!ks.isKeyEntry(a)) {
				continue;
			}
			keys++;
			String w = FipsKeyStores.weakness(ks.getCertificateChain(a));
			if (w != null) {
				weak++;
				why.add(a + ": " + w);
			}
		}
		if (weak > 0) {
			fipsHit("keystore.sha1cert", weak == keys ? BLOCKER : NOTICE,
					String.join("; ", why) + (weak == keys ? ". No other key is in the store: it is refused"
							: ". FIPS mode leaves " + (weak == 1 ? "it" : "them") + " out and offers the others"),
					what + ": " + path);
		}
	}

	// --------- ports ---------

	static List<Properties> servers(Properties p) {
		// Only Properties elements of a Vector under server_list count. Any other shape yields an
		// empty list rather than an error.
		List<Properties> l = new ArrayList<Properties>();
		Object list = p.get("server_list");
		if (list instanceof Vector) {
			for (Object o : (Vector<Object>) list) {
				if (o instanceof Properties) {
					l.add((Properties) o);
				}
			}
		}
		return l;
	}

	static String portName(Properties p) {
		// Gives text such as "HTTPS port *:443"; a missing value leaves a blank, as in "SFTP port
		// :".
		return p.getProperty("serverType", "") + " port " + p.getProperty("ip", "") + ":" + p.getProperty("port", "");
	}

	void ports() {
		// Every port-area row is marked looked first, so rows with nothing found on any port read
		// clear.
		fipsLooked("port.plain", "port.http3", "port.smb.quic", "port.sftp.set", "port.sftp.rsa_sha1",
				"port.sftp.sha1_kex", "port.sftp.dh", "port.sftp.hostkey", "port.smb.ntlm", "port.smb.dialect",
				"port.tls.version", "port.tls.dh", "port.sftp.chacha", "port.sftp.cbc");
		// The port.plain row's values are the server types that carry no encryption, and each port
		// whose type matches one, in any case, gets one notice. sftp records whether any SFTP port
		// exists; the server-wide SFTP cipher notices below depend on it.
		List<String> plain_types = list(rows.get("port.plain").values);
		boolean sftp = false;
		for (Properties p : servers(prefs)) {
			String type = p.getProperty("serverType", "");
			String where = portName(p);
			for (String t : plain_types) {
				if (t.equalsIgnoreCase(type)) {
					fipsHit("port.plain", NOTICE, "no encryption on this port", where);
				}
			}
			if (p.getProperty("http3_allowed", "false").equals("true")) {
				fipsHit("port.http3", BLOCKER, "HTTP/3 is on (http3_allowed); in FIPS mode the port serves HTTPS without it", where);
			}
			if (p.getProperty("smb_quic_enabled", "false").equals("true")) {
				fipsHit("port.smb.quic", BLOCKER, "SMB over QUIC is on (smb_quic_enabled): not started in FIPS mode", where);
			}
			if (type.equalsIgnoreCase("SFTP")) {
				sftp = true;
				sftpPort(p, where);
			}
			if (type.equalsIgnoreCase("SMB")) {
				smbPort(p, where);
			}
			if (type.equalsIgnoreCase("DMZ")) {
				fipsNotJudged("links.peer", "The DMZ port " + where
						+ " links a DMZ: it has to be started with -Dcrushmft.fips=true too, which is decided on its own machine.");
			}
		}
		// The default is "TLSv1.2,TLSv1.3" when unset. The stored list is split on commas and
		// whitespace and compared with the row's values, so "TLSv1,TLSv1.2" names TLSv1 if the row
		// lists it. The stored text itself is quoted in the notice.
		String tls = prefs.getProperty("tls_version", "TLSv1.2,TLSv1.3");
		List<String> old = new ArrayList<String>();
		for (String v : list(rows.get("port.tls.version").values)) {
			for (String t : tls.split("[,\\s]+")) {
				if (t.equalsIgnoreCase(v)) {
					old.add(t);
				}
			}
		}
		if (!old.isEmpty()) {
			fipsHit("port.tls.version", NOTICE,
					"tls_version names " + String.join(", ", old) + ": FIPS mode offers TLS 1.2 and 1.3 only (" + tls + " stays as stored)", "prefs.XML");
		}
		// the server's own DH size for TLS key exchange, under 2048 bits
		int dh = toInt(prefs.getProperty("tls_dh_keysize", "2048"), 2048);
		if (dh > 0 && dh < 2048) {
			fipsHit("port.tls.dh", NOTICE, "tls_dh_keysize " + dh + ": FIPS mode uses 2048 bits at least", "prefs.XML");
		}
		if (sftp && prefs.getProperty("sftp_allow_chacha_ciphers", "false").equals("true")) {
			fipsHit("port.sftp.chacha", NOTICE, "sftp_allow_chacha_ciphers is on: not offered in FIPS mode", "prefs.XML");
		}
		if (sftp && prefs.getProperty("sftp_allow_cbc_ciphers", "false").equals("true")) {
			// not refused: AES-CBC is offered after the CTR ciphers, 3DES and Blowfish never
			fipsHit("port.sftp.cbc", NOTICE, "sftp_allow_cbc_ciphers is on: AES-CBC is offered after AES-CTR, 3DES and Blowfish never", "prefs.XML");
		}
	}

	void sftpPort(Properties p, String where) {
		// Every SFTP port gets this notice whatever its settings; the set's name is added only
		// when ssh_algorithm_set is not empty.
		fipsHit("port.sftp.set", NOTICE, "the port's SSH set" + (p.getProperty("ssh_algorithm_set", "").equals("") ? "" : " ("
				+ p.getProperty("ssh_algorithm_set", "") + ")") + " and lists are replaced by FIPS mode's list", where);
		if (p.getProperty("rsa_sha1_signatures", "false").equals("true")) {
			fipsHit("port.sftp.rsa_sha1", NOTICE, "RSA SHA-1 signatures (ssh-rsa) are on: off in FIPS mode", where);
		}
		if (p.getProperty("sha1_key_exchanges", "false").equals("true")) {
			fipsHit("port.sftp.sha1_kex", NOTICE, "SHA-1 key exchanges are on: off in FIPS mode", where);
		}
		for (String k : new String[] { "min_dh_size", "max_dh_size" }) {
			// Unset or unparsable sizes read as 0 and are skipped. Each of the two keys is judged
			// on its own, so min 1024 and max 1536 give two notices.
			int bits = toInt(p.getProperty(k, ""), 0);
			if (bits > 0 && bits < 2048) {
				fipsHit("port.sftp.dh", NOTICE, k + " " + bits + ": FIPS mode uses 2048 bits at least", where);
			}
		}
		if (p.getProperty("ssh_dsa_enabled", "false").equals("true")) {
			fipsHit("port.sftp.hostkey", NOTICE, "the DSA host key switch is on: no DSA host key in FIPS mode", where);
		}
		// the enabled host keys, read from their files and judged by their strength: a weak key is a
		// blocker only when the port has no other host key FIPS mode offers
		String[][] keys = new String[][] { { "ssh_rsa_key", "ssh_rsa_enabled", "true", ConfigFolder.hostKey("ssh_host_rsa_key") }, { "ssh_ecdsa_key", "ssh_ecdsa_enabled", "false", "" }, { "ssh_ed25519_key", "ssh_ed25519_enabled", "false", "" } };
		int usable = 0;
		List<String> weak = new ArrayList<String>();
		for (String[] k : keys) {
			if (p.getProperty(k[1], k[2]).equals("true")) {
				// p.get tests whether the property exists at all. A present but empty path is
				// skipped, while an absent one falls back to the fourth column.
				String path = p.get(k[0]) != null ? p.getProperty(k[0], "") : k[3];
				if (path.equals("")) {
					continue;
				}
				if (path.toUpperCase().startsWith("FILE:")) {
					path = new VRL(path).getPath();
				}
				if (path.indexOf("://") >= 0) {
					fipsNotJudged("port.sftp.hostkey", where + ": the host key at " + new VRL(path).safe() + " is not fetched by this check.");
					// Keys that cannot be judged here, at a URL or with a missing file, count as
					// usable. They therefore never turn a weak key's notice into a blocker.
					usable++;
					continue;
				}
				File f = new File(path);
				if (!f.isFile()) {
					// a missing key file is not judged weak
					usable++;
					continue;
				}
				try {
					byte[] b = Files.readAllBytes(f.toPath());
					SshPrivateKeyFile pkf = SFTPSynergyKeys.parse(b);
					SshKeyPair pair;
					try {
						// The key is tried first with no passphrase, then with an empty one. A key
						// that needs a real passphrase fails both and ends as a note.
						pair = SFTPSynergyKeys.toKeyPair(pkf, b, null);
					} catch (Exception e) {
						// then with an empty passphrase
						pair = SFTPSynergyKeys.toKeyPair(pkf, b, "");
					}
					// weakKey returns null for an acceptable algorithm and size and a description
					// otherwise; only acceptable keys raise usable.
					String w = FipsSsh.weakKey(pair.getPublicKey().getAlgorithm(), pair.getPublicKey().getBitLength());
					if (w == null) {
						usable++;
					} else {
						weak.add(w + " in " + path);
					}
				} catch (Throwable t) {
					notes.add(where + ": the host key " + path + " could not be read: " + t.getMessage());
				}
			}
		}
		// Levels are set only after every key has been counted. A key weakKey rejects is a notice
		// beside an acceptable ECDSA key, and a blocker when it is the port's only judged key.
		for (String w : weak) {
			fipsHit("port.sftp.hostkey", usable == 0 ? BLOCKER : NOTICE,
					w + (usable == 0 ? ": the port has no other host key FIPS mode offers" : ": not offered in FIPS mode, the port's other host keys are"), where);
		}
	}

	void smbPort(Properties p, String where) {
		// Kerberos counts as set up only when it is switched on, names a credential, that
		// credential exists in kerberos_credentials, and its keytab file exists. Each failure sets
		// the reason text and turns kerberos off for the tests below.
		boolean kerberos = p.getProperty("smb_kerberos_enabled", "false").equals("true");
		String why = "";
		if (kerberos) {
			String want = p.getProperty("smb_kerberos_credential", "").trim();
			Properties cred = credential(want);
			if (want.equals("")) {
				why = "smb_kerberos_credential names no credential";
			} else if (cred == null) {
				why = "no Kerberos credential named '" + want + "'";
			} else if (!new File(cred.getProperty("keytab", "").trim()).isFile()) {
				why = "the credential '" + want + "' names a keytab that is not there";
			}
			if (!why.equals("")) {
				kerberos = false;
			}
		}
		// Without working Kerberos the port is a blocker. With it, NTLM being on, which is its
		// default when unset, only gives a notice.
		if (!kerberos) {
			fipsHit("port.smb.ntlm", BLOCKER, "SMB takes Kerberos logins only in FIPS mode, and "
					+ (why.equals("") ? "Kerberos is not set up on this port" : why) + ": the port does not start", where);
		} else if (p.getProperty("smb_ntlm_enabled", "true").equals("true")) {
			fipsHit("port.smb.ntlm", NOTICE, "NTLM logins are off in FIPS mode; Kerberos logins work (whether the KDC accepts the keytab is not judged from files)", where);
		}
		// An unset highest version gives no blocker, while an unset lowest version counts as below
		// 3.0 and gives the raise notice. Signing that is not required adds a further notice.
		String min = p.getProperty("smb_min_dialect", "").trim();
		String max = p.getProperty("smb_max_dialect", "").trim();
		if (!max.equals("") && dialectBelow3(max)) {
			fipsHit("port.smb.dialect", BLOCKER, "its highest SMB version is " + max + ": FIPS mode needs SMB 3.0 or later", where);
		}
		if (min.equals("") || dialectBelow3(min)) {
			fipsHit("port.smb.dialect", NOTICE, "lowest SMB version " + (min.equals("") ? "as the default" : min) + " raised to 3.0", where);
		}
		if (!p.getProperty("smb_signing_required", "false").equals("true")) {
			fipsHit("port.smb.dialect", NOTICE, "signing is required in FIPS mode", where);
		}
	}

	static boolean dialectBelow3(String d) {
		// "SMB_2_1" becomes "2.1" and is below 3; "SMB_3_0" becomes "3.0" and "3.1.1" stays as is,
		// and neither is below. Any value starting with another digit or a letter counts as not
		// below.
		d = d.trim().replace("SMB_", "").replace('_', '.');
		return d.startsWith("1") || d.startsWith("2");
	}

	Properties credential(String name) {
		// The name matches case-insensitively and the first matching Properties entry is returned.
		// Any other shape of the setting gives null.
		Object o = prefs.get("kerberos_credentials");
		if (o instanceof Vector) {
			for (Object x : (Vector<Object>) o) {
				if (x instanceof Properties && ((Properties) x).getProperty("name", "").equalsIgnoreCase(name)) {
					return (Properties) x;
				}
			}
		}
		return null;
	}

	// --------- password settings ---------

	void passwordSettings() {
		fipsLooked("password.type", "password.argon", "password.reversible");
		String setting = prefs.getProperty("password_encryption", "");
		// the method FIPS mode stores new passwords with, for this setting
		try {
			// FipsPasswords.method runs through judge. A method name differing in more than case
			// from a non-empty setting gives one notice; a throw becomes a note instead.
			String forced = judge(() -> FipsPasswords.method(setting));
			if (!forced.equalsIgnoreCase(setting) && !setting.equals("")) {
				fipsHit("password.type", NOTICE,
						"password_encryption " + setting + ": new passwords are stored as " + forced + " in FIPS mode (the setting is not changed)",
						"prefs.XML");
			}
		} catch (Throwable t) {
			notes.add("password_encryption could not be judged: " + t);
		}
		// Argon is detected by prefix, so any Argon variant counts. Only the exact value DES, in
		// any case, gives the reversible notice.
		if (setting.toUpperCase().startsWith("ARGON")) {
			fipsHit("password.argon", NOTICE, "Argon2 is the password setting: not used in FIPS mode", "prefs.XML");
		}
		if (setting.equalsIgnoreCase("DES")) {
			fipsHit("password.reversible", NOTICE, "reversible passwords are sealed under the server's key in FIPS mode", "prefs.XML");
		}
	}

	// --------- users, keys, VFS, passkeys ---------

	void users() {
		fipsLooked("password.form.weak", "password.form.digest", "password.import", "user.sshkey",
				"user.totp", "user.webauthn", "password.history", "vfs.smb1", "vfs.smb", "vfs.plain",
				"vfs.sftp.custom", "vfs.sftp.key.ppk3");
		// The users folder comes from the crushmft.users property, else users/ under prefs_dir. It
		// holds one level of group folders, each with one folder per user holding user.XML. When
		// it is not a folder, listFiles gives null and the method returns with its rows only
		// marked looked.
		File users = new File(System.getProperty("crushmft.users", prefs_dir + "users/"));
		File[] groups = users.listFiles();
		if (groups == null) {
			return;
		}
		// Sorting group and user folders by path keeps the user lists in findings in the same
		// order between runs.
		Arrays.sort(groups);
		Map<String, List<String>> by_row = new LinkedHashMap<String, List<String>>();
		int totp = 0;
		int webauthn = 0;
		int history = 0;
		for (File g : groups) {
			if (!g.isDirectory() || g.getName().startsWith(".")) {
				continue;
			}
			File[] list = g.listFiles();
			if (list == null) {
				continue;
			}
			Arrays.sort(list);
			for (File u : list) {
				File x = new File(u, "user.XML");
				if (!u.isDirectory() || !x.isFile()) {
					continue;
				}
				String who = "user " + g.getName() + "/" + u.getName();
				Properties user = null;
				try {
					Object o = Common.readXMLObject(x.getPath());
					if (o instanceof Properties) {
						user = (Properties) o;
					}
				} catch (Throwable e) {
					// not a properties XML: not a user file
				}
				if (user == null) {
					continue;
				}
				// The user named default, in any case, is not judged on its password; its keys,
				// passkeys, TOTP, history, PGP and VFS are still examined.
				if (!u.getName().equalsIgnoreCase("default")) {
					String stored = user.getProperty("password", "");
					String form = FipsPasswords.form(stored);
					try {
						// loginRefusal names the row a stored hash is refused under, or null.
						// secrets.des refusals are left to secrets(); a digest form that is not
						// refused is collected for a notice; a throw leaves the user unjudged.
						FipsRestriction r = judge(() -> FipsPasswords.loginRefusal(stored));
						if (r != null && !r.id.equals("secrets.des")) {
							add(by_row, r.id, who + " (" + FipsPasswords.formName(stored) + ")");
						} else if (form.equals("digest")) {
							add(by_row, "password.form.digest", who + " (" + FipsPasswords.formName(stored) + ")");
						}
					} catch (Throwable e) {
						// not judged
					}
				}
				sshKeys(user.getProperty("ssh_public_keys", ""), who);
				// These three counters count users, not keys: a user with two passkeys adds 1.
				if (Passkeys.has(user)) {
					webauthn++;
				}
				if (!Passkeys.totpSecret(user).trim().equals("")) {
					totp++;
				}
				if (!user.getProperty("password_history", "").trim().equals("")) {
					history++;
				}
				pgpItem(user, who);
				vfs(new File(u, "VFS"), who);
			}
		}
		// Each row gives one finding, with all its users as the where. Digest rows are notices and
		// every other row is a blocker. Users a/b and a/c under one refusing row give "2 users:
		// the login is refused ..." with "user a/b, user a/c".
		for (Map.Entry<String, List<String>> e : by_row.entrySet()) {
			String level = e.getKey().equals("password.form.digest") ? NOTICE : BLOCKER;
			String found = e.getKey().equals("password.form.digest")
					? "stored as a SHA digest: logs in, and is stored again as PBKDF2 at the login"
					: e.getKey().equals("password.import")
							? "a PBKDF2 hash with a salt under 16 bytes: the login is refused; set a new password"
							: "the login is refused in FIPS mode; set a new password";
			fipsHit(e.getKey(), level,
					e.getValue().size() + " user" + (e.getValue().size() == 1 ? "" : "s") + ": " + found,
					String.join(", ", e.getValue()));
		}
		if (totp > 0) {
			fipsHit("user.totp", NOTICE,
					totp + " user" + (totp == 1 ? "" : "s") + " with two-factor codes: they work in FIPS mode", "users");
		}
		if (webauthn > 0) {
			fipsHit("user.webauthn", NOTICE,
					webauthn + " user" + (webauthn == 1 ? "" : "s") + " with passkeys: they work in FIPS mode", "users");
		}
		if (history > 0) {
			fipsHit("password.history", NOTICE, history + " user" + (history == 1 ? "" : "s")
					+ " with a password history: kept in a SHA-256 form in FIPS mode, older entries are not compared", "users");
		}
		// importing users is an action, not a file: judged when it is done
		fipsLooked("password.import");
		fipsNotJudged("password.import", "Importing users (User Manager, Import Users) is an action, not a file: the sources whose hashes FIPS mode can not check are refused when it is done.");
	}

	static void add(Map<String, List<String>> m, String k, String v) {
		// Creates the list for a new key on first use and appends to it, keeping insertion order.
		m.computeIfAbsent(k, x -> new ArrayList<String>()).add(v);
	}

	void sshKeys(String keys, String who) {
		if (keys == null || keys.trim().equals("")) {
			return;
		}
		int n = 0;
		List<String> weak = new ArrayList<String>();
		for (String line : keys.split("[\r\n]+")) {
			line = line.trim();
			if (line.equals("") || line.startsWith("#")) {
				continue;
			}
			n++;
			// a path to the key file (whole line, no spaces, with a slash): read and judged there
			if (line.indexOf(' ') < 0 && (line.indexOf('/') >= 0 || line.indexOf('\\') >= 0)) {
				File f = new File(line.toUpperCase().startsWith("FILE:") ? new VRL(line).getPath() : line);
				try {
					if (f.isFile() && FipsPasswords.weakSshKeys(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))) {
						weak.add("line " + n + " (" + f.getPath() + ")");
					}
				} catch (Throwable e) {
					// unreadable here
				}
			} else if (FipsPasswords.weakSshKeys(line)) {
				weak.add("line " + n + " (" + line.split("\\s+")[0] + ")");
			}
		}
		if (!weak.isEmpty()) {
			// One blocker per user lists every weak line.
			fipsHit("user.sshkey", BLOCKER,
					"a public key FIPS mode does not take (DSA, or RSA under 2048 bits): " + String.join(", ", weak)
							+ "; that key's logins are refused",
					who);
		}
	}

	void vfs(File dir, String who) {
		// Walks the user's VFS folder recursively and skips dot names. Every file that
		// readXMLObject can read is judged as items, and any other file is ignored. Sorting keeps
		// the report order stable.
		File[] list = dir.listFiles();
		if (list == null) {
			return;
		}
		Arrays.sort(list);
		for (File f : list) {
			if (f.getName().startsWith(".")) {
				continue;
			}
			if (f.isDirectory()) {
				vfs(f, who);
				continue;
			}
			try {
				Object o = Common.readXMLObject(f.getPath());
				if (o != null) {
					vfsItem(o, who + ", VFS item " + f.getName());
				}
			} catch (Throwable e) {
				// not a VFS item file: nothing to judge
			}
		}
	}

	/**
	 * One item or a Vector of items; an item without a url is searched for the items nested in it.
	 */
	void vfsItem(Object o, String where) {
		// Vectors are walked element by element. A Properties with a url is an item; one without
		// is searched through its Vector and Properties values, so items nested inside wrappers at
		// any depth are reached.
		if (o instanceof Vector) {
			for (Object x : (Vector<Object>) o) {
				vfsItem(x, where);
			}
			return;
		}
		if (!(o instanceof Properties)) {
			return;
		}
		Properties item = (Properties) o;
		String url = item.getProperty("url", "");
		if (url.equals("")) {
			for (Object v : item.values()) {
				if (v instanceof Vector || v instanceof Properties) {
					vfsItem(v, where);
				}
			}
			return;
		}
		VRL vrl;
		// A url that VRL cannot parse ends the judging of this item silently.
		try {
			vrl = new VRL(url);
		} catch (Throwable t) {
			return;
		}
		String scheme = vrl.getProtocol().toLowerCase(Locale.ROOT);
		String safe = vrl.safe();
		// This is the config the refusal rules see. The URL's own settings go in first, then the
		// item's String values for keys the URL does not set, so a URL setting wins over the same
		// key on the item.
		Properties config = new Properties();
		if (vrl.getConfig() != null) {
			config.putAll(vrl.getConfig());
		}
		for (Object k : item.keySet()) {
			if (item.get(k) instanceof String && !config.containsKey(k)) {
				config.put(k, item.get(k));
			}
		}
		if (scheme.startsWith("smb")) {
			// The smb1 scheme is treated as if smb1_enabled were set, so the SMB 1 rule sees it.
			if (scheme.equals("smb1")) {
				config.put("smb1_enabled", "true");
			}
			// refusedBy turns a FipsException from fipsSettingRefusals into its row id, and only a
			// row id makes a blocker. The text says SMB 1 for vfs.smb1. Otherwise it says a
			// dialect under 3.0 when smb_auth is kerberos, and an NTLM login when it is not (ntlm
			// is the default).
			String id = refusedBy(() -> {
				SMB1Client.fipsSettingRefusals(config, safe);
				return null;
			});
			if (id != null && !id.equals("")) {
				fipsHit(id, BLOCKER,
						(id.equals("vfs.smb1") ? "SMB 1"
								: ((config.getProperty("smb_auth", "ntlm").trim().equalsIgnoreCase("kerberos")) ? "a highest SMB version under 3.0" : "an NTLM login"))
								+ ": the item is refused in FIPS mode",
						where + " (" + safe + ")");
			}
		}
		// The lower-cased scheme is compared exactly, and case-sensitively, with each value of
		// vfs.plain.
		for (String t : list(rows.get("vfs.plain").values)) {
			if (scheme.equals(t)) {
				fipsHit("vfs.plain", NOTICE, "no encryption on this connection", where + " (" + safe + ")");
			}
		}
		if (scheme.equals("webdav") || scheme.equals("webdavs")) {
			fipsNotJudged("http.auth", "WebDAV items: whether the remote server asks only for Digest or NTLM is seen when it answers (" + where + ").");
		}
		if (scheme.equals("sftp")) {
			List<String> dropped = new ArrayList<String>();
			// The vfs.sftp.custom row's key field lists the option names to check. Each set value
			// is split into algorithm names and compared with what FIPS mode offers for key
			// exchange, public keys, ciphers and MACs; names outside that set are reported. The
			// text "null" counts as unset.
			for (String k : list(rows.get("vfs.sftp.custom").key)) {
				String v = config.getProperty(k, "").trim();
				if (v.equals("") || v.equals("null") || k.equals("custom_setDHGroupExchangeKeySize")) {
					continue; // the DH size is judged as a bit count below
				}
				List<String> allowed = new ArrayList<String>();
				allowed.addAll(FipsSsh.kex());
				allowed.addAll(FipsSsh.publicKeys());
				allowed.addAll(FipsSsh.ciphers(false));
				allowed.addAll(FipsSsh.macs());
				List<String> d = FipsSsh.dropped(FipsSsh.names(v), allowed);
				if (!d.isEmpty()) {
					dropped.add(k + ": " + String.join(", ", d));
				}
			}
			// The DH option is judged as a number: 1024 is listed as dropped, while 0 or an
			// unparsable value is ignored.
			int dh = toInt(config.getProperty("custom_setDHGroupExchangeKeySize", ""), 0);
			if (dh > 0 && dh < 2048) {
				dropped.add("custom_setDHGroupExchangeKeySize: " + dh);
			}
			if (!dropped.isEmpty()) {
				fipsHit("vfs.sftp.custom", NOTICE,
						"options naming what FIPS mode does not offer, left out: " + String.join("; ", dropped),
						where + " (" + safe + ")");
			}
			// the item's own SFTP client key
			String key = config.getProperty("ssh_private_key", "").trim();
			// The literal text "null" counts as no key.
			if (!key.equals("") && !key.equals("null")) {
				sftpClientKey(key, config, where + " (" + safe + ")");
			}
		}
		// Every item, whatever its scheme, also has the PGP settings of its merged config checked.
		pgpItem(config, where);
	}

	/** The private key an SFTP item signs its login with, judged the way a login is judged. */
	void sftpClientKey(String path, Properties config, String where) {
		if (path.toUpperCase().startsWith("FILE:")) {
			path = new VRL(path).getPath();
		}
		if (path.indexOf("://") >= 0 || path.indexOf('{') >= 0) {
			return; // fetched or made from variables at login time
		}
		File f = new File(path);
		// A key file that is not there gives no finding.
		if (!f.isFile()) {
			return;
		}
		try {
			byte[] b = Files.readAllBytes(f.toPath());
			// parse is first run under the FIPS rules only to learn whether it is refused; a
			// refusal with a row id is a blocker and ends the check of this key. It is then parsed
			// again outside judge to get the key itself.
			String id = refusedBy(() -> SFTPSynergyKeys.parse(b));
			if (id != null && !id.equals("")) {
				fipsHit(id, BLOCKER, "the key file " + f.getPath()
						+ " is a PuTTY version 3 file: not read in FIPS mode; export it in OpenSSH's format", where);
				return;
			}
			SshPrivateKeyFile pkf = SFTPSynergyKeys.parse(b);
			if (pkf != null && pkf.isPassphraseProtected()) {
				return; // a passphrase-protected key is not opened here
			}
			// Only keys without a passphrase reach this point, so the empty passphrase opens them.
			// Any failure falls into the catch, and nothing is reported.
			SshKeyPair pair = SFTPSynergyKeys.toKeyPair(pkf, b, "");
			String w = FipsSsh.weakKey(pair.getPublicKey().getAlgorithm(), pair.getPublicKey().getBitLength());
			if (w != null) {
				fipsHit("user.sshkey", BLOCKER, "the item's own key " + f.getPath() + " is " + w + ": refused in FIPS mode", where);
			}
		} catch (Throwable e) {
			// unreadable here: nothing to judge
		}
	}

	/** The PGP an item or setting names: key paths only (keys judged below). */
	void pgpItem(Properties p, String where) {
		// Each of the four switches must be exactly "true". Upload and download encryption check
		// the public key paths for encrypting; decryption checks the private key paths for
		// decrypting.
		if (p.getProperty("pgpEncryptUpload", "").equals("true")) {
			pgpKeyUse(p.getProperty("pgpPublicKeyUploadPath", ""), "encrypt", where + ", PGP on upload");
		}
		if (p.getProperty("pgpEncryptDownload", "").equals("true")) {
			pgpKeyUse(p.getProperty("pgpPublicKeyDownloadPath", ""), "encrypt", where + ", PGP on download");
		}
		if (p.getProperty("pgpDecryptUpload", "").equals("true")) {
			pgpKeyUse(p.getProperty("pgpPrivateKeyUploadPath", ""), "decrypt", where + ", PGP decryption on upload");
		}
		if (p.getProperty("pgpDecryptDownload", "").equals("true")) {
			pgpKeyUse(p.getProperty("pgpPrivateKeyDownloadPath", ""), "decrypt", where + ", PGP decryption on download");
		}
	}

	// --------- PGP: the settings that are file-checkable ---------

	void pgpSettings() {
		fipsLooked("pgp.cipher", "pgp.encrypt.rsa", "pgp.encrypt.other", "pgp.curve", "pgp.sign.dsa",
				"pgp.key.small", "pgp.passphrase_only", "pgp.legacy_packet", "pgp.old_method",
				"pgp.decrypt.rsa", "pgp.key.v3");
		// A server-wide cipher setting whose value matches one of the row's values, in any case,
		// gives one notice per setting.
		List<String> ciphers = list(rows.get("pgp.cipher").values);
		for (String k : list(rows.get("pgp.cipher").key)) {
			String v = prefs.getProperty(k, "").trim();
			for (String c : ciphers) {
				if (c.equalsIgnoreCase(v)) {
					fipsHit("pgp.cipher", NOTICE,
							k + " " + v + ": FIPS mode encrypts with AES (the first AES the partner's key lists, else AES-256)", "prefs.XML");
				}
			}
		}
		// Only an explicit "false" counts; unset means on.
		if (prefs.getProperty("pgp_integrity_protect", "true").equals("false")) {
			fipsHit("pgp.legacy_packet", NOTICE,
					"pgp_integrity_protect is off: FIPS mode writes the integrity packet all the same, and refuses messages without it", "prefs.XML");
		}
		// Any non-blank value of fileEncryptionKey is a blocker.
		if (!prefs.getProperty("fileEncryptionKey", "").trim().equals("")) {
			fipsHit("pgp.old_method", BLOCKER,
					"the old file encryption method is set (fileEncryptionKey): FIPS mode writes nothing with it (files it wrote are still read)", "prefs.XML");
		}
		// The Files preferences are read like a VFS item, so their PGP switches and key paths are
		// checked too.
		pgpItem(prefs, "Preferences, Encryption, Files");
		String server_key = prefs.getProperty("filePublicEncryptionKey", "").trim();
		if (!server_key.equals("")) {
			pgpKeyUse(server_key, "encrypt", "Preferences, Encryption, Files (filePublicEncryptionKey)");
		}
		// Every key of the store is judged for encryption. A version 3 key gets its own notice.
		// Every other refused key is collected into one notice under pgp.encrypt.rsa, with the row
		// it is refused under in brackets.
		KeyStore store = pgpStore();
		if (store != null) {
			List<String> marked = new ArrayList<String>();
			for (KeyPairInformation k : store.listKeys()) {
				String id = encryptRefusal(k);
				if ("pgp.key.v3".equals(id)) {
					fipsHit("pgp.key.v3", NOTICE,
							"the key " + k.getUserID() + " of the PGP key store is a version 3 (PGP 2.x) key: FIPS mode uses it for nothing (the PGP app marks it)",
							"the PGP key store");
				} else if (id != null) {
					marked.add(k.getUserID() + " (" + id + ")");
				}
			}
			if (!marked.isEmpty()) {
				fipsHit("pgp.encrypt.rsa", NOTICE,
						marked.size() + " key" + (marked.size() == 1 ? "" : "s") + " of the PGP key store FIPS mode does not encrypt to (the PGP app marks them): "
								+ String.join(", ", marked),
						"the PGP key store");
			}
		}
		// No file decides these rows. The pgp.legacy_packet reason stands beside any notice given
		// above, and status() then shows the notice.
		fipsNotJudged("pgp.hash", "The hashes a partner's key or a received message ask for are seen when they are used; FIPS mode signs with SHA-256 where MD5, RIPEMD-160 or SHA-1 is asked for.");
		fipsNotJudged("pgp.aead", "A message in an AEAD form (OCB, EAX, GCM) is seen when it arrives.");
		fipsNotJudged("pgp.legacy_packet", "A received message without the integrity packet is seen when it arrives.");
		fipsNotJudged("pgp.decrypt.rsa", "Which partner encrypts to an RSA key of ours is seen when a message arrives; such a message is " + rsa15Said() + ".");
	}

	KeyStore pgpStore() {
		if (pgp_store_read) {
			return pgp_store;
		}
		pgp_store_read = true;
		// An empty URL, a remote URL or a missing file gives null, and only a remote URL adds a
		// note. The store password is decoded like any stored password.
		String url = prefs.getProperty("pgp_keystore_url", "").trim();
		if (url.equals("")) {
			return null;
		}
		try {
			String path = url.toUpperCase().startsWith("FILE:") ? new VRL(url).getPath() : url;
			if (path.indexOf("://") >= 0 || !new File(path).isFile()) {
				if (path.indexOf("://") >= 0) {
					notes.add("The PGP key store at " + new VRL(url).safe() + " is not fetched by this check.");
				}
				return null;
			}
			pgp_store = new KeyStore(path, decode(prefs.getProperty("pgp_keystore_pass", "")));
		} catch (Throwable t) {
			notes.add("The PGP key store could not be read: " + t.getMessage());
		}
		return pgp_store;
	}

	/** The row encrypting to this key is refused under, or null. */
	static String encryptRefusal(final KeyPairInformation k) {
		try {
			// A throw while judging also gives null, so such a key gives no finding.
			return judge(() -> k.getFipsEncryptRefusal());
		} catch (Throwable t) {
			return null;
		}
	}

	/** A key file, or the key a PGP:// path names (KEYSTORE, AUTO or nothing is the whole store). */
	List<KeyPairInformation> pgpKeys(String location, boolean private_key, String where) {
		// Returns null when the key cannot be judged here (a path built from variables, a remote
		// key, a missing file, no store, a read failure). It returns a list, possibly empty, when
		// the key was looked up. Callers stop on null.
		List<KeyPairInformation> l = new ArrayList<KeyPairInformation>();
		if (location.indexOf('{') >= 0) {
			fipsNotJudged("pgp.encrypt.rsa", where + ": the key path " + location + " is made from variables when it runs.");
			return null;
		}
		try {
			if (location.toUpperCase().startsWith("PGP://")) {
				String name = VRL.vrlDecode(location.substring("PGP://".length()).trim());
				if (name.endsWith("/")) {
					name = name.substring(0, name.length() - 1);
				}
				KeyStore store = pgpStore();
				if (store == null) {
					return null;
				}
				if (name.equalsIgnoreCase("KEYSTORE") || name.equalsIgnoreCase("AUTO") || name.equals("")) {
					for (KeyPairInformation k : store.listKeys()) {
						l.add(k);
					}
				} else {
					KeyPairInformation found = CrushKeyStore.find(store, name);
					if (found != null) {
						l.add(found);
					}
				}
				return l;
			}
			String path = location.toUpperCase().startsWith("FILE:") ? new VRL(location).getPath() : location;
			if (path.indexOf("://") >= 0) {
				fipsNotJudged("pgp.encrypt.rsa", where + ": the key at " + new VRL(location).safe() + " is not fetched by this check.");
				return null;
			}
			File f = new File(path);
			if (!f.isFile()) {
				return null;
			}
			KeyStore ks = new KeyStore();
			byte[] b = Files.readAllBytes(f.toPath());
			// A file is first read as a key ring. If that throws, it is read as a single private
			// or public key, as private_key asks.
			try {
				l.addAll(Arrays.asList(ks.importKeyRing(new ByteArrayInputStream(b))));
			} catch (Throwable t) {
				if (private_key) {
					l.addAll(Arrays.asList(ks.importPrivateKey(new ByteArrayInputStream(b))));
				} else {
					l.addAll(Arrays.asList(ks.importPublicKey(new ByteArrayInputStream(b))));
				}
			}
			return l;
		} catch (Throwable t) {
			notes.add(where + ": the PGP key " + location + " could not be read: " + t.getMessage());
			return null;
		}
	}

	void pgpKeyUse(String location, String use, String where) {
		location = location == null ? "" : location.trim();
		if (location.equals("")) {
			return;
		}
		// A password: location means PGP with a passphrase alone, a blocker with no key to load.
		if (location.toLowerCase(Locale.ROOT).startsWith("password:")) {
			fipsHit("pgp.passphrase_only", BLOCKER, "PGP with a passphrase alone (a password:... key): refused in FIPS mode", where);
			return;
		}
		// Only encrypting loads the file as a public key; signing and decrypting load private
		// keys.
		List<KeyPairInformation> keys = pgpKeys(location, !use.equals("encrypt"), where);
		if (keys == null) {
			return;
		}
		// Each key found is judged by its use. Encrypt and sign report the row the rule refuses
		// with. Decrypt reports version 3 keys and every RSA key; RSA is a notice when the receive
		// preference is on and a blocker when it is off.
		for (KeyPairInformation k : keys) {
			String key = k.getUserID() + " (" + k.getAlgorithm() + " " + k.getKeySize() + ")";
			if (use.equals("encrypt")) {
				String id = encryptRefusal(k);
				if (id != null) {
					fipsHit(id, BLOCKER, "encrypting to the key " + key + ": refused in FIPS mode", where);
				}
			} else if (use.equals("sign")) {
				String id = signRefusal(k);
				if (id != null) {
					fipsHit(id, BLOCKER, "signing with the key " + key + ": refused in FIPS mode", where);
				}
			} else {
				// decrypting: a version 3 key serves nothing, and messages to an RSA key follow the preference
				if ("pgp.key.v3".equals(encryptRefusal(k))) {
					fipsHit("pgp.key.v3", BLOCKER, "decrypting with the version 3 (PGP 2.x) key " + key + ": refused in FIPS mode", where);
					continue;
				}
				String a = String.valueOf(k.getAlgorithm()).toUpperCase(Locale.ROOT);
				if (a.startsWith("RSA")) {
					fipsHit("pgp.decrypt.rsa", rsa15_receive ? NOTICE : BLOCKER,
							"messages encrypted to the RSA key " + key + " are " + rsa15Said()
									+ "; partners should encrypt to an ECC key of ours", where);
				}
			}
		}
	}

	/**
	 * The sign refusal of a key, off its secret ring where it has one: null as soon as one of its signing
	 * keys may sign, else the first refusal.
	 */
	static String signRefusal(KeyPairInformation k) {
		// The secret ring is preferred over the public one. Without either ring there is nothing
		// to judge, and the key passes.
		KeyRing r = k.getSecretKeyRing() != null ? k.getSecretKeyRing() : k.getPublicKeyRing();
		if (r == null) {
			return null;
		}
		String first = null;
		// Keys that cannot sign are skipped, and a throwing rule is ignored. A ring whose first
		// signing key is refused and whose second is accepted returns null. With only the refused
		// key it returns that refusal, and with no signing key at all it returns null.
		for (PgpKey key : r.keys()) {
			if (!key.canSign()) {
				continue;
			}
			try {
				String id = judge(() -> PgpFips.signRefusal(key));
				if (id != null) {
					if (first == null) {
						first = id;
					}
				} else {
					return null;
				}
			} catch (Throwable e) {
				// not judged
			}
		}
		return first;
	}

	// --------- jobs ---------

	void jobs() {
		fipsLooked("as2.v1", "as2.sign", "as2.encrypt", "as2.mic", "as2.keytransport", "cms.encrypt",
				"cms.keytransport", "task.driver", "task.custom", "mail.auth");
		// Jobs live in jobs/ under jobs_location, or under prefs_dir when that is blank. A missing
		// separator is added, so "/data" becomes "/data/jobs/".
		String jobs = prefs.getProperty("jobs_location", "").trim();
		if (jobs.equals("")) {
			jobs = prefs_dir;
		}
		if (!jobs.endsWith("/") && !jobs.endsWith("\\")) {
			jobs += "/";
		}
		File[] dirs = new File(jobs + "jobs/").listFiles();
		if (dirs == null) {
			return;
		}
		Arrays.sort(dirs);
		for (File d : dirs) {
			File x = new File(d, "job.XML");
			// Only subfolders holding job.XML are read, in sorted order. A job.XML that cannot be
			// read becomes a note, and the other jobs are still read.
			if (!x.isFile()) {
				continue;
			}
			try {
				tasks(Common.readXMLObject(x.getPath()), "the job " + d.getName());
			} catch (Throwable t) {
				notes.add("the job " + d.getName() + ": its job.XML could not be read (" + t + ")");
			}
		}
	}

	/** Every task of one Properties tree: its own row, and any nested task lists it carries. */
	void tasks(Object o, String job) {
		if (o instanceof Vector) {
			for (Object x : (Vector<Object>) o) {
				tasks(x, job);
			}
			return;
		}
		if (!(o instanceof Properties)) {
			return;
		}
		// Any Properties with a non-empty type is taken as a task, and its name, if set, is shown
		// with the type, as in "the job J, task Upload (pgp)". Its Vector and Properties values
		// are searched too, so tasks nested in a task are reached under the same job.
		Properties p = (Properties) o;
		String type = p.getProperty("type", "").trim().toLowerCase(Locale.ROOT);
		String where = job + ", task "
				+ (p.getProperty("name", "").equals("") ? type : (p.getProperty("name", "") + " (" + type + ")"));
		if (!type.equals("")) {
			task(p, type, where);
		}
		for (Object v : p.values()) {
			if (v instanceof Vector || v instanceof Properties) {
				tasks(v, job);
			}
		}
	}

	void task(Properties p, String type, String where) {
		// The task.driver row's values are task types, matched case-insensitively.
		if (list(rows.get("task.driver").values).stream().anyMatch(t -> t.equalsIgnoreCase(type))) {
			fipsHit("task.driver", NOTICE,
					"the driver is other people's code running on the module's algorithms; a login it makes with MD5 fails", where);
		}
		if (type.equals("execute")) {
			fipsHit("task.custom", NOTICE, "code of your own runs on the module's algorithms; what asks for MD5 or DES fails", where);
		}
		if (type.equals("email") || type.equals("popimap")) {
			fipsNotJudged("mail.auth", "Which login methods a mail server offers is seen when it answers (" + where + ").");
		}
		if (type.equals("as2")) {
			// the engine and the stated settings
			if (!p.getProperty("as2_engine", "").trim().equalsIgnoreCase("v2")) {
				fipsHit("as2.v1", BLOCKER, "the task runs on the AS2 v1 engine (as2_engine "
						+ (p.getProperty("as2_engine", "").trim().equals("") ? "not set" : p.getProperty("as2_engine", "")) + "): it fails in FIPS mode", where);
			}
			// valueHit compares the task setting that each row's key names with that row's values.
			valueHit(p, "as2.sign", BLOCKER, "the task asks to sign with it: it fails with the reason (AS2 refuses a weak setting rather than changing it)", where);
			valueHit(p, "as2.encrypt", BLOCKER, "the task asks to encrypt with it: it fails with the reason", where);
			valueHit(p, "as2.mic", NOTICE, "left out of the receipt MICs asked for", where);
			// the wrap runs with RSA-OAEP and SHA-256 whatever the partner
			fipsHit("as2.keytransport", NOTICE, "the content key is wrapped with RSA-OAEP and SHA-256, whatever the partner's settings say: the partner has to take RSA-OAEP", where);
			fipsNotJudged("as2.keytransport.in", "Whether a partner wraps with RSA PKCS#1 v1.5 is seen when its message arrives (" + where + "); such a message is " + rsa15Said() + ".");
		}
		if (type.equals("cms")) {
			fipsHit("cms.keytransport", NOTICE, "the content key is wrapped with RSA-OAEP and SHA-256", where);
			fipsHit("cms.encrypt", NOTICE, "the task writes AES-256-CBC (as without FIPS mode)", where);
			// a received CMS file's wrap is seen at the decrypt
			fipsNotJudged("cms.keytransport.in", "Whether a sender wraps with RSA PKCS#1 v1.5 is seen when its file arrives (" + where + "); such a file is " + rsa15Said() + ".");
		}
		if (type.equals("pgp")) {
			// The encrypt method checks key_path for encrypting and, when sign is "true",
			// private_key_path for signing. The info method checks nothing, and any other method
			// checks key_path for decrypting. A cipher notice needs the encrypt method.
			String method = p.getProperty("encryption_method", "").trim().toLowerCase(Locale.ROOT);
			String v = p.getProperty("encryption_cypher", "").trim();
			for (String c : list(rows.get("pgp.cipher").values)) {
				if (c.equalsIgnoreCase(v) && method.equals("encrypt")) {
					fipsHit("pgp.cipher", NOTICE, "encryption_cypher " + v + ": FIPS mode encrypts with AES", where);
				}
			}
			if (method.equals("encrypt")) {
				pgpKeyUse(p.getProperty("key_path", ""), "encrypt", where);
				if (p.getProperty("sign", "false").equals("true")) {
					pgpKeyUse(p.getProperty("private_key_path", ""), "sign", where + ", signing");
				}
			} else if (!method.equals("info")) {
				// every other method decrypts
				pgpKeyUse(p.getProperty("key_path", ""), "decrypt", where);
			}
		}
	}

	/** The capability row stands; this one setting names one of its values. */
	void valueHit(Properties p, String id, String level, String found, String where) {
		// The row id must be in the catalog. The setting its key names is split on commas and
		// whitespace, and each part is compared with each bad value, so "a, b" with bad value "b"
		// reports "key b" once.
		FipsRestriction r = rows.get(id);
		String v = p.getProperty(r.key, "").trim();
		if (v.equals("")) {
			return;
		}
		for (String bad : list(r.values)) {
			for (String one : v.split("[,\\s]+")) {
				if (one.equalsIgnoreCase(bad)) {
					fipsHit(id, level, r.key + " " + one + ": " + found, where);
				}
			}
		}
	}

	// --------- plugins ---------

	static final Set<String> OURS = new HashSet<String>(Arrays.asList("Radius", "SAMLSSO", "CrushOIDC",
			"CrushSSO", "CrushDuo", "CrushLDAPGroup", "LetsEncrypt", "ContentBlocker", "HomeDirectory",
			"MagicDirectory", "PostBack", "CrushNoIP", "UniSSO", "SalesForce", "FileEncryptDecrypt",
			"QualaLor", "CrushAI"));

	void plugins() {
		// These rows are marked looked up front; the not-judged reason below then makes oidc.hs
		// show as not judged in any folder.
		fipsLooked("plugin.radius", "plugin.magicdir.md5", "plugin.saml", "ldap.digest", "saml.keytransport.in");
		// no stored setting holds an HMAC key for JWTs: the refusal is seen when a token arrives
		fipsNotJudged("oidc.hs", "No stored setting of CrushMFT 27 holds an HMAC key for JWTs: a token signed with HS256, HS384 or HS512 and a short secret is refused when it arrives.");
		Object plugins = prefs.get("plugins");
		if (!(plugins instanceof Vector)) {
			return;
		}
		// An entry of plugins is either one plugin's Properties or a Vector of its instances, and
		// both are flattened into items. An instance is skipped when it has no pluginName or when
		// enabled is "false" in any case; unset counts as enabled.
		for (Object o : (Vector<Object>) plugins) {
			List<Properties> items = new ArrayList<Properties>();
			if (o instanceof Vector) {
				for (Object i : (Vector<Object>) o) {
					if (i instanceof Properties) {
						items.add((Properties) i);
					}
				}
			} else if (o instanceof Properties) {
				items.add((Properties) o);
			}
			for (Properties p : items) {
				String name = p.getProperty("pluginName", "");
				if (name.equals("") || p.getProperty("enabled", "true").equalsIgnoreCase("false")) {
					continue;
				}
				// subItem names the instance, so each instance of one plugin is reported
				// separately.
				String where = "the plugin " + name + (p.getProperty("subItem", "").equals("") ? "" : " "
						+ p.getProperty("subItem", ""));
				if (name.equals("Radius")) {
					fipsHit("plugin.radius", BLOCKER, "no login goes through the Radius plugin in FIPS mode", where);
				}
				if (name.equals("MagicDirectory") && p.getProperty("md5_password", "false").equals("true")) {
					fipsHit("plugin.magicdir.md5", BLOCKER, "md5_password is on: the instance does nothing in FIPS mode", where);
				}
				if (name.equals("CrushLDAPGroup") || name.equals("SAMLSSO")) {
					// For both plugins, an auth_method equal, in any case, to one of ldap.digest's
					// values is a blocker.
					for (String m : list(rows.get("ldap.digest").values)) {
						if (p.getProperty("auth_method", "").trim().equalsIgnoreCase(m)) {
							fipsHit("ldap.digest", BLOCKER, "auth_method " + m + ": the LDAP bind is refused in FIPS mode", where);
						}
					}
				}
				if (name.equals("SAMLSSO")) {
					// an assertion's key wrap is seen when one arrives, unless the decryption cipher names
					// RSA PKCS#1 v1.5 itself
					fipsNotJudged("saml.keytransport.in", "Whether the identity provider wraps an assertion's key with RSA PKCS#1 v1.5 is seen when one arrives (" + where + "); such an assertion is " + rsa15Said() + ".");
					// Each setting named by the plugin.saml row's key field is compared with each
					// of its values.
					for (String k : list(rows.get("plugin.saml").key)) {
						for (String bad : list(rows.get("plugin.saml").values)) {
							if (p.getProperty(k, "").trim().equalsIgnoreCase(bad)) {
								fipsHit("plugin.saml", BLOCKER, k + " " + bad + ": a SHA-1 signature is refused in FIPS mode", where);
							}
						}
					}
					// A match on the decryption cipher follows the receive preference: a notice
					// when it is on, a blocker when it is off.
					for (String bad : list(rows.get("saml.keytransport.in").values)) {
						if (p.getProperty("saml_decryption_cipher", "").trim().equalsIgnoreCase(bad)) {
							fipsHit("saml.keytransport.in", rsa15_receive ? NOTICE : BLOCKER,
									"saml_decryption_cipher " + bad + ": assertions wrapped with RSA PKCS#1 v1.5 are " + rsa15Said(), where);
						}
					}
				}
				// Any enabled plugin whose name is not in OURS is treated as the owner's own code
				// and gets a notice.
				if (!OURS.contains(name)) {
					fipsHit("task.custom", NOTICE,
							"a plugin of your own: code that asks for MD5 or DES fails in FIPS mode", where);
				}
			}
		}
	}

	// --------- SNMP ---------

	void snmp() {
		fipsLooked("snmp.auth");
		fipsLooked("snmp.priv");
		Object o = prefs.get("snmp_receivers");
		if (!(o instanceof Vector)) {
			return;
		}
		for (Object x : (Vector<Object>) o) {
			if (!(x instanceof Properties)) {
				continue;
			}
			Properties r = (Properties) x;
			// A receiver is named by host, else by name, with ":port" added when a port is set.
			String where = "SNMP receiver " + r.getProperty("host", r.getProperty("name", ""))
					+ (r.getProperty("port", "").equals("") ? "" : (":" + r.getProperty("port", "")));
			// Protocols are compared trimmed and case-insensitively with each row's values, and
			// each match on a receiver is a blocker.
			for (String m : list(rows.get("snmp.auth").values)) {
				if (r.getProperty("auth_protocol", "").trim().equalsIgnoreCase(m)) {
					fipsHit("snmp.auth", BLOCKER, "auth_protocol " + m + ": its traps are refused in FIPS mode", where);
				}
			}
			for (String m : list(rows.get("snmp.priv").values)) {
				if (r.getProperty("priv_protocol", "").trim().equalsIgnoreCase(m)) {
					fipsHit("snmp.priv", BLOCKER, "priv_protocol " + m + ": its traps are refused in FIPS mode", where);
				}
			}
		}
	}

	// --------- Kerberos ---------

	/**
	 * Wherever this server reads krb5.conf: the preferences, the system property, the default path.
	 * Weak encryption types in it are a notice: FIPS mode reads an AES-only copy.
	 */
	void kerberos() {
		fipsLooked("kerberos.enctype");
		// The set keeps the first place each path was found and drops duplicates. /etc/krb5.conf
		// is always added last, and paths that are not files are skipped.
		Set<String> files = new LinkedHashSet<String>();
		for (String k : new String[] { "kerberos_krb5_conf", "krb5_conf", "krb5_conf_path" }) {
			if (!prefs.getProperty(k, "").trim().equals("")) {
				files.add(prefs.getProperty(k, "").trim());
			}
		}
		String sys = System.getProperty("java.security.krb5.conf", "");
		if (!sys.equals("")) {
			files.add(sys);
		}
		files.add("/etc/krb5.conf");
		for (String path : files) {
			File f = new File(path);
			if (!f.isFile()) {
				continue;
			}
			try {
				// weakness returns one entry per weak finding in the file text. A read failure is
				// skipped without a note.
				List<String> weak = FipsKerberos.weakness(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				if (!weak.isEmpty()) {
					fipsHit("kerberos.enctype", NOTICE, String.join("; ", weak)
							+ ": FIPS mode reads an AES-only copy of the file (the file is not changed)", f.getPath());
				}
			} catch (Throwable t) {
				// not readable here
			}
		}
	}

	// --------- links: clusters, DMZs, job engines ---------

	/** The rows about what a partner machine says or does: each server is its own machine. */
	void links() {
		fipsLooked("links.peer");
		fipsLooked("links.cluster");
		fipsLooked("links.secrets");
		// A cluster file gives two notices and a not-judged reason. The member count is shown only
		// when members is a non-empty Vector.
		File cluster = new File(ConfigFolder.path() + "cluster/cluster.XML");
		if (cluster.isFile()) {
			int members = 0;
			try {
				Object o = Common.readXMLObject(cluster.getPath());
				if (o instanceof Properties && ((Properties) o).get("members") instanceof Vector) {
					members = ((Vector<?>) ((Properties) o).get("members")).size();
				}
			} catch (Throwable e) {
				// the member count is left out
			}
			fipsHit("links.cluster", NOTICE, "this server is in a cluster"
					+ (members > 0 ? " of " + members + " servers" : "")
					+ ": a server not in FIPS mode is shown on the cluster page, not refused", "cluster/cluster.XML");
			fipsHit("links.secrets", NOTICE, "every server of the cluster needs a copy of the same secret.key (or the same passphrase) to read the stored secrets it is sent", "cluster/cluster.XML");
			fipsNotJudged("links.peer", "The other servers of the cluster are started on their own machines: each needs the launch parameter there.");
		}
		// Every prefs_<name>.XML beside prefs.XML is taken as a DMZ, so "prefs_edge.XML" yields
		// "edge"; prefs.XML itself does not match the prefix.
		File[] dmz = new File(prefs_dir).listFiles((d, n) -> n.startsWith("prefs_") && n.endsWith(".XML"));
		if (dmz != null) {
			for (File f : dmz) {
				fipsNotJudged("links.peer", "The DMZ " + f.getName().substring("prefs_".length(), f.getName().length() - ".XML".length())
						+ " has to be started with -Dcrushmft.fips=true on its own machine; a DMZ not in FIPS mode is refused.");
			}
		}
		String remote = prefs.getProperty("job_engine_remote_port", "").trim();
		// Unset or "0" means no job engines on other machines.
		if (!remote.equals("") && !remote.equals("0")) {
			fipsNotJudged("links.peer", "Job engines on other machines (job_engine_remote_port "
					+ remote + ") have to be started with -Dcrushmft.fips=true there; an engine not in FIPS mode is refused.");
			fipsHit("links.secrets", NOTICE, "an engine on another machine is never given the server's key: in FIPS mode a run's item space key is kept unsealed there, and jobs whose tasks hold stored secrets run on the server's own engine", "prefs.XML (job_engine_remote_port)");
		}
	}

	// --------- what is not here ---------

	void everyServer() {
		// These rows do not depend on this folder and are listed under Always in every report.
		fipsAlways("port.tls.ems", "Every TLS 1.2 client has to send the extended master secret.");
		fipsAlways("port.tls.ciphers", "Every TLS port and connection uses FIPS mode's suites (AES-GCM; disabled_ciphers works on top).");
		fipsAlways("keystore.generate", "New keys, certificates and requests are made BCFKS, RSA 3072 or EC P-256/P-384, SHA-256.");
		fipsAlways("pgp.generate", "New PGP keys are P-384 (ECDSA and ECDH), or RSA 3072 or more to sign only.");
		fipsAlways("update.pack", "Updates never replace the FIPS pack.");
		fipsAlways("cli.encode", "-P on the command line prints PBKDF2, or a value sealed under the server's key.");
		// Unset means MD5. The choice FIPS mode makes comes from Fips.checksumAlgorithm under
		// judge, and SHA-256 is assumed if that throws. A setting already equal to that choice, in
		// any case, gives no notice; an empty setting is shown as "(empty: MD5)".
		String hash = prefs.getProperty("hash_algorithm", "MD5").trim();
		String in_fips;
		try {
			in_fips = judge(() -> Fips.checksumAlgorithm(hash));
		} catch (Exception e) {
			in_fips = "SHA-256";
		}
		if (!in_fips.equalsIgnoreCase(hash)) {
			fipsHit("checksum.algorithm", NOTICE, "hash_algorithm " + (hash.equals("") ? "(empty: MD5)" : hash)
					+ ": FIPS mode uses " + in_fips + ", by the module, for every upload's and download's checksum; the setting is not changed", "prefs.XML");
		}
		if (prefs.getProperty("md5sum_native_exec", "false").equals("true")) {
			fipsHit("checksum.algorithm", NOTICE, "md5sum_native_exec is on: FIPS mode does not run the operating system's md5sum, the module computes the checksum", "prefs.XML");
		}
		// Marked looked after the tests; the order does not matter, because status() checks
		// findings first.
		fipsLooked("checksum.algorithm");
		// MD5 where someone else's format calls for it
		fipsAlways("checksum.md5", "Where someone else's format names MD5 (S3's ETags and Content-MD5, the FTP commands MD5, XMD5 and MD5S, getMD5, a PGP version 3 key's fingerprint) and for CrushMFT's own clients from before FIPS mode's SHA-256, MD5 is computed by CrushMFT's own code, said in the log once per client and day.");
		fipsNotJudged("port.as2.v1", "Any HTTP or HTTPS port takes an AS2 v1 message; a partner's is seen only when it arrives, and is then answered 403 with the reason.");
		fipsNotJudged("http.auth", "A remote server that asks only for Digest or NTLM (a WebDAV item, a task's URL) is seen when it answers.");
		if (!prefs.getProperty("smtp_server", "").trim().equals("")) {
			fipsNotJudged("mail.auth", "Which login methods the mail server " + prefs.getProperty("smtp_server", "").trim() + " offers is seen when it answers.");
		}
		Object partners = prefs.get("as2v2_partners");
		if (partners instanceof Vector && !((Vector<?>) partners).isEmpty()) {
			fipsNotJudged("as2.keytransport.in", "Whether an AS2 v2 partner wraps with RSA PKCS#1 v1.5 is seen when its message arrives; such a message is " + rsa15Said() + ".");
		}
		// Some of these rows may have received not-judged reasons above. Marking them looked makes
		// them clear when nothing else was recorded.
		fipsLooked("as2.keytransport.in", "cms.keytransport.in", "saml.keytransport.in", "user.webauthn");
	}

	// --------- shared ---------

	static List<String> list(String s) {
		// null or blank gives an empty list. Parts are trimmed and empty ones dropped, so " a, ,b
		// " gives [a, b].
		List<String> l = new ArrayList<String>();
		if (s == null) {
			return l;
		}
		for (String x : s.split(",")) {
			if (!x.trim().equals("")) {
				l.add(x.trim());
			}
		}
		return l;
	}

	static int toInt(String s, int d) {
		// Surrounding spaces are allowed, and null, empty or non-numeric text gives d. toInt("
		// 1024 ", 0) is 1024, and toInt("x", 2048) is 2048.
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return d;
		}
	}

	List<String> idsOf(String status) {
		// Goes in catalog order, so each section lists rows as the catalog does. Ids that are not
		// in rows are never listed here.
		List<String> l = new ArrayList<String>();
		for (String id : rows.keySet()) {
			if (status(id).equals(status)) {
				l.add(id);
			}
		}
		return l;
	}

	// --------- the report ---------

	String text() {
		StringBuilder sb = new StringBuilder();
		String nl = System.lineSeparator();
		// Local time, to the minute.
		sb.append("CrushMFT FIPS 140-3 readiness report (-FIPS_CHECK), ")
				.append(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date())).append(nl);
		sb.append("Folder: ").append(folder()).append(nl);
		sb.append("Read without the launch parameter; nothing was changed. The catalog has ").append(rows.size())
				.append(" rows: CrushMFT27/FIPS-Mode-Changes on the wiki explains each.").append(nl).append(nl);
		sb.append("Start").append(nl);
		for (Finding f : start) {
			// Start findings print OK for CLEAR, padded to 8, and the id without its "start."
			// prefix, so "start.java" prints as "java".
			sb.append("  ").append(pad(f.level.equals(CLEAR) ? "OK" : f.level.toUpperCase(Locale.ROOT), 8))
					.append(f.id.substring("start.".length())).append(": ").append(f.found)
					.append(f.where.equals("") ? "" : (" [" + f.where + "]")).append(nl);
		}
		section(sb, BLOCKER,
				"Blockers: the server would not start, or something in use would be refused. Fix these first.", nl);
		section(sb, NOTICE, "Notices: works in FIPS mode, differently.", nl);
		List<String> nj = idsOf(NOT_JUDGED);
		// Each not-judged row shows its collected reasons, or a default sentence when it is not
		// judged only because nothing touched it.
		sb.append(nl).append("Not judged from files (").append(nj.size()).append(")").append(nl);
		for (String id : nj) {
			sb.append("  [").append(id).append("] ").append(rows.get(id).title).append(": ")
					.append(not_judged.getOrDefault(id, "no file of this folder decides it.")).append(nl);
		}
		List<String> al = idsOf(ALWAYS);
		sb.append(nl).append("Always in FIPS mode (").append(al.size()).append("): ").append(String.join(", ", al)).append(nl);
		List<String> cl = idsOf(CLEAR);
		sb.append("Nothing found for (").append(cl.size()).append("): ").append(String.join(", ", cl)).append(nl);
		if (!notes.isEmpty()) {
			sb.append(nl).append("Notes").append(nl);
			for (String n : notes) {
				sb.append("  ").append(n).append(nl);
			}
		}
		// b counts places, while br counts blocker rows plus each start blocker. Two SMB ports
		// under one row and one start blocker give br 2 and b 3, printed "2 blockers (3 places)".
		// Ready or not follows b alone.
		int b = blockers();
		int br = idsOf(BLOCKER).size();
		for (Finding f : start) {
			if (f.level.equals(BLOCKER)) {
				br++;
			}
		}
		int n = idsOf(NOTICE).size();
		sb.append(nl).append("Result: ").append(br).append(br == 1 ? " blocker" : " blockers")
				.append(b == br ? "" : (" (" + b + " places)")).append(", ").append(n).append(" row")
				.append(n == 1 ? "" : "s").append(" with notices. ");
		sb.append(b > 0
				? "Not ready: fix the blockers (most are done by java -jar CrushMFT.jar -FIPS_PREPARE), then run this again."
				: "Ready: start with -Dcrushmft.fips=true.")
				.append(nl);
		return sb.toString();
	}

	/**
	 * Under each row only findings of this section's level are listed, so a BLOCKER row's NOTICE
	 * findings appear only in the JSON findings list.
	 */
	void section(StringBuilder sb, String level, String head, String nl) {
		List<String> ids = idsOf(level);
		if (ids.isEmpty()) {
			sb.append(nl).append(level.equals(BLOCKER) ? "Blockers: none." : "Notices: none.").append(nl);
			return;
		}
		sb.append(nl).append(level.equals(BLOCKER) ? "Blockers" : "Notices").append(" (").append(ids.size())
				.append(" row").append(ids.size() == 1 ? "" : "s").append("). ").append(head).append(nl);
		for (String id : ids) {
			FipsRestriction r = rows.get(id);
			sb.append("  [").append(id).append("] ").append(r.title).append(nl);
			int shown = 0;
			int all = 0;
			for (Finding f : findings) {
				if (f.id.equals(id) && f.level.equals(level)) {
					all++;
					// shown is compared before it is raised, so places 1 to 12 print and later
					// ones are only counted.
					if (shown++ >= TEXT_PLACES) {
						continue;
					}
					sb.append("      ").append(f.where.equals("") ? "" : (f.where + ": ")).append(f.found).append(nl);
				}
			}
			if (all > TEXT_PLACES) {
				sb.append("      ... and ").append(all - TEXT_PLACES).append(" more (the JSON report has them all)").append(nl);
			}
			// instead is tested with equals, so each catalog row listed here must carry a non-null
			// instead.
			if (!r.instead.equals("")) {
				sb.append("      Instead: ").append(r.instead).append(nl);
			}
		}
	}

	String folder() {
		try {
			// The canonical path resolves "./" and links; if that fails, the absolute path is
			// used.
			return new File(prefs_dir).getCanonicalPath();
		} catch (Exception e) {
			return new File(prefs_dir).getAbsolutePath();
		}
	}

	/**
	 * Pads on the right only and never cuts, so "NOTICE" becomes "NOTICE  " and longer text stays
	 * as it is.
	 */
	static String pad(String s, int n) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < n) {
			sb.append(' ');
		}
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	String json() {
		// Top-level fields hold the summary (ready, blocker places, catalog size), start and
		// findings as separate arrays, one entry per catalog row with its status, and the notes.
		// Each row entry carries the reason for rows that are not judged or always refused.
		JSONObject o = new JSONObject();
		o.put("report", "fips_check");
		o.put("folder", folder());
		o.put("created", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date()));
		o.put("ready", blockers() == 0);
		o.put("blockers", blockers());
		o.put("catalog_rows", rows.size());
		JSONArray s = new JSONArray();
		for (Finding f : start) {
			s.add(finding(f));
		}
		o.put("start", s);
		JSONArray fs = new JSONArray();
		for (Finding f : findings) {
			fs.add(finding(f));
		}
		o.put("findings", fs);
		JSONArray all = new JSONArray();
		for (FipsRestriction r : rows.values()) {
			JSONObject x = new JSONObject();
			x.put("id", r.id);
			x.put("title", r.title);
			x.put("area", r.area);
			x.put("effect", r.effect);
			String st = status(r.id);
			x.put("status", st);
			// Uses the same default sentence as text() for rows nothing touched.
			if (st.equals(NOT_JUDGED)) {
				x.put("why", not_judged.getOrDefault(r.id, "no file of this folder decides it."));
			}
			if (st.equals(ALWAYS)) {
				x.put("why", always.get(r.id));
			}
			x.put("instead", r.instead);
			all.add(x);
		}
		o.put("rows", all);
		JSONArray n = new JSONArray();
		n.addAll(notes);
		o.put("notes", n);
		return o.toJSONString() + System.lineSeparator();
	}

	@SuppressWarnings("unchecked")
	JSONObject finding(Finding f) {
		JSONObject x = new JSONObject();
		x.put("id", f.id);
		x.put("level", f.level);
		// A start id without a catalog row gets no title and no instead.
		FipsRestriction r = rows.get(f.id);
		if (r != null) {
			x.put("title", r.title);
		}
		x.put("found", f.found);
		x.put("where", f.where);
		if (r != null) {
			x.put("instead", r.instead);
		}
		return x;
	}
}
