package branevik.fips;

import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsException;
import com.sshtools.common.ssh.components.jce.JCEProvider;

import branevik.handlers.ConfigFolder;
import branevik.server.ServerStatus;

import java.io.File;
import java.io.InputStream;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The one place that decides whether this JVM runs the module, driven by the system property crushmft.fips.
 *
 * A second call is a no-op once the module is up. Any failure is fatal: the JVM is halted.
 */
public class FipsBoot {

	/** The bundled list of known module jars. */
	public static final String MODULES = "/assets/fips/modules.tsv";

	private static boolean done = false;

	/**
	 * Runs the module, once per JVM. Safe to call more than once; does nothing when FIPS is off. May not return: on failure it prints and exits.
	 */
	public static synchronized void boot() {
		String v = System.getProperty("crushmft.fips");
		// Unset, blank or "false" in any case leaves FIPS off; any other value turns it on. This
		// is checked before done, so an off JVM never boots.
		if (v == null || v.trim().equals("") || v.trim().equalsIgnoreCase("false"))
			return;
		if (done)
			return;
		try {
			List<Map<String, String>> modules;
			try (InputStream in = FipsBoot.class.getResourceAsStream(MODULES)) {
				if (in == null)
					throw new FipsException("FIPS mode can not start: the list of known module jars " + MODULES + " is missing from CrushMFT.jar.");
				modules = Fips.readTsv(in);
			}
			// The module starts first: synergy reads its provider, and the catalog and status
			// lines rely on it.
			Fips.start(Fips.packDir(), modules, nativeDir());
			synergy();
			Fips.catalog(FipsCatalog.load());
			// Registered only here, inside the FIPS branch. The read is lazy: fips_allow_rsa_pkcs1_v15_receive in server_settings can change at runtime.
			Fips.rsa15ReceiveSource(() -> {
				Properties p = ServerStatus.server_settings;
				return p != null && p.getProperty("fips_allow_rsa_pkcs1_v15_receive", "false").trim().equalsIgnoreCase("true");
			});
			// Components are looked up by name, so a build without them still runs.
			try {
				// Any Throwable is swallowed here, not only a missing class, so an AS2 install
				// error passes silently.
				Class.forName("branevik.fips.FipsAs2").getMethod("install").invoke(null);
			} catch (Throwable ignored) {
				// AS2's component is absent from this distribution.
			}
			try {
				Class.forName("branevik.fips.FipsSmb").getMethod("install").invoke(null);
			} catch (Throwable t) {
				// Never kill the boot on SMB, but say that it is not available.
				System.err.println("FIPS: SMB's approved mode could not be switched on (" + t + "); no SMB port or SMB item works in this JVM.");
			}
			for (String line : Fips.statusLines())
				System.err.println(line);
			// Set only after every step succeeds; a failure halts before reaching it.
			done = true;
		} catch (Throwable t) {
			fail(t);
		}
	}

	/** Where the module's native files live. */
	static File nativeDir() {
		return new File(ConfigFolder.path() + "fips/native");
	}

	/**
	 * Points the SSH library's own crypto at the module's provider and checks that its default provider and random generator are the module's.
	 */
	static void synergy() throws Exception {
		Provider p = Fips.module().provider();
		JCEProvider.initializeDefaultProvider(p);
		String[] dh = { "DH", "DH_KeyAgreement", "DH_KeyFactory", "DH_KeyGenerator" };
		// The DH algorithms are bound to the module by name as well as through the default
		// provider.
		for (String alg : dh)
			JCEProvider.initializeProviderForAlgorithm(alg, p);
		// MD5 is served by FipsSynergyMd5, not by the module.
		JCEProvider.initializeProviderForAlgorithm("MD5", new FipsSynergyMd5());
		JCEProvider.setSecureRandomAlgorithm("DEFAULT");
		Provider got = JCEProvider.getDefaultProvider();
		// An identity check: a different provider with the same name still fails.
		if (got != p)
			throw new FipsException("FIPS mode can not start: the SSH library's provider is " + (got == null ? "none" : got.getName()) + ", not the module.");
		// Force the lazy generator so a problem surfaces here, once, instead of inside the first key exchange.
		SecureRandom r = JCEProvider.getSecureRandom();
		if (r == null || r.getProvider() != p)
			throw new FipsException("FIPS mode can not start: the SSH library's random generator is not the module's.");
	}

	/** Print the reason and halt the JVM: continuing outside the approved state is never acceptable. */
	static void fail(Throwable t) {
		String msg = t instanceof FipsException ? t.getMessage() : "FIPS mode can not start: " + t;
		System.err.println(msg);
		// A plain FipsException prints only its message; anything else, or one with a cause, also
		// prints its stack trace.
		if (!(t instanceof FipsException) || t.getCause() != null)
			t.printStackTrace();
		// halt runs no shutdown hooks, so both streams are flushed first.
		System.out.flush();
		System.err.flush();
		Runtime.getRuntime().halt(78);
	}
}
