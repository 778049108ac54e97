/*
 * Explains why an SFTP connection failed or ended, using the handshake state a relay recorded from
 * both sides. connectFailure matches each of the eight KEXINIT lists (picks) and decides how far
 * the handshake got (stage). It then writes one sentence for that stage, with suggestions filtered
 * by what the server and this library both offer (alternative, library), and appends both sides'
 * offers. drop describes a connection that ended after keys were agreed and checks whether a key
 * re-exchange is to blame.
 */
package com.branevik.client;

import com.branevik.utils.fips.Fips;

import java.util.Properties;
import java.util.Vector;

public class SshExplain {
	/**
	 * The checks run in handshake order, so each one assumes the earlier ones passed. For example,
	 * with a header and lists present, no error, no empty pick and no server NEWKEYS, the result
	 * is "kex".
	 */
	static String stage(SFTPSynergyRelay relay, int kex_completes, String handshake_error, String[] picked) {
		if (relay.from_server.header == null)
			return "header";
		if (relay.from_server.lists == null)
			return "offer";
		if ((handshake_error != null && handshake_error.startsWith("Failed to negotiate")) || none(picked) >= 0)
			return "negotiate";
		if (relay.from_server.newkeys == false)
			return "kex";
		return "first_packet";
	}

	/**
	 * Returns the first slot with no match, or -1. A null MAC pick is ignored when SshProbe.aead
	 * accepts the cipher picked for that direction, so an AEAD cipher with no MAC still counts as
	 * agreed. A null array gives -1, so stage does not report a negotiate failure from it.
	 */
	static int none(String[] picked) {
		if (picked == null)
			return -1;
		for (int x = 0; x < picked.length; x++)
			if (picked[x] == null && (x != SshHello.MAC_CS || SshProbe.aead(picked[SshHello.CIPHER_CS]) == false) && (x != SshHello.MAC_SC || SshProbe.aead(picked[SshHello.CIPHER_SC]) == false))
				return x;
		return -1;
	}

	// the failed category in words: when both directions' lists are identical on both sides, only
	// the part of the label before the comma
	static String category(int x, String[] ours, String[] server) {
		String words = SshProbe.CATEGORY_WORDS[x];
		// x ^ 1 pairs a slot with its other direction: 3 is paired with 2, and 4 with 5. The two
		// directions are merged only when both sides use the same list for both. Slots 0 and 1
		// have a single direction.
		if (x >= 2 && server[x].equals(server[x ^ 1]) && ours[x].equals(ours[x ^ 1]))
			words = words.substring(0, words.indexOf(','));
		// The first letter is lowercased because the words follow "no " in a sentence. Labels that
		// start with MAC keep their capitals.
		return words.startsWith("MAC") ? words : words.substring(0, 1).toLowerCase() + words.substring(1);
	}

	// the algorithm each of the eight KEXINIT lists would agree on, or null where none matches
	static String[] picks(String[] ours, String[] server) {
		if (ours == null || server == null)
			return null;
		// There are eight slots, one per KEXINIT name-list, indexed by the SshHello slot
		// constants.
		String[] picked = new String[8];
		for (int x = 0; x < picked.length; x++)
			picked[x] = SshProbe.pick(SshHello.names(ours[x]), SshHello.names(server[x]));
		return picked;
	}

	// the algorithms agreed, deduplicated across the first six categories: for an AEAD cipher
	// the MAC pick is unused and must not read as a negotiated MAC
	static String agreed(String[] picked) {
		Vector<String> v = new Vector<String>();
		// Only the first six slots are used. In SSH's KEXINIT order the last two are compression.
		for (int x = 0; x < 6; x++) {
			if (picked[x] != null && (x != SshHello.MAC_CS || SshProbe.aead(picked[SshHello.CIPHER_CS]) == false) && (x != SshHello.MAC_SC || SshProbe.aead(picked[SshHello.CIPHER_SC]) == false) && v.contains(picked[x]) == false)
				v.addElement(picked[x]);
		}
		// Returns an empty string when nothing was picked.
		return String.join(", ", v);
	}

	// the first preferred algorithm, other than 'not', that both the server and this library offer
	static String alternative(String[] preferred, String server_list, String library_list, String not) {
		String server = "," + String.join(",", SshHello.names(server_list)) + ",";
		String library = "," + String.join(",", SshHello.names(library_list)) + ",";
		for (int x = 0; x < preferred.length; x++) {
			// The order of 'preferred' decides the result, not the server's order. A null 'not'
			// excludes nothing.
			if (preferred[x].equals(not) == false && server.indexOf("," + preferred[x] + ",") >= 0 && library.indexOf("," + preferred[x] + ",") >= 0)
				return preferred[x];
		}
		return null;
	}

	// the algorithms this library offers, in the same slot order as the KEXINIT lists
	static String[] library() {
		try {
			// Any failure gives null, and callers then offer no suggestion.
			return SshProbe.libraryLists();
		} catch (Exception e) {
			return null;
		}
	}

	// why a connect failed: [0] one sentence, [1] the full account with both sides' offers,
	// [2] the stage the handshake stopped at
	public static String[] connectFailure(String url, Properties config, SFTPSynergyRelay relay, int kex_completes, String handshake_error) {
		if (relay == null)
			return null;
		VRL u = new VRL(url);
		String where = "SFTP " + u.getHost() + ":" + u.getPort();
		SshHello server = relay.from_server;
		// This is the offer captured on the wire, so it reflects what was really sent rather than
		// the config.
		String[] ours = relay.from_client.lists; // what this client actually offered
		try {
			// the client's list of algorithms was not seen: build it from the item's config
			if (ours == null)
				ours = new SshProbe(url, config).ourLists(config, Fips.on());
		} catch (Exception e) {
			// The failure is logged and ours stays null, so picks returns null and the stage is
			// judged without picks.
			Common.log("SSH_CLIENT", 1, e);
		}
		String[] picked = picks(ours, server.lists);
		String stage = stage(relay, kex_completes, handshake_error, picked);
		// Empty when no version line arrived.
		String named = server.header == null ? "" : SshServers.match(server.header).toString();
		String ended = relay.closed_first == null ? "" : relay.closed_first.equals("server") ? "the server closed the connection" : "this client ended the connection";
		String line = null;
		if (stage.equals("header")) {
			if (server.problem != null)
				line = server.problem;
			else if (server.size() == 0)
				line = "the server sent nothing" + (relay.closed_first != null && relay.closed_first.equals("server") ? " and closed the connection: it refuses this address, or has too many connections at once." : ".");
			else
				line = "no SSH version line; it sent: " + SshHello.printable(server.bytes(), Math.min(server.size(), 120));
		} else if (stage.equals("offer")) {
			if (server.problem != null)
				line = server.problem;
			else
				line = "the server (" + server.header + ") " + (relay.closed_first != null && relay.closed_first.equals("server") ? "closed the connection after its version line, before its list of algorithms: it refused this client." : "sent no list of algorithms.");
		} else if (stage.equals("negotiate")) {
			int x = none(picked);
			// The handshake error mentioned negotiation, but every slot found a match.
			if (x < 0)
				line = "the server (" + server.header + ") and this item have no algorithm in common in one category.";
			else {
				String why = "";
				try {
					// If whyNone throws, why stays empty and the sentence still forms. ours is not
					// null here, because a non-negative x needs picks.
					why = new SshProbe(url, config).whyNone(x, server.lists);
				} catch (Exception e) {
					Common.log("SSH_CLIENT", 1, e);
				}
				line = "no " + category(x, ours, server.lists) + " in common with " + server.header + ". " + why.replace("Nothing in common: the", "The") + " This item offers " + String.join(", ", SshHello.names(ours[x])) + ".";
			}
		} else if (stage.equals("kex")) {
			line = "the key exchange" + (picked == null ? "" : " (" + picked[SshHello.KEX] + ", host key " + picked[SshHello.HOSTKEY] + ")") + " did not complete" + (ended.equals("") ? "" : ": " + ended) + (relay.transport_error != null ? " (" + relay.transport_error + ")" : "") + ".";
			String[] lib = picked == null ? null : library();
			// The algorithm that was just agreed is excluded from the suggestions. If picked is
			// null, lib is never loaded and no suggestion is made.
			String other = lib == null ? null : alternative(new String[]{"curve25519-sha256", "ecdh-sha2-nistp256", "diffie-hellman-group14-sha256", "diffie-hellman-group16-sha512", "diffie-hellman-group-exchange-sha256", "ecdh-sha2-nistp384", "diffie-hellman-group14-sha1"}, server.lists[SshHello.KEX], lib[SshHello.KEX], picked[SshHello.KEX]); // never suggest the one that failed
			if (other != null)
				line += " Try another key exchange the server offers: custom_allowedKexs=" + other + ".";
			// The key-size hint applies only to a group-exchange method.
			if (picked != null && picked[SshHello.KEX].startsWith("diffie-hellman-group-exchange")) {
				String size = config.getProperty("custom_setDHGroupExchangeKeySize", "").trim();
				// An explicit 2048 adds no hint. Any other size is flagged, and an empty setting
				// gets a hint to set 2048.
				if (size.equals("") == false && size.equals("2048") == false)
					line += " This item asks for a " + size + " bit group (custom_setDHGroupExchangeKeySize): the server may refuse that size; try 2048, which nearly every server takes.";
				else if (size.equals(""))
					line += " For a group exchange, custom_setDHGroupExchangeKeySize=2048 asks for a 2048 bit group, which nearly every server takes.";
			}
		} else if (stage.equals("first_packet")) {
			line = "the key exchange finished" + (picked == null ? "" : " (" + agreed(picked) + ")") + " but the first encrypted packets failed: ";
			if (relay.transport_error != null)
				line += relay.transport_error + (relay.transport_error.toLowerCase().indexOf("mac") >= 0 ? " (the server's packets failed this client's check)" : "") + ".";
			else if (relay.closed_first != null && relay.closed_first.equals("server"))
				line += "the server closed the connection (it rejected this client's packets).";
			else
				line += ended + ".";
			line += " The two sides disagree about the keys, the cipher or the MAC.";
			String[] lib = picked == null ? null : library();
			String suggestion = "";
			// each suggested value must be offered by both the server and this library
			if (lib != null && SshProbe.aead(picked[SshHello.CIPHER_CS]) == false) {
				String aead = alternative(new String[]{"aes256-gcm@openssh.com", "aes128-gcm@openssh.com", "chacha20-poly1305@openssh.com"}, server.lists[SshHello.CIPHER_CS], lib[SshHello.CIPHER_CS], null);
				if (aead != null)
					suggestion += "custom_preferredCipher=" + aead + " (a cipher with its own integrity check, no separate MAC)";
			}
			if (lib != null) {
				// When an AEAD cipher was agreed, the suggested MAC is only used to pair with a
				// CTR cipher below. This branch starts with suggestion empty, so no ", or " is
				// needed.
				String mac = alternative(new String[]{"hmac-sha2-256", "hmac-sha2-256-etm@openssh.com", "hmac-sha2-512", "hmac-sha2-512-etm@openssh.com", "hmac-sha1"}, server.lists[SshHello.MAC_CS], lib[SshHello.MAC_CS], picked[SshHello.MAC_CS]); // not the MAC that was agreed
				if (mac != null && SshProbe.aead(picked[SshHello.CIPHER_CS]) == false)
					suggestion += (suggestion.equals("") ? "" : ", or ") + "custom_allowedMacs=" + mac;
				if (SshProbe.aead(picked[SshHello.CIPHER_CS])) { // an AEAD cipher was agreed: suggest a CTR cipher with a separate MAC instead
					String ctr = alternative(new String[]{"aes256-ctr", "aes128-ctr"}, server.lists[SshHello.CIPHER_CS], lib[SshHello.CIPHER_CS], null);
					if (ctr != null)
						suggestion += "custom_preferredCipher=" + ctr + (mac != null ? " with custom_allowedMacs=" + mac : "");
				}
			}
			// Without a suggestion, the text points only to Diagnose.
			line += suggestion.equals("") ? " Diagnose can try other algorithms." : " Try " + suggestion + ", or let Diagnose try other algorithms.";
		} else
			return null;
		// Detail lines are joined with CRLF and indented under the one-sentence line.
		StringBuffer block = new StringBuffer();
		block.append(where).append(": ").append(line);
		if (server.header != null)
			block.append("\r\n  Server: ").append(SshHello.printable(server.header, 200)).append(" (").append(named).append(")");
		if (server.lists != null)
			block.append("\r\n  Server offers: key exchanges ").append(String.join(",", SshHello.names(server.lists[SshHello.KEX]))).append("; host keys ").append(server.lists[SshHello.HOSTKEY]).append("; ciphers ").append(server.lists[SshHello.CIPHER_CS]).append("; MACs ").append(server.lists[SshHello.MAC_CS]).append(server.strictKex() ? "; strict kex" : "");
		if (ours != null)
			block.append("\r\n  This item offers: key exchanges ").append(String.join(",", SshHello.names(ours[SshHello.KEX]))).append("; host keys ").append(ours[SshHello.HOSTKEY]).append("; ciphers ").append(ours[SshHello.CIPHER_CS]).append("; MACs ").append(ours[SshHello.MAC_CS]);
		// Agreed is listed only when every category found a match.
		if (picked != null && none(picked) < 0)
			block.append("\r\n  Agreed: ").append(agreed(picked));
		block.append("\r\n  Stage: ").append(stage).append("; new keys from the server ").append(server.newkeys ? "yes" : "no").append(", from this client ").append(relay.from_client.newkeys ? "yes" : "no");
		if (relay.closed_first != null)
			block.append("; ").append(ended).append(" (").append(relay.closed_how).append(")");
		if (relay.transport_error != null)
			block.append("; SSH library: ").append(relay.transport_error);
		// Index 0 is the short sentence, 1 the full block, and 2 the stage name.
		return new String[]{line, block.toString(), stage};
	}

	/**
	 * Uses integer division below 1 MB, so 1536 gives "1 KB". Above that it keeps one decimal, so
	 * 1572864 gives "1.5 MB", with the decimal separator set by the default locale.
	 */
	static String size(long bytes) {
		if (bytes < 1024)
			return bytes + " bytes";
		if (bytes < 1048576)
			return bytes / 1024 + " KB";
		return String.format("%.1f MB", (double)bytes / 1048576);
	}

	// how a connection ended after keys were agreed: [0] one sentence, [1] "1" when there was no
	// transport error and no key re-exchange is blamed, otherwise "0"
	public static String[] drop(String host, int port, SFTPSynergyRelay relay, int kex_inits, int kex_completes, long kex_last_bytes, long kex_last_at) {
		if (relay == null)
			return null;
		long total = relay.bytes_in + relay.bytes_out;
		String line = "SFTP " + host + ":" + port + ": the connection ended after " + size(relay.bytes_out) + " sent and " + size(relay.bytes_in) + " received";
		// kex_inits includes the first exchange. A value of 3 gives "2 key re-exchanges", and 1
		// adds nothing.
		if (kex_inits > 1)
			line += ", " + (kex_inits - 1) + " key re-exchange" + (kex_inits > 2 ? "s" : "");
		line += "; " + (relay.closed_first == null ? "it was closed" : relay.closed_first.equals("server") ? "the server closed it" : "this client ended it");
		if (relay.transport_error != null)
			line += " (" + relay.transport_error + ")";
		line += ".";
		boolean during = kex_inits > 1 && kex_inits > kex_completes; // a re-exchange started but did not complete
		// For example, a total of 1,000,000 bytes with 960,000 at the last re-exchange leaves
		// 40,000. That is under 65536, so the drop counts as following it.
		boolean after = kex_inits > 1 && relay.transport_error != null && total - kex_last_bytes < 65536; // under 64KB after the last re-exchange: the drop followed it immediately
		if (during)
			line += " It ended during a key re-exchange: set custom_setKeyReExchangeDisabled=true on this item to confirm.";
		else if (after)
			line += " It ended right after a key re-exchange: set custom_setKeyReExchangeDisabled=true on this item to confirm.";
		boolean rekey = during || after;
		// "1" means the drop is unexplained: there was no transport error and no re-exchange was
		// blamed.
		return new String[]{line, relay.transport_error == null && rekey == false ? "1" : "0"};
	}
}
