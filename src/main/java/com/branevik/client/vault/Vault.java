package com.branevik.client.vault;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.KeyVaultClient;
import com.branevik.client.S3Client;
import com.branevik.client.URLConnection;
import com.branevik.client.VRL;
import com.branevik.job.utils.AWSTemporaryCredentials;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import java.time.Instant;
import java.util.Base64;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/** 
 *  One KeyVault connection profile: which vendor it talks to, and the calls that check, fetch and list
 *  the certificates and secrets it holds, the same way for every vendor.
 */
public class Vault {
	/** vendor id (keyvault_vendor) and its title for the admin view */
	public static final String[][] VENDORS = {
		{ "azure",     "Azure Key Vault", },
		{ "aws",       "AWS Secrets Manager", },
		{ "aws_acm",   "AWS Certificate Manager", },
		{ "gcp",       "Google Secret Manager", },
		{ "hashicorp", "HashiCorp Vault", },
		{ "custom",    "Custom REST", },
	};
	
	/** the profile's name as given (case kept for messages, tokens keyed by the uppercase of it) */
	final String name;
	/** the connection profile's settings */
	final Properties p;
	/** how calls to the vault are routed, taken from the profile */
	final VaultHttp.Route route;
	
	/** one version of one object: its id, whether to wait, and the material itself */
	public static class Ver {
		/** the version's id as the vendor names it */
		public String version = "";
		/** why nothing is to be done with the version right now (disabled, not yet valid, not issued), '' otherwise */
		public String wait = "";
		/** the material, when the check already brought it */
		public byte[] material = null;
		/** the pass of the exported private key, set by an AWS Certificate Manager export */
		public String key_pass = null;
	}

	/** a vault for the given profile name and settings */
	public Vault(String name, Properties profile) {
		// A null name or profile becomes empty, so the other methods never meet null here.
		this.name = name == null ? "" : name;
		this.p = profile == null ? new Properties() : profile;
		this.route = VaultHttp.Route.of(this.p);
	}
	
	/**
	 * The vault of the named connection profile. A profile that is not there, or is there and 
	 * is no KeyVault profile, is a setup refusal. 
	 */
	public static Vault profile(String name) throws VaultSaid {
		String n = name == null ? "" : name.trim();
		if (n.equals(""))
			throw VaultSaid.setup("No KeyVault connection profile is chosen.", "Choose one.");
		Properties prof = null;
		try {
			prof = VRL.loadConnectionProfile(Common.dots(n), false);
		} catch (SecurityException e) {
			// A security refusal passes through. Any other loading failure counts as a missing
			// profile.
			throw e;
		} catch (Exception ee) {
			// not loadable: treated as missing below
		}
		if (prof == null || prof.getProperty("url", "").equals(""))
			throw VaultSaid.setup("There is no connection profile called " + n + ".", "Make it in Connection Profiles (User Manager), or choose another.");
		// The URL's scheme is compared case-insensitively.
		if (!prof.getProperty("url", "").toUpperCase().startsWith("KEYVAULT:"))
			throw VaultSaid.setup("The connection profile " + n + " is not a KeyVault profile.", "Choose a KeyVault connection profile.");
		return(new Vault(n, prof));
	}
	
	/** this profile's name */
	public String name() {
		return(this.name);
	}
	
	/** this profile's vendor id ('custom' when none is set) */
	public String vendor() {
		String v = this.p.getProperty("keyvault_vendor", "").trim().toLowerCase();
		// Rule: an empty vendor means custom.
		return(v.equals("") ? "custom" : v);
	}
	
	/** a vendor id's name for the admin view */
	public static String vendorName(String v) {
		for (int x = 0; x < VENDORS.length; x++) {
			if (VENDORS[x][0].equals(v))
				return(VENDORS[x][1]);
		}
		return(v);
	}
	
	public String vendorName() {
		return(vendorName(vendor()));
	}
	
	/** one trimmed field of this profile */
	String f(String field) {
		return(this.p.getProperty("keyvault_" + field, "").trim());
	}
	
	/** a secret field of this profile, read out of its store form */
	String secret(String field) throws VaultSaid {
		String s = this.p.getProperty("keyvault_" + field, "");
		if (s.equals(""))
			return("");
		try {
			return(Common.encryptDecrypt(s, false));
		} catch (Exception e) {
			throw VaultSaid.setup("The stored " + field.replace('_', ' ') + " of the profile " + this.name + " could not be read.", "Type it again in the profile.");
		}
	}
	
	/** where the profile points at, for display - makes no call */
	public String where() {
		String v = vendor();
		// Invalid settings show as empty instead of throwing. This method only builds text.
		try {
			if (v.equals("azure"))
				return(azureVault());
			if (v.startsWith("aws"))
				return(f("aws_region"));
			if (v.equals("gcp"))
				return("project " + f("gcp_project") + (f("gcp_location").equals("") ? "" : ", " + f("gcp_location")));
			if (v.equals("hashicorp"))
				return(hashicorpAddress() + " (" + mount() + ", KV " + (kv1() ? "1" : "2") + ")");
		} catch (Exception e) {
			// invalid settings: nothing to show
		}
		return(v.equals("custom") ? f("endpoint_url") : "");
	}
	
	// ---- the token cache ----
	
	/** profile-prefixed key -> {token, valid-until millis} */
	static final java.util.concurrent.ConcurrentHashMap<String, Object[]> tokens = new java.util.concurrent.ConcurrentHashMap<>();
	
	/** Drops every cached token of one profile. */
	public static void forget(String profile) {
		for (String k : new Vector<String>(Vault.tokens.keySet())) {
			if (k.startsWith(profile.toUpperCase() + "|"))
				Vault.tokens.remove(k);
		}
	}
	
	/** Drops every cached token. */
	public static void forgetAll() {
		Vault.tokens.clear();
	}
	
	/** cache key, prefixed with this profile's name */
	String key(String what) {
		// The name is uppercased, so profile names that differ only in case share cached tokens.
		return(this.name.toUpperCase() + "|" + what);
	}
	
	/** an entry's value while it is still valid */
	static String cached(String key) {
		Object[] o = Vault.tokens.get(key);
		// Expired entries are not removed, only ignored. The next keep() overwrites them.
		return(o == null || (Long)o[1] < System.currentTimeMillis() ? null : (String)o[0]);
	}
	
	/** kept for the given seconds (at least two minutes), less one minute */
	static void keep(String key, String token, long seconds) {
		if (seconds < 120)
			seconds = 120;
		Vault.tokens.put(key, new Object[] { token, System.currentTimeMillis() + (seconds - 60) * 1000 });
	}
	
	/** a number of seconds read from a field; an hour when it is no number */
	static long seconds(Object o) {
		try {
			return(Long.parseLong(String.valueOf(o).trim()));
		} catch (Exception e) {
			// An unreadable number counts as an hour.
			return(3600);
		}
	}
	
	/**
	 * The token of this vault's OAuth profile, asked once and cached for ten minutes. Unless asis, 
	 * the profile must sign in as an application, and the scope or resource is set for the provider.
	 */
	String oauthToken(String provider, String what, boolean asis) throws Exception {
		// The key includes the provider and the scope or resource, so each resource of one profile
		// gets its own token.
		String k = key("oauth|" + provider + "|" + what);
		String t = cached(k);
		if (t != null)
			return(t);
		String ref = VRL.vrlDecode(this.p.getProperty("oauth_profile", "").trim());
		if (ref.equals(""))
			throw VaultSaid.setup("The KeyVault profile " + this.name + " names no OAuth connection profile to sign in with.", "Choose one in the profile (the OAuth Profile field).");
		// the VM-lookup shortcuts have no connection profile behind them
		VRL vrl = null;
		Properties conf;
		// These references carry the grant in their prefix. Fields are split on "~", and the third
		// field, when present, is the URL-encoded client id.
		if (ref.startsWith("{azure_vm_lookup}") || ref.startsWith("{google_vm_lookup}")) {
			conf = new Properties();
			String[] parts = ref.split("~");
			if (ref.startsWith("{azure_vm_lookup}")) {
				conf.put("oauth_grant_type", "azure_vm_lookup");
				if (parts.length >= 3)
					conf.put("azure_vm_client_id", Common.url_decode(parts[2]));
			} else
				conf.put("oauth_grant_type", "google_vm_lookup");
		} else {
			try {
				vrl = new VRL(ref.startsWith("{connect_start}") ? ref : "{connect_start}" + ref + "{connect_end}");
			} catch (Exception e) {
				// unreadable reference: refused below
			}
			if (vrl == null || vrl.getProtocol() == null || !vrl.getProtocol().equalsIgnoreCase("oauth"))
				throw VaultSaid.setup("The OAuth connection profile the KeyVault profile " + this.name + " names is not there, or is not an OAuth profile.", "Choose an OAuth connection profile in it.");
			// The config is copied, so setting the scope and credentials below leaves the
			// referenced profile's own settings unchanged.
			conf = (Properties)vrl.getConfig().clone();
			conf.put("username", vrl.getUsername());
			conf.put("password", vrl.getPassword());
		}
		String grant = conf.getProperty("oauth_grant_type", "");
		// asis, used for AWS web identity, skips both the application-only checks and the scope
		// setup. The token is used exactly as the profile gives it.
		if (!asis) {
			String next = "Choose an OAuth profile that signs in as an application: a client secret, a certificate, federation, workload identity or a managed identity.";
			if (grant.equals("refresh_token"))
				throw VaultSaid.setup("The OAuth profile of " + this.name + " signs in as a person (Refresh Token), not as an application.", next);
			if (grant.equals("oidc_self"))
				throw VaultSaid.setup("The OAuth profile of " + this.name + " is made for Amazon (web identity).", next);
			if (conf.getProperty("oidc_dwd", "").trim().equalsIgnoreCase("true"))
				throw VaultSaid.setup("The OAuth profile of " + this.name + " signs in as a Workspace user (domain-wide delegation).", next);
		}
		// the scope or resource the token is asked for
		if (!asis) {
			if (provider.equals("azure")) {
				if (grant.equals("azure_vm_lookup") || grant.equals("azure_arc_lookup") || grant.equals("azure_app_service_lookup"))
					conf.put("azure_vm_resource", what);
				else
					conf.put("oauth_scopes", what + "/.default");
			} else if (provider.equals("google")) {
				// the VM lookup takes its scopes in its own field
				if (grant.equals("google_vm_lookup"))
					conf.put("google_vm_scopes", what);
				else
					conf.put("oauth_scopes", what);
			}
		}
		String token = "", why = "";
		GenericClient client = null;
		try {
			client = Common.getClient(vrl != null ? vrl.toString() : "oauth://" + grant + "/", "OAuth", new Vector<String>());
			client.setConfigObj(conf);
			client.login(conf.getProperty("username", ""), conf.getProperty("password", ""), "");
			Properties info = client.stat("");
			if (info != null)
				token = info.getProperty("access_token", "");
		} catch (Exception e) {
			why = clean(e);
		} finally {
			// Logout always runs, even when login or stat failed, and any failure in it is
			// ignored.
			try {
				if (client != null)
					client.logout();
			} catch (Exception ee) {
				// a failed logout is ignored
			}
		}
		if (token.equals(""))
			throw VaultSaid.reach("The OAuth profile of " + this.name + " gave no token" + (why.equals("") ? "." : ": " + why), "Test that OAuth profile in Connection Profiles.");
		// The token is cached for 600 s, so it is used for 540 s.
		keep(k, token, 600);
		return(token);
	}
	
	// ---- Azure Key Vault: certificates looked up first, then secrets ----

	/** host suffix of each Azure cloud's vaults and the resource its tokens are asked for */
	static final String[][] CLOUDS = { { ".vault.azure.net", "https://vault.azure.net" }, { ".vault.usgovcloudapi.net", "https://vault.usgovcloudapi.net" }, { ".vault.azure.cn", "https://vault.azure.cn" }, };
	/** the Key Vault REST API version */
	static final String AZURE_API = "api-version=7.4";
	/** Google's auth scope every Secret Manager call is made with */
	static final String GOOGLE_SCOPE = "https://www.googleapis.com/auth/cloud-platform";
	
	/** Azure's vault address, from a name or an address in one of the known clouds */
	public String azureVault() throws VaultSaid {
		String u = f("azure_vault").replaceAll("/+$", "");
		if (u.matches("[A-Za-z0-9][A-Za-z0-9-]{1,22}[A-Za-z0-9]"))
			u = "https://" + u + ".vault.azure.net"; // a bare name: the public cloud's address
		String lower = u.toLowerCase();
		for (int x = 0; x < CLOUDS.length; x++) {
			// Only hosts in the known clouds are accepted, so a token is asked for, and sent to,
			// one of these clouds only. The address is returned in lowercase.
			if (lower.matches("https://[a-z0-9][a-z0-9-]{1,22}[a-z0-9]" + CLOUDS[x][0].replace(".", "\\.")))
				return(lower);
		}
		throw VaultSaid.setup("\"" + u + "\" is not a Key Vault name or address.", "Type the vault's name (contoso-kv) or its address (https://contoso-kv.vault.azure.net).");
	}
	
	/** the token resource of a vault's cloud */
	String azureResource(String vault) {
		for (int x = 0; x < CLOUDS.length; x++) {
			if (vault.endsWith(CLOUDS[x][0]))
				return(CLOUDS[x][1]);
		}
		// This is the public cloud's resource for any host not matched. azureVault only lets known
		// cloud hosts through.
		return(CLOUDS[0][1]);
	}
	
	/** the Authorization header of a vault's calls */
	String[][] azureAuth(String vault) throws Exception {
		return(new String[][] { { "Authorization", "Bearer " + oauthToken("azure", azureResource(vault), false) } });
	}
	
	/** the newest (or pinned) version of a certificate or a secret by name: its version id, a waiting state, a plain secret's material */
	Ver azureCheck(String object, String pinned, boolean secret_only) throws Exception {
		String vault = azureVault();
		String n = object(object);
		String path = "/certificates/" + n + (pinned == null || pinned.equals("") ? "" : "/" + version(pinned));
		// a certificate first; when there is none (404), or only secrets are wanted, the secret of that name
		boolean certificate = !secret_only;
		VaultHttp.Answer r = secret_only ? null : VaultHttp.get(vault + path + "?" + AZURE_API, azureAuth(vault), this.route);
		// With secret_only the certificate call is never made and r is still null. The secret_only
		// test must come first so r.code is not read.
		if (secret_only || r.code == 404) {
			certificate = false;
			r = VaultHttp.get(vault + "/secrets/" + n + (pinned == null || pinned.equals("") ? "" : "/" + version(pinned)) + "?" + AZURE_API, azureAuth(vault), this.route);
		}
		need(r, "Azure Key Vault", "certificate or secret " + n);
		JSONObject j = r.json();
		Ver ver = new Ver();
		String id = String.valueOf(j.get("id"));
		ver.version = id.substring(id.lastIndexOf('/') + 1);
		if (!ver.version.matches("[A-Za-z0-9]+"))
			throw VaultSaid.reach("Azure Key Vault answered without the version.", "");
		// a certificate whose key is not exportable can never be fetched with its private key
		Object pol = j.get("policy");
		// The exportable flag is looked at only for certificates. Plain secrets have no key
		// policy.
		if (certificate && pol instanceof JSONObject && ((JSONObject)pol).get("key_props") instanceof JSONObject) {
			Object exp = ((JSONObject)((JSONObject)pol).get("key_props")).get("exportable");
			if (exp != null && String.valueOf(exp).equals("false"))
				throw VaultSaid.refused("The certificate " + n + " is made with a key that cannot be exported (exportable: false), so its private key never leaves the vault.", "Make it with an exportable key (its issuance policy), or import one.");
		}
		Object at = j.get("attributes");
		if (at instanceof JSONObject) {
			JSONObject a = (JSONObject)at;
			if (a.get("enabled") != null && String.valueOf(a.get("enabled")).equals("false"))
				ver.wait = "Version " + shortVersion(ver.version) + " is disabled in the vault.";
			// A not-yet-valid date is checked after the disabled flag, so its message replaces the
			// disabled one when both apply.
			if (a.get("nbf") != null && seconds(a.get("nbf")) * 1000 > System.currentTimeMillis())
				ver.wait = "Version " + shortVersion(ver.version) + " is valid only from " + Instant.ofEpochSecond(seconds(a.get("nbf"))) + ".";
		}
		// Only a secret's answer carries the value. For a certificate the material is left null,
		// so fetch() reads the secret of the same name and version.
		if (!certificate && j.get("value") != null)
			ver.material = String.valueOf(j.get("value")).getBytes(java.nio.charset.StandardCharsets.UTF_8);
		return(ver);
	}
	
	/** a secret of this vault: its value as the vendor hands it over */
	byte[] azureFetch(String object, String version) throws Exception {
		String vault = azureVault();
		String n = object(object);
		VaultHttp.Answer r = VaultHttp.get(vault + "/secrets/" + n + "/" + version(version) + "?" + AZURE_API, azureAuth(vault), this.route);
		need(r, "Azure Key Vault", "secret " + n);
		Object value = r.json().get("value");
		if (value == null)
			throw VaultSaid.refused("Azure Key Vault gave the secret " + n + " without a value.", "");
		return(String.valueOf(value).getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}
	
	/** the vault's certificates, page by page (at most 20 pages or 500 entries), following only links into the same vault */
	Vector<String[]> azureList() throws Exception {
		String vault = azureVault();
		Vector<String[]> out = new Vector<>();
		String url = vault + "/certificates?" + AZURE_API + "&maxresults=25";
		// The stop conditions are checked only at the start of a page, so the last page may take
		// the count a little past 500. With 25 per page, 20 pages hold exactly 500.
		for (int page = 0; page < 20 && url != null && out.size() < 500; page++) {
			VaultHttp.Answer r = VaultHttp.get(url, azureAuth(vault), this.route);
			need(r, "Azure Key Vault", "certificates list");
			JSONObject j = r.json();
			Object vals = j.get("value");
			if (vals instanceof JSONArray) {
				for (Object o : (JSONArray)vals) {
					if (!(o instanceof JSONObject))
						continue;
					String id = String.valueOf(((JSONObject)o).get("id"));
					Object at = ((JSONObject)o).get("attributes");
					String words = "";
					if (at instanceof JSONObject && ((JSONObject)at).get("exp") != null)
						words = "ends " + java.time.Instant.ofEpochSecond(seconds(((JSONObject)at).get("exp"))).toString().substring(0, 10);
					out.addElement(new String[] { id.substring(id.lastIndexOf('/') + 1), words });
				}
			}
			Object next = j.get("nextLink");
			// A nextLink is followed only when it points into the same vault, because the vault's
			// bearer token is sent with every page.
			url = next != null && String.valueOf(next).startsWith(vault + "/") ? String.valueOf(next) : null;
		}
		return(out);
	}
	
	// ---- AWS: requests signed with SigV4 by hand; stored keys, an assumed role, web identity or the machine's role ----
	
	/** the chosen region */
	public String region() throws VaultSaid {
		String r = f("aws_region");
		// Rule: a region looks like eu-central-1 or us-gov-west-1.
		if (!r.matches("[a-z]{2}(-[a-z]+)+-[0-9]+"))
			throw VaultSaid.setup("\"" + r + "\" is not an AWS region.", "Choose the region the secret or certificate is in.");
		return(r);
	}
	
	/** the credentials for AWS's calls: accessKeyId, secretAccessKey, sessionToken ('' for none) */
	String[] awsKeys() throws Exception {
		String a = f("aws_credentials");
		if (a.equals(""))
			a = "keys"; // stored keys by default
		String region = region();
		String k = key("aws");
		// temporary credentials are cached for ten minutes, joined by newlines
		Object[] c = Vault.tokens.get(k);
		// Temporary AWS credentials share the token map, stored as one string joined by newlines.
		// The -1 limit keeps a trailing empty session token, so the result always has three
		// entries: "AKID\nSECRET\n" splits into "AKID", "SECRET" and "".
		if (c != null && (Long)c[1] > System.currentTimeMillis())
			return(((String)c[0]).split("\n", -1));
		Properties temp = null;
		try {
			if (a.equals("machine")) {
				temp = new S3Client("s3://s3.amazonaws.com/", "Vault", new Vector<String>()).getEC2Credentials("lookup");
				// The metadata answer must say Success and carry a key id. Its session token is in
				// "Token", while assumed roles return "SessionToken".
				if (!temp.getProperty("Code", "").equalsIgnoreCase("Success") || temp.getProperty("AccessKeyId", "").equals(""))
					throw new Exception("the metadata service gave no credentials (" + temp.getProperty("Code", "no answer") + ").");
				String[] keys = { temp.getProperty("AccessKeyId"), temp.getProperty("SecretAccessKey", ""), temp.getProperty("Token", "") };
				Vault.tokens.put(k, new Object[] { String.join("\n", keys), System.currentTimeMillis() + 600 * 1000 });
				return(keys);
			} else if (a.equals("oidc"))
				temp = AWSTemporaryCredentials.assumeRoleWithWebIdentity(region, f("aws_role_arn"), oauthToken("aws", "", true), "CrushMFT-KeyVault", URLConnection.caOnly());
			else if (a.equals("role"))
				temp = AWSTemporaryCredentials.assumeRole(region, f("aws_role_arn"), storedAccessKey(), storedSecretKey(), "CrushMFT-KeyVault", URLConnection.caOnly());
		} catch (VaultSaid v) {
			throw v;
		} catch (Exception e) {
			if (a.equals("machine"))
				throw VaultSaid.reach("This machine gave CrushMFT no AWS role: " + clean(e), "Give the server (instance profile) or its container (task role) a role, or choose other AWS credentials in the profile.");
			throw VaultSaid.reach("AWS did not let CrushMFT assume the role: " + clean(e), "Check the role ARN, and that the role trusts " + (a.equals("role") ? "the key's user." : "the identity provider of the OAuth profile's token."));
		}
		if (temp != null) {
			String[] keys = { temp.getProperty("AccessKeyId"), temp.getProperty("SecretAccessKey"), temp.getProperty("SessionToken") };
			Vault.tokens.put(k, new Object[] { String.join("\n", keys), System.currentTimeMillis() + 600 * 1000 });
			return(keys);
		}
		// Stored keys are read from the profile on each call and are not cached.
		return(new String[] { storedAccessKey(), storedSecretKey(), f("aws_session_token") });
	}
	
	String storedAccessKey() throws VaultSaid {
		String k = f("aws_access_key");
		if (k.equals(""))
			throw VaultSaid.setup("The profile " + this.name + " has no AWS access key.", "Type it in the profile.");
		return(k);
	}
	
	String storedSecretKey() throws VaultSaid {
		String s = secret("aws_secret_key");
		if (s.equals(""))
			throw VaultSaid.setup("The profile " + this.name + " has no AWS secret key.", "Type it in the profile.");
		return(s);
	}
	
	/** a SigV4-signed JSON POST to an AWS service, the call named by X-Amz-Target */
	VaultHttp.Answer aws(String service, String target, String json) throws Exception {
		String[] keys = awsKeys();
		String region = region();
		String host = service + "." + region + ".amazonaws.com";
		java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		// UTC is needed because the format ends in a literal 'Z' and the credential scope's day is
		// read from it. A local time zone would sign with the wrong date near midnight.
		fmt.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		String amz = fmt.format(new java.util.Date());
		// The first eight characters are the yyyyMMdd part of the x-amz-date value.
		String day = amz.substring(0, 8);
		byte[] body = json.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		String payload = hex(java.security.MessageDigest.getInstance("SHA-256").digest(body));
		// A missing session token (stored keys with none) is treated like an empty one, so the
		// signed headers leave it out.
		String token = keys[2] == null ? "" : keys[2];
		String type = "application/x-amz-json-1.1";
		// The canonical headers are lowercase, in alphabetical order, and each ends with a
		// newline. The security token header sits between x-amz-date and x-amz-target only when
		// there is a token. This list must match the signed list below entry for entry, or AWS
		// rejects the signature.
		String headers = "content-type:" + type + "\nhost:" + host + "\nx-amz-date:" + amz + "\n" + (token.equals("") ? "" : "x-amz-security-token:" + token + "\n") + "x-amz-target:" + target + "\n";
		String signed = "content-type;host;x-amz-date" + (token.equals("") ? "" : ";x-amz-security-token") + ";x-amz-target";
		// This is the canonical request: method, path "/", an empty query line, the headers, a
		// blank line, the signed header names, then the body hash. The blank line comes from the
		// headers' own final newline plus this one.
		String canon = "POST\n/\n\n" + headers + "\n" + signed + "\n" + payload;
		String scope = day + "/" + region + "/" + service + "/aws4_request";
		String sts = "AWS4-HMAC-SHA256\n" + amz + "\n" + scope + "\n" + hex(java.security.MessageDigest.getInstance("SHA-256").digest(canon.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
		// The signing key is derived in the fixed order day, region, service, "aws4_request",
		// starting from "AWS4" plus the secret key. The day and region must be the same ones named
		// in the scope.
		byte[] k = hmac(("AWS4" + keys[1]).getBytes(java.nio.charset.StandardCharsets.UTF_8), day);
		k = hmac(k, region);
		k = hmac(k, service);
		k = hmac(k, "aws4_request");
		String auth = "AWS4-HMAC-SHA256 Credential=" + keys[0] + "/" + scope + ", SignedHeaders=" + signed + ", Signature=" + hex(hmac(k, sts));
		String[][] h = token.equals("") ?
			new String[][] { { "X-Amz-Date", amz }, { "X-Amz-Target", target }, { "Authorization", auth } } :
			new String[][] { { "X-Amz-Date", amz }, { "X-Amz-Target", target }, { "X-Amz-Security-Token", token }, { "Authorization", auth } };
		return(VaultHttp.call("POST", "https://" + host + "/", body, type, h, this.route));
	}
	
	static byte[] hmac(byte[] key, String s) throws Exception {
		javax.crypto.Mac m = javax.crypto.Mac.getInstance("HmacSHA256");
		m.init(new javax.crypto.spec.SecretKeySpec(key, "HmacSHA256"));
		return(m.doFinal(s.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
	}
	
	/**
	 * & 0xff keeps negative bytes from sign-extending, so byte -1 is written as "ff".
	 */
	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int x = 0; x < b.length; x++)
			sb.append(String.format("%02x", b[x] & 0xff));
		return(sb.toString());
	}
	
	/** the current (or pinned) version of an AWS secret, found in its versions list */
	Ver smCheck(String object, String pinned) throws Exception {
		String id = object(object);
		JSONObject b = new JSONObject();
		b.put("SecretId", id);
		VaultHttp.Answer r = aws("secretsmanager", "secretsmanager.DescribeSecret", b.toJSONString());
		need(r, "AWS Secrets Manager", "secret " + id);
		JSONObject j = r.json();
		Ver ver = new Ver();
		if (j.get("DeletedDate") != null)
			throw VaultSaid.reach("The secret " + id + " is scheduled for deletion in AWS Secrets Manager.", "Restore it, or choose another.");
		Object stages = j.get("VersionIdsToStages");
		if (!(stages instanceof JSONObject))
			throw VaultSaid.reach("AWS Secrets Manager gave no versions for " + id + ".", "");
		java.util.Iterator it = ((JSONObject)stages).keySet().iterator();
		while (it.hasNext()) {
			String vid = String.valueOf(it.next());
			Object st = ((JSONObject)stages).get(vid);
			// With a pin, the version whose id equals it wins. Without one, the version carrying
			// the AWSCURRENT stage wins.
			if (pinned != null && !pinned.equals("")) {
				if (vid.equals(pinned))
					ver.version = vid;
			} else if (st instanceof JSONArray && ((JSONArray)st).contains("AWSCURRENT"))
				ver.version = vid;
		}
		if (ver.version.equals(""))
			throw VaultSaid.reach(pinned != null && !pinned.equals("")
				? "AWS Secrets Manager no longer keeps version " + pinned + " of " + id + "."
				: "AWS Secrets Manager names no current version (AWSCURRENT) of " + id + ".", "");
		return(ver);
	}
	
	/** the version's material: a string as is, a binary secret decoded */
	byte[] smFetch(String object, String version) throws Exception {
		String id = object(object);
		JSONObject b = new JSONObject();
		b.put("SecretId", id);
		b.put("VersionId", version);
		VaultHttp.Answer r = aws("secretsmanager", "secretsmanager.GetSecretValue", b.toJSONString());
		need(r, "AWS Secrets Manager", "secret " + id);
		JSONObject j = r.json();
		if (j.get("SecretBinary") != null) {
			try {
				// The MIME decoder is used so line breaks in the base64 are tolerated.
				return(Base64.getMimeDecoder().decode(String.valueOf(j.get("SecretBinary")))); // MIME decoder: line breaks are tolerated
			} catch (Exception e) {
				throw VaultSaid.refused("AWS Secrets Manager's SecretBinary is not base64.", "");
			}
		}
		if (j.get("SecretString") != null)
			return(String.valueOf(j.get("SecretString")).getBytes(java.nio.charset.StandardCharsets.UTF_8));
		throw VaultSaid.refused("The secret " + id + " holds neither a SecretString nor a SecretBinary.", "");
	}
	
	/** AWS's secrets with their descriptions, page by page */
	Vector<String[]> smList() throws Exception {
		Vector<String[]> out = new Vector<>();
		String token = null;
		for (int page = 0; page < 10 && out.size() < 500; page++) {
			JSONObject b = new JSONObject();
			// At 100 per page the 500-entry cap stops the loop after five full pages. A missing
			// NextToken ends it sooner.
			b.put("MaxResults", 100L);
			if (token != null)
				b.put("NextToken", token);
			VaultHttp.Answer r = aws("secretsmanager", "secretsmanager.ListSecrets", b.toJSONString());
			need(r, "AWS Secrets Manager", "secret list");
			JSONObject j = r.json();
			Object l = j.get("SecretList");
			if (l instanceof JSONArray) {
				for (Object o : (JSONArray)l) {
					if (o instanceof JSONObject)
						out.addElement(new String[] { String.valueOf(((JSONObject)o).get("Name")), ((JSONObject)o).get("Description") == null ? "" : String.valueOf(((JSONObject)o).get("Description")) });
				}
			}
			token = j.get("NextToken") == null ? null : String.valueOf(j.get("NextToken"));
			if (token == null)
				break;
		}
		return(out);
	}
	
	/** the certificate's serial as its version, waiting while it is not issued */
	Ver acmCheck(String object, String pinned) throws Exception {
		String arn = object(object);
		JSONObject b = new JSONObject();
		b.put("CertificateArn", arn);
		VaultHttp.Answer r = aws("acm", "CertificateManager.DescribeCertificate", b.toJSONString());
		need(r, "AWS Certificate Manager", "certificate " + arn);
		Object c = r.json().get("Certificate");
		if (!(c instanceof JSONObject))
			throw VaultSaid.reach("AWS Certificate Manager answered without the certificate.", "");
		Ver ver = new Ver();
		// The serial's colons are dropped and it is lowercased, so "0A:1B" becomes "0a1b". A
		// pinned value must be in this form to match.
		ver.version = ((JSONObject)c).get("Serial") == null ? "" : String.valueOf(((JSONObject)c).get("Serial")).replace(":", "").toLowerCase();
		String status = ((JSONObject)c).get("Status") == null ? "" : String.valueOf(((JSONObject)c).get("Status"));
		if (!status.equals("ISSUED"))
			ver.wait = "The certificate is " + status.toLowerCase().replace('_', ' ') + " in AWS Certificate Manager, not issued.";
		if (pinned != null && !pinned.equals("") && !ver.version.equals(pinned))
			throw VaultSaid.reach("AWS Certificate Manager keeps only its current certificate (serial " + shortVersion(ver.version) + "), not the one this follows only (" + shortVersion(pinned) + ").", "Choose Always the newest.");
		// A missing serial makes the version wait, unless it is already waiting for its status.
		if (ver.version.equals("") && ver.wait.equals(""))
			ver.wait = "The certificate has no serial number yet.";
		return(ver);
	}
	
	/** the certificate exported with a fresh random pass, its chain riding along - the pass is handed back on the Ver */
	byte[] acmFetch(String object, Ver ver) throws Exception {
		String arn = object(object);
		// 24 random bytes make a 32-character URL-safe pass with no padding.
		byte[] pb = new byte[24];
		new java.security.SecureRandom().nextBytes(pb);
		String pass = Base64.getUrlEncoder().withoutPadding().encodeToString(pb);
		JSONObject b = new JSONObject();
		b.put("CertificateArn", arn);
		// The pass is base64-encoded once more because the JSON API carries the Passphrase as a
		// binary blob.
		b.put("Passphrase", Base64.getEncoder().encodeToString(pass.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
		VaultHttp.Answer r = aws("acm", "CertificateManager.ExportCertificate", b.toJSONString());
		// A 400 that mentions export is reported as a refusal, not an unreachable vault. It cannot
		// succeed by trying again.
		if (r.code == 400 && r.refusal().toLowerCase().indexOf("export") >= 0)
			throw VaultSaid.refused("AWS Certificate Manager does not export " + arn + ": " + r.refusal(), "Only certificates requested as exportable (or private CA certificates) can be exported.");
		need(r, "AWS Certificate Manager", "certificate " + arn);
		JSONObject j = r.json();
		// The pass is set only after a successful export. The material below is the private key,
		// the certificate and the chain as PEM. A missing chain leaves a trailing newline.
		ver.key_pass = pass; // the encrypted private key needs this pass
		return((String.valueOf(j.get("PrivateKey")) + "\n" + String.valueOf(j.get("Certificate")) + "\n" + (j.get("CertificateChain") == null ? "" : String.valueOf(j.get("CertificateChain")))).getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}
	
	/** AWS's certificates with domain and export option, page by page */
	Vector<String[]> acmList() throws Exception {
		Vector<String[]> out = new Vector<>();
		String token = null;
		for (int page = 0; page < 10 && out.size() < 500; page++) {
			JSONObject b = new JSONObject();
			b.put("MaxItems", 100L);
			if (token != null)
				b.put("NextToken", token);
			VaultHttp.Answer r = aws("acm", "CertificateManager.ListCertificates", b.toJSONString());
			need(r, "AWS Certificate Manager", "certificate list");
			JSONObject j = r.json();
			Object l = j.get("CertificateSummaryList");
			if (l instanceof JSONArray) {
				for (Object o : (JSONArray)l) {
					if (o instanceof JSONObject) {
						JSONObject s = (JSONObject)o;
						String exportable = s.get("ExportOption") == null ? "" : (String.valueOf(s.get("ExportOption")).equals("ENABLED") ? ", exportable" : ", not exportable");
						out.addElement(new String[] { String.valueOf(s.get("CertificateArn")), String.valueOf(s.get("DomainName")) + exportable });
					}
				}
			}
			token = j.get("NextToken") == null ? null : String.valueOf(j.get("NextToken"));
			if (token == null)
				break;
		}
		return(out);
	}
	
	// ---- Google Secret Manager (a secret whole, its versions numbered) ----
	
	/** the base address: the project's number or id, the location appended or not */
	String googleBase() throws VaultSaid {
		String pr = f("gcp_project");
		// Rule: a project id has 6 to 30 characters, starts with a letter, and may carry a domain
		// prefix such as example.com:. A project number has 6 to 20 digits.
		if (!pr.matches("([a-z0-9-]+(\\.[a-z0-9-]+)*:)?[a-z][a-z0-9-]{4,28}[a-z0-9]|[0-9]{6,20}"))
			throw VaultSaid.setup("\"" + pr + "\" is not a Google project id.", "Type the id (or number) of the project that holds the secrets.");
		String loc = f("gcp_location");
		if (loc.equals(""))
			return("https://secretmanager.googleapis.com/v1/projects/" + pr);
		// A location is a region such as europe-west3. Regional secrets use that region's own
		// endpoint.
		if (!loc.matches("[a-z]+-[a-z]+[0-9]+"))
			throw VaultSaid.setup("\"" + loc + "\" is not a Google location.", "Type a region such as europe-west3, or leave it empty for global secrets.");
		return("https://secretmanager." + loc + ".rep.googleapis.com/v1/projects/" + pr + "/locations/" + loc);
	}
	
	String[][] googleAuth() throws Exception {
		return(new String[][] { { "Authorization", "Bearer " + oauthToken("google", GOOGLE_SCOPE, false) } });
	}
	
	/** a secret's newest (or pinned) version: its number, waiting when it is not enabled */
	Ver googleCheck(String object, String pinned) throws Exception {
		String id = object(object);
		// "latest" is resolved by Google. The answer's name carries the real number, which becomes
		// the version.
		String want = pinned == null || pinned.equals("") ? "latest" : pinned;
		if (!want.matches("latest|[0-9]+"))
			throw VaultSaid.setup("\"" + want + "\" is not a version number.", "");
		VaultHttp.Answer r = VaultHttp.get(googleBase() + "/secrets/" + id + "/versions/" + want, googleAuth(), this.route);
		need(r, "Google Secret Manager", "secret " + id);
		JSONObject j = r.json();
		Ver ver = new Ver();
		String n = String.valueOf(j.get("name"));
		ver.version = n.substring(n.lastIndexOf('/') + 1);
		if (!ver.version.matches("[0-9]+"))
			throw VaultSaid.reach("Google Secret Manager answered without the version number.", "");
		String state = j.get("state") == null ? "" : String.valueOf(j.get("state"));
		if (!state.equals("ENABLED"))
			ver.wait = "Version " + ver.version + " is " + state.toLowerCase() + " in Google Secret Manager.";
		return(ver);
	}
	
	byte[] googleFetch(String object, String version) throws Exception {
		String id = object(object);
		if (!version.matches("[0-9]+"))
			throw VaultSaid.setup("\"" + version + "\" is not a version number.", "");
		VaultHttp.Answer r = VaultHttp.get(googleBase() + "/secrets/" + id + "/versions/" + version + ":access", googleAuth(), this.route);
		need(r, "Google Secret Manager", "secret " + id);
		Object pay = r.json().get("payload");
		if (!(pay instanceof JSONObject) || ((JSONObject)pay).get("data") == null)
			throw VaultSaid.refused("Google Secret Manager gave the secret without data.", "");
		try {
			return(Base64.getDecoder().decode(String.valueOf(((JSONObject)pay).get("data"))));
		} catch (Exception e) {
			throw VaultSaid.refused("Google Secret Manager's data is not base64.", "");
		}
	}
	
	/** the project's secrets, page by page */
	Vector<String[]> googleList() throws Exception {
		Vector<String[]> out = new Vector<>();
		String token = null;
		for (int page = 0; page < 10 && out.size() < 500; page++) {
			// The page token is URL-encoded because it goes into the query string.
			VaultHttp.Answer r = VaultHttp.get(googleBase() + "/secrets?pageSize=100" + (token == null ? "" : "&pageToken=" + java.net.URLEncoder.encode(token, "UTF8")), googleAuth(), this.route);
			need(r, "Google Secret Manager", "secret list");
			JSONObject j = r.json();
			Object l = j.get("secrets");
			if (l instanceof JSONArray) {
				for (Object o : (JSONArray)l) {
					if (o instanceof JSONObject) {
						String n = String.valueOf(((JSONObject)o).get("name"));
						out.addElement(new String[] { n.substring(n.lastIndexOf('/') + 1), "" });
					}
				}
			}
			// An empty nextPageToken ends the list just as a missing one does.
			token = j.get("nextPageToken") == null || String.valueOf(j.get("nextPageToken")).equals("") ? null : String.valueOf(j.get("nextPageToken"));
			if (token == null)
				break;
		}
		return(out);
	}
	
	// ---- HashiCorp Vault (KV 1 or KV 2) ----
	
	/** the address: https, or http only on this machine; no path, query or user info */
	public String hashicorpAddress() throws VaultSaid {
		String a = f("hashicorp_address").replaceAll("/+$", "");
		try {
			java.net.URL u = new java.net.URL(a);
			// getHost gives IPv6 literals in brackets, so both forms of ::1 are compared.
			boolean local = u.getHost().equals("127.0.0.1") || u.getHost().equals("localhost") || u.getHost().equals("::1") || u.getHost().equals("[::1]");
			if ((!u.getProtocol().equals("https") && !(u.getProtocol().equals("http") && local)) || (!u.getPath().equals("") && !u.getPath().equals("/")) || u.getQuery() != null || u.getUserInfo() != null)
				throw new Exception();
			// The address is rebuilt from protocol, host and port only. getPort is -1 when no port
			// is given, and then none is written.
			return(u.getProtocol() + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : ""));
		} catch (Exception e) {
			throw VaultSaid.setup("\"" + a + "\" is not a Vault address.", "Type it as https://vault.example.com:8200 (http only for a Vault on this machine).");
		}
	}
	
	/** the mount the data lives under, no slashes at either end */
	String mount() throws VaultSaid {
		String m = f("hashicorp_mount").replaceAll("^/+|/+$", "");
		if (m.equals(""))
			m = "secret";
		// Rule: each segment of a mount uses letters, digits, dots, underscores or dashes, and
		// ".." anywhere is refused. An empty mount means "secret".
		if (!m.matches("[A-Za-z0-9._-]+(/[A-Za-z0-9._-]+)*") || m.indexOf("..") >= 0)
			throw VaultSaid.setup("\"" + m + "\" is not a mount.", "Leave it empty for secret.");
		return(m);
	}
	
	/** KV version 1 (no versions, no metadata) or 2 */
	boolean kv1() {
		// Any value other than "1" means KV 2.
		return(f("hashicorp_kv").equals("1"));
	}
	
	/** the X-Vault-Token header of a call, with the namespace header when the profile names one */
	String[][] hashicorpHeaders() throws Exception {
		String token = hashicorpToken();
		String ns = f("hashicorp_namespace");
		if (ns.equals(""))
			return(new String[][] { { "X-Vault-Token", token } });
		return(new String[][] { { "X-Vault-Token", token }, { "X-Vault-Namespace", ns } });
	}
	
	/** the stored token, or an AppRole sign-in's token cached for most of its lease */
	String hashicorpToken() throws Exception {
		if (!f("hashicorp_auth").equals("approle")) {
			String t = secret("token");
			if (t.equals(""))
				throw VaultSaid.setup("The profile " + this.name + " has no Vault token.", "Type the token in the profile.");
			return(t);
		}
		String k = key("approle");
		String t = cached(k);
		if (t != null)
			return(t);
		String mount = f("hashicorp_auth_mount");
		if (mount.equals(""))
			mount = "approle";
		if (!mount.matches("[A-Za-z0-9._-]+(/[A-Za-z0-9._-]+)*"))
			throw VaultSaid.setup("\"" + mount + "\" is not an AppRole mount.", "Leave it empty for approle.");
		JSONObject body = new JSONObject();
		body.put("role_id", f("hashicorp_role_id"));
		body.put("secret_id", secret("hashicorp_secret_id"));
		String ns = f("hashicorp_namespace");
		VaultHttp.Answer r = VaultHttp.postJson(hashicorpAddress() + "/v1/auth/" + mount + "/login",
			body.toJSONString(), ns.equals("") ? null : new String[][] { { "X-Vault-Namespace", ns } }, this.route);
		if (!r.ok())
			throw VaultSaid.reach("Vault refused the AppRole sign-in (HTTP " + r.code + "): " + r.refusal(), "Check the role id and the secret id (a secret id can end or be used up).");
		Object auth = r.json().get("auth");
		if (!(auth instanceof JSONObject) || ((JSONObject)auth).get("client_token") == null)
			throw VaultSaid.reach("Vault answered the AppRole sign-in without a token.", "");
		// kept for 80% of the lease, at least two minutes
		long lease = seconds(((JSONObject)auth).get("lease_duration"));
		if (lease <= 0)
			lease = 3600; // no lease given: an hour
		// The cache time is 80% of the lease, at least 120 s, and keep() then takes off another
		// minute. A 3600 s lease gives 2880, kept 2820 s. A 100 s lease gives 80, raised to 120,
		// kept 60 s.
		keep(k, String.valueOf(((JSONObject)auth).get("client_token")), Math.max(120, (lease * 8) / 10));
		return(String.valueOf(((JSONObject)auth).get("client_token")));
	}
	
	/** the newest (or pinned) version from the KV 2 metadata; on KV 1 the secret itself, its hash as the version */
	Ver vaultCheck(String object, String pinned) throws Exception {
		String path = object(object);
		String base = hashicorpAddress() + "/v1/" + mount();
		Ver ver = new Ver();
		if (kv1()) {
			VaultHttp.Answer r = VaultHttp.get(base + "/" + path, hashicorpHeaders(), this.route);
			need(r, "HashiCorp Vault", "secret " + path);
			Object d = r.json().get("data");
			if (!(d instanceof JSONObject))
				throw VaultSaid.refused("HashiCorp Vault gave " + path + " without data.", "");
			// KV 1 keeps no versions. The secret is read whole, and the first 16 hex characters
			// (64 bits) of the SHA-256 of its sorted JSON serve as the version. A change in any
			// value gives a new version.
			ver.material = canonical((JSONObject)d).getBytes(java.nio.charset.StandardCharsets.UTF_8);
			ver.version = hex(java.security.MessageDigest.getInstance("SHA-256").digest(ver.material)).substring(0, 16);
			return(ver);
		}
		VaultHttp.Answer r = VaultHttp.get(base + "/metadata/" + path, hashicorpHeaders(), this.route);
		need(r, "HashiCorp Vault", "secret " + path);
		Object d = r.json().get("data");
		if (!(d instanceof JSONObject))
			throw VaultSaid.reach("HashiCorp Vault gave no metadata for " + path + ".", "Check that the mount is KV version 2, or choose KV 1 in the profile.");
		Object md = d;
		// A pinned version is taken as given and checked with the same digits rule. A
		// current_version of 0 means the secret has no versions yet.
		ver.version = pinned != null && !pinned.equals("") ? pinned : String.valueOf(((JSONObject)md).get("current_version"));
		if (!ver.version.matches("[0-9]+") || ver.version.equals("0"))
			throw VaultSaid.reach("HashiCorp Vault names no current version of " + path + ".", "");
		Object versions = ((JSONObject)md).get("versions");
		// A destroyed version is reported before a deleted one. A newest version missing from the
		// list is not made to wait. A pinned one that is missing is refused.
		if (versions instanceof JSONObject && ((JSONObject)versions).get(ver.version) instanceof JSONObject) {
			JSONObject one = (JSONObject)((JSONObject)versions).get(ver.version);
			if (one.get("destroyed") != null && String.valueOf(one.get("destroyed")).equals("true"))
				ver.wait = "Version " + ver.version + " is destroyed in Vault.";
			else if (one.get("deletion_time") != null && !String.valueOf(one.get("deletion_time")).equals(""))
				ver.wait = "Version " + ver.version + " is deleted in Vault.";
		} else if (pinned != null && !pinned.equals(""))
			throw VaultSaid.reach("HashiCorp Vault has no version " + pinned + " of " + path + ".", "");
		return(ver);
	}
	
	/** a data object as JSON with its keys sorted, so the same data always gives the same bytes */
	static String canonical(JSONObject j) {
		// A TreeMap orders the top-level keys, so {"b":1,"a":2} always becomes {"a":2,"b":1}.
		// Nested values are written as JSONValue renders them, unsorted.
		java.util.TreeMap<String, Object> m = new java.util.TreeMap<>();
		Iterator it = j.keySet().iterator();
		while (it.hasNext()) {
			Object k = it.next();
			m.put(String.valueOf(k), j.get(k));
		}
		StringBuilder sb = new StringBuilder("{");
		for (String k : m.keySet())
			sb.append(sb.length() == 1 ? "" : ",").append(JSONValue.toJSONString(k)).append(":").append(JSONValue.toJSONString(m.get(k)));
		return(sb.append("}").toString());
	}
	
	/** a KV 2 version's data object */
	byte[] vaultFetch(String object, String version) throws Exception {
		String path = object(object);
		if (!version.matches("[0-9]+"))
			throw VaultSaid.setup("\"" + version + "\" is not a version number.", "");
		VaultHttp.Answer r = VaultHttp.get(hashicorpAddress() + "/v1/" + mount() + "/data/" + path + "?version=" + version, hashicorpHeaders(), this.route);
		need(r, "HashiCorp Vault", "secret " + path);
		Object d = r.json().get("data");
		Object dd = d instanceof JSONObject ? ((JSONObject)d).get("data") : null;
		if (!(dd instanceof JSONObject))
			throw VaultSaid.refused("HashiCorp Vault gave version " + version + " of " + path + " without data.", "");
		return(canonical((JSONObject)dd).getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}
	
	/** the mount's top-level keys; a trailing slash marks a folder */
	Vector<String[]> vaultList() throws Exception {
		String base = hashicorpAddress() + "/v1/" + mount() + (kv1() ? "/" : "/metadata/");
		VaultHttp.Answer r = VaultHttp.get(base + "?list=true", hashicorpHeaders(), this.route);
		Vector<String[]> out = new Vector<>();
		// an empty mount answers 404
		if (r.code == 404)
			return(out);
		need(r, "HashiCorp Vault", "list of " + mount());
		Object d = r.json().get("data");
		Object keys = d instanceof JSONObject ? ((JSONObject)d).get("keys") : null;
		if (keys instanceof JSONArray) {
			for (Object k : (JSONArray)keys)
				out.addElement(new String[] { String.valueOf(k), String.valueOf(k).endsWith("/") ? "a folder: type the path below it" : "" });
		}
		return(out);
	}
	
	// ---- custom REST: one fixed endpoint ----
	
	/** one call of this profile's endpoint: the body is the material, its hash the version */
	Ver customCheck() throws Exception {
		KeyVaultClient c = new KeyVaultClient("KEYVAULT://custom/", "Vault", new Vector<String>());
		// The client gets its own copy of the settings table.
		c.setConfigObj((Properties)this.p.clone());
		Ver ver = new Ver();
		try {
			ver.material = c.fetchCustom();
		} catch (Exception e) {
			throw VaultSaid.reach(clean(e), "Check the profile's endpoint and token.");
		}
		// The endpoint has no version id, so the first 16 hex characters of the body's SHA-256
		// stand in for one. The same body always gives the same version.
		ver.version = hex(java.security.MessageDigest.getInstance("SHA-256").digest(ver.material)).substring(0, 16);
		return(ver);
	}
	
	// ---- the vendor-independent calls ----
	
	/** the newest (or pinned) version of one object */
	public Ver check(String object, String pinned) throws Exception {
		String v = vendor();
		if (v.equals("azure"))
			return(azureCheck(object, pinned, false));
		if (v.equals("aws"))
			return(smCheck(object, pinned));
		if (v.equals("aws_acm"))
			return(acmCheck(object, pinned));
		if (v.equals("gcp"))
			return(googleCheck(object, pinned));
		if (v.equals("hashicorp"))
			return(vaultCheck(object, pinned));
		if (v.equals("custom"))
			return(customCheck());
		throw VaultSaid.setup("Unknown vault vendor: " + v, "");
	}
	
	/** one version's material as the vendor hands it over (or as the check already brought it) */
	public byte[] fetch(String object, Ver ver) throws Exception {
		// Material brought by the check (Azure secrets, KV 1, custom) is returned as it is.
		// Because of this, custom never reaches the vendor switch below.
		if (ver.material != null)
			return(ver.material);
		String v = vendor();
		if (v.equals("azure"))
			return(azureFetch(object, ver.version));
		if (v.equals("aws"))
			return(smFetch(object, ver.version));
		if (v.equals("aws_acm"))
			return(acmFetch(object, ver));
		if (v.equals("gcp"))
			return(googleFetch(object, ver.version));
		if (v.equals("hashicorp"))
			return(vaultFetch(object, ver.version));
		throw VaultSaid.setup("Unknown vault vendor: " + v, "");
	}
	
	/** the newest version's material (on Azure only secrets); a waiting version is refused */
	public byte[] newest(String object) throws Exception {
		// On Azure only the secret is asked for, so its value comes with the check and fetch()
		// makes no second call.
		Ver ver = vendor().equals("azure") ? azureCheck(object, null, true) : check(object, null);
		if (!ver.wait.equals(""))
			throw VaultSaid.waiting(ver.wait);
		return(fetch(object, ver));
	}
	
	/** the objects to choose from: name and a short description */
	public Vector<String[]> list() throws Exception {
		String v = vendor();
		if (v.equals("azure"))
			return(azureList());
		if (v.equals("aws"))
			return(smList());
		if (v.equals("aws_acm"))
			return(acmList());
		if (v.equals("gcp"))
			return(googleList());
		if (v.equals("hashicorp"))
			return(vaultList());
		// custom has one fixed endpoint, so check ignores the object and there is nothing to list.
		return(new Vector<String[]>()); // custom has nothing to browse
	}
	
	/** the object's name, checked against its vendor's shape */
	public String object(String object) throws VaultSaid {
		String o = object == null ? "" : object.trim();
		String v = vendor();
		boolean ok;
		if (v.equals("azure"))
			ok = o.matches("[A-Za-z0-9-]{1,127}");
		else if (v.equals("aws"))
			ok = o.matches("[A-Za-z0-9/_+=.@:-]{1,2048}");
		else if (v.equals("aws_acm"))
			ok = o.matches("arn:aws[a-z-]*:acm:[a-z0-9-]+:[0-9]{12}:certificate/[A-Za-z0-9-]+");
		else if (v.equals("gcp"))
			ok = o.matches("[A-Za-z0-9_-]{1,255}");
		else
			ok = o.matches("[A-Za-z0-9._@-]+(/[A-Za-z0-9._@-]+)*") && o.indexOf("..") < 0; // a path below the mount
		if (!ok)
			throw VaultSaid.setup("\"" + o + "\" is not " + (v.equals("aws_acm") ? "a certificate ARN" : (v.equals("hashicorp") ? "a path below the mount" : "a name the vault has")) + ".", v.equals("aws_acm") ? "Pick it from the list, or paste its ARN." : "Pick it from the list, or type it as the vault shows it.");
		return(o);
	}
	
	/** a vendor's version id, checked */
	static String version(String v) throws VaultSaid {
		// Rule: only letters, digits and dashes, 1 to 128 characters, so a version cannot add path
		// segments to a URL.
		if (!v.matches("[A-Za-z0-9-]{1,128}"))
			throw VaultSaid.setup("\"" + v + "\" is not a version.", "");
		return(v);
	}
	
	/** a version id shortened for messages: ids over 12 characters become their first 8 and an ellipsis */
	public static String shortVersion(String v) {
		if (v == null)
			return("");
		// For example, a 32-character id is shown as its first 8 characters followed by "…".
		return(v.length() > 12 ? v.substring(0, 8) + "\u2026" : v);
	}

	/** returns when the answer is a success, otherwise throws the refusal that fits its status */
	static void need(VaultHttp.Answer r, String who, String object) throws VaultSaid {
		if (r.ok())
			return;
		String said = r.refusal();
		// Statuses are tested in order: 404, 401/403, 429, redirects, a 400 naming
		// ResourceNotFound, then anything else. Redirects are never followed.
		if (r.code == 404)
			throw VaultSaid.reach(who + " has no " + object + " (HTTP 404" + (said.equals("") ? "" : ": " + said) + ").", "Check the name, and that it was not deleted.");
		if (r.code == 401 || r.code == 403)
			throw VaultSaid.reach(who + " refused CrushMFT (HTTP " + r.code + "): " + said, hint(who, said));
		if (r.code == 429)
			throw VaultSaid.reach(who + " asks CrushMFT to slow down (HTTP 429).", "CrushMFT tries again later.");
		if (r.code >= 300 && r.code < 400)
			throw VaultSaid.reach(who + " answered with a redirect to " + r.location + ", which CrushMFT does not follow.", "Check the address.");
		// a missing resource can also come as a 400 naming ResourceNotFound
		if (r.code == 400 && said.indexOf("ResourceNotFound") >= 0)
			throw VaultSaid.reach(who + " has no " + object + ": " + said, "Check the name, and that it was not deleted.");
		throw VaultSaid.reach(who + " answered HTTP " + r.code + (said.equals("") ? "." : ": " + said), "");
	}
	
	static String hint(String who, String said) {
		String s = said.toLowerCase();
		// A network-rule refusal is recognised first, whatever the vendor.
		if (s.indexOf("firewall") >= 0 || (s.indexOf("not authorized") >= 0 && s.indexOf("client address") >= 0) || s.indexOf("forbiddenbyfirewall") >= 0)
			return("The vault's network rules do not let this server in: allow its address or use a private endpoint.");
		if (who.startsWith("Azure"))
			return("Give the identity the Key Vault Certificate User role on the certificate (RBAC; Key Vault Secrets User for a plain secret), or Get on certificates and secrets (access policy).");
		if (who.startsWith("AWS"))
			return("Check what the role or key may do (DescribeSecret and GetSecretValue, or DescribeCertificate and ExportCertificate) and the KMS key's policy.");
		if (who.startsWith("Google"))
			return("Give the identity Secret Manager Secret Accessor on the secret.");
		return("Check what the token's policy may read.");
	}
	
	/** an exception's message without the routine error prefix */
	static String clean(Exception e) {
		String m = e.getMessage() == null ? e.toString() : e.getMessage();
		// For example, "Error AWS: timed out" becomes "timed out".
		return(m.replaceFirst("^Error (OAUTH|AWS|KEYVAULT): ", ""));
	}
}
