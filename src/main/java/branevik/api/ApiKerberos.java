/*
 * Registers four API operations for Kerberos setup: a read of the krb5.conf status, a login test
 * against a saved credential, a keytab read by credential name or server path, and a keytab
 * upload. Each handler builds a Properties map lr from ApiControl.base(), opens an ApiAuth call
 * with it and closes that call in a finally block. The two static helpers serve the handlers:
 * fileName turns a credential name into the stored file name, and entries turns parsed keytab rows
 * into the JSON list returned by the keytab test and the upload.
 */
package branevik.api;

import com.branevik.client.KerberosCredentials;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.server.KerberosConfig;
import branevik.server.KeytabInfo;
import branevik.server.ServerStatus;

import java.util.Properties;
import java.util.Vector;

/**
 * Kerberos config and keytab calls: the krb5.conf status, a login test,
 * keytab reads and keytab uploads.
 */
public class ApiKerberos {

	/** A keytab file name built from the caller's name. No dirs. */
	static String fileName(String name) {
		// Null becomes empty, and every character other than letters, digits, dot, underscore and
		// hyphen becomes an underscore, so slashes never survive; " ../a b " trims to "../a b",
		// maps to ".._a_b", loses its leading dots and ends as "_a_b.keytab".
		String base = (name == null ? "" : name.trim()).replaceAll("[^A-Za-z0-9._-]", "_");
		while (base.startsWith(".")) base = base.substring(1);
		// A name that is empty or all dots, such as "...", falls back to "keytab.keytab".
		if (base.equals("")) base = "keytab";
		return base + ".keytab";
	}

	/** Keytab entries as JSON, written-at as ISO-8601. */
	static JSONArray entries(Vector v) {
		JSONArray list = new JSONArray();
		// A null vector yields an empty array rather than an error.
		for (int x = 0; v != null && x < v.size(); x++) {
			Properties p = ApiOps.props(v.elementAt(x));
			JSONObject o = new JSONObject();
			o.put("principal", p.getProperty("principal", ""));
			o.put("realm", p.getProperty("realm", ""));
			Long kvno = ApiMapper.wholeNumber(p.getProperty("kvno", ""));
			o.put("kvno", kvno);
			o.put("enctype", p.getProperty("enctype", ""));
			Long stamp = ApiMapper.wholeNumber(p.getProperty("timestamp", ""));
			// The timestamp is read as epoch milliseconds; a missing, zero or negative value gives
			// null instead of a time at or before the epoch.
			o.put("written", (stamp == null || stamp.longValue() <= 0) ? null : java.time.Instant.ofEpochMilli(stamp.longValue()).toString());
			list.add(o);
		}
		return list;
	}

	/**
	 * Adds the four handlers under their operation names; each runs later per request.
	 */
	static void register() {

		ApiOps.register("server.kerberos.get", new ApiOps.Handler() {
			@Override
			public Object run(ApiRequest rq) throws Exception {
				Properties lr = ApiControl.base();
				ApiAuth.Call call = ApiAuth.open(rq, lr, "getKerberosStatus");
				try {
					Properties st = KerberosConfig.status();
					JSONObject o = new JSONObject();
					o.put("source", st.getProperty("source", "none"));
					o.put("krb5_conf", st.getProperty("text", ""));
					o.put("wanted", st.getProperty("wanted", ""));
					o.put("in_use", st.getProperty("in_use", ""));
					o.put("active", st.getProperty("active", ""));
					o.put("jdk_default", st.getProperty("jdk_default", ""));
					// Only the exact string "true" becomes true; a missing or other value gives
					// false.
					o.put("jdk_default_exists", st.getProperty("jdk_default_exists", "false").equals("true"));
					o.put("started_with", st.getProperty("started_with", ""));
					o.put("java_version", st.getProperty("java_version", ""));
					o.put("written_path", st.getProperty("written_path", ""));
					o.put("folder", st.getProperty("folder", ""));
					o.put("restart", st.getProperty("restart", "false").equals("true"));
					o.put("restart_why", st.getProperty("restart_why", ""));
					JSONArray problems = new JSONArray();
					Vector v = ApiOps.vector(st.get("problems"));
					for (int x = 0; x < v.size(); x++) {
						// Each problem row contributes only its masked text, in the order the
						// status returned them.
						problems.add(branevik.rbac.Secrets.maskText(ApiOps.props(v.elementAt(x)).getProperty("text", "")));
					}
					o.put("problems", problems);
					return o;
				} finally {
					call.close();
				}
			}
		});

		ApiOps.register("tests.kerberos", new ApiOps.Handler() {
			@Override
			public Object run(ApiRequest rq) throws Exception {
				String credential = rq.str("credential", "").trim();
				if (credential.equals("")) throw ApiTools.invalid("credential", "required", "Name a saved Kerberos credential (kerberos_credentials): its keytab accepts the ticket.");
				String user = rq.str("user", "").trim();
				if (user.equals("")) throw ApiTools.invalid("user", "required", "A user of the realm, as alice@CORP.EXAMPLE.COM.");
				// The password is not put in lr.
				String password = rq.str("password", "");
				// Unlike the other fields the password is not trimmed, so leading or trailing
				// spaces are part of it.
				if (password.equals("")) throw ApiTools.invalid("password", "required", "The user's password, for this one login.");
				String service = rq.str("service", "").trim();
				Properties lr = ApiControl.base();
				// lr holds credential, service and user for both the auth call and the audit
				// record below.
				lr.put("credential", credential);
				lr.put("service", service);
				lr.put("user", user);
				ApiAuth.Call call = ApiAuth.open(rq, lr, "testKerberos");
				try {
					// The audit trail records the attempt, never the password.
					ApiWrites.record(rq, "testKerberos", lr, "credential " + credential + ", user " + user + (service.equals("") ? "" : ", service " + service));
					// The service may be empty here, as it was never required above.
					Vector steps = branevik.server.KerberosTest.run(credential, service, user, password.toCharArray());
					JSONArray list = new JSONArray();
					String failed = null;
					for (int x = 0; x < steps.size(); x++) {
						// Step texts are masked before they are returned.
						Properties p = ApiOps.props(steps.elementAt(x));
						JSONObject s = new JSONObject();
						s.put("step", p.getProperty("step", ""));
						s.put("state", p.getProperty("state", ""));
						s.put("text", branevik.rbac.Secrets.maskText(p.getProperty("text", "")));
						list.add(s);
						// The first failing step's text becomes the result message; later failures
						// still appear in the step list, and an empty step list counts as success.
						if (failed == null && p.getProperty("state", "").equals("fail")) {
							failed = branevik.rbac.Secrets.maskText(p.getProperty("text", ""));
						}
					}
					JSONObject result = ApiTools.result(failed == null, failed != null ? failed : "The login, the ticket and the keytab worked.");
					result.put("steps", list);
					return result;
				} finally {
					call.close();
				}
			}
		});

		ApiOps.register("tests.keytab", new ApiOps.Handler() {
			@Override
			public Object run(ApiRequest rq) throws Exception {
				String credential = rq.str("credential", "").trim();
				String path = rq.str("path", "").trim();
				// Exactly one of the two must be given: when both are empty or both are set the
				// equality holds and the request is rejected.
				if (credential.equals("") == path.equals("")) throw ApiError.badRequest("Send either credential (a saved Kerberos credential: its keytab) or path (a keytab file on the server).");
				if (!credential.equals("")) {
					// The saved credential's keytab, looked up by name.
					Properties row = KerberosCredentials.find(ServerStatus.server_settings.get("kerberos_credentials"), credential);
					if (row == null) throw ApiError.notFound("There is no saved Kerberos credential " + ApiJson.clean(credential) + ".");
					// The credential's keytab path replaces the empty path, so the code below
					// handles both forms the same way.
					path = row.getProperty("keytab", "").trim();
					if (path.equals("")) throw ApiTools.invalid("credential", "none", "The credential names no keytab.");
				}
				Properties lr = ApiControl.base();
				lr.put("keytab", path);
				ApiAuth.Call call = ApiAuth.open(rq, lr, "testKeytab");
				try {
					Vector v;
					try {
						v = KeytabInfo.read(path);
					} catch (Exception e) {
						// An unreadable keytab is a failed test, not an error.
						JSONObject result = ApiTools.result(false, "" + e.getMessage());
						result.put("path", path);
						return result;
					}
					// A keytab that parses but holds no entries counts as failed, with the message
					// "0 entries".
					JSONObject result = ApiTools.result(v.size() > 0, v.size() == 1 ? "1 entry" : (v.size() + " entries"));
					result.put("path", path);
					result.put("entries", ApiKerberos.entries(v));
					return result;
				} finally {
					call.close();
				}
			}
		});

		ApiOps.register("kerberos.keytabs.upload", new ApiOps.Handler() {
			@Override
			public Object run(ApiRequest rq) throws Exception {
				String name = rq.str("name", "").trim();
				if (name.equals("")) throw ApiTools.invalid("name", "required", "The credential's name: the keytab is kept as <name>.keytab.");
				String b64 = rq.str("keytab", "").trim();
				if (b64.equals("")) throw ApiTools.invalid("keytab", "required", "The keytab, base64 encoded.");
				// This bounds the encoded text before decoding; 1,500,000 base64 characters decode
				// to at most 1,125,000 bytes, and the byte limit below is checked after decoding.
				if (b64.length() > 1500000) throw ApiTools.invalid("keytab", "length", "Larger than 1 MB: too large to be a keytab.");
				byte[] data;
				try {
					// The MIME decoder skips line breaks and other characters outside the base64
					// alphabet, so wrapped uploads decode.
					data = java.util.Base64.getMimeDecoder().decode(b64);
				} catch (IllegalArgumentException e) {
					throw ApiTools.invalid("keytab", "format", "Not base64.");
				}
				// Wrapping everything after decoding ensures the decoded bytes are zeroed on every
				// exit, including validation errors and dry runs.
				try {
					if (data.length > 1048576) throw ApiTools.invalid("keytab", "length", "Larger than 1 MB: too large to be a keytab.");
					// Only the two leading bytes are checked here; the full parse happens in
					// storeKeytab and the read-back.
					if (data.length < 2 || data[0] != 5 || (data[1] != 1 && data[1] != 2)) {
						throw ApiTools.invalid("keytab", "format", "Not a keytab: a keytab starts with the bytes 05 01 or 05 02.");
					}
					Properties lr = ApiControl.base();
					lr.put("name", name);
					ApiAuth.Call call = ApiAuth.open(rq, lr, "uploadKeytab");
					try {
						String file = ApiKerberos.fileName(name);
						// With no configured folder the target is null, replaces is false and a
						// dry run reports just the bare file name.
						String folder = KerberosConfig.status().getProperty("folder", "");
						java.io.File target = folder.equals("") ? null : new java.io.File(folder, file);
						boolean replaces = target != null && target.isFile();
						// A dry run returns before the audit record and the store, so nothing is
						// written.
						if (rq.bool("dry_run")) {
							JSONObject result = new JSONObject();
							result.put("dry_run", Boolean.TRUE);
							result.put("path", target == null ? file : target.getPath());
							result.put("replaces", replaces);
							result.put("bytes", Long.valueOf(data.length));
							return result;
						}
						// The attempt is recorded before storing, so it is logged even if the
						// store fails.
						ApiWrites.record(rq, "uploadKeytab", lr, "keytab " + file);
						String path;
						try {
							path = KerberosConfig.storeKeytab(name, data);
						} catch (Exception e) {
							// Only errors whose message starts with "The upload" become a format
							// error on the keytab field; all others propagate unchanged.
							if (("" + e.getMessage()).startsWith("The upload")) {
								throw ApiTools.invalid("keytab", "format", e.getMessage());
							}
							throw e;
						}
						JSONObject result = new JSONObject();
						result.put("path", path);
						result.put("replaced", replaces);
						// The entries as read back from the stored file.
						result.put("entries", ApiKerberos.entries(KeytabInfo.read(path)));
						// A new file answers 201 and a replacement 200, judged by whether the
						// target existed before the store.
						rq.status = replaces ? 200 : 201;
						return result;
					} finally {
						call.close();
					}
				} finally {
					// Runs after the inner block, so the bytes are cleared even when storing or
					// reading back throws.
					java.util.Arrays.fill(data, (byte) 0);
				}
			}
		});
	}
}
