/*
 * Turns a failure into a Said of three strings: what happened, what to do next, and a wiki page
 * with an optional anchor. of() handles a failure thrown during an order step: cancellation is
 * checked first, then the authority's problem document by the short form of its type, then a few
 * network exception classes, and last the bare message. explain() handles one name the authority
 * could not prove, splitting the DNS ways from the port-based ones and naming the port and the
 * place it must reach. Both read only their arguments and keep no state.
 */
package branevik.tls.acme;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * What went wrong with an order, in words an administrator can act on: what happened, what to do
 * next, and the wiki page that tells more.
 */
public class AcmeWords {

	/**
	 * A plain holder whose fields are public and can be set; no field is checked for null.
	 */
	public static class Said {
		public String words;
		public String next;
		public String wiki;

		public Said(String words, String next, String wiki) {
			this.words = words;
			this.next = next;
			this.wiki = wiki;
		}
	}

	/** The words for a failure at a step: the authority's problem document, or the network's. */
	public static Said of(Throwable t, String step) {
		// The step becomes a prefix: step "finalize" makes "finalize: " in front of every message,
		// while a null or empty step adds nothing.
		String at = step == null || step.equals("") ? "" : step + ": ";
		// Checked before anything else, so a stopped run always reads as "Stopped." whatever else
		// it wraps.
		if (t instanceof AcmeRun.Cancelled)
			return new Said("Stopped.", "Start it again when you are ready.", "ACME-Lets-Encrypt");
		if (t instanceof AcmeClient.Problem) {
			AcmeClient.Problem p = (AcmeClient.Problem) t;
			// Keeps what follows the last colon, so "urn:ietf:params:acme:error:rateLimited" gives
			// "rateLimited"; a type with no colon gives lastIndexOf -1, and the whole type is
			// kept.
			String type = p.type.substring(p.type.lastIndexOf(':') + 1);
			if (type.equals("rateLimited"))
				return new Said(at + "the authority's limit is reached: " + p.all(), "Wait until the time it names, or use its test service meanwhile.", "ACME-Testing-And-Limits#the-limits");
			if (type.equals("externalAccountRequired"))
				return new Said(at + p.all(), "Type the EAB key id and HMAC key from your account with the authority (Show advanced).", "ACME-Troubleshooting#eab");
			if (type.equals("rejectedIdentifier") || type.equals("unsupportedIdentifier"))
				return new Said(at + "the authority does not issue for these names: " + p.all(), "Use public names the authority accepts.", "ACME-Troubleshooting#rejected-name");
			if (type.equals("caa"))
				return new Said(at + "a CAA record in the DNS does not allow this authority: " + p.all(), "Add the authority to the CAA record, or choose the authority it names.", "ACME-Troubleshooting#caa");
			if (type.equals("unauthorized") || type.equals("accountDoesNotExist"))
				return new Said(at + "the authority refused: " + p.all(), "Check the account and the names, then try again.", "ACME-Troubleshooting");
			// Any other problem type: the short type is added in parentheses only when the full
			// type is not empty.
			return new Said(at + "the authority answered: " + p.all() + (p.type.equals("") ? "" : " (" + type + ")"), "Try again later; if it stays, see the server log.", "ACME-Troubleshooting");
		}
		if (t instanceof UnknownHostException)
			return new Said(at + t.getMessage() + " could not be found (DNS).", "Check this server's DNS and the authority's address.", "ACME-Troubleshooting#unreachable");
		if (t instanceof ConnectException || t instanceof SocketTimeoutException)
			return new Said(at + "the authority could not be reached: " + t.getMessage(), "Check the network, the firewall and any proxy (Show advanced, Route).", "ACME-Troubleshooting#unreachable");
		if (t instanceof SSLException)
			return new Said(at + "the secure connection to the authority failed: " + t.getMessage(), "Check that the authority's certificate is trusted by this Java.", "ACME-Troubleshooting#unreachable");
		// getMessage() can be null, and toString() then still gives at least the exception's class
		// name.
		String m = t.getMessage() == null ? t.toString() : t.getMessage();
		return new Said(at + m, "See the server log for more.", "ACME-Troubleshooting");
	}

	/**
	 * Why the authority could not prove a name: its problem type and detail, the name, the way, the
	 * public port target set, and the words of where this server answers.
	 */
	public static Said explain(String type, String detail, String ident, String challenge, String target, String words) {
		// A null type becomes "" and matches no case below, so it ends in the DNS fallback or the
		// general one.
		String t = type == null ? "" : type.substring(type.lastIndexOf(':') + 1);
		// The port the authority connects to for this way: 80 for http-01, and 443 for every other
		// way, which after the dns check below means tls-alpn-01.
		String port = challenge.equals("http-01") ? "80" : "443";
		// A public target that was set wins; a null or empty one falls back to the words passed
		// in.
		String where = target == null || target.equals("") ? words : target;
		// Any way starting with "dns" is handled here, before the port cases, so a "dns" type then
		// means the TXT record was wrong rather than that the name has no address.
		if (challenge.startsWith("dns")) {
			if (t.equals("dns") || t.equals("unauthorized") || t.equals("incorrectResponse"))
				return new Said("The authority did not find the right TXT record for " + ident + ": " + detail, "Check the record _acme-challenge." + ident.replace("*.", "") + " and wait for the DNS to spread, then try again.", "ACME-DNS#troubleshooting");
			return new Said(ident + " was not proven through DNS: " + detail, "See the server log.", "ACME-DNS#troubleshooting");
		}
		if (t.equals("dns"))
			return new Said("The authority could not look up " + ident + ": " + detail, "Add an A record for " + ident + " with your public address.", "ACME-Troubleshooting#no-dns-record");
		if (t.equals("connection"))
			return new Said("The authority could not connect to " + ident + " on port " + port + ": " + detail, "Forward the internet's port " + port + " to " + where + ", and open the firewall.", "ACME-Ports-And-Forwarding");
		if (t.equals("unauthorized") || t.equals("incorrectResponse"))
			return new Said("The authority reached " + ident + " on port " + port + ", but not this server's proof: " + detail, "Port " + port + " must reach " + where + ", not another server.", "ACME-Ports-And-Forwarding");
		if (t.equals("tls"))
			return new Said("The authority's TLS check of " + ident + " failed: " + detail, "Port 443 must reach " + where + " directly (no TLS-terminating proxy).", "ACME-Ports-And-Forwarding");
		if (t.equals("caa"))
			return new Said("A CAA record in the DNS does not allow this authority for " + ident + ".", "Add the authority to the CAA record.", "ACME-Troubleshooting#caa");
		return new Said(ident + " was not proven (" + challenge + "): " + detail, "See the server log.", "ACME-Troubleshooting");
	}
}
