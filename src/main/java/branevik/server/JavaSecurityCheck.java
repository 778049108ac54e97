package branevik.server;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

/**
 * Checks whether this JVM runs the Base64 decoder affected by the Java4Shell
 * bug (CVE-2026-114938), and builds the warning for the admin when it does.
 *
 * The affected decoder is the HotSpot Base64 intrinsic on x86-64 with
 * AVX-512 VBMI. The check reads the Java version, the JVM's options and the
 * processor features, and says "not known" rather than warn when it cannot
 * tell.
 */
public class JavaSecurityCheck {

	// The last affected build of each Java version the advisories list.
	static final int[][] LAST_AFFECTED = {
		{17, 0, 21, 0, 3},
		{21, 0, 13, 0, 3},
		{25, 0, 5, 0, 3},
		{27, 0, 1, 0, 3}
	};
	// The first Java 17 build with the affected decoder.
	static final int[] FIRST_AFFECTED_17 = {17, 0, 6};

	/**
	 * The first line that starts with "CPU:", because of the multiline flag.
	 */
	static final Pattern CPU_LINE = Pattern.compile("(?m)^CPU:.*$");
	/**
	 * The feature name must end at a comma, whitespace or the end, so "avx512_vbmi2" alone does
	 * not match.
	 */
	static final Pattern VBMI_FEATURE = Pattern.compile("[ ,]avx512_vbmi(?=,|\\s|$)");
	/**
	 * /proc/cpuinfo spells the feature without the underscore. The word boundaries keep
	 * "avx512vbmi2" from matching.
	 */
	static final Pattern VBMI_PROC_CPUINFO = Pattern.compile("(?m)^flags\\s*:.*\\bavx512vbmi\\b");

	static final String EXPOSED = "EXPOSED";
	static final String SAFE = "safe";
	static final String UNKNOWN = "not known";

	// Null until it has decided; the answer does not change while the JVM runs.
	static String[] result = null;

	/**
	 * The warning text, which is "" unless the verdict is EXPOSED.
	 */
	public static String check() {
		return(result()[2]);
	}

	/**
	 * A note when this Java is older than the recommended one, or "" when it
	 * is not.
	 */
	public static String oldJavaWarning() {
		// Only the feature release is compared. Java 21.0.5 gets the note, because 21 is below 25.
		if(Runtime.version().feature() >= RECOMMENDED_JAVA) return("");
		return("This is Java " + System.getProperty("java.version", "") + ". CrushMFT 27 runs on it, but Java " + RECOMMENDED_JAVA + " or later is recommended.");
	}

	// The Java version recommended to run on.
	static final int RECOMMENDED_JAVA = 25;

	/** One line to put in the log. */
	public static String logLine() {
		String[] r = result();
		return("Java4Shell (CVE-2026-114938) check: " + r[0] + ": " + r[1]);
	}

	/**
	 * decide runs at most once. A failure is recorded as "not known" and is not retried.
	 */
	static synchronized String[] result() {
		if(result == null) {
			try {
				result = decide();
			} catch(Throwable t) {
				result = new String[]{UNKNOWN, "the check failed (" + t + "), so there is no warning", ""};
			}
		}
		return(result);
	}

	/**
	 * The steps go from cheapest to dearest: architecture, version, the intrinsic flag, UseAVX,
	 * the vmInfo CPU line, then /proc/cpuinfo. Any step may end with "safe", and only positive
	 * evidence gives EXPOSED.
	 */
	static String[] decide() throws Exception {
		String java1 = "Java " + System.getProperty("java.version", "");
		String arch = System.getProperty("os.arch", "").toLowerCase();
		if(arch.equals("amd64") == false && arch.equals("x86_64") == false) {
			return(safe(java1 + " on " + arch + ": only x86-64 has the affected Base64 decoder"));
		}
		String[] version = versionVerdict(versionParts(), java1);
		if(version[0].equals("false")) return(safe(version[1]));
		String affected = version[1];

		String vm = System.getProperty("java.vm.name", "");
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		String base64;
		try {
			// The HotSpotDiagnostic bean exists only on HotSpot, so other JVMs end up in the
			// catch.
			base64 = vmOption(mbs, "UseBASE64Intrinsics");
		} catch(Throwable t) {
			if(vm.toLowerCase().indexOf("j9") >= 0) return(safe(java1 + " runs on " + vm + ", and the bug is in HotSpot, not in it"));
			return(unknown(affected + ", but this JVM (" + vm + ") does not say whether its Base64 fast path is on"));
		}
		if(base64.equals("true") == false) {
			return(safe(affected + ", but -XX:-UseBASE64Intrinsics turns its Base64 fast path off"));
		}

		// The affected decoder needs AVX-512 (UseAVX 3).
		try {
			// A missing or non-numeric value falls through to the processor check.
			int avx = Integer.parseInt(vmOption(mbs, "UseAVX"));
			if(avx < 3) return(safe(affected + ", but this JVM uses no AVX-512 (UseAVX=" + avx + ": an older processor or -XX:UseAVX), which the affected decoder needs"));
		} catch(Throwable t) {
			// UseAVX could not be read: go on to the processor check.
		}

		// The CPU line of vmInfo lists the processor features this JVM uses.
		String cpu = null;
		try {
			// vmInfo takes a String[] of arguments. Null passes none.
			cpu = cpuLine((String)mbs.invoke(new ObjectName("com.sun.management:type=DiagnosticCommand"), "vmInfo", new Object[]{null}, new String[]{String[].class.getName()}));
		} catch(Throwable t) {
			// No vmInfo: fall back to /proc/cpuinfo.
		}
		String exposed_why = affected + ", on x86-64 with AVX-512 VBMI and the Base64 fast path on";
		if(cpu != null) {
			// When vmInfo gives a CPU line, it alone decides, and /proc/cpuinfo is not read.
			if(hasVbmi(cpu) == false) return(safe(affected + ", but this JVM does not use AVX-512 VBMI here, which the affected decoder needs"));
			return(exposed(exposed_why, version[2]));
		}
		try {
			// This file exists only on Linux. Elsewhere the verdict is "not known".
			File f = new File("/proc/cpuinfo");
			if(f.exists()) {
				if(VBMI_PROC_CPUINFO.matcher(new String(Files.readAllBytes(f.toPath()), "UTF8")).find() == false) {
					return(safe(affected + ", but this processor has no AVX-512 VBMI, which the affected decoder needs"));
				}
				return(exposed(exposed_why, version[2]));
			}
		} catch(Throwable t) {
			// It could not be read: undetermined.
		}
		return(unknown(affected + ", but whether this processor has AVX-512 VBMI could not be read"));
	}

	/**
	 * Every verdict is {verdict, reason, warning}. Only EXPOSED carries a warning.
	 */
	static String[] safe(String why) {
		return(new String[]{SAFE, why, ""});
	}

	static String[] unknown(String why) {
		return(new String[]{UNKNOWN, why + ", so there is no warning", ""});
	}

	static String[] exposed(String why, String update_to) {
		return(new String[]{EXPOSED, why, message(System.getProperty("java.version", ""), update_to)});
	}

	static String message(String java_version, String update_to) {
		return("Insecure Java: Java " + java_version + " has the Java4Shell bug (CVE-2026-114938) and this server's processor runs the affected code, so an attacker may be able to crash or take over the server. Update Java to " + update_to + ", or add -XX:-UseBASE64Intrinsics to the Java options and restart CrushMFT.");
	}

	/**
	 * {"false", why, ""} when this Java version is not affected, and
	 * {"true", why, what to update to} when it is.
	 */
	static String[] versionVerdict(int[] v, String java1) {
		// An empty version list counts as feature 0, which is not affected.
		int feature = v.length > 0 ? v[0] : 0;
		// Example: 17.0.5 compares below {17, 0, 6}, so it is not affected.
		if(feature < 17 || (feature == 17 && compare(v, FIRST_AFFECTED_17) < 0)) {
			return(new String[]{"false", java1 + " is older than the affected Base64 decoder, which came in Java 18 and in 17.0.6", ""});
		}
		for(int x = 0; x < LAST_AFFECTED.length; x++) {
			if(LAST_AFFECTED[x][0] != feature) continue;
			String last = dotted(LAST_AFFECTED[x]);
			// Example: 17.0.21 compares below {17, 0, 21, 0, 3}, so it is affected, while 17.0.22
			// compares above and has the fix.
			if(compare(v, LAST_AFFECTED[x]) > 0) {
				return(new String[]{"false", java1 + " has the fix: it is newer than " + last + ", the last affected build of Java " + feature + " in the OpenJDK and Oracle advisories of 2026-11-17", ""});
			}
			return(new String[]{"true", java1 + " is affected (the advisories list Java " + feature + " up to " + last + ")", "a build newer than " + last});
		}
		if(feature > LAST_AFFECTED[LAST_AFFECTED.length - 1][0]) {
			return(new String[]{"false", java1 + " is newer than every Java the advisories of 2026-11-17 list", ""});
		}
		// A feature inside the range but not in the table, such as 22, is affected and has no
		// fixed build.
		return(new String[]{"true", java1 + " is affected and gets no fix (only Java 17, 21, 25 and 27 do)", "Java 17, 21, 25 or 27 with the November 2026 fix"});
	}

	static String vmOption(MBeanServer mbs, String name) throws Exception {
		CompositeData option = (CompositeData)mbs.invoke(new ObjectName("com.sun.management:type=HotSpotDiagnostic"), "getVMOption", new Object[]{name}, new String[]{String.class.getName()});
		return(String.valueOf(option.get("value")));
	}

	static String cpuLine(String vm_info) {
		if(vm_info == null) return(null);
		Matcher m = CPU_LINE.matcher(vm_info);
		// Null when vmInfo has no CPU line.
		return(m.find() ? m.group() : null);
	}

	static boolean hasVbmi(String cpu_line) {
		return(VBMI_FEATURE.matcher(cpu_line).find());
	}

	static int[] versionParts() {
		// Example: Java 21.0.5 gives [21, 0, 5].
		List<Integer> parts = Runtime.version().version();
		int[] v = new int[parts.size()];
		for(int x = 0; x < v.length; x++) v[x] = parts.get(x).intValue();
		return(v);
	}

	static String dotted(int[] v) {
		String s = "";
		// Example: {17, 0, 21, 0, 3} gives "17.0.21.0.3".
		for(int x = 0; x < v.length; x++) s += (x > 0 ? "." : "") + v[x];
		return(s);
	}

	static int compare(int[] a, int[] b) {
		// The shorter array is padded with zeros. So {17, 0, 21} against {17, 0, 21, 0, 3} gives
		// -1, and {21} equals {21, 0, 0}.
		for(int x = 0; x < Math.max(a.length, b.length); x++) {
			int i = x < a.length ? a[x] : 0;
			int j = x < b.length ? b[x] : 0;
			if(i != j) return(i < j ? -1 : 1);
		}
		return(0);
	}
}
