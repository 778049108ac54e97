/**
 * The program's start. Reads the first option and hands it to the class that runs that mode.
 */
public class BraneVik {

	static final String[][] OPTIONS = {
			{ "-d", "run the server" },
			{ "-dmz <port>", "run as a DMZ server on <port>, paired with an internal server" },
			{ "-dmz_unpair", "forget this DMZ's pairing" },
			{ "-migrate <folder> [--scan|--copy|--check|...]", "migrate an older install" },
			{ "-FIPS_CHECK [json]", "report FIPS readiness" },
			{ "-FIPS_PREPARE", "prepare the FIPS module pack" },
			{ "-watch <folder>", "watch a server from outside, configured by <folder>/watch.XML" },
			{ "-panel_engine", "headless server for the control panel, on stdin and stdout" },
			{ "-JOB_ENGINE <home>", "run the job engine supervisor" },
			{ "-JOB_RUNNER <id> <dir>", "run one job runner" },
			{ "-?", "list the options" } };

	public static void main(String[] args) throws Exception {
		String mode = args.length > 0 ? args[0] : "";
		if (mode.equals("-?") || mode.equals("-help") || mode.equals("--help")) {
			usage();
			return;
		}
		System.out.println("Unknown or unavailable option: " + mode);
		usage();
		System.exit(1);
	}

	static void usage() {
		System.out.println("java -jar " + System.getProperty("appname", "BraneVik") + ".jar <option>");
		for (int x = 0; x < OPTIONS.length; x++) {
			System.out.println("  " + pad(OPTIONS[x][0], 48) + OPTIONS[x][1]);
		}
	}

	static String pad(String s, int len) {
		StringBuffer sb = new StringBuffer(s);
		while (sb.length() < len) sb.append(' ');
		return sb.toString();
	}
}
