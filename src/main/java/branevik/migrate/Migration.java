/*
 * Parses the -migrate command line into copy and cutover options, then hands off to the scan,
 * copy, check, rehearsal, TLS proof, cutover or DMZ actions, each answering with one of four exit
 * codes. The scan and copy path first finds the old copy and refuses if the out folder lies inside
 * it. It then records a proof of the old files, takes the inventory and, for a copy, runs the
 * copier, the start check and the engine steps. A second proof follows, and the JSON and HTML
 * reports are written last. The static fields last and last_refusal keep the latest report and
 * refusal message for other code in the same process.
 */
package branevik.migrate;

import com.branevik.utils.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/** -migrate: read the old copy, copy what is missing, compare the old copy
 *  after, and report. The old copy is only read.
 *  Exit: 0 nothing needs you, 1 something needs you, 2 refused, 3 failed. */
public class Migration {
	/**
	 * The four exit codes that cli, run, check and rehearse return; a higher code is not always
	 * worse, since REFUSED means nothing was attempted.
	 */
	public static final int DONE = 0;
	public static final int NEEDS_YOU = 1;
	public static final int REFUSED = 2;
	public static final int FAILED = 3;

	/** The last report of this process. */
	public static volatile Report last = null;
	/** Why the last refusal refused. */
	public static volatile String last_refusal = "";

	public static void usage() {
		System.out.println("-migrate <old BraneVik folder> [--scan|--copy|--check] [--no-system] [--move-aside] : moves a BraneVik 8, 9, 10 or");
		System.out.println("                  11 copy into this CrushMFT 27 folder; the old folder is only read. --scan says what would happen;");
		System.out.println("                  --copy copies (run again, it copies what changed); --check looks for paths that still point back.");
		System.out.println("                  Reports go into ./migration/. --no-system: leave /Library and /etc alone. --move-aside: this");
		System.out.println("                  folder's own users, jobs and settings go to backup/before_migration_<time>/ first.");
		System.out.println("                  With --copy: --convert-rbac=none|safe|all (admin flags to roles), --allow-unsigned-drivers (load the");
		System.out.println("                  copied database drivers), --copy-plugin=<name> (someone else's plugin), --legacy-stopped (the old");
		System.out.println("                  server is stopped: its statistics database is copied too and imported by v27).");
		System.out.println("                  --rehearse: start the copy beside the old server (local addresses, high ports, nothing sent out).");
		System.out.println("                  --cutover: stop the old server through the OS, copy what changed, install and start CrushMFT's");
		System.out.println("                  service, set the old service to start by hand (--keep-legacy-auto: leave it), as root or an");
		System.out.println("                  administrator; asks first unless --yes. --way-back: stop CrushMFT and start the old server again.");
		System.out.println("                  --tls-proof: while the rehearsal runs, compare what each TLS port serves on both servers.");
		System.out.println("                  A DMZ machine: --dmz-prepare, then at the switch --dmz-switch (it prints a pairing code; give it to the");
		System.out.println("                  internal server's --cutover as --dmz-code=<DMZ port name>=<code>); --dmz-switch-back the other way.");
		System.out.println("                  --once (with --copy): nothing when this folder holds a copy already; --needs-ok: exit 0 when the copy");
		System.out.println("                  finished with items that need you (a container's init step).");
		System.out.println("                  --le-without-account (with --copy): move the LetsEncrypt plugin's items although its authority");
		System.out.println("                  cannot be reached; a new account is made at the next order.");
	}

	/**
	 * The loop starts at index 1, so args[0] is never read as a switch or as the folder; any
	 * Throwable from an action is printed with its stack trace and turned into FAILED.
	 */
	public static int cli(String[] args) {
		String legacy = null;
		// A folder name alone means --scan: ask first, change nothing without --copy.
		String what = "--scan";
		boolean system = true;
		boolean move_aside = false;
		boolean once = false;
		boolean needs_ok = false;
		Copier.Options opts = new Copier.Options();
		Cutover.Options cut = new Cutover.Options();
		cut.copy = opts; // the --copy part of --cutover takes the same switches
		for (int i = 1; i < args.length; i++) {
			String a = args[i];
			if (a.equalsIgnoreCase("--no-system")) {
				system = false;
			} else if (a.equalsIgnoreCase("--move-aside")) {
				move_aside = true;
			} else if (a.equalsIgnoreCase("--allow-unsigned-drivers")) {
				opts.allow_unsigned_drivers = true;
			} else if (a.equalsIgnoreCase("--legacy-stopped")) {
				opts.legacy_stopped = true;
			} else if (a.equalsIgnoreCase("--le-without-account")) {
				opts.le_without_account = true;
			} else if (a.equalsIgnoreCase("--once")) {
				once = true;
			} else if (a.equalsIgnoreCase("--needs-ok")) {
				needs_ok = true;
			} else if (a.equalsIgnoreCase("--yes")) {
				cut.yes = true;
			} else if (a.equalsIgnoreCase("--keep-legacy-auto")) {
				cut.legacy_manual = false;
			} else if (a.toLowerCase().startsWith("--dmz-code=") && a.indexOf('=', 11) > 11) {
				cut.dmz_codes.put(a.substring(11, a.indexOf('=', 11)),
						a.substring(a.indexOf('=', 11) + 1).trim());
			} else if (a.toLowerCase().startsWith("--copy-plugin=")) {
				// Trimmed and lowercased; each repeat of the switch adds one more name.
				opts.copy_plugins.add(a.substring(a.indexOf('=') + 1).trim().toLowerCase());
			} else if (a.toLowerCase().startsWith("--convert-rbac=")) {
				// Lowercased before the check, so "SAFE" is accepted as safe; a bad value refuses
				// at once, before any later argument is read.
				opts.convert_rbac = a.substring(a.indexOf('=') + 1).trim().toLowerCase();
				if (!opts.convert_rbac.matches("none|safe|all")) {
					System.out.println("--convert-rbac is none (the report only), safe (the accounts that lose nothing in the conversion) or all.");
					return REFUSED;
				}
			} else if (a.startsWith("--")) {
				// Any other switch replaces the action, so the last one wins: "--scan --copy"
				// copies. Unknown actions are only rejected in the dispatch below.
				what = a.toLowerCase();
			} else if (legacy == null && !a.trim().equals("")) {
				// The first non-blank plain argument is the old folder; a second one refuses with
				// the usage text.
				legacy = a;
			} else {
				System.out.println("One old folder only; " + a + " is one too many.");
				usage();
				return REFUSED;
			}
		}
		// The v27 home comes from the crushmft.home property, else the working directory.
		File v27 = new File(System.getProperty("crushmft.home", "./"));
		try {
			// These actions accept a null old folder and resolve it themselves; only --scan and
			// --copy need one, which is why the null test sits after them.
			if (what.equals("--check")) {
				return check(legacy == null ? null : new File(legacy), v27, system, true);
			} else if (what.equals("--rehearse")) {
				return rehearse(legacy == null ? null : new File(legacy), v27, system);
			} else if (what.equals("--cutover")) {
				return new Cutover(legacy == null ? null : new File(legacy), v27, system, cut).run();
			} else if (what.equals("--way-back")) {
				return new Cutover(legacy == null ? null : new File(legacy), v27, system, cut).wayBack();
			} else if (what.equals("--dmz-prepare")) {
				return new DmzSwitch(legacy == null ? null : new File(legacy), v27, system, cut).prepare();
			} else if (what.equals("--dmz-switch")) {
				return new DmzSwitch(legacy == null ? null : new File(legacy), v27, system, cut).switchTo();
			} else if (what.equals("--dmz-switch-back")) {
				return new DmzSwitch(legacy == null ? null : new File(legacy), v27, system, cut).switchBack();
			} else if (what.equals("--tls-proof")) {
				System.out.println("Comparing what each TLS port serves on the legacy server and on the rehearsal…");
				JSONObject tlsResult = TlsProof.run(v27, line -> System.out.println(line));
				System.out.println(tlsResult.get("words"));
				// passed true gives DONE; a result without a "compared" key gives REFUSED;
				// anything else gives NEEDS_YOU.
				return Boolean.TRUE.equals(tlsResult.get("passed")) ? DONE : (tlsResult.get("compared") == null ? REFUSED : NEEDS_YOU);
			} else if (legacy == null) {
				usage();
				return REFUSED;
			} else if (what.equals("--scan")) {
				return run(new File(legacy), v27, system, false, false, true);
			} else if (what.equals("--copy")) {
				State st = State.load(v27);
				// A saved state means an earlier copy finished, so --once returns DONE without
				// reading the old folder at all.
				if (once && st.exists()) {
					System.out.println("This folder holds a copy of " + st.source() + " (first on "
							+ st.meta.get("first_copy") + ") already: nothing done (--once).");
					return DONE;
				}
				int code = run(new File(legacy), v27, system, true, move_aside, true, opts);
				// --needs-ok only turns NEEDS_YOU into DONE; REFUSED and FAILED pass through
				// unchanged.
				return (needs_ok && code == NEEDS_YOU) ? DONE : code;
			} else {
				System.out.println(what + " is not an option of -migrate. This build has --scan, --copy, --check, --rehearse, --tls-proof, --cutover, --way-back, --dmz-prepare, --dmz-switch and --dmz-switch-back.");
				return REFUSED;
			}
		} catch (Throwable t) {
			System.out.println("The run failed: " + t);
			t.printStackTrace();
			return FAILED;
		}
	}

	/** Read-only: --scan by another name. */
	public static int scan(File picked, File v27, boolean system, boolean print) throws Exception {
		return run(picked, v27, system, false, false, print);
	}

	/**
	 * Second resolution: two runs in the same second get the same proof folder and report file
	 * names.
	 */
	static String stamp() {
		return new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
	}

	public static int run(File picked, File v27, boolean system, boolean copy,
			boolean move_aside, boolean print) throws Exception {
		// The same run with default copy options, as used by --scan.
		return run(picked, v27, system, copy, move_aside, print, new Copier.Options());
	}

	public static int run(File picked, File v27, boolean system, boolean copy,
			boolean move_aside, boolean print, Copier.Options opts) throws Exception {
		String stamp = stamp();
		LegacyReader reader = new LegacyReader();
		// Set before LegacySource.find, so the --no-system choice already applies while the old
		// copy is located.
		reader.system = system;
		LegacySource source;
		try {
			source = LegacySource.find(picked, v27, reader);
		} catch (LegacySource.Refused e) {
			last_refusal = e.getMessage();
			if (print) {
				System.out.println(e.getMessage());
			}
			// A refusal here returns before any file is written and leaves last unchanged.
			return REFUSED;
		}
		// The out folder is only v27's own: refuse before writing a single file.
		File out = new File(LegacyReader.canon(v27), "migration");
		if (reader.legacy(out)) {
			if (print) {
				System.out.println("Refused: " + out + " is inside the old copy, which is only read. Run this from the CrushMFT 27 folder.");
			}
			return REFUSED;
		}
		if (print) {
			System.out.println((copy ? "Copying" : "Scanning") + " BraneVik "
					+ source.versionWords() + " at " + source.data + " (read only)…");
		}
		// Proof file 1, before anything is copied; file 2 after the last read.
		File proof = new File(out, "proof_" + stamp);
		LegacyReader.Proof before = reader.record(new File(proof, "before.tsv"));
		// The inventory is taken after the first proof, so the reads it makes fall between the two
		// proofs.
		Inventory inv = Inventory.scan(source);
		Report report = new Report(source, inv, v27, stamp);
		report.before = before;
		if (copy) {
			State st = State.load(v27);
			Copier c = new Copier(source, v27, st, stamp, print, opts);
			report.copy = c;
			try {
				if (move_aside && !st.exists()) { // a re-run never moves the new copy aside
					c.moveAside();
				}
				c.run();
			} catch (Copier.Refused e) {
				// A refused copy returns without the second proof or a report, and last keeps the
				// previous report.
				last_refusal = e.getMessage();
				if (print) {
					System.out.println(e.getMessage());
				}
				return REFUSED;
			}
			StartCheck chk = new StartCheck(v27, source);
			chk.run();
			report.check = chk;
			// The engine steps and the state save run only when the start check passed and the
			// copier logged no errors; otherwise this method does not save the state, and
			// report.rbac stays null.
			if (chk.passed() && c.errors.isEmpty()) {
				// The prefs as they were before the engine runs.
				Properties before_prefs = Engine.prefs(new File(LegacyReader.canon(v27), "prefs.XML"));
				// No first_start entry in the state means the engine has not yet started on this
				// copy.
				boolean first_start = st.meta.get("first_start") == null;
				if (print) {
					System.out.println("Bringing the certificates into v27's store, moving the LetsEncrypt plugin's items and asking v27 for the RBAC report"
							+ (first_start ? " (its first start on the copy, without listeners)" : "") + "…");
				}
				// The third argument is either "le_without_account" or empty, following
				// --le-without-account.
				Engine.Run er = Engine.run(v27, "first", opts.le_without_account ? "le_without_account" : "");
				report.rbac = er;
				// The stamp written below makes later re-runs skip firstStart; it is only set when
				// the engine answered ok.
				if (first_start && Boolean.TRUE.equals(er.answer.get("ok"))) {
					Engine.firstStart(LegacyReader.canon(v27), before_prefs, er);
					st.meta.put("first_start", stamp);
				}
				// The conversion itself, on the --convert-rbac level.
				if (!opts.convert_rbac.equals("none") && Boolean.TRUE.equals(er.answer.get("ok"))) {
					if (print) {
						System.out.println("Converting " + (opts.convert_rbac.equals("safe")
								? "the admin accounts that lose nothing in the conversion" : "every admin account") + " to RBAC roles…");
					}
					report.rbac_convert = Engine.run(v27, "rbac_convert", opts.convert_rbac + ":");
				}
				// Refreshes the state from what the engine started, then saves it with the reader.
				Engine.refresh(st, LegacyReader.canon(v27), er.started);
				st.save(reader);
			}
		}
		// Proof file 2, after the last read.
		report.after = reader.record(new File(proof, "after.tsv"));
		report.changes = reader.changes(before, report.after, 500);
		report.reread = reader.rereadChanged();
		report.ended = System.currentTimeMillis();
		// The report files land last, and only in the out folder.
		String kind = copy ? "copy" : "report";
		File json = new File(out, kind + "_" + stamp + ".json");
		File html = new File(out, kind + "_" + stamp + ".html");
		report.save(reader, json, html);
		report.json_file = json;
		report.html_file = html;
		// Set only after both report files are saved.
		last = report;
		if (print) {
			System.out.print(report.text(json, html));
		}
		// The checks run in order: inventory or copy errors give FAILED; then a failed start check
		// gives NEEDS_YOU; then an engine answer without ok gives FAILED; then certificate needs
		// or inventory "needs" items give NEEDS_YOU. For example, a scan with three needs items
		// and no errors returns 1.
		if (!inv.errors.isEmpty() || (report.copy != null && !report.copy.errors.isEmpty())) {
			return FAILED;
		}
		if (report.check != null && !report.check.passed()) {
			return NEEDS_YOU;
		}
		if (report.rbac != null && !Boolean.TRUE.equals(report.rbac.answer.get("ok"))) {
			return FAILED;
		}
		if (report.rbac != null && report.certNeeds() > 0) {
			return NEEDS_YOU;
		}
		return inv.count("needs") > 0 ? NEEDS_YOU : DONE;
	}

	/** --rehearse: run v27 beside the old server, on the copy. Never returns
	 *  on its own. */
	public static int rehearse(File picked, File v27, boolean system) throws Exception {
		State st = State.load(v27);
		if (!st.exists()) {
			System.out.println("Nothing was copied into this folder yet: run -migrate <old folder> --copy first.");
			return REFUSED;
		}
		// Runs the full start check with printing, so its findings show before the refusal line.
		if (check(picked, v27, system, true) != DONE) {
			System.out.println("The rehearsal does not start while a stored path points back into the old copy.");
			return REFUSED;
		}
		// Tells v27 to start as a rehearsal.
		System.setProperty("crushmft.migration.rehearsal", "true");
		// Records this process while the rehearsal runs; removed at exit.
		File pid = new File(LegacyReader.canon(v27), "migration/rehearsal.pid");
		new LegacyReader().write(pid,
				("" + ProcessHandle.current().pid()).getBytes(StandardCharsets.UTF_8));
		// The hook runs when the JVM exits, including on Ctrl-C, so the pid file exists only while
		// this process lives.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> pid.delete()));
		System.out.println("Rehearsal of CrushMFT 27 on the copy of " + st.source() + ":");
		System.out.println("  listeners on 127.0.0.1, each on a free port from "
				+ Integer.getInteger("crushmft.migration.port_base", 40000)
				+ " (see migration/rehearsal_ports.txt);");
		System.out.println("  held: DMZ links, ServerBeat, replication, the cluster, scheduled jobs, report schedules, alerts, mail, AS2 v2, ACME renewals.");
		System.out.println("  Events still run when you test a login. Stop with Ctrl-C or by creating ./crushmft_quit.");
		// The server class is loaded by name and constructed by reflection; the loop below keeps
		// this thread alive until the JVM is stopped, so the method never reaches a return.
		Class.forName("CrushFTPD").getDeclaredConstructor().newInstance();
		while (true) {
			Thread.sleep(60000);
		}
	}

	/** --check: the start check alone, on its own run. */
	public static int check(File picked, File v27, boolean system, boolean print) throws Exception {
		State st = State.load(v27);
		// A named folder wins; otherwise the source recorded by an earlier copy is used.
		File legacy = picked != null ? picked : (st.exists() ? new File(st.source()) : null);
		if (legacy == null) {
			if (print) {
				System.out.println("This folder has no migration/state.json: nothing was copied into it. Name the old folder: -migrate <old folder> --check.");
			}
			return REFUSED;
		}
		LegacyReader reader = new LegacyReader();
		reader.system = system;
		LegacySource source;
		try {
			// A refusal here does not touch last_refusal, unlike in run.
			source = LegacySource.find(legacy, v27, reader);
		} catch (LegacySource.Refused e) {
			if (print) {
				System.out.println(e.getMessage());
			}
			return REFUSED;
		}
		StartCheck chk = new StartCheck(v27, source);
		chk.run();
		if (print) {
			System.out.println("Start check: " + chk.checked + " stored path(s) read as v27 reads them.");
			if (chk.passed()) {
				System.out.println("Passed: no path points back into " + source.data + ".");
			}
			for (String back : chk.back) {
				System.out.println("  points back: " + back);
			}
			for (String missing : chk.missing) {
				System.out.println("  names a key file that is not in this folder: " + missing);
			}
		}
		// DONE when nothing points back and no key file is missing from the start check's view;
		// NEEDS_YOU otherwise, whether or not anything was printed.
		return chk.passed() ? DONE : NEEDS_YOU;
	}
}
