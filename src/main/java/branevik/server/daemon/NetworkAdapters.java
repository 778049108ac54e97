package branevik.server.daemon;

import branevik.handlers.Common;
import branevik.handlers.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/** Reads the network adapters of this system with their IPv4 addressing, and
 * on Windows the connection names Windows gives them.
 *
 * The names are asked of PowerShell, and of netsh when PowerShell leaves an
 * addressed adapter unnamed. Each name that comes back is only kept when netsh
 * finds a connection by that name. Commands are run without a shell, their
 * output is capped and they are killed when they run over their time.
 */
public class NetworkAdapters {
	static final String POWERSHELL = "$ProgressPreference='SilentlyContinue'; Get-NetIPInterface -AddressFamily IPv4 | ForEach-Object { '' + $_.ifIndex + ' ' + $_.Dhcp + ' ' + [uri]::EscapeDataString($_.InterfaceAlias) }";
	static final int OUTPUT_MAX = 256 * 1024;

	/** The adapters.
	 * Returns a Properties with hostname, os, names_from, problem, and adapters
	 * (a Vector). */
	public static synchronized Properties list() throws Exception {
		long started = System.currentTimeMillis();
		String os = os();
		Vector adapters = read();

		Properties names = new Properties();
		Properties dhcp = new Properties();
		StringBuffer from = new StringBuffer();
		StringBuffer problem = new StringBuffer();

		if (os.equals("windows")) {
			windowsNames(adapters, names, dhcp, from, problem);
		} else {
			// Outside Windows the names Java reads are the names the system uses.
			from.append("java");
		}

		// "none" when no source confirmed a name, or when external commands are switched off.
		Properties result = build(adapters, os, names, dhcp, from.length() == 0 ? "none" : from.toString(), problem.toString());
		log("Network adapters: " + ((Vector) result.get("adapters")).size() + " listed, names from " + result.getProperty("names_from") + ", " + (System.currentTimeMillis() - started) + "ms.");
		return result;
	}

	static String os() {
		if (Common.machine_is_windows())	return "windows";
		if (Common.machine_is_linux())		return "linux";
		if (Common.machine_is_solaris())	return "solaris";
		if (Common.machine_is_x())			return "mac";
		return "unix";
	}

	/** Every adapter the OS knows of, with its non-loopback IPv4 addresses,
	 * kept as plain data in the order the OS gives them. */
	static Vector read() throws Exception {
		Vector adapters = new Vector();
		Enumeration nics = NetworkInterface.getNetworkInterfaces();
		// The enumeration can be null when there are no adapters, which gives an empty list.
		while (nics != null && nics.hasMoreElements()) {
			NetworkInterface nic = (NetworkInterface) nics.nextElement();
			try {
				Properties adapter = new Properties();
				adapter.put("name", nic.getName() == null ? "" : nic.getName());
				adapter.put("display", nic.getDisplayName() == null ? "" : nic.getDisplayName());
				// The index is the text key that joins the PowerShell and netsh output to this
				// adapter. Keys match only as exact text, so "07" would not match "7".
				adapter.put("index", "" + nic.getIndex());
				adapter.put("up", "" + flag(nic, "up"));
				adapter.put("loopback", "" + flag(nic, "loopback"));
				adapter.put("point_to_point", "" + flag(nic, "point_to_point"));
				adapter.put("virtual", "" + nic.isVirtual());

				Vector addresses = new Vector();
				List bound = nic.getInterfaceAddresses();
				for (int x = 0; bound != null && x < bound.size(); x++) {
					InterfaceAddress address = (InterfaceAddress) bound.get(x);
					InetAddress ip = address == null ? null : address.getAddress();
					// IPv6 and loopback addresses are left out. The adapter is still read with an
					// empty list.
					if (ip instanceof Inet4Address && !ip.isLoopbackAddress()) {
						Properties v = new Properties();
						v.put("ip", ip.getHostAddress());
						v.put("prefix", "" + address.getNetworkPrefixLength());
						addresses.addElement(v);
					}
				}
				adapter.put("v4", addresses);
				adapters.addElement(adapter);
			} catch (Exception ex) {
				// An adapter that cannot be read is left out of the list.
				log("Network adapters: " + nic.getName() + " could not be read (" + ex + ").");
			}
		}
		return adapters;
	}

	static boolean flag(NetworkInterface nic, String which) {
		// A flag that cannot be read counts as false. Any other which reads point-to-point.
		try {
			if (which.equals("up"))				return nic.isUp();
			if (which.equals("loopback"))		return nic.isLoopback();
			return nic.isPointToPoint();
		} catch (Exception ex) {
			return false;
		}
	}

	/** Joins the OS readback with the names, and drops loopback, virtual and
	 * unaddressed adapters. */
	static Properties build(Vector adapters, String os, Properties names, Properties dhcp, String from, String problem) {
		boolean windows = os.equals("windows");
		Vector kept = new Vector();
		for (int x = 0; x < adapters.size(); x++) {
			Properties adapter = (Properties) adapters.elementAt(x);
			if (adapter.getProperty("loopback", "").equals("true"))						continue;
			if (adapter.getProperty("virtual", "").equals("true"))						continue;

			String index = adapter.getProperty("index", "");
			Vector v4 = adapter.get("v4") instanceof Vector ? (Vector) adapter.get("v4") : new Vector();

			// An adapter without an IPv4 address is only listed when Windows named it.
			if (v4.size() == 0 && !(windows && names.containsKey(index)))				continue;

			String os_name;
			String display;
			if (windows) {
				// Only the name Windows gave it, never Java's device name.
				os_name = names.getProperty(index, "");
				display = adapter.getProperty("display", "");
			} else {
				os_name = adapter.getProperty("name", "");
				display = adapter.getProperty("display", "");
			}
			// The description is only kept when it says something the name does not.
			if (display.equalsIgnoreCase(os_name))	display = "";

			Properties out = new Properties();
			out.put("os_name", clean(os_name));
			out.put("description", clean(display));
			out.put("index", index);
			out.put("up", adapter.getProperty("up", "false"));
			out.put("point_to_point", adapter.getProperty("point_to_point", "false"));
			// "true" or "false" only for indexes PowerShell reported, otherwise "".
			out.put("dhcp", windows ? dhcp.getProperty(index, "") : "");
			Vector addresses = new Vector();
			for (int y = 0; y < v4.size(); y++) {
				Properties v = (Properties) v4.elementAt(y);
				String ip = v.getProperty("ip", "");
				// An unreadable prefix becomes -1, so networkOf returns "" and the address is
				// dropped.
				int prefix = number(v.getProperty("prefix", ""));
				String network = networkOf(ip, prefix);
				if (network.equals(""))		continue;
				Properties out_v = new Properties();
				out_v.put("ip", ip);
				out_v.put("prefix", "" + prefix);
				out_v.put("netmask", maskOf(prefix));
				out_v.put("network", network);
				addresses.addElement(out_v);
			}
			out.put("addresses", addresses);
			kept.addElement(out);
		}
		Collections.sort(kept, new Comparator() {
			@Override
			public int compare(Object a, Object b) {
				return compareAdapters((Properties) a, (Properties) b);
			}
		});

		Properties out = new Properties();
		// "" when the property is unset.
		out.put("hostname", clean(System.getProperty("crushmft.hostname", "")));
		out.put("os", os);
		out.put("names_from", from);
		out.put("problem", clean(problem));
		out.put("adapters", kept);
		return out;
	}

	/** Up first, point-to-point after the others, then the lowest index first. */
	static int compareAdapters(Properties a, Properties b) {
		boolean a_up = a.getProperty("up", "").equals("true");
		boolean b_up = b.getProperty("up", "").equals("true");
		if (a_up != b_up)	return a_up ? -1 : 1;

		boolean a_p2p = a.getProperty("point_to_point", "").equals("true");
		boolean b_p2p = b.getProperty("point_to_point", "").equals("true");
		if (a_p2p != b_p2p)	return a_p2p ? 1 : -1;

		// An unparseable index becomes -1 and sorts before the others.
		return Integer.compare(number(a.getProperty("index", "")), number(b.getProperty("index", "")));
	}

	// ---------------------------------------------------------------------------
	//   Windows
	// ---------------------------------------------------------------------------

	static void windowsNames(Vector adapters, Properties names, Properties dhcp, StringBuffer from, StringBuffer problem) {
		try {
			// Throws when external commands are off, so no command runs and no names are found.
			com.branevik.client.Common.check_exec();
		} catch (Exception ex) {
			problem.append("External commands are switched off on this server, so Windows cannot be asked for the names of its network adapters.");
			return;
		}

		// Same loopback and virtual filter as build, so only adapters build can list are named.
		Vector physical = new Vector();
		Vector with_address = new Vector();
		for (int x = 0; x < adapters.size(); x++) {
			Properties adapter = (Properties) adapters.elementAt(x);
			if (adapter.getProperty("loopback", "").equals("true"))					continue;
			if (adapter.getProperty("virtual", "").equals("true"))					continue;
			physical.addElement(adapter.getProperty("index", ""));
			if ((adapter.get("v4") instanceof Vector) && ((Vector) adapter.get("v4")).size() > 0)
				with_address.addElement(adapter.getProperty("index", ""));
		}

		byte[] ps_bytes = run(new String[] {
			"powershell.exe", "-NoProfile", "-NonInteractive", "-Command", POWERSHELL
		}, 10);
		Properties from_ps = fromPowerShell(ps_bytes, dhcp);
		// This covers every physical adapter, not only addressed ones, so an unaddressed adapter
		// can be named and then listed by build.
		int checked_ps = confirmInto(from_ps, physical, names);

		int checked_netsh = 0;
		// netsh is asked when PowerShell found nothing, or left an addressed adapter unnamed.
		if (from_ps.size() == 0 || nameless(with_address, names) > 0) {
			log("Network adapters: PowerShell named " + checked_ps + " of " + with_address.size() + " adapters with an address, asking netsh.");
			byte[] netsh_bytes = run(new String[] { "netsh", "interface", "ipv4", "show", "interfaces" }, 5);
			Properties from_netsh = fromNetshTable(netsh_bytes);
			checked_netsh = confirmInto(from_netsh, physical, names);
		}

		// A source is named only when it confirmed at least one name. If PowerShell answered but
		// nothing was confirmed, it is not listed.
		if (checked_ps > 0)		from.append("powershell");
		if (checked_netsh > 0)	from.append(from.length() > 0 ? "," : "").append("netsh");

		// An addressed adapter with no confirmed name has to be typed in.
		int missing = nameless(with_address, names);
		if (missing > 0)
			problem.append("Windows did not give the connection name of " + missing + " network adapter" + (missing == 1 ? "" : "s") + ". Type the name into the adapter field.");
	}

	/** Keeps the found names that netsh confirms, for adapters not yet named. */
	static int confirmInto(Properties found, Vector physical, Properties names) {
		int checked = 0;
		for (int x = 0; x < physical.size(); x++) {
			String index = physical.elementAt(x).toString();
			String name = found.getProperty(index, "");
			// Already-named adapters are passed over before netsh runs, so the first source to
			// confirm a name wins. PowerShell is tried before netsh.
			if (names.containsKey(index))	continue;
			if (name.equals(""))			continue;
			if (!netshFinds(name))			continue;
			names.put(index, name);
			checked++;
		}
		return checked;
	}

	/** The adapters of the list that have no confirmed name. */
	static int nameless(Vector physical, Properties names) {
		int count = 0;
		for (int x = 0; x < physical.size(); x++)
			if (!names.containsKey(physical.elementAt(x).toString()))	count++;
		return count;
	}

	/** Whether netsh knows a connection by this name.
	 * The name goes to netsh over the command line and never to a shell. */
	static boolean netshFinds(String name) {
		if (name.trim().equals(""))									return false;
		// A name with a double quote or a control character is never tried, so it cannot be
		// confirmed.
		if (name.indexOf('"') >= 0)									return false;
		if (!clean(name).equals(name))								return false;
		byte[] bytes = run(new String[] { "netsh", "interface", "ipv4", "show", "addresses", "name=" + name }, 5);
		// Non-null means netsh exited with 0 within 5 seconds. A failure or timeout counts as not
		// found, and the adapter stays unnamed.
		return bytes != null;
	}

	/** Parses the output of PowerShell's Get-NetIPInterface, and fills in the
	 * DHCP state per index.
	 * The interface alias comes back escaped, so a space in a connection name
	 * cannot break the line.
	 * Expects lines like "7 Enabled Name%20with%20spaces". Anything else is
	 * passed over. */
	static Properties fromPowerShell(byte[] bytes, Properties dhcp) {
		Properties names = new Properties();
		if (bytes == null)		return names;
		// The alias arrives escaped, so valid lines are pure ASCII. Any other byte decodes to a
		// replacement char and fails the pattern.
		String[] lines = new String(bytes, StandardCharsets.US_ASCII).split("\r?\n");
		for (int x = 0; x < lines.length; x++) {
			String line = lines[x].trim();
			// The escaped alias has no spaces, so a name is one printable token. At most 9 digits
			// keeps the index inside an int.
			if (!line.matches("\\d{1,9} (Enabled|Disabled) [\\x21-\\x7e]+"))	continue;
			String[] parts = line.split(" ", 3);
			try {
				// A literal "+" is kept; URLDecoder would otherwise turn it into a space.
				names.put(parts[0], URLDecoder.decode(parts[2].replace("+", "%2B"), "UTF-8"));
				dhcp.put(parts[0], "" + parts[1].equals("Enabled"));
			} catch (Exception ex) {
				// A token that does not decode is not a name.
			}
		}
		return names;
	}

	/** Parses "netsh interface ipv4 show interfaces".
	 * The table has fixed columns, with the connection name in the last one,
	 * starting where the last run of dashes in the header underline starts.
	 * Only all-ASCII lines whose first field is an index and whose name starts
	 * exactly at that column are used. */
	static Properties fromNetshTable(byte[] bytes) {
		Properties names = new Properties();
		if (bytes == null)		return names;
		// ISO-8859-1 maps each byte to one char, so the column positions below are byte positions.
		// Non-ASCII rows are then dropped by the printable-ASCII check.
		String[] lines = new String(bytes, StandardCharsets.ISO_8859_1).split("\r?\n");
		int name_at = -1;
		for (int x = 0; x < lines.length; x++) {
			String line = lines[x];
			if (name_at < 0) {
				// The ----- row. Its last column is the Name column.
				if (line.trim().matches("-+(\\s+-+){4}"))
					name_at = line.lastIndexOf(" -") + 1;
				// Every line up to and including the dash row is skipped, so header text is never
				// read as a row.
				continue;
			}
			// name_at is 0 when the dash row has no " -" (for example, tab-separated runs). Every
			// row is then skipped, and charAt(name_at - 1) below never sees -1.
			if (name_at < 1)				continue;
			if (line.length() <= name_at)	continue;
			if (!line.matches("[\\x20-\\x7e]*"))	continue;
			String first = line.trim().split("\\s+")[0];
			String name = line.substring(name_at).trim();
			if (!first.matches("\\d{1,9}"))	continue;
			if (name.equals(""))			continue;
			// The name has to start exactly at the Name column, after a blank.
			if (line.charAt(name_at - 1) != ' ' || line.charAt(name_at) == ' ')	continue;
			names.put(first, name);
		}
		return names;
	}

	/** Runs a command and gives back its stdout, or null when it fails, exits
	 * with an error or runs over the given seconds.
	 * Stderr is discarded, the buffer is capped, the child's stdin is closed,
	 * and the child is killed at the end. */
	static byte[] run(String[] command, int seconds) {
		Process process = null;
		try {
			ProcessBuilder builder = new ProcessBuilder(command);
			// Stderr is discarded so it cannot fill a pipe that nobody reads.
			builder.redirectError(ProcessBuilder.Redirect.DISCARD);
			process = builder.start();
			// With stdin closed, a command that waits for input sees end of input instead of
			// hanging until the timeout.
			process.getOutputStream().close();

			InputStream in = process.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads on its own thread, so a blocked pipe cannot outlast the time limit.
			Thread reader = new Thread(new Runnable() {
				public void run() {
					try {
						byte[] buf = new byte[4096];
						int len;
						while ((len = in.read(buf)) >= 0) {
							synchronized (out) {
								// The cap is checked before each write, so output can pass
								// OUTPUT_MAX by up to one buffer (at 262143 bytes, a 4096-byte
								// read gives 266239). Reading still goes on after the cap, so the
								// pipe keeps draining and the child is not held up on a full pipe.
								if (out.size() < OUTPUT_MAX)	out.write(buf, 0, len);
							}
						}
					} catch (Exception ex) {
					}
				}
			}, "NetworkAdapters reader");
			reader.setDaemon(true);
			reader.start();

			if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
				log("Network adapters: " + command[0] + " did not answer in " + seconds + "s.");
				return null;
			}
			// Gives the reader up to 2 seconds after exit to drain the pipe. If it is still
			// running, the bytes taken so far are returned.
			reader.join(2000);
			// A non-zero exit gives null even when there was output.
			if (process.exitValue() != 0)	return null;
			synchronized (out) {
				return out.toByteArray();
			}
		} catch (Exception ex) {
			log("Network adapters: " + command[0] + " could not be run (" + ex + ").");
			return null;
		} finally {
			// This runs on every path, including after a normal exit and after a timeout.
			if (process != null) {
				process.destroyForcibly();
				try {
					process.getInputStream().close();
				} catch (Exception ex) {
				}
			}
		}
	}

	// ---------------------------------------------------------------------------
	//   Addressing
	// ---------------------------------------------------------------------------

	/** The dotted mask of a prefix length. */
	static String maskOf(int prefix) {
		return dotted(maskBits(prefix));
	}

	/** The network the address is in, or "" when the address or prefix is not
	 * valid. */
	static String networkOf(String ip, int prefix) {
		long host = ipv4(ip);
		if (host < 0 || prefix < 0 || prefix > 32)		return "";
		return dotted(host & maskBits(prefix));
	}

	static long maskBits(int prefix) {
		// Out-of-range prefixes clamp to 0 or 32 here. networkOf rejects them first, so build
		// never passes one on.
		if (prefix <= 0)	return 0;
		if (prefix >= 32)	return 0xffffffffL;
		// The mask keeps only the low 32 bits of the long shift. For example, prefix 24 gives
		// 0xffffff00, which is 255.255.255.0.
		return (0xffffffffL << (32 - prefix)) & 0xffffffffL;
	}

	static long ipv4(String ip) {
		if (ip == null || !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}"))	return -1;
		String[] part = ip.split("\\.");
		long n = 0;
		for (int x = 0; x < 4; x++) {
			int o = Integer.parseInt(part[x]);
			if (o > 255)	return -1;
			n = (n << 8) | o;
		}
		return n;
	}

	static String dotted(long n) {
		return ((n >> 24) & 0xFF) + "." + ((n >> 16) & 0xFF) + "." + ((n >> 8) & 0xFF) + "." + (n & 0xFF);
	}

	static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception ex) {
			return -1;
		}
	}

	/** Drops the control characters. */
	static String clean(String s) {
		if (s == null)		return "";
		StringBuffer out = new StringBuffer();
		for (int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			if (c < 0x20 || c == 0x7F)	continue;
			out.append(c);
		}
		return out.toString();
	}

	static void log(String message) {
		try {
			Log.log("SERVER", 2, message);
		} catch (Throwable ex) {
			// Logging failures are ignored.
		}
	}
}
