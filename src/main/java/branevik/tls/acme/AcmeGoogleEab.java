package branevik.tls.acme;

import com.branevik.utils.json.JSONObject;

import branevik.handlers.Log;

import java.net.URL;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Makes the key id and HMAC key a new ACME account at Google Trust Services needs, through
 * Google's Public CA API (publicca.googleapis.com), with a token from an OAuth connection profile.
 */
public class AcmeGoogleEab {

	public static final String WAY = "google_profile";
	static final String PRODUCTION_API = "https://publicca.googleapis.com/v1/";
	static final String STAGING_API = "https://preprod-publicca.googleapis.com/v1/";
	static final String SCOPE = "https://www.googleapis.com/auth/cloud-platform";
	static final String WHO = "Google's Public CA API";
	static final String WHERE = "under Show advanced, EAB key";
	static final String HELP = "ACME-Lets-Encrypt#other-authorities";

	/**
	 * A project id is 6 to 30 characters: a lowercase letter first, then lowercase letters, digits
	 * or hyphens, with no hyphen last. A project number is 1 to 20 digits.
	 */
	static final Pattern PROJECT = Pattern.compile("[a-z][a-z0-9-]{4,28}[a-z0-9]|[0-9]{1,20}");
	static final Pattern B64URL = Pattern.compile("[A-Za-z0-9_-]+=*");

	/**
	 * Whether the EAB key is to be made from an OAuth connection profile.
	 */
	public static boolean on(Properties props) {
		// Null properties mean off.
		return props != null && props.getProperty("eab_way", "").equals(WAY);
	}

	/**
	 * Whether the directory address is Google Trust Services, production or test.
	 */
	public static boolean google(String directory) {
		String h = host(directory);
		// Only pki.goog itself or a name under it counts. A host such as xpki.goog does not.
		return h.equals("pki.goog") || h.endsWith(".pki.goog");
	}

	/**
	 * The API address for a directory of Google Trust Services: preprod for the test service,
	 * production otherwise.
	 */
	static String api(String directory) {
		// Any host ending in test-api.pki.goog gets the preprod API; every other host gets
		// production.
		return host(directory).endsWith("test-api.pki.goog") ? STAGING_API : PRODUCTION_API;
	}

	static String host(String url) {
		// An address that does not parse gives an empty host, which never counts as Google.
		try {
			return new URL(url).getHost().toLowerCase();
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * A Google Cloud project id (such as my-project-1234) or project number.
	 */
	public static boolean project(String p) {
		return p != null && PROJECT.matcher(p).matches();
	}

	/**
	 * Checks that a new account can make its key: the project id is well formed and the OAuth
	 * connection profile is checked.
	 */
	static void precheck(Properties p, AcmeRun r) throws AcmeOrder.SaidException {
		String proj = p.getProperty("eab_project", "").trim();
		if (!project(proj))
			throw AcmeDns.said(WHO + ": \"" + proj + "\" is not a Google Cloud project id or number.", "Type the project's id (such as my-project-123456) or number " + WHERE + ".", HELP);
		AcmeDns.profile(p.getProperty("eab_oauth_profile", "").trim(), "google", WHO, WHERE, HELP);
		if (r != null)
			r.detail("The EAB key comes from " + WHO + ", project " + proj);
	}

	/**
	 * Makes an EAB key at Google for a new account under the directory address. Returned are the
	 * key id, the HMAC key, and a note naming the Google Cloud project the key was made in.
	 */
	public static String[] mint(Properties p, String directory) throws Exception {
		if (!google(directory))
			throw AcmeDns.said(WHO + " makes EAB keys for Google Trust Services only.", "Choose Google Trust Services as the authority, or type the EAB key " + WHERE + ".", HELP);
		// Null is passed for the run, so no detail line is written here.
		precheck(p, null);
		String proj = p.getProperty("eab_project", "").trim();
		String token = AcmeDns.token(p.getProperty("eab_oauth_profile", "").trim(), "google", WHO, SCOPE, WHERE, HELP);
		String api = api(directory);
		String[] hr = AcmeDns.http("POST", api + "projects/" + proj + "/locations/global/externalAccountKeys", "{}", "application/json", new String[][] { { "Authorization", "Bearer " + token }, { "Accept", "application/json" } });
		int http = Integer.parseInt(hr[0]);
		// Any 2xx status counts as the key being made.
		if (http >= 200 && http <= 299) {
			JSONObject key = AcmeDns.json(hr[1]);
			String kid = key.get("keyId") == null ? "" : key.get("keyId").toString().trim();
			String hmac = key.get("b64MacKey") == null ? "" : macKey(key.get("b64MacKey").toString());
			// If either field is missing the whole answer fails, so a key id is never returned
			// without its HMAC key.
			if (kid.equals("") || hmac.equals(""))
				throw AcmeDns.said(WHO + " answered without a key id or HMAC key.", "Try again. If it stays so, make a key with gcloud publicca external-account-keys create and type it.", HELP);
			boolean test = api.equals(STAGING_API);
			Log.log("SERVER", 0, "ACME: an EAB key (" + kid + ") was made by " + WHO + (test ? " (preprod, for the test service)" : "") + " in project " + proj + " for a new account at " + directory);
			return new String[] { kid, hmac, "with an EAB key made in Google Cloud project " + proj + (test ? " (preprod)" : "") };
		}
		throw AcmeDns.said(WHO + " did not make an EAB key in project " + proj + " (HTTP " + http + "): " + masked(hr[1], token), next(http), HELP);
	}

	/**
	 * The HMAC key from b64MacKey: when the value decodes to base64url text, that text is the key;
	 * otherwise the value itself is used.
	 */
	static String macKey(String b64MacKey) {
		String v = b64MacKey == null ? "" : b64MacKey.replaceAll("\\s", "");
		try {
			// '+' and '/' are mapped so that standard base64 decodes as well as base64url.
			// Whitespace was already removed.
			String text = new String(Base64.getUrlDecoder().decode(v.replace('+', '-').replace('/', '_')), "US-ASCII");
			// Decoded bytes that are not base64url text mean the value itself was the key.
			if (!B64URL.matcher(text).matches())
				return v;
			return text;
		} catch (Exception e) {
			return v;
		}
	}

	/**
	 * What to do next when Google did not make the key, by HTTP status.
	 */
	static String next(int http) {
		if (http == 401)
			return "The token was refused: test the OAuth connection profile where it was made.";
		if (http == 403)
			return "The profile's identity needs the role Public CA External Account Key Creator (roles/publicca.externalAccountKeyCreator) in this project, and the Public CA API (publicca.googleapis.com) must be enabled there.";
		if (http == 404)
			return "Check the project id under Show advanced, EAB key.";
		return "Try again later.";
	}

	static String masked(String body, String token) {
		if (body == null)
			return "";
		body = body.trim().replaceAll("\\s+", " ");
		// Tokens of 3 characters or fewer are left unmasked. The body is cut to 300 characters
		// after masking.
		if (token != null && token.length() > 3)
			body = body.replace(token, "***");
		return body.length() > 300 ? body.substring(0, 300) + "..." : body;
	}
}
